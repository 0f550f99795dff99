/*
 * Shared base for the preference screens. It sets the theme and action bar, obtains analytics, the
 * account provider, an HTTP client and the content provider's image cache, and fetches source
 * icons sized for the display. While resumed it tracks connectivity through a broadcast receiver
 * and listens for account-provider changes; onPause drops both. Provider callbacks are reposted to
 * the main-thread handler and forwarded to empty hook methods that subclasses override. The
 * connectivity hook fires only when the state differs from the last one seen. onDestroy shuts down
 * the HTTP client's connection manager off the main thread and nulls the client, after which icon
 * requests return null.
 */
package com.calmevia.FireDrill.preferences;

import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calmevia.FireDrill.BaseAccountProvider;
import com.calmevia.FireDrill.BaseActivity;
import com.calmevia.FireDrill.Constants;
import com.calmevia.FireDrill.FDHttpClient;
import com.calmevia.FireDrill.GemstoneAccountProvider;
import com.calmevia.FireDrill.MenuItemView;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.analytics.Analytics;
import com.calmevia.FireDrill.analytics.TrackableScreen;
import com.calmevia.FireDrill.provider.BitmapCache;
import com.calmevia.FireDrill.provider.GemstoneContentProvider;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;

public abstract class BasePreferenceActivity extends SherlockPreferenceActivity implements SourceIconLoader {
    /**
     * Icon pixel sizes used as file-name suffixes, in ascending order; the selection loop in
     * onCreate relies on that order.
     */
    private static final int[] ICON_SIZES = { 20, 40, 80 };

    protected Handler mHandler;
    protected Analytics mAnalytics;
    /**
     * Applied in onCreate before super.onCreate; subclasses can replace it before that runs.
     */
    protected int mTheme = R.style.FireDrillTheme_Light;
    protected GemstoneAccountProvider mAccountProvider;
    protected HttpClient mHttpClient;

    private BitmapCache mSourceIconCache;
    private int mIconSize;

    private BroadcastReceiver mBroadcastReceiver;
    private ConnectivityManager mConnectivityManager;
    /**
     * Tri-state: null means not checked since the last resume, so the next check always fires
     * onConnectivityChanged.
     */
    private Boolean mConnected = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate builds the window.
        setTheme(mTheme);

        super.onCreate(savedInstanceState);

        if (Constants.IS_NOOK) {
            setContentView(R.layout.preferences_nook);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setLogo(R.drawable.action_bar_logo);
        }

        mHandler = new Handler();

        mAnalytics = Analytics.getInstance(getApplicationContext());

        mAccountProvider = GemstoneAccountProvider.getAppInstance(this);
        mHttpClient = new FDHttpClient(this);

        ContentProviderClient client = getContentResolver().acquireContentProviderClient(
                "com.calmevia.FireDrill.provider.GemstoneContentProvider");

        // getLocalContentProvider returns the provider object only when it runs in this process,
        // and the cast exposes its image cache. The client is released right after, while the
        // cache reference is kept.
        GemstoneContentProvider cp = (GemstoneContentProvider) client.getLocalContentProvider();
        mSourceIconCache = cp.getImageCache();

