/*
 * Tests the photo content provider against a stub photo server. Before each test the fixture is
 * started and its provider taken, and the server is stopped afterwards. One test seeds albums on
 * two linked sources, signs in and runs the requested syncs, then checks MIME types, row
 * filtering, the offset and limit parameters, source removal and reset. Another feeds hand-written
 * JSON to addAlbums and addPhotos to check which image size each URL column gets. The sync test
 * drives PhotoSync and AlbumSync, with a subclass that logs request paths and can throw from a
 * chosen request on, to check paging, failed pages, ETag answers and album-by-album refresh.
 */
package com.calmevia.FireDrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;

import com.calmevia.FireDrill.provider.Album;
import com.calmevia.FireDrill.provider.AlbumSync;
import com.calmevia.FireDrill.provider.GemstoneContentProvider;
import com.calmevia.FireDrill.provider.Photo;
import com.calmevia.FireDrill.provider.PhotoSync;
import com.google.gson.stream.JsonReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.PhotoServer;

/** The provider's URIs, source filter, window and reset, and the sync rules under job 15. */
@RunWith(AppTestRunner.class)
public class ProviderTest {
  /**
   * The test takes the provider's authority to be its fully qualified class name, so hand-built
   * URIs such as AUTHORITY + "/albums/3" reach the same matcher as the CONTENT_URI constants.
   */
  private static final String AUTHORITY = "content://" + GemstoneContentProvider.class.getName();

  private GemstoneContentProvider mProvider;

