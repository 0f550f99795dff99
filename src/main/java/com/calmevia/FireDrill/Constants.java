package com.calmevia.FireDrill;

import android.os.Build;

/**
 * App-wide settings: the server every request goes to, the third-party keys and the device
 * quirks worked out once from android.os.Build.
 */
public final class Constants {

  /** The app's server. Callers append a path without a leading slash. */
  public static final String BASE_URL = "http://app.example/";

  /** Source icons live here as "<type>_<size>.png". */
  public static final String ICON_URL_PREFIX = BASE_URL + "static/icons/";

  public static final String PUBNUB_CHANNEL_PREFIX = "YOUR_PUBNUB_CHANNEL_PREFIX";

  public static final String LOCALYTICS_KEY = "YOUR_LOCALYTICS_KEY";

  public static final String HOCKEY_APP_ID = "YOUR_HOCKEY_APP_ID";

  /** Barnes & Noble NOOK devices report this manufacturer. */
  public static final boolean IS_NOOK = "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER);

  /** The NOOK Tablet (model BNTV250 and its variants), which reports a normal-size screen. */
  public static final boolean IS_NOOK_TABLET = IS_NOOK && Build.MODEL != null
      && Build.MODEL.toUpperCase().startsWith("BNTV250");

  private Constants() {
  }
}
