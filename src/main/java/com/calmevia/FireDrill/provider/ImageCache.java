/*
 * Stores bitmaps under string keys in two layers: an optional in-memory LRU cache and compressed
 * files registered through DBCache. Reads check memory first, then decode the file matching key
 * and lastModified, copying the result into memory if it fits. Writes decode an input stream, put
 * the bitmap in memory, compress it to a temporary file and register that file. Decoding uses
 * shared RGB_565 options, and deletes clear memory before disk.
 */
package com.calmevia.FireDrill.provider;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageCache extends DBCache implements BitmapCache {
    private static final String TAG = "ImageCache";

    /**
     * Null until enableMemoryCache is called, and every use checks for that.
     */
    protected LruCache<String, Bitmap> mMemoryCache;
    protected int mMaxMemoryCacheItemSize;
    /**
     * Shared by the decodes in this class. RGB_565 takes two bytes per pixel, which matches
     * getBytesPerPixel.
     */
    protected final BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();

    public ImageCache(SQLiteDatabase db, String rootPath) {
        this(db, "image_cache", rootPath + "/images");
    }

    protected ImageCache(SQLiteDatabase db, String name, String tmpPath) {
        super(db, name, tmpPath);

        mBitmapOptions.inDither = true;
        mBitmapOptions.inScaled = false;
        mBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    protected int getBytesPerPixel() {
        return 2;
    }

    /**
     * Both limits are in bytes, since sizeOf returns the bitmap's byte count, and a bitmap larger
     * than maxItemSize is never kept in memory. Calling this again replaces the cache along with
     * its contents.
     */
    public LruCache<String, Bitmap> enableMemoryCache(int maxSize, int maxItemSize) {
        mMaxMemoryCacheItemSize = maxItemSize;
        mMemoryCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return getBitmapSize(value);
            }
        };

        return mMemoryCache;
    }

    public LruCache<String, Bitmap> getMemoryCache() {
        return mMemoryCache;
    }

    @Override
    public void delete(final String key) {
        // Memory is cleared first so that a later getBitmap cannot return a copy whose file is
        // gone.
        if (mMemoryCache != null) {
            mMemoryCache.remove(key);
        }
        super.delete(key);
    }

    @Override
    public void deleteAll() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
        super.deleteAll();
    }

    @Override
    public Bitmap getBitmap(String key, long lastModified) {
        Bitmap bitmap = null;
        if (mMemoryCache != null) {
            bitmap = mMemoryCache.get(key);
            if (bitmap != null) {
                return bitmap;
            }
        }

        File cacheFile = getFileByKey(key, lastModified);
        // A null file means there is no entry for this key and lastModified.
        if (cacheFile == null) {
            return null;
        }

        try {
            InputStream in = new BufferedInputStream(new FileInputStream(cacheFile), 16 * 1024);
            bitmap = Utils.decodeBitmap(in, mBitmapOptions);
            // An entry that appeared in memory in the meantime is left as it is rather than
            // replaced.
            if (bitmap != null && mMemoryCache != null && mMemoryCache.get(key) == null
                    && getBitmapSize(bitmap) <= mMaxMemoryCacheItemSize) {
                mMemoryCache.put(key, bitmap);
            }
        } catch (FileNotFoundException e) {
            // bitmap is null here
        } catch (IOException e) {
            // bitmap is null here
        } catch (OutOfMemoryError e) {
            bitmap = null;
            Log.w(TAG, "Can not load bitmap from cache: out of memory");
        }

        return bitmap;
    }

    @Override
    public Bitmap putBitmap(String key, long lastModified, InputStream inputStream, int width, int height) {
        Bitmap bitmap = null;
        try {
            bitmap = Utils.decodeBitmap(inputStream, mBitmapOptions);
            // The decode above fills in outMimeType, so PNG input stays PNG and everything else
            // goes the JPEG path. A failed decode passes null, which the helper ignores.
            if (TextUtils.equals(mBitmapOptions.outMimeType, "image/png")) {
                putBitmap(key, lastModified, bitmap, CompressFormat.PNG, false);
            } else {
                putBitmap(key, lastModified, bitmap, CompressFormat.JPEG, false);
            }
        } catch (OutOfMemoryError e) {
            bitmap = null;
            Log.w(TAG, "Can not save bitmap to cache: out of memory");
        }

        return bitmap;
    }

    protected void putBitmap(String key, long lastModified, Bitmap bitmap) {
        putBitmap(key, lastModified, bitmap, CompressFormat.JPEG, false);
    }

    protected void putBitmap(String key, long lastModified, Bitmap bitmap, CompressFormat compressFormat,
            boolean skipMemoryCache) {
        if (bitmap == null) {
            return;
        }

        // skipMemoryCache lets a caller write only the file. Otherwise an oversized or already
        // present bitmap is also kept out of memory.
        if (mMemoryCache != null && !skipMemoryCache && mMemoryCache.get(key) == null
                && getBitmapSize(bitmap) <= mMaxMemoryCacheItemSize) {
            mMemoryCache.put(key, bitmap);
        }

        boolean compressed = false;
        File tmpFile = null;
        OutputStream out = null;
        try {
            tmpFile = getTempFile();
            out = new BufferedOutputStream(new FileOutputStream(tmpFile));
            // Quality 80 applies to JPEG, while PNG is lossless and ignores it.
            compressed = bitmap.compress(compressFormat, 80, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
        }

        // The file is registered only when compression succeeded; otherwise it is deleted.
        if (compressed) {
            put(key, lastModified, tmpFile);
        } else if (tmpFile != null) {
            tmpFile.delete();
        }
    }

    @SuppressLint("NewApi")
    protected static int getBitmapSize(Bitmap bitmap) {
        // Both branches count bytes. For example, 1067x800 in RGB_565 by getByteCount is
        // 1067*800*2 = 1,707,200.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        } else {
            // Pre HC-MR1
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }
}
