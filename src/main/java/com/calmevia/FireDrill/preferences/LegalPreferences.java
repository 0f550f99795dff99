package com.calmevia.FireDrill.preferences;

import android.os.Bundle;
import android.preference.PreferenceGroup;

import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.analytics.TrackableScreen;

public class LegalPreferences extends BasePreferenceActivity implements TrackableScreen {

    private static final String LEGAL_URL = "http://photoapp.example/support/info-android-2.htm";

    /**
     * Kept in a field so the entry can be added back to the root group after it was removed while
     * offline.
     */
    WebviewPreference mCopyrightPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackEnabled(true);
        addPreferencesFromResource(R.xml.legal_preferences);
        mCopyrightPreference = (WebviewPreference)findPreference("copyright");
    }

    @Override
    protected void onConnectivityChanged() {
        super.onConnectivityChanged();


        PreferenceGroup root = (PreferenceGroup)findPreference("root");
        // When connected, the URL is set and the entry is added back to the group; when offline,
        // the entry is removed from the group.
        if (isConnected()) {
            mCopyrightPreference.setUrl(LEGAL_URL);
            root.addPreference(mCopyrightPreference);
        } else {
            root.removePreference(mCopyrightPreference);
        }
    }

    @Override
    public String getAnalyticsScreen() {
        return "Legal";
    }
}
