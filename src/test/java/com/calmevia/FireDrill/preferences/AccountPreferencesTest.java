/*
 * Drives the AccountPreferences screen against the test server with a signed-in user. setUp starts
 * the server, signs Ann in through SettingsKit, builds the screen and waits until its email row
 * shows her address. submit, email and password open a row's dialog, type into its fields, press
 * OK and dismiss the message dialog that follows. menu rebuilds the options menu before reading
 * it. The tests cover changing the name, email and password, signing out, deleting the account and
 * how the screen behaves offline.
 */
package com.calmevia.FireDrill.preferences;

import static com.calmevia.FireDrill.SettingsKit.app;
import static com.calmevia.FireDrill.SettingsKit.dialog;
import static com.calmevia.FireDrill.SettingsKit.find;
import static com.calmevia.FireDrill.SettingsKit.ok;
import static com.calmevia.FireDrill.SettingsKit.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.calmevia.FireDrill.AppTestRunner;
import com.calmevia.FireDrill.BaseAccountProvider;
import com.calmevia.FireDrill.GemstoneAccountProvider;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.RootActivity;
import com.calmevia.FireDrill.SettingsKit;
import com.calmevia.FireDrill.SplashActivity;
import com.calmevia.FireDrill.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.PhotoServer;

@RunWith(AppTestRunner.class)
public class AccountPreferencesTest {
  /**
   * The provider returned by the sign-in; tests read its account and state after the server side
   * changes.
   */
  private GemstoneAccountProvider mProvider;
  private AccountPreferences mScreen;

