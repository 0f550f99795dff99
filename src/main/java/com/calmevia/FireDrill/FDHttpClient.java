package com.calmevia.FireDrill;

import android.content.Context;
import android.content.pm.PackageManager;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpProtocolParams;

/**
 * The app's HttpClient. Its pooling connection manager lets several threads share one client,
 * and every request carries the app's user agent.
 */
public class FDHttpClient extends DefaultHttpClient {

  public FDHttpClient(Context context) {
    super(new PoolingClientConnectionManager());
    HttpProtocolParams.setUserAgent(getParams(), getUserAgentString(context));
  }

  /**
   * The app name and its versionName, for example "FireDrill/1.0".
   */
  public static String getUserAgentString(Context context) {
    String versionName;
    try {
      versionName = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      versionName = null;
    }
    return context.getString(R.string.app_name) + "/" + versionName;
  }
}
