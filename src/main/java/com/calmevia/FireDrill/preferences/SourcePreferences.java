/*
 * The detail screen for one connected source, chosen by the id passed in PARAM_SOURCE_ID. Under a
 * status row it shows one of three things: a reconnect button, an aggregation progress bar, or
 * photo and album counters. It observes the source only between onResume and onPause and redraws
 * on each change. The menu offers removal after a confirmation; the deletion runs on a background
 * task and then closes the screen. The reconnect button finds an available source of the same type
 * and reopens the add-source flow with it.
 */
package com.calmevia.FireDrill.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calmevia.FireDrill.ConnectedSource;
import com.calmevia.FireDrill.ProgressTask;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.analytics.TrackableScreen;

public class SourcePreferences extends BasePreferenceActivity implements ConnectedSource.ChangeListener, TrackableScreen {
    
    public static final String TAG = "SourcePreferences";
    public static final String PARAM_SOURCE_ID = "param_source_id";

    /**
     * Menu item id for removing the source, used both when adding the item and when handling it.
     */
    private static final int REMOVE_SOURCE_ITEM = 1;

    private ConnectedSource mSource;
    private Button mButton;
    private SourceStatusPreference mSourceStatusPreference;
    private CounterPreference mPhotosCounter;
    private CounterPreference mAlbumsCounter;
    private ProgressPreference mProgressPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackEnabled(true);
        setContentView(R.layout.source_preferences);
        
        mButton = (Button)findViewById(R.id.button);

        mButton.setText(R.string.preferences_source_reconnect);
        
        addPreferencesFromResource(R.xml.source_preferences);
        
        // A missing or unknown id finishes the screen, and the return skips the setup below.
        mSource = mAccountProvider.getSource(getIntent().getStringExtra(PARAM_SOURCE_ID));

        if (mSource == null)
        {
            Log.w(TAG, "No source with this ID, exiting SourcePreferences");
            finish();
            return;
        }
        
        setTitle(mSource.name);
        
        mSourceStatusPreference = (SourceStatusPreference)findPreference("status");
        // This activity is passed as the status row's icon loader.
        mSourceStatusPreference.setSourceIconLoader(this);
        
        mPhotosCounter = (CounterPreference)findPreference("photos");
        mAlbumsCounter = (CounterPreference)findPreference("albums");
        
        mProgressPreference = (ProgressPreference)findPreference("progress");
    }
    
    /**
     * Called from onSourceChanged. An aggregator with an error shows only the reconnect button. An
     * aggregator that is still aggregating shows the progress bar, which is indeterminate when no
     * total is known. Everything else, including a non-aggregator that has an error, shows the
     * counters. For example, isAggregator true, hasError false, aggregated false and hasTotal
     * false give an indeterminate bar.
     */
    private void updateFromSource() {
        PreferenceGroup root = (PreferenceGroup)findPreference("root");
        mSourceStatusPreference.setSource(mSource);
        
        if (mSource.isAggregator && mSource.hasError) {
            mButton.setVisibility(View.VISIBLE);
            root.removePreference(mPhotosCounter);
            root.removePreference(mAlbumsCounter);
            root.removePreference(mProgressPreference);
        } else {
            mButton.setVisibility(View.GONE);

            if (mSource.isAggregator && !mSource.aggregated) {
                mProgressPreference.setIndeterminate(!mSource.hasTotal);
                // The percentage is narrowed to int for the bar.
                mProgressPreference.setProgress((int)mSource.percent);
                root.removePreference(mPhotosCounter);
                root.removePreference(mAlbumsCounter);
                root.addPreference(mProgressPreference);
            } else {
                // The totals are narrowed to int for the counters.
                mPhotosCounter.setCounterValue((int)mSource.totalPhotos);
                mAlbumsCounter.setCounterValue((int)mSource.totalGroups);
                root.addPreference(mPhotosCounter);
                root.addPreference(mAlbumsCounter);
                root.removePreference(mProgressPreference);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Registered here and removed in onPause, so changes are handled only while the screen is
        // in the foreground.
        mSource.addChangeListener(this);
    }
    
    @Override
    protected void onPause() {
        mSource.removeChangeListener(this);
        
        super.onPause();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // SHOW_AS_ACTION_ALWAYS keeps the remove action on the action bar instead of the overflow
        // menu.
        menu.add(0, REMOVE_SOURCE_ITEM, 0, R.string.preferences_remove_source).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so the remove item counts as handled; any other item falls back to
        // super.
        boolean result = true;
        switch (item.getItemId()) {
        case REMOVE_SOURCE_ITEM:
            handleDeleteSource();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    public void handleDeleteSource() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The confirmation text is filled with the source's photo total and its name.
        String message = getString(R.string.source_detail_delete_dialog_text, mSource.totalPhotos, mSource.name);
        // The dialog cannot be cancelled: Yes starts the removal and No dismisses it.
        builder.setMessage(message).setCancelable(false)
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

    private void doRemoveSource() {
        ProgressTask task = new ProgressTask(this) {
            @Override
            protected Bundle doInBackground(Void... params) {
                // Reports a string resource id as progress from the worker thread.
                publishProgress(R.string.source_detail_removing_source_progress);
                // getResult is called on the worker thread, so any wait for the deletion result
                // stays off the UI thread.
                return mAccountProvider.deleteSource(mSource.id).getResult();
            }

            @Override
            protected void onPostExecute(Bundle b) {
                super.onPostExecute(b);
                // Whatever the result bundle holds, the provider's sources state is refreshed and
                // the screen closes.
                mAccountProvider.updateSourcesState();
                finish();
            }
        };

        task.execute();
    }
    
    /**
     * Reconnecting needs an available source of the same type; the first match in the provider's
     * list is used. If none matches, the method logs a warning and does nothing.
     */
    public void onButtonClicked(View view) {
        Source source = null;
        // Match connected source with available sources
        for (Source availableSource : mAccountProvider.getAvailableSources()) {
            if (TextUtils.equals(mSource.type, availableSource.type)) {
                source = availableSource;
                break;
            }
        }
        if (source == null) {
            Log.w(TAG, "No available source matched connected source " + mSource.type);
            return;
        }
        
        Intent intent = new Intent(this, AddSourceActivity.class);
        intent.putExtra("selected_source", source);
        startActivity(intent);
    }

    @Override
    public void onSourceChanged(ConnectedSource source) {
        updateFromSource();
    }

    /**
     * Returns the base activity's handler unchanged, through a public method.
     */
    @Override
    public Handler getHandler() {
        return super.getHandler();
    }
    
    @Override
    public String getAnalyticsScreen() {
        return "Secondary Source";
    }
}