  @Before
  public void setUp() throws Exception {
    PhotoFixture.start();
    mProvider = PhotoFixture.provider();
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  /**
   * Queries through the app's ContentResolver rather than mProvider, projecting the one column and
   * returning each row's value as a string in cursor order; an empty result gives an empty list.
   * Selection args are always null, so any selection must be a literal. try-with-resources closes
   * the cursor.
   */
  private static List<String> column(Uri uri, String column, String selection, String order) {
    List<String> values = new ArrayList<String>();
    try (Cursor c = PhotoFixture.app().getContentResolver().query(uri, new String[] {column},
        selection, null, order)) {
      while (c.moveToNext()) {
        values.add(c.getString(0));
      }
    }
    return values;
  }

  @Test
  public void urisSourceFilterWindowAndReset() throws Exception {
    PhotoServer.Source flickr = PhotoFixture.userWithSource();
    // A second source on the same user, found by email, so rows from two sources exist when one is
    // later removed.
    PhotoServer.Source picasa = TestApp.server.linkSource(TestApp.server.findUser(PhotoFixture.EMAIL),
        "picasa", PhotoFixture.EMAIL);
    PhotoFixture.upload(flickr, "a1", 1000, "A");
    // The flag is set on the returned server photo before any sync runs, so the sync carries it
    // into the provider.
    PhotoFixture.upload(flickr, "a2", 2000, "A").timelineSkip = true;
    PhotoFixture.upload(flickr, "b1", 3000, "B");
    PhotoFixture.upload(picasa, "p1", 4000, "P");
    GemstoneAccountProvider accounts = PhotoFixture.signIn();
    PhotoFixture.runRequestedSyncs();

    assertEquals("vnd.android.cursor.dir/vnd.litl.albums", mProvider.getType(Album.Albums.CONTENT_URI));
    // getType only parses the URI, so album 3 need not exist; a trailing numeric id turns the dir
    // type into the item type.
    assertEquals("vnd.android.cursor.item/vnd.litl.album", mProvider.getType(Uri.parse(AUTHORITY + "/albums/3")));
    assertEquals(Photo.Photos.CONTENT_TYPE, mProvider.getType(Photo.Photos.getAllPhotosContentUri()));
    assertEquals(Photo.Photos.CONTENT_TYPE, mProvider.getType(Photo.Photos.getContentUri(3)));
    assertEquals(Photo.Photos.ENTRY_CONTENT_TYPE, mProvider.getType(Uri.parse(AUTHORITY + "/photos/3/4")));
    // A path outside the matcher must throw IllegalArgumentException; reaching fail means it was
    // accepted.
    try {
      mProvider.getType(Uri.parse(AUTHORITY + "/sources"));
      fail("unknown URI accepted");
    } catch (IllegalArgumentException expected) {
    }

    // photos/<album>: the album's photos, timeline_skip ones too; photos/: the timeline without them.
    long a = PhotoFixture.albumId("A");
    assertEquals(List.of("a1", "a2"), column(Photo.Photos.getContentUri(a), "title", null, "ctime"));
    assertEquals(List.of("p1", "b1", "a1"),
        column(Photo.Photos.getAllPhotosContentUri(), "title", null, "ctime DESC"));
    // Looks up a2's row id inside album A so the photos/<album>/<photo> item URI can be built from
    // real ids.
    String a2 = column(Photo.Photos.getContentUri(a), "_id", "title='a2'", null).get(0);
    assertEquals(List.of("a2"), column(Uri.parse(AUTHORITY + "/photos/" + a + "/" + a2), "title", null, null));
    assertEquals(List.of("A"), column(Uri.parse(AUTHORITY + "/albums/" + a), "title", null, null));

    // offset,limit; an offset without a limit is ignored.
    Uri albums = Album.Albums.CONTENT_URI;
    // Titles in descending order are P, B, A; offset 1 skips P and limit 2 keeps B and A.
    assertEquals(List.of("B", "A"), column(albums.buildUpon().appendQueryParameter("offset", "1")
        .appendQueryParameter("limit", "2").build(), "title", null, "title DESC"));
    // With offset 2 and no limit all three albums come back.
    assertEquals(3, column(albums.buildUpon().appendQueryParameter("offset", "2").build(), "title",
        null, null).size());

    // Only the account's sources are shown: removing one hides its rows at once.
    assertEquals(0, accounts.deleteSource(picasa.id).getErrorCode());
    // Polls up to 5000 ms until the account lists only the remaining source.
    assertTrue(TestApp.waitFor(() -> accounts.getSources().size() == 1, 5000));
    assertEquals(List.of("A", "B"), column(albums, "title", null, "title"));
    // The timeline now holds a1 and b1: p1 went with its source and a2 is still skipped.
    assertEquals(2, column(Photo.Photos.getAllPhotosContentUri(), "title", null, null).size());

    // reset empties the albums table and the photos of album A.
    mProvider.reset();
    assertEquals(0, PhotoFixture.count(albums));
    assertEquals(0, column(Photo.Photos.getContentUri(a), "title", null, null).size());
  }

  @Test
  public void coverAndPhotoSizesAndAlbumLinks() throws IOException {
    // Cover sizes are 800x600 (480,000 px), 1280x960 (1,228,800 px) and 2048x1536 (3,145,728 px);
    // the expected u1280 is the one nearest a megapixel, 228,800 px off.
    String album = "{\"id\":\"g1\",\"ctime\":5,\"title\":\"T\",\"cover_photo\":{\"sizes\":"
        + "[[800,600,\"u800\"],[1280,960,\"u1280\"],[2048,1536,\"u2048\"]]}}";
    // The second entry has only an id and a ctime, and the call is expected to report 1 for the
    // two-element array.
    assertEquals(1, mProvider.addAlbums(new JsonReader(new StringReader(
        "[" + album + ",{\"id\":\"g2\",\"ctime\":6}]"))));
    assertEquals(List.of("u1280"), column(Album.Albums.CONTENT_URI, "thumbnail_url", null, null));

    // Thumbnail: the smallest size of at least 285x285; desktop: the closest to a megapixel.
    String photo = "[{\"id\":\"p1\",\"ctime\":7,\"source_name\":\"S\",\"group_ids\":[\"g1\",\"gx\"],"
        + "\"sizes\":[[100,100,\"t100\"],[300,300,\"t300\"],[500,500,\"t500\"],[1200,900,\"d1200\"]]}]";
    // The photo names g1 and an unknown group gx; it is expected to appear under album T, looked
    // up by title below.
    assertEquals(1, mProvider.addPhotos(new JsonReader(new StringReader(photo))));
    Uri inAlbum = Photo.Photos.getContentUri(PhotoFixture.albumId("T"));
    // 100x100 is under 285x285, so 300x300 is the smallest that qualifies.
    assertEquals(List.of("t300"), column(inAlbum, "thumbnail_url", null, null));
    // 1200x900 is 1,080,000 px, 80,000 off a megapixel, closer than 500x500 at 250,000 px.
    assertEquals(List.of("d1200"), column(inAlbum, "desktop_size_url", null, null));
  }

  /** A PhotoSync that records its requests and can fail from a given page on. */
  private static class RecordingPhotoSync extends PhotoSync {
    /**
     * Request paths in the order sent, recorded before the failure check so a failing request is
     * listed too.
     */
    final List<String> requests = new ArrayList<String>();
    /**
     * One-based index of the first request that throws: 2 lets the first page through and fails
     * the second, while 99 is never reached by a two-page sync.
     */
    final int failFrom;

    RecordingPhotoSync(GemstoneContentProvider provider, int failFrom) {
      // Built on the provider's own database, so its writes land in the rows the test queries.
      super(PhotoFixture.app(), provider.getReadableDatabase());
      this.failFrom = failFrom;
    }

    @Override
    protected HttpResponse getResponse(HttpUriRequest request) throws IOException {
      requests.add(request.getURI().getPath());
      if (requests.size() >= failFrom) {
        throw new IOException("network down");
      }
      return super.getResponse(request);
    }
  }

  @Test
  public void syncPagesNotModifiedFailuresAndGenerations() throws Exception {
    PhotoServer.Source source = PhotoFixture.userWithSource();
    byte[] jpeg = PhotoFixture.image(8, 8, java.awt.Color.BLUE, "jpg");
    // 501 photos in no album with ctimes 1 to 501, plus the two album photos below, make 503 rows
    // and force a second page of 500.
    for (int i = 1; i <= 501; i++) {
      TestApp.server.addPhoto(source, Collections.emptyList(), "n" + i, jpeg, i);
    }
    PhotoServer.Photo kept = PhotoFixture.upload(source, "kept", 600, "Kept");
    PhotoServer.Photo changed = PhotoFixture.upload(source, "changed", 700, "Changed");
    String token = PhotoFixture.signIn().getToken();
    PhotoFixture.runRequestedSyncs();
    assertEquals(503, PhotoFixture.count(Photo.Photos.getAllPhotosContentUri()));

    // All photos come in pages of 500, newest first.
    RecordingPhotoSync all = new RecordingPhotoSync(mProvider, 99);
    SyncResult result = new SyncResult();
    all.sync(token, result);
    // 503 rows at 500 per page: page 1 holds 500 and page 2 the last 3.
    assertEquals(List.of("/api/0/photo/by_page/1/500/", "/api/0/photo/by_page/2/500/"), all.requests);
    assertEquals(503, result.stats.numEntries);

    // A failed page keeps the rows of earlier generations.
    TestApp.server.photos.remove(TestApp.server.photos.values().stream()
        .filter(p -> "n1".equals(p.title)).findFirst().get().id);
    RecordingPhotoSync failing = new RecordingPhotoSync(mProvider, 2);
    result = new SyncResult();
    failing.sync(token, result);
    failing.close();
    assertEquals(1, result.stats.numIoExceptions);
    assertEquals(503, PhotoFixture.count(Photo.Photos.getAllPhotosContentUri()));

    // Unchanged albums answer 304 to the ETag a clean sync stored (a sync that got 304 itself
    // stores none, so the next one downloads again).
    for (int i = 0; i < 2 && mProvider.readMetadata("etag") == null; i++) {
      mProvider.sync(token, new SyncResult());
    }
    // A separate AlbumSync on the same database, so it sends the stored ETag and the unchanged
    // albums come back as 304: no error and no entries.
    AlbumSync albums = new AlbumSync(PhotoFixture.app(), mProvider.getReadableDatabase());
    result = new SyncResult();
    assertFalse(albums.sync(token, result));
    assertFalse(result.hasError());
    assertEquals(0, result.stats.numEntries);
    // A bad token is an auth failure.
    result = new SyncResult();
    assertFalse(albums.sync("bad", result));
    assertEquals(1, result.stats.numAuthExceptions);
    albums.close();

    // Album by album: a changed album is fetched again, an unchanged one keeps its photos, and
    // photos gone from the server go once the sync is clean.
    TestApp.server.photos.remove(changed.id);
    PhotoFixture.upload(source, "new", 800, "Changed");
    result = new SyncResult();
    mProvider.sync(token, result);
    assertFalse(result.hasError());
    assertEquals(List.of("new"), column(Photo.Photos.getContentUri(PhotoFixture.albumId("Changed")), "title", null, null));
    assertEquals(List.of(kept.title), column(Photo.Photos.getContentUri(PhotoFixture.albumId("Kept")), "title", null, null));
    // 503 less n1 (removed now that the sync is clean), less changed, plus new, gives 502.
    assertEquals(502, PhotoFixture.count(Photo.Photos.getAllPhotosContentUri()));
  }
}
