package com.calmevia.FireDrill;

import static org.junit.Assert.assertEquals;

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
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  @Test
  public void withNoAccountTheLauncherShowsTheSplash() throws Exception {
    Robolectric.buildActivity(RootActivity.class).setup();
    assertEquals(SplashActivity.class.getName(), TestApp.nextIntent().getComponent().getClassName());
  }
}
