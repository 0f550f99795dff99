/*
 * Screen that requests an email of the uploader_download kind, sent to an address prefilled from
 * the account that the user can edit. handleSendEmail runs the send on a ProgressTask and disables
 * the pressed button until the result arrives. It then shows an alert with either a confirmation
 * naming the address or the error message from the result. Confirming a successful send closes the
 * screen; back navigation leads to Preferences.
 */
package com.calmevia.FireDrill.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.calmevia.FireDrill.BaseActivity;
import com.calmevia.FireDrill.GemstoneAccount;
import com.calmevia.FireDrill.ProgressTask;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.analytics.TrackableScreen;

public class DesktopUploaderActivity extends BaseActivity implements TrackableScreen {

    private EditText mEmailEdit;

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);


        setContentView(R.layout.desktop_uploader);

        setBackEnabled(true);
        mEmailEdit = (EditText) findViewById(R.id.email_edit);
    }

    @Override
    protected Intent getIntentForPreviousPage() {
        return new Intent(this, Preferences.class);
    }

    @Override
    protected void onAuthenticationStateChanged() {
        super.onAuthenticationStateChanged();

        GemstoneAccount account = mAccountProvider.getAccount();
        // Refreshed on each authentication change; with no account the field keeps its text.
        if (account != null) {
            mEmailEdit.setText(account.getEmail());
        }
    }

    public void handleSendEmail(View v) {
        // Not trimmed; an empty field makes the click do nothing and shows no message.
        final String email = mEmailEdit.getText().toString();

        if (!TextUtils.isEmpty(email)) {
            final View button = v;
            // Disabled so that repeated taps cannot start a second request; onPostExecute enables
            // it again whatever the result.
            button.setEnabled(false);
            ProgressTask t = new ProgressTask(this) {
                @Override
                protected Bundle doInBackground(Void... v) {
                    publishProgress(R.string.desktop_uploader_progress);

                    // getResult blocks the background thread until the provider's send finishes;
                    // the bundle it returns carries errorCode and, on failure, the errorMessage
                    // shown below.
                    return mAccountProvider.sendEmail(email, "uploader_download").getResult();
                }

                @Override
                protected void onPostExecute(Bundle result) {
                    super.onPostExecute(result);

                    button.setEnabled(true);

                    // A missing errorCode reads as 0 and is treated as success.
                    final int errorCode = result.getInt("errorCode");

                    AlertDialog.Builder builder = new AlertDialog.Builder(DesktopUploaderActivity.this);

                    if (errorCode == 0) {
                        builder.setTitle(R.string.desktop_uploader_email_sent_title);

                        String body = String.format(getString(R.string.desktop_uploader_email_sent_body),
                                email);
                        builder.setMessage(body);
                    } else {
                        builder.setMessage(result.getString("errorMessage"));
                    }

                    builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();

                                        // Only a successful send closes the screen after OK; on
                                        // failure the screen stays open so the user can retry.
                                        if (errorCode == 0) {
                                            finish();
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

    @Override
    public String getAnalyticsScreen() {
        return "Desktop Uploader";
    }
}
