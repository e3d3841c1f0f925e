package standin.engine;

import android.content.Intent;

import com.king.ksdkunity.UnityGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): launches the game under Robolectric, which plays the host, with the engine
 * stand-in, plays the host's part in a few lines and prints what the engine received.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() {
		ActivityController<UnityGameActivity> controller = Robolectric.buildActivity(UnityGameActivity.class).setup();
		controller.newIntent(new Intent("com.king.OPEN"));
		controller.pause().resume();
		for (Engine.Call call : Engine.calls()) {
			System.out.println("engine <- " + call);
		}
	}
}
