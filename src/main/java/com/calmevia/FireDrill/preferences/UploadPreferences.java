/*
 * Screen that links this device as an upload source, then shows and controls the upload. While
 * resumed, it binds to UploaderService to get an Uploader through the binder and tracks the
 * account provider's uploader source. Binder callbacks, progress messages and source changes all
 * lead into update(), which rebuilds the counters, progress row, status summary and button from
 * the uploader state. The button either creates the source or stores a "paused" flag in the
 * "uploader-preferences" file. The options menu removes the source after a confirmation dialog,
 * and onPause releases the source listener, the progress handler and the service binding.
 */
package com.calmevia.FireDrill.preferences;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calmevia.FireDrill.ConnectedSource;
import com.calmevia.FireDrill.ProgressTask;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.analytics.TrackableScreen;
import com.calmevia.FireDrill.uploader.Uploader;
import com.calmevia.FireDrill.uploader.UploaderService;

public class UploadPreferences extends BasePreferenceActivity
    implements Handler.Callback, TrackableScreen {
    /**
     * Menu item id, matched in onOptionsItemSelected.
     */
    private static final int REMOVE_SOURCE_ITEM = 1;
    private final static String TAG = "UploadPreferences";

    /**
     * Source currently shown. It changes only through setUploaderSource, so the change listener
     * always moves with it.
     */
    private ConnectedSource mUploaderSource;
    /**
     * Set in onResume and cleared in onPause, so unbinding happens at most once per binding.
     */
    private Connection mUploaderConnection;
    /**
     * Uploader from the service binder. It is null before the connection and after a disconnect or
     * pause, and update() then treats the state as Stopped.
     */
    private Uploader mUploader;
    /**
     * Created with this activity as its callback, so progress messages from the uploader arrive in
     * handleMessage.
     */
    private Handler mUploaderHandler;
    private ProgressPreference mProgress;
    private CounterPreference mPhotosCounter;
    private CounterPreference mAlbumsCounter;
    private SourcePreference mStatusPreference;
    /**
     * Same "uploader-preferences" file the preference manager is pointed at in onCreate; the
     * button writes its "paused" flag here.
     */
    private SharedPreferences mPreferences;
    private Button mButton;

    // Updates the uploader preferences when the source changes
    private ConnectedSource.ChangeListener mSourceChangeListener =
        new ConnectedSource.ChangeListener() {

            public void onSourceChanged(ConnectedSource source) {
                update();
            }

            public Handler getHandler() {
                // Gives the source the activity's handler from the base class, on which the change
                // callbacks are delivered.
                return UploadPreferences.this.getHandler();
            }
        };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackEnabled(true);
        setContentView(R.layout.source_preferences);

        PreferenceManager prefMgr = getPreferenceManager();

        // Must come before addPreferencesFromResource so the inflated preferences read and write
        // the "uploader-preferences" file rather than the default one.
        prefMgr.setSharedPreferencesName("uploader-preferences");
        prefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);

        addPreferencesFromResource(R.xml.upload_preferences);

        mUploaderHandler = new Handler(this);

        mPreferences = getSharedPreferences("uploader-preferences", Context.MODE_PRIVATE);

        mStatusPreference = (SourcePreference)findPreference("source");
        mStatusPreference.setIconLoader(this);
        // The status row is titled with the device model and uses the "android" icon.
        mStatusPreference.setTitle(Build.MODEL);
        mStatusPreference.loadIcon("android");

        mProgress = (ProgressPreference)findPreference("progress");
        mPhotosCounter = (CounterPreference)findPreference("photos");
        mAlbumsCounter = (CounterPreference)findPreference("albums");
        mButton = (Button)findViewById(R.id.button);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mUploaderConnection = new Connection();

        // We need to manually bind and unbind to the uploader service (rather than just
        // using startService()) so that we get notified when the service terminates.
        Intent uploaderServiceIntent = new Intent(this, UploaderService.class);
        // The Uploader arrives later in Connection.onServiceConnected. Until then mUploader is
        // normally null, so the update() below first draws the Stopped state.
        bindService(uploaderServiceIntent, mUploaderConnection, Context.BIND_AUTO_CREATE);

        // Attaches the change listener to the current source and sets the screen title from its
        // name.
        setUploaderSource(mAccountProvider.getUploaderSource());

        update();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Detaching the source removes its change listener, so no source updates arrive while
        // paused.
        setUploaderSource(null);

        // The screen's handler leaves the uploader with the binding; onResume binds again.
        setUploader(null);
        // Guards against onPause running without a matching bind, since unbinding an unknown
        // connection throws.
        if (mUploaderConnection != null) {
            unbindService(mUploaderConnection);
            mUploaderConnection = null;
        }
    }

    /**
     * Rebuilds the screen from the uploader state. Without an uploader the state counts as
     * Stopped: the progress row is removed and the button offers to start linking. In any other
     * state the progress row is shown, and each case picks the summary text, the button label and
     * whether the button is enabled. The photo and album counters appear only when a source exists
     * and the upload is Completed.
     */
    private void update() {
        PreferenceGroup root = (PreferenceGroup)findPreference("root");
        Resources res = getResources();
        boolean buttonEnabled = false;
        int buttonVisibility = View.VISIBLE;
        String buttonText = "";
        String progressText = "";
        int progress = -1;

        // Reruns onCreateOptionsMenu, so the remove item follows whether mUploaderSource is set.
        invalidateOptionsMenu();

        Uploader.State state;
        if (mUploader != null)
            state = mUploader.getState();
        else
            state = Uploader.State.Stopped;
        Log.i(TAG, "Uploader now in state " + state);

        if (mUploaderSource != null && state == Uploader.State.Completed) {
            root.addPreference(mPhotosCounter);
            root.addPreference(mAlbumsCounter);

            // The long totals are cast to int for the counter rows.
            mPhotosCounter.setCounterValue((int)mUploaderSource.totalPhotos);
            mAlbumsCounter.setCounterValue((int)mUploaderSource.totalGroups);
        } else {
            root.removePreference(mAlbumsCounter);
            root.removePreference(mPhotosCounter);
        }

        if (state == Uploader.State.Stopped) { // Not an upload source
            root.removePreference(mProgress);

            mStatusPreference.setSummary(getString(R.string.preferences_upload_explanation,
                                                   Build.MODEL));
            mButton.setText(R.string.preferences_upload_start_upload);
            mButton.setVisibility(View.VISIBLE);
            mButton.setEnabled(true);
        } else {
            root.addPreference(mProgress);

            // mUploader is non-null here, because a null uploader always yields Stopped.
            int numToUpload = mUploader.getNumFilesToUpload();
            int currentUpload = mUploader.getCurrentUploadedFileIndex();

            // Any state not listed keeps the defaults: empty summary, a visible but disabled
            // button with no text, and progress -1.
            switch (state) {
            case Completed:
                // The complete label appears if the source has any photos or the uploader found
                // files; otherwise the empty-source text is shown. The button is hidden in both
                // cases.
                if ((mUploaderSource != null && mUploaderSource.totalPhotos > 0)
                    || mUploader.getNumFilesToUpload() > 0)
                    progressText = res.getString(R.string.upload_progress_complete_label);
                else
                    progressText = res.getString(R.string.preferences_source_empty);
                buttonVisibility = View.GONE;

                break;
            case NoNetwork:
                // Waiting states show the number of files found and a button that stays disabled,
                // with text saying what it waits for.
                progressText = String.format(res.getString(R.string.upload_progress_found),
                                             numToUpload);
                buttonText = res.getString(R.string.preferences_upload_waiting_for_network);
                break;
            case NoWifi:
                progressText = String.format(res.getString(R.string.upload_progress_found),
                                             numToUpload);
                buttonText = res.getString(R.string.preferences_upload_waiting_for_wifi);
                break;
            case Uploading:
                // For example, currentUpload 3 and numToUpload 10 fill the two format arguments.
                // The enabled button then acts as pause, and Paused below uses the same numbers
                // with a resume label.
                progressText = String.format(res.getString(R.string.upload_progress_label),
                                             currentUpload,
                                             numToUpload);
                buttonText = res.getString(R.string.preferences_upload_pause_button);
                buttonEnabled = true;
                progress = mUploader.getUploadProgress();
                break;
            case Paused:
                progressText = String.format(res.getString(R.string.upload_progress_paused_label),
                                             currentUpload,
                                             numToUpload);
                buttonText = res.getString(R.string.preferences_upload_resume_button);
                buttonEnabled = true;
                progress = mUploader.getUploadProgress();
                break;
            }

            mStatusPreference.setSummary(progressText);
            mButton.setEnabled(buttonEnabled);
            mButton.setText(buttonText);
            mButton.setVisibility(buttonVisibility);
            // Stays -1 unless the uploader is Uploading or Paused.
            mProgress.setProgress(progress);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;

        switch (msg.what) {
        // A progress update triggers a refresh. Any other code is reported as unhandled.
        case Uploader.PROGRESS_UPDATE:
            update();
            break;
        default:
            handled = false;
            break;
        }

        return handled;
    }

    private class Connection implements ServiceConnection {

        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            Log.i(TAG, "uploader service connected");
            // The service's binder is cast straight to Uploader, so the service must return its
            // local binder object.
            setUploader((Uploader)rawBinder);
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "uploader service disconnected");
            // setUploader(null) does not call update(), so the screen keeps its last drawing until
            // the next event.
            setUploader(null);
        }
    }

    /**
     * Moves the progress handler from the old uploader to the new one, so at most one uploader
     * posts to this screen. The screen is refreshed only when an uploader is set, not when it is
     * cleared.
     */
    protected void setUploader(Uploader uploader) {
        if (mUploader != null)
            mUploader.unregisterProgressHandler(mUploaderHandler);
        mUploader = uploader;
        if (mUploader != null) {
            mUploader.registerProgressHandler(mUploaderHandler);
            update();
        }
    }

    public void onButtonClicked(View button) {
        // It might be the case that there is no source currently,
        // so button actions do two different things depending on state
        if (mAccountProvider.getUploaderSource() == null) {
            createSource();
        } else if (mUploader != null) {
            // Stays null for every state except Paused and Uploading, so other states write
            // nothing. The stored value is the opposite of the current state: Uploading stores
            // true.
            Boolean paused = null;

            switch (mUploader.getState()) {
            case Paused:
                paused = false;
                break;
            case Uploading:
                paused = true;
                break;
            }

            if (paused != null) {
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean("paused", paused);
                // commit() writes synchronously before the click returns.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The remove item is offered only while a source is tracked. handleDeleteSource reads
        // mUploaderSource.login and depends on this.
        if (mUploaderSource != null)
            menu.add(Menu.NONE, REMOVE_SOURCE_ITEM, 0, R.string.preferences_remove_source)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case REMOVE_SOURCE_ITEM:
            handleDeleteSource();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds a confirmation dialog naming the source's login. The dialog cannot be cancelled with
     * back, so the user must choose yes, which removes the source, or no, which dismisses the
     * dialog.
     */
    public void handleDeleteSource() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String message = getString(R.string.source_detail_delete_dialog_mobile_text,
                                   mUploaderSource.login);

        builder.setMessage(message)
               .setCancelable(false)
               .setPositiveButton(R.string.source_detail_delete_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            doRemoveSource();
                        }
               })
               .setNegativeButton(R.string.source_detail_delete_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
              });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes the account provider's current uploader source on the task's background thread. It
     * then refreshes the sources state and closes the screen whatever the result.
     */
    private void doRemoveSource() {
        ProgressTask task = new ProgressTask(this) {

            @Override
            protected Bundle doInBackground(Void... params) {
                publishProgress(R.string.source_detail_removing_source_progress);

                // getResult() runs in doInBackground, off the UI thread.
                return mAccountProvider
                        .deleteSource(mAccountProvider.getUploaderSource().id)
                        .getResult();
            }

            @Override
            protected void onPostExecute(Bundle result) {
                super.onPostExecute(result);
                mAccountProvider.updateSourcesState();
                // If there was an error, we'll probably go back, but there's
                // not much we can do if there is an error
                finish();
            }
        };

        task.execute();
    }

    /**
     * Asks the account provider to create an uploader source in the background and tags a link
     * attempt. The success event is tagged only when the result's errorCode is 0.
     */
    private void createSource() {
        ProgressTask task = new ProgressTask(this) {

            @Override
            protected Bundle doInBackground(Void... params) {
                publishProgress(R.string.preferences_upload_start_progress);
                mAnalytics.tagEvent("Link Attempt", "type", "android");
                return mAccountProvider.createUploaderSource().getResult();
            }

            @Override
            protected void onPostExecute(Bundle result) {
                super.onPostExecute(result);
                // Bundle.getInt returns 0 for a missing key, so a result without errorCode counts
                // as a success.
                int errorCode = result.getInt("errorCode");

                if (errorCode == 0) {
                    mAnalytics.tagEvent("Link Success", "type", "android");
                }
            }
        };

        task.execute();
    }

    @Override
    protected void onSourcesChanged() {
        if (setUploaderSource(mAccountProvider.getUploaderSource()))
            update();

        super.onSourcesChanged();
    }

    /**
     * Compares by reference: the same object returns false and leaves the listeners alone.
     * Otherwise it moves the change listener to the new source and returns true. Passing null
     * detaches the listener but keeps the old title.
     */
    private boolean setUploaderSource(ConnectedSource uploaderSource) {
        boolean changed;

        if (uploaderSource == mUploaderSource) {
            changed = false;
        } else {
            if (mUploaderSource != null)
                mUploaderSource.removeChangeListener(mSourceChangeListener);

            mUploaderSource = uploaderSource;
            if (mUploaderSource != null) {
                mUploaderSource.addChangeListener(mSourceChangeListener);
                setTitle(mUploaderSource.name);
            }
            changed = true;
        }

        return changed;
    }

    public String getAnalyticsScreen() {
        // Fixed screen name reported to analytics.
        return "Mobile Uploader";
    }
}
