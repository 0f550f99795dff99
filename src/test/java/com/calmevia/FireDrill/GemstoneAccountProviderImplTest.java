/*
 * Checks how the account provider turns HTTP answers into AccountManager error codes and message
 * strings, using a JDK HttpServer started in setUp. Before each call the test sets mStatus and
 * mBody, which the server's handler sends back; the handler also records the last POST's path and
 * form body in mPath and mForm for later asserts. check runs a table of such cases against one
 * provider call. Each test then tries a success answer and ends by stopping the server to get the
 * network error code.
 */
package com.calmevia.FireDrill;

import static com.calmevia.FireDrill.AccountKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.os.Bundle;

import com.calmevia.FireDrill.BaseAccountProvider.State;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * How the provider turns server answers into error codes and messages. A scripted server on the
 * app's host answers every POST with the answer set last (GETs with 404), so that answers the
 * stand-in server never gives can be tried.
 */
@RunWith(AppTestRunner.class)
public class GemstoneAccountProviderImplTest {
  /**
   * Short names for the two AccountManager codes the case tables repeat most.
   */
  private static final int BAD_REQUEST = AccountManager.ERROR_CODE_BAD_REQUEST;
  private static final int INVALID_RESPONSE = AccountManager.ERROR_CODE_INVALID_RESPONSE;

  private HttpServer mServer;
  /**
   * Volatile because the server's handler thread reads status and body and writes path and form,
   * while the test thread does the reverse.
   */
  private volatile int mStatus;
  private volatile String mBody;
  private volatile String mPath;
  private volatile String mForm;

