package com.calmevia.FireDrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.calmevia.FireDrill.provider.GemstoneContentProvider;
import com.calmevia.FireDrill.syncadapter.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import stubserver.PhotoServer;

/** Photos uploaded to the stand-in server, a signed-in app, and syncs run as Android runs them. */
final class PhotoFixture {
  static final String EMAIL = "ann@example.com";
  static final String PASSWORD = "secret12";

  private PhotoFixture() {
  }

  /**
   * A fresh stand-in server, and no process-wide objects left from an earlier test's application
   * (the sync adapter and analytics keep the context they were made with).
   */
  static void start() throws Exception {
    TestApp.startServer();
    setStatic(SyncService.class, "syncAdapter", null);
    setStatic(com.calmevia.FireDrill.analytics.Analytics.class, "sInstance", null);
  }

  static void setStatic(Class<?> type, String name, Object value) {
    try {
      java.lang.reflect.Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static GemstoneContentProvider provider() {
    android.content.ContentProviderClient client = app().getContentResolver()
        .acquireContentProviderClient(GemstoneContentProvider.class.getName());
    GemstoneContentProvider provider = (GemstoneContentProvider) client.getLocalContentProvider();
    client.release();
    return provider;
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** A real user on the server with one linked source (so the app has sources). */
  static PhotoServer.Source userWithSource() {
    PhotoServer.User user = TestApp.server.addUser(EMAIL, PASSWORD, "Ann");
    user.eulaVersion = TestApp.server.getEulaVersion();
    return TestApp.server.linkSource(user, "flickr", EMAIL);
  }

  /** Image bytes the server can read: a JPEG (or PNG) of that size in one colour. */
  static byte[] image(int width, int height, Color color, String format) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        image.setRGB(x, y, color.getRGB());
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, format, out);
    } catch (IOException e) {
      throw new AssertionError(e);
    }
    return out.toByteArray();
  }

  /** Uploads a photo (ctime in seconds) to the source, in the albums named. */
  static PhotoServer.Photo upload(PhotoServer.Source source, String title, long ctime, String... albums) {
    return TestApp.server.addPhoto(source, Arrays.asList(albums), title,
        image(64, 48, Color.getHSBColor(ctime % 7 / 7f, 0.5f, 0.8f), "jpg"), ctime);
  }

  /** Signs in through the app's own account provider (token, account, user info). */
  static GemstoneAccountProvider signIn() {
    GemstoneAccountProvider provider = GemstoneAccountProvider.getAppInstance(app());
    assertEquals(0, provider.signInTask(EMAIL, PASSWORD).getErrorCode());
    assertTrue("not signed in", TestApp.waitFor(
        () -> provider.getState() == BaseAccountProvider.State.Authenticated
            && provider.getSourcesState() == BaseAccountProvider.SourcesState.HasSource, 10000));
    return provider;
  }

  /**
   * Runs every sync the app asked for (SyncManager.requestSync starts SyncService), as Android
   * would start the service, until each has stopped itself.
   */
  static int runRequestedSyncs() {
    int runs = 0;
    Intent intent;
    while ((intent = shadowOf(app()).getNextStartedService()) != null) {
      if (!SyncService.class.getName().equals(intent.getComponent().getClassName())) {
        continue;
      }
      ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, intent);
      SyncService service = controller.create().get();
      controller.startCommand(0, ++runs);
      assertTrue("sync did not finish",
          TestApp.waitFor(() -> shadowOf(service).isStoppedBySelf(), 20000));
      controller.destroy();
    }
    return runs;
  }

  /** Asks for a sync as the app does and runs it. */
  static void sync() {
    SyncManager.getAppInstance(app()).requestSync();
    assertTrue(runRequestedSyncs() > 0);
  }

  /**
   * Runs the main looper's clock on in frames, drawing the view's window each frame as the
   * system's view root would (Robolectric does not draw), so that view animations run and end.
   */
  static void drawFrames(android.view.View view, long millis) {
    android.view.View root = view.getRootView();
    android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
        Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
    Object attachInfo = org.robolectric.util.ReflectionHelpers.getField(root, "mAttachInfo");
    for (long t = 0; t < millis; t += 16) {
      shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
      org.robolectric.util.ReflectionHelpers.setField(attachInfo, "mDrawingTime",
          android.os.SystemClock.uptimeMillis());
      root.draw(canvas);
    }
  }

  static long albumId(String title) {
    try (Cursor c = app().getContentResolver().query(com.calmevia.FireDrill.provider.Album.Albums.CONTENT_URI,
        new String[] {"_id"}, "title=?", new String[] {title}, null)) {
      assertTrue("no album " + title, c.moveToFirst());
      return c.getLong(0);
    }
  }

  static int count(Uri uri) {
    try (Cursor c = app().getContentResolver().query(uri, null, null, null, null)) {
      return c.getCount();
    }
  }
}
