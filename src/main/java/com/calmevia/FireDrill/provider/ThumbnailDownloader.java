/*
 * Keeps the thumbnail cache filled in the background while the device is on Wi-Fi. start()
 * registers for connectivity broadcasts, and each broadcast re-checks the active network to start
 * or stop a single low-priority worker thread. The worker walks albums newest first and splits
 * each album's photos into pages of up to 100. For every photo whose thumbnail is not cached, it
 * queues a download through the shared Downloader, then waits until all items queued for the page
 * have finished before requesting the next page. The Downloader callbacks store results in
 * ThumbnailCache, retry IO failures and count errors. They decrement the queued count under
 * runningLock, which is how control returns to the worker.
 */
package com.calmevia.FireDrill.provider;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.calmevia.FireDrill.downloader.Downloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import org.apache.http.client.ClientProtocolException;

public class ThumbnailDownloader implements Downloader.CacheHandler {
    
    /**
     * Per-download handle passed to the Downloader and handed back in its callbacks; it carries
     * what a retry needs plus the target size used when storing the bitmap.
     */
    class Thumb {
        public Thumb(String url, String id, long timestamp, int width, int height) {
            this.url = url;
            this.id = id;
            this.timestamp = timestamp;
            this.width = width;
            this.height = height;
        }

        public String url;
        public String id;
        public long timestamp;
        public int width;
        public int height;

        /**
         * IO failures so far for this item; a retry is issued only while the incremented count
         * stays below MAX_RETRIES, so an item is attempted at most three times.
         */
        public int retries;
    }
    
    private static final String TAG = "ThumbnailDownloader";
    
    private static final int MAX_RETRIES = 3;
    /**
     * Once this many items have failed, onError stops the downloader and the worker loops stop
     * taking new albums or pages.
     */
    private static final int MAX_ERRORS = 30;
    
    private static final int PAGE_SIZE = 100;
    
    /**
     * Column order matters: downloadRange reads these columns by index 0 to 4.
     */
    private static final String[] PROJECTION =  new String[] {
        "gemstone_id", "thumbnail_url", "ctime", "thumbnail_width", "thumbnail_height"
    };
    
    private final Downloader mDownloader;
    private final ThumbnailCache mCache;
    private final ContentProvider mContentProvider;
    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    /**
     * Guards mQueued and mWorkerRunning between the worker and the download callbacks; the worker
     * waits on it, and onItemDone and stopWorker notify it.
     */
    private final Object runningLock = new Object();

    private Cursor mAlbumsCursor;   
    private Thread mWorkerThread;
    private boolean mOnWifi = false;
    private boolean mStarted = false;
    private boolean mWorkerRunning = false;
    
