/*
 * Presents a dialog preference for changing the account's email address. The dialog shows the
 * current email, a field for the new email and a masked password field. After the dialog is shown,
 * its positive button is rewired so that pressing it starts a ProgressTask instead of closing the
 * dialog. That task checks the inputs and sends the new email with the current password to the
 * shared GemstoneAccountProvider on its background thread. It then shows an alert whose OK button
 * closes the form on success or on errors that editing the fields cannot fix.
 */
package com.calmevia.FireDrill.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calmevia.FireDrill.GemstoneAccount;
import com.calmevia.FireDrill.GemstoneAccountProvider;
import com.calmevia.FireDrill.ProgressTask;
import com.calmevia.FireDrill.R;

public class ChangeEmailPreference extends DialogPreference {

    /**
     * These three fields are set in onCreateDialogView and stay null until the dialog view is
     * first created, so only code that runs after that may read them.
     */
    private EditText mEmailEdit;
    private EditText mExistingEdit;
    private EditText mPasswordEdit;

    private GemstoneAccountProvider mAccountProvider;

    /**
     * Local error codes for the input checks made before any request; they go through the same
     * errorCode switch as the provider's codes, so they must not collide with them.
     */
    private static final int MISSING_EMAIL_CODE = 40;
    private static final int MISSING_PASSWORD_CODE = 41;

    public ChangeEmailPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    public ChangeEmailPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setDialogLayoutResource(R.layout.change_email);
        mAccountProvider = GemstoneAccountProvider.getAppInstance(context);
    }

    @Override
    protected View onCreateDialogView() {
        View v = super.onCreateDialogView();

        mEmailEdit = (EditText) v.findViewById(R.id.change_email_activity_email_edit);
        mPasswordEdit = (EditText) v.findViewById(R.id.change_email_activity_password_edit);
        mExistingEdit = (EditText) v.findViewById(R.id.change_email_activity_existing_edit);
        // Sets the default typeface explicitly and then adds the masking transformation, so the
        // password is hidden while the field keeps the regular font.
        mPasswordEdit.setTypeface(Typeface.DEFAULT);
        mPasswordEdit.setTransformationMethod(new PasswordTransformationMethod());

        return v;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // Prefills the current email each time the dialog binds; with no account the field keeps
        // its layout text.
        GemstoneAccount account = mAccountProvider.getAccount();
        if (account != null) {
            mExistingEdit.setText(account.getEmail());
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        // The button can only be fetched after super.showDialog has created and shown the dialog.
        // Replacing its listener means a click no longer closes the dialog by itself, so the user
        // can correct the input after an error.
        super.showDialog(state);

        Button b = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChangeEmail();
            }
        });

    }

    private void handleChangeEmail() {
        // The email is trimmed, but the password is sent exactly as typed.
        final String email = mEmailEdit.getText().toString().trim();
        final String password = mPasswordEdit.getText().toString();

        ProgressTask t = new ProgressTask(getContext()) {

            private Bundle errorBundle(int errorCode) {
                Bundle errorBundle = new Bundle();
                errorBundle.putInt("errorCode", errorCode);
                return errorBundle;
            }

            @Override
            protected Bundle doInBackground(Void... v) {
                Bundle resultBundle;
                // An empty email is reported before an empty password, so with both empty only the
                // missing-email message shows; progress is published only once both checks pass.
                if (TextUtils.isEmpty(email)) {
                    resultBundle = errorBundle(MISSING_EMAIL_CODE);
                } else if (TextUtils.isEmpty(password)) {
                    resultBundle = errorBundle(MISSING_PASSWORD_CODE);
                } else {
                    publishProgress(R.string.change_email_activity_pending);

                    Bundle params = new Bundle();
                    params.putString("key_email", email);
                    params.putString("key_current_password", password);

                    try {
                        // get() blocks this background thread until the provider task finishes;
                        // any exception from it, including interruption, becomes error code 4.
                        resultBundle = mAccountProvider.setUserAttributeTask(params).get();
                    } catch (Exception e) {
                        resultBundle = errorBundle(4);
                    }
                }

                return resultBundle;
            }

            @Override
            protected void onPostExecute(Bundle result) {
                super.onPostExecute(result);

                // Bundle.getInt returns 0 when the key is absent, so a result without errorCode is
                // treated as success.
                final int errorCode = result.getInt("errorCode");

                AlertDialog.Builder builder = new AlertDialog.Builder(ChangeEmailPreference.this.getContext());

                int messageId = R.string.change_email_activity_error;
                boolean dismissDialog = false;
                // Success and any code not listed set dismissDialog, so the form closes after OK.
                // The input and provider errors listed here leave it open for another try.
                // Unlisted codes keep the generic error message.
                switch (errorCode) {
                    case 0:
                        messageId = R.string.change_email_activity_success;
                        dismissDialog = true;
                        break;
                    case MISSING_EMAIL_CODE:
                        messageId = R.string.change_email_activity_missing_email;
                        break;
                    case MISSING_PASSWORD_CODE:
                        messageId = R.string.change_email_activity_missing_password;
                        break;
                    case GemstoneAccountProvider.ERROR_CODE_ACCOUNT_EXISTS:
                        messageId = R.string.auth_error_account_exists;
                        break;
                    case GemstoneAccountProvider.ERROR_CODE_ACCESS_DENIED:
                        messageId = R.string.change_pw_activity_error_incorrect_password;
                        break;
                    case GemstoneAccountProvider.ERROR_CODE_INVALID_EMAIL:
                        messageId = R.string.login_activity_invalid_email;
                        break;
                    default:
                        dismissDialog = true;
                        break;
                }

                builder.setMessage(messageId);
                // Copied into a final local because the anonymous listener can only capture
                // effectively final variables.
                final boolean dismiss = dismissDialog;
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel closes this message alert; the dialog from getDialog() is
                                // also dismissed only when dismiss is true.
                                dialog.cancel();

                                if (dismiss) {
                                    getDialog().dismiss();
                                }
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        };
        t.execute();
    }

}
