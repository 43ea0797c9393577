/*
 * Stand-in for Unity's player activity. The Unity engine is not rebuilt here: this is a plain
 * Activity that lets the plugin activity built on it be launched and set up.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("UnityPlayerActivity", "Unity player stand-in created.");
    }
}