        client.release();

        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Every connectivity broadcast triggers a recheck; checkConnectivity filters out those
        // that do not change the state.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkConnectivity();
            }
        };

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // With sizes {20, 40, 80}, a target of 60 gives 40, 80 gives 80, and 10 still gives 20.
        final int wantedIconSize = (int) (getResources().getDimensionPixelSize(
                R.dimen.preferences_source_icon_size) * metrics.density);
        // pick the largest available icon size not above the wanted one
        mIconSize = ICON_SIZES[0];
        // Breaks at the first size above the target. Because the array is ascending, the last size
        // assigned is the largest that fits, or 20 when even that is too big.
        for (final int iconSize : ICON_SIZES) {
            if (iconSize > wantedIconSize) break;
            mIconSize = iconSize;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mAnalytics.open();
        // Only screens implementing TrackableScreen are tagged with their screen name.
        if (this instanceof TrackableScreen) {
            TrackableScreen ts = (TrackableScreen) this;
            mAnalytics.tagScreen(ts.getAnalyticsScreen());
        }

        mAccountProvider.addStateChangeListener(mStateChangeListener);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // For a sticky broadcast such as CONNECTIVITY_ACTION, registering returns the last intent
        // and also delivers it to onReceive, so the check runs there. A null return means none is
        // stored, so the state is checked directly.
        Intent intent = registerReceiver(mBroadcastReceiver, filter);
        if (intent == null) {
            checkConnectivity();
        }
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mBroadcastReceiver);
        // Reset, so the first check after the next resume reports connectivity even if it is
        // unchanged.
        mConnected = null;

        mAccountProvider.removeStateChangeListener(mStateChangeListener);

        mAnalytics.close();
        super.onPause();
    }

    /**
     * With back enabled, the logo becomes the back-button image; disabling leaves the logo as it
     * is.
     */
    protected void setBackEnabled(boolean backEnabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (backEnabled) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setLogo(R.drawable.back_button);

            } else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // shutdown runs on a background task to keep it off the main thread. The field is nulled
        // at once, so getSourceIcon stops using the client.
        if (mHttpClient != null) {
            final ClientConnectionManager connManager = mHttpClient.getConnectionManager();
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    connManager.shutdown();
                    return null;
                }
            };
            asyncTask.execute();

            mHttpClient = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
        case android.R.id.home:
            result = onHomeItemSelected();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Finishes this screen and starts the previous page with CLEAR_TOP, so an existing instance in
     * the task is brought forward and the activities above it are removed.
     */
    protected boolean onHomeItemSelected() {
        finish();
        Intent intentForPreviousPage = getIntentForPreviousPage();
        intentForPreviousPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentForPreviousPage);
        return true;
    }

    /**
     * An item with id action must already be in the menu, since findItem's result is used without
     * a check.
     */
    protected MenuItemView createMenuItemViewFor(Menu menu, int action) {
        MenuItemView view = (MenuItemView) getLayoutInflater().inflate(R.layout.menu_item_view,
                null);
        view.initialize(menu, action);

        menu.findItem(action).setActionView(view);

        return view;
    }

    protected Intent getIntentForPreviousPage() {
        return new Intent(this, Preferences.class);
    }

    @Override
    public Bitmap getSourceIcon(String type) {
        final HttpClient client = mHttpClient;
        if (client == null) return null;
        final String fileName = String.format("%s_%d.png", type, mIconSize);
        Bitmap bitmap = mSourceIconCache.getBitmap(fileName, 0L);
        if (bitmap == null) {
            try {
                final HttpGet getRequest = new HttpGet(Constants.ICON_URL_PREFIX + fileName);
                final HttpResponse response = client.execute(getRequest);
                final StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == 200) {
                    InputStream stream = response.getEntity().getContent();
                    try {
                        bitmap = mSourceIconCache.putBitmap(fileName, 0L, stream, mIconSize,
                                mIconSize);
                    } finally {
                        stream.close();
                    }
                } else {
                    // Aborting releases the connection whose non-200 body is never read.
                    getRequest.abort();
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                // client has been shutdown.
            }
        }

        return bitmap;
    }

    private void checkConnectivity() {
        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        // Fires the hook on the first check after a resume, and after that only when connected
        // flips.
        if (mConnected == null || connected != mConnected.booleanValue()) {
            mConnected = connected;
            onConnectivityChanged();
        }
    }

    protected void onConnectivityChanged() {
    }

    protected boolean isConnected() {
        // False before the first check as well as when offline.
        return mConnected != null && mConnected;
    }

    protected Handler getHandler() {
        return mHandler;
    }

    /**
     * Each callback is reposted to mHandler, created on the main thread, so the hooks can touch
     * views.
     */
    private final BaseAccountProvider.StateChangeListener mStateChangeListener = new BaseAccountProvider.StateChangeListener() {
        @Override
        public void onStateChanged(BaseAccountProvider gemstoneAccountProvider) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAuthenticationStateChanged();
                }
            });
        }

        @Override
        public void onSourcesStateChanged(BaseAccountProvider gemstoneAccountProvider) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BasePreferenceActivity.this.onSourcesStateChanged();
                }
            });
        }

        @Override
        public void onSourcesChanged(BaseAccountProvider gemstoneAccountProvider) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BasePreferenceActivity.this.onSourcesChanged();
                }
            });
        }

        @Override
        public void onAvailableSourcesChanged(BaseAccountProvider gemstoneAccountProvider) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BasePreferenceActivity.this.onAvailableSourcesChanged();
                }
            });
        }
    };

    /**
     * Invalid credentials return NO_AUTHENTICATION_RESULT to the caller and close the screen;
     * other states do nothing here. AccountPreferences runs this through super before its own
     * handling.
     */
    protected void onAuthenticationStateChanged() {
        switch (mAccountProvider.getState()) {
        case InvalidCredentials: {
            setResult(BaseActivity.NO_AUTHENTICATION_RESULT);
            finish();
            break;
        }
        default:
            break;
        }
    }

    protected void onSourcesStateChanged() {
    }

    protected void onSourcesChanged() {
    }

    protected void onAvailableSourcesChanged() {
    }
}
