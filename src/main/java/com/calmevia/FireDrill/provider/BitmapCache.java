/*
 * A Cache that also turns image streams into bitmaps stored by key and generation.
 */
package com.calmevia.FireDrill.provider;

import android.graphics.Bitmap;

import java.io.InputStream;

public interface BitmapCache extends Cache {
    Bitmap putBitmap(String key, long generation, InputStream s, int width, int height);

    Bitmap getBitmap(String key, long generation);
}
