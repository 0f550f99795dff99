/*
 * Shows one photo per page in a ViewPager fed by SinglePhotoAdapter, starting at the position from
 * the intent and handing the current position back as the result when leaving by back or up. The
 * adapter's first data change jumps the pager to that start position, and its details callback
 * fills the title and date/source lines. Page changes and resume/pause report photo enter and
 * leave analytics. A single tap toggles the details and action bar, and three seconds after each
 * resume they hide on their own unless a touch came first.
 */
package com.calmevia.FireDrill;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.calmevia.FireDrill.analytics.TrackableScreen;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SinglePhotoActivity extends ContentActivity implements TrackableScreen {
    static final public String ALBUM_ID = "single-photo-album-id";
    static final public String POSITION = "single-photo-position";
    static final public String SORT_ORDER = "single-photo-sort-order";

    /**
     * Full month name, unpadded day and four-digit year.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("MMMM d, yyyy");

    private ViewPager mViewPager;
    private SinglePhotoAdapter mAdapter;
    private long mAlbumId;
    private View mDetailsView;
    /**
     * Starts true because the details are shown on entry; only flipDetailsVisibility changes it.
     */
    private boolean mDetailsVisible = true;
    /**
     * Set on resume and cleared by any touch; the delayed auto-hide acts only while it is still
     * true.
     */
    private boolean mHideDetails;
    private TextView mTitleView;
    private TextView mDateView;
    private GestureDetector mGestureDetector;
    private DataSetObserver mAdapterObserver;
    private int mCurrentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mTheme = R.style.FireDrillTheme_Dark;
        mOverlay = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_photo);

        Resources r = getResources();
        ColorDrawable bkg = new ColorDrawable(r.getColor(R.color.slightly_translucent_black));
        getSupportActionBar().setBackgroundDrawable(bkg);
        setBackEnabled(true);

        Intent i = getIntent();
        // -1 when absent; getIntentForPreviousPage treats a negative id as no album.
        mAlbumId = i.getLongExtra(ALBUM_ID, -1);
        mCurrentPosition = i.getIntExtra(POSITION, 0);
        String sortOrder = i.getStringExtra(SORT_ORDER);

        Dimension dim = getMaxItemDimensions(R.integer.fullscreenColumns, R.integer.fullscreenRows, true);
        mAdapter = new SinglePhotoAdapter(this, getSupportLoaderManager(), mAlbumId, dim.width, dim.height, sortOrder);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setPageMargin(10);
        mViewPager.setAdapter(mAdapter);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mCurrentPosition != position) {
                    mCurrentPosition = position;
                    mAnalytics.onLeavePhoto(getResources().getConfiguration().orientation);
                    mAnalytics.onEnterPhoto(position, mAdapter);
                }
                // The title is refreshed on every selection, including the observer's jump to the
                // unchanged position.
                getSupportActionBar().setTitle(mAdapter.getPageTitle(position));
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mDetailsView = findViewById(R.id.details);
        mTitleView = (TextView) findViewById(R.id.textView1);
        mDateView = (TextView) findViewById(R.id.textView2);
        mDateView.setMovementMethod(LinkMovementMethod.getInstance());

        mAdapter.setOnDetailsChangeListener(new SinglePhotoAdapter.OnDetailsChangeListener() {
            @Override
            public void onDetailsChanged(String title, Date dateTaken, String sourceName, String link) {
                mTitleView.setText(title);

                String dateViewText;
                // Without a link the template gets date and source; with one it gets date, link
                // and source in that order, rendered as HTML and made clickable by the movement
                // method set above.
                if (link == null) {
                   String template = getResources().getString(R.string.single_photo_date_and_source);
                   dateViewText = String.format(template, sDateFormat.format(dateTaken), sourceName);
                } else {
                    String template = getResources().getString(R.string.single_photo_date_and_source_with_link);
                    dateViewText = String.format(template, sDateFormat.format(dateTaken), link, sourceName);
                }
                mDateView.setText(Html.fromHtml(dateViewText));
            }
        });

        // Called on the first change of the adapter's contents, to jump to the
        // requested position
        mAdapterObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Jumps without smooth scrolling, since the pager has only just received its
                // pages.
                mViewPager.setCurrentItem(mCurrentPosition, false);
                getSupportActionBar().setTitle(mAdapter.getPageTitle(mCurrentPosition));

                // No need to watch for any future changes
                mAdapter.unregisterObserver(this);
                // Nulling it tells onDestroy there is nothing left to unregister.
                mAdapterObserver = null;
            }
        };
        mAdapter.registerObserver(mAdapterObserver);

        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Toggle the details here
                flipDetailsVisibility();
                return true;
            }
        };

        mGestureDetector = new GestureDetector(this, listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch cancels the pending auto-hide, so a user who touches within three seconds
        // keeps the details.
        mHideDetails = false;

        if (mGestureDetector.onTouchEvent(ev)) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) {
            if (mAdapterObserver != null) {
                mAdapter.unregisterObserver(mAdapterObserver);
                mAdapterObserver = null;
            }

            // The pager is detached before the adapter is closed so it no longer reads from it.
            mViewPager.setAdapter(null);
            mAdapter.close();
            mAdapter = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        mAnalytics.onLeavePhoto(getResources().getConfiguration().orientation);
        // Drops the auto-hide runnable, which was posted with this activity as its token.
        mHandler.removeCallbacksAndMessages(this);
        // Hide the animation when returning back
        overridePendingTransition(0, 0);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reports the photo shown, matching the leave in onPause; onPageSelected
        // reports only real position changes, so the observer's jump to this position adds none.
        mAnalytics.onEnterPhoto(mCurrentPosition, mAdapter);
        mHideDetails = true;

        // Posted with this screen as its token, so onPause drops it.
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (mHideDetails) {
                    flipDetailsVisibility();
                }
            }
        }, this, SystemClock.uptimeMillis() + 3000);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The result is set before base handling, so the caller gets the position being viewed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setResult();
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands back the page being viewed under the same POSITION key used to open this screen.
     */
    private void setResult() {
        Intent i = new Intent();
        i.putExtra(POSITION, mCurrentPosition);
        setResult(Activity.RESULT_OK, i);
    }

    @Override
    protected Intent getIntentForPreviousPage() {
        Intent intent;
        // Up navigation returns to the gallery of this album, or to the main tabs when no album id
        // came in.
        if (mAlbumId >= 0) {
            intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("gallery-album-id", mAlbumId);
        } else {
            intent = new Intent(this, MainTabsPager.class);
        }

        return intent;
    }

    /**
     * Toggle the visibility of the details info and the action bar
     */
    private void flipDetailsVisibility() {
        mDetailsVisible = !mDetailsVisible;

        ActionBar actionBar = getSupportActionBar();
        if (mDetailsVisible) {
            actionBar.show();
            // Passing 0 with the fullscreen mask clears that flag, bringing the status bar back.
            getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            actionBar.hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Animation anim;
        if (mDetailsVisible) {
            anim = AnimationUtils.loadAnimation(this, R.anim.show);
        } else {
            anim = AnimationUtils.loadAnimation(this, R.anim.hide);
        }
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility is applied after the animation ends so the hide animation can play on
                // a visible view; INVISIBLE keeps the layout space.
                mDetailsView.setVisibility(mDetailsVisible ? View.VISIBLE : View.INVISIBLE);
            }
        });

        mDetailsView.startAnimation(anim);
    }

    @Override
    public String getAnalyticsScreen() {
        return "Photo";
    }

    @Override
    protected void onConnectivityChanged() {
        super.onConnectivityChanged();

        // Passes the current connection state to the adapter.
        mAdapter.setIsConnected(getIsConnected());
    }
}
