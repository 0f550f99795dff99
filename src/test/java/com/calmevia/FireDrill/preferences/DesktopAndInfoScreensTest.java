package com.calmevia.FireDrill.preferences;

import static com.calmevia.FireDrill.SettingsKit.app;
import static com.calmevia.FireDrill.SettingsKit.find;
import static com.calmevia.FireDrill.SettingsKit.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.calmevia.FireDrill.AppTestRunner;
import com.calmevia.FireDrill.GemstoneAccountProvider;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.SettingsKit;
import com.calmevia.FireDrill.SimpleWebActivity;
import com.calmevia.FireDrill.TestApp;
import com.calmevia.FireDrill.syncadapter.SyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.PhotoServer;

@RunWith(AppTestRunner.class)
public class DesktopAndInfoScreensTest {

  @Before
  public void setUp() throws Exception {
    TestApp.startServer();
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  /**
   * Depth-first, in child index order: returns root itself if it has the type, otherwise the first
   * match among its descendants, or null if there is none.
   */
  private static <T extends View> T view(View root, Class<T> type) {
    if (type.isInstance(root)) {
      return type.cast(root);
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = view(((ViewGroup) root).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void theDesktopUploaderLinkIsMailedToTheFieldsAddress() throws Exception {
    SettingsKit.signIn("ann@example.com");
    DesktopUploaderActivity screen = Robolectric.buildActivity(DesktopUploaderActivity.class).setup().get();
    EditText field = (EditText) screen.findViewById(R.id.email_edit);
    assertTrue(TestApp.waitFor(() -> "ann@example.com".equals(field.getText().toString()), 10000));
    // Picks the first Button in the tree, which this screen makes the send button.
    Button send = view(screen.findViewById(android.R.id.content), Button.class);

    field.setText("");
    send.performClick();
    // The condition is never true, so this simply lets 300 ms pass before checking that nothing
    // happened.
    TestApp.waitFor(() -> false, 300);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(TestApp.server.mails.isEmpty());

    field.setText("not-an-address");
    send.performClick();
    // A malformed address shows the invalid-email dialog; dismissing it keeps the screen open and
    // sends no mail.
    SettingsKit.ok(SettingsKit.dialog(screen.getString(R.string.login_activity_invalid_email)));
    assertFalse(screen.isFinishing());
    assertTrue(TestApp.server.mails.isEmpty());

    field.setText("desk@example.com");
    send.performClick();
    AlertDialog sent = SettingsKit.dialog("A download link was sent to desk@example.com.");
    assertEquals("Email sent", shadowOf(sent).getTitle().toString());
    // The server records the mail with the typed address and the uploader_download type.
    PhotoServer.Mail mail = TestApp.server.mails.get(0);
    assertEquals("desk@example.com", mail.to);
    assertEquals("uploader_download", mail.type);
    // Dismissing the confirmation closes the screen.
    SettingsKit.ok(sent);
    assertTrue(screen.isFinishing());
  }

  @Test
  public void supportMailsAndCallsOnlyInService() {
    SupportPreferences screen = Robolectric.buildActivity(SupportPreferences.class).setup().get();
    SettingsKit.clearIntents();
    tap(screen, "support_email");
    Intent mail = SettingsKit.nextStarted();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertArrayEquals(new String[] { "support@app.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

    // Drives the phone's service state through the shadow and waits 50 ms each time, so that the
    // screen's listener can update the phone row.
    TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
    ServiceState state = new ServiceState();
    state.setState(ServiceState.STATE_OUT_OF_SERVICE);
    shadowOf(phone).setServiceState(state);
    TestApp.waitFor(() -> false, 50);
    assertFalse(find(screen, "support_phone").isSelectable());
    state = new ServiceState();
    state.setState(ServiceState.STATE_IN_SERVICE);
    shadowOf(phone).setServiceState(state);
    TestApp.waitFor(() -> false, 50);
    assertTrue(find(screen, "support_phone").isSelectable());
    tap(screen, "support_phone");
    Intent call = SettingsKit.nextStarted();
    assertEquals(Intent.ACTION_DIAL, call.getAction());
    // The dial URI carries the number exactly as the row's summary shows it.
    assertEquals("(201) 555-0142", call.getData().getSchemeSpecificPart());
    assertEquals("(201) 555-0142", find(screen, "support_phone").getSummary().toString());
  }

  @Test
  public void theCopyrightPageShowsOnlyOnline() {
    LegalPreferences screen = Robolectric.buildActivity(LegalPreferences.class).setup().get();
    View row = find(screen, "copyright").getView(null, screen.getListView());
    assertEquals("http://photoapp.example/support/info-android-2.htm",
        shadowOf((WebView) row.findViewById(R.id.webview)).getLastLoadedUrl());
    SettingsKit.network(-1);
    assertNull(find(screen, "copyright"));
    SettingsKit.network(ConnectivityManager.TYPE_WIFI);
    assertNotNull(find(screen, "copyright"));
  }

  @Test
  public void debugShowsTheSetupCountsSyncsAndOpensTheInternalPage() throws Exception {
    GemstoneAccountProvider provider = SettingsKit.signIn("ann@example.com");
    DebugPreferences screen = Robolectric.buildActivity(DebugPreferences.class).setup().get();
    // The counts come from the app's provider, still empty before any sync (-1 would be a failed query).
    assertTrue(TestApp.waitFor(() -> "0".equals(String.valueOf(find(screen, "photos").getSummary()))
        && "0".equals(String.valueOf(find(screen, "albums").getSummary()))
        && find(screen, "token").getSummary() != null, 10000));
    // Device facts come from Build; the memory class varies by device, so it is only checked to be
    // positive.
    assertEquals("http://app.example/", find(screen, "server").getSummary().toString());
    assertEquals(Build.MODEL, find(screen, "model").getSummary().toString());
    assertEquals(Build.PRODUCT, find(screen, "product").getSummary().toString());
    assertTrue(Integer.parseInt(find(screen, "memory_class").getSummary().toString()) > 0);
    assertEquals("Authenticated", find(screen, "auth_state").getSummary().toString());
    assertEquals("ann@example.com", find(screen, "login").getSummary().toString());
    assertEquals(provider.getToken(), find(screen, "token").getSummary().toString());

    // Drains services started earlier, so that the next one read is the one the force_sync tap
    // starts.
    while (shadowOf((Application) app()).getNextStartedService() != null) {
    }
    tap(screen, "force_sync");
    Intent sync = shadowOf((Application) app()).getNextStartedService();
    assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
    // The sync service is told which account to sync through the "account" extra.
    assertEquals(provider.getAccount(), sync.getParcelableExtra("account"));

    SettingsKit.clearIntents();
    tap(screen, "internal-web");
    Intent internal = SettingsKit.nextStarted();
    assertEquals(SimpleWebActivity.class.getName(), internal.getComponent().getClassName());
    // Launches the started SimpleWebActivity to check its first load: the session login with next
    // set to the internal page, plus the bearer token.
    SimpleWebActivity web = Robolectric.buildActivity(SimpleWebActivity.class, internal).setup().get();
    WebView page = view(web.findViewById(android.R.id.content), WebView.class);
    assertEquals("http://app.example/fd/session_login/?next=/internal/accounts/", shadowOf(page).getLastLoadedUrl());
    assertEquals("Bearer " + provider.getToken(), shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization"));
  }
}
