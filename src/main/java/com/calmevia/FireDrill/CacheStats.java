/*
 * Shows an LruCache's size, hit, miss and eviction counters in four text views found in a given
 * view. update reads the live counters each time it is called; because it sets view text, it must
 * run on the UI thread.
 */
package com.calmevia.FireDrill;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.text.format.Formatter;
import android.view.View;

public class CacheStats {
    private final Context mContext;
    private final LruCache<?, ?> mCache;

    private android.widget.TextView mSize;
    private android.widget.TextView mHits;
    private android.widget.TextView mMisses;
    private android.widget.TextView mEvictions;

    public CacheStats(Context context, LruCache<?, ?> cache, View view) {
        mContext = context;
        mCache = cache;

        mSize = (android.widget.TextView)view.findViewById(R.id.stats_size);
        mHits = (android.widget.TextView)view.findViewById(R.id.stats_hits);
        mMisses = (android.widget.TextView)view.findViewById(R.id.stats_misses);
        mEvictions = (android.widget.TextView)view.findViewById(R.id.stats_evictions);
    }

    public void update() {
        // Formatted as a file size, so the figure only reads correctly when the cache measures its
        // entries in bytes.
        mSize.setText(Formatter.formatFileSize(mContext, mCache.size()));
        mHits.setText(Integer.toString(mCache.hitCount()));
        mMisses.setText(Integer.toString(mCache.missCount()));
        mEvictions.setText(Integer.toString(mCache.evictionCount()));
    }
}
