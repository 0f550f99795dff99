/*
 * Builds the main settings screen from the preferences XML: an account entry, a list of connected
 * sources, a list of sources that can be added, and an offline notice. The inherited
 * mAccountProvider supplies all data; both source lists are cleared and rebuilt in onResume and
 * again when the provider reports a change. Connectivity decides which groups hang under the
 * "root" group: the add-source group and the offline notice swap places, and connected sources
 * show only when online and non-empty. While the account is fully authenticated the screen listens
 * to it and refreshes the account summary. The Done menu button is enabled only when the
 * provider's sources state is HasSource.
 */
package com.calmevia.FireDrill.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calmevia.FireDrill.AccountBenefitsActivity;
import com.calmevia.FireDrill.BaseAccountProvider;
import com.calmevia.FireDrill.ConnectedSource;
import com.calmevia.FireDrill.GemstoneAccount;
import com.calmevia.FireDrill.MainTabsPager;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.analytics.TrackableScreen;

import java.util.Collection;
import java.util.List;

public class Preferences extends BasePreferenceActivity implements GemstoneAccount.GemstoneAccountListener, TrackableScreen {
    
    /**
     * Computed once in onCreate, before onResume first calls loadAvailableSources; it decides
     * whether the "this device" uploader entry is offered.
     */
    private boolean mHaveCamera;
    /**
     * Both groups are kept as fields so updateConnectedSourcesGroup can detach them from root and
     * reattach them later with their children intact.
     */
    private PreferenceGroup mConnectedSourcesGroup;
    private PreferenceGroup mAddSourceGroup;
    /**
     * Stays null when the device has no camera, which is why updateUploaderPreference checks it
     * before use.
     */
    private AvailableSourcePreference mUploaderPreference;
    private AvailableSourcePreference mDesktopUploaderPreference;
    private GemstoneAccount mAccount;
    private View mDoneButton;
    /**
     * Added to root in place of the add-source group while offline.
     */
    private Preference mOfflinePreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(R.string.preferences_title);
        addPreferencesFromResource(R.xml.preferences);

        // The XML title of this category is replaced with the app name followed by its version.
        PreferenceCategory cat = (PreferenceCategory)findPreference("info_category");
        cat.setTitle(getAppNameVersion());

        mConnectedSourcesGroup = (PreferenceGroup)findPreference("connected_sources_category");
        mAddSourceGroup = (PreferenceGroup)findPreference("available_sources_category");
        mOfflinePreference = findPreference("offline");

