/*
 * Tests the source objects and the account provider's source lists. source builds a
 * ConnectedSource with a fixed name and type, and available builds a Source from name, type and
 * url. One test deletes three linked sources in a row through the provider; one checks that
 * updateFrom copies only from a source with the same id and posts change callbacks on the
 * listener's handler; one checks that isLocalUploader matches only this device's uploader rid; the
 * last checks Source equality and list order, and that the provider reports a changed available
 * list only when it differs. The server is stopped after each test, and only tests that need it
 * start it.
 */
package com.calmevia.FireDrill;

import static com.calmevia.FireDrill.SettingsKit.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.calmevia.FireDrill.preferences.Source;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SourcesTest {

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  /**
   * Only id, rid and percent vary between calls; name and type stay fixed.
   */
  private static ConnectedSource source(String id, String rid, double percent) {
    ConnectedSource source = new ConnectedSource();
    source.id = id;
    source.name = "Flickr";
    source.type = "flickr";
    source.rid = rid;
    source.percent = percent;
    return source;
  }

  private static Source available(String name, String type, String url) {
    Source source = new Source();
    source.name = name;
    source.type = type;
    source.url = url;
    return source;
  }

  @Test
  public void sourcesRemovedOneAfterAnotherEachReachTheServer() throws Exception {
    TestApp.startServer();
    GemstoneAccountProvider provider = SettingsKit.signIn("ann@example.com");
    stubserver.PhotoServer.User user = TestApp.server.findUser("ann@example.com");
    for (String type : new String[] {"flickr", "facebook", "picasa"}) {
      String id = TestApp.server.linkSource(user, type, "ann-" + type).id;
      // Each delete's answer must hand its connection back, or the third waits for one forever.
      assertEquals(0, provider.deleteSource(id).get(10, TimeUnit.SECONDS).getInt(android.accounts.AccountManager.KEY_ERROR_CODE));
      assertFalse(TestApp.server.sources.containsKey(id));
    }
  }

  @Test
  public void updateFromCopiesAChangeAndTellsTheListenersOnTheirHandler() {
    ConnectedSource kept = source("1", null, 10);
    AtomicInteger calls = new AtomicInteger();
    Handler main = new Handler(Looper.getMainLooper());
    ConnectedSource.ChangeListener listener = new ConnectedSource.ChangeListener() {
      public void onSourceChanged(ConnectedSource source) {
        calls.incrementAndGet();
      }

      public Handler getHandler() {
        return main;
      }
    };
    kept.addChangeListener(listener);
    // Waiting on a condition that is never true just runs the main looper for 10 ms, so posted
    // callbacks get delivered.
    TestApp.waitFor(() -> false, 10);
    assertEquals(1, calls.get()); // told the current state on adding

    // A different id is refused with false and nothing is copied: kept.id stays "1".
    assertFalse(kept.updateFrom(source("other id", null, 10)));
    assertEquals("1", kept.id);
    ConnectedSource news = source("1", null, 55.5);
    news.hasError = true;
    news.totalPhotos = 7;
    news.lastSyncTime = 1234;
    // Same id, so percent, hasError, totalPhotos and lastSyncTime are copied and a callback is
    // posted.
    assertTrue(kept.updateFrom(news));
    assertEquals(1, calls.get()); // posted, not called inline
    TestApp.waitFor(() -> false, 10);
    assertEquals(2, calls.get());
    assertEquals(55.5, kept.percent, 0);
    assertTrue(kept.hasError);
    assertEquals(7, kept.totalPhotos);
    assertEquals(1234, kept.lastSyncTime);

    news.login = "ann";
    // Changing only login still counts as a change and returns true.
    assertTrue(kept.updateFrom(news));
    kept.removeChangeListener(listener); // removed before its post runs
    TestApp.waitFor(() -> false, 10);
    assertEquals(2, calls.get());
    assertEquals("ann", kept.login);
  }

  @Test
  public void onlyTheSourceWithThisDevicesUploaderIdIsTheLocalUploader() {
    // Before the device rid is fetched, neither another rid nor a null rid matches.
    assertFalse(source("1", "some-rid", 0).isLocalUploader(app()));
    assertFalse(source("1", null, 0).isLocalUploader(app()));
    String rid = ConnectedSource.getUploaderRid(app());
    // Two calls return the same rid, so it is stable for the app.
    assertEquals(rid, ConnectedSource.getUploaderRid(app()));
    assertTrue(source("1", rid, 0).isLocalUploader(app()));
    // After the rid exists, other and null rids still do not match.
    assertFalse(source("1", "some-rid", 0).isLocalUploader(app()));
    assertFalse(source("1", null, 0).isLocalUploader(app()));
  }

  @Test
  public void availableSourceListsCompareByEveryFieldInOrder() throws Exception {
    Source flickr = available("Flickr", "flickr", "/fd/link/flickr/");
    Source picasa = available("Picasa", "picasa", null);
    assertEquals(flickr, available("Flickr", "flickr", "/fd/link/flickr/"));
    assertEquals(flickr.hashCode(), available("Flickr", "flickr", "/fd/link/flickr/").hashCode());
    assertEquals(picasa, available("Picasa", "picasa", null));
    assertNotEquals(flickr, available("Flickr", "flickr", "/fd/link/other/"));
    assertNotEquals(flickr, available("Flickr", "facebook", "/fd/link/flickr/"));
    // A null url and an empty url are not equal.
    assertNotEquals(picasa, available("Picasa", "picasa", ""));
    assertEquals(List.of(flickr, picasa), List.of(available("Flickr", "flickr", "/fd/link/flickr/"), picasa));
    // Same elements in another order are unequal, so list order counts.
    assertNotEquals(List.of(flickr, picasa), List.of(picasa, flickr));

    // The provider tells its listeners only when a refresh brings a different list.
    TestApp.startServer();
    GemstoneAccountProvider provider = SettingsKit.signIn("ann@example.com");
    // Waits until the provider has loaded the three available sources the server offers.
    assertTrue(TestApp.waitFor(() -> provider.getAvailableSources().size() == 3, 10000));
    AtomicInteger changes = new AtomicInteger();
    provider.addStateChangeListener(new BaseAccountProvider.StateChangeListener() {
      public void onStateChanged(BaseAccountProvider p) {
      }

      public void onSourcesStateChanged(BaseAccountProvider p) {
      }

      public void onSourcesChanged(BaseAccountProvider p) {
      }

      public void onAvailableSourcesChanged(BaseAccountProvider p) {
        changes.incrementAndGet();
      }
    });
    // Two refreshes with the server's list unchanged; getResult blocks until each finishes.
    provider.updateAvailableSources().getResult();
    provider.updateAvailableSources().getResult();
    assertEquals(1, changes.get()); // only the replay on adding the listener
    // The order from the server is kept, so its first entry is the first in the provider's list.
    assertEquals("flickr", provider.getAvailableSources().get(0).type);
  }
}
