/*
 * Tests the detail screen of one linked Flickr source as the server moves it through its states.
 * png makes a small image for the stub server's photo, summary reads a row's summary safely, and
 * changed refreshes the provider and waits for the status text. The single test checks the
 * aggregated state with title, icon and counts, then aggregating with a progress row, then an
 * error with a reconnect button, and finally removal through the menu and a confirmation dialog.
 */
package com.calmevia.FireDrill.preferences;

import static com.calmevia.FireDrill.SettingsKit.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.calmevia.FireDrill.AppTestRunner;
import com.calmevia.FireDrill.GemstoneAccountProvider;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.SettingsKit;
import com.calmevia.FireDrill.TestApp;

import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.PhotoServer;

@RunWith(AppTestRunner.class)
public class SourcePreferencesTest {

  @Before
  public void setUp() throws Exception {
    TestApp.startServer();
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  static byte[] png() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A 4 by 3 RGB image with default pixels, encoded as PNG bytes.
    ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
    return out.toByteArray();
  }

  /**
   * Returns null when the row has no summary, instead of failing on toString.
   */
  private static String summary(SourcePreferences screen, String key) {
    CharSequence summary = find(screen, key).getSummary();
    return summary == null ? null : summary.toString();
  }

  /** The server changes the source; the app refreshes its sources as a push would make it. */
  private static void changed(GemstoneAccountProvider provider, SourcePreferences screen, String status) {
    provider.updateSourcesState();
    // Uses the awaited status as the assertion message, so a timeout names the state that never
    // appeared.
    assertTrue(status, TestApp.waitFor(() -> status.equals(summary(screen, "status")), 10000));
  }

  @Test
  public void sourceDetailsShowStatusCountersProgressReconnectAndRemove() throws Exception {
    GemstoneAccountProvider provider = SettingsKit.signIn("ann@example.com");
    PhotoServer.User user = TestApp.server.findUser("ann@example.com");
    PhotoServer.Source source = TestApp.server.linkSource(user, "flickr", "ann-flickr");
    TestApp.server.addPhoto(source, List.of("Trip"), "beach", png(), 1000);
    provider.updateSourcesState();
    // Waits until the provider knows the source with its one photo and has loaded the available
    // services.
    assertTrue(TestApp.waitFor(() -> provider.getSource(source.id) != null
        && provider.getSource(source.id).totalPhotos == 1 && !provider.getAvailableSources().isEmpty(), 10000));

    Intent intent = new Intent(SettingsKit.app(), SourcePreferences.class)
        .putExtra(SourcePreferences.PARAM_SOURCE_ID, source.id);
    SourcePreferences screen = Robolectric.buildActivity(SourcePreferences.class, intent).setup().get();
    Button reconnect = (Button) screen.findViewById(R.id.button);
    assertTrue(TestApp.waitFor(() -> summary(screen, "status") != null, 10000));
    assertEquals("ann-flickr", find(screen, "status").getTitle().toString());
    // An aggregated source shows its account as the title and an "Updated " summary, with counts
    // and no progress row.
    assertTrue(summary(screen, "status").startsWith("Updated "));
    android.widget.ImageView icon = (android.widget.ImageView) find(screen, "status")
        .getView(null, screen.getListView()).findViewById(R.id.sourceIcon);
    // The icon loads asynchronously, so the test waits for it.
    assertTrue("icon", TestApp.waitFor(() -> icon.getDrawable() != null, 10000));
    assertEquals("1", summary(screen, "photos"));
    assertEquals("1", summary(screen, "albums"));
    assertNull(find(screen, "progress"));
    assertEquals(View.GONE, reconnect.getVisibility());

    source.aggregated = false;
    // Marks the source as still aggregating at 42.9 percent; the progress bar shows 42, and the
    // count rows are removed.
    source.percent = 42.9;
    changed(provider, screen, screen.getString(R.string.preferences_source_aggregating));
    assertNull(find(screen, "photos"));
    View row = find(screen, "progress").getView(null, screen.getListView());
    assertEquals(42, ((ProgressBar) row.findViewById(R.id.progress_bar)).getProgress());

    // An error status names the service, hides progress and counts, and shows reconnect, which
    // reopens AddSourceActivity for the same type.
    source.hasError = true;
    changed(provider, screen, screen.getString(R.string.preferences_source_error, "Flickr"));
    assertNull(find(screen, "progress"));
    assertNull(find(screen, "albums"));
    assertEquals(View.VISIBLE, reconnect.getVisibility());
    SettingsKit.clearIntents();
    reconnect.performClick();
    Intent next = SettingsKit.nextStarted();
    assertEquals(AddSourceActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("flickr", ((Source) next.getParcelableExtra("selected_source")).type);

    Menu menu = SettingsKit.menu(screen);
    // The first menu item asks to remove the source, and its dialog gives the photo count.
    // Confirming finishes the screen, deletes the source on the server, and empties the provider's
    // list.
    screen.onOptionsItemSelected(menu.getItem(0));
    SettingsKit.ok(SettingsKit.dialog("Remove 1 photos from Flickr?"));
    assertTrue(TestApp.waitFor(() -> screen.isFinishing(), 10000));
    assertNull(TestApp.server.sources.get(source.id));
    assertTrue(TestApp.waitFor(() -> provider.getSources().isEmpty(), 10000));
  }
}
