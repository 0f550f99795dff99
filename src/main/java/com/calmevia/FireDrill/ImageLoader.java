/*
 * Loads thumbnails into PhotoView items without blocking the caller. A hit in the ImageCache
 * memory cache is applied at once; otherwise the view is queued for one worker thread. The worker
 * checks ImageCache.getBitmap and hands misses to the shared Downloader, passing itself as the
 * CacheHandler. Every result from the worker or the downloader callbacks is posted through a
 * Handler, so the loader must be built on a thread that has a Looper.
 */
package com.calmevia.FireDrill;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.calmevia.FireDrill.downloader.Downloader;
import com.calmevia.FireDrill.provider.ImageCache;

import java.io.InputStream;
import java.util.LinkedList;

public class ImageLoader implements Runnable, Downloader.CacheHandler {

    private final Downloader mDownloader;
	
	/**
	 * Pending views, guarded by the list's own monitor; load keeps each view in it at most once.
	 */
	private final LinkedList<PhotoView> mQueue = new LinkedList<PhotoView>();

    private final ImageCache mCache;
	
	private final Handler mHandler = new Handler();
	
	private final BitmapFactory.Options mBitmapOptions;

	private Thread mWorker;

    private boolean mWorkerRunning = false;

	private CacheStats mStats;

	public ImageLoader(ImageCache cache) {
		this(cache, null);
	}

	public ImageLoader(ImageCache cache, CacheStats stats) {
        mCache = cache;
		setCacheStats(stats);

		mBitmapOptions = new BitmapFactory.Options();
		mBitmapOptions.inDither = true;
		mBitmapOptions.inScaled = false;
		mBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		
		mDownloader = Downloader.get();
        // The flag is set before the thread starts so that run's loop does not exit at once.
        mWorkerRunning = true;
		
		mWorker = new Thread(this, getClass().getName());
		mWorker.start();
	}

	public void setCacheStats(CacheStats stats) {
		mStats = stats;
	}


	public void close() {
		// Clearing the flag and interrupting wakes the worker out of wait so its loop ends; join
		// waits for that before the queue is dropped.
		if (mWorker != null && mWorker.isAlive()) {
            mWorkerRunning = false;
			mWorker.interrupt();
			try {
				mWorker.join();
			} catch (InterruptedException e) {
			}
			mWorker = null;
		}
		mQueue.clear();
	}
	
	public void load(PhotoView v) {
		if (mCache.getMemoryCache() != null) {
            Bitmap bitmap = mCache.getMemoryCache().get(v.getThumbnailId());
            if (bitmap != null) {
                v.updateBitmap(bitmap, v.getThumbnailId(), false);
                if (mStats != null)
                    mStats.update();

                return;
            }
		}
		
		synchronized (mQueue) {
			// Removing before adding keeps one entry per view and moves a repeated request to the
			// tail, behind views requested earlier; notify wakes the worker if it is waiting on an
			// empty queue.
			mQueue.remove(v);
			mQueue.add(v);
			mQueue.notify();
		}
		
        stopAnimation(v);
	}
	
	public void clear() {
		synchronized (mQueue) {
			mQueue.clear();
		}
		// The interrupt only breaks a wait; run catches it and keeps looping while the running
		// flag is set.
		mWorker.interrupt();
	}

    private void onImageLoaded(final PhotoView v, final Bitmap bitmap, final String thumbnailId, final boolean fromCache) {
		mHandler.post(new Runnable() {
            @Override
            public void run() {
                stopAnimation(v);
                // Runs on the Handler's thread. The last argument is true only for freshly
                // downloaded images, and on error both the bitmap and the id are null.
                v.updateBitmap(bitmap, thumbnailId, !fromCache);
                if (mStats != null) {
                    mStats.update();
                }
            }
        });
    }

    protected void stopAnimation(PhotoView v) {
    }

	@Override
	public boolean isCached(Object token, String key, long version) {
        Bitmap bitmap = mCache.getBitmap(key, version);
        if (bitmap != null) {
            onImageLoaded((PhotoView)token, bitmap, key, true);
            return true;

        } else {
            return false;
        }
	}

	@Override
	public void onDownloadReady(Object token, InputStream is, String key, long version) {
        PhotoView v = (PhotoView) token;
        // putBitmap stores the stream under key and version, given the view's photo size, and
        // returns the bitmap handed to the view.
        Bitmap bitmap = mCache.putBitmap(key, version, is, v.getPhotoWidth(), v.getPhotoHeight());
        onImageLoaded(v, bitmap, key, false);
	}

	@Override
	public void onDownloadError(Object token, Exception e) {
		PhotoView v = (PhotoView)token;
	    android.util.Log.w("ImageLoader", "Error loading " + v.getUrl() + ": " + e.getMessage());

        onImageLoaded(v, null, null, false);
	}
	
	@Override
	public void run() {
		while(mWorkerRunning) {
			try {
				PhotoView v;
				synchronized (mQueue) {
					// We eventually block on the queue
					while ((v = mQueue.poll()) == null) {
						mQueue.wait();
					}
				}
				
				String key = v.getThumbnailId();
				long version = v.getTimestamp();

                Bitmap bitmap = mCache.getBitmap(key, version);
                if (bitmap == null) {
                    mDownloader.downloadVisibleItem(v, v.getUrl(), key, version, this);

                } else {
                    onImageLoaded(v, bitmap, key, true);
                }

			} catch (InterruptedException e) {
			}
		}
	}
}
