/*
 * Stand-in for HockeyApp's CrashManager (net.hockeyapp.android), which no package registry
 * serves. register only keeps the app identifier and the listener, for tests to read; it looks
 * for no crash reports and sends nothing.
 */
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public class CrashManager {
  private static final String TAG = "CrashManager";

  private static String sAppIdentifier;
  private static CrashManagerListener sListener;

  public static synchronized void register(Context context, String appIdentifier,
      CrashManagerListener listener) {
    sAppIdentifier = appIdentifier;
    sListener = listener;
    Log.i(TAG, "registered " + appIdentifier);
  }

  public static synchronized String getAppIdentifier() {
    return sAppIdentifier;
  }

  public static synchronized CrashManagerListener getListener() {
    return sListener;
  }
}
