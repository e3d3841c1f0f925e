package com.king.kvast;

/**
 * An item the player shows beside its video, such as an image decor. DecorHolder drives it with
 * the player's play, pause and stop, and passes taps on its view to click.
 */
public interface MediaItem {
	int getType();
	void play();
	void pause();
	void stop(int reason);
	void click(int action);
}
