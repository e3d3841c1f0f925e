package com.king.hero.rpg.tactics;

import android.os.Bundle;

import com.king.core.GameActivity;
import com.king.core.PlatformSetup;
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
		super.onCreate(icicle);
		// The King SDK core (notifications, push) without its own lifecycle handling
		KingSDK.init(this, false);
		if (isNativeLibraryLoaded()) {
			setPlatformSetup(new PlatformSetup(16, 8));
		}
	}
}
