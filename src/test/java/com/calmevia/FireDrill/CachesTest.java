package com.calmevia.FireDrill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.calmevia.FireDrill.provider.DBCache;
import com.calmevia.FireDrill.provider.FullscreenPhotoCache;
import com.calmevia.FireDrill.provider.ImageCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.io.ByteArrayInputStream;

/** The disk and memory caches the image loaders read and fill. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CachesTest {
  private SQLiteDatabase mDb;
  private String mDir;

  @Before
  public void setUp() {
    mDb = SQLiteDatabase.create(null);
    mDir = PhotoFixture.app().getCacheDir().getPath();
  }

  private static ByteArrayInputStream image(int size, String format) {
    return new ByteArrayInputStream(PhotoFixture.image(size, size, Color.RED, format));
  }

  @Test
  public void dbCacheKeepsOneEntryPerKeyAtLeastAsNewAsAsked() {
    DBCache cache = new DBCache(mDb, "test_cache", mDir + "/test");
    cache.put("k", 5, new byte[] {1});
    assertArrayEquals(new byte[] {1}, cache.get("k", 3));
    assertNull("an older entry must not serve a newer version", cache.get("k", 6));
    cache.put("k", 7, new byte[] {2});
    assertArrayEquals(new byte[] {2}, cache.get("k", 7));
    cache.delete("k");
    assertFalse(cache.isDataAvailable("k", 0));
    cache.put("a", 1, new byte[] {3});
    cache.deleteAll();
    assertFalse(cache.isDataAvailable("a", 0));
    cache.put("a", 1, new byte[] {4});
    assertArrayEquals(new byte[] {4}, cache.get("a", 1));
  }

  @Test
  public void imageCacheKeepsSmallBitmapsInMemoryAndTheSourceFormatOnDisk() {
    ImageCache cache = new ImageCache(mDb, mDir);
    cache.enableMemoryCache(1000000, 100 * 100 * 2);
    cache.putBitmap("small", 1, image(50, "png"), 50, 50);
    cache.putBitmap("big", 1, image(200, "jpg"), 200, 200);
    assertNotNull(cache.getMemoryCache().get("small"));
    assertNull(cache.getMemoryCache().get("big"));
    assertEquals((byte) 0x89, cache.get("small", 1)[0]); // PNG
    assertEquals((byte) 0xFF, cache.get("big", 1)[0]); // JPEG
    assertEquals(200, cache.getBitmap("big", 1).getWidth());
  }

  @Test
  public void fullscreenCacheReadsAScaledDownloadBackAtItsStoredSize() {
    FullscreenPhotoCache cache = new FullscreenPhotoCache(mDb, mDir, 100, 100);
    Bitmap stored = cache.putBitmap("p", 1, image(400, "jpg"), 400, 400);
    assertEquals(100, stored.getWidth());
    Bitmap read = cache.getBitmap("p", 1);
    assertEquals(100, read.getWidth());
    assertEquals(100, read.getHeight());
  }
}
