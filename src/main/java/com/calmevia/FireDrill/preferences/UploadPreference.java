/*
 * Preference row for a source whose summary text wraps over any number of lines instead of being
 * cut off with an ellipsis. It reuses the parent's row view and only changes the summary view
 * after the view is created.
 */
package com.calmevia.FireDrill.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.calmevia.FireDrill.TextView;

public class UploadPreference extends SourcePreference {
    private TextView mSummaryView;

    public UploadPreference(Context context) {
        this(context, null);
    }

    public UploadPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public UploadPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
      protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        
        mSummaryView = (TextView)view.findViewById(android.R.id.summary);
        // If the layout has no summary view, the row is returned unchanged.
        if (mSummaryView != null) {
            mSummaryView.setMaxLines(Integer.MAX_VALUE);
            mSummaryView.setEllipsize(null);
        }

        return view;
    }
}
