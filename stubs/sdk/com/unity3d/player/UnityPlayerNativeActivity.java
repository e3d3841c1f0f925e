package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity (the Unity engine is a host that is not rebuilt here): a
 * plain activity, so that the game's activity that extends it can start under Robolectric.
 */
public class UnityPlayerNativeActivity extends Activity {
}
