/*
 * Drives the gallery screens against a stub photo server, reading the results back from the views.
 * setUp uploads seventeen dated photos, signs in and syncs, so every test starts with a filled
 * local provider. The tests build activities with Robolectric and poll with TestApp.waitFor while
 * thumbnails load in the background. shown and thumbnailsShown turn grid children back into photo
 * titles and loaded bitmaps. Private fast-scroller fields are read by reflection to check the
 * overlay's layout and whether it draws.
 */
package com.calmevia.FireDrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.PhotoServer;

/** Job 17: the all photos tab and one album's gallery (GalleryFragment, GalleryAdapter). */
@RunWith(AppTestRunner.class)
public class GalleryTest {
  /**
   * Seconds in one day: ctimes here are in seconds, so the date checks multiply by 1000 to get
   * Date milliseconds.
   */
  static final long DAY = 86400;

  @Before
  public void setUp() throws Exception {
    // The server must be running before the uploads, because the fixture's helpers all go through
    // TestApp.server.
    PhotoFixture.start();
    PhotoServer.Source source = PhotoFixture.userWithSource();
    // Sixteen photos a day apart in "Trip", then one newer in "Other".
    for (int i = 1; i <= 16; i++) {
      // Photo i gets ctime 1500000000 + i*DAY, so t1 is the oldest in Trip and t16 the newest; the
      // ordering asserts rely on this.
      PhotoFixture.upload(source, "t" + i, 1500000000 + i * DAY, "Trip");
    }
    // Twenty days past the base, so solo is newer than every Trip photo and leads the all-photos
    // order.
    PhotoFixture.upload(source, "solo", 1500000000 + 20 * DAY, "Other");
    PhotoFixture.signIn();
    // Runs the syncs that signing in requested, so the provider holds all seventeen photos before
    // any screen is built.
    PhotoFixture.runRequestedSyncs();
  }

  @After
  public void tearDown() {
    // Stopping the server here lets each setUp begin with an empty one.
    TestApp.stopServer();
  }

