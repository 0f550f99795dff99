/*
 * Shows the support screen, where one entry dials the support phone number and another opens an
 * email composer addressed to support. onCreate inflates the preference XML and puts a tel: URI
 * from a string resource on the phone entry's intent. onResume and onPause start and stop a
 * telephony listener, which lets the phone entry be selected only while the device reports it is
 * in service. Clicks on the email entry are handled here, and every other click goes to the base
 * class.
 */
package com.calmevia.FireDrill.preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.analytics.TrackableScreen;

public class SupportPreferences extends BasePreferenceActivity
    implements TrackableScreen {
    private final static String TAG = "SupportPreferences";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackEnabled(true);
        addPreferencesFromResource(R.xml.support_preferences);
        // The entry's DIAL intent calls the number its summary shows.
        findPreference("support_phone").getIntent().setData(
                Uri.parse("tel:" + getString(R.string.support_contact_phone)));
    }

    @Override
    protected void onResume() {
        super.onResume();

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is registered only while the screen is in the foreground. onPause passes
        // LISTEN_NONE for the same listener object, so these two calls must stay paired.
        tm.listen(mPhoneListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
    }

    private PhoneStateListener mPhoneListener = new PhoneStateListener() {
        public void onServiceStateChanged(ServiceState serviceState) {
            // Any state other than STATE_IN_SERVICE disables the phone entry, including out of
            // service, emergency only and radio off.
            boolean inService = (serviceState.getState() == ServiceState.STATE_IN_SERVICE);

            Preference pref = findPreference("support_phone");
            pref.setSelectable(inService);
        }

    };

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                     Preference preference) {
        // Starts as true, so the email branch reports the click as consumed even when no app could
        // send the message.
        boolean handled = true;

        if (TextUtils.equals(preference.getKey(), "support_email")) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_EMAIL,
                            new String[] { getString(R.string.support_contact_email) });
            intent.putExtra(Intent.EXTRA_SUBJECT,
                            getString(R.string.support_contact_email_subject));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When no app can handle ACTION_SEND, the click is only logged and the exception
                // does not propagate.
                Log.w(TAG, "No handler to send an email");
            }
        } else {
            handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        return handled;
    }

    public String getAnalyticsScreen() {
        // Fixed screen name reported to analytics.
        return "Support";
    }
}
