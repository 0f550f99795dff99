/*
 * Base for the app's screens. It applies the theme and action bar setup, decides whether the
 * screen counts as large, and relays account provider callbacks to the main thread. It also
 * watches network connectivity to show or hide an offline dialog. Between onResume and onPause it
 * is registered both as a provider listener and as a connectivity receiver; onPause removes both
 * and resets mConnected to unknown. Connectivity reports go through checkConnectivity to
 * onConnectivityChanged, which compares against a static value shared by all instances. mTheme and
 * mOverlay are read at the very start of onCreate, so subclasses must set them before then.
 */
package com.calmevia.FireDrill;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calmevia.FireDrill.analytics.Analytics;
import com.calmevia.FireDrill.analytics.TrackableScreen;

public abstract class BaseActivity extends SherlockFragmentActivity {

    public static final String REQUEST_CODE = "request_code";

    public static final int ACCOUNT_REQUEST_CODE = 512;
    public static final int SOURCES_REQUEST_CODE = 256;
    public static final int EULA_REQUEST_CODE = 1024;

    /**
     * Result codes handed back to the calling activity. NO_AUTHENTICATION_RESULT is set when the
     * provider reports InvalidCredentials.
     */
    public static final int NO_AUTHENTICATION_RESULT = 0x42420101;
    public static final int ACCOUNT_DELETED_RESULT = 0x42420201;
    public static final int WEB_NETWORK_ERROR_RESULT = 0x42420401;

    public static final String TAG = "BaseActivity";

    protected int mTheme = R.style.FireDrillTheme_Light;

    protected boolean mOverlay = false;

    protected Handler mHandler;

    private boolean mLargeScreen = false;

    protected GemstoneAccountProvider mAccountProvider;

    protected Analytics mAnalytics;

    private BroadcastReceiver mBroadcastReceiver;
    private ConnectivityManager mConnectivityManager;
    private AlertDialog mOfflineDialog;
    /**
     * Null means unknown. It is null until the first check after each resume.
     */
    private Boolean mConnected = null;
    // Shared across activities so the offline dialog only reacts to
    // actual changes in connectivity.
    private static Boolean sConnected = true;

    /**
     * The provider can call back on its own handler thread or on whatever thread calls setState.
     * The two callbacks used here are therefore posted to mHandler, which onCreate binds to the
     * main thread.
     */
    private final BaseAccountProvider.StateChangeListener mStateChangeListener =
        new BaseAccountProvider.StateChangeListener() {
            @Override
            public void onStateChanged(BaseAccountProvider accountProvider) {
                mHandler.post(new Runnable() { public void run() {
                    onAuthenticationStateChanged();
                }});
            }

            @Override
            public void onSourcesStateChanged(BaseAccountProvider accountProvider) {
                mHandler.post(new Runnable() { public void run() {
                    BaseActivity.this.onSourcesStateChanged();
                }});
            }

            @Override
            public void onSourcesChanged(BaseAccountProvider accountProvider) {
            }

            @Override
            public void onAvailableSourcesChanged(BaseAccountProvider accountProvider) {
            }
        };

    /**
     * Only InvalidCredentials has an effect: the activity sets NO_AUTHENTICATION_RESULT and
     * closes. Subclasses can override this to handle other states.
     */
    protected void onAuthenticationStateChanged() {
        BaseAccountProvider.State authState = mAccountProvider.getState();
        switch (authState) {
            case InvalidCredentials:
                setResult(NO_AUTHENTICATION_RESULT);
                finish();
                break;
            default:
                break;
        }
    }

    protected void onSourcesStateChanged() {
    }

    /** Called whenever our connectivity status changes, and also the first
     * time it is determined after the activity resumes. mConnected holds the
     * current status.
     *
     * Whenever the activity is paused (i.e., we receive onPause), the connectivity 
     * status is cleared, since it will become undefined.
     */
    protected void onConnectivityChanged() {
        // mConnected is never null here, because checkConnectivity assigns it just before calling.
        // sConnected starts true, so a first check that finds the device online shows nothing. A
        // second activity resuming while still offline finds sConnected already false and does not
        // open another dialog.
        if (sConnected != mConnected) {
            sConnected = mConnected;
            if (!sConnected) {
                showOfflineDialog();
            } else {
                hideOfflineDialog();
            }
        }
    }