        final PackageManager pm = getPackageManager();
        // FEATURE_CAMERA_FRONT exists only from API 9 (Gingerbread), so older devices are checked
        // for the rear camera feature alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            mHaveCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                          pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        } else {
            mHaveCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        }

        // Fills the connected list at creation; onResume rebuilds it anyway, and the available
        // list is loaded only from onResume.
        loadConnectedSources();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        loadAvailableSources();
        loadConnectedSources();
    }
    
    @Override
    protected void onDestroy() {
        // Removing the listener stops the account from calling back into this activity after it is
        // destroyed.
        if (mAccount != null) {
            mAccount.removeListener(this);
            mAccount = null;
        }
        
        super.onDestroy();
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        final String key = preference.getKey();
        boolean result = false;
        // While offline, tapping the account entry shows a dialog instead of opening the intent
        // set by updateAccountItem; returning true marks the click as handled so the default
        // navigation does not run.
        if (!isConnected() && TextUtils.equals(key, "account_screen")) {
            showAccountOfflineDialog();
            result = true;
        } else {
            result = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        switch (item.getItemId()) {
        // Done
        case R.id.menu_preferences_done:
            Intent intent = new Intent(this, MainTabsPager.class);
            // CLEAR_TOP returns to an existing MainTabsPager and drops any activities above it;
            // this screen then finishes itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_preferences, menu);
        
        // The view is kept for updateDoneButtonState, which skips its work until the menu has been
        // created and this field is set.
        mDoneButton = createMenuItemViewFor(menu, R.id.menu_preferences_done);
        updateDoneButtonState();
        
        return true;
    }
    
    @Override
    protected void onConnectivityChanged() {
        super.onConnectivityChanged();

        // Going offline hides the connected and add-source groups and shows the offline notice;
        // coming back online reverses this.
        updateConnectedSourcesGroup();

        if (isConnected()) {
            BaseAccountProvider.State state = mAccountProvider.getState();
            // Only an authenticated account, full or temporary, asks the provider to refresh the
            // list of sources that can be added.
            if (state == BaseAccountProvider.State.Authenticated
                    || state == BaseAccountProvider.State.AuthenticatedTemporary) {
                mAccountProvider.updateAvailableSources();
            }
        }
    }
    
    /**
     * Formats the app name, a space and the package's versionName; if the package lookup fails,
     * the version part is empty and only the name is left.
     */
    private String getAppNameVersion() {
        String versionName = "";
        try {
            String pkgName = this.getPackageName();
            versionName = this.getPackageManager()
                    .getPackageInfo(pkgName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        String pattern = "%s %s";
        return String.format(pattern, this.getString(R.string.app_name),
                versionName);
    }
    
    /**
     * With no account or a temporary one, the entry opens the sign-up flow and asks the user to
     * create an account or sign in. With a full account, it opens AccountPreferences and shows the
     * account email as its summary. The mode is passed as the enum's ordinal, so the receiver must
     * read it with the same enum order.
     */
    private void updateAccountItem() {
        Preference pref = findPreference("account_screen");
        final GemstoneAccount account = mAccountProvider.getAccount();
        if (account == null || account.isTemporary()) {
            Intent intent = new Intent(this, AccountBenefitsActivity.class);
            intent.putExtra("param_mode", AccountBenefitsActivity.Mode.SignUp.ordinal());
            pref.setIntent(intent);
            pref.setSummary(R.string.preferences_account_create_or_sign_in);
        } else {
            Intent intent = new Intent(this, AccountPreferences.class);
            pref.setIntent(intent);
            pref.setSummary(account.getEmail());
        }
    }
    
    private void showAccountOfflineDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so only the OK button closes it.
        builder.setCancelable(false)
               .setMessage(R.string.preferences_account_offline_dialog_body)
               .setTitle(R.string.preferences_account_offline_dialog_title)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
               });
        builder.create().show();
    }
    
    private void loadConnectedSources() {
        // The group is emptied first so that repeated calls do not duplicate entries.
        mConnectedSourcesGroup.removeAll();

        Collection<ConnectedSource> sources = mAccountProvider.getSources();
        
        for (ConnectedSource source : sources) {
            ConnectedSourcePreference preference = new ConnectedSourcePreference(this, source, this);
            
            Intent intent;
            // The local uploader opens the upload settings. Every other source opens
            // SourcePreferences with its id, which that screen uses to look the source up again.
            if (!source.isLocalUploader(this)) {
                intent = new Intent(this, SourcePreferences.class);
                intent.putExtra(SourcePreferences.PARAM_SOURCE_ID, source.id);
            } else {
                intent = new Intent(this, UploadPreferences.class);
            }
            
            preference.setIntent(intent);
                
            mConnectedSourcesGroup.addPreference(preference);
        }
        
        // The group may have gone from empty to non-empty or back, so its visibility under root is
        // recomputed.
        updateConnectedSourcesGroup();
    }
    
    private void loadAvailableSources() {
        // Reset so that, without a camera, updateUploaderPreference finds null and does nothing.
        mUploaderPreference = null;
        
        mAddSourceGroup.removeAll();
        
        // Add the uploader item
        if (mHaveCamera) {
            Source cameraSource = new Source();
            cameraSource.name = getString(R.string.settings_available_sources_this_device);
            cameraSource.url = "";
            cameraSource.type = "android";
            mUploaderPreference = new AvailableSourcePreference(this, cameraSource, this);

            mAddSourceGroup.addPreference(mUploaderPreference);
            
            // The tap target depends on account state; onAuthenticationStateChanged sets it again
            // when that state changes.
            updateUploaderPreference();
        }

        Source desktopUploaderSource = new Source();
        desktopUploaderSource.name = getString(R.string.settings_available_sources_my_computer);
        desktopUploaderSource.type = "mac";

        desktopUploaderSource.url = null;

        mDesktopUploaderPreference = new AvailableSourcePreference(this, desktopUploaderSource, this);
        mAddSourceGroup.addPreference(mDesktopUploaderPreference);
        updateDesktopUploaderPreference();

        List<Source> sources = mAccountProvider.getAvailableSources();
        
        for (Source source : sources) {
            AvailableSourcePreference pref = new AvailableSourcePreference(this, source, this);
            Intent intent = new Intent(this, AddSourceActivity.class);
            // The whole Source goes in as an extra, so it travels as a Parcelable or Serializable
            // value.
            intent.putExtra("selected_source", source);
            pref.setIntent(intent);
            mAddSourceGroup.addPreference(pref);
        }
    }
    
    /**
     * Authenticated opens the upload settings. AuthenticatedTemporary opens the sign-up flow in
     * Uploader mode. Any other state sets a null intent, which clears an earlier target.
     */
    private void updateUploaderPreference() {
        if (mUploaderPreference != null) {
            Intent intent = null;
            if (mAccountProvider.getState() == BaseAccountProvider.State.Authenticated) {
                intent = new Intent(this, UploadPreferences.class);
            } else if (mAccountProvider.getState() == BaseAccountProvider.State.AuthenticatedTemporary) {
                // when anonymous account, tap goes to sign up / sign in
                intent = new Intent(this, AccountBenefitsActivity.class);
                intent.putExtra("param_mode", AccountBenefitsActivity.Mode.Uploader.ordinal());
            }
            mUploaderPreference.setIntent(intent);
        }
    }
    
    /**
     * Uses the same state mapping as updateUploaderPreference, but a full account opens
     * DesktopUploaderActivity.
     */
    private void updateDesktopUploaderPreference() {
        if (mDesktopUploaderPreference != null) {
            Intent intent = null;
            if (mAccountProvider.getState() == BaseAccountProvider.State.AuthenticatedTemporary) {
                intent = new Intent(this, AccountBenefitsActivity.class);
                intent.putExtra("param_mode", AccountBenefitsActivity.Mode.Uploader.ordinal());
            } else if (mAccountProvider.getState() == BaseAccountProvider.State.Authenticated) {
                intent = new Intent(this, DesktopUploaderActivity.class);
            }
            mDesktopUploaderPreference.setIntent(intent);
        }
    }

    /**
     * Add and remove are called on every pass whatever the current layout, so the method can be
     * run after any change of connectivity or of the connected list. For example, online with zero
     * connected sources shows only the add-source group; offline shows only the offline notice.
     */
    private void updateConnectedSourcesGroup() {
        PreferenceGroup root = (PreferenceGroup) findPreference("root");
        boolean showSources = false;
        if (isConnected()) {
            showSources = mConnectedSourcesGroup.getPreferenceCount() > 0;
        }
        if (showSources) {
            root.addPreference(mConnectedSourcesGroup);
        } else {
            root.removePreference(mConnectedSourcesGroup);
        }
        if (isConnected()) {
            root.removePreference(mOfflinePreference);
            root.addPreference(mAddSourceGroup);
        } else {
            root.addPreference(mOfflinePreference);
            root.removePreference(mAddSourceGroup);
        }
    }

    @Override
    protected void onAuthenticationStateChanged() {
        super.onAuthenticationStateChanged();

        // The old account's listener is dropped first, so at most one account is observed across
        // repeated state changes.
        if (mAccount != null) {
            mAccount.removeListener(this);
            mAccount = null;
        }

        // Java matches case labels wherever they sit, so Unauthenticated and
        // UnauthenticatedDisconnected close the screen even though default is written above them.
        // Authenticated subscribes to the account and then falls through into default to refresh
        // the items. All other states only refresh.
        switch (mAccountProvider.getState()) {
        case Authenticated:
            mAccount = mAccountProvider.getAccount();
            // Expects the provider to return an account whenever the state is Authenticated.
            mAccount.addListener(this);
            // Fall through
        default:
            updateAccountItem();
            updateUploaderPreference();
            updateDesktopUploaderPreference();
            break;
        case Unauthenticated:
        case UnauthenticatedDisconnected:
            finish();
            break;
        }
    }
    
    @Override
    protected void onSourcesChanged() {
        super.onSourcesChanged();
        
        loadConnectedSources();
        
        // A change in sources can change the sources state that enables Done.
        updateDoneButtonState();
    }
    
    @Override
    protected void onAvailableSourcesChanged() {
        super.onAvailableSourcesChanged();
        
        loadAvailableSources();
    }
    
    @Override
    public void onAccountChanged(GemstoneAccount account) {
        // Posted through mHandler so the preference is updated on that handler's thread rather
        // than on the thread that reported the change.
        mHandler.post(new Runnable() {
            public void run() {
                updateAccountItem();
            }
        });
    }
    
    private void updateDoneButtonState() {
        if (mDoneButton != null) {
            BaseAccountProvider.SourcesState state = mAccountProvider.getSourcesState();
            mDoneButton.setEnabled(state == BaseAccountProvider.SourcesState.HasSource);
        }
    }

    @Override
    public String getAnalyticsScreen() {
        return "Settings";
    }
}
