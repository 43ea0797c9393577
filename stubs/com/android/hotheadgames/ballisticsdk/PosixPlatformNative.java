/*
 * Stand-in for the Ballistic SDK's native bridge. The native platform layer is not rebuilt here:
 * init keeps the activity it is given and logs it.
 */
package com.android.hotheadgames.ballisticsdk;

import android.app.Activity;
import android.util.Log;

public class PosixPlatformNative {
    private static Activity activity = null;

    public static void init(Activity newActivity) {
        activity = newActivity;
        Log.i("PosixPlatformNative", "init: " + newActivity.getClass().getName());
    }

    public static Activity getActivity() {
        return activity;
    }
}
