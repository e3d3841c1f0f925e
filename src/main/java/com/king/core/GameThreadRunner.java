package com.king.core;

/**
 * Runs work on the thread that drives the game engine.
 */
public interface GameThreadRunner {
	void runOnGameThread(Runnable runnable);
}
