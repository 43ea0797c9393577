/*
 * Unity player activity that, on creation, finishes the base Unity setup before passing itself to
 * PosixPlatformNative.init.
 */
package com.android.hotheadgames.unity2ballisticplugin;

import android.os.Bundle;

import com.android.hotheadgames.ballisticsdk.PosixPlatformNative;
import com.unity3d.player.UnityPlayerActivity;

public class Unity2BallisticActivity extends UnityPlayerActivity {

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so init receives an activity whose Unity setup has already
        // run.
        PosixPlatformNative.init(this);
    }
}
