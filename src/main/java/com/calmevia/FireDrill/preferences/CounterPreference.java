/*
 * Preference row with its own layout that shows an integer as its summary text. For example,
 * setCounterValue(-1) shows "-1", which is the value DebugPreferences passes when a count fails.
 */
package com.calmevia.FireDrill.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.calmevia.FireDrill.R;

public class CounterPreference extends Preference {

    public CounterPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public CounterPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setLayoutResource(R.layout.counter_preference);
    }

    public void setCounterValue(int i) {
        setSummary(Integer.toString(i));
    }

}
