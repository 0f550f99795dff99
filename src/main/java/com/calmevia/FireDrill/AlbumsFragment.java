/*
 * Hosts the album grid. It sets the grid's columns, rows and weighted height from resources,
 * creates an AlbumsAdapter sized to the largest item dimensions, and gives the cover cache a
 * memory layer when it has none. The scroll position is saved to shared preferences on pause and
 * read back on resume. It is applied right away if the adapter already holds that many rows, and
 * otherwise by the data set observer when the data changes. Tapping an album turns off further
 * clicks and animates the grid out. When the animation ends, GalleryActivity opens with the album
 * id. The memory cache is emptied on pause and on low memory, and the adapter is detached and
 * closed on destroy.
 */
package com.calmevia.FireDrill;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.calmevia.FireDrill.analytics.Analytics;
import com.calmevia.FireDrill.provider.AlbumCoverCache;

import java.util.ArrayList;

public class AlbumsFragment extends ContentFragment implements BaseAccountProvider.StateChangeListener {
    /**
     * Saved position waiting to be applied to the grid; -1 means there is none.
     */
    private int mRestorePosition = -1;

    private GemstoneAccountProvider mAccountProvider;

    private PhotosGridView mGridView;
    private AlbumsAdapter mAdapter;
    private DataSetObserver mAdapterObserver;

    private CacheStats mStats;

    private Analytics mAnalytics;

    private View mContainer;
    private View mGridContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainer = inflater.inflate(R.layout.album_activity, container, false);

        Resources res = getResources();
        mGridView = (PhotosGridView) mContainer.findViewById(R.id.gridview);
        mGridView.setNumColumns(res.getInteger(R.integer.albumColumns));
        mGridView.setNumRows(res.getInteger(R.integer.albumRows));

