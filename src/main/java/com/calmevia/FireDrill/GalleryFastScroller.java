/*
 * Draws a draggable fast-scroll thumb over a GridView child and scrolls that grid as the thumb is
 * dragged. When a GridView is added as a child, the view registers itself as the grid's scroll
 * listener and reads sections from its adapter. Each scroll moves the thumb in proportion and
 * shows it at full opacity. A posted ScrollFade then fades and narrows it until draw() hides it. A
 * drag maps the thumb's height fraction to an item position, through the section table when one
 * exists, and shows the current section label in an overlay beside the thumb.
 */
package com.calmevia.FireDrill;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;

/**
 * Fast-scroll thumb drawn over a child GridView. Section based scrolling is
 * used when the adapter implements {@link SectionIndexer}.
 */
public class GalleryFastScroller extends FrameLayout implements AbsListView.OnScrollListener, ViewGroup.OnHierarchyChangeListener {
    /**
     * Imitate the behavior of {@link android.widget.SectionIndexer}.
     */
    public interface SectionIndexer {
        Object[] getSections();
        int getPositionForSection(int section);
        int getSectionForPosition(int position);
    }

    private GridView mList;
    /**
     * Set only by getSections, when the unwrapped adapter implements the nested SectionIndexer;
     * mDataObserver reads it again on each data change.
     */
    private SectionIndexer mSectionIndexer;
    /**
     * Same object as mSectionIndexer, held as a BaseAdapter so the data observer can be registered
     * and unregistered on it.
     */
    private BaseAdapter mListAdapter;
    private boolean mDragging;
    private boolean mThumbVisible;
    private int mThumbW;
    private int mThumbH;
    private int mThumbY;
    private Drawable mCurrentThumb;
    private Drawable mOverlayDrawable;

    /**
     * Number of header rows in a HeaderViewListAdapter; it is added to every setSelection call so
     * that section positions, which count only wrapped items, land on the right row.
     */
    private int mListOffset;
    private Object[] mSections;
    /**
     * First visible item from the last onScroll; a callback with the same value returns early and
     * does not restart the fade timer.
     */
    private int mVisibleItem;
    private Paint mPaint;
    private int mTextLeftPadding;
    /**
     * Label of the section chosen by the last scrollTo, drawn as text inside the overlay while
     * dragging.
     */
    private Object mSection;
    private boolean mDrawOverlay;
    private ScrollFade mScrollFade;

    /**
     * Cleared by scrollTo and set again by onScroll, so a drag move only scrolls once the grid has
     * reported the previous jump.
     */
    private boolean mScrollCompleted;
    /**
     * True after the fade animation has shrunk the thumb bounds; onScroll then restores the
     * full-width bounds once and clears the flag.
     */
    private boolean mChangedBounds;

    private static final int[] PRESSED_STATES = { android.R.attr.state_pressed };
    private static final int[] DEFAULT_STATES = {};

    private static final long FADE_DURATION = 200;
    private static final int ALPHA_MAX = 255;

    private Handler mHandler = new Handler();

    public GalleryFastScroller(Context context) {
        super(context);
        init(context, null);
    }

    public GalleryFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GalleryFastScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void setOverlayBounds() {
        // Places the overlay just left of the thumb strip and centres it vertically on the thumb's
        // height. The coordinates are relative to the thumb's top, because draw() translates the
        // canvas by mThumbY before drawing the overlay. In init the width is still zero, so
        // onSizeChanged repeats this call with the real width.
        int x = getWidth() - mThumbW - mOverlayDrawable.getIntrinsicWidth();
        int y = (mThumbH - mOverlayDrawable.getIntrinsicHeight()) / 2;
        mOverlayDrawable.setBounds(x, y, x + mOverlayDrawable.getIntrinsicWidth(), y
                + mOverlayDrawable.getIntrinsicHeight());
    }

