/*
 * Drives the app against the photo server fixture. It checks that opening an album and viewing a
 * photo are recorded as screens and events in the last analytics session, and that each view is
 * counted on the server's user record. The photo view is made while connectivity reports no active
 * network. That view is written to a log file in the app's files directory and is only sent, with
 * the file removed, on a later pause while online. Direct calls on the analytics singleton then
 * check that repeated posts keep working and that the app can still reach the server afterwards.
 */
package com.calmevia.FireDrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;

import com.calmevia.FireDrill.analytics.Analytics;
import com.localytics.android.LocalyticsSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stubserver.PhotoServer;

/** Job 20: screens and events on the session, album and photo views posted to the server. */
@RunWith(AppTestRunner.class)
public class AnalyticsTest {

  @Before
  public void setUp() throws Exception {
    PhotoFixture.start();
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  @Test
  public void albumAndPhotoViewsAreTaggedAndPostedAlsoAfterBeingOffline() throws Exception {
    PhotoServer.Source source = PhotoFixture.userWithSource();
    PhotoServer.Photo photo = PhotoFixture.upload(source, "one", 1500000000, "Trip");
    PhotoServer.User user = TestApp.server.findUser(PhotoFixture.EMAIL);
    PhotoFixture.signIn();
    PhotoFixture.runRequestedSyncs();

    // Opening an album from the albums tab is posted when the screen pauses.
    ActivityController<MainTabsPager> tabs = Robolectric.buildActivity(MainTabsPager.class).setup().visible();
    LocalyticsSession session = LocalyticsSession.getLastSession();
    assertTrue(session.screens.contains("Albums"));
    PhotosGridView grid = AlbumsTabTest.grid(tabs.get(), 0);
    // The grid fills asynchronously, so the test polls for up to five seconds until its single
    // item is present before clicking it.
    assertTrue(TestApp.waitFor(() -> grid.getChildCount() == 1, 5000));
    grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
    PhotoFixture.drawFrames(grid, 1000);
    // The intent started by the click is kept for its album id, which the single-photo screen is
    // opened with below.
    Intent gallery = TestApp.nextIntent();
    tabs.pause();
    String albumId = TestApp.server.albums.values().iterator().next().id;
    assertTrue("album view not posted",
        TestApp.waitFor(() -> user.albumViews.getOrDefault(albumId, 0L) == 1, 5000));

    // A photo viewed offline is tagged, and kept on disk until a later pause is online.
    Intent single = new Intent(PhotoFixture.app(), SinglePhotoActivity.class)
        .putExtra(SinglePhotoActivity.ALBUM_ID, gallery.getLongExtra(GalleryActivity.ALBUM_ID, -1))
        .putExtra(SinglePhotoActivity.SORT_ORDER, "ctime");
    ActivityController<SinglePhotoActivity> controller =
        Robolectric.buildActivity(SinglePhotoActivity.class, single).setup().visible();
    ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
    assertTrue(TestApp.waitFor(() -> pager.getChildCount() == 1, 5000));
    assertTrue(session.screens.contains("Photo"));
    ConnectivityManager manager =
        (ConnectivityManager) PhotoFixture.app().getSystemService(Context.CONNECTIVITY_SERVICE);
    ShadowConnectivityManager connectivity = shadowOf(manager);
    // The active network is saved before being cleared, so the same info can be restored when the
    // test goes back online.
    NetworkInfo online = manager.getActiveNetworkInfo();
    connectivity.setActiveNetworkInfo(null);
    controller.pause();
    File log = new File(PhotoFixture.app().getFilesDir(), "gemstone-analytics.log");
    assertTrue("not kept on disk", TestApp.waitFor(() -> log.length() > 0, 5000));
    // Waits a further 200 ms before reading the whole file, because a non-empty length alone does
    // not show that the line has been fully written.
    TestApp.waitFor(() -> false, 200);
    // The kept line must begin with this fixed prefix followed by the quoted id of the uploaded
    // photo.
    assertTrue(Files.readString(log.toPath()).startsWith("2 \"" + photo.id + "\" "));
    LocalyticsSession.Event event = session.events.get(session.events.size() - 1);
    assertEquals("View photo", event.name);
    assertEquals("Flickr", event.attributes.get("source"));
    assertEquals("1 second", event.attributes.get("duration"));

    // Online again, the view kept on disk is posted with the one since resuming.
    connectivity.setActiveNetworkInfo(online);
    controller.resume().pause();
    assertTrue("photo views not posted",
        TestApp.waitFor(() -> user.photoViews.getOrDefault(photo.id, 0L) == 2, 5000));
    // The log is deleted once its views are sent, so a later pause cannot post them a second time.
    assertTrue(TestApp.waitFor(() -> !log.exists(), 2000));
    // The album count stays at one, so going back online resends only the photo views.
    assertEquals(1, (long) user.albumViews.get(albumId));

    // Posts in a row each hand their connection back, so a later request of the app is answered.
    Analytics analytics = Analytics.getInstance(PhotoFixture.app());
    for (long views = 2; views <= 4; views++) {
      analytics.onEnterAlbum(albumId);
      analytics.close();
      // The loop variable is copied into an effectively final local so the lambda can compare
      // against this round's value.
      long expected = views;
      assertTrue("album view " + views + " not posted",
          TestApp.waitFor(() -> user.albumViews.get(albumId) == expected, 5000));
    }
    // Error code 0 from a ping answered within five seconds shows the app can still make requests
    // after three posts in a row.
    assertEquals(0, GemstoneAccountProvider.getAppInstance(PhotoFixture.app()).pingServer()
        .get(5, TimeUnit.SECONDS).getInt(AccountManager.KEY_ERROR_CODE));
  }
}
