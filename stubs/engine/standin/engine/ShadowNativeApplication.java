package standin.engine;

import android.app.Activity;
import android.content.Context;

import com.king.core.NativeApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: NativeApplication's natives, the game itself. The host sets when the game is
 * done (sRunning), which text input its filter rejects (sRejectedInput, a regex) and what the
 * game builds while it is created (sOnCreate, e.g. its NotificationScheduler).
 */
@Implements(NativeApplication.class)
public class ShadowNativeApplication {
	public static volatile boolean sRunning = true;
	public static volatile String sRejectedInput = null;
	public static volatile Runnable sOnCreate = null;

	@Implementation
	protected void create(int platformProxy, Activity activity, Context context) {
		Engine.record("NativeApplication.create", platformProxy, activity, context);
		if (sOnCreate != null) {
			sOnCreate.run();
		}
	}

	@Implementation
	protected void destroy() {
		Engine.record("NativeApplication.destroy");
	}

	@Implementation
	protected void onSystemEvent(int event) {
		Engine.record("NativeApplication.onSystemEvent", NativeApplication.ESystemEvent.values()[event]);
	}

	@Implementation
	protected boolean update() {
		Engine.record("NativeApplication.update");
		// Whether the game goes on comes only from sRunning, which the host sets; no game code
		// runs here, and the answer stays true until the host sets the flag false.
		return sRunning;
	}

	@Implementation
	protected void onSurfaceChanged(int width, int height) {
		Engine.record("NativeApplication.onSurfaceChanged", width, height);
	}

	@Implementation
	protected void onTouchDown(int pointerId, float x, float y) {
		Engine.record("NativeApplication.onTouchDown", pointerId, x, y);
	}

	@Implementation
	protected void onTouchMove(int pointerId, float x, float y) {
		Engine.record("NativeApplication.onTouchMove", pointerId, x, y);
	}

	@Implementation
	protected void onTouchUp(int pointerId, float x, float y) {
		Engine.record("NativeApplication.onTouchUp", pointerId, x, y);
	}

	@Implementation
	protected void onAccelerometer(float x, float y, float z) {
		Engine.record("NativeApplication.onAccelerometer", x, y, z);
	}

	@Implementation
	protected void onMenuKeyDown() {
		Engine.record("NativeApplication.onMenuKeyDown");
	}

	@Implementation
	protected void onMenuKeyUp() {
		Engine.record("NativeApplication.onMenuKeyUp");
	}

	@Implementation
	protected void onBackKeyDown() {
		Engine.record("NativeApplication.onBackKeyDown");
	}

	@Implementation
	protected void onBackKeyUp() {
		Engine.record("NativeApplication.onBackKeyUp");
	}

	@Implementation
	protected void onWebViewPageLoadSuccess(int listener) {
		Engine.record("NativeApplication.onWebViewPageLoadSuccess", listener);
	}

	@Implementation
	protected void onWebViewPageLoadError(int listener, String errorMessage) {
		Engine.record("NativeApplication.onWebViewPageLoadError", listener, errorMessage);
	}

	@Implementation
	protected void onWebViewMessage(int listener, String namespace, String message, String parameters) {
		Engine.record("NativeApplication.onWebViewMessage", listener, namespace, message, parameters);
	}

	@Implementation
	protected boolean shouldRejectTextInputChanges(long filterObject, String input) {
		Engine.record("NativeApplication.shouldRejectTextInputChanges", filterObject, input);
		String rejected = sRejectedInput;
		// Rejection is decided only by the host's sRejectedInput regex, which must match the whole
		// input; while it is null nothing is rejected, and filterObject is ignored.
		return rejected != null && input.matches(rejected);
	}

	@Implementation
	protected void onTextInputChanged(String text) {
		Engine.record("NativeApplication.onTextInputChanged", text);
	}

	@Implementation
	protected void onTextInputSubmit() {
		Engine.record("NativeApplication.onTextInputSubmit");
	}
}
