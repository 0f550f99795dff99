/*
 * Debug settings screen that fills preference summaries with diagnostic values. These include the
 * server base URL, the device model and product, the memory class, the authentication state, the
 * login and token, and the row counts of albums and photos. Static values are set once in
 * onCreate, counts are recomputed on background tasks each time the screen resumes, and account
 * details are refreshed whenever the authentication state changes. A click on force_sync asks the
 * SyncManager for a sync. The internal web entry gets an intent that opens an authenticated page
 * only while a token exists.
 */
package com.calmevia.FireDrill.preferences;

import android.app.ActivityManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.calmevia.FireDrill.BaseAccountProvider;
import com.calmevia.FireDrill.Constants;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.SimpleWebActivity;
import com.calmevia.FireDrill.SyncManager;
import com.calmevia.FireDrill.provider.Album;
import com.calmevia.FireDrill.provider.Photo;

public class DebugPreferences extends BasePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackEnabled(true);
        addPreferencesFromResource(R.xml.debug_preferences);

        findPreference("server").setSummary(Constants.BASE_URL);

        findPreference("model").setSummary(Build.MODEL);
        findPreference("product").setSummary(Build.PRODUCT);

        ActivityManager am = (ActivityManager) getSystemService( ACTIVITY_SERVICE );

        int memoryClass = am.getMemoryClass();
        // getMemoryClass reports the app's per-process heap limit in megabytes.
        findPreference("memory_class").setSummary(Integer.valueOf(memoryClass).toString());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These run on each resume, so the counts reflect changes made while the screen was in the
        // background.
        new CountAlbumsTask().execute();
        new CountPhotosTask().execute();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean result;

        // Consumes the force_sync click; every other key goes to the default handling.
        if (TextUtils.equals(preference.getKey(), "force_sync")) {
            SyncManager.getAppInstance(this).requestSync();
            result = true;
        } else {
           result = super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        return result;
    }

    @Override
    protected void onAuthenticationStateChanged() {
        super.onAuthenticationStateChanged();

        findPreference("auth_state").setSummary(mAccountProvider.getState().toString());
        // Login and token are filled in only for the two authenticated states; otherwise they keep
        // whatever summary they last had.
        if (mAccountProvider.getState().equals(BaseAccountProvider.State.Authenticated) || mAccountProvider.getState().equals(BaseAccountProvider.State.AuthenticatedTemporary)) {
            findPreference("login").setSummary(mAccountProvider.getAccount().getLogin());
            findPreference("token").setSummary(mAccountProvider.getToken());
        }

        Intent intent = null;
        // With no token the intent stays null, which clears any intent set by an earlier state
        // change. Otherwise the token goes to SimpleWebActivity as a Bearer Authorization header
        // in param_headers.
        if (mAccountProvider.getToken() != null) {
            intent = new Intent(this, SimpleWebActivity.class);
            intent.putExtra("param_url", Constants.BASE_URL + "fd/session_login/?next=/internal/accounts/");

            Bundle headers = new Bundle();
            headers.putString("Authorization", "Bearer " + mAccountProvider.getToken());
            intent.putExtra("param_headers", headers);
        }
        findPreference("internal-web").setIntent(intent);
    }

    private class CountPhotosTask extends AsyncTask<Void,Void,Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Starts at -1, so a null or empty cursor shows -1 instead of a count. The single
            // COUNT(*) column is read as a long and narrowed to int.
            Integer ret = -1;
            Cursor c = getContentResolver().query(Photo.Photos.getAllPhotosContentUri(),
                    new String[] { "COUNT(*) AS count" }, null, null, null);
            if (c != null && c.moveToFirst()) {
                ret = (int) c.getLong(0);
            }
            if (c != null) {
                c.close();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the counter preference can be updated
            // directly.
            CounterPreference photosPref = (CounterPreference) findPreference("photos");
            photosPref.setCounterValue(result);
        }

    }

    private class CountAlbumsTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            Integer ret = -1;
            // Same count as for photos, taken over the albums URI.
            Cursor c = getContentResolver().query(Album.Albums.CONTENT_URI, new String[] { "COUNT(*) AS count" }, null, null, null);
            if (c != null && c.moveToFirst()) {
                ret = (int) c.getLong(0);
            }
            if (c != null) {
                c.close();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            CounterPreference albumsPref = (CounterPreference) findPreference("albums");
            albumsPref.setCounterValue(result);
        }

    }

}
