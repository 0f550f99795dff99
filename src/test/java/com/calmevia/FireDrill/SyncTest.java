/*
 * Checks that a sync the app requests carries the server's albums and photos into the content
 * provider and notifies observers of the album URI. Each test starts PhotoFixture first and stops
 * the server afterwards. The test uploads two photos into one album, signs in and runs the syncs
 * the sign-in requested. It then uploads a third photo into a new album, syncs again, and queries
 * the provider's album and photo tables.
 */
package com.calmevia.FireDrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.ContentObserver;
import android.database.Cursor;

import com.calmevia.FireDrill.provider.Album;
import com.calmevia.FireDrill.provider.GemstoneContentProvider;
import com.calmevia.FireDrill.provider.Photo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.atomic.AtomicInteger;

import stubserver.PhotoServer;

/** Job 15: SyncManager.requestSync -> SyncService -> SyncAdapter -> GemstoneContentProvider.sync. */
@RunWith(AppTestRunner.class)
public class SyncTest {

  @Before
  public void setUp() throws Exception {
    PhotoFixture.start();
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  @Test
  public void requestedSyncBringsAlbumsAndPhotosIntoTheProvider() {
    PhotoServer.Source source = PhotoFixture.userWithSource();
    PhotoServer.Photo beach = PhotoFixture.upload(source, "beach", 1000, "Summer");
    PhotoFixture.upload(source, "dune", 2000, "Summer");
    PhotoFixture.signIn();
    PhotoFixture.runRequestedSyncs();

    // Registered only after the sign-in syncs have run, so the count reflects just the later sync;
    // passing true also counts changes under URIs below the albums URI.
    AtomicInteger changes = new AtomicInteger();
    PhotoFixture.app().getContentResolver().registerContentObserver(Album.Albums.CONTENT_URI, true,
        new ContentObserver(null) {
          @Override
          public void onChange(boolean selfChange) {
            changes.incrementAndGet();
          }
        });
    PhotoFixture.upload(source, "pier", 3000, "Winter");
    PhotoFixture.sync();
    TestApp.waitFor(() -> changes.get() > 0, 2000);
    assertTrue("albums not notified", changes.get() > 0);

    try (Cursor c = PhotoFixture.app().getContentResolver().query(Album.Albums.CONTENT_URI,
        new String[] {"title", "thumbnail_url", "_id"}, null, null, "ctime")) {
      assertEquals(2, c.getCount());
      c.moveToFirst();
      assertEquals("Summer", c.getString(0));
      // The cover is the album's earliest photo.
      assertTrue(c.getString(1).contains("/media/" + beach.id + "/"));
      // The album row's own _id builds its photo URI, under which both Summer photos, beach and
      // dune, are expected.
      assertEquals(2, PhotoFixture.count(Photo.Photos.getContentUri(c.getLong(2))));
    }
    try (Cursor c = PhotoFixture.app().getContentResolver().query(
        Photo.Photos.getAllPhotosContentUri(), new String[] {"title"}, null, null, "ctime DESC")) {
      // All three photos from both albums appear under the all-photos URI, and in descending ctime
      // order pier, the last upload, comes first.
      assertEquals(3, c.getCount());
      c.moveToFirst();
      assertEquals("pier", c.getString(0));
    }
    assertNotNull(PhotoFixture.provider().readMetadata(GemstoneContentProvider.METADATA_KEY_ETAG));

    // The album of a source without a name (JSON null) still syncs.
    source.name = null;
    PhotoFixture.upload(source, "cliff", 4000, "Autumn");
    PhotoFixture.sync();
    // Autumn becomes the third album row, so the photo from the source whose name was set to null
    // still adds its album.
    assertEquals(3, PhotoFixture.count(Album.Albums.CONTENT_URI));
  }
}
