/*
 * A preference row with an icon slot that is filled asynchronously. loadIcon creates at most one
 * AsyncTask at a time, and the task starts only once a SourceIconLoader has been set, whichever of
 * the two calls comes first. The bitmap it returns is cached in mIcon, then shown at once if the
 * icon view exists, or by the next onCreateView otherwise.
 */
package com.calmevia.FireDrill.preferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmevia.FireDrill.R;

public class SourcePreference extends Preference {
    
    private SourceIconLoader mIconLoader;
    protected Bitmap mIcon;
    protected ImageView mIconView;
    /**
     * Non-null from loadIcon until the task finishes or is cancelled; it may be waiting for a
     * loader before it starts.
     */
    private LoadIconTask mLoadIconTask;

    public SourcePreference(Context context) {
        this(context, null);
    }
    
    public SourcePreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public SourcePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.source_preference);
    }
    
    @Override
    protected View onCreateView(ViewGroup parent) {
        final View view = super.onCreateView(parent);
        
        mIconView = (ImageView)view.findViewById(R.id.sourceIcon);
        
        if (mIcon != null) {
            mIconView.setImageBitmap(mIcon);
        }
        
        return view;
    }

    protected void setIconLoader(SourceIconLoader iconLoader) {
        if (mIconLoader != iconLoader) {
            mIconLoader = iconLoader;
            // A task created by loadIcon while no loader was set is started here once a loader
            // arrives.
            if (mLoadIconTask != null && mIconLoader != null) {
                mLoadIconTask.execute();
            }
        }
    }
    
    public void cancelLoadIcon() {
        if (mLoadIconTask != null) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a late result
            // does not replace mIcon; clearing the field lets the next loadIcon create a new task.
            mLoadIconTask.cancel(true);
            mLoadIconTask = null;
        }
    }
    
    public void loadIcon(String sourceType) {
        // Calls made while a task exists are ignored, even when they pass a different source type.
        if (mLoadIconTask == null) {
            mLoadIconTask = new LoadIconTask(sourceType);
            if (mIconLoader != null) {
                mLoadIconTask.execute();
            }
        }
    }

    protected class LoadIconTask extends AsyncTask<Void, Void, Bitmap> {
        
        private final String mSourceType;
        
        public LoadIconTask(String sourceType) {
            mSourceType = sourceType;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Reads the loader when the task runs; with no loader it returns null and the current
            // icon stays as it is.
            SourceIconLoader iconLoader = mIconLoader;
            if (iconLoader != null) {
                return iconLoader.getSourceIcon(mSourceType);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            
            // A null result keeps any earlier icon, and the task field is cleared either way.
            if (result != null) {
                mIcon = result;
                if (mIconView != null) {
                    mIconView.setImageBitmap(result);
                }
            }
            
            mLoadIconTask = null;
        }
    }
}
