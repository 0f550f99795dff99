/*
 * Keeps the device's images uploaded to the signed-in account's uploader source and reports
 * progress to registered handlers. Media-store changes, uploadUri calls, connectivity broadcasts,
 * preference edits and account-provider callbacks all lead to updateState. updateState derives a
 * State from the account, source, network and preference conditions, then starts or stops a
 * single-thread executor that runs Upload tasks over mPendingUploads. Each Upload posts one file
 * as multipart data, records success in UploadedPhotos, removes its entry and calls updateState
 * again, so the last finished upload moves the state to Completed. A Notifier on its own thread
 * checks the progress counters once a second and sends PROGRESS_UPDATE messages.
 */
package com.calmevia.FireDrill.uploader;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import com.calmevia.FireDrill.BaseAccountProvider;
import com.calmevia.FireDrill.ConnectedSource;
import com.calmevia.FireDrill.Constants;
import com.calmevia.FireDrill.GemstoneAccountProvider;
import com.calmevia.FireDrill.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Binder so UploaderService.onBind can return this object itself; it also receives byte
 * counts from the multipart entity, preference edits and account-provider events.
 */
public class Uploader extends Binder implements ProgressMultipartEntity.ProgressListener,
		SharedPreferences.OnSharedPreferenceChangeListener, BaseAccountProvider.StateChangeListener {

	/**
	 * Stopped and SettingUp are the states in which addUpload parks items in mPendingToAdd instead
	 * of queueing them; only Uploading keeps the executor running.
	 */
	public enum State {
		Stopped, Paused, Uploading, Completed, SettingUp, NoNetwork, NoWifi
	}

	/**
	 * Message code sent to each registered progress handler; any copy still queued is removed
	 * before each send, so at most one is pending per handler.
	 */
	public static final int PROGRESS_UPDATE = 1;

	private static final String TAG = "Uploader";

	/**
	 * The upload endpoint is this URL plus the source id plus "/upload".
	 */
	private static final String ACCOUNT_URL = Constants.BASE_URL + "api/0/users/me/account/";

	private static final Uri MEDIA_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	/**
	 * Column order matters: queryUri reads index 0 as the file path and index 1 as the MIME type.
	 */
	private static final String[] PROJECTION = { MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.MIME_TYPE };

	private ThreadPoolExecutor mExecutor;
	private Thread mNotifierThread;
	/**
	 * True between start and stop; it stops a second executor from being created and tells
	 * addUpload whether to submit immediately.
	 */
	private boolean mRunning;

	private State mState = State.Stopped;

	/**
	 * JSON sent as the metadata part of every upload, naming one album built from the device
	 * model.
	 */
	private final String mMetadata;
	/**
	 * Persistent record of which paths were uploaded for each source id, checked before queueing
	 * so a path is not uploaded twice to the same source.
	 */
	private final UploadedPhotos mUploadedPhotos;

	private final Notifier mNotifier;

	/**
	 * Contains only pending uploads.
	 */
	private final Hashtable<String, String> mPendingUploads;

	/**
	 * Assigned on mHandler's thread by onSourcesChanged; while it is null, updateState cannot get
	 * past Stopped or SettingUp.
	 */
	private ConnectedSource mSource;

	private final SharedPreferences mPreferences;
	private final Context mContext;
	private final ConnectivityManager mConnectivityManager;
	private final ContentResolver mContentResolver;

	/**
	 * Runs content-observer callbacks, the initial media scan and source reloads off the caller's
	 * thread.
	 */
	private final Handler mHandler;
	private final HandlerThread mHandlerThread;

	private final GemstoneAccountProvider mAccountProvider;

	private ContentObserver mContentObserver;
	/**
	 * The posted initial-scan runnable, kept so unwatchContent can cancel it before it runs.
	 */
	private Runnable mUpdateMediaTask;

	/**
	 * Items seen while the state was Stopped or SettingUp; updateState replays them once an active
	 * state is reached. It is a synchronized list so adds and removals from different threads
	 * don't corrupt it.
	 */
	private List<Pair<String, String>> mPendingToAdd = Collections
			.synchronizedList(new ArrayList<Pair<String, String>>());

	public Uploader(Context context) {
		super();

		mContext = context;

		mRunning = false;

		String albumName = mContext.getString(R.string.upload_album_name,
				Build.MODEL);

		JSONObject jsonMetadata = new JSONObject();
		JSONArray jsonAlbums = new JSONArray();
		jsonAlbums.put(albumName);

		// If the put fails, the exception is swallowed and the metadata becomes an empty JSON
		// object.
		try {
			jsonMetadata.put("albums", jsonAlbums);
		} catch (JSONException e) {
		}

		mMetadata = jsonMetadata.toString();

		mUploadedPhotos = new UploadedPhotos(mContext);
		mPendingUploads = new Hashtable<String, String>();
		mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mContentResolver = mContext.getContentResolver();
		mNotifier = new Notifier();
		mAccountProvider = GemstoneAccountProvider.getAppInstance(mContext);

		mHandlerThread = new HandlerThread("ContentObserverThread");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());

		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mBroadcastReceiver, filter);

		mPreferences = mContext.getSharedPreferences("uploader-preferences",
				Context.MODE_PRIVATE);
		mPreferences.registerOnSharedPreferenceChangeListener(this);

		// Computed before the provider listener is added; until mSource is set, the result can
		// only be Stopped or SettingUp.
		updateState();

		mAccountProvider.addStateChangeListener(this);
		// Asks the provider to refresh its sources; an onStateChanged or onSourcesChanged callback
		// then reloads mSource on mHandler's thread.
		mAccountProvider.updateSourcesState();
	}

	/**
	 * Checks conditions in priority order: not authenticated gives Stopped, unknown sources gives
	 * SettingUp, no source gives Stopped, no connection gives NoNetwork, wifi-only on another
	 * network gives NoWifi, then Paused, an empty table gives Completed, and anything else gives
	 * Uploading. For example, authenticated with a source on mobile data with wifiOnly unset
	 * (default true) gives NoWifi. It is synchronized because the executor, handler, receiver and
	 * caller threads all call it.
	 */
	private synchronized void updateState() {

		State newState = State.Stopped;

		if (mAccountProvider.getState() == BaseAccountProvider.State.Authenticated) {
			if (mAccountProvider.getSourcesState() == BaseAccountProvider.SourcesState.Unknown) {

				newState = State.SettingUp;

			} else if (mSource != null) {
				NetworkInfo networkInfo = mConnectivityManager
						.getActiveNetworkInfo();
				if (networkInfo == null || !networkInfo.isConnected()) {

					newState = State.NoNetwork;

				} else {

					boolean wifiOnly = mPreferences.getBoolean(UploaderService.PREFS_WIFI_ONLY,
							true);
					if (wifiOnly && networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {

						newState = State.NoWifi;

					} else if (mPreferences.getBoolean(UploaderService.PREFS_PAUSED, false)) {

						newState = State.Paused;

					} else if (mPendingUploads.isEmpty()) {

						newState = State.Completed;

					} else {

						newState = State.Uploading;

					}
				}

			}
		}

		// In an active state the media observer stays registered and parked items are replayed. In
		// Stopped or SettingUp the observer is removed and the table emptied, so those files come
		// back through the scan posted on the next registration.
		if (newState != State.Stopped && newState != State.SettingUp) {
			// items may have been skipped waiting for an authenticated state; addUpload queues
			// them only when it sees the new, active state
			State oldState = mState;
			mState = newState;
			while (mPendingToAdd.size() > 0) {
				Pair<String, String> item = mPendingToAdd.remove(0);
				// addUpload locks this same object; the lock is reentrant, so this nested call
				// doesn't block.
				addUpload(item.first, item.second);
			}
			// Restored so setState sees the old value, detects the change, notifies listeners and,
			// when leaving Completed, resets the Notifier.
			mState = oldState;
			// what the drain queued is uploaded now
			if (newState == State.Completed && !mPendingUploads.isEmpty()) {
				newState = State.Uploading;
			}
			// Registers only once, so calling it on every active pass adds no second observer.
			watchContent();
		} else {
			unwatchContent();
			mPendingUploads.clear();
		}

		// start and stop check mRunning, so repeated updates don't recreate or re-stop the
		// executor.
		if (newState == State.Uploading) {
			start();
		} else {
			stop();
		}

		setState(newState);

	}

	/**
	 * A content URI is queried with the media columns and every returned row is offered; a file
	 * URI offers its path with the given MIME type; any other scheme is logged and dropped.
	 */
	public void uploadUri(Uri uri, String mimeType) {

		Log.i(TAG, "Upload " + mimeType + " " + uri);

		// Check URI scheme
		String scheme = uri.getScheme();
		if ("content".equals(scheme)) {
			queryUri(uri);
		} else if ("file".equals(scheme)) {
			addUpload(uri.getPath(), mimeType);
		} else {
			Log.w(TAG, "Unsupported uri " + uri);
		}

		// Re-evaluates the state, so a file added while Completed switches to Uploading and starts
		// the executor.
		updateState();
	}

	private void start() {
		if (!mRunning) {
			Log.i(TAG, "Starting");

			// One core thread, one maximum thread and an unbounded queue, so uploads run one at a
			// time in submission order.
			mExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>());

			ThreadFactory factory = new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = Executors.defaultThreadFactory()
							.newThread(r);
					thread.setPriority(Thread.MAX_PRIORITY);
					thread.setName("UploadExecutor");
					return thread;
				}
			};
			mExecutor.setThreadFactory(factory);

			// The Notifier thread exits by itself once the last file reaches 100%; addUpload
			// restarts it if more work arrives.
			mNotifierThread = new Thread(mNotifier);
			mNotifierThread.start();

			// Resubmits every entry in the table, including those kept while stopped, because
			// shutdownNow discarded their tasks.
			Enumeration<String> e = mPendingUploads.keys();
			while (e.hasMoreElements()) {
				String uri = e.nextElement();
				String mimeType = mPendingUploads.get(uri);
				mExecutor.submit(new Upload(uri, mimeType));
			}

			mRunning = true;
		}
	}

	private void stop() {
		if (mRunning) {
			Log.i(TAG, "Stopping");

			mRunning = false;
			// Interrupts the running upload and drops queued tasks. Their entries stay in
			// mPendingUploads unless updateState empties it (only for Stopped and SettingUp), so a
			// later start resubmits them.
			mExecutor.shutdownNow();
			mExecutor = null;

			if (mNotifierThread != null && mNotifierThread.isAlive()) {
				mNotifierThread.interrupt();
				mNotifierThread = null;
			}
		}
	}

	/**
	 * Register content observer for MEDIA_URI.
	 */
	private void watchContent() {
		if (mContentObserver == null) {

			// Any change under MEDIA_URI, including descendant URIs, triggers a full rescan;
			// UploadedPhotos and the pending table filter out paths already known.
			mContentObserver = new ContentObserver(mHandler) {
				@Override
				public void onChange(boolean selfChange) {
					mediaChanged();
				}
			};

			mContentResolver.registerContentObserver(MEDIA_URI, true,
					mContentObserver);

			// Trigger scan of media on start
			mUpdateMediaTask = new Runnable() {
				@Override
				public void run() {
					// Clears its own reference first, so unwatchContent won't try to remove a task
					// that has already run.
					mUpdateMediaTask = null;
					mediaChanged();
				}
			};

			mHandler.post(mUpdateMediaTask);
		}
	}

	/**
	 * Unregister content observer for MEDIA_URI.
	 */
	private void unwatchContent() {
		if (mContentObserver != null) {
			if (mUpdateMediaTask != null) {
				// Cancels the initial scan if it hasn't run yet.
				mHandler.removeCallbacks(mUpdateMediaTask);
				mUpdateMediaTask = null;
			}
			mContentResolver.unregisterContentObserver(mContentObserver);
			mContentObserver = null;
		}
	}

	/**
	 * Updates state and adds new entries to upload queue.
	 */
	private void onConnectivityChanged() {
		updateState();
	}

	public void registerProgressHandler(Handler handler) {
		mNotifier.registerHandler(handler);
	}

	public void unregisterProgressHandler(Handler handler) {
		mNotifier.unregisterHandler(handler);
	}

	/**
	 * Undoes each registration made in the constructor, stops uploads, quits the observer thread
	 * and closes the uploaded-photos store.
	 */
	public void close() {
		mAccountProvider.removeStateChangeListener(this);
		mPreferences.unregisterOnSharedPreferenceChangeListener(this);
		mContext.unregisterReceiver(mBroadcastReceiver);

		stop();
		unwatchContent();
		mHandlerThread.quit();
		mUploadedPhotos.close();

		Log.i(TAG, "closed");
	}

	/**
	 * Queries media files.
	 */
	private void mediaChanged() {
		Log.i(TAG, "Media changed");
		queryUri(MEDIA_URI);
	}

	/**
	 * Runs a blocking query, offers each row to addUpload, then re-evaluates the state once; a
	 * null cursor leaves the state untouched.
	 */
	private void queryUri(Uri uri) {

		Cursor c = mContentResolver.query(uri, PROJECTION, null, null, null);

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					String path = c.getString(0);
					String mimeType = c.getString(1);
					addUpload(path, mimeType);
				} while (c.moveToNext());
			} else {
				Log.i(TAG, "No photos found");
			}

			c.close();
			updateState();
		}
	}

	/**
	 * Outside Stopped and SettingUp, it skips paths already uploaded for the current source or
	 * already pending. Otherwise it records the path, increases the file count and, if the
	 * executor is running, submits an Upload at once, restarting the Notifier thread if it has
	 * ended.
	 */
	private synchronized void addUpload(String uri, String mimeType) {
		if (mState == State.Stopped || mState == State.SettingUp) {
			// wait for sources
			mPendingToAdd.add(new Pair<String, String>(uri,
					mimeType));
		} else {
			if (mUploadedPhotos.isUriUploaded(mSource.id, uri)) {

				Log.i(TAG, "Already uploaded " + uri);

			} else if (mPendingUploads.containsKey(uri)) {

				Log.i(TAG, "Already pending " + uri);

			} else {
				mPendingUploads.put(uri, mimeType);
				mNotifier.incrementFilesToUpload();

				if (mRunning) {
					if (mNotifierThread == null || !mNotifierThread.isAlive()) {
						mNotifierThread = new Thread(mNotifier);
						mNotifierThread.start();
					}

					mExecutor.submit(new Upload(uri, mimeType));
				}
			}
		}
	}

	/**
	 * The value replaces the Notifier's byte count rather than adding to it, so it is treated as
	 * the running total for the current file.
	 */
	@Override
	public void transferred(long num) {
		mNotifier.setBytesUploaded(num);
	}

	/**
	 * Leaving Completed resets the counters to the current pending count, so the next batch is
	 * numbered from file 1; entering Completed asks the provider to refresh its sources. Every
	 * change sends a PROGRESS_UPDATE, which lets the service react, for example by stopping itself
	 * on Stopped.
	 */
	private void setState(State state) {
		if (mState != state) {
			Log.i(TAG, "State changing from " + mState + " to " + state);

			if (mState == State.Completed) {
				mNotifier.reset();
			}

			mState = state;

			if (mState == State.Completed) {
				mAccountProvider.updateSourcesState();
			}

			mNotifier.notifyListeners();
		}
	}

	public int getNumFilesToUpload() {
		return mNotifier.filesToUpload;
	}

	public int getUploadProgress() {
		return mNotifier.progress;
	}

	public int getCurrentUploadedFileIndex() {
		return mNotifier.uploadingFile;
	}

	public State getState() {
		return mState;
	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			onConnectivityChanged();
		}
	};

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Only the two keys that feed updateState trigger a recomputation.
		if (key.equals(UploaderService.PREFS_WIFI_ONLY) || key.equals(UploaderService.PREFS_PAUSED)) {
			updateState();
		}

	}

	private class Notifier implements Runnable {

		private final ArrayList<Handler> mHandlers;

		private long bytesToUpload;

		private long bytesUploaded;

		private int filesToUpload;

		/**
		 * uploadingFile is one-based after reset; progress is the whole batch as a percentage from
		 * 0 to 100.
		 */
		private int uploadingFile;
		private int progress;

		public Notifier() {
			mHandlers = new ArrayList<Handler>();
		}

		public synchronized void registerHandler(Handler handler) {
			mHandlers.add(handler);
		}

		public synchronized void unregisterHandler(Handler handler) {
			mHandlers.remove(handler);
		}

		public synchronized void incrementFilesToUpload() {
			++filesToUpload;
			updateProgress();
		}

		/**
		 * Capped at filesToUpload so run can detect the end of the batch.
		 */
		public synchronized void incrementUploadingFile() {
			++uploadingFile;

			if (uploadingFile >= filesToUpload) {
				uploadingFile = filesToUpload;
			}

			updateProgress();
		}

		/**
		 * Starts a new batch: the file count is whatever is still pending, and numbering starts at
		 * file 1.
		 */
		public synchronized void reset() {
			filesToUpload = mPendingUploads.size();
			uploadingFile = 1;
			bytesToUpload = 0;
			bytesUploaded = 0;
			progress = 0;
		}

		public synchronized void setBytesToUpload(long bytesToUpload) {
			this.bytesToUpload = bytesToUpload;
			bytesUploaded = 0;
			updateProgress();
		}

		public synchronized void setBytesUploaded(long bytesUploaded) {
			this.bytesUploaded = bytesUploaded;
			updateProgress();
		}

		/**
		 * Each file owns an equal slice of the bar, from (i-1)/n to i/n, and the byte ratio fills
		 * that slice. For example, with 4 files, file 2 and 500 of 1000 bytes sent: start 0.25,
		 * end 0.5, 0.25 + 0.25 × 0.5 = 0.375, stored as 37. The result is capped at 1, so progress
		 * never exceeds 100.
		 */
		private void updateProgress() {
			int fileIndex = Math.max(0, uploadingFile - 1);

			float start = (float) fileIndex / filesToUpload;
			float end = (float) uploadingFile / filesToUpload;
			float size = end - start;

			float filePercent = (float) bytesUploaded / bytesToUpload;
			float progressPercent = start + size * filePercent;
			progressPercent = Math.min(progressPercent, 1);

			progress = (int) (progressPercent * 100);
		}

		/**
		 * Notifies only when a counter has changed since the last notification. It returns once
		 * the last file is reached at 100%, or when stop interrupts it.
		 */
		@Override
		public void run() {

			// last values sent to the listeners
			int tempFilesToUpload = 0;
			int tempUploadingFile = 0;
			int tempProgress = 0;

			try {
				while (true) {
					synchronized (this) {
						// compare values for divergence, each iteration
						// will sleep for 1 second
						if (tempFilesToUpload != filesToUpload
								|| tempUploadingFile != uploadingFile
								|| tempProgress != progress) {

							// notify of change
							notifyListeners();

							// if at end of all files and 100%, end thread
							if (uploadingFile >= filesToUpload
									&& progress >= 100) {
								return;
							}

							tempFilesToUpload = filesToUpload;
							tempUploadingFile = uploadingFile;
							tempProgress = progress;
						}
					}

					// sleep to be nice
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				// done
			}
		}

		/**
		 * Removing the queued PROGRESS_UPDATE first merges bursts of updates into one per handler.
		 */
		public synchronized void notifyListeners() {
			for (Handler handler : mHandlers) {
				handler.removeMessages(PROGRESS_UPDATE);
				Message msg = handler.obtainMessage(PROGRESS_UPDATE);

				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Runs on the executor thread and returns true only for an HTTP 200 response whose JSON body
	 * has no error key.
	 */
	private class Upload implements Callable<Boolean> {

		public String path;
		public String mimeType;

		public Upload(String path, String mimeType) {
			this.path = path;
			this.mimeType = mimeType;
		}

		@Override
		public Boolean call() throws Exception {

			Boolean success = false;

			Log.i(TAG, "uploading photo: " + path);

			File file = new File(path);
			// A missing or unreadable file is dropped from the table without advancing the file
			// index or touching UploadedPhotos.
			if (!file.isFile() || !file.canRead()) {

				Log.w(TAG, "File " + path + " doesn't exist or isn't readable");

				mPendingUploads.remove(path);
				updateState();

			} else {

				long fileLength = file.length();
				// Resets the per-file byte count, so progress starts at the beginning of this
				// file's slice.
				mNotifier.setBytesToUpload(fileLength);

				final String accountId = mSource.id;
				final String url = ACCOUNT_URL + accountId + "/upload";

				// Passing the Uploader as listener routes byte counts through transferred into the
				// Notifier.
				ProgressMultipartEntity entity = new ProgressMultipartEntity(
						Uploader.this);
				entity.addPart("data", new FileBody(file, mimeType));
				entity.addPart("metadata", new StringBody(mMetadata));

				HttpPost httppost = new HttpPost(url);
				httppost.setEntity(entity);

				try {
					HttpResponse httpResponse = mAccountProvider
							.runAuthenticatedRequest(httppost);

					StatusLine status = httpResponse.getStatusLine();
					// HttpResponseException is an IOException subclass, so a non-200 status ends
					// up in the IOException branch below.
					if (status.getStatusCode() != HttpStatus.SC_OK) {
						Log.w(TAG, "Upload error: " + status.toString());
						httppost.abort();

						throw new HttpResponseException(status.getStatusCode(),
								status.getReasonPhrase());
					}

					String content = EntityUtils.toString(httpResponse
							.getEntity());

					JSONObject result = new JSONObject(content);

					if (result.has("error")) {
						String error = result.getString("error"), description = null;
						if (result.has("error_description")) {
							description = result.getString("error_description");
						}
						Log.w(TAG,
								"Upload error: "
										+ error
										+ (description != null ? ": "
												+ description : ""));
					} else {
						success = true;
					}

				} catch (IOException e) {
					Log.w(TAG, "Upload error: " + e.getMessage());
					e.printStackTrace();
				} catch (AuthenticationException e) {
					e.printStackTrace();
					httppost.abort();
				} catch (JSONException e) {
					e.printStackTrace();
					httppost.abort();
				} catch (InterruptedException e) {
					// Interruption comes from shutdownNow in stop. Returning here keeps the path
					// in mPendingUploads with the counters unchanged, so a later start retries it.
					httppost.abort();
					return false;
				}

				// A failed upload fills its byte count so the bar still reaches the end of its
				// slice. It is not marked uploaded, so a later scan or uploadUri can queue it
				// again.
				if (success) {
					mUploadedPhotos.setUriUploaded(mSource.id, path);
				} else {
					mNotifier.setBytesUploaded(fileLength);
				}

				mNotifier.incrementUploadingFile();

				// task complete
				mPendingUploads.remove(path);
				// When this removes the last entry, updateState finds the table empty, switches to
				// Completed and stops the executor.
				updateState();

			}
			return success;
		}
	}

	/**
	 * An authentication change is handled like a source change: mSource is reloaded and the state
	 * recomputed.
	 */
	@Override
	public void onStateChanged(BaseAccountProvider provider) {
		onSourcesChanged(provider);
	}

	@Override
	public void onSourcesStateChanged(BaseAccountProvider provider) {
	}

	/**
	 * Posted to mHandler, so mSource is read and the state recomputed on the observer thread
	 * rather than inside the provider's callback.
	 */
	@Override
	public void onSourcesChanged(BaseAccountProvider provider) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mSource = mAccountProvider.getUploaderSource();
				updateState();
			}
		});
	}

	@Override
	public void onAvailableSourcesChanged(BaseAccountProvider provider) {
	}

}
