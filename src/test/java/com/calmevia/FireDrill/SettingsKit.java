package com.calmevia.FireDrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the settings tests share: a signed-in account, the network, and taps on screens. */
public final class SettingsKit {
  public static final String PASSWORD = "secret1";

  private SettingsKit() {
  }

  public static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  /** A real user made on the server and signed in through the app's provider, sources known. */
  public static GemstoneAccountProvider signIn(String email) {
    TestApp.server.addUser(email, PASSWORD, "Ann");
    final GemstoneAccountProvider provider = GemstoneAccountProvider.getAppInstance(app());
    assertEquals(0, provider.signInTask(email, PASSWORD).getErrorCode());
    assertTrue("not signed in", TestApp.waitFor(() -> provider.getState() == BaseAccountProvider.State.Authenticated
        && provider.getSourcesState() != BaseAccountProvider.SourcesState.Unknown, 10000));
    return provider;
  }

  /** Makes the active network Wi-Fi, mobile or none (type -1) and broadcasts the change. */
  public static void network(int type) {
    ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = type < 0 ? null
        : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    shadowOf(cm).setActiveNetworkInfo(info);
    app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    TestApp.waitFor(() -> false, 100);
  }

  /** The preference with that key or title on the screen's list, or null. */
  public static Preference find(PreferenceActivity screen, String keyOrTitle) {
    TestApp.waitFor(() -> false, 50);
    ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      Preference pref = (Preference) adapter.getItem(i);
      if (keyOrTitle.equals(pref.getKey()) || keyOrTitle.equals(String.valueOf(pref.getTitle()))) {
        return pref;
      }
    }
    return null;
  }

  /** Taps the row as the user does, through the screen's list view. */
  public static void tap(PreferenceActivity screen, String keyOrTitle) {
    Preference pref = find(screen, keyOrTitle);
    ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItem(i) == pref) {
        screen.getListView().performItemClick(null, i, adapter.getItemId(i));
        return;
      }
    }
    fail("no row " + keyOrTitle);
  }

  /** The ABS options menu the activity builds. */
  public static Menu menu(Activity activity) {
    Menu menu = new MenuBuilder(activity);
    if (activity instanceof com.actionbarsherlock.app.SherlockPreferenceActivity) {
      ((com.actionbarsherlock.app.SherlockPreferenceActivity) activity).onCreateOptionsMenu(menu);
    } else {
      ((com.actionbarsherlock.app.SherlockFragmentActivity) activity).onCreateOptionsMenu(menu);
    }
    return menu;
  }

  /** Waits for an alert with that message (a ProgressDialog's too) and returns it. */
  public static AlertDialog dialog(String message) {
    assertTrue("no dialog: " + message, TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  public static void ok(AlertDialog dialog) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestApp.waitFor(() -> false, 50);
  }

  /** Drops the activity intents sent so far. */
  public static void clearIntents() {
    while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
    }
  }

  public static Intent nextStarted() {
    TestApp.waitFor(() -> false, 50);
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }
}