    public boolean getIsConnected() {
        // An unknown status counts as not connected.
        return (mConnected != null && mConnected);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Theme and window feature are applied before super.onCreate, because window features must
        // be requested before any content is added.
        setTheme(mTheme);

        if (mOverlay)
            requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setLogo(R.drawable.action_bar_logo);
        getSupportActionBar().setTitle("");

        mHandler = new Handler();

        Configuration config = getResources().getConfiguration();
        // The mask keeps only the size bits. LARGE and XLARGE count as large, and so does
        // UNDEFINED, because only NORMAL and SMALL are excluded.
        int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        mLargeScreen = (screenSize != Configuration.SCREENLAYOUT_SIZE_NORMAL &&
            screenSize != Configuration.SCREENLAYOUT_SIZE_SMALL);

        /* The NOOK tablet does not report itself as having a large
           screen. Correct for this here.
         */
        if (Constants.IS_NOOK_TABLET) {
            Log.i(TAG, "Detected NOOK Tablet, correcting screen size");
            forceLargeScreen();
        }

        /* Let portrait activities follow the sensor in either portrait direction */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD &&
            getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // Only on API 9 and later, where SENSOR_PORTRAIT exists. A portrait-locked activity
            // can then also show upside-down portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        mAnalytics = Analytics.getInstance(getApplicationContext());

        mAccountProvider = GemstoneAccountProvider.getAppInstance(this);

        mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Created here but registered only while resumed; every connectivity broadcast leads to a
        // fresh check.
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                checkConnectivity();
            }
        };
    }

    /**
     * When enabled, the logo becomes the back button and home taps reach onHomeItemSelected
     * through onOptionsItemSelected.
     */
    protected void setBackEnabled(boolean enabled) {
        if (enabled) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setLogo(R.drawable.back_button);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            return onHomeItemSelected();
        default:
            return super.onOptionsItemSelected(item);
        }
	}

    /**
     * Force the device to report itself to Android as a large screen, regardless
     * of how small the display hardware is.
     */
    public void forceLargeScreen() {
        // Replaces only the size bits with LARGE in the shared resources configuration; other
        // layout bits are kept. isLargeScreen answers true from now on.
        mLargeScreen = true;
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        config.screenLayout = (config.screenLayout & ~Configuration.SCREENLAYOUT_SIZE_MASK) |
            Configuration.SCREENLAYOUT_SIZE_LARGE;
        getResources().updateConfiguration
            (config,
             getResources().getDisplayMetrics());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        /* see above at onCreate */
        if (Constants.IS_NOOK_TABLET) {
            // Applied again before passing the change on, so the forced LARGE size bits are set on
            // every configuration change.
            forceLargeScreen();
        }

        super.onConfigurationChanged(newConfig);
    }

    protected Intent getIntentForPreviousPage() {
        return new Intent(this, MainTabsPager.class);
    }

    protected void clearPreferences() {}
    
    @Override
    protected void onResume() {
        super.onResume();
        mAnalytics.open();
        if (this instanceof TrackableScreen) {
            TrackableScreen ts = (TrackableScreen)this;
            mAnalytics.tagScreen(ts.getAnalyticsScreen());
        }
        // Adding the listener makes the provider replay its current state, so an activity resumed
        // while credentials are invalid finishes soon after.
        mAccountProvider.addStateChangeListener(mStateChangeListener);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        Intent stickyIntent = registerReceiver(mBroadcastReceiver, filter);
        // Without a sticky intent the receiver won't report the current
        // status, so check connectivity manually here.
        if (stickyIntent == null) {
            checkConnectivity();
        }
    }
    
    @Override
    protected void onPause() {
        mAccountProvider.removeStateChangeListener(mStateChangeListener);
        unregisterReceiver(mBroadcastReceiver);
        // reset to be unknown connectivity
        mConnected = null;
        mAnalytics.close();
        super.onPause();
    }

    protected MenuItemView createMenuItemViewFor(Menu m, int itemId) {
        // itemId must exist in m, otherwise findItem returns null. The inflated view becomes that
        // item's action view.
        MenuItemView mv = (MenuItemView)getLayoutInflater().inflate(R.layout.menu_item_view, null);
        mv.initialize(m, itemId);
        m.findItem( itemId ).setActionView( mv );
        return mv;
    }

    protected boolean onHomeItemSelected() {
        finish();
        Intent intent = getIntentForPreviousPage();
        // CLEAR_TOP brings an existing instance of the target page forward and removes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        return true;
    }

    protected boolean isLargeScreen() {
        return mLargeScreen;
    }
    
    private void checkConnectivity() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        // Example: after a resume mConnected is null, so a check finding no network sets it to
        // false and reports the change. Later checks report only real flips.
        if (mConnected == null || connected != mConnected) {
            mConnected = connected;
            onConnectivityChanged();
        }
    }
    
    private void showOfflineDialog() {
        // At most one dialog per activity. It cannot be dismissed with back; its OK button cancels
        // it and clears the field so a later offline transition can show a new one.
        if (mOfflineDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.base_activity_offline_message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                    mOfflineDialog = null;
                }
            });
            builder.setCancelable(false);
            mOfflineDialog = builder.create();
            mOfflineDialog.show();
        }
    }
    
    private void hideOfflineDialog() {
        if (mOfflineDialog != null) {
            mOfflineDialog.dismiss();
            mOfflineDialog = null;
        }
    }

    public Analytics getAnalytics() {
        return mAnalytics;
    }
}
