/*
 * Tests the full-screen photo pager on 14 synced photos in one album, one day apart. open starts
 * the activity over all photos in descending ctime order at a given position and keeps its pager.
 * Since the newest photo comes first, page maps a position to the title p(14 - position) and finds
 * the pager child whose image holds that photo. tap sends a down and up at one point and then
 * draws frames. The tests check the shown photo, its details and tap toggling, the offline label
 * and the Home result, and an empty pager after a provider reset.
 */
package com.calmevia.FireDrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.PhotoServer;

/** Job 18: the full-screen photo pager (SinglePhotoActivity, SinglePhotoAdapter, CountLoader). */
@RunWith(AppTestRunner.class)
public class SinglePhotoTest {
  private SinglePhotoActivity mActivity;
  private ViewPager mPager;

  @Before
  public void setUp() throws Exception {
    PhotoFixture.start();
    PhotoServer.Source source = PhotoFixture.userWithSource();
    for (int i = 1; i <= 14; i++) {
      // ctime is 1500000000 + i * DAY, so p14 is newest: position 0 is p14 and position 12 is p2.
      PhotoFixture.upload(source, "p" + i, 1500000000 + i * GalleryTest.DAY, "Trip");
    }
    PhotoFixture.signIn();
    PhotoFixture.runRequestedSyncs();
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  /** Opens the photo at that position of all photos, newest first, as the all photos tab does. */
  private void open(int position) {
    Intent intent = new Intent(PhotoFixture.app(), SinglePhotoActivity.class)
        .putExtra(SinglePhotoActivity.ALBUM_ID, -1L)
        .putExtra(SinglePhotoActivity.POSITION, position)
        .putExtra(SinglePhotoActivity.SORT_ORDER, "ctime DESC");
    // Held in fields so the helpers and tests below reach the same activity and pager.
    mActivity = Robolectric.buildActivity(SinglePhotoActivity.class, intent).setup().visible().get();
    mPager = (ViewPager) mActivity.findViewById(R.id.pager);
  }

  private String text(int id) {
    return ((TextView) mActivity.findViewById(id)).getText().toString();
  }

  private View page(int position) {
    for (int i = 0; i < mPager.getChildCount(); i++) {
      View child = mPager.getChildAt(i);
      String id = ((PhotoView) child.findViewById(R.id.image)).getPhotoId();
      // A child whose image has no photo id yet is skipped; otherwise the id's server title
      // decides the match, e.g. position 5 needs title p9.
      if (id != null && TestApp.server.photos.get(id).title.equals("p" + (14 - position))) {
        return child;
      }
    }
    return null;
  }

  private void tap() {
    long now = SystemClock.uptimeMillis();
    // Down and up at the same point 50 ms apart make a tap rather than a swipe; the frames drawn
    // after let the toggle's animation finish.
    mActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
    mActivity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    PhotoFixture.drawFrames(mPager, 1000);
  }

  @Test
  public void showsThePhotoWithDetailsAndTapTogglesThem() {
    // Position 12 lies outside the first window of rows, which is loaded around it.
    open(12);
    assertTrue("photo not shown", TestApp.waitFor(() -> mPager.getCurrentItem() == 12
        && page(12) != null && AlbumsTabTest.hasBitmap(page(12).findViewById(R.id.image)), 10000));
    // The title counts from one, so position 12 shows as 13.
    assertEquals("13 of 14", String.valueOf(mActivity.getSupportActionBar().getTitle()));
    assertEquals("p2", text(R.id.textView1));
    // ctime is in seconds, hence the * 1000; the expected date is formatted with the JVM's default
    // locale and time zone.
    String day = new SimpleDateFormat("MMMM d, yyyy").format(new Date((1500000000 + 2 * GalleryTest.DAY) * 1000));
    assertEquals(day + " from Flickr", text(R.id.textView2));

    tap();
    assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.details).getVisibility());
    assertFalse(mActivity.getSupportActionBar().isShowing());
    tap();
    assertEquals(View.VISIBLE, mActivity.findViewById(R.id.details).getVisibility());
    assertTrue(mActivity.getSupportActionBar().isShowing());
  }

  @Test
  public void offlineUncachedPhotosShowTheLabelAndHomeReturnsThePosition() {
    open(0);
    assertTrue(TestApp.waitFor(() -> mPager.getAdapter().getCount() == 14 && page(0) != null, 5000));
    assertEquals(View.INVISIBLE, page(0).findViewById(R.id.offline_text).getVisibility());

    // Removing the active network alone is not enough; the connectivity broadcast tells the app's
    // receivers, and the 200 ms wait lets them run.
    shadowOf((ConnectivityManager) mActivity.getSystemService(Activity.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    TestApp.waitFor(() -> false, 200);
    // Jumps without animation, so the page at position 5 is new and was never loaded online.
    mPager.setCurrentItem(5, false);
    assertTrue(TestApp.waitFor(() -> page(5) != null, 5000));
    // Page 0 showed no label while online; page 5, opened offline and uncached, does.
    assertEquals(View.VISIBLE, page(5).findViewById(R.id.offline_text).getVisibility());
    assertEquals("6 of 14", String.valueOf(mActivity.getSupportActionBar().getTitle()));

    mActivity.onOptionsItemSelected(new ActionMenuItem(mActivity, 0, android.R.id.home, 0, 0, ""));
    assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
    // The result carries the page reached, 5, not the position 0 the activity was opened with.
    assertEquals(5, shadowOf(mActivity).getResultIntent().getIntExtra(SinglePhotoActivity.POSITION, -1));
    assertTrue(mActivity.isFinishing());
    assertEquals(MainTabsPager.class.getName(), TestApp.nextIntent().getComponent().getClassName());
  }

  @Test
  public void whenEveryPhotoIsGoneThePagerHasNoPages() {
    open(3);
    assertTrue(TestApp.waitFor(() -> mPager.getAdapter().getCount() == 14 && page(3) != null, 5000));
    // After reset, the pager's count is expected to fall to 0 within 10 seconds.
    PhotoFixture.provider().reset(); // as when the account's data is wiped
    assertTrue(TestApp.waitFor(() -> mPager.getAdapter().getCount() == 0, 10000));
  }
}
