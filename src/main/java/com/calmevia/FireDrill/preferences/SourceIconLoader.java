/*
 * Gives the icon bitmap for a source type; SourcePreference calls it from a background task.
 */
package com.calmevia.FireDrill.preferences;

import android.graphics.Bitmap;

public interface SourceIconLoader {
    
    public Bitmap getSourceIcon(String sourceType);
}
