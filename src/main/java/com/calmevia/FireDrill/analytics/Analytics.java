/*
 * Sends app analytics to a Localytics session and, when present, to a GemstoneAnalytics log of
 * album and photo views. A photo visit is timed from onEnterPhoto to onLeavePhoto. Leaving queues
 * a TagPhotoRunnable on the single-thread RunnerQueue, which tags the view with a bucketed
 * duration, the month taken and the orientation, then records it in the Gemstone log. Album views
 * go through the same runner, so Gemstone additions and the transmit queued by close run in
 * submission order. Every public instance method is synchronized and does nothing while disabled.
 */
package com.calmevia.FireDrill.analytics;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.calmevia.FireDrill.Constants;
import com.localytics.android.LocalyticsSession;
import com.localytics.android.SessionInterface;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Analytics {
	/**
	 * Protected so other sessions and logs can be passed in. The Gemstone log may be null, and
	 * every use checks for that. The log gets this runner so its transmit is queued behind earlier
	 * view additions.
	 */
	protected Analytics(SessionInterface session, GemstoneAnalytics gemstoneAnalytics) {
		mSession = session;
		mGemstoneAnalytics = gemstoneAnalytics;
		mRunner = new RunnerQueue();
		mPhotoTimer = new PhotoTimer();
		mEnabled = true;
		if (mGemstoneAnalytics != null) {
			mGemstoneAnalytics.setRunner(mRunner);
		}
	}

	/**
	 * The first call builds the instance with a Localytics session and a Gemstone log under the
	 * app's files directory. Later calls return that same instance and ignore their context.
	 */
	public static Analytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Analytics(
					new LocalyticsSession(context, WOVEN_ANDROID_LOCALYTICS_KEY),
					new GemstoneAnalytics(context));
		}
		return sInstance;
	}

	/**
	 * Disabling turns later calls into no-ops, including open and close. It does not cancel
	 * runnables that are already queued.
	 */
	public synchronized void setEnabled(boolean enable) {
		mEnabled = enable;
	}
	
	/**
	 * Stores the position and provider for lookup at leave time, and restarts the timer. While
	 * disabled, the earlier state is left as it was.
	 */
	public synchronized void onEnterPhoto(int position, PhotoInfoProvider infoProvider) {
		Log.i(TAG, "onEnterPhoto " + position);
		if (mEnabled) {
			mInfoProvider = infoProvider;
			mPosition = position;
			mPhotoTimer.reset();
		}
	}
	
	public synchronized void onLeavePhoto(final int orientation) {
		Log.i(TAG, "onLeavePhoto");
		// A position of -1 means no photo is open, so a second leave without an enter tags
		// nothing.
		if (mEnabled && mPosition >= 0) {
			final PhotoInfo info = mInfoProvider.getInfo(mPosition);
			if (info != null) {
				final long msecs = mPhotoTimer.getElapsed();
				// Values are captured now, so a following onEnterPhoto can overwrite the fields
				// before the runnable runs.
				handleRunnable(new TagPhotoRunnable(info, msecs, orientation));
			}
			// Cleared even when the info is null, so one visit is never reported twice.
			mPosition = -1;
		}
	}

	/**
	 * Every background task goes through here and runs one at a time, in the order scheduled.
	 */
	protected void handleRunnable(Runnable runnable) {
		mRunner.schedule(runnable);
	}

	public synchronized void onEnterAlbum(final String albumId) {
		if (mEnabled) {
			Log.i(TAG, "onEnterAlbum " + albumId);
			if (mGemstoneAnalytics != null) {
				// Added on the runner, which also sends, saves and clears the log.
				handleRunnable(new Runnable() {
					@Override
					public void run() {
						mGemstoneAnalytics.addAlbumView(albumId);
					}
				});
			}
		}
	}
	
	
	public synchronized void open() {
		if (mEnabled) {
			mSession.open();
		}
	}

	/**
	 * The Gemstone transmit is scheduled on the runner after any pending album and photo
	 * additions, so it includes them.
	 */
	public synchronized void close() {
		if (mEnabled) {
			mSession.close();
			Log.i(TAG, "Analytics data upload");
			mSession.upload();
			if (mGemstoneAnalytics != null) {
				mGemstoneAnalytics.transmit();
			}
		}
	}

	public synchronized void tagEvent(String name) {
		if (mEnabled) {
			Log.i(TAG, "EVENT: " + name);
			mSession.tagEvent(name);
		}
	}

	/**
	 * Arguments alternate key, value: ("e", "a", "1", "b", "2") gives {a=1, b=2}. An odd count
	 * reads past the array, and a repeated key keeps its last value. A null array falls back to
	 * the plain event. The enabled check is left to the overloads.
	 */
	public synchronized void tagEvent(String name, String... keyValuePairs) {
		if (keyValuePairs != null) {
			final HashMap<String, String> attributes = new HashMap<String, String>();
			for (int i = 0; i < keyValuePairs.length; i+=2) {
				attributes.put(keyValuePairs[i], keyValuePairs[i + 1]);
			}
			tagEvent(name, attributes);
		} else {
			tagEvent(name);
		}
	}

	public synchronized void tagEvent(String name, Map<String, String> attributes) {
		if (mEnabled) {
			Log.i(TAG, "EVENT: " + name + " ATTRS: " + attributes);
			mSession.tagEvent(name, attributes);
		}
	}

	public synchronized void tagScreen(String screen) {
		if (mEnabled) {
			Log.i(TAG, "SCREEN: " + screen);
			mSession.tagScreen(screen);
		}
	}

	/**
	 * Whole seconds are bucketed by integer division: 12,400 ms gives 12 s, and 12 is under 16, so
	 * the result is "15 seconds". Anything under 2,000 ms, zero included, gives "1 second".
	 */
	public static String getDurationString(final long msecs) {
		final long sec = msecs / 1000;
		if (sec < 2) {
			return "1 second";
		} else if (sec < 3) {
			return "2 seconds";
		} else if (sec < 6) {
			return "5 seconds";
		} else if (sec < 11) {
			return "10 seconds";
		} else if (sec < 16) {
			return "15 seconds";
		} else if (sec < 21) {
			return "20 seconds";
		} else if (sec < 26) {
			return "25 seconds";
		} else {
			return "30 seconds or more";
		}
	}


	/**
	 * Runs on the runner thread, so the session and the Gemstone log are called from there rather
	 * than from the caller's thread.
	 */
	private class TagPhotoRunnable implements Runnable {
		private final PhotoInfo mInfo;
		private final long mMilliseconds;
		private final int mOrientation;

		public TagPhotoRunnable(final PhotoInfo info, final long msecs, final int orientation) {
			mInfo = info;
			mMilliseconds = msecs;
			mOrientation = orientation;
		}

		@Override
		public void run() {
			String source = "unknown";
			if (mInfo.source != null) {
				source = mInfo.source;
			}
			final Calendar cal = Calendar.getInstance();
			// The timestamp is in seconds, so it is scaled to milliseconds and read in the
			// device's default time zone as a zero-padded year-month.
			cal.setTimeInMillis(mInfo.timestamp * 1000);
			final int year = cal.get(Calendar.YEAR); 
			final int month = cal.get(Calendar.MONTH) + 1; // January is 0 
			final String dateTaken = String.format("%04d-%02d", year, month);
			final Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("source", source);
			attributes.put("date", dateTaken);
			attributes.put("duration", getDurationString(mMilliseconds));
			// Every orientation other than landscape, undefined included, is reported as portrait.
			if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				attributes.put("orientation", "landscape");
			} else {
				attributes.put("orientation", "portrait");
			}
			mSession.tagEvent(VIEW_PHOTO, attributes);
			Log.i(TAG, VIEW_PHOTO + " " + attributes);
			if (mGemstoneAnalytics != null) {
				// The Gemstone log gets the raw milliseconds, not the bucket string.
				mGemstoneAnalytics.addPhotoView(mInfo.photoId, mMilliseconds);
			}
		}

	}

	/**
	 * Measures wall-clock milliseconds between reset and getElapsed. The timer is protected and
	 * held in a protected field, so it can be replaced.
	 */
	protected class PhotoTimer {
		private long mStartTime;

		public PhotoTimer() {
		}

		public long getElapsed() {
			return System.currentTimeMillis() - mStartTime;
		}

		public void reset() {
			mStartTime = System.currentTimeMillis();
		}
	}


	/**
	 * Returning null skips the tag for that position.
	 */
	public interface PhotoInfoProvider {
		PhotoInfo getInfo(int position);
	}

	/**
	 * timestamp is in seconds since the epoch. A null source is reported as "unknown".
	 */
	public static class PhotoInfo {
		public String photoId;
		public long timestamp;
		public String source;
	}

	/**
	 * Screen names passed to tagScreen.
	 */
	public static final String SCREEN_UNKNOWN = "Unknown";
	public static final String SCREEN_SPLASH = "Splash";

	public static final String SCREEN_CREATE_ACCOUNT = "Create Account";
	public static final String SCREEN_LOGIN = "Login";
	public static final String SCREEN_RESET_PASSWORD = "Reset Password";
	public static final String SCREEN_SUPPORT = "Support";
	public static final String SCREEN_ADD_SOURCE = "Add Source";
	public static final String SCREEN_ACCOUNT_BENEFITS = "Account Benefits";
	public static final String SCREEN_SETTINGS = "Settings";
	public static final String SCREEN_LEGAL = "Legal";
	public static final String SCREEN_EULA = "Eula";
	public static final String SCREEN_WOVEN_ACCOUNT = "Woven Account";
	public static final String SCREEN_SECONDARY_SOURCE = "Secondary Source";
	public static final String SCREEN_PHOTO_VIEW = "Photo";
	public static final String SCREEN_DESKTOP_UPLOADER = "Desktop Uploader";
	public static final String SCREEN_MOBILE_UPLOADER = "Mobile Uploader";
	public static final String SCREEN_ALL_PHOTOS = "All Photos";
	public static final String SCREEN_ALBUMS = "Albums";
	public static final String SCREEN_GALLERY = "Gallery";

	/**
	 * Event names paired as attempt, success and failure.
	 */
	public static final String SIGN_IN_ATTEMPT = "Sign In Attempt";
	public static final String SUCCESSFULLY_SIGNED_IN = "Sign In Success";
	public static final String SIGN_IN_ERROR = "Sign In Failure";

	public static final String REAL_ACCOUNT_ATTEMPT = "Real Account Attempt";
	public static final String REAL_ACCOUNT_CREATED = "Real Account Success";
	public static final String REAL_ACCOUNT_ERROR = "Real Account Failure";

	public static final String RESET_PASSWORD_ATTEMPT = "Reset Password Attempt";
	public static final String RESET_PASSWORD_SUCCESS = "Reset Password Success";
	public static final String RESET_PASSWORD_ERROR = "Reset Password Failure";

	public static final String SOURCE_LINK_ATTEMPT = "Link Attempt";
	public static final String SOURCE_LINK_SUCCESS = "Link Success";
	
	public static final String VIEW_PHOTO = "View photo";
	

	private final SessionInterface mSession;
	private final GemstoneAnalytics mGemstoneAnalytics;

	protected PhotoTimer mPhotoTimer;
	private PhotoInfoProvider mInfoProvider;
	/**
	 * -1 while no photo is open; set by onEnterPhoto and reset by onLeavePhoto.
	 */
	private int mPosition = -1;
	private boolean mEnabled;
	/**
	 * The one runner, shared with the Gemstone log.
	 */
	private final RunnerQueue mRunner;

	private final static String TAG = "FireDrillAnalytics";
	private static final String WOVEN_ANDROID_LOCALYTICS_KEY = Constants.LOCALYTICS_KEY;

	private static Analytics sInstance;
}
