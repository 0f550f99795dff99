package com.calmevia.FireDrill;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.PhotoServer;

/** What the tests share: the stand-in server, and running the app's screens as Android would. */
public final class TestApp {
  public static PhotoServer server;

  private TestApp() {
  }

  /** A fresh stand-in server on this machine's ports 80 and 443, with EULA version 1. */
  public static PhotoServer startServer() throws Exception {
    stopServer();
    server = new PhotoServer(1);
    server.start();
    return server;
  }

  public static void stopServer() {
    if (server != null) {
      server.stop();
      server = null;
    }
  }

  /** Runs the main looper until the condition holds, letting background threads work meanwhile. */
  public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return true;
      }
      if (System.currentTimeMillis() > end) {
        return false;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
  }

  /** Waits for the next activity the app starts and brings it up as Android would. */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> T next(Class<T> expected) throws Exception {
    Intent intent = nextIntent();
    assertNotNull("no activity started", intent);
    if (!expected.getName().equals(intent.getComponent().getClassName())) {
      throw new AssertionError("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
    }
    return Robolectric.buildActivity(expected, intent).setup().get();
  }

  /** The next activity intent the app sends, waiting up to ten seconds for it. */
  public static Intent nextIntent() {
    final Intent[] found = new Intent[1];
    waitFor(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
    return found[0];
  }
}