  @Before
  public void setUp() throws Exception {
    TestApp.startServer();
    mProvider = SettingsKit.signIn("ann@example.com");
    mScreen = Robolectric.buildActivity(AccountPreferences.class).setup().get();
    assertTrue(TestApp.waitFor(() -> "ann@example.com".equals(String.valueOf(find(mScreen, "account_email").getTitle())), 10000));
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  /** Opens the row's dialog, fills its fields and presses its positive button. */
  private AlertDialog submit(String key, int[] fields, String... values) {
    // Tapping the row shows its dialog, which has to be showing before getDialog returns it.
    tap(mScreen, key);
    AlertDialog form = (AlertDialog) ((DialogPreference) find(mScreen, key)).getDialog();
    // fields and values pair up by index, so values needs at least as many entries as fields.
    for (int i = 0; i < fields.length; i++) {
      ((EditText) form.findViewById(fields[i])).setText(values[i]);
    }
    form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    return form;
  }

  private void email(String email, String password, int message) {
    submit("account_email", new int[] { R.id.change_email_activity_email_edit, R.id.change_email_activity_password_edit },
        email, password);
    // Every attempt, whether it fails or succeeds, ends in a message dialog with this text, which
    // is dismissed before the next attempt.
    ok(dialog(mScreen.getString(message)));
  }

  private AlertDialog password(String existing, String password, String confirm, int message) {
    AlertDialog form = submit("account_password", new int[] { R.id.change_pw_existing_password_edit,
        R.id.change_pw_password_edit, R.id.change_pw_password_confirm_edit }, existing, password, confirm);
    AlertDialog answer = dialog(mScreen.getString(message));
    ok(answer);
    return form;
  }

  private Menu menu() {
    // Invalidating first makes the menu get rebuilt from the current state, such as the
    // connection, instead of reusing the old one.
    mScreen.invalidateOptionsMenu();
    return SettingsKit.menu(mScreen);
  }

  @Test
  public void nameEmailAndPasswordChangeOnTheServer() throws Exception {
    PhotoServer.User ann = TestApp.server.findUser("ann@example.com");
    assertEquals("Ann", find(mScreen, "account_name").getTitle().toString());
    tap(mScreen, "account_name");
    EditTextPreference name = (EditTextPreference) find(mScreen, "account_name");
    // The new name is saved by pressing OK; the server's copy changes later, so the test waits for
    // it.
    name.getEditText().setText("Annie");
    ((AlertDialog) name.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(TestApp.waitFor(() -> "Annie".equals(ann.name), 10000));
    assertEquals("Annie", name.getTitle().toString());

    TestApp.server.addUser("bob@example.com", "bobpass", "Bob");
    // Each rejected change names its own cause: empty email, empty password, wrong password, an
    // address already taken, and a bad format; none of them changes Ann's email on the server.
    email("", SettingsKit.PASSWORD, R.string.change_email_activity_missing_email);
    email("new@example.com", "", R.string.change_email_activity_missing_password);
    email("new@example.com", "wrong", R.string.change_pw_activity_error_incorrect_password);
    email("bob@example.com", SettingsKit.PASSWORD, R.string.auth_error_account_exists);
    email("bad-address", SettingsKit.PASSWORD, R.string.login_activity_invalid_email);
    assertEquals("ann@example.com", ann.email);
    email("new@example.com", SettingsKit.PASSWORD, R.string.change_email_activity_success);
    assertEquals("new@example.com", ann.email);
    assertTrue(TestApp.waitFor(() -> "new@example.com".equals(String.valueOf(find(mScreen, "account_email").getTitle())), 10000));
    assertEquals("new@example.com", mProvider.getAccount().getEmail());

    // Mismatched new passwords and the too-short one are refused with their own messages.
    password(SettingsKit.PASSWORD, "longer1", "longer2", R.string.change_pw_activity_error_not_matching);
    password(SettingsKit.PASSWORD, "short", "short", R.string.change_pw_activity_error_too_short);
    // A wrong existing password leaves the form open for another try, while the successful change
    // below closes it.
    AlertDialog form = password("wrong", "longer1", "longer1", R.string.change_pw_activity_error_incorrect_password);
    assertTrue(form.isShowing());
    assertEquals(SettingsKit.PASSWORD, ann.password);
    form = password(SettingsKit.PASSWORD, "longer1", "longer1", R.string.change_pw_activity_success);
    assertEquals("longer1", ann.password);
    assertFalse(form.isShowing());

    // The device keeps the new password: a token the server drops is fetched again, no prompt.
    TestApp.server.tokens.clear();
    // The wait accepts only a cached token that the server's map holds again, so a token cleared
    // above does not count.
    mProvider.updateSourcesState();
    AccountManager accounts = AccountManager.get(app());
    assertTrue(TestApp.waitFor(() -> {
      String token = accounts.peekAuthToken(mProvider.getAccount(), "com.calmevia.Gemstone.accessToken");
      return token != null && TestApp.server.tokens.containsKey(token);
    }, 10000));
    assertEquals(BaseAccountProvider.State.Authenticated, mProvider.getState());
  }

  @Test
  public void signOutWipesTheAccountAndTheAppReturnsToTheSplash() throws Exception {
    // A tab index is stored in state_prefs so the test can check later that sign-out removes it.
    app().getSharedPreferences("state_prefs", Context.MODE_PRIVATE).edit().putInt("tab", 1).commit();
    Menu menu = menu();
    // Online, the menu has two items: Menu.FIRST signs out and Menu.FIRST + 1 deletes the account.
    assertEquals(2, menu.size());
    mScreen.onOptionsItemSelected(menu.findItem(Menu.FIRST));
    ok(dialog(mScreen.getString(R.string.preferences_sign_out_confirm)));
    assertTrue(TestApp.waitFor(() -> mScreen.isFinishing(), 10000));
    assertEquals(BaseAccountProvider.State.Unauthenticated, mProvider.getState());
    assertEquals(0, AccountManager.get(app()).getAccountsByType("com.calmevia.Gemstone").length);
    assertFalse(app().getSharedPreferences("state_prefs", Context.MODE_PRIVATE).contains("tab"));
    // Signing out leaves the user on the server, unlike deleting the account.
    assertNotNull(TestApp.server.findUser("ann@example.com"));

    SettingsKit.clearIntents();
    // With no account left, building the launcher is expected to start SplashActivity next.
    Robolectric.buildActivity(RootActivity.class).setup();
    assertEquals(SplashActivity.class.getName(), TestApp.nextIntent().getComponent().getClassName());
  }

  @Test
  public void deleteRemovesTheUserOnTheServerThenSignsOut() throws Exception {
    Menu menu = menu();
    mScreen.onOptionsItemSelected(menu.findItem(Menu.FIRST + 1));
    ok(dialog(mScreen.getString(R.string.preferences_delete_account_confirm)));
    assertTrue(TestApp.waitFor(() -> mScreen.isFinishing()
        && mProvider.getState() == BaseAccountProvider.State.Unauthenticated, 10000));
    assertNull(TestApp.server.findUser("ann@example.com"));
    assertEquals(0, AccountManager.get(app()).getAccountsByType("com.calmevia.Gemstone").length);
  }

  @Test
  public void offlineTheRowsAreLockedAndSignOutAndDeleteAreGone() {
    SettingsKit.network(-1);
    // Offline, the menu is empty and the email and name rows can't be selected; reconnecting to
    // Wi-Fi brings back both menu items.
    assertEquals(0, menu().size());
    assertFalse(find(mScreen, "account_email").isSelectable());
    assertFalse(find(mScreen, "account_name").isSelectable());
    SettingsKit.network(ConnectivityManager.TYPE_WIFI);
    assertEquals(2, menu().size());
    assertTrue(find(mScreen, "account_password").isSelectable());
  }
}
