/*
 * A non-persisted preference row for a source that can be added, titled with the source's name and
 * showing its type icon. getSource returns the stored Source.
 */
package com.calmevia.FireDrill.preferences;

import android.content.Context;
import android.view.View;

public class AvailableSourcePreference extends SourcePreference {
    private final Source mSource;

    public AvailableSourcePreference(Context context, Source source, SourceIconLoader iconLoader) {
        super(context);

        setIconLoader(iconLoader);
        mSource = source;
        setPersistent(false);
        setTitle(mSource.name);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        setTitle(mSource.name);

        // The icon is fetched only while the image view is still empty, so repeated binds skip the
        // load.
        if (mIconView.getDrawable() == null) {
            loadIcon(mSource.type);
        }
    }

    public Source getSource() {
        return mSource;
    }
}
