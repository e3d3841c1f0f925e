/*
 * Runs the Unity player activity and hands each lifecycle event, new intent and activity result to
 * KingSDK, always after the superclass has handled it.
 */
package com.king.ksdkunity;

import android.content.Intent;
import android.os.Bundle;

import com.king.ksdk.KingSDK;
import com.unity3d.player.UnityPlayerNativeActivity;

public class UnityGameActivity extends UnityPlayerNativeActivity {
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		KingSDK.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is given to KingSDK.init before the launch intent reaches KingSDK.onCreate.
		KingSDK.init(this);
		KingSDK.onCreate(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		KingSDK.onNewIntent(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		KingSDK.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		KingSDK.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		KingSDK.onPause();
	}
	
	static {
		// Loads the native king-sdk library when the class is first loaded, before any lifecycle
		// method runs.
		System.loadLibrary("king-sdk");
	}
}