    @Override
    public void refreshDrawableState() {
        // While dragging, the thumb drawable gets the pressed state, so a stateful thumb changes
        // its look for as long as the finger holds it.
        int[] state = mDragging ? PRESSED_STATES : DEFAULT_STATES;
        if (mCurrentThumb != null && mCurrentThumb.isStateful()) {
            mCurrentThumb.setState(state);
        }
        super.refreshDrawableState();
    }

    /**
     * The font size and name are read from the GalleryFastScroller styleable. Without attrs,
     * fontSize stays -1 and the paint keeps its default text size.
     */
    private void init(Context context, AttributeSet attrs) {
        String fontName = null;
        int fontSize = -1;
        if (attrs != null) {
            TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.GalleryFastScroller);
            fontSize = typedArray.getDimensionPixelSize(R.styleable.GalleryFastScroller_overlayTextSize, 0);
            fontName = typedArray.getString(R.styleable.GalleryFastScroller_overlayTypeface);
            typedArray.recycle();
        }
        // The thumb comes from the theme's fastScrollThumbDrawable. If the theme gives none, a
        // platform drawable is looked up by name.
        Resources res = context.getResources();
        mOverlayDrawable = res.getDrawable(R.drawable.thumb_flag);

        TypedArray ta =
                context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.fastScrollThumbDrawable});

        if (ta != null) {
            mCurrentThumb = ta.getDrawable(0);
            ta.recycle();
        }

        // If couldn't get at the declared thumb drawable, grab the default one.
        if (mCurrentThumb == null) {
            int imageIdentifier = Resources.getSystem().getIdentifier("scrollbar_handle_accelerated_anim2", "drawable", "android");
            mCurrentThumb = res.getDrawable(imageIdentifier);
        }

        // A nine-patch has no useful intrinsic size, so its width and height come from platform
        // dimension resources looked up by name. Any other drawable uses its own intrinsic size.
        if (mCurrentThumb instanceof NinePatchDrawable) {
            // Get the height and width from the system.
            int dimensionIdentifier = Resources.getSystem().getIdentifier("fastscroll_thumb_width", "dimen", "android");
            mThumbW = context.getResources().getDimensionPixelSize(dimensionIdentifier);

            dimensionIdentifier = Resources.getSystem().getIdentifier("fastscroll_thumb_height", "dimen", "android");
            mThumbH = context.getResources().getDimensionPixelSize(dimensionIdentifier);
        } else {
            mThumbW = mCurrentThumb.getIntrinsicWidth();
            mThumbH = mCurrentThumb.getIntrinsicHeight();
        }

        // Forces the first onScroll to give the thumb its full-width bounds.
        mChangedBounds = true;

        setOverlayBounds();

        mScrollCompleted = true;

        setWillNotDraw(false);

        setOnHierarchyChangeListener(this);

        mScrollFade = new ScrollFade();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The overlay text starts 10dp in from the overlay's left edge.
        mTextLeftPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

        if (fontSize >= 0) {
            mPaint.setTextSize(fontSize);
        }

        if (fontName != null) {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
            mPaint.setTypeface(tf);
        }
    }

    private void removeThumb() {
        mThumbVisible = false;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (mThumbVisible) {
            final int y = mThumbY;
            final int viewWidth = getWidth();

            // While a fade is running, the alpha falls from 255 to 0 over FADE_DURATION. The thumb
            // keeps full opacity until the alpha drops below 127, then uses twice the fade alpha.
            // Its width always shrinks by the same factor: with mThumbW 40 and alpha 128,
            // 40*128/255 = 20, so the thumb is drawn half width against the right edge.
            ScrollFade scrollFade = mScrollFade;
                // Update the thumb alpha while fading
                int fadeAlpha = -1;
                if (scrollFade.mStarted) {
                    // Get the current fade alpha
                    fadeAlpha = scrollFade.getAlpha();
                    if (fadeAlpha < 127) {
                        mCurrentThumb.setAlpha(fadeAlpha * 2);
                    }

                    // Update the thumb size (for scale animation) - We calculate it as [width * alpha]
                    int thumbInset = viewWidth - (mThumbW * fadeAlpha / ALPHA_MAX);
                    mCurrentThumb.setBounds(thumbInset, 0, viewWidth, mThumbH);
                    mChangedBounds = true;
                }

                // Draw the thumb
                canvas.translate(0, y);
                mCurrentThumb.draw(canvas);
                if (mDragging && mDrawOverlay) {
                    mOverlayDrawable.draw(canvas);
                    if (mSection != null) {
                        Paint paint = mPaint;
                        float descent = paint.descent();
                        Rect r = mOverlayDrawable.copyBounds();
                        // The text baseline is the overlay's vertical midpoint plus the paint
                        // descent, which roughly centres the label in the overlay.
                        canvas.drawText(mSection.toString(), r.left + mTextLeftPadding, (r.bottom + r.top) / 2 + descent, paint);
                    }
                } else if (fadeAlpha == 0) {
                    scrollFade.mStarted = false;
                    removeThumb();
                } else {
                    invalidate(viewWidth - mThumbW, y, viewWidth, y + mThumbH);
                }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mCurrentThumb != null) {
            // The thumb is anchored to the right edge at its full size, starting at y 0; draw()
            // supplies the vertical offset with a canvas translate.
            mCurrentThumb.setBounds(w - mThumbW, 0, w, mThumbH);
        }

        setOverlayBounds();
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The thumb position follows the scroll fraction only when the grid can scroll and the
        // user is not dragging. For example, height 1000, thumb 100, first item 45, 100 items, 10
        // visible: (900*45)/90 = 450.
        if (totalItemCount - visibleItemCount > 0 && !mDragging) {
            mThumbY = ((getHeight() - mThumbH) * firstVisibleItem) / (totalItemCount - visibleItemCount);
            if (mChangedBounds) {
                final int viewWidth = getWidth();
                mCurrentThumb.setBounds(viewWidth - mThumbW, 0, viewWidth, mThumbH);
                mChangedBounds = false;
            }
        }

        mScrollCompleted = true;
        if (firstVisibleItem == mVisibleItem) {
            return;
        }
        mVisibleItem = firstVisibleItem;
        // A new first item shows the thumb at full alpha, which also undoes a fade in progress. It
        // then cancels any pending fade and schedules a new one 1.5 s later; while dragging, the
        // ACTION_UP handler schedules the fade instead.
        if (!mThumbVisible || mScrollFade.mStarted) {
            mThumbVisible = true;
            mCurrentThumb.setAlpha(ALPHA_MAX);
        }
        mHandler.removeCallbacks(mScrollFade);
        mScrollFade.mStarted = false;
        if (!mDragging) {
            mHandler.postDelayed(mScrollFade, 1500);
        }
    }

    /**
     * Fade timer and animation. When posted, run() starts the fade; after that, draw() reads the
     * time-based alpha on each frame. mStarted is shared with draw() and onScroll, which reset it
     * to stop the fade.
     */
    public class ScrollFade implements Runnable {
        long mStartTime;
        long mFadeDuration;
        boolean mStarted;

        void startFade() {
            mFadeDuration = FADE_DURATION;
            mStartTime = SystemClock.uptimeMillis();
            mStarted = true;
        }

        int getAlpha() {
            if (!mStarted) {
                return ALPHA_MAX;
            }
            int alpha;
            long now = SystemClock.uptimeMillis();
            if (now > mStartTime + mFadeDuration) {
                alpha = 0;
            } else {
                // Linear fade: 100 ms into the 200 ms fade gives 255 - 25500/200 = 255 - 127 =
                // 128.
                alpha = (int) (ALPHA_MAX - ((now - mStartTime) * ALPHA_MAX) / mFadeDuration);
            }
            return alpha;
        }

        public void run() {
            if (!mStarted) {
                startFade();
                invalidate();
            }

            if (getAlpha() > 0) {
                final int y = mThumbY;
                final int viewWidth = getWidth();
                invalidate(viewWidth - mThumbW, y, viewWidth, y + mThumbH);
            } else {
                mStarted = false;
                removeThumb();
            }
        }
    }

    /**
     * Reloads the section array whenever the adapter's data changes, so the labels match the
     * current items.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mSections = mSectionIndexer.getSections();
            invalidate();
        }
    };

    private void getSections() {
        Adapter adapter = mList.getAdapter();
        // Headers are counted and then stripped, so the section test and the casts apply to the
        // wrapped adapter.
        if (adapter instanceof HeaderViewListAdapter) {
            mListOffset = ((HeaderViewListAdapter)adapter).getHeadersCount();
            adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
        }

        // Only an adapter implementing this class's own SectionIndexer interface is used, and it
        // must also be a BaseAdapter for the cast. Any observer on a previous adapter is removed
        // before the new one is registered, so only one adapter notifies this view at a time.
        if (adapter instanceof SectionIndexer) {
            if (mListAdapter != null) {
                mListAdapter.unregisterDataSetObserver(mDataObserver);
            }
            mListAdapter = (BaseAdapter) adapter;
            mListAdapter.registerDataSetObserver(mDataObserver);
            mSections = ((SectionIndexer) mListAdapter).getSections();
            mSectionIndexer = (SectionIndexer) adapter;
        }
    }

    public void onChildViewAdded(View parent, View child) {
        if (child instanceof GridView) {
            // The grid's scroll listener is replaced with this view, so onScroll is what moves the
            // thumb.
            mList = (GridView) child;
            mList.setOnScrollListener(this);
            getSections();
        }
    }

    public void onChildViewRemoved(View parent, View child) {
        // Removing the grid drops the observer and all adapter state. A later touch on the thumb,
        // before a new grid is added, finds mList null.
        if (child == mList) {
            if (mListAdapter != null) {
                mListAdapter.unregisterDataSetObserver(mDataObserver);
            }
            mList = null;
            mListAdapter = null;
            mSections = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A touch-down inside the visible thumb strip is taken away from the grid, so the drag
        // reaches this view's onTouchEvent and not the list.
        if (mThumbVisible && ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (ev.getX() > getWidth() - mThumbW
                    && ev.getY() >= mThumbY  && ev.getY() <= mThumbY + mThumbH) {
                mDragging = true;
                refreshDrawableState();
                return true;
            }
        }
        return false;
    }

    private void scrollTo(float position) {
        int count = mList.getCount();
        mScrollCompleted = false;
        final Object[] sections = mSections;
        int sectionIndex;
        // Section mode needs at least two sections; otherwise the position maps straight to an
        // item index.
        if (sections != null && sections.length > 1) {
            final int nSections = sections.length;
            // The drag fraction chooses a section: 0.5 with 26 sections gives section 13. A
            // fraction of 1.0 is clamped to the last section.
            int section = (int) (position * nSections);
            if (section >= nSections) {
                section = nSections - 1;
            }
            sectionIndex = section;

            final SectionIndexer baseAdapter = (SectionIndexer) mListAdapter;
            int index = baseAdapter.getPositionForSection(section);

            // Given the expected section and index, the following code will
            // try to account for missing sections (no names starting with..)
            // It will compute the scroll space of surrounding empty sections
            // and interpolate the currently visible letter's range across the
            // available space, so that there is always some list movement while
            // the user moves the thumb.
            int nextIndex = count;
            int prevIndex = index;
            int prevSection = section;
            int nextSection = section + 1;

            // Assume the next section is unique
            if (section < nSections - 1) {
                nextIndex = baseAdapter.getPositionForSection(section + 1);
            }

            // Find the previous index if we're slicing the previous section
            if (nextIndex == index) {
                // Non-existent letter
                while (section > 0) {
                    section--;
                    prevIndex = baseAdapter.getPositionForSection(section);
                    if (prevIndex != index) {
                        prevSection = section;
                        sectionIndex = section;
                        break;
                    }
                }
            }

            // Find the next index, in case the assumed next index is not
            // unique. For instance, if there is no P, then request for P's
            // position actually returns Q's. This has to come after the
            // above snippet since that assumes nextIndex is set to the
            // next expected section.
            int nextNextSection = nextSection + 1;
            while (nextNextSection < nSections &&
                    baseAdapter.getPositionForSection(nextNextSection) == nextIndex) {
                nextNextSection++;
                nextSection++;
            }
            // Compute the beginning and ending scroll range percentage of the
            // currently visible letter. This could be equal to or greater than
            // (1 / nSections).
            float fPrev = (float) prevSection / nSections;
            float fNext = (float) nextSection / nSections;

            // The item is interpolated inside the chosen section's share of the track. For
            // example, prevSection 13, nextSection 14 of 26, prevIndex 200, nextIndex 260,
            // position 0.52: 200 + (int)(60*0.02/0.0385) = 200 + 31 = 231.
            index = prevIndex + (int) ((nextIndex - prevIndex) * (position - fPrev)
                    / (fNext - fPrev));
            // Don't go too far
            if (index > count - 1) {
                index = count - 1;
            }
            mList.setSelection(mListOffset + index);
        } else {
            // Without sections the fraction scales the item count directly: 0.5 of 200 items
            // selects item 100.
            int index = (int) (position * count);
            mList.setSelection(mListOffset + index);
            sectionIndex = -1;
        }

        if (sectionIndex >= 0) {
            mSection = sections[sectionIndex];
            String text = mSection.toString();
            // A section whose label is a single space shows no overlay.
            mDrawOverlay = (text.length() != 1 || text.charAt(0) != ' ') &&
                    sectionIndex < sections.length;
        } else {
            mDrawOverlay = false;
        }
    }

    private void cancelFling() {
        // Cancel the list fling
        MotionEvent cancelFling = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        mList.onTouchEvent(cancelFling);
        cancelFling.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // This handles a touch-down on the thumb even while the thumb is hidden, if it reaches
        // this view. If the grid's adapter was missing earlier, the sections are loaded here.
        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            if (me.getX() > getWidth() - mThumbW
                    && me.getY() >= mThumbY  && me.getY() <= mThumbY + mThumbH) {
                mDragging = true;
                refreshDrawableState();
                if (mListAdapter == null && mList != null) {
                    getSections();
                }
                cancelFling();
                return true;
            }
        } else if (me.getAction() == MotionEvent.ACTION_UP) {
            if (mDragging) {
                mDragging = false;
                refreshDrawableState();
                final Handler handler = mHandler;
                handler.removeCallbacks(mScrollFade);
                // On release, the fade is scheduled 1 s later; onScroll did not schedule one while
                // dragging.
                handler.postDelayed(mScrollFade, 1000);
                return true;
            }
        } else if (me.getAction() == MotionEvent.ACTION_MOVE) {
            if (mDragging) {
                final int viewHeight = getHeight();
                // The thumb follows the finger, with its bottom 10px below the touch point. It is
                // clamped so the whole thumb stays inside the view. For example, a touch at y 500
                // with thumb height 100 gives 410.
                mThumbY = (int) me.getY() - mThumbH + 10;
                if (mThumbY < 0) {
                    mThumbY = 0;
                } else if (mThumbY + mThumbH > viewHeight) {
                    mThumbY = viewHeight - mThumbH;
                }
                // Only scroll again once the previous scrollTo has completed
                if (mScrollCompleted) {
                    // The thumb's top divided by the free track height gives a fraction from 0 to
                    // 1 for scrollTo.
                    scrollTo((float) mThumbY / (viewHeight - mThumbH));
                }
                return true;
            }
        }
        return super.onTouchEvent(me);
    }
}
