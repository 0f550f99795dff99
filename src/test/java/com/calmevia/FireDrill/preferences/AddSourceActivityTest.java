/*
 * Tests AddSourceActivity against the stub server, which is started before each test and stopped
 * after it. The first test enters the activity by tapping Flickr in Settings. It checks the first
 * URL and the bearer header the WebView loads, then lets browse replay the server's redirect chain
 * until the activity finishes, and expects a toast and a new source in both the provider and
 * Settings. The second test hands done URLs straight to the WebView client and checks which toast
 * each one produces, that other URLs load in place, and that a done URL repeated after a success
 * shows no toast.
 */
package com.calmevia.FireDrill.preferences;

import static com.calmevia.FireDrill.SettingsKit.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.calmevia.FireDrill.AppTestRunner;
import com.calmevia.FireDrill.GemstoneAccountProvider;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.SettingsKit;
import com.calmevia.FireDrill.TestApp;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(AppTestRunner.class)
public class AddSourceActivityTest {

  @Before
  public void setUp() throws Exception {
    TestApp.startServer();
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  /**
   * Builds the activity around an intent whose "selected_source" extra carries the given Source,
   * and runs it through setup so its WebView has already issued its first load.
   */
  private static AddSourceActivity open(Source source) {
    Intent intent = new Intent(SettingsKit.app(), AddSourceActivity.class).putExtra("selected_source", source);
    return Robolectric.buildActivity(AddSourceActivity.class, intent).setup().get();
  }

  /** The browser's part: loads each URL the activity asks for, handing every redirect to its client. */
  private static void browse(AddSourceActivity screen) throws Exception {
    WebView view = (WebView) screen.findViewById(R.id.webView1);
    ShadowWebView web = shadowOf(view);
    // The extra headers of the first load, such as Authorization, go only on the first hop; the
    // empty map set at the end of each hop drops them afterwards.
    Map<String, String> headers = web.getLastAdditionalHttpHeaders();
    String cookie = null;
    // Caps the walk at 10 hops and stops early once the activity finishes, for example on reaching
    // a done URL.
    for (int hop = 0; hop < 10 && !screen.isFinishing(); hop++) {
      HttpURLConnection connection = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
      // Redirects must not be followed here, so that every Location is seen and handed to the
      // WebView client the way a real browser's client would get it.
      connection.setInstanceFollowRedirects(false);
      headers.forEach(connection::setRequestProperty);
      // The cookie has to be set before getHeaderField, which is the call that sends the request.
      if (cookie != null) {
        connection.setRequestProperty("Cookie", cookie);
      }
      if (connection.getHeaderField("Set-Cookie") != null) {
        // Keeps only the name=value part, so "sid=abc; Path=/" is sent back as "sid=abc".
        cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
      }
      String location = connection.getHeaderField("Location");
      connection.disconnect();
      // A response without a Location is the last page, and the walk ends there.
      if (location == null) {
        return;
      }
      // The client must claim every redirect; the next hop requests whatever the WebView loaded
      // last.
      assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, location));
      headers = Map.of();
    }
  }

  @Test
  public void linkingASourceShowsTheMessageRefreshesAndCloses() throws Exception {
    GemstoneAccountProvider provider = SettingsKit.signIn("ann@example.com");
    Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
    assertTrue(TestApp.waitFor(() -> find(settings, "Flickr") != null, 10000));
    // Clears recorded intents so that the activity picked up next is the one started by this tap.
    SettingsKit.clearIntents();
    SettingsKit.tap(settings, "Flickr");
    AddSourceActivity screen = TestApp.next(AddSourceActivity.class);

    ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.webView1));
    // The first page is the session login, with the link path passed as next.
    assertEquals("http://app.example/fd/session_login/?next=/fd/link/flickr/", web.getLastLoadedUrl());
    assertEquals("Bearer " + provider.getToken(), web.getLastAdditionalHttpHeaders().get("Authorization"));
    browse(screen);

    assertTrue(screen.isFinishing());
    assertEquals("Flickr is linked", ShadowToast.getTextOfLatestToast());
    // The new source is listed in Settings, above the same service among the available ones.
    assertTrue(TestApp.waitFor(() -> provider.getSources().size() == 1
        && find(settings, "Flickr").getSummary() != null, 10000));
    assertEquals("flickr", provider.getSources().iterator().next().type);
  }

  @Test
  public void aDoneUrlTellsSuccessFailureOrAMissingStatus() throws Exception {
    Source source = new Source();
    source.name = "Flickr";
    source.type = "flickr";
    source.url = "/fd/link/flickr/";
    // Each row pairs a done-URL suffix with its expected toast. The "%2520" row must end as "All
    // set" and the "%25%20" row as "100% sure". A non-numeric or absent success value gives the
    // two status errors.
    String[][] cases = {
        { "done?success=1&message=All%2520set", "All set" },
        { "done?success=2", "Service successfully added" },
        { "done?success=0&message=Denied", "Denied" },
        { "done?success=0&message=100%25%20sure", "100% sure" },
        { "done?success=0", "Unknown error" },
        { "done?success=yes&message=Ignored", "Could not parse status" },
        { "done?message=Ignored", "Could not find status" },
    };
    for (String[] c : cases) {
      // Each case finishes its activity, so every row gets a fresh one.
      AddSourceActivity screen = open(source);
      WebView view = (WebView) screen.findViewById(R.id.webView1);
      // Resets the toasts so that the latest one belongs to this case.
      ShadowToast.reset();
      shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://app.example/fd/link/flickr/" + c[0]);
      assertTrue(c[0], screen.isFinishing());
      assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
    }

    // Any other URL is loaded in place; after a success a repeated done URL is ignored.
    AddSourceActivity screen = open(source);
    WebView view = (WebView) screen.findViewById(R.id.webView1);
    // "done" appears only as a path segment here, so the page is not treated as a done URL.
    String page = "http://app.example/fd/link/flickr/done/more";
    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page);
    assertFalse(screen.isFinishing());
    assertEquals(page, shadowOf(view).getLastLoadedUrl());
    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://app.example/x/done?success=1");
    ShadowToast.reset();
    // The success above has already been handled, so seeing the same URL start again must not show
    // a second toast.
    shadowOf(view).getWebViewClient().onPageStarted(view, "http://app.example/x/done?success=1", null);
    assertEquals(0, ShadowToast.shownToastCount());
  }
}
