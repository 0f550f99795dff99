/*
 * Presents a dialog preference for changing the account password, with three masked fields for the
 * new password, the current password and the confirmation. As in the email dialog, the positive
 * button is rewired after the dialog is shown. A click then runs a ProgressTask that checks the
 * new password locally and, if it passes, sends it with the current password to the shared
 * GemstoneAccountProvider. The result alert closes the form on success or on unexpected errors,
 * and keeps it open for fixable input errors. When the current password is rejected, the alert
 * also offers the reset-password screen.
 */
package com.calmevia.FireDrill.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calmevia.FireDrill.GemstoneAccountProvider;
import com.calmevia.FireDrill.ProgressTask;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.authenticator.ResetPasswordActivity;

public class ChangePasswordPreference extends DialogPreference {

    private EditText mPasswordEdit;
    private EditText mExistingEdit;
    private EditText mConfirmEdit;

    private GemstoneAccountProvider mAccountProvider;

    public ChangePasswordPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    public ChangePasswordPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setDialogLayoutResource(R.layout.change_password);
        // An empty title replaces any title given in the attributes, so the dialog shows no
        // heading text.
        setDialogTitle("");
        mAccountProvider = GemstoneAccountProvider.getAppInstance(context);
    }

    @Override
    protected View onCreateDialogView() {
        View v = super.onCreateDialogView();

        mPasswordEdit = (EditText) v.findViewById(R.id.change_pw_password_edit);
        mExistingEdit = (EditText) v.findViewById(R.id.change_pw_existing_password_edit);
        mConfirmEdit = (EditText) v.findViewById(R.id.change_pw_password_confirm_edit);

        // Each field gets the default typeface and its own masking transformation, so all three
        // hide their characters in the same font.
        for (EditText e : new EditText[] { mPasswordEdit, mExistingEdit, mConfirmEdit }) {
            e.setTypeface(Typeface.DEFAULT);
            e.setTransformationMethod(new PasswordTransformationMethod());
        }
        return v;
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // Fetched only after super.showDialog has created the dialog; overriding the click
        // listener stops the button from closing the dialog by itself.
        Button b = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChangePassword();
            }
        });
    }

    private void handleChangePassword() {
        // None of the fields is trimmed, so leading or trailing spaces count toward the length and
        // must also match in the confirmation.
        final String password = mPasswordEdit.getText().toString();
        final String existingPassword = mExistingEdit.getText().toString();
        final String confirmPassword = mConfirmEdit.getText().toString();

        ProgressTask t = new ProgressTask(getContext()) {

            private Bundle errorBundle(int errorCode) {
                Bundle errorBundle = new Bundle();
                errorBundle.putInt("errorCode", errorCode);
                return errorBundle;
            }

            @Override
            protected Bundle doInBackground(Void... v) {
              Bundle resultBundle;

              // Unlike the email dialog, progress is published before the local checks, so it
              // shows even when the input is then rejected.
              publishProgress(R.string.change_pw_pending);

              // The mismatch check comes before the length check. A new password "abc" confirmed
              // as "abd" reports not matching. "abc12" confirmed as "abc12" has length 5 and
              // reports too short.
              if (!confirmPassword.equals(password)) {
                  // The two numbers are local codes for the checks above. They share the switch
                  // below with the provider's codes, so they must stay distinct from them.
                  resultBundle = errorBundle(4325377);
              } else if (password.length() < 6) {
                  resultBundle = errorBundle(4325378);
              } else {
                  Bundle params = new Bundle();
                  params.putString("password", password);
                  params.putString("key_current_password", existingPassword);

                  try {
                      // Blocks the background thread until the provider task ends; any exception
                      // thrown here becomes code 4.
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

                // A missing errorCode key reads as 0 and so counts as success.
                final int errorCode = result.getInt("errorCode");

                AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordPreference.this.getContext());
                int messageId = R.string.change_pw_activity_error;
                boolean dismissDialog = false;
                // Only code 0 and unlisted codes set dismissDialog. The mismatch, too-short and
                // access-denied cases leave the form open so the fields can be edited.
                switch (errorCode) {
                    case 0:
                        messageId = R.string.change_pw_activity_success;
                        dismissDialog = true;
                        break;
                    case 4325377:
                        messageId = R.string.change_pw_activity_error_not_matching;
                        break;
                    case 4325378:
                        messageId = R.string.change_pw_activity_error_too_short;
                        break;
                    case GemstoneAccountProvider.ERROR_CODE_ACCESS_DENIED:
                        messageId = R.string.change_pw_activity_error_incorrect_password;
                        break;
                    default:
                        dismissDialog = true;
                        break;
                }

                builder.setMessage(messageId);
                final boolean dismiss = dismissDialog;
                builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    if (dismiss) {
                                        getDialog().dismiss();
                                    }
                                }
                            });

                // When the current password is rejected, the alert gets a second button. It closes
                // the alert and starts ResetPasswordActivity from the preference's context,
                // without dismissing the form.
                if (errorCode == GemstoneAccountProvider.ERROR_CODE_ACCESS_DENIED) {
                    builder.setNeutralButton(R.string.change_pw_activity_forgot_password, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            Intent intent = new Intent(ChangePasswordPreference.this.getContext(), ResetPasswordActivity.class);
                            ChangePasswordPreference.this.getContext().startActivity(intent);
                        }
                    });
                }

                AlertDialog alert = builder.create();
                alert.show();
            }
        };
        t.execute();
    }
}
