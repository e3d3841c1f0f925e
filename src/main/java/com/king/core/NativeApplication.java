package com.king.core;

import android.app.Activity;
import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The game as the native engine runs it: the calls into the engine (native) and the crash
 * report that an earlier run left behind.
 */
public class NativeApplication {

	/** System events for onSystemEvent, sent as their ordinal. */
	public enum ESystemEvent {
		SYSTEM_EVENT_DID_BECOME_ACTIVE,
		SYSTEM_EVENT_WILL_RESIGN_ACTIVE,
		SYSTEM_EVENT_DID_ENTER_BACKGROUND,
		SYSTEM_EVENT_DID_RECEIVE_MEMORY_WARNING,
		SYSTEM_EVENT_WILL_TERMINATE
	}

	public native void create(int platformProxy, Activity activity, Context context);

	public native void destroy();

	public native void onSystemEvent(int event);

	/** Runs one frame; false once the game is done. */
	public native boolean update();

	public native void onSurfaceChanged(int width, int height);

	public native void onTouchDown(int pointerId, float x, float y);

	public native void onTouchMove(int pointerId, float x, float y);

	public native void onTouchUp(int pointerId, float x, float y);

	public native void onAccelerometer(float x, float y, float z);

	public native void onMenuKeyDown();

	public native void onMenuKeyUp();

	public native void onBackKeyDown();

	public native void onBackKeyUp();

	public native void onWebViewPageLoadSuccess(int listener);

	public native void onWebViewPageLoadError(int listener, String errorMessage);

	public native void onWebViewMessage(int listener, String namespace, String message, String parameters);

	/** Asks the engine's text input filter whether to drop the input. */
	public native boolean shouldRejectTextInputChanges(long filterObject, String input);

	public native void onTextInputChanged(String text);

	public native void onTextInputSubmit();

	/** The report that UncaughtExceptionWriter left, or null when there is none. */
	public String getCrashReportIfAvailable() {
		File file = UncaughtExceptionWriter.getCrashReportFile(GameLib.mActivity);
		if (!file.exists()) {
			return null;
		}
		try {
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
			return new String(data, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public void removeCrashReport() {
		UncaughtExceptionWriter.getCrashReportFile(GameLib.mActivity).delete();
	}
}
