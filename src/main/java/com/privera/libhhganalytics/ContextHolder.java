package com.privera.libhhganalytics;

import android.content.Context;

/**
 * This class holds the application context needed for the correct operation of the system.
 */

class ContextHolder
{
  // The application context that we're running in.
  private Context oApplicationContext = null;

  
  //
  // Application Context.
  //
  /**
   * This function returns the android application context for use.
   *
   * @return Context The current android application context.
   */
  Context getApplicationContext()
  {
    // Null until setApplicationContext is called; the setter stores whatever it is given, null
    // included.
    return oApplicationContext;
  }

  /**
   * This function is used to set the applications context given from say the activity object.
   *
   * @param oContext The new android application context object.
   */
  void setApplicationContext(final Context oContext)
  {
    // Remember the given android application context class.
    oApplicationContext = oContext;
  }
}