    private int mCached;
    private int mDownloaded;
    /**
     * Downloads issued for the current page that have not yet reached onItemDone; the worker does
     * not request the next page until this falls to zero.
     */
    private int mQueued;
    private int mErrors;
    private long mCurrentAlbumId;
    /**
     * Photo count of the current album, and the offset of the next page to request from it.
     */
    private int mCount;
    private int mRangeStart;
    
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateWifi();
        }
    };
    
    public ThumbnailDownloader(ContentProvider contentProvider, ThumbnailCache cache) {
        mContentProvider = contentProvider;
        mCache = cache;
        mDownloader = Downloader.get();
        mContext = mContentProvider.getContext();
        mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    /**
     * Counts as Wi-Fi only when the active network is connected and of Wi-Fi type; mobile data or
     * no network stops the worker, and so does a stopped downloader.
     */
    private void updateWifi() {
        final NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        
        if (info != null) {
            mOnWifi = info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
        } else {
            mOnWifi = false;
        }
        
        if (mOnWifi && mStarted) {
            startWorker();
        } else {
            stopWorker();
        }
    }
    
    public void start() {
        if (!mStarted) {
            mStarted = true;
            
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // The connectivity broadcast is sticky, so registering normally delivers the current
            // state to onReceive, which runs updateWifi; only when no sticky intent exists is the
            // check run here directly.
            Intent intent = mContext.registerReceiver(mBroadcastReceiver, filter);        
            if (intent == null) {
                updateWifi();
            }
        }
    }
    
    private void startWorker() {
        // Calling this repeatedly is harmless: a new thread is made only when none exists or the
        // previous one has ended.
        if (mWorkerThread == null || !mWorkerThread.isAlive()) {

            Runnable r = new Runnable() {
                
                @Override
                public void run() {
                    try {
                        if (!loadAlbums()) {
                            Log.i(TAG, "Done, no albums found.");
                            return;
                        }

                        // Each inner pass queues one page, then blocks until every item queued for
                        // that page has finished or the worker is stopped, so at most one page of
                        // downloads is outstanding at a time.
                        while (mWorkerRunning && mErrors < MAX_ERRORS && initNextAlbum()) {
                            while (mWorkerRunning && mErrors < MAX_ERRORS && loadThumbnails()) {
                                synchronized (runningLock) {
                                    while (mWorkerRunning && mQueued > 0) {
                                        runningLock.wait();
                                    }
                                }
                            }
                        }
                    } catch (InterruptedException e) {                        
                    } finally {
                        // Runs on interrupt and when there are no albums as well, so the albums
                        // cursor is always closed when the worker ends.
                        if (mAlbumsCursor != null) {
                            mAlbumsCursor.close();
                            mAlbumsCursor = null;
                        }
                    }
                    
                    Log.i(TAG, "Downloaded thumbnails statistics: already cached: " + mCached + " downloaded: " + mDownloaded + " errors: " + mErrors);
                }
                
            };

            mWorkerThread = new Thread(r, "Thumbnail downloader");
            mWorkerThread.setPriority(Thread.MIN_PRIORITY);

            // Set before the thread starts so the loops see true on entry; stopWorker clears it
            // under the lock.
            mWorkerRunning = true;
            mWorkerThread.start();
        }
    }
    
    public void stop() {
        if (mStarted) {
            mStarted = false;
            mContext.unregisterReceiver(mBroadcastReceiver);
            stopWorker();
        }
    }
    
    /**
     * Cancels pending downloads, clears the running flag and notifies under the lock so a waiting
     * worker wakes, then interrupts and joins, so the worker has ended and its cursor is closed
     * before this returns.
     */
    private void stopWorker() {
        if (mWorkerThread != null && mWorkerThread.isAlive()) {
            Log.i(TAG, "Stopping");
            
            mDownloader.cancelCacheItems();
            
            synchronized (runningLock) {
                mWorkerRunning = false;
                runningLock.notify();
            }
            
            mWorkerThread.interrupt();
            try {
                mWorkerThread.join();
            } catch (InterruptedException e) {
            }
            mWorkerThread = null;
        }
    }
    
    private boolean loadAlbums() {
        // Albums are read newest first by ctime, so recent albums get thumbnails first; the
        // counters are reset only when a cursor is obtained.
        mAlbumsCursor = mContentProvider.query(Album.Albums.CONTENT_URI, new String[] {"_id"}, null, null, "ctime DESC");
        boolean haveAlbums = false;
        if (mAlbumsCursor != null) {
            mCached = 0;
            mDownloaded = 0;
            mErrors = 0;
            mQueued = 0;
            
            haveAlbums = mAlbumsCursor.getCount() > 0;
        }
        
        return haveAlbums;
    }
    
    private boolean initNextAlbum() {       
        if (mAlbumsCursor.moveToNext()) {
            mCurrentAlbumId = mAlbumsCursor.getLong(0);
            
            // Only the row count is wanted; it sets how many pages loadThumbnails will request for
            // this album.
            Cursor cursor = mContentProvider.query(Photo.Photos.getContentUri(mCurrentAlbumId), new String[] {"COUNT(*) AS count"}, null, null, "ctime");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mCount = cursor.getInt(0);
                }
                cursor.close();
            }
            
            mRangeStart = 0;
            
            return true;
        }
        
        Log.i(TAG, "Done");
        return false;
    }
    
    private boolean loadThumbnails() {
        int offset = mRangeStart;
        int limit = PAGE_SIZE;
        
        // Example with mCount 250: pages are offset 0 limit 100, offset 100 limit 100, offset 200
        // limit 50; the next call computes limit 0 and returns false, moving the worker to the
        // next album.
        if (mRangeStart + PAGE_SIZE > mCount) {
            limit = mCount - mRangeStart;
        }
        
        if (limit > 0) {
            downloadRange(offset, limit);
            mRangeStart += limit;
            return true;
        }
        
        return false;
    }
    
    private void downloadRange(int offset, int limit) {
        Log.i(TAG, "Getting thumbs from " + offset + " to " + limit);
        
        // Paging is passed to the provider as offset and limit query parameters on the album's
        // photo URI.
        Uri uri = Photo.Photos.getContentUri(mCurrentAlbumId).buildUpon()
            .appendQueryParameter("offset", Integer.toString(offset))
            .appendQueryParameter("limit", Integer.toString(limit))
            .build();
        
        Cursor cursor = mContentProvider.query(uri, PROJECTION, null, null, "ctime");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    final String cacheId = cursor.getString(0);
                    final String thumbUrl = cursor.getString(1);
                    final long timestamp = cursor.getLong(2);
                    final int width = cursor.getInt(3);
                    final int height = cursor.getInt(4);
                    
                    // Cached items are only counted; mQueued rises for each item handed to the
                    // Downloader, and each such item has to reach onItemDone exactly once or the
                    // worker keeps waiting.
                    if (!mCache.isDataAvailable(cacheId, timestamp)) {
                        mDownloader.downloadCacheItem(thumbUrl, cacheId, timestamp, ThumbnailDownloader.this, new Thumb(thumbUrl, cacheId, timestamp, width, height));
                        synchronized (runningLock) {
                            mQueued++;
                        }
                    } else {
                        mCached++;
                    }
                } while (cursor.moveToNext());
            }
            
            cursor.close();
        }        
    }
    
    private boolean isConnected() {
        final NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        
        if (info != null) {
            return info.isConnected();
        }
        
        return false;
    }
    
    @Override
    public boolean isCached(Object handle, String id, long timestamp) {     
        // When the Downloader finds the item already cached, it is counted as cached and its
        // queued slot is settled through onItemDone.
        if (mCache.isDataAvailable(id, timestamp)) {
            mCached++;
            onItemDone();
            
            return true;
        }
        
        return false;
    }
    
    @Override
    public void onDownloadReady(Object handle, InputStream stream, String id, long timestamp) {
        final Thumb thumb = (Thumb)handle;
        
        // The stream is decoded and stored at the thumbnail's size; the returned bitmap is not
        // kept here, so it is recycled at once, and a null result counts as an error.
        final Bitmap bitmap = mCache.putBitmap(id, timestamp, stream, thumb.width, thumb.height, true);
        if (bitmap != null) {
            mDownloaded++;
            bitmap.recycle();
            
            onItemDone();
        } else {
            onError();
        }
    }

    @Override
    public void onDownloadError(Object handle, Exception exception) {
        // Protocol and unknown-host errors fail the item at once. UnknownHostException is an
        // IOException, so it has to be tested before the IOException branch to avoid retries.
        // Other IO errors re-queue the same Thumb without changing mQueued, so the item stays
        // pending until it succeeds or exhausts its retries.
        if (exception instanceof ClientProtocolException) {
            Log.w(TAG, "HTTP Protocol error: " + exception.getMessage());
        } else if (exception instanceof UnknownHostException) {
            Log.w(TAG, "Unknown host: " + exception.getMessage());
        } else if (exception instanceof IOException) {
            Log.w(TAG, "IO Error: " + exception.getMessage());
            
            final Thumb thumb = (Thumb)handle;            
            if (++thumb.retries < MAX_RETRIES) {
                Log.i(TAG, "Retry " + thumb.retries + " " + thumb.url);
                mDownloader.downloadCacheItem(thumb.url, thumb.id, thumb.timestamp, ThumbnailDownloader.this, thumb);
                return;
            } else {
                Log.w(TAG, "Maximum retries exceeded, giving up on " + thumb.url);
            }
        } else {
            exception.printStackTrace();
        }
        
        onError();
    }
    
    private void onItemDone() {
        // Wakes the worker only after the last queued item of the page has finished. The count is
        // changed and tested under the lock the worker waits on, so no wakeup is lost.
        synchronized (runningLock) {
            if (--mQueued == 0) {
                runningLock.notify();
            }
        }
    }
    
    /**
     * Losing connectivity or reaching MAX_ERRORS stops the downloader. The failed item still goes
     * through onItemDone so the page's queued count balances.
     */
    private void onError() {
        if (!isConnected()) {
            Log.i(TAG, "Not connected, stopping");
            stop();
        }
        
        if (++mErrors >= MAX_ERRORS) {
            Log.i(TAG, "Maximum errors reached, giving up");
            stop();
        }
        
        onItemDone();
    }
}
