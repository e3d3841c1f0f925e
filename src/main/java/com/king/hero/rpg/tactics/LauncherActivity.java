package com.king.hero.rpg.tactics;

import android.content.Intent;
import android.os.Bundle;

import com.king.core.GameActivity;
import com.king.core.PlatformSetup;
import com.king.googleiab.GoogleInAppBilling;
import com.king.ksdk.KingSDK;

/**
 * The game's launcher: the game activity with the engine library loaded, in immersive mode.
 */
public class LauncherActivity extends GameActivity {
	private static Boolean sNativeLibraryLoaded;

	@Override
	protected boolean isNativeLibraryLoaded() {
		if (sNativeLibraryLoaded == null) {
			try {
				System.loadLibrary("game");
				sNativeLibraryLoaded = true;
			} catch (UnsatisfiedLinkError e) {
				sNativeLibraryLoaded = false;
			}
		}
		return sNativeLibraryLoaded;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		setEnableImmersiveMode(true);
		// The King SDK core (notifications, push) without its own lifecycle handling, set up
		// before the engine is created
		KingSDK.init(this, false);
		super.onCreate(icicle);
		if (isNativeLibraryLoaded()) {
			setPlatformSetup(new PlatformSetup(16, 8));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The billing bridge's buy screen answers here
		GoogleInAppBilling.onActivityResult(requestCode, resultCode, data);
	}
}
