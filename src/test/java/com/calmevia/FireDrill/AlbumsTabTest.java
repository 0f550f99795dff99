/*
 * Drives the albums tab of MainTabsPager against the stub photo server: it uploads photos to one
 * source, signs in, runs the requested syncs, then checks the grid's order, covers and icons, the
 * crash-report listener, that a tap opens GalleryActivity with the album's id, that the scroll
 * position comes back when the screen is built again, and that a tap on a row whose chunk is not
 * loaded opens nothing. setUp starts the fixture with a user who owns one source, and tearDown
 * stops the server.
 */
package com.calmevia.FireDrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.stream.JsonReader;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.StringReader;

import stubserver.PhotoServer;

/** Jobs 16 (albums tab) and 22 (crash-report registration), through MainTabsPager. */
@RunWith(AppTestRunner.class)
public class AlbumsTabTest {
  private PhotoServer.Source mSource;

  @Before
  public void setUp() throws Exception {
    PhotoFixture.start();
    mSource = PhotoFixture.userWithSource();
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  /**
   * True only once a real bitmap is in the view, so a cell still showing nothing or a placeholder
   * of another drawable type does not count.
   */
  static boolean hasBitmap(View view) {
    return ((ImageView) view).getDrawable() instanceof BitmapDrawable
        && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() != null;
  }

  static PhotosGridView grid(MainTabsPager pager, int tab) {
    // FragmentPagerAdapter tags each page fragment "android:switcher:" plus the pager's id and the
    // page position, so tab 0 is the albums page.
    View view = pager.getSupportFragmentManager()
        .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
    return (PhotosGridView) view.findViewById(R.id.gridview);
  }

  @Test
  public void albumGridShowsCoversAndOpensTheTappedAlbum() throws Exception {
    // Nine filler albums give the grid more rows than fit on screen, which the scroll check later
    // needs.
    for (int i = 1; i <= 9; i++) {
      PhotoFixture.upload(mSource, "f" + i, 500 + i, "Filler " + i);
    }
    // Album times have one-second resolution, so without these pauses Older and Newer could tie
    // with the fillers and the newest-first order would not be fixed.
    Thread.sleep(1000); // album times are in seconds
    PhotoFixture.upload(mSource, "old", 1000, "Older");
    Thread.sleep(1000);
    PhotoFixture.upload(mSource, "new", 2000, "Newer");
    PhotoFixture.signIn();
    PhotoFixture.runRequestedSyncs();

    ActivityController<MainTabsPager> controller = Robolectric.buildActivity(MainTabsPager.class)
        .setup().visible();
    PhotosGridView grid = grid(controller.get(), 0);
    // Waits up to 10 s for at least six cells and for the second cell's cover and source icon to
    // hold bitmaps.
    assertTrue("albums not shown", TestApp.waitFor(() -> grid.getChildCount() >= 6
        && hasBitmap(grid.getChildAt(1).findViewById(R.id.image))
        && hasBitmap(grid.getChildAt(1).findViewById(R.id.source)), 10000));
    // Newest first, with titles, covers and source icons.
    assertEquals("Newer", ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());
    assertEquals("Older", ((TextView) grid.getChildAt(1).findViewById(R.id.title)).getText().toString());

    // Crash reports are registered with a listener that knows the login and states.
    CrashManagerListener listener = CrashManager.getListener();
    assertNotNull("no crash listener registered", listener);
    assertEquals(PhotoFixture.EMAIL, listener.getUserID());
    // The description lists each state as "Name: Value" on its own line.
    assertEquals("AuthenticationState: Authenticated\nSourcesState: HasSource\n", listener.getDescription());

    // The adapter's item id is the album's _id, which is what the started intent should carry as
    // ALBUM_ID.
    grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
    PhotoFixture.drawFrames(grid, 1000);
    Intent intent = TestApp.nextIntent();
    assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(PhotoFixture.albumId("Newer"), intent.getLongExtra(GalleryActivity.ALBUM_ID, -1));

    // The scroll position survives the screen going away.
    grid.setSelection(8);
    PhotoFixture.drawFrames(grid, 100);
    int first = grid.getFirstVisiblePosition();
    assertTrue(first > 0);
    // The first activity is torn down fully before a second one is built; the wait then draws
    // frames on each poll until the new grid's first visible row equals the one saved.
    controller.pause().stop().destroy();
    PhotosGridView again = grid(Robolectric.buildActivity(MainTabsPager.class).setup().visible().get(), 0);
    assertTrue("position not restored", TestApp.waitFor(() -> {
      PhotoFixture.drawFrames(again, 16);
      return again.getFirstVisiblePosition() == first;
    }, 5000));

    // A tap on a cell whose chunk (of 100 rows) is still loading opens nothing.
    StringBuilder albums = new StringBuilder("[");
    // 120 more albums with ctime 1 to 120 sort after the eleven uploaded ones, so the grid holds
    // 131 rows; row 125 falls in chunk 125 / 100 = 1, while the rows in view near position 8 lie
    // in chunk 0.
    for (int i = 1; i <= 120; i++) {
      albums.append(i > 1 ? "," : "").append("{\"id\":\"w").append(i).append("\",\"ctime\":").append(i)
          .append(",\"title\":\"Week ").append(i).append("\",\"source_id\":\"").append(mSource.id).append("\"}");
    }
    PhotoFixture.provider().addAlbums(new JsonReader(new StringReader(albums + "]")));
    // The count only rises after the count loader reruns on the provider's change.
    assertTrue(TestApp.waitFor(() -> again.getAdapter().getCount() > 125, 5000));
    // The cell is not on screen, so no view is passed; getItemId gives -1 because asking for an id
    // starts no load.
    again.performItemClick(null, 125, again.getAdapter().getItemId(125));
    PhotoFixture.drawFrames(again, 1000);
    assertNull(shadowOf(PhotoFixture.app()).getNextStartedActivity());
  }
}
