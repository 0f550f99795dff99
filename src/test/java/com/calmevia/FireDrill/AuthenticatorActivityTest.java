/*
 * Runs the sign-up and reset-password screens against the photo server fixture with the shadowed
 * system account manager. It checks the form's validation messages, the requests that reach the
 * server and the device account that results. Helpers open the create page through the account
 * benefits screen, type into the three fields and press the action button, and press OK on the
 * confirmation dialog the screens show. One case upgrades a temporary account instead of adding a
 * user. Another checks which failure the analytics event names.
 */
package com.calmevia.FireDrill;

import static com.calmevia.FireDrill.AccountKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.calmevia.FireDrill.BaseAccountProvider.State;
import com.calmevia.FireDrill.authenticator.AuthenticatorActivity;
import com.calmevia.FireDrill.authenticator.ResetPasswordActivity;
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

/** Jobs 4 and 5: creating an account (or upgrading a temporary one) and resetting a password. */
@RunWith(AppTestRunner.class)
@Config(shadows = SystemAccountManager.class)
public class AuthenticatorActivityTest {

  @Before
  public void setUp() throws Exception {
    TestApp.startServer();
    forgetEulaVersion();
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  /** The create page, reached as Preferences' account entry reaches it. */
  private static AuthenticatorActivity createPage(AccountBenefitsActivity[] benefits) throws Exception {
    // The mode is passed as its ordinal integer rather than as the enum value.
    Intent intent = new Intent(app(), AccountBenefitsActivity.class)
        .putExtra(AccountBenefitsActivity.PARAM_MODE, AccountBenefitsActivity.Mode.SignUp.ordinal());
    // The benefits activity is handed back through the one-element array, so a test can later
    // deliver the create page's result to it.
    benefits[0] = Robolectric.buildActivity(AccountBenefitsActivity.class, intent).setup().get();
    click(benefits[0], R.id.account_benefits_button);
    return TestApp.next(AuthenticatorActivity.class);
  }

  private static void fill(AuthenticatorActivity auth, String name, String email, String password) {
    type(auth, R.id.username_edit, name);
    type(auth, R.id.email_edit, email);
    type(auth, R.id.password_edit, password);
    click(auth, R.id.login_activity_action_button);
  }

  /** Waits for the dialog with that message and presses its OK button. */
  private static void confirm(String message) {
    // Polls until the latest dialog carries exactly this message, so an earlier dialog with
    // different text does not satisfy the wait.
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling the main looper lets the click's handlers run before the caller checks for finishing
    // or stored state.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void createAccountChecksTheFormRefusesATakenEmailAndMakesTheAccount() throws Exception {
    AccountBenefitsActivity[] benefits = new AccountBenefitsActivity[1];
    AuthenticatorActivity auth = createPage(benefits);
    // An empty name and a three-character password give two error lines, name before password,
    // each ending in a newline; the valid email adds no line.
    fill(auth, "", "carol@example.com", "abc");
    assertEquals(str(R.string.login_activity_error_name_missing) + "\n"
        + str(R.string.login_activity_error_password_too_short) + "\n",
        label(auth, R.id.login_activity_error_label));
    assertTrue(((EditText) auth.findViewById(R.id.username_edit)).getErrorState());
    assertTrue(((EditText) auth.findViewById(R.id.password_edit)).getErrorState());
    assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no request under way

    TestApp.server.addUser("dave@example.com", "secret1", "Dave");
    fill(auth, "Carol", "dave@example.com", "secret1");
    // The server's refusal arrives asynchronously, so the label is awaited; the user count staying
    // at one shows nothing was added.
    await(() -> str(R.string.auth_error_account_exists).equals(label(auth, R.id.login_activity_error_label)));
    assertEquals(1, TestApp.server.users.size());

    fill(auth, "Carol", "carol@example.com", "secret1");
    confirm(app().getString(R.string.login_activity_account_created, "carol@example.com"));
    assertTrue(auth.isFinishing());
    PhotoServer.User carol = TestApp.server.findUser("carol@example.com");
    assertEquals("Carol", carol.name);
    assertEquals("secret1", carol.password);
    // The device account must point at the new server user and must not be temporary.
    GemstoneAccount account = GemstoneAccount.get(app());
    assertEquals(carol.id, account.getUserId());
    assertFalse(account.isTemporary());
    awaitState(State.Authenticated);
    // Hands the create page's result to the benefits screen as Android would, after which that
    // screen finishes too.
    shadowOf(benefits[0]).receiveResult(auth.getIntent(), shadowOf(auth).getResultCode(),
        shadowOf(auth).getResultIntent());
    assertTrue(benefits[0].isFinishing());
  }

  @Test
  public void createAccountWhileTemporaryUpgradesItKeepingTheData() throws Exception {
    // Error code 0 means the temporary account was made; the state is awaited because it changes
    // asynchronously.
    assertEquals(0, provider().createTemporaryAccount().getErrorCode());
    awaitState(State.AuthenticatedTemporary);
    String userId = GemstoneAccount.get(app()).getUserId();
    // A preference written before the upgrade must still be set afterwards, showing that local
    // data survives the upgrade.
    SharedPreferences state = app().getSharedPreferences("state_prefs", 0);
    state.edit().putBoolean("kept", true).commit();

    AuthenticatorActivity auth = createPage(new AccountBenefitsActivity[1]);
    fill(auth, "Frank", "frank@example.com", "secret1");
    confirm(app().getString(R.string.login_activity_account_created, "frank@example.com"));
    // Looked up by the temporary user's id, so the same server user must have been given the name
    // and credentials rather than a new one added.
    PhotoServer.User frank = TestApp.server.users.get(userId);
    assertFalse(frank.temporary);
    assertEquals("frank@example.com", frank.email);
    assertEquals("Frank", frank.name);
    assertEquals("secret1", frank.password);
    assertEquals(1, TestApp.server.users.size());
    awaitState(State.Authenticated);
    GemstoneAccount account = GemstoneAccount.get(app());
    assertFalse(account.isTemporary());
    assertEquals("frank@example.com", account.getEmail());
    assertTrue(state.getBoolean("kept", false));
  }

  @Test
  public void theCreatePageOfAScreenOpenedForAnAccountSendsTheTypedNameAndEmail() throws Exception {
    // The screen is opened for an existing username but directly on the create page.
    Intent intent = new Intent(app(), AuthenticatorActivity.class)
        .putExtra(AuthenticatorActivity.PARAM_USERNAME, "old@example.com")
        .putExtra(AuthenticatorActivity.PARAM_PAGE_TYPE, AuthenticatorActivity.PageType.CreateAccount.ordinal());
    AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
    // Told it is large, as on the tablet that reports a normal screen, the screen focuses the first field.
    auth.forceLargeScreen();
    auth.showSignInPage(null);
    // After forceLargeScreen, showing the sign-in page puts focus on the email field.
    assertTrue(auth.findViewById(R.id.email_edit).isFocused());
    auth.showCreateAccountPage(null);
    fill(auth, "Gina", "gina@example.com", "secret1");
    confirm(app().getString(R.string.login_activity_account_created, "gina@example.com"));
    // The server user carries the typed name and email, not the username the screen was opened
    // with.
    assertEquals("Gina", TestApp.server.findUser("gina@example.com").name);
  }

  @Test
  public void resetPasswordSendsTheMailOnceEncodedAndClosesTheScreen() throws Exception {
    PhotoServer.User erin = TestApp.server.addUser("erin@example.com", "secret1", "Erin");
    AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
    type(auth, R.id.email_edit, "nobody@example.com");
    // The reset screen is reached through the sign-in screen's link and is picked up as the next
    // started activity.
    click(auth, R.id.reset_password_link_button);
    ResetPasswordActivity reset = TestApp.next(ResetPasswordActivity.class);

    click(reset, R.id.button);
    // The first press gives the invalid-email error, and the server queues no mail.
    await(() -> str(R.string.reset_password_error_invalid_email).equals(label(reset, R.id.error_label)));
    assertTrue(TestApp.server.mails.isEmpty());

    type(reset, R.id.email_edit, erin.email);
    click(reset, R.id.button);
    // After the success dialog, exactly one mail of type reset_password goes to the typed address
    // and the screen finishes.
    confirm(str(R.string.reset_password_success_label));
    assertEquals(1, TestApp.server.mails.size());
    assertEquals(erin.email, TestApp.server.mails.get(0).to);
    assertEquals("reset_password", TestApp.server.mails.get(0).type);
    assertTrue(reset.isFinishing());
  }

  @Test
  public void inputChecksTrimTheNameAndEmailButNotThePasswordAndNameTheFirstFailure() throws Exception {
    // The session's event list is captured now, so events added during the test can be read from
    // its end.
    List<LocalyticsSession.Event> events = LocalyticsSession.getLastSession().events;
    AuthenticatorActivity auth = createPage(new AccountBenefitsActivity[1]);
    // A blank name and email trim to empty and fail. Six spaces pass as a password, because the
    // password is not trimmed and six characters meet the length check.
    fill(auth, "  ", " ", "      ");
    assertEquals(str(R.string.login_activity_error_name_missing) + "\n"
        + str(R.string.login_activity_error_email_missing) + "\n",
        label(auth, R.id.login_activity_error_label));
    assertFalse(((EditText) auth.findViewById(R.id.password_edit)).getErrorState());
    LocalyticsSession.Event last = events.get(events.size() - 1);
    // The last event names the first failed check, the name, even though the email failed too.
    assertEquals("Real Account Failure", last.name);
    assertEquals("invalid_name", last.attributes.get("reason"));

    // Editing a field clears its mark and hides the message.
    type(auth, R.id.username_edit, "Gina");
    assertFalse(((EditText) auth.findViewById(R.id.username_edit)).getErrorState());
    assertNull(label(auth, R.id.login_activity_error_label));

    // The sign-in page checks the email only.
    withText(auth, R.string.login_activity_show_sign_in).performClick();
    // A blank name and a two-character password pass on this page; only the email, blank after
    // trimming, is reported.
    fill(auth, "", " ", "ab");
    assertEquals(str(R.string.login_activity_error_email_missing) + "\n", label(auth, R.id.login_activity_error_label));
    assertFalse(((EditText) auth.findViewById(R.id.password_edit)).getErrorState());
    last = events.get(events.size() - 1);
    assertEquals("Sign In Failure", last.name);
    assertEquals("invalid_email", last.attributes.get("reason"));
  }
}
