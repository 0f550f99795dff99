/*
 * Checks where the launcher activity sends the user for each account and network state. Before
 * each test the stub server is started and the stored EULA version forgotten, and the server is
 * stopped afterwards. Each test builds RootActivity through Robolectric and reads the class of the
 * next started activity: the splash with no account, the splash plus a visible no-network view and
 * a started background service when offline, Preferences when signed in without sources, and the
 * main tabs once a source is linked.
 */
package com.calmevia.FireDrill;

import static com.calmevia.FireDrill.AccountKit.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.calmevia.FireDrill.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class RootActivityTest {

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
   * Takes the next intent recorded by TestApp; it must target a component, as getComponent is
   * dereferenced.
   */
  private static String next() {
    return TestApp.nextIntent().getComponent().getClassName();
  }

  @Test
  public void withNoAccountTheLauncherShowsTheSplash() throws Exception {
    Robolectric.buildActivity(RootActivity.class).setup();
    assertEquals(SplashActivity.class.getName(), TestApp.nextIntent().getComponent().getClassName());
  }

  @Test
  public void offlineTheLauncherShowsTheNoNetworkViewAndTheSplashAndStartsPubnub() throws Exception {
    offline();
    Activity root = Robolectric.buildActivity(RootActivity.class).setup().get();
    assertEquals(SplashActivity.class.getName(), next());
    assertEquals(View.VISIBLE, root.findViewById(R.id.root_no_network_view).getVisibility());
    // Read from the application's shadow, where started services are queued apart from activity
    // intents.
    assertEquals(PubnubService.class.getName(),
        shadowOf(app()).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void signedInWithoutSourcesTheLauncherOpensPreferences() throws Exception {
    signedIn("ann@example.com", 1);
    Robolectric.buildActivity(RootActivity.class).setup();
    assertEquals(Preferences.class.getName(), next());
  }

  @Test
  public void signedInWithSourcesTheLauncherOpensTheTabs() throws Exception {
    // signedIn returns the server user, so a source can be linked to it before the launcher checks
    // the account.
    TestApp.server.linkSource(signedIn("ann@example.com", 1), "flickr", "ann");
    Robolectric.buildActivity(RootActivity.class).setup();
    assertEquals(MainTabsPager.class.getName(), next());
  }
}
