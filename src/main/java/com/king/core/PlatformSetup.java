package com.king.core;

/**
 * What the game asks of its GL surface: the depth and stencil buffer sizes in bits, handed to
 * the GameView through GameActivity.setPlatformSetup.
 */
public class PlatformSetup {
	public final int mDepthSize;
	public final int mStencilSize;

	public PlatformSetup(int depthSize, int stencilSize) {
		mDepthSize = depthSize;
		mStencilSize = stencilSize;
	}
}
