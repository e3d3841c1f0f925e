package standin.engine;

import com.king.kvast.Player;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: the VAST Player's natives. */
@Implements(Player.class)
public class ShadowPlayer {
	@Implementation
	protected void onOrientationChanged(long instance, boolean portrait) {
		Engine.record("Player.onOrientationChanged", instance, portrait);
	}

	@Implementation
	protected void onBackPressed(long instance) {
		Engine.record("Player.onBackPressed", instance);
	}

	@Implementation
	protected void onSetForeground(long instance, boolean foreground) {
		Engine.record("Player.onSetForeground", instance, foreground);
	}
}