  @Before
  public void setUp() throws Exception {
    forgetEulaVersion();
    // Port 80 on loopback; create throws if the port cannot be bound, which fails setUp before any
    // test runs.
    mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
    mServer.createContext("/", exchange -> {
      // Only POSTs are recorded and get the scripted answer; any other method gets 404 and leaves
      // mPath and mForm as they were.
      boolean post = exchange.getRequestMethod().equals("POST");
      if (post) {
        mPath = exchange.getRequestURI().toString();
        mForm = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      }
      byte[] body = (post ? mBody : "{}").getBytes(StandardCharsets.UTF_8);
      // The length is the UTF-8 byte count; an empty scripted body gives 0, which this API treats
      // as chunked rather than as no body.
      exchange.sendResponseHeaders(post ? mStatus : 404, body.length);
      // Closing the response stream completes the exchange.
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    mServer.start();
  }

  @After
  public void tearDown() {
    // stop(0) closes at once, without waiting for open exchanges to finish.
    mServer.stop(0);
  }

  /** Each case: status, body, the error code expected and the message expected. */
  private void check(Object[][] cases, java.util.function.Supplier<GemstoneAccountProvider.FutureResult> call) {
    // Rows run in order against one server, each overwriting status and body just before its call;
    // the body doubles as the assert message so a failing row can be found.
    for (Object[] c : cases) {
      mStatus = (Integer) c[0];
      mBody = (String) c[1];
      Bundle result = call.get().getResult();
      // The code is compared directly, and the message against the string resolved from the
      // resource id in the last column.
      assertEquals(c[1].toString(), c[2], result.getInt(AccountManager.KEY_ERROR_CODE));
      assertEquals(c[1].toString(), str((Integer) c[3]), result.getString(AccountManager.KEY_ERROR_MESSAGE));
    }
  }

  @Test
  public void getTokenMapsTheServersAnswers() throws Exception {
    // The mapping depends on the error string as well as the status: invalid_grant shares
    // BAD_REQUEST with invalid_scope but gets the temporarily-unavailable message, and both a 503
    // with {} and a non-JSON 400 fall to the invalid-response code.
    check(new Object[][] {
        {400, "{\"error\":\"access_denied\"}", 16777218, R.string.auth_error_access_denied},
        {400, "{\"error\":\"temporarily_unavailable\"}", AccountManager.ERROR_CODE_REMOTE_EXCEPTION,
            R.string.auth_error_temporarily_unavailable},
        {400, "{\"error\":\"invalid_scope\"}", BAD_REQUEST, R.string.auth_error_invalid_scope},
        {400, "{\"error\":\"invalid_grant\"}", BAD_REQUEST, R.string.auth_error_temporarily_unavailable},
        {401, "{\"error\":\"unauthorized_client\"}", 16777220, R.string.auth_error_unauthorized_client},
        {401, "{\"error\":\"invalid_client\"}", 16777218, R.string.auth_error_access_denied},
        {503, "{}", INVALID_RESPONSE, R.string.auth_error_invalid_response},
        {400, "Bad request", INVALID_RESPONSE, R.string.auth_error_invalid_response},
    }, () -> provider().getToken("ann@example.com", "pw"));

    mStatus = 200;
    mBody = "{\"access_token\":\"t1\"}";
    // A password containing & checks form encoding: it must go out as %26, and the @ in the
    // username as %40.
    Bundle token = provider().getToken("ann@example.com", "p&w").getResult();
    assertFalse(token.containsKey(AccountManager.KEY_ERROR_CODE));
    assertEquals("t1", token.getString(AccountManager.KEY_AUTHTOKEN));
    assertEquals(str(R.string.account_name), token.getString(AccountManager.KEY_ACCOUNT_NAME));
    assertEquals("com.calmevia.Gemstone", token.getString(AccountManager.KEY_ACCOUNT_TYPE));
    assertEquals("/oauth2/access_token", mPath);
    assertEquals("grant_type=password&username=ann%40example.com&password=p%26w", mForm);

    // With the server stopped the connection fails, and the provider reports
    // ERROR_CODE_NETWORK_ERROR instead of a mapped answer.
    mServer.stop(0);
    assertEquals(AccountManager.ERROR_CODE_NETWORK_ERROR, provider().getToken("ann", "pw").getErrorCode());
  }

  @Test
  public void setUserAttributeMapsTheServersAnswersAndSendsThePresentKeys() throws Exception {
    // Storing a token and waiting for Authenticated is needed before setUserAttributeTask reaches
    // the server; signed out, it is refused locally, as the next test shows.
    GemstoneAccount account = GemstoneAccount.create(app(), "ann@example.com", "pw", false);
    accounts().setAuthToken(account, TOKEN_TYPE, "tok");
    awaitState(State.Authenticated);
    Bundle eula = new Bundle();
    eula.putInt("key_eula_version", 3);
    // A 500 maps to BAD_REQUEST here; when invalid_password comes with email_address_taken or
    // invalid_email_address, the other error sets the code, and an unknown error or a non-JSON
    // body gives the invalid-response code.
    check(new Object[][] {
        {500, "{}", BAD_REQUEST, R.string.auth_error_temporarily_unavailable},
        {200, "{\"errors\":[\"invalid_password\",\"email_address_taken\"]}", 16777217,
            R.string.auth_error_account_exists},
        {200, "{\"errors\":[\"invalid_password\",\"invalid_email_address\"]}", 16777219,
            R.string.login_activity_invalid_email},
        {200, "{\"errors\":[\"invalid_password\"]}", 16777218, R.string.auth_error_access_denied},
        {200, "{\"errors\":[\"too_many\"]}", INVALID_RESPONSE, R.string.auth_error_invalid_response},
        {200, "Saved", INVALID_RESPONSE, R.string.auth_error_invalid_response},
    }, () -> provider().setUserAttributeTask(eula));
    // Only keys present in the Bundle are sent, so the eula version alone yields one field plus
    // the fixed app field.
    assertEquals("eula_version=3&app=firedrill", mForm);

    Bundle all = new Bundle();
    all.putString("key_username", "ann2");
    all.putString("key_email", "ann2@example.com");
    all.putString("key_name", "Ann");
    all.putString("password", "new");
    all.putString("key_current_password", "pw");
    mStatus = 200;
    mBody = "{\"user_id\":\"7\",\"email\":\"ann2@example.com\",\"login\":\"ann2\",\"name\":\"Ann\",\"eula_version\":3}";
    // Success is an empty result Bundle, and the user JSON in the answer updates the local
    // account, as the email and eula asserts show.
    assertTrue(provider().setUserAttributeTask(all).getResult().isEmpty());
    assertEquals("/api/0/users/me", mPath);
    // Bundle keys become different form names (key_username to login, key_email to new_email,
    // key_current_password to current_password), in the order the provider writes them.
    assertEquals("login=ann2&new_email=ann2%40example.com&name=Ann&password=new&current_password=pw&app=firedrill",
        mForm);
    assertEquals("ann2@example.com", account.getEmail());
    assertEquals(3, account.getEulaVersion());
  }

  @Test
  public void createAccountMapsTheServersAnswersAndMakesTheLocalAccount() throws Exception {
    // Signed out, user attributes are refused without asking the server.
    assertEquals(16777218, provider().setUserAttributeTask(new Bundle()).getErrorCode());
    // mForm still null shows that no request reached the server.
    assertEquals(null, mForm);

    // createAccount maps differently from getToken: an unknown error or a non-JSON body keeps the
    // invalid-response code but gets the temporarily-unavailable message.
    check(new Object[][] {
        {500, "{}", BAD_REQUEST, R.string.auth_error_temporarily_unavailable},
        {200, "{\"error\":\"account_exists\"}", 16777217, R.string.auth_error_account_exists},
        {200, "{\"error\":\"invalid_email\"}", 16777219, R.string.login_activity_invalid_email},
        {200, "{\"error\":\"slow_down\"}", INVALID_RESPONSE, R.string.auth_error_temporarily_unavailable},
        {200, "Created", INVALID_RESPONSE, R.string.auth_error_temporarily_unavailable},
    }, () -> provider().createAccount("bo b@example.com", "secret1", "Bob"));
    // The email goes into the path with its space form-encoded as +; endsWith is used because the
    // path check ignores what comes before the api segment.
    assertTrue(mPath, mPath.endsWith("/api/0/users/bo+b@example.com/create"));
    // No failing row may leave a local account behind.
    assertEquals(null, GemstoneAccount.get(app()));

    mStatus = 200;
    mBody = "{\"user_id\":\"9\",\"email\":\"bob@example.com\",\"login\":\"bob@example.com\",\"name\":\"Bob\"}";
    // On success the local account is built from the answer's user id and email plus the password
    // given, and is not temporary.
    assertTrue(provider().createAccount("bob@example.com", "secret1", "Bob").getResult().isEmpty());
    GemstoneAccount account = GemstoneAccount.get(app());
    assertEquals("9", account.getUserId());
    assertEquals("bob@example.com", account.getEmail());
    assertEquals("secret1", accounts().getPassword(account));
    assertFalse(account.isTemporary());

    mServer.stop(0);
    assertEquals(AccountManager.ERROR_CODE_NETWORK_ERROR,
        provider().createAccount("cy@example.com", "secret1", "Cy").getErrorCode());
  }
}
