/*
 * Feeds a ViewPager of full-screen photos from a cursor that holds only a window of up to LIMIT
 * rows near the requested position, reloaded through loader id 0. instantiateItem builds an Item
 * and loadItem fills it from the cursor. If the position lies outside mLoadedRange, loadItem
 * restarts the loader centred on that position and queues a retry, which onLoadFinished runs once
 * the new rows arrive. A load that also recomputes the total drops the queue and calls
 * notifyDataSetChanged, so the pager re-queries its pages. The primary page's details go to an
 * OnDetailsChangeListener, and per-position PhotoInfo records answer analytics lookups.
 */
package com.calmevia.FireDrill;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmevia.FireDrill.analytics.Analytics;
import com.calmevia.FireDrill.provider.FullscreenPhotoCache;
import com.calmevia.FireDrill.provider.GemstoneContentProvider;
import com.calmevia.FireDrill.provider.ImageCache;
import com.calmevia.FireDrill.provider.Photo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SinglePhotoAdapter extends PagerAdapter
        implements LoaderManager.LoaderCallbacks<Cursor>, Analytics.PhotoInfoProvider {

    public interface OnDetailsChangeListener {
        void onDetailsChanged(String title, Date timestamp, String source, String fullSizeUrl);
    }

    private static final String TAG = "SinglePhotoAdapter";
    /**
     * Rows per window; DataLoader starts the window LIMIT / 2 = 5 rows before the requested
     * position.
     */
    private static final int LIMIT = 10;

    // Column indices used below follow the order of this projection
    private static final String PROJECTION[] = new String[] {
        "gemstone_id",
        "ctime",
        "desktop_size_url",
        "desktop_size_width",
        "desktop_size_height",
        "source_name",
        "title",
        "url",
        "_id",
    };

    private class SinglePhotoLoader extends ImageLoader {
        public SinglePhotoLoader(ImageCache cache) {
            super(cache);
        }

        @Override
        protected void stopAnimation(PhotoView view) {
            view.clearAnimation();
        }
    }

    /**
     * One pager page; id stays -1 until loadItem reads its row, and getItemPosition and
     * notifyDetailsChanged treat a negative id as not loaded yet. destroyed stops queued retries
     * from filling a page already removed.
     */
    private class Item {
        View container;
        SinglePhotoView photo;
        TextView offlineLabel;

        String source;
        String title;
        long date;
        long id;
        String url;
        boolean destroyed;

        public Item(Context context, ViewGroup container) {
            this.container = mInflater.inflate(R.layout.single_photo_item, container, false);
            this.photo = (SinglePhotoView) this.container.findViewById(R.id.image);
            this.offlineLabel = (TextView) this.container.findViewById(R.id.offline_text);
            this.id = -1;
        }
    }

    /**
     * Loads one window of rows and, when needCount is set, the total photo count. A count of -1
     * tells onLoadFinished that the total was not recomputed.
     */
    private static class DataLoader extends CountLoader {
        /**
         * First absolute row of the window; onLoadFinished uses it as mLoadedRange.begin.
         */
        public int offset;
        public boolean needCount;

        public DataLoader(Context context, long albumId, int position,
                String projection[], String sortOrder) {
            super(context);

            String countProjection[] = new String[] {
                "COUNT(DISTINCT gemstone_id) as count",
            };
            setCountProjection(countProjection);
            // Position 3 gives max(-2, 0) = 0, rows 0 to 9; position 12 gives offset 7, rows 7 to
            // 16.
            offset = Math.max(position - LIMIT / 2, 0);

            Uri uri = (albumId >= 0
                    ? Photo.Photos.getContentUri(albumId)
                    : Photo.Photos.getAllPhotosContentUri());
            uri = uri.buildUpon()
                    .appendQueryParameter("offset", Integer.toString(offset))
                    .appendQueryParameter("limit", Integer.toString(LIMIT))
                    .build();
            setUri(uri);
            setProjection(projection);
            setSortOrder(sortOrder);
        }

        @Override
        public Cursor loadInBackground() {
            Log.i(TAG, "Load in background");
            // When no count was wanted, -1 is reported, and needCount is set so a later load by
            // this same loader instance recomputes it.
            if (needCount) {
                count = getCount();
                Log.i(TAG, "loaded count: " + count);
            } else {
                count = -1;
                needCount = true;
            }
            return super.loadInBackground();
        }
    }

    private final DataSetObservable mObservable = new DataSetObservable();
    private final LayoutInflater mInflater;
    private final LoaderManager mLoaderManager;
    private final ImageLoader mImageLoader;
    private final Context mContext;
    private final long mAlbumId;
    /**
     * Absolute positions held by mCursor, set to offset and offset plus the row count; cursor row
     * i is position begin + i.
     */
    private final IndexRange mLoadedRange;
    /**
     * Deferred loadItem and notifyDetailsChanged calls waiting for the loader.
     */
    private final ArrayList<Runnable> mQueue;
    private final Map<Integer, Analytics.PhotoInfo> mPhotoInfos =
            new HashMap<Integer, Analytics.PhotoInfo>();

    private Item mPrimaryItem;
    private OnDetailsChangeListener mOnDetailsChangeListener;
    private boolean mConnected;
    /**
     * Lets only one restartLoader be issued while a window is pending; other out-of-range
     * positions just queue.
     */
    private boolean mIsLoadingData;
    private Cursor mCursor;
    /**
     * Total from the last count query; 0 until the first load finishes, so the pager shows no
     * pages until then.
     */
    private int mCount;
    /**
     * Starts at -1 so the first setPrimaryItem call is not skipped as a repeat.
     */
    private int mPrimaryPosition = -1;
    private String mSortOrder;

    public SinglePhotoAdapter(Context context, LoaderManager loaderManager, long albumId,
            int desktopWidth, int desktopHeight, String sortOrder) {
        mContext = context;
        mInflater = ((LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mLoaderManager = loaderManager;
        mAlbumId = albumId;
        mSortOrder = sortOrder;
        mLoadedRange = new IndexRange();

        // We can use the FullscreenPhotoCache directly if we have the content
        // provider client already.
        ContentProviderClient provider =
                mContext.getContentResolver().acquireContentProviderClient(
                        "com.calmevia.FireDrill.provider.GemstoneContentProvider");
        // The cast works only when the provider runs in this process, since
        // getLocalContentProvider hands back the provider object itself.
        GemstoneContentProvider localProvider =
                (GemstoneContentProvider) provider.getLocalContentProvider();

        // Reuses the provider's cache if it already has one; otherwise a cache sized to the
        // desktop dimensions is created.
        FullscreenPhotoCache cache = localProvider.getFullscreenPhotoCache();
        if (cache == null) {
            cache = localProvider.createFullscreenPhotoCache(desktopWidth, desktopHeight);
        }
        provider.release();

        mImageLoader = new SinglePhotoLoader(cache);
        mConnected = true;
        mQueue = new ArrayList<Runnable>();

        // Null args make onCreateLoader use position 0, and with mCount at 0 this first load also
        // fetches the total.
        mLoaderManager.initLoader(0, null, this);
    }

    public void close() {
        mImageLoader.close();
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        Item item = (Item) object;
        return view == item.container;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Without a listener the primary item is never tracked, so the zoom of a page being left
        // is not reset either.
        if (mOnDetailsChangeListener == null || object == null ||
                position == mPrimaryPosition) {
            return;
        }

        // Reset the transform on the currently selected item
        if (mPrimaryItem != null && mPrimaryItem.photo != null) {
            // Returns the page being left to scale 1 with no translation.
            mPrimaryItem.photo.resetTransform();
        }

        mPrimaryPosition = position;
        mPrimaryItem = (Item) object;
        notifyDetailsChanged(mPrimaryItem);
    }

    public void registerObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        mObservable.notifyChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        final Item item = (Item) object;
        // POSITION_NONE makes the pager drop the page; this happens for items not yet loaded and
        // for items outside the current window.
        if (item.id < 0 || mCursor == null || !mCursor.moveToFirst()) {
            return POSITION_NONE;
        }
        do {
            // Column 8 is _id; a match at cursor row 2 with begin 7 reports position 9.
            if (mCursor.getLong(8) == item.id) {
                return mCursor.getPosition() + mLoadedRange.begin;
            }
        } while (mCursor.moveToNext());
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final Item item = (Item) object;
        container.removeView(item.container);
        item.destroyed = true;
        // Keeps getInfo from answering for a page that no longer exists.
        mPhotoInfos.remove(position);
    }

    /**
     * Create the page for the given position.  The adapter is responsible
     * for adding the view to the container given here, although it only
     * must ensure this is done by the time it returns from
     * {@link #finishUpdate(ViewGroup)}.
     *
     * @param container The containing View in which the page will be shown.
     * @param position The page position to be instantiated.
     * @return Returns an Object representing the new page.  This does not
     * need to be a View, but can be some other container of the page.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Item item = new Item(mContext, container);
        // The page may stay empty until a later window load fills it through the queue.
        loadItem(item, position, container.getWidth(), container.getHeight());
        container.addView(item.container);
        return item;
    }

    @Override
    public Analytics.PhotoInfo getInfo(int position) {
        return mPhotoInfos.get(position);
    }

    private void loadItem(final Item item, final int position,
            final int parentWidth, final int parentHeight) {
        if (item.destroyed) {
            return;
        }
        // The retry is queued even when a load is already pending, and if the next window still
        // misses this position, the retry restarts the loader again.
        if (!mLoadedRange.contains(position)) {
            if (!mIsLoadingData) {
                mIsLoadingData = true;
                Bundle args = new Bundle();
                args.putInt("position", position);
                mLoaderManager.restartLoader(0, args, this);
            }
            mQueue.add(new Runnable() {
                @Override
                public void run() {
                    loadItem(item, position, parentWidth, parentHeight);
                }
            });
        } else {
            // Cursor rows are relative to the window, so the absolute position is shifted by its
            // start.
            mCursor.moveToPosition(position - mLoadedRange.begin);

            item.id = mCursor.getLong(8);
            item.date = mCursor.getLong(1);
            item.source = mCursor.getString(5);
            item.title = mCursor.getString(6);
            // if woven, there might not be a page url
            if (!item.source.equals("Woven")) {
                item.url = mCursor.getString(7);
            }

            String photoId = mCursor.getString(0);
            final int photoWidth = mCursor.getInt(3);
            final int photoHeight = mCursor.getInt(4);
            item.photo.reset(item.source, photoId, item.date, mCursor.getString(2),
                    photoWidth, photoHeight);
            // A cached image just hides the offline label; otherwise the photo pulses and loads
            // when connected, or the offline label is shown when not.
            if (mImageLoader.isCached(item.photo, photoId, item.photo.getTimestamp())) {
                item.offlineLabel.setVisibility(View.INVISIBLE);
            } else if (mConnected) {
                item.photo.enablePulsing(true);
                item.offlineLabel.setVisibility(View.INVISIBLE);
                mImageLoader.load(item.photo);
            } else {
                item.photo.enablePulsing(false);
                item.offlineLabel.setVisibility(View.VISIBLE);
            }

            Analytics.PhotoInfo info = new Analytics.PhotoInfo();
            info.source = item.source;
            info.photoId = photoId;
            info.timestamp = item.date;
            mPhotoInfos.put(position, info);
        }
    }

    public void setOnDetailsChangeListener(OnDetailsChangeListener listener) {
        mOnDetailsChangeListener = listener;
    }

    private void notifyDetailsChanged(final Item item) {
        if (mOnDetailsChangeListener == null || item.destroyed) {
            return;
        }
        if (item.id >= 0) {
            final String title = item.title;
            final long date = item.date;
            final String source = item.source;
            final String url = item.url;
            // ctime is stored in seconds; for example 60 becomes a Date of 60000 milliseconds.
            mOnDetailsChangeListener.onDetailsChanged(title, new Date(date * 1000), source, url);
        } else {
            // Retried from onLoadFinished once a window arrives, unless that load recomputed the
            // count, which clears the queue.
            mQueue.add(new Runnable() {
                @Override
                public void run() {
                    notifyDetailsChanged(item);
                }
            });
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position 0 of 25 photos formats as 1 and 25.
        return String.format(
                mContext.getResources().getString(R.string.single_photo_current_page),
                position + 1, mCount);
    }

    public void setIsConnected(boolean connected) {
        if (connected != mConnected) {
            mConnected = connected;
            // need redrawing
            if (mCount > 0) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        int position = 0;
        if (args != null) {
            position = args.getInt("position");
        }
        DataLoader loader = new DataLoader(mContext, mAlbumId, position, PROJECTION, mSortOrder);
        // A count is requested whenever the adapter has none, including after a load that reported
        // zero photos.
        loader.needCount = (mCount == 0);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> l, Cursor cursor) {
        DataLoader loader = (DataLoader) l;
        mCursor = cursor;
        if (cursor != null) {
            int offset = loader.offset;
            // A cursor of 10 rows at offset 7 marks positions 7 to 17 as loaded.
            mLoadedRange.set(offset, offset + cursor.getCount());
            Log.i(TAG, "loaded data: " + mLoadedRange.begin + " " + mLoadedRange.end);
        } else {
            Log.w(TAG, "data loader cursor is null");
            mLoadedRange.set(0, 0);
        }
        // Cleared before the queued runnables run, so a retry whose position is still outside the
        // window can start another load.
        mIsLoadingData = false;  // works for runnables below
        // A count of 0 or more means the total was just recomputed, 0 when every photo is gone. The
        // pager then re-queries every page through notifyDataSetChanged, so the queued work is
        // dropped.
        if (loader.count >= 0) {
            mCount = loader.count;
            mQueue.clear();
            notifyDataSetChanged();
        } else {
            // Copied and cleared first because the runnables may queue themselves again; those new
            // entries then wait for the next load instead of being run in this loop.
            ArrayList<Runnable> queue = new ArrayList<Runnable>(mQueue);
            mQueue.clear();
            for (Runnable r : queue) {
                r.run();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the count to 0 empties the pager and makes the next created loader fetch the
        // total again.
        mQueue.clear();
        mCount = 0;
        notifyDataSetChanged();
    }
}
