/*
 * Shows the photos of one album, or of all albums, in a PhotosGridView and opens a single-photo
 * screen for a tapped photo. onCreateView builds the adapter, sizes the thumbnail memory cache and
 * hooks an observer that applies a pending scroll position once data arrives. A click animates the
 * grid out, and the animation's end starts SinglePhotoActivity for a result. That result, or a
 * position saved in shared preferences on pause, is restored on resume. The album title is read
 * off the UI thread and passed to the title listener.
 */
package com.calmevia.FireDrill;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.calmevia.FireDrill.provider.Album;
import com.calmevia.FireDrill.provider.ThumbnailCache;

import java.util.ArrayList;

public class GalleryFragment extends ContentFragment {
    private PhotosGridView mGridView;
    private GalleryAdapter mAdapter;

    private GalleryTitleListener mTitleListener;
    /**
     * -1 means all photos; an id of zero or more selects ascending sort order in onCreateView.
     */
    private long mAlbumId = -1;
    /**
     * Grid position waiting to be applied, -1 when none. It is set from the single-photo result or
     * from saved preferences, and cleared once applied, either in onResume or in the adapter
     * observer when data loads later.
     */
    private int mRestorePosition = -1;
    private DataSetObserver mAdapterObserver;
    private String mSortOrder = null;

    private TransitionDrawable mBackgroundTransition;

