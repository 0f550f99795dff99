/*
 * Drives the app from its launch intent to whatever screen it settles on, inside a Robolectric
 * test with the photo server running. start builds RootActivity from the package's launch intent,
 * then builds each further activity the app starts, as TestApp.nextIntent reports it, until none
 * comes within that call's wait; the last one built is the screen that gets reported. printTexts
 * walks that screen's view tree for visible text. The decor view is then laid out at 480 by 800
 * and drawn into a PNG, and the server is stopped in a finally block so a failing step still frees
 * it.
 */
package com.calmevia.FireDrill;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the launcher activity as Android would, with the stand-in server running,
 * lets it dispatch, prints the activity on screen and its visible texts, and writes a picture of
 * it to target/start-screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    TestApp.startServer();
    try {
      Context context = RuntimeEnvironment.getApplication();
      Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      // setup runs RootActivity through create, start and resume, so any activity it starts while
      // doing so is already recorded when the loop below asks for it.
      Activity screen = Robolectric.buildActivity(RootActivity.class, launch).setup().get();
      Intent next;
      // Each pass waits for the next started activity; the loop ends only when none arrives in
      // time, so a screen that keeps starting others keeps it going.
      while ((next = TestApp.nextIntent()) != null) {
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        screen = Robolectric.buildActivity(type, next).setup().visible().get();
      }
      System.out.println("On screen: " + screen.getClass().getName());
      View root = screen.getWindow().getDecorView();
      printTexts(root);
      // Measuring and laying out by hand gives the view tree a fixed 480x800 size, because draw
      // paints with the sizes that only measure and layout assign.
      root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, 480, 800);
      Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      File file = new File("target/start-screen.png");
      try (FileOutputStream out = new FileOutputStream(file)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screen written to " + file.getAbsolutePath());
    } finally {
      TestApp.stopServer();
    }
  }

  private static void printTexts(View view) {
    // A view that is not VISIBLE is skipped together with all its children, so only texts a user
    // could see are printed.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof android.widget.TextView) {
      CharSequence text = ((android.widget.TextView) view).getText();
      if (text != null && text.length() > 0) {
        System.out.println("  " + text);
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}
