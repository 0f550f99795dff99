package com.calmevia.FireDrill;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with httpclient 4.5 taken from the class path instead of android-all's
 * stale org.apache.http classes (needed for https), and the stand-in server shared by every test.
 */
public class AppTestRunner extends RobolectricTestRunner {

  public AppTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquirePackage("org.apache.http")
        .doNotAcquirePackage("stubserver")
        .doNotAcquireClass("stubserver.PhotoServer")
        .build();
  }
}
