/*
 * Keeps album cover bitmaps at one fixed target size, over an ImageCache whose table and directory
 * are named after that size.
 */
package com.calmevia.FireDrill.provider;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.io.InputStream;

public class AlbumCoverCache extends ImageCache {
    private final int mWidth;
    private final int mHeight;

    /**
     * For 512x384 the table is albums_cache_512x384 and files go under prefix/albums-512x384, so
     * caches of different sizes never share entries.
     */
    public AlbumCoverCache(SQLiteDatabase db, String prefix, int width, int height) {
        super(db,
              "albums_cache_" + width + "x" + height,
              prefix + "/albums-" + width + "x" + height);

        mWidth = width;
        mHeight = height;
    }

    @Override
    public Bitmap putBitmap(String key, long generation, InputStream s, int width, int height) {
        Bitmap b = Utils.loadAlbumCoverBitmap(s, width, height, mWidth, mHeight);
        putBitmap(key, generation, b);
        return b;
    }

    public LruCache<String,Bitmap> enableMemoryCache(int maxSize) {
        // Each entry is costed as one full target-size bitmap, e.g. 512x384 at 4 bytes per pixel
        // is 786,432 bytes.
        return super.enableMemoryCache(maxSize, mWidth * mHeight * getBytesPerPixel());
    }

}