  /** The photo titles (from their server ids) the grid's views show, in order. */
  static List<String> shown(PhotosGridView grid) {
    // Each child's image view carries a server photo id, which is mapped through the server's
    // photo table to its title.
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < grid.getChildCount(); i++) {
      String id = ((PhotoView) grid.getChildAt(i).findViewById(R.id.image)).getPhotoId();
      // A child whose image has no id yet yields null instead of failing, so a partly bound grid
      // can still be compared.
      titles.add(id == null ? null : TestApp.server.photos.get(id).title);
    }
    return titles;
  }

  static boolean thumbnailsShown(PhotosGridView grid, int count) {
    // Too few laid-out children counts as not shown yet, so this can be polled while the grid
    // fills.
    if (grid.getChildCount() < count) {
      return false;
    }
    for (int i = 0; i < count; i++) {
      if (!AlbumsTabTest.hasBitmap(grid.getChildAt(i).findViewById(R.id.image))) {
        return false;
      }
    }
    return true;
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void allPhotosTabShowsNewestFirstWithDateSections() {
    MainTabsPager pager = Robolectric.buildActivity(MainTabsPager.class).setup().visible().get();
    ((ViewGroup) pager.getSupportActionBar().getCustomView()).getChildAt(1)
        .findViewById(R.id.button).performClick();
    PhotosGridView grid = AlbumsTabTest.grid(pager, 1);
    // Six loaded thumbnails are taken to mean the grid has filled; the wait allows ten seconds for
    // background decoding.
    assertTrue("thumbnails not shown", TestApp.waitFor(() -> thumbnailsShown(grid, 6), 10000));
    // Across albums the order is newest first: solo (day 20), then t16, t15, t14.
    assertEquals(List.of("solo", "t16", "t15", "t14"), shown(grid).subList(0, 4));

    // One section per photo (17 < 64), labelled with its day.
    GalleryAdapter adapter = (GalleryAdapter) grid.getAdapter();
    // The wait also requires the last label to be non-empty, since labels can arrive after the
    // section count is known.
    assertTrue(TestApp.waitFor(() -> adapter.getSections().length == 17
        && adapter.getSections()[16].toString().length() > 0, 5000));
    SimpleDateFormat day = new SimpleDateFormat("MMMM dd, yyyy");
    // Sections run newest first: section 0 is solo's day and section 16 is t1's day, 1500000000 +
    // DAY seconds.
    assertEquals(day.format(new Date((1500000000 + 20 * DAY) * 1000)), adapter.getSections()[0].toString());
    assertEquals(day.format(new Date((1500000000 + DAY) * 1000)), adapter.getSections()[16].toString());
    // With one photo per section, section and position indexes coincide, and section 99, past the
    // end, maps to position 0.
    assertEquals(5, adapter.getPositionForSection(5));
    assertEquals(0, adapter.getPositionForSection(99));
    assertEquals(5, adapter.getSectionForPosition(5));

    // The longest date a section gets shows whole on the fast scroller's flag, within the screen.
    GalleryFastScroller scroller = (GalleryFastScroller) grid.getParent();
    // Overlay bounds, paint and padding are private, so they are read by reflection.
    Rect flag = ((Drawable) ReflectionHelpers.getField(scroller, "mOverlayDrawable")).copyBounds();
    float text = ((Paint) ReflectionHelpers.getField(scroller, "mPaint")).measureText("September 30, 2016");
    int padding = ReflectionHelpers.getField(scroller, "mTextLeftPadding");
    // The flag must start on screen and hold the left padding plus the measured text width.
    assertTrue(flag + " for " + text, flag.left >= 0 && flag.left + padding + text <= flag.right);
  }

  @Test
  public void aFastScrollerFollowsItsGridWhenPutBackAndWithOneSectionShowsNoFlag() {
    // Three items but only one section: the case in which the scroller should not draw its flag.
    class OneSection extends android.widget.ArrayAdapter<String> implements GalleryFastScroller.SectionIndexer {
      OneSection() {
        super(PhotoFixture.app(), android.R.layout.simple_list_item_1, List.of("a", "b", "c"));
      }

      public Object[] getSections() {
        return new Object[] {"All"};
      }

      public int getPositionForSection(int section) {
        return 0;
      }

      public int getSectionForPosition(int position) {
        return 0;
      }
    }
    GalleryFastScroller scroller = new GalleryFastScroller(PhotoFixture.app());
    android.widget.GridView grid = new android.widget.GridView(PhotoFixture.app());
    grid.setAdapter(new OneSection());
    // Adding, removing and adding the grid again checks that the scroller rebinds to the child it
    // now holds.
    scroller.addView(grid);
    scroller.removeView(grid);
    scroller.addView(grid);
    // scrollTo is private, so it is called by reflection at half the range; with one section
    // mDrawOverlay must stay false.
    ReflectionHelpers.callInstanceMethod(scroller, "scrollTo",
        ReflectionHelpers.ClassParameter.from(float.class, 0.5f));
    assertEquals(false, ReflectionHelpers.getField(scroller, "mDrawOverlay"));
  }

  @Test
  public void albumGalleryOpensThePhotoAndBackReturnsToIt() throws Exception {
    Intent open = new Intent(PhotoFixture.app(), GalleryActivity.class)
        .putExtra(GalleryActivity.ALBUM_ID, PhotoFixture.albumId("Trip"));
    ActivityController<GalleryActivity> controller =
        Robolectric.buildActivity(GalleryActivity.class, open).setup().visible();
    GalleryActivity gallery = controller.get();
    PhotosGridView grid = (PhotosGridView) gallery.findViewById(R.id.gridview);
    assertTrue("thumbnails not shown", TestApp.waitFor(() -> thumbnailsShown(grid, 6)
        && "Trip".equals(String.valueOf(gallery.getSupportActionBar().getTitle())), 10000));
    // An album's gallery runs oldest first (t1, t2, t3), the reverse of the all-photos tab.
    assertEquals(List.of("t1", "t2", "t3"), shown(grid).subList(0, 3));

    // The filler under the overlaid action bar is as high as the theme's action bar.
    TypedValue size = new TypedValue();
    // Resolves actionBarSize from the theme and converts it with the display metrics into the
    // pixel height the filler should have.
    gallery.getTheme().resolveAttribute(R.attr.actionBarSize, size, true);
    assertEquals(TypedValue.complexToDimensionPixelSize(size.data, gallery.getResources().getDisplayMetrics()),
        gallery.findViewById(R.id.action_bar_filler).getLayoutParams().height);

    // Clicks position 1, then draws a second of frames so any click animation finishes before the
    // next intent is read.
    grid.performItemClick(grid.getChildAt(1), 1, 1);
    PhotoFixture.drawFrames(grid, 1000);
    Intent intent = TestApp.nextIntent();
    assertEquals(SinglePhotoActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(1, intent.getIntExtra(SinglePhotoActivity.POSITION, -1));

    // Paging on to the 15th photo and going back shows that photo's row in the grid.
    SinglePhotoActivity photo = Robolectric.buildActivity(SinglePhotoActivity.class, intent)
        .setup().visible().get();
    android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) photo.findViewById(R.id.pager);
    // The viewer loads Trip's sixteen photos asynchronously, so paging waits until all are there
    // before moving to item 14.
    assertTrue(TestApp.waitFor(() -> pages.getAdapter().getCount() == 16, 5000));
    pages.setCurrentItem(14);
    // Back in the viewer sets RESULT_OK; the result is then handed to the gallery between pause
    // and resume, the order in which a returning activity gets it.
    photo.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
    controller.pause();
    shadowOf(gallery).receiveResult(intent, Activity.RESULT_OK, shadowOf(photo).getResultIntent());
    controller.resume();
    PhotoFixture.drawFrames(grid, 100);
    // After 100 ms of frames the grid has selected position 14 and scrolled down so that row is
    // visible.
    assertEquals(14, grid.getSelectedItemPosition());
    assertTrue(grid.getFirstVisiblePosition() > 0 && grid.getLastVisiblePosition() >= 14);
  }

  @Test
  public void syncOnWifiPrefetchesThumbnailsIntoTheCache() {
    android.net.ConnectivityManager manager = (android.net.ConnectivityManager)
        PhotoFixture.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    // Reports a connected Wi-Fi network, the condition under which this test expects the sync to
    // fetch thumbnails ahead.
    shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
        android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
        true, android.net.NetworkInfo.State.CONNECTED));
    // The 100 by 100 cache exists before the sync, and each server photo must become available in
    // it by id and ctime.
    com.calmevia.FireDrill.provider.ThumbnailCache cache =
        PhotoFixture.provider().createThumbnailCache(100, 100);
    PhotoFixture.sync();
    for (PhotoServer.Photo photo : TestApp.server.photos.values()) {
      assertTrue("not prefetched: " + photo.title,
          TestApp.waitFor(() -> cache.isDataAvailable(photo.id, photo.ctime), 10000));
    }
  }
}
