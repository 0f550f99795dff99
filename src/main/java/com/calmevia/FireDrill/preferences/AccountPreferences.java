/*
 * Shows the signed-in account's name, email and password as preferences, and offers sign-out and
 * account deletion from the options menu. The base activity delivers authentication and
 * connectivity changes on the main thread. An authenticated state fetches the account, registers
 * this screen as its listener and fills in the titles; any other state closes the screen.
 * Account-change callbacks are posted back through the shared handler before the titles are
 * refreshed. Sign-out and deletion each ask for confirmation first, then run the provider calls on
 * a background progress task.
 */
package com.calmevia.FireDrill.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calmevia.FireDrill.BaseAccountProvider;
import com.calmevia.FireDrill.GemstoneAccount;
import com.calmevia.FireDrill.ProgressTask;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.analytics.TrackableScreen;

public class AccountPreferences extends BasePreferenceActivity implements
        GemstoneAccount.GemstoneAccountListener, TrackableScreen {
    /**
     * Menu ids offset from Menu.FIRST; onCreateOptionsMenu adds both items and
     * onOptionsItemSelected dispatches on the same ids.
     */
    private static final int SIGN_OUT_ITEM = Menu.FIRST;
    private static final int DELETE_ACCOUNT_ITEM = Menu.FIRST + 1;

    /**
     * Set only once the provider reports Authenticated, and nulled again in onDestroy;
     * updateAccountItem checks it for null.
     */
    private GemstoneAccount mAccount;

    private Preference mNamePref;
    private Preference mEmailPref;
    private Preference mPasswordPref;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackEnabled(true);
        addPreferencesFromResource(R.xml.account_preferences);

        mNamePref = findPreference("account_name");
        mEmailPref = findPreference("account_email");
        mPasswordPref = findPreference("account_password");

        // Returning false tells the framework not to store the new value. Instead, a non-empty
        // name becomes the title at once and is sent to the account provider under key_name. An
        // empty name changes nothing.
        mNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String name = (String)newValue;
                if (!TextUtils.isEmpty(name)) {
                    preference.setTitle((CharSequence)newValue);

                    Bundle params = new Bundle();
                    params.putString("key_name", name);
                    mAccountProvider.setUserAttributeTask(params);
                }

                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops the listener added in onAuthenticationStateChanged before the activity goes away.
        if (mAccount != null) {
            mAccount.removeListener(this);
            mAccount = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
        case SIGN_OUT_ITEM:
            signOutDialog();
            break;
        case DELETE_ACCOUNT_ITEM:
            deleteAccountDialog();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items appear only while connected, which is also false before the first connectivity
        // check. onConnectivityChanged calls invalidateOptionsMenu, so this runs again when the
        // state flips.
        if (isConnected()) {
            menu.add(0, SIGN_OUT_ITEM, 0, R.string.preferences_sign_out);
            menu.add(0, DELETE_ACCOUNT_ITEM, 0, R.string.preferences_delete_account);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onAuthenticationStateChanged() {
        super.onAuthenticationStateChanged();

        // Runs after the base handling, which may already have finished the screen for invalid
        // credentials. Any state other than Authenticated closes the screen.
        if (mAccountProvider.getState() == BaseAccountProvider.State.Authenticated) {
            mAccount = mAccountProvider.getAccount();
            mAccount.addListener(this);
            updateAccountItem();
        } else {
            finish();
        }
    }

    @Override
    protected void onConnectivityChanged() {
        // While offline the rows stay visible but cannot be tapped.
        boolean enable = isConnected();

        mNamePref.setSelectable(enable);
        mEmailPref.setSelectable(enable);
        mPasswordPref.setSelectable(enable);

        invalidateOptionsMenu();
    }

    private void updateAccountItem() {
        // Guards against refreshes that arrive before authentication. The password row keeps its
        // resource title.
        if (mAccount != null) {
            mNamePref.setTitle(mAccount.getName());
            mEmailPref.setTitle(mAccount.getEmail());
            mEmailPref.setSummary(R.string.preferences_account_change_email_summary);
        }
    }

    private void signOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Not cancelable, so the user must press one of the two buttons.
        builder
        .setMessage(R.string.preferences_sign_out_confirm)
        .setCancelable(false)
        .setPositiveButton(R.string.preferences_sign_out_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                signOut();
            }
        })
        .setNegativeButton(R.string.preferences_sign_out_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void signOut() {
        ProgressTask task = new ProgressTask(this) {
            @Override
            protected Bundle doInBackground(Void... params) {
                publishProgress(R.string.ui_activity_clearing_data);
                try {
                    // Blocks on the future from signOut inside the background thread. Any failure
                    // is only printed, and the task still returns null.
                    mAccountProvider.signOut().get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        task.execute();
    }

    private void deleteAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
        .setMessage(R.string.preferences_delete_account_confirm)
        .setCancelable(false)
        .setPositiveButton(R.string.preferences_delete_account_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                deleteAccount();
            }
        })
        .setNegativeButton(R.string.preferences_delete_account_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void deleteAccount() {
        ProgressTask task = new ProgressTask(this) {
            @Override
            protected Bundle doInBackground(Void... params) {
                publishProgress(R.string.ui_activity_clearing_data);

                try {
                    // Signs out only when deletion reports error code 0; any other code leaves the
                    // session as it is.
                    if (mAccountProvider.deleteAccount().getErrorCode() == 0) {
                        mAccountProvider.signOut().get();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        task.execute();
    }

    @Override
    public void onAccountChanged(GemstoneAccount account) {
        // The handler was created on the main thread in the base onCreate, so the title update
        // runs there.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateAccountItem();
            }
        });
    }

    @Override
    public String getAnalyticsScreen() {
        return "Woven Account";
    }
}
