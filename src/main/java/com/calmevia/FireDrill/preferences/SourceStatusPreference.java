/*
 * The status row for a connected source. Its title is the login and its summary reflects the
 * source's state: error, still aggregating, time of the last update, or empty. The icon load from
 * SourcePreference starts only once both a source and the icon view exist. updateIcon is called
 * from setSource, from setSourceIconLoader and on each bind, so whichever of these happens last
 * starts the load.
 */
package com.calmevia.FireDrill.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmevia.FireDrill.ConnectedSource;
import com.calmevia.FireDrill.R;

public class SourceStatusPreference extends SourcePreference {
    
    private ConnectedSource mSource;
    
    public SourceStatusPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public SourceStatusPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
        if (summaryView != null) {
            // The summary may wrap to any number of lines.
            summaryView.setMaxLines(Integer.MAX_VALUE);
            // Don't '...' the source name, which can be long.
            summaryView.setEllipsize(null);
        }
        
        return view;
    }
    
    public void setSource(ConnectedSource source) {
        mSource = source;
        
        if (mSource != null) {
            setTitle(mSource.login);
            
            // An error takes priority over the other cases. An aggregated source with a negative
            // lastSyncTime keeps whatever summary it had before. A non-aggregator without an error
            // gets an empty summary.
            if (mSource.hasError) {
                final String summary = getContext().getString(R.string.preferences_source_error, mSource.name);
                setSummary(summary);
            } else if (mSource.isAggregator) {
                if (mSource.aggregated) {
                    if (mSource.lastSyncTime >= 0) {
                        final String summary = getContext().getString(R.string.preferences_source_updated, Utils.dateDeltaPresentationLoose(getContext(), mSource.lastSyncTime));
                        setSummary(summary);
                    }
                } else {
                    final String summary = getContext().getString(R.string.preferences_source_aggregating);
                    setSummary(summary);
                }
            } else {
                setSummary("");
            }
        }
        
        updateIcon();
    }
    
    public void setSourceIconLoader(SourceIconLoader iconLoader) {
        setIconLoader(iconLoader);
        
        updateIcon();
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        updateIcon();
    }
    
    private void updateIcon() {
        // Without a source or a view, any pending load is cancelled. Once both exist, a load
        // starts only while the icon view has no drawable, so later binds do not reload the icon;
        // loadIcon itself ignores calls while a task exists.
        boolean ready = mSource != null && mIconView != null;
        if (!ready) {
            cancelLoadIcon();
        }
        if (ready && mIconView.getDrawable() == null) {
            loadIcon(mSource.type);
        }
    }
}
