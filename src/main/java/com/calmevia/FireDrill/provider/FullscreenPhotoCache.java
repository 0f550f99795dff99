/*
 * Keeps decoded photos sized for one fixed target width and height, on top of ImageCache's memory
 * and file storage. Incoming images are decoded with a subsampling factor, shrunk to fit the
 * target in either orientation, and stored as JPEG; reads use the inherited getBitmap.
 */
package com.calmevia.FireDrill.provider;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.InputStream;

public class FullscreenPhotoCache extends ImageCache {
    private final int mWidth;
    private final int mHeight;

    public FullscreenPhotoCache(SQLiteDatabase db, String rootPath, int width, int height) {
        // The cache name and the directory both carry the size, so 1280x800 gives
        // "fullscreen_cache_1280x800" under rootPath + "/fullscreen-1280x800", and caches for
        // different sizes keep separate entries.
        super(db, "fullscreen_cache_" + width + "x" + height, rootPath + "/fullscreen-" + width + "x" + height);
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public Bitmap putBitmap(String key, long lastModified, InputStream inputStream, int width, int height) {
        // The sample size goes on this decode's own options: getBitmap decodes with the shared
        // ones on other threads meanwhile, and reads the cached file at full size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = mBitmapOptions.inDither;
        options.inScaled = mBitmapOptions.inScaled;
        options.inPreferredConfig = mBitmapOptions.inPreferredConfig;
        // Derived from the target size and the source width and height the caller reports, before
        // any pixels are read.
        options.inSampleSize = Utils.computeSampleSize(mWidth, mHeight, width, height);
        Bitmap bitmap = null;
        try {
            bitmap = Utils.decodeBitmap(inputStream, options);
            if (bitmap != null) {
                bitmap = scaleBitmap(bitmap);
                putBitmap(key, lastModified, bitmap);
            }
        } catch (OutOfMemoryError e) {
            bitmap = null;
        }

        return bitmap;
    }

    private Bitmap scaleBitmap(Bitmap bitmap) {
        int inWidth = bitmap.getWidth();
        int inHeight = bitmap.getHeight();
        int outWidth = inWidth;
        int outHeight = inHeight;

        // Fit ratio for the target as given and for the target rotated by 90 degrees
        float r1 = Math.min((float)mWidth / inWidth, (float)mHeight / inHeight);
        float r2 = Math.min((float)mHeight / inWidth, (float)mWidth / inHeight);

        // The larger ratio wins, so the image fits whichever orientation keeps it bigger, but it
        // is never enlarged. For 2000x1500 into 1280x800, r1 = min(0.64, 0.533) = 0.533 and r2 =
        // min(0.4, 0.853) = 0.4, so the result is about 1067x800.
        float targetRatio = Math.min(Math.max(r1, r2), 1.0f);

        Matrix matrix = new Matrix();
        matrix.setScale(targetRatio, targetRatio);

        // outWidth and outHeight equal the input size, so the whole image is kept and the matrix
        // only scales, with filtering on.
        return Bitmap.createBitmap(bitmap,
                (inWidth - outWidth) / 2, (inHeight - outHeight) / 2,
                outWidth, outHeight,
                matrix, true);
    }
}
