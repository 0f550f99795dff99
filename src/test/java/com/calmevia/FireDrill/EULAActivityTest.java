/*
 * Starts the launcher for a user whose signed EULA version is behind the server's, and checks that
 * it opens the EULA screen and acts on the result. Agreeing stores the new version on the server
 * and lets the launcher go on to Preferences. Pressing back leaves the stored version unchanged
 * and finishes the launcher.
 */
package com.calmevia.FireDrill;

import static com.calmevia.FireDrill.AccountKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.calmevia.FireDrill.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.PhotoServer;

/** Job 6: a newer EULA on the server is shown at start and accepted (or declined). */
@RunWith(AppTestRunner.class)
public class EULAActivityTest {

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
   * Depth-first search that returns the first MenuItemView in the view tree, or null if there is
   * none.
   */
  private static MenuItemView find(View view) {
    if (view instanceof MenuItemView) {
      return (MenuItemView) view;
    }
    if (view instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
        MenuItemView found = find(((android.view.ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Starts the launcher for a user who signed EULA version 0 while the server has 1. */
  private static ActivityController<RootActivity> launch(PhotoServer.User[] user) {
    user[0] = signedIn("ann@example.com", 0);
    return Robolectric.buildActivity(RootActivity.class).setup();
  }

  /** The child closed: Android pauses the launcher while it shows, then hands it the result. */
  private static void returnTo(ActivityController<RootActivity> root, Activity child) {
    root.pause();
    shadowOf(root.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
        shadowOf(child).getResultIntent());
    root.resume();
  }

  @Test
  public void agreeingSendsTheVersionAndTheLauncherGoesOn() throws Exception {
    PhotoServer.User[] ann = new PhotoServer.User[1];
    ActivityController<RootActivity> root = launch(ann);
    EULAActivity eula = TestApp.next(EULAActivity.class);
    // A link to another site opens in the browser; the EULA stays in the screen.
    shadowOf(eula.mWebView).getWebViewClient().shouldOverrideUrlLoading(eula.mWebView, "http://elsewhere.example/terms");
    Intent browse = shadowOf(eula).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browse.getAction());
    assertEquals("http://elsewhere.example/terms", browse.getDataString());
    assertEquals("http://app.example/legal/eula.htm", shadowOf(eula.mWebView).getLastLoadedUrl());
    MenuItemView done = find(eula.getWindow().getDecorView());
    // performClick returns true only when a click listener is attached, so this also shows the
    // button is wired.
    assertTrue(done.findViewById(R.id.menu_item_view_text_button).performClick());
    assertTrue(eula.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());
    // The version reaches the server asynchronously, so the test waits for it.
    await(() -> ann[0].eulaVersion == 1);
    returnTo(root, eula);
    // With the EULA accepted, the launcher's next started activity is Preferences.
    assertEquals(Preferences.class.getName(), TestApp.nextIntent().getComponent().getClassName());
  }

  @Test
  public void decliningTheEulaClosesTheApp() throws Exception {
    ActivityController<RootActivity> root = launch(new PhotoServer.User[1]);
    EULAActivity eula = TestApp.next(EULAActivity.class);
    eula.onBackPressed();
    returnTo(root, eula);
    assertTrue(root.get().isFinishing());
    // Declining sends nothing to the server, so the user still has version 0.
    assertEquals(0, TestApp.server.findUser("ann@example.com").eulaVersion);
  }
}
