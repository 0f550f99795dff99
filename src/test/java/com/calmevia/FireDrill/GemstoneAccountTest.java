/*
 * Tests GemstoneAccount's two JSON entry points: updateFromJson, which reads one object from a
 * Gson stream the caller has already opened, and updateFromJSON, which takes an org.json object.
 * Each test counts listener notifications with an AtomicInteger to check that every update
 * notifies once. The streaming form keeps fields the object leaves out. The JSONObject form resets
 * optional fields and stops partway when login is missing.
 */
package com.calmevia.FireDrill;

import static com.calmevia.FireDrill.AccountKit.accounts;
import static com.calmevia.FireDrill.AccountKit.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** How the account takes the server's user JSON. */
@RunWith(AppTestRunner.class)
public class GemstoneAccountTest {

  private static GemstoneAccount account(AtomicInteger heard) {
    GemstoneAccount account = GemstoneAccount.create(app(), "ann@example.com", "pw", false);
    // The listener only counts notifications, so the tests can check one per update call.
    account.addListener(changed -> heard.incrementAndGet());
    return account;
  }

  @Test
  public void updateFromJsonReadsOneObjectKeepsAbsentFieldsAndTakesThePassword() throws Exception {
    AtomicInteger heard = new AtomicInteger();
    GemstoneAccount account = account(heard);
    // The unknown sources object holds a nested array, which must be skipped without moving the
    // reader past the end of this object.
    JsonReader reader = new JsonReader(new StringReader("[{\"user_id\":\"7\",\"email\":\"ann2@example.com\","
        + "\"login\":\"ann2\",\"name\":\"Ann\",\"eula_version\":4,\"needs_confirmation\":true,"
        + "\"password\":\"pw2\",\"sources\":{\"a\":[1,2]}},{\"name\":\"Next\"}]"));
    // The caller opens the array; each updateFromJson call consumes one object, so the second call
    // reads the next one.
    reader.beginArray();
    account.updateFromJson(reader);
    assertEquals("7", account.getUserId());
    assertEquals("ann2@example.com", account.getEmail());
    assertEquals("ann2", account.getLogin());
    assertEquals("Ann", account.getName());
    assertEquals(4, account.getEulaVersion());
    assertTrue(account.getNeedsConfirmation());
    // A password in the JSON goes to the account manager, not to the account's own fields.
    assertEquals("pw2", accounts().getPassword(account));
    assertEquals(1, heard.get());

    // The second object has only a name, so login and eula version keep the first object's values.
    account.updateFromJson(reader);
    assertEquals("Next", account.getName());
    assertEquals("ann2", account.getLogin());
    assertEquals(4, account.getEulaVersion());
    assertEquals(2, heard.get());
  }

  @Test
  public void updateFromJSONNeedsIdEmailAndLoginAndDefaultsTheRest() throws Exception {
    AtomicInteger heard = new AtomicInteger();
    GemstoneAccount account = account(heard);
    account.updateFromJSON(new JSONObject("{\"user_id\":\"7\",\"email\":\"ann@example.com\",\"login\":\"ann\","
        + "\"name\":\"Ann\",\"eula_version\":4,\"needs_confirmation\":true,\"password\":\"pw2\"}"));
    assertEquals("pw2", accounts().getPassword(account));
    assertTrue(account.getNeedsConfirmation());

    // Absent optional fields are reset, not kept.
    account.updateFromJSON(new JSONObject("{\"user_id\":\"7\",\"email\":\"ann@example.com\",\"login\":\"ann\"}"));
    // Absent optional fields go back to null, 0 and false, while the stored password stays because
    // no password was given.
    assertNull(account.getName());
    assertEquals(0, account.getEulaVersion());
    assertFalse(account.getNeedsConfirmation());
    assertEquals("pw2", accounts().getPassword(account));

    // Without a login the fields before it are written, none after, and listeners still hear.
    account.updateFromJSON(new JSONObject("{\"user_id\":\"8\",\"email\":\"ann3@example.com\",\"name\":\"X\","
        + "\"eula_version\":5}"));
    // Without login, the fields before it (id, email) are written, while login keeps its old value
    // and name and eula keep the previous reset's values.
    assertEquals("8", account.getUserId());
    assertEquals("ann3@example.com", account.getEmail());
    assertEquals("ann", account.getLogin());
    assertNull(account.getName());
    assertEquals(0, account.getEulaVersion());
    // Three notifications, one per call, including the partial one.
    assertEquals(3, heard.get());
  }
}
