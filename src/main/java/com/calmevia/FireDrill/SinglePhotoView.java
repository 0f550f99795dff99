package com.calmevia.FireDrill;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.nineoldandroids.animation.ValueAnimator;

/**
 * Photo browsing UI that supports pans and scaling a photo.
 */
public class SinglePhotoView extends PhotoView implements
        ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnDoubleTapListener {

    public static final String TAG = "PhotoView";

    /** Current scale factor */
    private float mScale = 1.0f;

    /** Animation object when PhotoView needs to animate some property */
    private ValueAnimator mAnimator = null;

    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    /**
     * Zoom and pan applied on top of the fitted image bounds, made only of a scale and a
     * translation. mScale mirrors its scale factor.
     */
    private Matrix mTransform = new Matrix();

    /** Region where the background bitmap is drawn */
    private final RectF mImageRect = new RectF();

    /** Temporary rect if intersection/animation values need to be calculated */
    private final RectF mTempRect = new RectF();

    /** Clipping rectangle for the tile */
    private RectF mClipRect = new RectF();

    private Paint mClearPaint = new Paint();

    /**
     * A value of -1 means no drag origin is known yet.
     */
    private float mPreviousMotionX = -1f;
    private float mPreviousMotionY = -1f;

    public SinglePhotoView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
        mGestureDetector.setOnDoubleTapListener(this);

        // Alpha 0 with SRC mode overwrites pixels with transparent rather than blending.
        mClearPaint.setARGB(0, 0, 0, 0);
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        mClearPaint.setStyle(Paint.Style.FILL);
    }

    public SinglePhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SinglePhotoView(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        // The view always takes the full offered size, whatever the photo's size.
        setMeasuredDimension(parentWidth, parentHeight);
    }

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        ImageView.ScaleType old = getScaleType();
        super.setScaleType(scaleType);

        // The image needs to be redrawn if we change the scale type.
        if (old != scaleType) {
            Drawable d = getDrawable();
            // Setting null and then the same drawable forces ImageView to rebuild its draw matrix
            // for the new scale type.
            setImageDrawable(null);
            setImageDrawable(d);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            computeImageRect();
        }
    }

    /**
     * Fits the photo inside the view without enlarging it. A 4000x3000 photo in a 1000x1000 view
     * gives a ratio of 0.25 and a 1000x750 rect at top 125. A 400x300 photo keeps its size and
     * sits at (300, 350).
     */
    private void computeImageRect() {
        int width = getPhotoWidth();
        int height = getPhotoHeight();

        // In case someone called this before the images actually loaded
        if (width == 0 || height == 0) {
            mImageRect.left = 0;
            mImageRect.right = 0;
            mImageRect.top = 0;
            mImageRect.bottom = 0;
            return;
        }

        int parentWidth = getWidth();
        int parentHeight = getHeight();
        float ratioX = (float) parentWidth / width;
        float ratioY = (float) parentHeight / height;

        float ratio = Math.min(ratioX, ratioY);

        if (ratio > 1) {
            setScaleType(ImageView.ScaleType.CENTER);
        } else {
            setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // Scale to fit
        ratio = Math.min(ratio, 1);

        // Save everything we need to restore in order to map the
        // old transformed results to new transformed results
        mTransform.mapRect(mTempRect, mImageRect);

        float oldWidth = mImageRect.width();
        float oldHeight = mImageRect.height();
        float oldCenterX = mImageRect.centerX();
        float oldCenterY = mImageRect.centerY();

        // Compute the new image bounds
        mImageRect.left = (parentWidth - width * ratio) / 2f;
        mImageRect.top = (parentHeight - height * ratio) / 2f;
        mImageRect.right = (parentWidth + width * ratio) / 2f;
        mImageRect.bottom = (parentHeight + height * ratio) / 2f;

        // If the scale is still 1, we don't want to trigger a transform
        // correction.  On the other hand, if there's no previous size
        // information to use, we can't correct either.
        if (mScale == 1 || oldWidth == 0 || oldHeight == 0) {
            return;
        }

        // When the image size changes, we want to horizontally and vertically
        // center the thumbnail so that it looks *approximately* in the same
        // place as it was before, in the relative position of the given image
        // within the original scaled down dataset.
        mScale *= (oldWidth / mImageRect.width());

        mTransform.setScale(mScale, mScale);

        // After we scale, recenter the image
        float oX = oldCenterX - mTempRect.left;
        float oY = oldCenterY - mTempRect.top;

        // Get the new thumbnail center
        mTransform.mapRect(mTempRect, mImageRect);

        float nX = mImageRect.centerX() - mTempRect.left;
        float nY = mImageRect.centerY() - mTempRect.top;

        mTransform.postTranslate(nX - oX, nY - oY);

        invalidate();

        recenterImage();
    }

    @Override
    public void draw(Canvas canvas) {
        // Clear the background
        canvas.save();
        canvas.drawPaint(mClearPaint);
        // Clip the region that we're drawing
        mTransform.mapRect(mClipRect, mImageRect);
        canvas.clipRect(mClipRect);
        canvas.concat(mTransform);
        super.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a bitmap, touches go to the parent so the pager can still swipe.
        if (!mHasBitmap) {
            return false;
        }

        boolean didMove = false;
        boolean gestureEventInProgress = mGestureDetector.onTouchEvent(event);

        mScaleGestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPreviousMotionX = event.getX();
                mPreviousMotionY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                mPreviousMotionX = -1;
                mPreviousMotionY = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning needs one pointer, a zoom other than 1, and a known previous point.
                if (event.getPointerCount() == 1 && mScale != 1.0f && mPreviousMotionX >= 0) {
                    float dX = event.getX() - mPreviousMotionX;
                    float dY = event.getY() - mPreviousMotionY;

                    // handleMotionEvent is true only when a horizontal pan happened, so at a
                    // horizontal edge the pager is allowed to take the swipe.
                    if (gestureEventInProgress || handleMotionEvent(-dX, -dY)) {
                        didMove = true;
                        // can't use old values if translation has occurred
                        mPreviousMotionX = event.getX();
                        mPreviousMotionY = event.getY();
                    } else {
                        // have bounded -- reset on new delta
                        mPreviousMotionX = event.getX();
                        mPreviousMotionY = event.getY();
                    }
                } else {
                    mPreviousMotionX = event.getX();
                    mPreviousMotionY = event.getY();
                }
            }

        // While zooming, panning or a gesture is in progress, the pager must not intercept the
        // touch.
        if (gestureEventInProgress || didMove || mScaleGestureDetector.isInProgress()) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Always consume the touch event this class cares about
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float newScale = mScale * detector.getScaleFactor();

        // Keep the scale within bounds, but allow moving back toward them
        if ((newScale > .8f || mScale <= .8f && newScale > mScale)
                && (newScale < 5f || mScale >= 5f && newScale < mScale)) {
            mScale = newScale;
            mTransform.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                    detector.getFocusX(), detector.getFocusY());
            invalidate();
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Stop any running scale animation
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }

        return true;
    }

    private void animateToScale(final float scale, final float translationX,
            final float translationY) {

        // Mapping the origin through a scale-and-translate matrix yields its current translation.
        final float[] currentTranslation = { 0, 0 };
        mTransform.mapPoints(currentTranslation);
        final float currentScale = mScale;

        if (mAnimator != null) {
            mAnimator.cancel();
        }

        mAnimator = new ValueAnimator();
        mAnimator.setFloatValues(0f, 1f);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();

                // This interpolates linearly: from 1 to 3, the halfway value gives 2.
                mScale = scale * value + currentScale * (1 - value);
                mTransform.setScale(mScale, mScale);

                // Instead of translating from the thumbnail's origin, translate from
                // our current translation offset to correct by the new translation
                mTransform.postTranslate(currentTranslation[0] * (1f - value) +
                        translationX * value,
                        currentTranslation[1] * (1f - value) + translationY * value);
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Don't allow the scale to fall beneath 1
        recenterImage();
    }

    /**
     * Animates to a scale of at least 1. An axis that fits in the view is centered, and one that
     * overflows is pushed back so no gap shows at its edges.
     */
    private void recenterImage() {
        float[] currentTranslation = { 0, 0 };
        mTransform.mapPoints(currentTranslation);

        float finalScale = Math.max(mScale, 1);

        // Scale the image
        Matrix m = new Matrix();
        m.postScale(finalScale, finalScale);

        RectF newRect = new RectF();
        m.mapRect(newRect, mImageRect);

        RectF rect = new RectF();
        mTransform.mapRect(rect, mImageRect);

        float finalTranslationX, finalTranslationY;

        if (newRect.width() <= getWidth()) {
            // For example, with mImageRect from 100 to 900 in a 1000-wide view at scale 1, (1000 -
            // 800) / 2 - 100 = 0.
            finalTranslationX = (getWidth() - newRect.width()) / 2f - newRect.left;
        } else {
            finalTranslationX = currentTranslation[0];

            // Don't allow the X scroll to push it beyond either of its bounds
            if (rect.left > 0) {
                finalTranslationX -= rect.left;
            }
            if (rect.right < getWidth()) {
                finalTranslationX += getWidth() - rect.right;
            }
        }

        if (newRect.height() <= getHeight()) {
            finalTranslationY = (getHeight() - newRect.height()) / 2f - newRect.top;
        } else {
            finalTranslationY = currentTranslation[1];

            // Don't allow the Y scroll to push it beyond either of its bounds
            if (rect.top > 0) {
                finalTranslationY -= rect.top;
            }
            if (rect.bottom < getHeight()) {
                finalTranslationY += getHeight() - rect.bottom;
            }
        }

        animateToScale(finalScale, finalTranslationX, finalTranslationY);
    }

    /**
     * Clamps the pan so the image edges never come inside the view. A rect.left of -50 with deltaX
     * -80 is cut to -50, landing the left edge exactly at 0.
     */
    private boolean handleMotionEvent(float deltaX, float deltaY) {
        boolean ret = false;

        RectF rect = new RectF();
        mTransform.mapRect(rect, mImageRect);

        if (mScale != 1) {
            if (rect.width() <= getWidth()) {
                deltaX = 0;
            } else if (rect.left - deltaX > 0) {
                deltaX = rect.left;
            } else if (rect.right - deltaX < getWidth()) {
                deltaX = rect.right - getWidth();
            }

            if (rect.height() <= getHeight()) {
                deltaY = 0;
            } else if (rect.top - deltaY > 0) {
                deltaY = rect.top;
            } else if (rect.bottom - deltaY < getHeight()) {
                deltaY = rect.bottom - getHeight();
            }

            if (deltaX != 0 || deltaY != 0) {
                mTransform.postTranslate(-deltaX, -deltaY);
                invalidate();
            }

            // Only horizontal movement counts, so vertical-only pans at a horizontal edge still
            // let the pager swipe.
            if (deltaX != 0) {
                ret = true;
            } else {
                ret = false;
            }
        }

        return ret;
    }

    public void resetTransform() {
        animateToScale(1.0f, 0, 0);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Below 3x, the image zooms to 3x around the tapped point. Otherwise it resets to 1.
        if (mScale < 3.0f) {
            // Need to calculate desired translations to put the point being doubletapped
            // in the center of its bounds

            Matrix m = new Matrix();
            // Scaling by 3 around (x, y) moves the origin to (-2x, -2y). A tap at (100, 200) gives
            // (-200, -400), keeping the tapped point fixed.
            m.setScale(3.0f, 3.0f, e.getX(), e.getY());

            float[] points = { 0, 0 };
            m.mapPoints(points);

            animateToScale(3f, points[0], points[1]);
        } else {
            resetTransform();
        }

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    synchronized public void reset(String sourceName, String photoId, long timestamp, String url, int width, int height) {
        int currentWidth = getPhotoWidth();
        int currentHeight = getPhotoHeight();

        super.reset(sourceName, photoId, timestamp, url, width, height);

        // The image rect is recomputed only when the photo's dimensions change.
        if (currentWidth != getPhotoWidth() || currentHeight != getPhotoHeight()) {
            computeImageRect();
        }
    }
}
