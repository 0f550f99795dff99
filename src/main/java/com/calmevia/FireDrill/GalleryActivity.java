/*
 * Hosts one photo-grid fragment full screen under a transparent action bar, and lets the fragment
 * retitle that bar through a listener. Up and back both play the grid's exit animation when the
 * grid holds at least one item, and act only once that animation ends.
 */
package com.calmevia.FireDrill;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.animation.Animation;

import com.actionbarsherlock.view.MenuItem;
import com.calmevia.FireDrill.analytics.TrackableScreen;

public class GalleryActivity extends ContentActivity implements TrackableScreen {
  public static final String ALBUM_ID = "gallery-album-id";

  private static final String FRAGMENT_TAG = "gallery-fragment";

  private GalleryFragment mFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    mTheme = R.style.FireDrillTheme_Light_Overlay;
    super.onCreate(savedInstanceState);

    getSupportActionBar().setBackgroundDrawable(null);
    setBackEnabled(true);

    FragmentManager fm = getSupportFragmentManager();
    // Only a fresh start builds the fragment from the intent extras. On recreation the fragment
    // manager has already restored it under FRAGMENT_TAG, so adding it again would create a
    // duplicate.
    if (savedInstanceState == null) {
      mFragment = new GalleryFragment();

      Bundle args = getIntent().getExtras();
      mFragment.setArguments(args);
      fm.beginTransaction().add(android.R.id.content, mFragment, FRAGMENT_TAG)
          .commit();
    } else {
      mFragment = (GalleryFragment) fm.findFragmentByTag(FRAGMENT_TAG);
    }

    // The listener is attached on every create because it captures this activity instance, which
    // is a new object after recreation.
    mFragment.setTitleListener(new GalleryFragment.GalleryTitleListener() {
      @Override
      public void onTitleChanged(String title) {
        getSupportActionBar().setTitle(title);
      }
    });
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Passing 0 for both animations suppresses the window transition as the activity is left.
    overridePendingTransition(0, 0);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = true;
    final PhotosGridView grid = mFragment.getGridView();
    final int id = item.getItemId();
    // Returns true at once while the up action itself waits for onAnimationEnd. An empty grid
    // skips the animation and goes straight to the superclass.
    if (id == android.R.id.home && grid.getAdapter().getCount() >= 1) {
      grid.animateOut(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          GalleryActivity.super.onOptionsItemSelected(item);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
    } else {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean handled = true;
    final PhotosGridView grid = mFragment.getGridView();
    // Back is handled on key up. With items present, the activity finishes only after the grid
    // animation; otherwise the superclass handles the key.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
        && grid.getAdapter().getCount() >= 1) {
      grid.animateOut(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          finish();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
    } else {
      handled = super.onKeyUp(keyCode, event);
    }

    return handled;
  }

  @Override
  public String getAnalyticsScreen() {
    return "Gallery";
  }
}
