/*
 * Provides a ViewPager that also serves as a PhotoContainer, exposing one PlaceholderAnimator
 * whose two colors come from PhotoContainer styleable attributes.
 */
package com.calmevia.FireDrill;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class SinglePhotoViewPager extends ViewPager implements PhotoContainer {
    private final PhotoContainer.PlaceholderAnimator mPlaceholderAnimator;

    public SinglePhotoViewPager(Context ctx) {
        this(ctx, null, 0);
    }

    public SinglePhotoViewPager(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public SinglePhotoViewPager(Context ctx, AttributeSet attrs, int style) {
        // The style argument is not passed to ViewPager; it is used only when reading the
        // placeholder attributes below.
        super(ctx, attrs);

        TypedArray styled = ctx.obtainStyledAttributes(attrs, R.styleable.PhotoContainer,
                style, 0);
        // An unset color attribute falls back to 0.
        int startColor = styled.getColor(R.styleable.PhotoContainer_placeholderColor1, 0);
        int endColor = styled.getColor(R.styleable.PhotoContainer_placeholderColor2, 0);
        styled.recycle();
        mPlaceholderAnimator = new PhotoContainer.PlaceholderAnimator(startColor, endColor);
    }

    @Override
    public PhotoContainer.PlaceholderAnimator getPlaceholderAnimator() {
        return mPlaceholderAnimator;
    }
}
