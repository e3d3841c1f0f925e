package standin.engine;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.king.core.GameView;
import com.king.hero.rpg.tactics.LauncherActivity;
import com.king.ksdkunity.UnityGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

/**
 * The start (README): launches the game under Robolectric, which plays the host, with the engine
 * stand-in, plays the host's part in a few lines and prints what the engine received.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Engine.clear();
		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		LauncherActivity activity = controller.get();
		controller.windowFocusChanged(true).windowFocusChanged(false).pause().resume().windowFocusChanged(true);
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		GameView view = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The host's frame: GL draws none here, so the game thread's renderer is called directly
		view.onSurfaceChanged(null, 720, 1280);
		view.onDrawFrame(null);
		CountDownLatch gameThread = new CountDownLatch(1);
		activity.runOnGameThread(gameThread::countDown);
		gameThread.await();
		for (Engine.Call call : Engine.calls()) {
			System.out.println("engine <- " + call);
		}
	}

	/** The second start: the Unity activity on the Unity stand-in. */
	@Test
	public void unity() {
		Engine.clear();
		ActivityController<UnityGameActivity> controller = Robolectric.buildActivity(UnityGameActivity.class).setup();
		controller.newIntent(new Intent("com.king.OPEN"));
		controller.pause().resume();
		for (Engine.Call call : Engine.calls()) {
			System.out.println("engine <- " + call);
		}
	}
}
