/*
 * Shows one ConnectedSource as a non-persisted preference row and keeps its icon, error styling
 * and aggregation progress in step with the source. The row registers as the source's change
 * listener when its view is created and unregisters when the row is prepared for removal. Both
 * binding and change callbacks go through updateFromSource, which reads the views found in
 * onCreateView and the inherited icon view.
 */
package com.calmevia.FireDrill.preferences;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.calmevia.FireDrill.ConnectedSource;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.TextView;

public class ConnectedSourcePreference extends SourcePreference implements ConnectedSource.ChangeListener {
    private View mAggregatingProgress;
    private TextView mTitleView;
    private TextView mSummaryView;

    private Handler mHandler = new Handler();
    private final ConnectedSource mSource;

    public ConnectedSourcePreference(Context context, ConnectedSource source, SourceIconLoader iconLoader) {
        super(context);

        setIconLoader(iconLoader);
        mSource = source;
        setPersistent(false);

        // A plain source shows only its login as the title; an aggregator shows its name as the
        // title and its login as the summary.
        if (!mSource.isAggregator) {
            setTitle(mSource.login);
        } else {
            setTitle(mSource.name);
            setSummary(mSource.login);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        mAggregatingProgress = view.findViewById(R.id.aggregatingProgress);
        mTitleView = (TextView) view.findViewById(android.R.id.title);
        mSummaryView = (TextView) view.findViewById(android.R.id.summary);

        // Registration happens only after the views are looked up, so a change callback finds them
        // set. It is paired with the removal in onPrepareForRemoval.
        mSource.addChangeListener(this);

        return view;
    }

    @Override
    protected void onPrepareForRemoval() {
        mSource.removeChangeListener(this);
        super.onPrepareForRemoval();
    }

    @Override
    protected void onBindView(View v) {
        super.onBindView(v);
        updateFromSource();
    }

    public ConnectedSource getSource() {
        return mSource;
    }

    private void updateFromSource() {
        // Any pending icon load is cancelled first, so a late result cannot replace the error icon
        // or the icon for the current type.
        cancelLoadIcon();

        if (mSource.hasError) {
            mIconView.setImageResource(R.drawable.source_error);

            mTitleView.setErrorState(true);
            mSummaryView.setErrorState(true);
        } else {
            loadIcon(mSource.type);

            mTitleView.setErrorState(false);
            mSummaryView.setErrorState(false);
        }

        // While an aggregator has not finished aggregating, the progress view takes the icon's
        // place; otherwise the icon is shown and the progress view is hidden.
        if (mSource.isAggregator && !mSource.aggregated) {
            mAggregatingProgress.setVisibility(View.VISIBLE);
            mIconView.setVisibility(View.GONE);
        } else {
            mAggregatingProgress.setVisibility(View.GONE);
            mIconView.setVisibility(View.VISIBLE);
        }
    }

    public void onSourceChanged(ConnectedSource source) {
        updateFromSource();
    }

    /**
     * The Handler was created along with the preference, so it is tied to the looper of the thread
     * that constructed it.
     */
    public Handler getHandler() {
        return mHandler;
    }
}
