package com.king.apa;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

/**
 * What the ad providers share about the platform: the size of the portrait companion slot (the
 * landscape slot swaps it) and the game's surface in the activity's view tree.
 */
public class AdsPlatformAbstraction {
	private static final int COMPANION_WIDTH = 320;
	private static final int COMPANION_HEIGHT = 480;

	public static int getWidth() {
		return COMPANION_WIDTH;
	}

	public static int getHeight() {
		return COMPANION_HEIGHT;
	}

	/**
	 * Depth first, the first GLSurfaceView at or below the view; null if there is none.
	 */
	public static GLSurfaceView findSurfaceView(View view) {
		if (view instanceof GLSurfaceView) {
			return (GLSurfaceView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				GLSurfaceView found = findSurfaceView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
