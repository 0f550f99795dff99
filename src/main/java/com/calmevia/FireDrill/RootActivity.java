/*
 * Routes the user at launch according to account state. Each authentication or sources change runs
 * onStateChanged, which sends signed-out users to the splash screen and prompts for invalid
 * credentials. For signed-in users it first runs a background ping, then shows the EULA screen if
 * the server has a newer version, then opens preferences or the main tabs depending on whether any
 * source exists. The flags mPinged, mConfirmEula and mMainActivityStarted record progress through
 * these steps. mBusy blocks re-evaluation while a child screen or ping is pending and is cleared
 * on pause and when the ping ends.
 */
package com.calmevia.FireDrill;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.calmevia.FireDrill.authenticator.EULA;
import com.calmevia.FireDrill.preferences.Preferences;

/**
 * Main dispatcher for the app.
 *
 * This handles redirection for none-case (to settings), first run, and EULA.
 */
public class RootActivity extends BaseActivity {
    /**
     * Only these two codes get results back; preferences and main tabs are launched with -1.
     */
    private static final int SPLASH_REQUEST_CODE = 1;
    private static final int EULA_REQUEST_CODE = 2;

    /**
     * True once PingTask succeeded; while false, a signed-in state starts a ping instead of
     * navigating.
     */
    private boolean mPinged;
    /**
     * Set by PingTask when the latest EULA version is higher than the one the account signed.
     */
    private boolean mConfirmEula;
    /**
     * Once true, the next signed-in re-evaluation finishes this dispatcher instead of launching
     * again.
     */
    private boolean mMainActivityStarted;
    /**
     * Guards onStateChanged so one launch or ping is not repeated while callbacks keep arriving.
     */
    private boolean mBusy;
    private View mNoNetworkView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.root_activity);
        mNoNetworkView = findViewById(R.id.root_no_network_view);

        Resources r = getResources();
        ColorDrawable bkg = new ColorDrawable(r.getColor(R.color.white));
        getSupportActionBar().setBackgroundDrawable(bkg);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        startService(new Intent(this, PubnubService.class));

        // Only these two flags are saved, so mConfirmEula starts false after recreation.
        if (savedInstanceState != null) {
            mPinged = savedInstanceState.getBoolean("pinged");
            mMainActivityStarted = savedInstanceState.getBoolean("main_activity_started");
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Whenever an activity pause, we want to re-evaluate where we should
        // be
        mBusy = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("pinged", mPinged);
        outState.putBoolean("main_activity_started", mMainActivityStarted);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SPLASH_REQUEST_CODE:
                // Clearing this lets the next state change route again after the splash screen
                // closes; a cancel closes the whole dispatcher.
                mMainActivityStarted = false;
                if (resultCode == Activity.RESULT_CANCELED) {
                    finish();
                }
                break;

            case EULA_REQUEST_CODE:
                if (resultCode != Activity.RESULT_OK) {
                    finish();
                } else {
                    // An accepted EULA clears the flag, so the next onStateChanged moves on to
                    // sources routing.
                    mConfirmEula = false;
                }
                break;
        }
    }

    @Override
    protected void onAuthenticationStateChanged() {
        onStateChanged();
    }

    @Override
    public void onSourcesStateChanged() {
        onStateChanged();
    }

    private void onStateChanged() {
        if (mBusy) {
            return;
        }

        BaseAccountProvider.State state = mAccountProvider.getState();
        // Any signed-out state resets progress, so signing in again repeats the ping and EULA
        // check.
        if (state != BaseAccountProvider.State.Authenticated
                && state != BaseAccountProvider.State.AuthenticatedTemporary) {
            mPinged = false;
            mConfirmEula = false;
            mMainActivityStarted = false;
        }

        mNoNetworkView.setVisibility(state == BaseAccountProvider.State.UnauthenticatedDisconnected ? View.VISIBLE
                : View.GONE);

        Intent intent = null;
        int requestCode = -1;

        // Example: Authenticated and not pinged starts PingTask; it returns latest 3, signed 2, so
        // the next pass opens the EULA screen; once accepted, the following pass checks sources.
        switch (state) {
            case Unauthenticated:
            case UnauthenticatedDisconnected:
                intent = new Intent(this, SplashActivity.class);
                requestCode = SPLASH_REQUEST_CODE;
                break;
            case InvalidCredentials:
                mAccountProvider.promptCredentials(this);
                break;

            case Authenticated:
            case AuthenticatedTemporary: {
                if (!mPinged) {
                    mBusy = true;
                    new PingTask().execute();
                } else if (mConfirmEula) {
                    intent = new Intent(this, EULAActivity.class);
                    requestCode = EULA_REQUEST_CODE;
                } else {
                    if (!mMainActivityStarted) {
                        final BaseAccountProvider.SourcesState sourcesState = mAccountProvider.getSourcesState();
                        // Any other sources state leaves intent null, so nothing is launched until
                        // sources settle.
                        if (sourcesState == BaseAccountProvider.SourcesState.NoSource) {
                            intent = new Intent(this, Preferences.class);
                            mMainActivityStarted = true;
                        } else if (sourcesState == BaseAccountProvider.SourcesState.HasSource) {
                            intent = new Intent(this, MainTabsPager.class);
                            mMainActivityStarted = true;
                        }
                    } else {
                        // Re-evaluated after preferences or main tabs were already launched, so
                        // the dispatcher closes itself.
                        mBusy = true;
                        finish();
                    }
                }
                break;
            }
        }

        if (intent != null) {
            mBusy = true;
            // For the -1 code used by preferences and main tabs, Android delivers no result to
            // onActivityResult.
            startActivityForResult(intent, requestCode);

            // If starting a new Activity, we want to hide the fire drill screen
            // immediately, since we're in the middle of an initial animation
            // here
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Runs the server ping off the main thread, then onPostExecute stores the outcome and, on
     * success, re-runs onStateChanged with the EULA decision made.
     */
    private class PingTask extends AsyncTask<Void, Void, Boolean> {
        private int mSignedEulaVersion;
        private int mLatestVersion;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Offline counts as a successful ping with both versions 0, so no EULA prompt is
            // raised.
            if (!getIsConnected()) {
                mSignedEulaVersion = mLatestVersion = 0;
                return true;
            }

            GemstoneAccountProvider.FutureResult result = mAccountProvider.pingServer();
            if (result.getErrorCode() == 0) {
                // A missing key yields -1, so any fetched latest version of 0 or more asks for the
                // EULA.
                mSignedEulaVersion = result.getResult().getInt("key_signed_eula_version", -1);

                mLatestVersion = fetchLatestEulaVersion();
                // When the latest version is unknown, equating it to the signed one makes the
                // comparison false, e.g. signed 2 and fetch -1 gives 2 > 2, no prompt.
                if (mLatestVersion < 0) {
                    mLatestVersion = mSignedEulaVersion;
                }

                return true;
            }

            return false;
        }

        /**
         * Returns -1 when the fetched text is null or not an integer.
         */
        private int fetchLatestEulaVersion() {
            String versionText = EULA.fetchVersion(RootActivity.this);
            if (versionText == null) {
                return -1;
            }

            try {
                return Integer.parseInt(versionText);
            } catch (NumberFormatException e) {
                Log.e("BaseActivity", "Cannot parse the version text");
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mBusy = false;
            // On failure mPinged stays false and no re-evaluation runs here; mBusy is cleared so
            // the next state change retries the ping.
            mPinged = result;
            if (mPinged) {
                mConfirmEula = mLatestVersion > mSignedEulaVersion;
                onStateChanged();
            }
        }
    }
}
