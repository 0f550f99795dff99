/*
 * Tests the main Settings screen. The first test signs in with a camera present, links a Flickr
 * source on the server and creates the uploader source. It then checks the five available entries
 * in order, the account summary and the absence of the offline row, checks which activity each
 * entry starts, and checks that Done opens the main screen and finishes. The second test starts
 * from a temporary account with no sources. It follows the connected group and the Done state as a
 * source is linked, and the swap between the source groups and the offline notice as the network
 * drops and returns.
 */
package com.calmevia.FireDrill.preferences;

import static com.calmevia.FireDrill.SettingsKit.app;
import static com.calmevia.FireDrill.SettingsKit.find;
import static com.calmevia.FireDrill.SettingsKit.nextStarted;
import static com.calmevia.FireDrill.SettingsKit.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceGroup;

import com.actionbarsherlock.view.Menu;
import com.calmevia.FireDrill.AccountBenefitsActivity;
import com.calmevia.FireDrill.GemstoneAccountProvider;
import com.calmevia.FireDrill.MainTabsPager;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.SettingsKit;
import com.calmevia.FireDrill.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.PhotoServer;

@RunWith(com.calmevia.FireDrill.AppTestRunner.class)
public class PreferencesTest {

  @Before
  public void setUp() throws Exception {
    TestApp.startServer();
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  /**
   * Gives the class name of the started component, or null when nothing was started.
   */
  private static String target(Intent intent) {
    return intent == null ? null : intent.getComponent().getClassName();
  }

  @Test
  public void settingsListSourcesAccountAndInfoAndDoneOpensTheMainScreen() throws Exception {
    // The camera feature is what makes the "This device" entry appear; without it, as in the next
    // test, the entry is absent.
    shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    GemstoneAccountProvider provider = SettingsKit.signIn("ann@example.com");
    PhotoServer.User user = TestApp.server.findUser("ann@example.com");
    String flickrId = TestApp.server.linkSource(user, "flickr", "ann-flickr").id;
    // Expects error code 0, giving a second source (the local uploader) next to the Flickr link,
    // so the wait below expects two.
    assertEquals(0, provider.createUploaderSource().getErrorCode());
    provider.updateSourcesState();

    Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
    assertTrue(TestApp.waitFor(() -> provider.getSources().size() == 2 && find(screen, "Flickr") != null
        && find(screen, "Picasa") != null, 10000));
    PreferenceGroup available = (PreferenceGroup) screen.findPreference("available_sources_category");
    // The available group lists these five services in this fixed order, Flickr included even
    // though it is already connected.
    String[] titles = { "This device", "My computer", "Flickr", "Facebook", "Picasa" };
    assertEquals(titles.length, available.getPreferenceCount());
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], available.getPreference(i).getTitle().toString());
    }
    assertEquals("ann@example.com", find(screen, "account_screen").getSummary().toString());
    assertNull(find(screen, "offline"));

    SettingsKit.clearIntents();
    tap(screen, "Flickr"); // the connected aggregator, listed first
    Intent intent = nextStarted();
    assertEquals(SourcePreferences.class.getName(), target(intent));
    // The connected source's entry passes its server-side id under PARAM_SOURCE_ID.
    assertEquals(flickrId, intent.getStringExtra(SourcePreferences.PARAM_SOURCE_ID));
    tap(screen, android.os.Build.MODEL); // the local uploader, titled by its login
    assertEquals(UploadPreferences.class.getName(), target(nextStarted()));
    tap(screen, "This device");
    assertEquals(UploadPreferences.class.getName(), target(nextStarted()));
    tap(screen, "My computer");
    assertEquals(DesktopUploaderActivity.class.getName(), target(nextStarted()));
    tap(screen, "Picasa");
    intent = nextStarted();
    assertEquals(AddSourceActivity.class.getName(), target(intent));
    // A service not yet connected opens AddSourceActivity with a Source of that type.
    assertEquals("picasa", ((Source) intent.getParcelableExtra("selected_source")).type);
    tap(screen, "account_screen");
    assertEquals(AccountPreferences.class.getName(), target(nextStarted()));
    tap(screen, "support");
    assertEquals(SupportPreferences.class.getName(), target(nextStarted()));
    tap(screen, "legal");
    assertEquals(LegalPreferences.class.getName(), target(nextStarted()));
    tap(screen, "debug");
    assertEquals(DebugPreferences.class.getName(), target(nextStarted()));

    Menu menu = SettingsKit.menu(screen);
    // Done is enabled here because at least one source is connected.
    assertTrue(menu.findItem(R.id.menu_preferences_done).getActionView().isEnabled());
    screen.onOptionsItemSelected(menu.findItem(R.id.menu_preferences_done));
    assertEquals(MainTabsPager.class.getName(), target(nextStarted()));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void groupsFollowTheSourcesTheAccountAndTheNetwork() throws Exception {
    GemstoneAccountProvider provider = GemstoneAccountProvider.getAppInstance(app());
    // A temporary account has no sources, so the connected group is missing and Done is disabled.
    assertEquals(0, provider.createTemporaryAccount().getErrorCode());
    Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
    assertTrue(TestApp.waitFor(() -> find(screen, "Picasa") != null, 10000));
    PreferenceGroup root = (PreferenceGroup) screen.findPreference("root");
    // No source yet: no connected group, Done disabled; a temporary account signs up.
    assertNull(root.findPreference("connected_sources_category"));
    assertNull(find(screen, "This device")); // no camera here
    assertNotNull(find(screen, "My computer"));
    assertFalse(SettingsKit.menu(screen).findItem(R.id.menu_preferences_done).getActionView().isEnabled());
    assertEquals(screen.getString(R.string.preferences_account_create_or_sign_in),
        find(screen, "account_screen").getSummary().toString());
    SettingsKit.clearIntents();
    tap(screen, "account_screen");
    // With a temporary account, both the account entry and My computer lead to the account
    // benefits screen.
    assertEquals(AccountBenefitsActivity.class.getName(), target(nextStarted()));
    tap(screen, "My computer");
    assertEquals(AccountBenefitsActivity.class.getName(), target(nextStarted()));

    // Links a Facebook source on the server for the temporary login and refreshes, after which the
    // connected group appears and Done becomes enabled.
    PhotoServer.User user = TestApp.server.findUser(provider.getAccount().getLogin());
    TestApp.server.linkSource(user, "facebook", "ann-fb");
    provider.updateSourcesState();
    assertTrue(TestApp.waitFor(() -> root.findPreference("connected_sources_category") != null, 10000));
    assertTrue(SettingsKit.menu(screen).findItem(R.id.menu_preferences_done).getActionView().isEnabled());

    // Offline: the notice replaces both source groups; the account entry shows a dialog instead.
    SettingsKit.network(-1);
    assertNotNull(root.findPreference("offline"));
    assertNull(root.findPreference("connected_sources_category"));
    assertNull(root.findPreference("available_sources_category"));
    tap(screen, "account_screen");
    // Offline, tapping the account entry starts no activity and shows the offline dialog instead.
    assertNull(nextStarted());
    assertEquals(screen.getString(R.string.preferences_account_offline_dialog_body),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

    // Back on Wi-Fi, the notice goes and both source groups return.
    SettingsKit.network(ConnectivityManager.TYPE_WIFI);
    assertNull(root.findPreference("offline"));
    assertNotNull(root.findPreference("connected_sources_category"));
    assertNotNull(root.findPreference("available_sources_category"));
  }
}
