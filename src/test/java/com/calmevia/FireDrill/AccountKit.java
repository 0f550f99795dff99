/*
 * Static helpers shared by the account tests: they reach the Robolectric application, the app's
 * account provider and the AccountManager, set up a server user together with this device's
 * account, cut the network off, poll for a condition for up to ten seconds, and find or work views
 * on an activity's screen. Nothing here keeps state between calls except the EULA version field
 * that forgetEulaVersion clears.
 */
package com.calmevia.FireDrill;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmevia.FireDrill.authenticator.EULA;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.PhotoServer;

/** What the account tests share: the app's provider and account, and working its screens. */
final class AccountKit {
  static final String TOKEN_TYPE = "com.calmevia.Gemstone.accessToken";

  private AccountKit() {
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static GemstoneAccountProvider provider() {
    return GemstoneAccountProvider.getAppInstance(app());
  }

  static AccountManager accounts() {
    return AccountManager.get(app());
  }

  static String str(int id) {
    return app().getString(id);
  }

  /** The EULA version is cached for the process; each test starts without it. */
  static void forgetEulaVersion() {
    // The field is static and survives from test to test in one process, so it is set back to null
    // by reflection before a test that needs the EULA checked afresh.
    ReflectionHelpers.setStaticField(EULA.class, "sVersion", null);
  }

  /** A server user who signed that EULA version, and this device's account of it (password, no token). */
  static PhotoServer.User signedIn(String email, int eulaVersion) {
    // The same password goes to the stub server and to the local account, so a sign-in with the
    // stored password matches the server's user.
    PhotoServer.User user = TestApp.server.addUser(email, "secret1", "Someone");
    user.eulaVersion = eulaVersion;
    GemstoneAccount.create(app(), email, "secret1", false);
    return user;
  }

  static void offline() {
    // With a null active network the connectivity service reports no connection, which puts the
    // app in its offline path.
    shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
  }

  static void awaitState(BaseAccountProvider.State state) {
    // The failure message carries the state seen at the end of the wait, which is polled for at
    // most 10000 ms.
    assertTrue("state " + provider().getState() + ", expected " + state,
        TestApp.waitFor(() -> provider().getState() == state, 10000));
  }

  static void await(java.util.function.BooleanSupplier condition) {
    assertTrue(TestApp.waitFor(condition, 10000));
  }

  static void type(Activity activity, int id, String text) {
    ((TextView) activity.findViewById(id)).setText(text);
  }

  static void click(Activity activity, int id) {
    assertTrue(activity.findViewById(id).performClick());
  }

  /** The view showing that text. */
  static View withText(View view, String text) {
    // contentEquals compares characters, so a styled CharSequence still matches plain text.
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      // The search is depth first, in child order, and returns the first match; null means no view
      // under the root shows that text.
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = withText(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  static View withText(Activity activity, int textId) {
    return withText(activity.getWindow().getDecorView(), str(textId));
  }

  static String label(Activity activity, int id) {
    TextView label = (TextView) activity.findViewById(id);
    // Null when the label is INVISIBLE or GONE, so a test can tell a hidden label from an empty
    // one.
    return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
  }
}
