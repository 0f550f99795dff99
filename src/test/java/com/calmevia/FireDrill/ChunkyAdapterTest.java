/*
 * Loads 150 photos into the provider and checks, through the gallery's adapter, that the row count
 * is known at once while rows arrive a chunk at a time. Rows are ordered newest first by ctime, so
 * position 0 is p150 and position 120 is p30. A row outside the first chunk stays null until it is
 * asked for while loading is not blocked.
 */
package com.calmevia.FireDrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.google.gson.stream.JsonReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.StringReader;

/** ChunkyAdapter (under GalleryAdapter): the count first, then rows a chunk of 100 at a time. */
@RunWith(AppTestRunner.class)
public class ChunkyAdapterTest {

  @Before
  public void setUp() throws Exception {
    PhotoFixture.start();
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  @Test
  public void rowsOfAChunkLoadWhenFirstAskedFor() {
    // Each ctime equals the photo's index, which fixes the newest-first order checked below.
    StringBuilder photos = new StringBuilder("[");
    for (int i = 1; i <= 150; i++) {
      photos.append(i > 1 ? "," : "").append("{\"id\":\"p").append(i).append("\",\"ctime\":").append(i)
          .append(",\"source_name\":\"S\",\"sizes\":[[300,300,\"http://app.example/x\"]]}");
    }
    assertEquals(150, PhotoFixture.provider().addPhotos(new JsonReader(new StringReader(photos + "]"))));

    GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
        new Intent(PhotoFixture.app(), GalleryActivity.class)).setup().get();
    GalleryAdapter adapter = (GalleryAdapter) ((PhotosGridView) gallery.findViewById(R.id.gridview)).getAdapter();
    assertTrue(TestApp.waitFor(() -> adapter.getCount() == 150 && adapter.getItem(0) != null, 5000));
    assertEquals("p150", ((Cursor) adapter.getItem(0)).getString(0));

    // A row not yet loaded has id -1, and asking for its id does not start a load.
    assertEquals(-1, adapter.getItemId(120));
    adapter.setLoadingBlocked(true);
    assertNull(adapter.getItem(120));
    TestApp.waitFor(() -> false, 300);
    assertNull("loaded for an id or while blocked", adapter.getItem(120));
    adapter.setLoadingBlocked(false);
    // The first unblocked request still returns null but starts the load, which completes later.
    assertNull(adapter.getItem(120));
    assertTrue(TestApp.waitFor(() -> adapter.getItem(120) != null, 5000));
    assertEquals("p30", ((Cursor) adapter.getItem(120)).getString(0));
    // Position 150 is past the last row, so it stays null.
    assertNull(adapter.getItem(150));
  }
}
