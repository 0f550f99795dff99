/*
 * Exercises the app's account authenticator both as the system's account service reaches it and
 * through the launcher when the server rejects the stored password. The class runs with
 * SystemAccountManager as the shadow of AccountManager, so getAuthToken and addAccount reach the
 * authenticator. Each test starts the server and calls forgetEulaVersion, and the server is
 * stopped afterwards. The statically imported AccountKit helpers sign users in, type, click and
 * wait for provider states, while TestApp.next brings up each screen the app starts. The tests
 * cover token and credential requests, a prompt after a password change, a server unreachable at
 * launch, a cancelled prompt and a temporary account that goes offline.
 */
package com.calmevia.FireDrill;

import static com.calmevia.FireDrill.AccountKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.calmevia.FireDrill.BaseAccountProvider.State;
import com.calmevia.FireDrill.authenticator.AuthenticatorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.PhotoServer;

/** Job 21: the authenticator as the system reaches it, and asking again for rejected credentials. */
@RunWith(AppTestRunner.class)
@Config(shadows = SystemAccountManager.class)
public class SystemAccountsTest {

  @Before
  public void setUp() throws Exception {
    TestApp.startServer();
    forgetEulaVersion();
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  /**
   * Asserts that the answer holds an intent for AuthenticatorActivity, so each caller gets back
   * the intent of the sign-in or confirm screen.
   */
  private static Intent intentOf(Bundle answer) {
    Intent intent = answer.getParcelable(AccountManager.KEY_INTENT);
    assertEquals(AuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /**
   * Builds the options Bundle from which confirmCredentials reads the password to check.
   */
  private static Bundle password(String password) {
    Bundle options = new Bundle();
    options.putString(AccountManager.KEY_PASSWORD, password);
    return options;
  }

  @Test
  public void theAuthenticatorAnswersTokenAndCredentialRequests() throws Exception {
    PhotoServer.User ann = signedIn("ann@example.com", 1);
    GemstoneAccount account = GemstoneAccount.get(app());
    IAccountAuthenticator authenticator = SystemAccountManager.bind();

    // The authenticator is called directly here on the test thread rather than through a binder
    // thread; the Answer still collects its reply for getResult.
    SystemAccountManager.Answer answer = new SystemAccountManager.Answer();
    authenticator.getAuthToken(answer, account, TOKEN_TYPE, null);
    Bundle token = answer.getResult();
    // The server's token map gives the user id that each issued token belongs to, so this checks
    // that the token is Ann's.
    assertEquals(ann.id, TestApp.server.tokens.get(token.getString(AccountManager.KEY_AUTHTOKEN)));
    assertEquals(str(R.string.account_name), token.getString(AccountManager.KEY_ACCOUNT_NAME));

    // Only secret1 is expected to confirm; the wrong password comes back as a false
    // KEY_BOOLEAN_RESULT and not as an error.
    for (String tried : new String[] {"secret1", "wrong"}) {
      answer = new SystemAccountManager.Answer();
      authenticator.confirmCredentials(answer, account, password(tried));
      assertEquals(tried.equals("secret1"), answer.getResult().getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    }

    answer = new SystemAccountManager.Answer();
    // With no password given, the authenticator answers with a confirm-screen intent that is
    // prefilled with the email and flagged confirmCredentials.
    authenticator.confirmCredentials(answer, account, null);
    Intent confirm = intentOf(answer.getResult());
    assertEquals(ann.email, confirm.getStringExtra("username"));
    assertTrue(confirm.getBooleanExtra("confirmCredentials", false));
    // The confirm screen keeps the password it checked on the device's account.
    ann.password = "changed1";
    AuthenticatorActivity confirmScreen = Robolectric.buildActivity(AuthenticatorActivity.class, confirm).setup().get();
    type(confirmScreen, R.id.password_edit, "changed1");
    click(confirmScreen, R.id.login_activity_action_button);
    await(confirmScreen::isFinishing);
    assertEquals("changed1", accounts().getPassword(account));

    // The update screen answers the caller's request, with a token of the type asked for.
    answer = new SystemAccountManager.Answer(Robolectric.buildActivity(Activity.class).setup().get(), null, null);
    // The Answer above was given an activity, so it starts the update screen's intent itself, and
    // TestApp.next picks up that started screen.
    authenticator.updateCredentials(answer, account, TOKEN_TYPE, null);
    AuthenticatorActivity updateScreen = TestApp.next(AuthenticatorActivity.class);
    assertEquals(ann.email, updateScreen.getIntent().getStringExtra("username"));
    assertFalse(updateScreen.getIntent().getBooleanExtra("confirmCredentials", true));
    type(updateScreen, R.id.password_edit, "changed1");
    click(updateScreen, R.id.login_activity_action_button);
    // isDone turns true only when the update screen's reply reaches the Answer's latch.
    await(answer::isDone);
    assertEquals(ann.id, TestApp.server.tokens.get(answer.getResult().getString(AccountManager.KEY_AUTHTOKEN)));

    // With the stored password cleared, getAuthToken answers with a sign-in intent carrying the
    // email and the requested token type.
    accounts().setPassword(account, null);
    answer = new SystemAccountManager.Answer();
    authenticator.getAuthToken(answer, account, TOKEN_TYPE, null);
    Intent signIn = intentOf(answer.getResult());
    assertEquals(ann.email, signIn.getStringExtra("username"));
    assertEquals(TOKEN_TYPE, signIn.getStringExtra("authtokenType"));

    // A temporary account can't be confirmed: it is removed.
    account.delete();
    GemstoneAccount.create(app(), "guest-1", "pw", true);
    answer = new SystemAccountManager.Answer();
    authenticator.confirmCredentials(answer, GemstoneAccount.get(app()), null);
    // The error arrives inside the result Bundle as KEY_ERROR_CODE rather than through onError, so
    // getResult returns instead of throwing.
    assertEquals(AccountManager.ERROR_CODE_BAD_ARGUMENTS, answer.getResult().getInt(AccountManager.KEY_ERROR_CODE));
    await(() -> GemstoneAccount.get(app()) == null);
  }

  @Test
  public void aRejectedPasswordMakesTheLauncherAskAgain() throws Exception {
    PhotoServer.User ann = signedIn("ann@example.com", 1);
    TestApp.server.linkSource(ann, "flickr", ann.email);
    // Changing the password on the server after sign-in leaves the device's stored password stale;
    // launching RootActivity then leads to AuthenticatorActivity with the provider in
    // InvalidCredentials.
    ann.password = "changed1";
    ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class).setup();
    AuthenticatorActivity auth = TestApp.next(AuthenticatorActivity.class);
    assertEquals(State.InvalidCredentials, provider().getState());
    GemstoneAccount account = GemstoneAccount.get(app());
    // The rejected password is gone from the device account, while the email is kept and prefilled
    // in the sign-in form.
    assertNull(accounts().getPassword(account));
    assertEquals(ann.email, ((EditText) auth.findViewById(R.id.email_edit)).getText().toString());

    type(auth, R.id.password_edit, "changed1");
    click(auth, R.id.login_activity_action_button);
    await(() -> "changed1".equals(accounts().getPassword(account)));
    assertEquals(ann.id, TestApp.server.tokens.get(accounts().peekAuthToken(account, TOKEN_TYPE)));
    assertEquals(ann.email, GemstoneAccount.get(app()).getEmail());

    // Back in the launcher (the sign-in screens closed), the account is signed in again and the
    // tabs open.
    awaitState(State.Authenticated);
    // After SettingsKit.clearIntents, pausing and resuming the launcher is expected to start
    // MainTabsPager as the next activity.
    SettingsKit.clearIntents();
    root.pause().resume();
    assertEquals(MainTabsPager.class.getName(), TestApp.nextIntent().getComponent().getClassName());
  }

  @Test
  public void withTheServerUnreachableAtStartTheStoredPasswordStillKeepsTheAccount() throws Exception {
    // The server is down when the account is created and the launcher starts, and the provider is
    // awaited in InvalidCredentials; the test then checks that this state does not cost the stored
    // password.
    TestApp.stopServer();
    GemstoneAccount.create(app(), "ann@example.com", "secret1", false);
    SharedPreferences state = app().getSharedPreferences("state_prefs", 0);
    // A marker in state_prefs that must still be there at the end, showing that the app's saved
    // state survived the offline start.
    state.edit().putBoolean("kept", true).commit();
    ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class).create();
    awaitState(State.InvalidCredentials);

    // The restarted server knows Ann with the password the device stored, so once the launcher
    // resumes, a token is expected to appear without any prompt.
    PhotoServer.User ann = TestApp.startServer().addUser("ann@example.com", "secret1", "Ann");
    root.start().resume().visible();
    await(() -> GemstoneAccount.get(app()) != null
        && accounts().peekAuthToken(GemstoneAccount.get(app()), TOKEN_TYPE) != null);
    GemstoneAccount account = GemstoneAccount.get(app());
    assertEquals(ann.email, account.getEmail());
    assertEquals("secret1", accounts().getPassword(account));
    assertEquals(ann.id, TestApp.server.tokens.get(accounts().peekAuthToken(account, TOKEN_TYPE)));
    assertTrue(state.getBoolean("kept", false));
  }

  @Test
  public void aCancelledPromptAnswersCancelled() throws Exception {
    signedIn("ann@example.com", 1).password = "changed1";
    awaitState(State.InvalidCredentials);
    Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
    // Backing out of the sign-in screen that this prompt starts is what cancels it.
    GemstoneAccountProvider.FutureResult prompt = provider().promptCredentials(launcher);
    TestApp.next(AuthenticatorActivity.class).onBackPressed();
    assertEquals(AccountManager.ERROR_CODE_CANCELED, prompt.getErrorCode());
    assertEquals(State.InvalidCredentials, provider().getState());
  }

  @Test
  public void offlineATemporaryAccountWithoutATokenIsKeptUntilTheConnectionReturns() throws Exception {
    assertEquals(0, provider().createTemporaryAccount().getErrorCode());
    awaitState(State.AuthenticatedTemporary);
    GemstoneAccount temporary = GemstoneAccount.get(app());
    // network(-1) takes the device offline; the test waits until the provider's mConnected field
    // reads false before going on.
    SettingsKit.network(-1);
    await(() -> Boolean.FALSE.equals(org.robolectric.util.ReflectionHelpers.getField(provider(), "mConnected")));
    TestApp.server.stop();
    // Dropping the cached token and reporting the accounts as updated makes the provider check the
    // temporary account again with no server to answer; it is expected to reach
    // UnauthenticatedDisconnected yet keep the same account.
    accounts().invalidateAuthToken("com.calmevia.Gemstone", accounts().peekAuthToken(temporary, TOKEN_TYPE));
    ((GemstoneAccountProviderImpl) provider()).onAccountsUpdated(new android.accounts.Account[0]);
    awaitState(State.UnauthenticatedDisconnected);
    assertEquals(temporary.getUserId(), GemstoneAccount.get(app()).getUserId());

    // With the server and Wi-Fi back, the same temporary user is expected to be authenticated
    // again rather than replaced.
    TestApp.server.start();
    SettingsKit.network(android.net.ConnectivityManager.TYPE_WIFI);
    awaitState(State.AuthenticatedTemporary);
    assertEquals(temporary.getUserId(), GemstoneAccount.get(app()).getUserId());
  }
}
