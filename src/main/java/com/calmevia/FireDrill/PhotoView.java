/*
 * Shows one photo's bitmap and, until that bitmap arrives, can paint a pulsing placeholder colour
 * taken from the nearest PhotoContainer ancestor. reset records which photo the view stands for,
 * and updateBitmap applies a bitmap only when its id matches, so loads for a photo the view no
 * longer shows are dropped. updatePulsing runs again whenever the bitmap, the pulsing flag or the
 * window attachment changes. It keeps a single update listener registered with the shared animator
 * only while a placeholder should show, and removes it otherwise.
 */
package com.calmevia.FireDrill;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.nineoldandroids.animation.ValueAnimator;

public class PhotoView extends ImageView {
    private String mSourceName;
    private String mPhotoId;
    private long mTimestamp;
    private String mUrl;
    private int mWidth;
    private int mHeight;
    /**
     * True only while a non-null bitmap is set. It controls both what onDraw paints and whether
     * the view pulses.
     */
    protected boolean mHasBitmap = false;
    /**
     * Non-null exactly while this view is registered with the shared animator. startPulsing and
     * stopPulsing check it so they never add or remove twice.
     */
    private ValueAnimator.AnimatorUpdateListener mAnimationUpdateListener = null;
    /**
     * Read from the showPlaceholder XML attribute and false by default, in which case no
     * placeholder is drawn or animated.
     */
    private boolean mShowPlaceholder = false;
    private PhotoContainer.PlaceholderAnimator mPlaceholderAnimation = null;
    private boolean mPulsingEnabled = true;

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PhotoView,
                defStyle, 0);
        mShowPlaceholder = a.getBoolean(R.styleable.PhotoView_showPlaceholder,
                false);
        a.recycle();
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Synchronized on the same monitor as the getters, so a reader on another thread sees either
     * all old or all new values.
     */
    public synchronized void reset(String source, String photoId, long timestamp, String url, int width, int height) {
        mSourceName = source;
        mPhotoId = photoId;
        mTimestamp = timestamp;
        mUrl = url;
        mWidth = width;
        mHeight = height;
    }

    public void enablePulsing(boolean enabled) {
        if (mPulsingEnabled != enabled) {
            mPulsingEnabled = enabled;
            updatePulsing();
        }
    }
    
    public synchronized String getSourceName() {
        return mSourceName;
    }

    public synchronized String getPhotoId() {
        return mPhotoId;
    }

    public synchronized String getThumbnailId() {
        // The same ID is used for image and thumbnail.
        return mPhotoId;
    }

    public synchronized long getTimestamp() {
        return mTimestamp;
    }

    public synchronized String getUrl() {
        return mUrl;
    }

    public synchronized int getPhotoWidth() {
        return mWidth;
    }

    public synchronized int getPhotoHeight() {
        return mHeight;
    }

    /**
     * Ignores a bitmap for any other photo id, such as one requested before reset moved this view
     * to a new photo. The fade-in plays only for a real bitmap and only when no other animation is
     * running.
     */
    public void updateBitmap(Bitmap bitmap, String photoId, boolean animate) {
        if (mPhotoId.equals(photoId)) {
            setImageBitmap(bitmap);
            if (bitmap != null && animate && getAnimation() == null) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha);
                startAnimation(animation);
            }
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // Passing null makes the placeholder show again and restarts pulsing.
        mHasBitmap = bitmap != null;
        updatePulsing();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // The placeholder fills the whole canvas with the animator's current colour instead of
        // drawing the image.
        if (!mHasBitmap && mShowPlaceholder && mPlaceholderAnimation != null) {
            int color = (Integer) mPlaceholderAnimation.getAnimatedValue();
            canvas.drawColor(color);
        } else {
            super.onDraw(canvas);
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        // Walks up the parents to the nearest PhotoContainer. If none is found, the animator stays
        // null and nothing pulses.
        while (parent != null) {
            if (parent instanceof PhotoContainer) {
                mPlaceholderAnimation = ((PhotoContainer) parent).getPlaceholderAnimator();
                break;
            }
            parent = parent.getParent();
        }
        updatePulsing();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before dropping the reference, so the shared animator's listener count stays
        // correct and the animator can end.
        stopPulsing();
        mPlaceholderAnimation = null;
        super.onDetachedFromWindow();
    }
    
    private void updatePulsing() {
        // All four conditions must hold to pulse; if any one fails, the listener is removed.
        if (mPulsingEnabled && !mHasBitmap && mShowPlaceholder && mPlaceholderAnimation != null) {
            startPulsing();
        } else {
            stopPulsing();
        }
    }
    
    private void startPulsing() {
        if (mAnimationUpdateListener == null) {
            mAnimationUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame only triggers a redraw, and onDraw then reads the current colour
                    // itself.
                    invalidate();
                }
            };
            mPlaceholderAnimation.addUpdateListener(mAnimationUpdateListener);
        }
    }
    
    private void stopPulsing() {
        if (mAnimationUpdateListener != null) {
            mPlaceholderAnimation.removeUpdateListener(mAnimationUpdateListener);
            mAnimationUpdateListener = null;
        }
    }
}
