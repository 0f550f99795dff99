/*
 * Owns one Uploader for its lifetime, returns it from onBind and turns its PROGRESS_UPDATE
 * messages into status-bar notifications. Messages arrive through a Handler created in onCreate.
 * Each message reads the counters and state from the Uploader: while uploading it shows or
 * refreshes an ongoing progress notification, when done it swaps that for a completion notice, and
 * when Stopped it stops the service. onDestroy closes the Uploader and cancels all notifications.
 */
package com.calmevia.FireDrill.uploader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.preferences.UploadPreferences;

/**
 * Notifies the user the upload progress.
 */

public class UploaderService extends Service implements Handler.Callback {

	/**
	 * PREFS_NAME matches the preferences file the Uploader opens, and the wifiOnly and paused keys
	 * are the ones it watches.
	 */
	public static final String PREFS_NAME = "uploader-preferences";
	public static final String PREFS_WIFI_ONLY = "wifiOnly";
	public static final String PREFS_PAUSED = "paused";
	public static final String PREFS_RID = "rid";
	public static final String PREFS_ACCOUNT_ID = "account_id";

	private static final String TAG = "UploaderService";

	/**
	 * Separate ids let the progress notification and the completion notification be cancelled
	 * independently.
	 */
	private static final int NOTIFICATION_PENDING = 1;
	private static final int NOTIFICATION_COMPLETE = 2;

	private NotificationManager mNotificationManager;
	private Notification mNotificationPending;
	private Uploader mUploader;
	private Handler mHandler;

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();

		mHandler = new Handler(this);

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		mUploader = new Uploader(this);
		// Routes every Notifier update to handleMessage through mHandler.
		mUploader.registerProgressHandler(mHandler);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		// Returns the Uploader itself, which extends Binder.
		return mUploader;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");

		if (mUploader != null) {
			// stop running tasks
			mUploader.close();
			// Clears both notifications so neither outlives the service.
			mNotificationManager.cancelAll();
			mUploader = null;
		}

		super.onDestroy();
	}

	public boolean handleMessage(Message msg) {
		boolean handled = true;

		switch (msg.what) {
		case Uploader.PROGRESS_UPDATE:
			update();
			break;
		default:
			handled = false;
		}

		return handled;
	}

	/**
	 * Paused, NoNetwork, NoWifi and SettingUp take no action, leaving any existing notification as
	 * it was; Completed with zero files shows nothing.
	 */
	private void update() {
		if (mUploader != null) {
			int uploadsTotal = mUploader.getNumFilesToUpload();
			int currentUpload = mUploader.getCurrentUploadedFileIndex();
			int progress = mUploader.getUploadProgress();

			switch (mUploader.getState()) {
			case Stopped:
				stopSelf();
				break;
			case Uploading:
				progressUpdate(uploadsTotal, currentUpload, progress);
				break;
			case Completed:
				if (uploadsTotal > 0) {
					progressComplete(uploadsTotal);
				}
				break;
			}
		}
	}

	private void progressUpdate(int uploadsTotal, int currentUpload,
			int progress) {

		// The label is filled with currentUpload, then uploadsTotal.
		String details = String.format(getResources().getString(
				R.string.upload_progress_label), currentUpload, uploadsTotal);

		// Create a notification that the device is uploading
		long when = System.currentTimeMillis();

		// Built once per batch; afterwards only its timestamp and views change. notifyComplete
		// clears it, so the next batch builds a new one and cancels the old completion notice.
		if (mNotificationPending == null) {

			mNotificationManager.cancel(NOTIFICATION_COMPLETE);

			int icon = R.drawable.upload_notification_uploading;
			mNotificationPending = new Notification(icon, details, when);

			// The ongoing and no-clear flags keep the user from dismissing it while uploads run.
			mNotificationPending.flags |= Notification.FLAG_ONGOING_EVENT;
			mNotificationPending.flags |= Notification.FLAG_NO_CLEAR;

			mNotificationPending.contentView = new RemoteViews(
					getApplicationContext().getPackageName(),
					R.layout.upload_notification);

			// Intent to pull up when content is selected.
			Intent intent = new Intent(this, UploadPreferences.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					intent, 0);
			mNotificationPending.contentIntent = contentIntent;
		} else {
			mNotificationPending.when = when;
		}

		// Build the notification and send it
		RemoteViews contentView = mNotificationPending.contentView;

		contentView.setTextViewText(R.id.upload_notification_details, details);
		contentView.setProgressBar(R.id.upload_notification_progress_bar, 100,
				progress, false);

		mNotificationManager.notify(NOTIFICATION_PENDING, mNotificationPending);
	}

	private void progressComplete(int uploadsTotal) {
		String details = String.format(
				getString(R.string.upload_progress_complete_label),
				uploadsTotal);

		notifyComplete(R.drawable.upload_notification_complete, details);
	}

	/**
	 * Replaces the progress notification with a one-time completion notice that opens
	 * UploadPreferences when selected.
	 */
	private void notifyComplete(int icon, String details) {
		mNotificationManager.cancel(NOTIFICATION_PENDING);
		mNotificationPending = null;

		// Create a notification that the device is finished
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, details, when);
		String title = getResources().getString(R.string.app_name);

		// The PendingIntent to launch our activity if the user selects this
		// notification
		Intent intent = new Intent(this, UploadPreferences.class);
		PendingIntent contentIntent = PendingIntent
				.getActivity(this, 0, intent, 0);
		notification.setLatestEventInfo(this, title, details, contentIntent);

		mNotificationManager.notify(NOTIFICATION_COMPLETE, notification);

	}
}
