/*
 * A preference row with a progress bar. It stores the requested percentage and indeterminate flag,
 * so values set before the row's view exists are applied when onCreateView inflates it, and values
 * set afterwards go straight to the bar.
 */
package com.calmevia.FireDrill.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.calmevia.FireDrill.R;

public class ProgressPreference extends Preference {
    
    private ProgressBar mProgressBar;
    /**
     * Starts as a full, determinate bar until a caller sets other values.
     */
    private int mPercentage = 100;
    private boolean mIndeterminate = false;

    public ProgressPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.progress_preference);
    }

    public ProgressPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        // The layout set in the constructor must contain progress_bar, because the next line uses
        // the bar without a null check.
        mProgressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        
        mProgressBar.setProgress(mPercentage);
        mProgressBar.setIndeterminate(mIndeterminate);
        
        return view;
    }

    public void setProgress(int percentage) {
        mPercentage = percentage;
        // Before a view exists, the value is only stored for onCreateView to apply.
        if (mProgressBar != null) {
            mProgressBar.setProgress(percentage);
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        if (mProgressBar != null) {
            mProgressBar.setIndeterminate(indeterminate);
        }
    }
}