    private CacheStats mStats;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.gallery_fragment, container, false);
        mGridView = (PhotosGridView)parent.findViewById(R.id.gridview);
        Resources resources = getResources();
        mGridView.setNumColumns(resources.getInteger(R.integer.numColumns));
        mGridView.setNumRows(resources.getInteger(R.integer.numRows));

        // Set black background so animations look nice
        Drawable[] drawables = new Drawable[]{
            new ColorDrawable(Color.WHITE),
            new ColorDrawable(Color.BLACK)
        };
        // Starts white and cross-fades to black while the grid animates out before the
        // single-photo screen opens; onResume resets it to white.
        mBackgroundTransition = new TransitionDrawable(drawables);
        View contentView = parent.findViewById(R.id.grid_activity_content);
        contentView.setBackgroundDrawable(mBackgroundTransition);


        Bundle args = getArguments();
        if (args != null) {
            mAlbumId = args.getLong("gallery-album-id", -1);
        }

        ContentFragment.Dimension dim = getMaxItemDimensions(R.integer.numColumns, R.integer.numRows, true);

        // In album view we sort by oldest first, in gallery (all images) view it's the opposite
        mSortOrder = mAlbumId >= 0 ? "ctime" :
          "ctime DESC";
        mAdapter = new GalleryAdapter(getActivity(), getLoaderManager(), mAlbumId,
                                      dim.width, dim.height, mSortOrder);

        mAdapterObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Data may load after onResume has already run, so the pending position is applied
                // here as soon as the adapter has enough items to reach it.
                if (mRestorePosition >= 0 && mRestorePosition <= mAdapter.getCount()) {
                    mGridView.setSelection(mRestorePosition);
                    mRestorePosition = -1;
                }
            }
        };

        mAdapter.registerDataSetObserver(mAdapterObserver);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new ClickListener());

        applyConfiguration(parent);

        mGridView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // Views moving to the grid's scrap heap are reset by the adapter before they are
                // reused.
                mAdapter.resetView(view);
            }
        });


        ThumbnailCache thumbsCache = mAdapter.getThumbnailCache();
        @SuppressWarnings("rawtypes")
        LruCache memCache = thumbsCache.getMemoryCache();
        if (memCache == null) {
            ActivityManager am = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            int memoryClass = am.getMemoryClass();

            // The memory cache is enabled only when none exists yet and the app's memory class is
            // at least 32 MB. The size is a quarter of the memory class, for example 64 gives 16
            // MB, except that exactly 32 gives 4 MB.
            if (memoryClass >= 32) {
                // We'll give 4M for 32M, 16M for 64M, etc
                int cacheSize;
                if (memoryClass == 32) {
                    cacheSize = 4;
                } else {
                    cacheSize = memoryClass / 4;
                }
                thumbsCache.enableMemoryCache(cacheSize * 1024 * 1024);
            }
        }

        return parent;
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) {
            if (mAdapterObserver != null) {
                // The observer is removed before the adapter is detached and closed, so closing
                // cannot call back into a fragment being destroyed.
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
        mBackgroundTransition.resetTransition();
        // onActivityResult runs before onResume, so a position returned by the single-photo screen
        // takes precedence over the saved one; restoreScrollPosition reads preferences only when
        // nothing is pending.
        restoreScrollPosition();
        new ReadAlbumNameTask().execute(mAlbumId);
        // Need reclaim views to avoid grid from recycling its views
        ArrayList<View> list = new ArrayList<View>();
        mGridView.reclaimViews(list);

        if (mRestorePosition >= 0 && mRestorePosition <= mAdapter.getCount()) {
            mGridView.setSelection(mRestorePosition);
            mRestorePosition = -1;
        }
        mGridView.animateIn(null);
        // Re-enables clicks, which onItemClick disabled while the grid animated out.
        mGridView.setEnabled(true);

        if (mStats != null) {
            mStats.update();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        // Thumbnails in memory are dropped whenever the fragment leaves the foreground, and on low
        // memory, to free the cache.
        clearMemoryCache();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        clearMemoryCache();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        View view = getView();
        if (view != null) {
            applyConfiguration(view);
        }
    }

    private void applyConfiguration(View view) {
        Resources resources = getResources();

        // The first visible item is kept across the column and row change, so the same photos stay
        // in view after rotation.
        int position = mGridView.getFirstVisiblePosition();
        mGridView.setNumColumns(resources.getInteger(R.integer.numColumns));
        mGridView.setNumRows(resources.getInteger(R.integer.numRows));
        mGridView.setSelection(position);

        // Need this so content below action bar isn't behind it
        TypedArray attributes = getActivity().obtainStyledAttributes(R.styleable.SherlockTheme);
        // The filler view takes the theme's action bar height, or 0 when the theme does not define
        // it.
        int actionBarHeight = attributes.getDimensionPixelSize(R.styleable.SherlockTheme_actionBarSize, 0);
        attributes.recycle();
        View actionBarFiller = view.findViewById(R.id.action_bar_filler);
        ViewGroup.LayoutParams params = actionBarFiller.getLayoutParams();
        params.height = actionBarHeight;
        actionBarFiller.setLayoutParams(params);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (data != null){
            mRestorePosition = data.getIntExtra("single-photo-position", -1);
        }
    }

    private class ClickListener implements AdapterView.OnItemClickListener, Animation.AnimationListener {
        int mPosition;

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The grid is disabled until onResume so no second tap starts another transition while
            // this one runs.
            mGridView.setEnabled(false);
            mPosition = position;
            mGridView.animateOut(this);
            mBackgroundTransition.startTransition(300);

            // Clear title during the fade out
            if (mTitleListener != null) {
                mTitleListener.onTitleChanged("");
            }
        }

        public void onAnimationEnd(Animation animation) {
            // The single-photo screen gets the album, the tapped position and the same sort order,
            // so its positions match this grid's. It returns a position under the same
            // "single-photo-position" key that onActivityResult reads.
            Intent intent = new Intent(getActivity(), SinglePhotoActivity.class);

            intent.putExtra("single-photo-album-id", mAlbumId);
            intent.putExtra("single-photo-position", mPosition);
            intent.putExtra("single-photo-sort-order", mSortOrder);

            startActivityForResult(intent, 0);
            // Since we did the fade in and fade out we don't need a transition here
            getActivity().overridePendingTransition(0, 0);
        }

        public void onAnimationRepeat(Animation animation) {
            // Do nothing
        }

        public void onAnimationStart(Animation animation) {
            // Do nothing
        }
    }

    private class ReadAlbumNameTask extends AsyncTask<Long, Void, String> {
        @Override
        protected String doInBackground(Long... params) {
            String albumName = null;
            long albumId = params[0];

            // The fragment may be detached while the task runs; then no query is made and null is
            // returned.
            Activity activity = getActivity();
            if (activity != null) {
                ContentResolver resolver = activity.getContentResolver();
                Cursor c = resolver.query(Album.Albums.CONTENT_URI,
                                          new String[]{"title"},
                                          "_id=?",
                                          new String[]{Long.toString(albumId)},
                                          null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        albumName = c.getString(0);
                    }
                    c.close();
                }
            }
            return albumName;
        }

        @Override
        protected void onPostExecute(String title) {
            // A null title, when no album row matched, leaves the current title unchanged.
            if (mTitleListener != null && title != null) {
                mTitleListener.onTitleChanged(title);
            }
        }
    }

    public PhotosGridView getGridView() {
        return mGridView;
    }

    public interface GalleryTitleListener {
        void onTitleChanged(String title);
    }

    public void setTitleListener(GalleryTitleListener titleListener) {
        mTitleListener = titleListener;
    }

    /**
     * Evicts all thumbnails from the memory cache.
     */
    private void clearMemoryCache() {
        ThumbnailCache thumbsCache = mAdapter.getThumbnailCache();
        @SuppressWarnings("rawtypes")
        LruCache memCache = thumbsCache.getMemoryCache();
        if (memCache != null) {
            memCache.evictAll();
        }
    }

    private void saveScrollPosition() {
        Activity activity = getActivity();
        if (activity != null) {
            int pos = mGridView.getFirstVisiblePosition();
            SharedPreferences prefs = activity.getSharedPreferences("state_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // An album id above zero saves the position together with that album id. Any other id
            // saves under the all-photos key, so only the last album viewed keeps its position.
            if (mAlbumId > 0) {
                edit.putLong("gallery_album", mAlbumId);
                edit.putInt("gallery_scroll_position", pos);
            } else {
                edit.putInt("gallery_all_scroll_position", pos);
            }
            edit.commit();
        }
    }

    private void restoreScrollPosition() {
        if (mRestorePosition < 0) {
            Activity activity = getActivity();
            if (activity != null) {
                SharedPreferences prefs = activity.getSharedPreferences("state_prefs", Context.MODE_PRIVATE);
                if (mAlbumId > 0) {
                    // A saved album position is used only if it belongs to this same album;
                    // otherwise mRestorePosition stays -1.
                    if (prefs.getLong("gallery_album", 0) == mAlbumId) {
                        mRestorePosition =
                            prefs.getInt("gallery_scroll_position", -1);
                    }
                } else {
                    mRestorePosition =
                        prefs.getInt("gallery_all_scroll_position", -1);
                }
            }
        }
    }
}
