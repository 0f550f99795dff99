/*
 * Shows a screen explaining the benefits of an account, with a create-account button and a sign-in
 * button. The activity adds the fragment once and passes it the launching intent's extras as
 * arguments. The fragment reads a Mode ordinal from those arguments to choose its title. Each
 * button asks the account provider for an authenticator launch intent and resolves that future on
 * a background thread before starting the activity for a result. When that result arrives, the
 * hosting activity finishes, and Up navigation leads to the preferences screen.
 */
package com.calmevia.FireDrill;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.calmevia.FireDrill.analytics.TrackableScreen;
import com.calmevia.FireDrill.authenticator.AuthenticatorActivity;
import com.calmevia.FireDrill.preferences.Preferences;

public class AccountBenefitsActivity extends BaseActivity implements TrackableScreen {

    /**
     * Request code that ties the authenticator's result back to onActivityResult; results with any
     * other code go to the superclass.
     */
    private static final int AUTHENTICATION_REQUEST_CODE = 66;

    /**
     * Extra key holding the ordinal of a Mode value, which onCreateView uses as an index into
     * Mode.values().
     */
    public static final String PARAM_MODE = "param_mode";

    private Fragment mFragment;

    public static class AccountBenefitsFragment extends SherlockFragment {

        private GemstoneAccountProvider mAccountProvider;

        private Mode mMode;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View parent = inflater.inflate(R.layout.account_benefits_activity, container, false);

            mAccountProvider = GemstoneAccountProvider.getAppInstance(getActivity());

            TextView title = (TextView) parent.findViewById(R.id.account_benefits_title_view);
            Button continueButton = (Button) parent.findViewById(R.id.account_benefits_button);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleContinueButton(v);
                }
            });
            Button signInButton = (Button) parent.findViewById(R.id.account_benefits_signin_button);
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleSignIn(v);
                }
            });

            Bundle args = getArguments();
            // getInt returns 0 when the key is absent, which selects Uploader; an ordinal outside
            // 0..1 throws ArrayIndexOutOfBoundsException here.
            mMode = Mode.values()[args.getInt(PARAM_MODE)];

            switch (mMode) {
                case Uploader:
                    title.setText(R.string.account_benefits_uploader_title);
                    break;
                case SignUp:
                    title.setText(R.string.account_benefits_signup_title);
                    break;
            }

            return parent;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Finishes whatever the result code is, so cancelling sign-in also closes this screen.
            if (requestCode == AUTHENTICATION_REQUEST_CODE) {
                getActivity().finish();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        public void handleContinueButton(View view) {
            launchAuthenticatorActivity(AuthenticatorActivity.PageType.CreateAccount);
        }

        public void handleSignIn(View view) {
            launchAuthenticatorActivity(AuthenticatorActivity.PageType.SignIn);
        }

        private void launchAuthenticatorActivity(AuthenticatorActivity.PageType pageType) {
            // getResult on the returned future blocks until the authenticator answers, so it is
            // resolved in doInBackground rather than on the UI thread.
            final AccountManagerFuture<Bundle> future = mAccountProvider.launchAuthenticatorActivity(null, pageType);

            new AsyncTask<Void, Void, Intent>() {
                @Override
                protected Intent doInBackground(Void... params) {
                    Intent launch = null;

                    try {
                        // Any exception, including cancellation, leaves launch null.
                        final Bundle optionsBundle = future.getResult();
                        launch = optionsBundle.getParcelable(AccountManager.KEY_INTENT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return launch;
                }

                @Override
                protected void onPostExecute(Intent launch) {
                    // A null intent, from a failure or a bundle without KEY_INTENT, starts nothing
                    // and leaves the user on this screen.
                    if (launch != null) {
                        startActivityForResult(launch, AUTHENTICATION_REQUEST_CODE);
                    }
                }
            }.execute();
        }
    }

    public enum Mode {
        Uploader,
        SignUp
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackEnabled(true);
        getSupportActionBar().setTitle(getTitle());

        // Only on first creation; after a restore the fragment manager re-adds the saved fragment,
        // so adding here as well would stack a second copy.
        if (savedInstanceState == null) {
            mFragment = new AccountBenefitsFragment();
            // Forwards the launching intent's extras so that PARAM_MODE reaches the fragment.
            mFragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction()
                                       .add(android.R.id.content, mFragment)
                                       .commit();
        }
    }

    @Override
    protected Intent getIntentForPreviousPage() {
        // Up navigation returns to the preferences screen.
        return new Intent(this, Preferences.class);
    }

    @Override
    public String getAnalyticsScreen() {
        return "Account Benefits";
    }
}
