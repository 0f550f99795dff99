/*
 * Runs the splash screen against the stub server with a shadowed system account manager. Before
 * each test the server is started and the stored EULA version forgotten, and the server is stopped
 * afterwards; dialogMessage reads the latest alert. The add-photos tests cover a temporary account
 * whose server user and token match, an offline warning that creates no user, and a server failure
 * that leaves no account. The sign-in test walks the login form through analytics screen tags, a
 * missing email, a wrong password and success, then passes the result back to the splash.
 */
package com.calmevia.FireDrill;

import static com.calmevia.FireDrill.AccountKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.calmevia.FireDrill.BaseAccountProvider.State;
import com.calmevia.FireDrill.authenticator.AuthenticatorActivity;
import com.calmevia.FireDrill.preferences.Preferences;
import com.localytics.android.LocalyticsSession;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.PhotoServer;

/** Jobs 2 and 3: trying the app without an account, and signing in, from the splash. */
@RunWith(AppTestRunner.class)
@Config(shadows = SystemAccountManager.class)
public class SplashActivityTest {

  @Before
  public void setUp() throws Exception {
    TestApp.startServer();
    forgetEulaVersion();
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  private static String dialogMessage() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  @Test
  public void addYourPhotosMakesATemporaryAccountAndOpensSettings() throws Exception {
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    awaitState(State.Unauthenticated);
    View button = withText(splash, R.string.splash_add_photos_button);
    button.performClick();
    // The button is disabled as soon as it is clicked, while the request runs.
    assertFalse(button.isEnabled());

    assertEquals(Preferences.class.getName(), TestApp.nextIntent().getComponent().getClassName());
    // It is enabled again once Preferences has been opened.
    assertTrue(button.isEnabled());
    GemstoneAccount account = GemstoneAccount.get(app());
    assertTrue(account.isTemporary());
    PhotoServer.User user = TestApp.server.findUser(account.getLogin());
    assertTrue(user.temporary);
    // The cached token must map, on the server, to the temporary user's id.
    assertEquals(user.id, TestApp.server.tokens.get(accounts().peekAuthToken(account, TOKEN_TYPE)));
    awaitState(State.AuthenticatedTemporary);
    assertFalse(provider().getAvailableSources().isEmpty());
  }

  @Test
  public void addYourPhotosOfflineShowsTheWarning() throws Exception {
    offline();
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    withText(splash, R.string.splash_add_photos_button).performClick();
    assertEquals(str(R.string.root_no_network), dialogMessage());
    // The offline check comes before any request, so the server holds no users.
    assertTrue(TestApp.server.users.isEmpty());
  }

  @Test
  public void addYourPhotosReportsAServerFailure() throws Exception {
    // Stopping the server before the splash is built makes the temporary account request fail.
    TestApp.stopServer();
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    awaitState(State.Unauthenticated);
    View button = withText(splash, R.string.splash_add_photos_button);
    button.performClick();
    // Re-enabling the button marks the end of the failed request, so the dialog is checked only
    // after it.
    await(() -> button.isEnabled());
    assertEquals(str(R.string.splash_error_temporarily_unavailable), dialogMessage());
    assertNull(GemstoneAccount.get(app()));
  }

  @Test
  public void signInChecksTheFormThenMakesTheAccountAndClosesTheSplash() throws Exception {
    PhotoServer.User bob = TestApp.server.addUser("bob@example.com", "secret1", "Bob");
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    // The screen count is noted now so only the tags added from here on are compared.
    List<String> screens = LocalyticsSession.getLastSession().screens;
    int opened = screens.size();
    withText(splash, R.string.splash_sign_in_button).performClick();
    AuthenticatorActivity auth = TestApp.next(AuthenticatorActivity.class);
    // Each page is tagged under its own name.
    assertEquals(List.of("Login", "Login"), screens.subList(opened, screens.size()));
    withText(auth, R.string.login_activity_show_create_account).performClick();
    assertEquals("Create Account", screens.get(screens.size() - 1));
    withText(auth, R.string.login_activity_show_sign_in).performClick();
    assertEquals("Login", screens.get(screens.size() - 1));

    type(auth, R.id.password_edit, "secret1");
    click(auth, R.id.login_activity_action_button);
    // The error label ends with a newline after the missing-email message.
    assertEquals(str(R.string.login_activity_error_email_missing) + "\n",
        label(auth, R.id.login_activity_error_label));
    assertTrue(((EditText) auth.findViewById(R.id.email_edit)).getErrorState());
    // No progress dialog appeared, so the form was rejected before any request.
    assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no request under way

    type(auth, R.id.email_edit, bob.email);
    type(auth, R.id.password_edit, "wrong-one");
    click(auth, R.id.login_activity_action_button);
    await(() -> str(R.string.auth_error_access_denied).equals(label(auth, R.id.login_activity_error_label)));
    // The wrong password leaves no account on the device.
    assertNull(GemstoneAccount.get(app()));

    type(auth, R.id.password_edit, "secret1");
    click(auth, R.id.login_activity_action_button);
    await(() -> auth.isFinishing());
    // The auth activity's result is handed to the splash by hand through its shadow, which lets
    // the splash finish.
    shadowOf(splash).receiveResult(auth.getIntent(), shadowOf(auth).getResultCode(),
        shadowOf(auth).getResultIntent());
    assertTrue(splash.isFinishing());
    awaitState(State.Authenticated);
    GemstoneAccount account = GemstoneAccount.get(app());
    assertEquals(bob.email, account.getEmail());
    assertFalse(account.isTemporary());
    // The account keeps the password used to sign in, and its token maps to that user's id on the
    // server.
    assertEquals("secret1", accounts().getPassword(account));
    assertEquals(bob.id, TestApp.server.tokens.get(accounts().peekAuthToken(account, TOKEN_TYPE)));
  }
}
