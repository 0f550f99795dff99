package com.calmevia.FireDrill.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.calmevia.FireDrill.BaseAccountProvider;
import com.calmevia.FireDrill.BaseActivity;
import com.calmevia.FireDrill.EditText;
import com.calmevia.FireDrill.GemstoneAccountProvider;
import com.calmevia.FireDrill.ProgressTask;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.analytics.TrackableScreen;

/**
 * Activity that handles login screen - allows user to create account or sign in with
 * existing account.
 */
@SuppressWarnings("deprecation")
public class AuthenticatorActivity extends BaseActivity implements TrackableScreen {
    private static final String TAG = "AuthenticatorActivity";

    /**
     * Ordinals travel through PARAM_PAGE_TYPE as ints, so reordering these constants changes which
     * page an existing extra opens.
     */
    public enum PageType {CreateAccount, SignIn};

    public final static String PARAM_USERNAME = "username";
    public final static String PARAM_PASSWORD = "password";
    public final static String PARAM_PAGE_TYPE = "pageType";
    public final static String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";
    public final static String PARAM_AUTHTOKEN_TYPE = "authtokenType";

    private AccountManager mAccountManager;
    private GemstoneAccountProvider mAccountProvider;
    private Thread mAuthThread;
    private String mAuthtokenType;

    private View mContentView;
    private EditText mUsernameEdit;
    private EditText mEmailEdit;
    private EditText mPasswordEdit;
    private TextView mMessageLabel;
    private Button mActionButton;
    private TextView mEulaTextView;
    private Button mResetPasswordButton;


    /** If set we are just checking that the user knows their credentials, this
     *  doesn't cause the user's password or authToken to be changed on the device.
     */
    private Boolean mConfirmCredentials = false;

    /**
     * True if we are adding a new account, false if we are re-authenticating an
     * existing account.
     */
    protected boolean mRequestNewAccount = false;

    private String mUsername;
    private String mEmail;
    private String mPassword;
    private PageType mPageType;

