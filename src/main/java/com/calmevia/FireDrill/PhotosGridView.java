/*
 * Lays out photos in a grid that fits a set number of rows and columns into its bounds, and owns
 * the shared placeholder animator that its PhotoView children pulse with. The overridden setters
 * record spacing, columns and rows because onLayout works out each cell's size from them. When
 * that size changes, a ChunkyAdapter is told to reset its views, and getItemWidth and
 * getItemHeight report the new size. The adapter's loading is blocked while the grid measures, and
 * animateIn and animateOut fade the cells in a staggered order.
 */
package com.calmevia.FireDrill;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.GridLayoutAnimationController;
import android.view.animation.LayoutAnimationController;
import android.widget.GridView;
import android.widget.ListAdapter;

public class PhotosGridView extends GridView implements PhotoContainer {
    
    private int mNumRows;
    private int mNumColumns;
    private int mVerticalSpacing;
    private int mHorizontalSpacing;
    private int mItemWidth;
    private int mItemHeight;
    /**
     * Animates between the two placeholder colours from the PhotoContainer styleable attributes,
     * each of which defaults to 0.
     */
    private final PlaceholderAnimator mPlaceholderAnimator;

    public PhotosGridView(Context ctx) {
       this(ctx, null, 0);
    }

    public PhotosGridView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        // Both colours default to 0.
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.PhotoContainer);
        int startColor = a.getColor(R.styleable.PhotoContainer_placeholderColor1, 0);
        int endColor = a.getColor(R.styleable.PhotoContainer_placeholderColor2, 0);
        a.recycle();
        mPlaceholderAnimator = new PlaceholderAnimator(startColor, endColor);
    }

    public PhotosGridView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs);
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.PhotoContainer, defStyle, 0);
        int startColor = a.getColor(R.styleable.PhotoContainer_placeholderColor1, 0);
        int endColor = a.getColor(R.styleable.PhotoContainer_placeholderColor2, 0);
        a.recycle();
        mPlaceholderAnimator = new PlaceholderAnimator(startColor, endColor);
    }

    public void animateOut(Animation.AnimationListener listener) {
        animate(false, listener);
    }

    public void animateIn(Animation.AnimationListener listener) {
        animate(true, listener);
    }

    /**
     * Each cell fades over 300 ms. With a column delay of 0 and a row delay of 0.25, the cells in
     * a row start together and each row starts 75 ms after the one above it. Fill-after keeps the
     * final alpha, so a faded-out grid stays invisible until animateIn runs.
     */
    private void animate(boolean animateIn, Animation.AnimationListener listener) {
        Animation animation;
        if (animateIn) {
            animation = new AlphaAnimation(0.0f, 1.0f);
        } else {
            animation = new AlphaAnimation(1.0f, 0.0f);
        }
        animation.setFillAfter(true);
        animation.setDuration(300);
        LayoutAnimationController controller = new GridLayoutAnimationController(
                animation, 0.0f, 0.25f);
        setLayoutAnimation(controller);
        setLayoutAnimationListener(listener);
        startLayoutAnimation();
    }

    @Override
    public void setHorizontalSpacing(int horizontalSpacing) {
        mHorizontalSpacing = horizontalSpacing;
        super.setHorizontalSpacing(horizontalSpacing);
    }

    @Override
    public void setVerticalSpacing(int verticalSpacing) {
        mVerticalSpacing = verticalSpacing;
        super.setVerticalSpacing(verticalSpacing);
    }

    @Override
    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
        super.setNumColumns(numColumns);
    }

    /**
     * GridView has no row count of its own; this value only feeds onLayout's item-height
     * calculation, so it simply requests a new layout.
     */
    public void setNumRows(int numRows) {
        if (numRows != mNumRows) {
            mNumRows = numRows;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Loading is blocked only for the span of super.onMeasure and unblocked afterwards, so any
        // adapter work triggered by the measure pass runs with loading blocked.
        ChunkyAdapter adapter = null;
        if (getAdapter() instanceof ChunkyAdapter) {
            adapter = (ChunkyAdapter) getAdapter();
            adapter.setLoadingBlocked(true);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (adapter != null) {
            adapter.setLoadingBlocked(false);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int actualColumns = mNumColumns;
        int actualRows = mNumRows;
        // For example, 1000 px wide with 3 columns and a spacing of 20 gives (1000 - 2*20)/3 =
        // 320. At 800 px tall with 2 rows and a spacing of 20, the height is (800 - 2*20)/2 = 380,
        // because the height subtracts one spacing for every row rather than rows - 1.
        int itemWidth = (width - ((mNumColumns - 1) * mHorizontalSpacing)) / actualColumns;
        int itemHeight = (height - (mNumRows * mVerticalSpacing)) / actualRows;
        // Runs before super.onLayout, so the adapter is reset before the children are laid out at
        // the new size.
        if (mItemWidth != itemWidth || mItemHeight != itemHeight) {
            mItemWidth = itemWidth;
            mItemHeight = itemHeight;
            Log.i("PhotosGridView", "updated item dimensions " + mItemWidth + "x" + mItemHeight);
            ListAdapter adapter = getAdapter();
            if (adapter instanceof ChunkyAdapter) {
                ((ChunkyAdapter) adapter).resetViews();
            }
        }
        super.onLayout(changed, l, t, r, b);
    }

    public int getItemWidth() {
        return mItemWidth;
    }
    
    public int getItemHeight() {
        return mItemHeight;
    }
    
    /**
     * Both fading edges are turned off by returning zero strength for the top and the bottom.
     */
    @Override
    protected float getTopFadingEdgeStrength () {
        return 0.0f;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return 0.0f;
    }

    @Override
    public PlaceholderAnimator getPlaceholderAnimator() {
        return mPlaceholderAnimator;
    }
}
