/*
 * Android Application that keeps its application context in a static field at onCreate, for code
 * that needs a context without being given one.
 */
package com.privera.libhhganalytics;

import android.app.Application;
import android.content.Context;

/**
 * The application, which keeps its context for the event cache when Helios is created without one.
 */
public class LibHhgAnalytics extends Application
{
  // The application context, set when the application is created.
  private static Context oAppContext = null;

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Remember the context for the whole process.
    oAppContext = getApplicationContext();
  }

  /**
   * This function returns the application context kept at onCreate.
   *
   * @return Context The application context, or null before the application is created.
   */
  public static Context getAppContext()
  {
    // Null in any code that runs before onCreate.
    return oAppContext;
  }
}
