/*
 * Tests the order in which the Downloader works and the MultiQueue underneath it, with the server
 * running for the icon fetches. The queue test shows that queues added earlier are polled first
 * and that a capped queue gives back one item when it overflows. The download test holds the
 * worker inside isCached on the first item so that later requests pile up, then releases it and
 * records each callback in order.
 */
package com.calmevia.FireDrill.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calmevia.FireDrill.AppTestRunner;
import com.calmevia.FireDrill.Constants;
import com.calmevia.FireDrill.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The order the shared Downloader fetches in, and its MultiQueue. */
@RunWith(AppTestRunner.class)
public class DownloaderTest {

  @Before
  public void setUp() throws Exception {
    TestApp.startServer();
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  @Test
  public void multiQueuePollsEarlierQueuesFirstWithinTheirLimits() {
    MultiQueue<String> queue = new MultiQueue<String>();
    // addQueue returns the new queue's index; 2 caps that queue at two items, while -1 leaves it
    // uncapped.
    int limited = queue.addQueue(2);
    int open = queue.addQueue(-1);
    queue.addLast(open, "x");
    assertNull(queue.addLast(limited, "1"));
    assertNull(queue.addLast(limited, "2"));
    // A full queue hands back the item at its tail as the overflow: adding 3 last returns 3
    // itself, and adding 0 first pushes out 2.
    assertEquals("3", queue.addLast(limited, "3"));
    assertEquals("2", queue.addFirst(limited, "0"));
    // The capped queue drains, 0 then 1, before the open queue's x, even though x was added first.
    assertEquals(List.of("0", "1", "x"), List.of(queue.pollFirst(), queue.pollFirst(), queue.pollFirst()));
    assertNull(queue.pollFirst());
  }

  @Test
  public void visibleItemsGoFirstAndARepeatedOneMovesToTheEnd() throws Exception {
    String icon = Constants.ICON_URL_PREFIX + "flickr_20.png";
    CountDownLatch busy = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    List<String> order = new CopyOnWriteArrayList<String>();
    Downloader.CacheHandler handler = new Downloader.CacheHandler() {
      @Override
      public boolean isCached(Object o, String id, long timestamp) {
        // The first item blocks its worker here until released, so every later request is queued
        // up behind it in a known state.
        if (o.equals("first")) {
          busy.countDown();
          try {
            release.await(5, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
        return o.equals("cached");
      }

      @Override
      public void onDownloadReady(Object o, InputStream in, String id, long timestamp) {
        order.add(o + ":" + id);
      }

      @Override
      public void onDownloadError(Object o, Exception e) {
        order.add(o + ":error");
      }
    };
    Downloader downloader = new Downloader();
    downloader.downloadVisibleItem("first", icon, "f", 0, handler);
    assertTrue(busy.await(5, TimeUnit.SECONDS));
    // These requests are queued while the worker is busy: one cache item and five visible ones,
    // two of them for the same object a.
    downloader.downloadCacheItem(icon, "c", 0, handler, "prefetch");
    downloader.downloadVisibleItem("a", icon, "a1", 0, handler);
    downloader.downloadVisibleItem("cached", icon, "k", 0, handler);
    downloader.downloadVisibleItem("b", icon, "b", 0, handler);
    downloader.downloadVisibleItem("bad", icon + " x", "x", 0, handler);
    downloader.downloadVisibleItem("a", icon + "-gone", "a2", 0, handler);
    release.countDown();
    // Five callbacks arrive: cached is skipped because isCached returns true, the earlier a
    // request is replaced by the later one, whose -gone URL errors, and the cache item comes after
    // all visible ones.
    assertTrue(TestApp.waitFor(() -> order.size() == 5, 5000));
    // A URL that is no URI is that item's error, and the worker goes on.
    assertEquals(List.of("first:f", "b:b", "bad:error", "a:error", "prefetch:c"), order);
  }
}
