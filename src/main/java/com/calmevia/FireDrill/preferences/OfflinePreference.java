/*
 * Non-selectable row with its own layout whose title is the preferences_offline string formatted
 * with the device model from Build.MODEL. Because it is not selectable, it shows text only and
 * does not respond to clicks.
 */
package com.calmevia.FireDrill.preferences;

import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;

import com.calmevia.FireDrill.R;

public class OfflinePreference extends Preference {

    public OfflinePreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public OfflinePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setLayoutResource(R.layout.offline_preference);
        setTitle(context.getString(R.string.preferences_offline, Build.MODEL));
        setSelectable(false);
    }

}
