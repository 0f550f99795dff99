/*
 * Decodes image streams into fixed-size RGB_565 thumbnails and album covers. The loaders pick a
 * sample size from the declared source size, and decode through a filter whose read errors cause
 * the result to be dropped. They then either crop the middle of the image to the target aspect
 * ratio or draw a small image centered on white. An OutOfMemoryError during loading is logged and
 * yields null.
 */
package com.calmevia.FireDrill.provider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.InputStream;

public class Utils {
	public static final String TAG = "Utils";
	
	public static final int UNCONSTRAINED = -1;
	
    /**
     * Uses the smaller of the two ratios so that, after subsampling, both decoded dimensions stay
     * at least the target size.
     */
    public static int computeSampleSize(int targetWidth, int targetHeight, int width, int height) {
    	final float scale = Math.min((float) width / targetWidth, (float) height / targetHeight);
    	 
    	// Example: source 450x800, target 100x100 gives scale 4.5, floor 4; the loop doubles 1, 2,
    	// 4, 8 and stops at 8, so the result is 4. Ratios above 8 round down to a multiple of 8,
    	// so 20 gives 16. A ratio below 1 gives 0, which the decoder treats like 1.
    	int sampleSize = (int) Math.floor(scale);
    	if (sampleSize <= 8) {
    		int roundedSize = 1;
    		while (roundedSize <= sampleSize) {
    			roundedSize <<= 1;
    		}
    		sampleSize = roundedSize >> 1;
    	} else {
    		sampleSize = (sampleSize / 8) * 8;
    	}
    	
    	return sampleSize;
    }
    
    private static Bitmap cropThumbnail(Bitmap src, int width, int height) {
        final int srcWidth = src.getWidth(), srcHeight = src.getHeight();
        
        // Focus on center
        final int focusX = srcWidth / 2, focusY = srcHeight / 2;
        
        final int targetWidth, targetHeight;
        final int x, y;
        
        // Compares aspect ratios by cross-multiplying. Example: source 400x200, target 100x100
        // gives 20000 < 40000, so the target is relatively narrower. A 200x200 region is cut with
        // x = min(200 - 100, 400 - 200) = 100, which is the centered middle square.
        if (width * srcHeight < height * srcWidth) {
        	targetWidth = width * srcHeight / height;
        	targetHeight = srcHeight;
        	
        	x = Math.max(0, Math.min(focusX - targetWidth / 2, srcWidth - targetWidth));
        	y = 0;
        } else {
        	targetWidth = srcWidth;
        	targetHeight = height * srcWidth / width;
            
        	x = 0;
        	y = Math.max(0, Math.min(focusY - targetHeight / 2, srcHeight - targetHeight));
        }
        
        // Draw the image onto a memory-backed canvas.
        final Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        
        final Canvas canvas = new Canvas(dst);
        final Paint paint = new Paint();

        paint.setDither(true);
        paint.setFilterBitmap(true);

        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(src, 
        	new Rect(x, y, x + targetWidth, y + targetHeight),
        	new Rect(0, 0, width, height), 
        	paint);
                
        return dst;
    }
    
    private static Bitmap centerThumbnail(Bitmap src, int width, int height) {
        final int srcWidth = src.getWidth(), srcHeight = src.getHeight();
        // The source is drawn unscaled at the center; any area it does not cover keeps the white
        // fill.
        final int x = width / 2 - srcWidth / 2, y = height / 2 - srcHeight / 2;
        
        // Draw the image onto a memory-backed canvas.
        final Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        
        final Canvas canvas = new Canvas(dst);
        final Paint paint = new Paint();

        paint.setDither(true);
        paint.setFilterBitmap(true);

        canvas.drawColor(Color.WHITE);
        
        canvas.drawBitmap(src, null, new Rect(x, y, x + srcWidth, y + srcHeight), paint);
                
        return dst;    	
    }
    
    public static Bitmap loadThumbnailBitmap(final InputStream is, final int srcWidth, final int srcHeight,
        final int targetWidth, final int targetHeight) {
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        options.inJustDecodeBounds = false;
        // The sample size is computed from the caller's declared source size, not from the stream,
        // so wrong dimensions give a wrong subsample.
        options.inSampleSize = computeSampleSize(targetWidth, targetHeight, srcWidth, srcHeight);
        
        Bitmap thumb = null;
        try {
        	Bitmap bitmap = decodeBitmap(is, options);
        	
        	if (bitmap != null) {
    			// Images that fit within the target are framed rather than enlarged; larger ones
    			// are cropped to fill it.
    			if (srcWidth <= targetWidth && srcHeight <= targetHeight) {
    				// No need to crop, just center
    				thumb = centerThumbnail(bitmap, targetWidth, targetHeight);
    			} else {
    				thumb = cropThumbnail(bitmap, targetWidth, targetHeight);
    			}
    			
    			// The decoded source is no longer needed once drawn into the new bitmap, so its
    			// pixel memory is released right away.
    			bitmap.recycle();
    		}
        } catch (OutOfMemoryError e) {
        	Log.w(TAG, "OutOfMemoryError while decoding thumbnail");
        }
        
        return thumb;
    }
    
    public static Bitmap loadAlbumCoverBitmap(final InputStream is, final int srcWidth, final int srcHeight,
            final int targetWidth, final int targetHeight) {
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            options.inJustDecodeBounds = false;
            options.inSampleSize = computeSampleSize(targetWidth, targetHeight, srcWidth, srcHeight);
            
            Bitmap thumb = null;
            try {
            	Bitmap bitmap = decodeBitmap(is, options);
            	
            	if (bitmap != null) {
        			// Covers are always cropped to fill the target, so a source smaller than the
        			// target is scaled up.
        			thumb = cropThumbnail(bitmap, targetWidth, targetHeight);
        			bitmap.recycle();
        		}
            } catch (OutOfMemoryError e) {
            	Log.w(TAG, "OutOfMemoryError while decoding Album cover");
            }
            
            return thumb;
        }
    
    public static Bitmap decodeBitmap(InputStream is, BitmapFactory.Options options) {
    	BitmapDecoderFilter filter = new BitmapDecoderFilter(is);
    	Bitmap bitmap = BitmapFactory.decodeStream(filter, null, options);
    	// When the wrapping filter reports a read error, any decoded bitmap is recycled and null
    	// is returned instead.
    	if (filter.gotReadError() && bitmap != null) {
    		bitmap.recycle();
    		bitmap = null; 
    	}
    	
    	return bitmap;
    }
}