        mGridContent = mContainer.findViewById(R.id.album_grid_content);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0,
                                                                         res.getInteger(R.integer.albumGridWeight));
        mGridContent.setLayoutParams(params);

        Dimension dim = getMaxItemDimensions(R.integer.albumColumns, R.integer.albumRows, true);

        mAdapter = new AlbumsAdapter(getActivity(), getLoaderManager(), dim.width, dim.height);
        mAdapterObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Applies the pending position once enough rows have loaded, then resets it so
                // later data changes don't jump the grid.
                if (mRestorePosition >= 0 && mRestorePosition <= mAdapter.getCount()) {
                    mGridView.setSelection(mRestorePosition);
                    mRestorePosition = -1;
                }
            }
        };
        mAdapter.registerDataSetObserver(mAdapterObserver);
        mGridView.setAdapter(mAdapter);
        mGridView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // Blanks views entering the scrap heap so that recycled cells don't flash old
                // images.
                mAdapter.resetView(view);
            }
        });

        mAccountProvider = GemstoneAccountProvider.getAppInstance(getActivity());

        AlbumCoverCache thumbsCache = mAdapter.getThumbnailCache();
        LruCache<?, ?> memCache = thumbsCache.getMemoryCache();

        // Size the memory cache from the device's memory class
        if (memCache == null) {
            ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            int memClass = activityManager.getMemoryClass();

            // Memory class 32 gives 4 MB, 48 gives 12 MB and 64 gives 16 MB; below 32 no memory
            // cache is enabled.
            if (memClass >= 32) {
                int cacheSize;
                if (memClass == 32) {
                    cacheSize = 4;
                } else {
                    cacheSize = memClass / 4;
                }
                thumbsCache.enableMemoryCache(cacheSize * 1024 * 1024);
            }
        }


        return mContainer;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof BaseActivity) {
            mAnalytics = ((BaseActivity) activity).getAnalytics();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mAnalytics = null;
    }

    @Override
    public void onDestroy() {

        // Unregisters the observer, detaches the adapter from the grid, and only then closes the
        // adapter's image loaders.
        if (mAdapter != null) {
            if (mAdapterObserver != null) {
                mAdapter.unregisterDataSetObserver(mAdapterObserver);
                mAdapterObserver = null;
            }

            mGridView.setAdapter(null);
            mAdapter.close();
            mAdapter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        mGridView.animateIn(null);
        // A fresh listener on each resume turns clicking back on, since onItemClick removed it
        // before the out-animation.
        mGridView.setOnItemClickListener(new ClickListener());

        // Reads the saved position; the check below or the adapter observer applies it.
        restoreScrollPosition();

        if (mStats != null) {
            mStats.update();
        }

        mAccountProvider.addStateChangeListener(this);

        ArrayList<View> views = new ArrayList<View>();
        mGridView.reclaimViews(views);
        if (mRestorePosition >= 0 && mRestorePosition <= mAdapter.getCount()) {
            mGridView.setSelection(mRestorePosition);
            mRestorePosition = -1;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors the registration in onResume, so no callbacks arrive while the fragment is
        // paused.
        mAccountProvider.removeStateChangeListener(this);

        saveScrollPosition();
        clearMemoryCache();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        clearMemoryCache();
    }

    /**
     * These listener callbacks are empty, so account or source changes don't alter the grid.
     */
    @Override
    public void onAvailableSourcesChanged(BaseAccountProvider whichProvider) {
    }

    @Override
    public void onStateChanged(BaseAccountProvider whichProvider) {
    }

    @Override
    public void onSourcesChanged(BaseAccountProvider whichProvider) {
    }

    @Override
    public void onSourcesStateChanged(BaseAccountProvider whichProvider) {
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Resources res = getResources();
        // Captured before the column count changes so that the same item stays in view afterwards.
        int firstVisible = mGridView.getFirstVisiblePosition();

        mGridView.setNumColumns(res.getInteger(R.integer.albumColumns));
        mGridView.setNumRows(res.getInteger(R.integer.albumRows));

        mGridContent = mContainer.findViewById(R.id.album_grid_content);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0,
                                                                         res.getInteger(R.integer.albumGridWeight));
        mGridContent.setLayoutParams(params);
        mGridView.setSelection(firstVisible);
    }

    private void clearMemoryCache() {
        // Evicts the cover memory cache, when enabled, so its bitmaps are freed while the grid is
        // not visible.
        AlbumCoverCache thumbsCache = mAdapter.getThumbnailCache();
        LruCache<?, ?> memCache = thumbsCache.getMemoryCache();

        if (memCache != null) {
            memCache.evictAll();
        }
    }

    private void saveScrollPosition() {
        Activity activity = getActivity();
        if (activity != null) {
            // The same preference file and key are read back by restoreScrollPosition; commit
            // writes synchronously.
            SharedPreferences prefs = activity.getSharedPreferences("state_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();

            edit.putInt("albums_scroll_position", mGridView.getFirstVisiblePosition());
            edit.commit();
        }
    }

    private void restoreScrollPosition() {
        Activity activity = getActivity();

        if (activity != null) {
            SharedPreferences prefs = activity.getSharedPreferences("state_prefs", Context.MODE_PRIVATE);
            // -1 when nothing is saved, and -1 fails both checks that apply the position.
            mRestorePosition = prefs.getInt("albums_scroll_position", -1);
        }
    }

    private class ClickListener implements AdapterView.OnItemClickListener, Animation.AnimationListener {
        long albumId;
        String mGemstoneId;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicks on id -1 are ignored. Removing the listener stops a second tap during the
            // animation from opening another album.
            if (id != -1) {
                mGridView.setOnItemClickListener(null);
                albumId = id;
                mGemstoneId = mAdapter.getGemstoneAlbumId(position);
                mGridView.animateOut(this);
            }
        }

        @Override
        public void onAnimationEnd(Animation anim) {
            Intent intent = new Intent(getActivity(), GalleryActivity.class);
            intent.putExtra("gallery-album-id", albumId);
            if (mAnalytics != null) {
                mAnalytics.onEnterAlbum(mGemstoneId);
            }
            startActivity(intent);

            // Turns off the window transition, since the grid has already animated out.
            getActivity().overridePendingTransition(0, 0);
        }

        @Override
        public void onAnimationRepeat(Animation anim) { }

        @Override
        public void onAnimationStart(Animation anim) { }
    }
}
