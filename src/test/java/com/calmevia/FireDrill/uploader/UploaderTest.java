/*
 * Robolectric tests of the photo uploader, run against the in-process PhotoServer and a fake
 * MediaStore provider (Media) that answers from a static list. setUp starts the server, empties
 * and registers that provider, and reports Wi-Fi; tearDown destroys every service controller kept
 * in mServices, then stops the server. Tests drive the app through the upload screen, the Sharing
 * activity, shared preferences and the account provider. They then poll with await for uploader
 * states, screen summaries, notifications and server state. Some tests hold mServer's monitor, on
 * which PhotoServer routes every request, to freeze uploads or the provider's thread at a chosen
 * point.
 */
package com.calmevia.FireDrill.uploader;

import static com.calmevia.FireDrill.SettingsKit.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.widget.Button;

import com.calmevia.FireDrill.AppTestRunner;
import com.calmevia.FireDrill.GemstoneAccountProvider;
import com.calmevia.FireDrill.SettingsKit;
import com.calmevia.FireDrill.TestApp;
import com.calmevia.FireDrill.preferences.Sharing;
import com.calmevia.FireDrill.preferences.UploadPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.PhotoServer;

@RunWith(AppTestRunner.class)
public class UploaderTest {

  /** MediaStore's images as the device's media provider answers them: file path and type. */
  public static class Media extends ContentProvider {
    /**
     * Each entry is {file path, MIME type}. It is static because Robolectric makes the provider
     * instance itself. It is copy-on-write so query can iterate while the test thread adds photos.
     */
    static final List<String[]> sImages = new CopyOnWriteArrayList<String[]>();

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // Ignores the uri, selection, args and order, and returns every image in sImages as one row.
      // Only the DATA and MIME_TYPE columns are filled, so a projection {_id, _data} gives {null,
      // path}. The projection must not be null, since its length is read.
      MatrixCursor cursor = new MatrixCursor(projection);
      for (String[] image : sImages) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
          row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? image[0]
              : projection[i].equals(MediaStore.Images.Media.MIME_TYPE) ? image[1] : null;
        }
        cursor.addRow(row);
      }
      return cursor;
    }

    /**
     * Only reads matter to the uploader, so type, insert, delete and update do nothing here.
     */
    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  /**
   * Every controller a test builds is kept here so tearDown can destroy it before the server
   * stops; coldShare adds or removes entries itself.
   */
  private final List<ServiceController<UploaderService>> mServices = new ArrayList<ServiceController<UploaderService>>();
  private PhotoServer mServer;

  @Before
  public void setUp() throws Exception {
    mServer = TestApp.startServer();
    // The list is static and outlives each test, so it must be emptied before the provider is
    // registered again.
    Media.sImages.clear();
    // "media" is MediaStore's authority, so the app's queries on MediaStore image URIs reach
    // Media.
    Robolectric.setupContentProvider(Media.class, "media");
    // The uploader waits for Wi-Fi by default, as the first test shows, so each test starts on
    // Wi-Fi.
    SettingsKit.network(ConnectivityManager.TYPE_WIFI);
  }

  @After
  public void tearDown() {
    for (ServiceController<UploaderService> service : mServices) {
      service.destroy();
    }
    TestApp.stopServer();
  }

  /** A real PNG written on the device; its length divides by 4, for exact progress steps. */
  private static File image(String name) throws Exception {
    File file = new File(app().getCacheDir(), name + ".png");
    // The width == 8 term forces at least one write, even when a file of that name already has a
    // fitting length. After each write the width grows by one until the written file's length
    // divides by 4; a length of 77 would go on to width 9, and so on. Two calls with the same
    // sizes write the same bytes, so their files match in length.
    for (int width = 8; file.length() % 4 != 0 || width == 8; width++) {
      ImageIO.write(new java.awt.image.BufferedImage(width, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
    }
    return file;
  }

  /** New photos appear in MediaStore, which tells its observers. */
  private static void newPhotos(String... names) throws Exception {
    for (String name : names) {
      Media.sImages.add(new String[] { image(name).getPath(), "image/png" });
    }
    // The observer registered on EXTERNAL_CONTENT_URI rescans, and Media then reports the new
    // rows.
    app().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
  }

  /** Creates the uploader service as Android does for its first client, and makes it bindable. */
  private Uploader uploaderService() {
    ServiceController<UploaderService> service = Robolectric.buildService(UploaderService.class).create();
    mServices.add(service);
    Uploader uploader = (Uploader) service.get().onBind(new Intent(app(), UploaderService.class));
    // Later bindService calls, such as the screen's, connect to this same binder, so the test and
    // the app see one Uploader.
    shadowOf((Application) app()).setComponentNameAndServiceForBindService(
        new ComponentName(app(), UploaderService.class), uploader);
    return uploader;
  }

  private List<String> titles() {
    return mServer.photos.values().stream().map(p -> p.title).sorted().collect(Collectors.toList());
  }

  private static int sharing() {
    // The app turns the Sharing activity on or off with the uploader source; the tests read that
    // as the component's enabled state.
    return app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), Sharing.class));
  }

  private static void await(String what, java.util.function.BooleanSupplier condition) {
    // Polls for up to 10000 ms and fails with the given label.
    assertTrue(what, TestApp.waitFor(condition, 10000));
  }

  @Test
  public void uploadFromThisDeviceWithProgressPauseNetworkStatesAndRemove() throws Exception {
    GemstoneAccountProvider provider = SettingsKit.signIn("ann@example.com");
    Uploader uploader = uploaderService();
    ActivityController<UploadPreferences> controller = Robolectric.buildActivity(UploadPreferences.class).setup();
    UploadPreferences screen = controller.get();
    Button button = (Button) screen.findViewById(com.calmevia.FireDrill.R.id.button);
    String model = android.os.Build.MODEL;
    assertEquals("Upload the photos on " + model + " to FireDrill.", SettingsKit.find(screen, "source").getSummary().toString());
    assertEquals("Start upload", button.getText().toString());

    button.performClick();
    // The first click creates the uploader source; with no photos the uploader goes straight to
    // Completed.
    await("source", () -> uploader.getState() == Uploader.State.Completed && provider.getUploaderSource() != null);
    String sourceId = provider.getUploaderSource().id;
    // "android" is also the type the server gives an uploader source when the request names none.
    assertEquals("android", mServer.sources.get(sourceId).type);
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, sharing());
    List<String> started = new ArrayList<String>();
    // Drains the queue of started services, so the start is found wherever it sits among them.
    for (Intent i; (i = shadowOf((Application) app()).getNextStartedService()) != null;) {
      started.add(i.getComponent().getClassName());
    }
    assertTrue(started.contains(UploaderService.class.getName()));

    NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    synchronized (mServer) { // the server holds the first upload's answer
      // PhotoServer.handle routes each request under this same monitor, so no upload is answered
      // inside the block. The uploader stays at file 1 of 2 while Pause is clicked.
      newPhotos("a", "b");
      await("uploading", () -> "Uploading 1 of 2".equals(String.valueOf(SettingsKit.find(screen, "source").getSummary()))
          && shadowOf(notifications).getNotification(1) != null);
      assertEquals("Uploading 1 of 2", shadowOf(notifications).getNotification(1).tickerText.toString());
      assertEquals("Pause", button.getText().toString());
      button.performClick();
      await("paused", () -> uploader.getState() == Uploader.State.Paused
          && "Paused at 1 of 2".equals(String.valueOf(SettingsKit.find(screen, "source").getSummary())));
      assertEquals("Resume", button.getText().toString());
    }
    // The lock is released before Resume, so the held request and the second upload can complete.
    button.performClick();
    await("completed", () -> uploader.getState() == Uploader.State.Completed && titles().contains("b")
        && "Upload complete".equals(String.valueOf(SettingsKit.find(screen, "source").getSummary())));
    assertTrue(titles().contains("a"));
    assertEquals("Upload complete", shadowOf(notifications).getNotification(2).tickerText.toString());
    // The progress notification (id 1) is cancelled once the completion notification (id 2) is
    // shown.
    assertNull(shadowOf(notifications).getNotification(1));
    await("counters", () -> String.valueOf(mServer.photos.size()).equals(
        String.valueOf(SettingsKit.find(screen, "photos").getSummary())));
    // Both uploads land in one album on the server, so the albums counter shows 1.
    assertEquals("1", SettingsKit.find(screen, "albums").getSummary().toString());

    // Paused, the screen's handler leaves the uploader; resumed, it is back.
    Handler handler = ReflectionHelpers.getField(screen, "mUploaderHandler");
    // Reads the screen's handler and the list of handlers the uploader notifies. Pausing the
    // activity must remove the handler, and resuming must add it back once the rebind is done.
    List<Handler> handlers = ReflectionHelpers.getField(ReflectionHelpers.getField(uploader, "mNotifier"), "mHandlers");
    controller.pause();
    assertFalse(handlers.contains(handler));
    controller.resume();
    await("bound again", () -> handlers.contains(handler));

    SettingsKit.network(ConnectivityManager.TYPE_MOBILE); // Wi-Fi only by default
    await("no wifi", () -> uploader.getState() == Uploader.State.NoWifi);
    assertEquals("Waiting for Wi-Fi", button.getText().toString());
    assertFalse(button.isEnabled());
    SettingsKit.network(-1);
    await("no network", () -> uploader.getState() == Uploader.State.NoNetwork);
    assertEquals("Waiting for network", button.getText().toString());
    SettingsKit.network(ConnectivityManager.TYPE_WIFI);
    // Wi-Fi returns with an empty queue, so the uploader reports Completed rather than Uploading.
    await("back", () -> uploader.getState() == Uploader.State.Completed);

    screen.onOptionsItemSelected(SettingsKit.menu(screen).getItem(0));
    SettingsKit.ok(SettingsKit.dialog("Remove the photos uploaded from " + model + "?"));
    // Confirming the dialog deletes the source on the server, closes the screen, disables Sharing
    // and stops the uploader.
    await("removed", () -> screen.isFinishing() && provider.getUploaderSource() == null);
    assertNull(mServer.sources.get(sourceId));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, sharing());
    await("stopped", () -> uploader.getState() == Uploader.State.Stopped);
  }

  /**
   * Sends a share to Sharing in a new process, UploaderService not running, playing Android's
   * part: the service is created for the share, a start reaches onStartCommand, and a service
   * that was only bound ends when its client unbinds. The server waits meanwhile, and with it the
   * new process's account provider.
   */
  private ServiceController<UploaderService> coldShare(Intent share) throws InterruptedException {
    Map<?, GemstoneAccountProvider> providers =
        ReflectionHelpers.getStaticField(GemstoneAccountProvider.class, "providers");
    for (GemstoneAccountProvider old : providers.values()) { // the old process ends
      HandlerThread thread = ReflectionHelpers.getField(old, "mHandlerThread");
      thread.quit();
      thread.join();
    }
    // Emptying the map makes the next getAppInstance build a fresh provider, as a new process
    // would.
    providers.clear();
    ShadowApplication system = shadowOf((Application) app());
    ServiceController<UploaderService> service;
    synchronized (mServer) {
      // The service is created while the server is held, so whatever it asks the server waits
      // until the share has been handled.
      service = Robolectric.buildService(UploaderService.class).create();
      system.setComponentNameAndServiceForBindService(
          new ComponentName(app(), UploaderService.class), service.get().onBind(share));
      // The count before the share lets the await see Sharing's own unbind as a new entry.
      int unbound = system.getUnboundServiceConnections().size();
      // Clearing the list leaves only the entries this share causes.
      system.clearStartedServices();
      Sharing sharing = Robolectric.buildActivity(Sharing.class, share).setup().get();
      await("shared", () -> sharing.isFinishing() && system.getUnboundServiceConnections().size() > unbound);
      // Robolectric lists the bind among the started services too, so a start is a second entry.
      long entries = system.getAllStartedServices().stream()
          .filter(i -> UploaderService.class.getName().equals(i.getComponent().getClassName())).count();
      // Two or more entries mean Sharing also started the service, so onStartCommand is delivered
      // and the controller is kept. One entry means it was only bound, and Android would end it
      // after the unbind.
      if (entries > 1) {
        service.startCommand(0, 1);
        mServices.add(service);
      } else {
        service.destroy();
      }
    }
    return service;
  }

  /** The states the Uploader changed to, in order, as it logs them. */
  private static List<String> states() {
    // Keeps the last word of each state-change log, so "State changing from Stopped to Uploading"
    // gives "Uploading". The list covers all logs of the test so far.
    return ShadowLog.getLogsForTag("Uploader").stream()
        .filter(log -> log.msg.startsWith("State changing from "))
        .map(log -> log.msg.substring(log.msg.lastIndexOf(' ') + 1)).collect(Collectors.toList());
  }

  private void assertUploadedAsIs(File... files) throws Exception {
    for (File file : files) {
      // The server takes the title from the upload's file name without its extension, so "one.png"
      // is found as "one".
      String title = file.getName().replace(".png", "");
      await(title, () -> titles().contains(title));
      PhotoServer.Photo photo = mServer.photos.values().stream().filter(p -> p.title.equals(title)).findFirst().get();
      assertArrayEquals(Files.readAllBytes(file.toPath()), photo.data);
    }
  }

  @Test
  public void imagesSharedWhileTheUploaderIsNotRunningAreUploaded() throws Exception {
    GemstoneAccountProvider provider = SettingsKit.signIn("ann@example.com");
    // Right after sign-in there is no uploader source, so Sharing is disabled. Creating one must
    // enable it.
    await("disabled", () -> sharing() == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    assertEquals(0, provider.createUploaderSource().getErrorCode());
    await("enabled", () -> sharing() == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

    File one = image("one");
    File two = image("two");
    ArrayList<Uri> uris = new ArrayList<Uri>();
    uris.add(Uri.fromFile(one));
    uris.add(Uri.fromFile(two));
    ServiceController<UploaderService> service = coldShare(new Intent(Intent.ACTION_SEND_MULTIPLE)
        .setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
    assertUploadedAsIs(one, two);
    await("completed", () -> states().contains("Completed"));
    // The items the drain queued are uploaded at once: no "complete" while they wait.
    assertTrue(states().toString(), states().indexOf("Uploading") >= 0
        && states().indexOf("Uploading") < states().indexOf("Completed"));

    service.destroy(); // the device restarts
    // Removed so tearDown does not destroy this controller a second time.
    mServices.remove(service);
    File three = image("three");
    coldShare(new Intent(Intent.ACTION_SEND).setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(three)));
    assertUploadedAsIs(three);

    // coldShare quit the old provider's thread and cleared the map, so the current instance is
    // fetched again.
    provider = GemstoneAccountProvider.getAppInstance(app());
    assertEquals(0, provider.deleteSource(provider.getUploaderSource().id).getErrorCode());
    await("disabled", () -> sharing() == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
  }

  @Test
  public void aShareBeforeTheUploaderHasItsSourceIsQueuedOnceAndUploaded() throws Exception {
    GemstoneAccountProvider provider = SettingsKit.signIn("ann@example.com");
    assertEquals(0, provider.createUploaderSource().getErrorCode());
    Uploader uploader;
    synchronized (mServer) {
      // The provider's thread waits on the server, so the new uploader hears of its source later.
      provider.updateSourcesState();
      uploader = uploaderService();
      Intent one = new Intent(Intent.ACTION_SEND).setType("image/png")
          .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image("early")));
      Sharing share = Robolectric.buildActivity(Sharing.class, one).setup().get();
      await("shared", share::isFinishing);
      // The provider's request is still held by the server, so the uploader has no source yet and
      // stays Stopped while the share arrives.
      assertEquals(Uploader.State.Stopped, uploader.getState());
    }
    Uploader shared = uploader;
    await("uploaded", () -> titles().equals(List.of("early")) && shared.getState() == Uploader.State.Completed);
    // One file to upload shows the share was queued once, not again when the source became known.
    assertEquals(1, uploader.getNumFilesToUpload());
  }

  @Test
  public void theFirstDecidingCheckSetsTheState() throws Exception {
    GemstoneAccountProvider provider = SettingsKit.signIn("ann@example.com");
    assertEquals(0, provider.createUploaderSource().getErrorCode());
    Uploader uploader = uploaderService();
    await("completed", () -> uploader.getState() == Uploader.State.Completed);
    android.content.SharedPreferences prefs = app().getSharedPreferences(UploaderService.PREFS_NAME, 0);

    // The checks are ordered network, then Wi-Fi, then pause, then queue. Paused on Wi-Fi gives
    // Paused. Paused on mobile with Wi-Fi only gives NoWifi. Allowing mobile gives Paused again.
    // With no network, NoNetwork wins over everything. Back on Wi-Fi and unpaused, the empty queue
    // gives Completed.
    prefs.edit().putBoolean(UploaderService.PREFS_PAUSED, true).commit();
    await("paused", () -> uploader.getState() == Uploader.State.Paused);
    SettingsKit.network(ConnectivityManager.TYPE_MOBILE);
    await("wifi before paused", () -> uploader.getState() == Uploader.State.NoWifi);
    prefs.edit().putBoolean(UploaderService.PREFS_WIFI_ONLY, false).commit();
    await("mobile allowed", () -> uploader.getState() == Uploader.State.Paused);
    SettingsKit.network(-1);
    await("network before all", () -> uploader.getState() == Uploader.State.NoNetwork);
    SettingsKit.network(ConnectivityManager.TYPE_WIFI);
    prefs.edit().putBoolean(UploaderService.PREFS_PAUSED, false).commit();
    await("empty queue", () -> uploader.getState() == Uploader.State.Completed);

    // Signing out removes the account, and the uploader stops.
    assertEquals(0, provider.signOut().getErrorCode());
    await("signed out", () -> uploader.getState() == Uploader.State.Stopped);
  }

  @Test
  public void progressIsTheDoneFilesSlicesPlusTheCurrentFilesShare() throws Exception {
    GemstoneAccountProvider provider = SettingsKit.signIn("ann@example.com");
    assertEquals(0, provider.createUploaderSource().getErrorCode());
    Uploader uploader = uploaderService();
    await("completed", () -> uploader.getState() == Uploader.State.Completed);
    assertEquals(0, uploader.getUploadProgress()); // no file yet: 0, not a division error

    // As in the first test, the held lock keeps the first upload unanswered, so the counts are
    // read mid-batch.
    synchronized (mServer) { // the server holds the first upload's answer
      newPhotos("a", "b");
      await("uploading", () -> uploader.getState() == Uploader.State.Uploading);
      assertEquals(2, uploader.getNumFilesToUpload());
      assertEquals(1, uploader.getCurrentUploadedFileIndex());
    }
    await("done", () -> uploader.getState() == Uploader.State.Completed && mServer.photos.size() == 2);
    assertEquals(100, uploader.getUploadProgress());
    assertEquals(2, uploader.getCurrentUploadedFileIndex()); // clamped to the total
    // The last of two files owns 50 to 100; the bytes of the file sent decide within it.
    long length = new File(Media.sImages.get(1)[0]).length();
    assertEquals(length, new File(Media.sImages.get(0)[0]).length()); // whichever went last
    // Two files give 50 points each. The second file is current, so progress is 50 + 50 ×
    // transferred / length: half of the file gives 50 + 25 = 75, zero gives 50, and four times the
    // length is clamped to 100.
    uploader.transferred(length / 2);
    assertEquals(75, uploader.getUploadProgress());
    uploader.transferred(0);
    assertEquals(50, uploader.getUploadProgress());
    uploader.transferred(length * 4); // never past the whole
    assertEquals(100, uploader.getUploadProgress());

    synchronized (mServer) { // leaving Completed starts a new batch
      newPhotos("c");
      await("next batch", () -> uploader.getState() == Uploader.State.Uploading);
      // The new batch counts only the one new photo and restarts at index 1.
      assertEquals(1, uploader.getNumFilesToUpload());
      assertEquals(1, uploader.getCurrentUploadedFileIndex());
    }
    await("done again", () -> uploader.getState() == Uploader.State.Completed && mServer.photos.size() == 3);
  }

  @Test
  public void uploadedPhotosAreRecordedOncePerAccount() {
    UploadedPhotos uploaded = new UploadedPhotos(app());
    // Records are kept per account key and path, so s2 does not see s1's /b.png.
    assertFalse(uploaded.isUriUploaded("s1", "/a.png"));
    uploaded.setUriUploaded("s1", "/a.png");
    uploaded.setUriUploaded("s2", "/a.png");
    uploaded.setUriUploaded("s1", "/b.png");
    assertTrue(uploaded.isUriUploaded("s1", "/a.png"));
    assertFalse(uploaded.isUriUploaded("s2", "/b.png"));
    try {
      // Recording the same account and path twice hits the table's unique constraint.
      uploaded.setUriUploaded("s1", "/a.png");
      throw new AssertionError("recorded twice");
    } catch (SQLiteConstraintException expected) {
    }
    // reset clears one account's records only; s2's /a.png stays.
    uploaded.reset("s1");
    assertFalse(uploaded.isUriUploaded("s1", "/a.png"));
    assertFalse(uploaded.isUriUploaded("s1", "/b.png"));
    assertTrue(uploaded.isUriUploaded("s2", "/a.png"));
    try {
      // A null account is refused with IllegalArgumentException rather than treated as a key.
      uploaded.isUriUploaded(null, "/a.png");
      throw new AssertionError("null account accepted");
    } catch (IllegalArgumentException expected) {
    }
    uploaded.close();
  }
}
