package com.king.core;

import android.app.Activity;

import com.king.jnihelpers.UsedByNativeCode;

/**
 * Where the native engine finds the running game: GameActivity installs itself here on create.
 */
@UsedByNativeCode
public class GameLib {
	@UsedByNativeCode
	public static GameActivity mGameActivity;

	@UsedByNativeCode
	public static Activity mActivity;

	@UsedByNativeCode
	public static GameThreadRunner mGameThreadRunner;
}