    /**
     * Response from the account manager request that launched this activity; null when it was
     * started directly. finish() answers it once and then clears it.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    /**
     * Bundle handed to the response in finish(). If it is still null at that point, the request is
     * reported as canceled.
     */
    private Bundle mResultBundle = null;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle icicle) {
        // Tell the Android framework that we will receive an
        // accountAuthenticatorResponse, which you should save in a member
        // variable.
        super.onCreate(icicle);
        // When the account manager launches this activity, the intent carries a response object.
        // onRequestContinued tells the caller that this UI is still handling the request.
        mAccountAuthenticatorResponse =
                getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (mAccountAuthenticatorResponse != null) {
            mAccountAuthenticatorResponse.onRequestContinued();
        }

        mAccountProvider = GemstoneAccountProvider.getAppInstance(this);
        mAccountManager = AccountManager.get(this);

        final Intent intent = getIntent();
        // The username extra is used as the email. When it is absent, this screen adds a new
        // account: Back is enabled and the email field starts empty.
        mEmail = intent.getStringExtra(PARAM_USERNAME);
        mRequestNewAccount = (mEmail == null);
        mConfirmCredentials = intent.getBooleanExtra(PARAM_CONFIRMCREDENTIALS, false);
        mAuthtokenType = intent.getStringExtra(PARAM_AUTHTOKEN_TYPE);

        // The extra must be a PageType ordinal (0 or 1); any other value throws here. Without it
        // the sign-in page is shown.
        PageType pageType = PageType.values()[
                intent.getIntExtra(PARAM_PAGE_TYPE, PageType.SignIn.ordinal())];

        setContentView(R.layout.login_activity);

        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mEmailEdit = (EditText) findViewById(R.id.email_edit);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        mMessageLabel = (TextView) findViewById(R.id.login_activity_error_label);
        mActionButton = (Button) findViewById(R.id.login_activity_action_button);
        mResetPasswordButton = (Button) findViewById(R.id.reset_password_link_button);

        mContentView = findViewById(R.id.login_activity_content);
        mEulaTextView = (TextView) findViewById(R.id.login_activity_eula);

        // Use the regular typeface for the password field
        mPasswordEdit.setTypeface(Typeface.DEFAULT);
        mPasswordEdit.setTransformationMethod(new PasswordTransformationMethod());

        mEmailEdit.setText(mEmail);

        setBackEnabled(mRequestNewAccount);

        if (mRequestNewAccount == false) {
            // Existing account: go straight to the password field.
            mPasswordEdit.requestFocus();
        }

        // Without LinkMovementMethod, taps on the links in the HTML EULA text would do nothing.
        mEulaTextView.setMovementMethod(LinkMovementMethod.getInstance());
        String eulaText = getString(
                R.string.login_activity_eula_text,
                "http://app.example/legal/eula.htm");
        mEulaTextView.setText(Html.fromHtml(eulaText));

        EditText[] editTexts = new EditText[] {
            mUsernameEdit, mEmailEdit, mPasswordEdit
        };
        // Editing or focusing any field clears that field's error mark, and editing also hides the
        // message label, so old errors disappear once the user reacts.
        for (final EditText editText: editTexts) {
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    editText.setErrorState(false);
                    hideMessage();
                }
            };

            editText.addTextChangedListener(textWatcher);
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        editText.setErrorState(false);
                    }
                }
            });
        }

        // Runs after all views and listeners exist, because it changes every one of them and sets
        // mPageType, which validation and analytics read.
        changePageType(pageType);

        if (isLargeScreen()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void tagScreen() {
        mAnalytics.tagScreen(getAnalyticsScreen());
    }

    @Override
    public String getAnalyticsScreen() {
        // Any value other than the two pages, including null, gives "Unknown".
        return mPageType == PageType.CreateAccount ? "Create Account"
                : mPageType == PageType.SignIn ? "Login"
                : "Unknown";
    }

    @Override
    protected void onAuthenticationStateChanged() {
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        // Clear the password on pause
        mPasswordEdit.setText("");
        // This runs on every pause, so coming back to the screen always requires retyping the
        // password.
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Every dialog id gets this same progress dialog.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.ui_activity_authenticating));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.i(TAG, "dialog cancel has been invoked");
                if (mAuthThread != null) {
                    mAuthThread.interrupt();
                    finish();
                }
            }
        });
        return dialog;
    }

    /**
     * Handles onClick event on the Submit button. Sends username/password to
     * the server for authentication.
     *
     * @param view The Submit button for which this method is invoked
     */
    public void handleActionButton(View view) {
        // Focus is cleared before validation because a field gaining focus drops its error mark.
        mUsernameEdit.clearFocus();
        mEmailEdit.clearFocus();
        mPasswordEdit.clearFocus();

        // Null when all input passes. Otherwise it is the label of the first failed check, used as
        // the analytics reason, and no request is sent.
        String analyticsErrorLabel = checkForInputErrors();
        if (mPageType == PageType.CreateAccount) {
            mAnalytics.tagEvent("Real Account Attempt");
            if (analyticsErrorLabel != null) {
                mAnalytics.tagEvent("Real Account Failure", "reason", analyticsErrorLabel);
            } else {
                handleCreateAccount();
            }
        } else if (mPageType == PageType.SignIn) {
            mAnalytics.tagEvent("Sign In Attempt");
            if (analyticsErrorLabel != null) {
                mAnalytics.tagEvent("Sign In Failure", "reason", analyticsErrorLabel);
            } else {
                handleSignIn();
            }
        } else {
            Log.e(TAG, "Unhandled page type " + mPageType);
        }
    }

    /**
     * Checks the fields for the current page and marks each one that fails. All messages are shown
     * together, one per line. Name and password length are checked only on the create page; email
     * is checked on both. The label returned is for the first failure in the order name, email,
     * password: a missing email plus a 3-character password gives "invalid_email".
     */
    private String checkForInputErrors() {
        StringBuffer errorMessage = new StringBuffer();
        String analyticsErrorLabel = null;

        if (mPageType == PageType.CreateAccount &&
                mUsernameEdit.getText().toString().trim().length() == 0) {
            errorMessage.append(getString(R.string.login_activity_error_name_missing));
            errorMessage.append("\n");
            mUsernameEdit.setErrorState(true);
            analyticsErrorLabel = "invalid_name";
        }

        if (mEmailEdit.getText().toString().trim().length() == 0) {
            errorMessage.append(getString(R.string.login_activity_error_email_missing));
            errorMessage.append("\n");
            mEmailEdit.setErrorState(true);
            if (analyticsErrorLabel == null) {
                analyticsErrorLabel = "invalid_email";
            }
        }

        // Length is checked without trimming, so six spaces pass. Sign-in accepts a password of
        // any length.
        if (mPageType == PageType.CreateAccount && mPasswordEdit.getText().length() < 6) {
            errorMessage.append(getString(R.string.login_activity_error_password_too_short));
            errorMessage.append("\n");
            mPasswordEdit.setErrorState(true);
            if (analyticsErrorLabel == null) {
                analyticsErrorLabel = "invalid_password";
            }
        }

        if (analyticsErrorLabel != null) {
            showErrorMessage(errorMessage.toString());
        }

        return analyticsErrorLabel;
    }

    private void handleCreateAccount() {
        // Email and name are read from the fields checked above, also on a screen opened for an
        // existing account.
        mEmail = mEmailEdit.getText().toString().trim();
        mUsername = mUsernameEdit.getText().toString().trim();
        mPassword = mPasswordEdit.getText().toString();

        ProgressTask task = new ProgressTask(this) {
            @Override
            protected Bundle doInBackground(Void... params) {
                publishProgress(R.string.ui_activity_authenticating);

                GemstoneAccountProvider.FutureResult future;

                // A temporary session is upgraded in place rather than creating a separate
                // account. The two calls take their arguments in different orders.
                if (mAccountProvider.getState() == BaseAccountProvider.State.AuthenticatedTemporary) {
                    future = mAccountProvider.switchToRealAccount(mUsername, mEmail, mPassword);
                } else {
                    future = mAccountProvider.createAccount(mEmail, mPassword, mUsername);
                }

                // Blocks this background thread until the provider returns its result bundle.
                return future.getResult();
            }

            @Override
            protected void onPostExecute(final Bundle result) {
                super.onPostExecute(result);
                // 0 means success. getInt also returns 0 when the key is missing.
                int errorCode = result.getInt("errorCode");
                if (errorCode != 0) {
                    handleError(errorCode,
                            result.getString("errorMessage"));
                    mAnalytics.tagEvent("Real Account Failure", "reason", mAccountProvider.errorDescription(errorCode));
                } else {
                    String token = result.getString("authtoken");
                    if (mConfirmCredentials) {
                        finishConfirmCredentials(token);
                    } else {
                        mAnalytics.tagEvent("Real Account Success");
                        // The user must acknowledge this dialog. finishLogin then gets a null
                        // token, so the result carries no token or password.
                        AlertDialog.Builder builder = new AlertDialog.Builder(AuthenticatorActivity.this);
                        String str = getResources().getString(R.string.login_activity_account_created);
                        builder.setMessage(String.format(str, mEmail));
                        builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finishLogin(null);
                                }
                            });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        };
        task.execute();
    }

    private void handleSignIn() {
        // Unlike create-account, the email is not trimmed here and always replaces the intent
        // value.
        mEmail = mEmailEdit.getText().toString();
        mPassword = mPasswordEdit.getText().toString();

        ProgressTask task = new ProgressTask(this) {

            @Override
            protected Bundle doInBackground(Void... params) {
                publishProgress(R.string.ui_activity_authenticating);

                GemstoneAccountProvider.FutureResult future;

                if (mRequestNewAccount) {
                    // Adding a new account to the device
                    future = mAccountProvider.signInTask(mEmail, mPassword);
                } else {
                    // Re-authenticating an existing account
                    future = mAccountProvider.getToken(mEmail, mPassword);
                }

                return future.getResult();
            }

            @Override
            protected void onPostExecute(final Bundle result) {
                super.onPostExecute(result);

                int errorCode = result.getInt("errorCode");
                if (errorCode != 0) {
                    handleError(errorCode, result.getString("errorMessage"));
                    mAnalytics.tagEvent("Sign In Failure", "reason", mAccountProvider.errorDescription(errorCode));
                } else {
                    mAnalytics.tagEvent("Sign In Success");
                    String token = result.getString("authtoken");
                    if (mConfirmCredentials) {
                        finishConfirmCredentials(token);
                    } else {
                        finishLogin(token);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Updates the visible fields, labels and focus for the given page. An unhandled type returns
     * before changing anything, so mPageType keeps its old value. mPageType is assigned before the
     * screen is tagged, which names the screen from it.
     */
    private void changePageType(PageType pageType) {
        int actionButtonText;
        int eulaViewVisibility;
        int usernameEditVisibility;
        int resetPasswordVisibility;
        int titleText;

        if (pageType == PageType.CreateAccount) {
            actionButtonText = R.string.login_activity_create_account_button;
            eulaViewVisibility = View.VISIBLE;
            usernameEditVisibility = View.VISIBLE;
            resetPasswordVisibility = View.GONE;
            titleText = R.string.login_activity_title_create_account;
        } else if (pageType == PageType.SignIn) {
            actionButtonText = R.string.login_activity_sign_in_label;
            eulaViewVisibility = View.GONE;
            usernameEditVisibility = View.GONE;
            resetPasswordVisibility = View.VISIBLE;
            titleText = R.string.login_activity_title_signin;
            hideMessage();
        } else {
            Log.e(TAG, "Unhandled page type " + pageType);
            return;
        }

        mPageType = pageType;
        getSupportActionBar().setTitle(titleText);
        tagScreen();

        mActionButton.setText(actionButtonText);
        mEulaTextView.setVisibility(eulaViewVisibility);
        mUsernameEdit.setVisibility(usernameEditVisibility);
        mResetPasswordButton.setVisibility(resetPasswordVisibility);

        // Clear any error states
        mUsernameEdit.setErrorState(false);
        mEmailEdit.setErrorState(false);
        mPasswordEdit.setErrorState(false);

        hideMessage();

        if (!isLargeScreen()) {
            // On small screens, move the focus to the content view and hide the
            // soft keyboard. On large screens, focus the first input field.
            mContentView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mContentView.getWindowToken(), 0);
        } else {
            if (pageType == PageType.CreateAccount) {
                mUsernameEdit.requestFocus();
            } else {
                mEmailEdit.requestFocus();
            }
        }
    }

    /**
     * Handles onClick event on the "sign in" link. Switches to the Sign In
     * page in the activity.
     *
     * @param view The button for which this method is invoked
     */
    public void showSignInPage(View view) {
        changePageType(PageType.SignIn);
    }

    /**
     * Handles onClick event on the "create account" link. Switches to the
     * Create Account page in the activity.
     *
     * @param view The button for which this method is invoked
     */
    public void showCreateAccountPage(View view) {
        changePageType(PageType.CreateAccount);
    }

    /**
     * Handles onClick event on the "reset_password" button. Starts a new activity to
     * allow the user to request a password reset email. If the user has entered an
     * email address, it will pass that to the new activity so they don't need to
     * retype it.
     *
     * @param view
     */
    public void handleResetPassword(View view) {
        Intent intent = new Intent(this, ResetPasswordActivity.class);

        // Also stores the field value in mEmail, replacing whatever the intent supplied.
        mEmail = mEmailEdit.getText().toString();
        // An empty field is not passed on, so the reset screen starts blank.
        if (!TextUtils.isEmpty(mEmail)) {
            intent.putExtra(ResetPasswordActivity.EXTRA_EMAIL, mEmail);
        }
        startActivity(intent);
    }

    /**
     * Show an error string in the message box.
     * @param msg
     */
    private void showErrorMessage(String msg) {
        mMessageLabel.setText(msg);
        mMessageLabel.setVisibility(View.VISIBLE);
    }

    private void hideMessage() {
        // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift when an
        // error appears.
        mMessageLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows an error from the server. Input errors are shown in the message
     * box; anything else is shown in an alert dialog.
     *
     * @param errorCode the error code of the failed request
     * @param msg the error message of the failed request
     */
    private void handleError(int errorCode, String msg) {
        // These three provider codes are treated as field errors: the server message goes in the
        // label and the email is selected for retyping. Every other code gets a dialog with fixed
        // text, and the server message is not shown.
        if (errorCode == GemstoneAccountProvider.ERROR_CODE_ACCESS_DENIED ||
                errorCode == GemstoneAccountProvider.ERROR_CODE_INVALID_EMAIL ||
                errorCode == GemstoneAccountProvider.ERROR_CODE_ACCOUNT_EXISTS) {
            mEmailEdit.selectAll();
            mEmailEdit.requestFocus();
            showErrorMessage(msg);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // A network error gets the offline text on either page.
            if (errorCode == AccountManager.ERROR_CODE_NETWORK_ERROR) {
                builder.setTitle(R.string.login_activity_offline_title);
                builder.setMessage(R.string.login_activity_offline_message);
            } else {
                if (mPageType == PageType.CreateAccount) {
                    builder.setTitle(R.string.login_activity_create_fail_title);
                    builder.setMessage(R.string.login_activity_create_fail_message);
                } else {
                    builder.setTitle(R.string.login_activity_sign_in_fail_title);
                    builder.setMessage(R.string.login_activity_sign_in_fail_message);
                }
            }

            builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Sets the AccountAuthenticatorResult which is sent back to the caller and
     * finishes the activity. The auth token and password are only included when
     * the caller asked for the access token type.
     *
     * @param authToken the auth token returned from the server, may be null
     */
    private void finishLogin(String authToken) {
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mEmail);
        // Same account type string as in finishConfirmCredentials.
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.calmevia.Gemstone");

        if (authToken != null && mAuthtokenType != null &&
                mAuthtokenType.equals("com.calmevia.Gemstone.accessToken")) {
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
            intent.putExtra(AccountManager.KEY_PASSWORD, mPassword);
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mEmail);
        }

        // The result must be set before finish(), which hands mResultBundle to the authenticator
        // response.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void finishConfirmCredentials(String authToken) {
        Log.i(TAG, "finishConfirmCredentials()");
        // Stores the entered password on the device account (every account has the fixed
        // account name), and the token too when one came back. The caller only receives a true
        // result.
        final Account account = new Account(getString(R.string.account_name), "com.calmevia.Gemstone");
        mAccountManager.setPassword(account, mPassword);
        if (authToken != null) {
            mAccountManager.setAuthToken(account, "com.calmevia.Gemstone.accessToken",
                    authToken);
        }

        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, true);
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Sets the result that is to be sent as the result of the request that caused this Activity to be launched. If
     * result is null or this method is never called then the request will be canceled.
     * @param result this is returned as the result of the AbstractAccountAuthenticator request
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    /**
     * Sends the result, or a canceled error if no result has been set.
     */
    @Override
    public void finish() {
        // The response is answered at most once. It is cleared afterward, so a repeated finish()
        // only reaches super.finish().
        if (mAccountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED,
                        "canceled");
            }
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    /** {@inheritDoc} */
    @Override
    protected boolean onHomeItemSelected() {
        // No result is set here, so unless one was set earlier, finish() reports the request as
        // canceled.
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }
}
