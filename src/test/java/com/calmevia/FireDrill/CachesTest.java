/*
 * Checks three caches against an in-memory SQLite database and the app's cache directory. They are
 * the versioned byte cache, the image cache with its memory layer, and the fullscreen cache that
 * stores downloads scaled down to a bound. Images are generated red squares encoded as PNG or
 * JPEG. One case decodes a download on another thread, held mid-read by latches, to show that a
 * concurrent read of an already stored photo keeps its size.
 */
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
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

/** The disk and memory caches the image loaders read and fill. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CachesTest {
  private SQLiteDatabase mDb;
  private String mDir;

  @Before
  public void setUp() {
    // A null path gives an in-memory database, so no cache rows persist from one test to the next.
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
    // Asked for version 3, the entry stored at version 5 is new enough and is returned.
    assertArrayEquals(new byte[] {1}, cache.get("k", 3));
    assertNull("an older entry must not serve a newer version", cache.get("k", 6));
    cache.put("k", 7, new byte[] {2});
    // Putting version 7 replaces the entry for the same key.
    assertArrayEquals(new byte[] {2}, cache.get("k", 7));
    cache.delete("k");
    assertFalse(cache.isDataAvailable("k", 0));
    cache.put("a", 1, new byte[] {3});
    // deleteAll removes every key but leaves the cache usable for new puts.
    cache.deleteAll();
    assertFalse(cache.isDataAvailable("a", 0));
    cache.put("a", 1, new byte[] {4});
    assertArrayEquals(new byte[] {4}, cache.get("a", 1));
  }

  @Test
  public void imageCacheKeepsSmallBitmapsInMemoryAndTheSourceFormatOnDisk() {
    ImageCache cache = new ImageCache(mDb, mDir);
    // With the second limit at 20000, the 50 by 50 bitmap is kept in memory and the 200 by 200 one
    // is not.
    cache.enableMemoryCache(1000000, 100 * 100 * 2);
    cache.putBitmap("small", 1, image(50, "png"), 50, 50);
    cache.putBitmap("big", 1, image(200, "jpg"), 200, 200);
    assertNotNull(cache.getMemoryCache().get("small"));
    assertNull(cache.getMemoryCache().get("big"));
    // The leading bytes show that the disk copy keeps each source's own encoding.
    assertEquals((byte) 0x89, cache.get("small", 1)[0]); // PNG
    assertEquals((byte) 0xFF, cache.get("big", 1)[0]); // JPEG
    // The large image, absent from memory, is still read back from disk at full size.
    assertEquals(200, cache.getBitmap("big", 1).getWidth());
  }

  @Test
  public void fullscreenCacheReadsAScaledDownloadBackAtItsStoredSize() throws Exception {
    FullscreenPhotoCache cache = new FullscreenPhotoCache(mDb, mDir, 100, 100);
    // A 400 pixel download is scaled to the 100 by 100 bound before it is stored.
    Bitmap stored = cache.putBitmap("p", 1, image(400, "jpg"), 400, 400);
    assertEquals(100, stored.getWidth());
    Bitmap read = cache.getBitmap("p", 1);
    assertEquals(100, read.getWidth());
    assertEquals(100, read.getHeight());

    // A read on another thread while a large download is being decoded (sampled) keeps that size.
    CountDownLatch decoding = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    // Each read signals that decoding has begun and then blocks until released, holding the decode
    // of q in progress.
    InputStream download = new FilterInputStream(image(800, "jpg")) {
      @Override
      public int read(byte[] buffer, int offset, int length) throws IOException {
        decoding.countDown();
        try {
          release.await();
        } catch (InterruptedException e) {
          throw new IOException(e);
        }
        return super.read(buffer, offset, length);
      }
    };
    Thread downloader = new Thread(() -> cache.putBitmap("q", 1, download, 800, 800));
    downloader.start();
    decoding.await();
    // The finally releases and joins the downloader even if the check fails, so its thread is
    // never left blocked.
    try {
      assertEquals(100, cache.getBitmap("p", 1).getWidth());
    } finally {
      release.countDown();
      downloader.join();
    }
  }
}
