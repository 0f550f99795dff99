/*
 * Keeps thumbnails scaled to one fixed size in an ImageCache whose name and directory both include
 * that size, for example thumbs_cache_285x285 and cacheDir/thumbs-285x285, so caches of different
 * sizes stay apart. Incoming streams are scaled by Utils.loadThumbnailBitmap and stored as JPEG.
 */
package com.calmevia.FireDrill.provider;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.io.InputStream;

public class ThumbnailCache extends ImageCache {

    private final int mWidth, mHeight;


    public ThumbnailCache(SQLiteDatabase db, String cacheDir, int thumbWidth, int thumbHeight) {
        super(db, "thumbs_cache_" + thumbWidth + "x" + thumbHeight,
                cacheDir + "/thumbs-" + thumbWidth + "x" + thumbHeight);
        mWidth = thumbWidth;
        mHeight = thumbHeight;
    }

    /*
     * (non-Javadoc)
     * @see com.calmevia.FireDrill.provider.ImageCache#putBitmap(java.lang.String, long, java.io.InputStream, int, int)
     */
    @Override
    public Bitmap putBitmap(String key, long ts, InputStream is, int width, int height) {
        return putBitmap(key, ts, is, width, height, false);
    }

    public Bitmap putBitmap(String key, long ts, InputStream is, int width, int height,
            boolean skipMemoryCache) {
        // Gets both the source size and the target size, and the scaled bitmap is also what the
        // caller gets back.
        Bitmap b = Utils.loadThumbnailBitmap(is, width, height, mWidth, mHeight);
        putBitmap(key, ts, b, Bitmap.CompressFormat.JPEG, skipMemoryCache);
        return b;
    }

    /**
     * Enable an in-memory cache for the Bitmap returned from getBitmap().
     */
    public LruCache<String, Bitmap> enableMemoryCache(int maxMemory) {
        // Estimates each entry as width times height times bytes per pixel, so a 100x100 thumbnail
        // at 4 bytes per pixel counts as 40000 bytes.
        return super.enableMemoryCache(maxMemory, mWidth * mHeight * getBytesPerPixel());
    }
}
