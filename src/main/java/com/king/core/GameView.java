/*
 * Bridges Android input and the GL render loop to the native engine. Touch, back-key, text-change
 * and submit events arrive on the UI thread and are wrapped in runnables queued with queueEvent,
 * so the NativeApplication calls made for them run on the render thread in arrival order, between
 * frames. The keyboard settings and cursor position live in volatile fields, so the UI thread
 * writes them and other threads read them without locking. Every queued runnable and every frame
 * dereferences mNativeApplication, so initialize must run before any input is handled.
 */
package com.king.core;

import android.opengl.GLSurfaceView;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view. Its render thread is the game thread: each frame drives the engine at the
 * target fps, and runOnGameThread queues work there. It also carries the soft keyboard's text.
 */
public class GameView extends GLSurfaceView implements GLSurfaceView.Renderer {

	// Engine keyboard types and return keys, by their index
	private static final int[] KEYBOARD_TYPES = {
			InputType.TYPE_CLASS_TEXT,
			InputType.TYPE_CLASS_NUMBER,
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
			InputType.TYPE_CLASS_PHONE };
	/**
	 * Indexed by the engine's return-key number, the same way KEYBOARD_TYPES is indexed by its
	 * keyboard type.
	 */
	private static final int[] RETURN_KEYS = {
			EditorInfo.IME_ACTION_DONE,
			EditorInfo.IME_ACTION_GO,
			EditorInfo.IME_ACTION_NEXT,
			EditorInfo.IME_ACTION_SEARCH,
			EditorInfo.IME_ACTION_SEND };

	private final GameActivity mActivity;
	private final boolean mForceQuitWhenDone;
	private final boolean mUseSleepInLoop;
	private NativeApplication mNativeApplication;

	/**
	 * Volatile because setTargetFps may run on any thread while the render thread reads it; 0
	 * means frames are not capped.
	 */
	private volatile long mFrameNanos = 0;
	/**
	 * Touched only on the render thread, so it needs no volatile.
	 */
	private long mLastFrameNanos = 0;

	private final Editable mEditable = Editable.Factory.getInstance().newEditable("");
	private InputConnection mInputConnection;
	private volatile int mInputType = KEYBOARD_TYPES[0];
	private volatile int mImeAction = RETURN_KEYS[0];
	private volatile int mCachedCursorPosition = 0;
	private volatile boolean mKeyboardShowing = false;

	public GameView(GameActivity activity, boolean forceQuitWhenDone, boolean useSleepInLoop) {
		super(activity);
		mActivity = activity;
		mForceQuitWhenDone = forceQuitWhenDone;
		mUseSleepInLoop = useSleepInLoop;
		// The watcher is attached as an inclusive span at 0..0, so it grows to cover all of the
		// text and hears every edit and selection move.
		mEditable.setSpan(new TextChangeWatcher(), 0, 0, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	}

	/** Starts the game thread with the surface that the setup asks for. */
	public void initialize(NativeApplication nativeApplication, PlatformSetup platformSetup) {
		mNativeApplication = nativeApplication;
		setEGLContextClientVersion(2);
		// GLSurfaceView needs the client version and the config chooser before setRenderer, and
		// setRenderer starts the render thread, so these three calls must stay in this order.
		setEGLConfigChooser(8, 8, 8, 8, platformSetup.mDepthSize, platformSetup.mStencilSize);
		setRenderer(this);
	}

	public void setTargetFps(int targetFps) {
		// For example, 60 fps gives 1000000000 / 60 = 16666666 ns per frame, and 0 or a negative
		// value turns the cap off.
		mFrameNanos = targetFps > 0 ? 1000000000L / targetFps : 0;
	}

	public void runOnGameThread(Runnable runnable) {
		queueEvent(runnable);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mNativeApplication.onSurfaceChanged(width, height);
	}

	/** One frame: waits out the rest of the frame time when asked to, then runs the engine. */
	@Override
	public void onDrawFrame(GL10 gl) {
		if (mUseSleepInLoop && mFrameNanos > 0) {
			// The remaining time is measured from the start of the previous frame: with a 16666666
			// ns frame and 10000000 ns already gone, wait is 6666666, so the thread sleeps 6 ms
			// plus 666666 ns.
			long wait = mLastFrameNanos + mFrameNanos - System.nanoTime();
			if (wait > 0) {
				try {
					Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
				} catch (InterruptedException e) {
					// The interrupt flag is restored so that code further up the render thread can
					// still see it.
					Thread.currentThread().interrupt();
				}
			}
		}
		// The timestamp is taken after the sleep, so the next wait counts from the start of this
		// frame's engine work.
		mLastFrameNanos = System.nanoTime();

		boolean running;
		// The engine update holds the view's monitor, so any code that locks the view waits for
		// the whole frame to finish.
		synchronized (this) {
			running = mNativeApplication.update();
		}

		// Each frame in which update returns false posts this to the UI thread, which either
		// finishes the activity or only sends its task to the back.
		if (!running) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (mForceQuitWhenDone) {
						mActivity.finish();
					} else {
						mActivity.moveTaskToBack(true);
					}
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		// ACTION_CANCEL counts as an up. Any action that is neither down nor up, such as a move,
		// reaches onTouchMove.
		final boolean down = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN;
		final boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
				|| action == MotionEvent.ACTION_CANCEL;

		for (int i = 0; i < event.getPointerCount(); i++) {
			// A move reports every pointer, the other actions the one that changed
			if (action != MotionEvent.ACTION_MOVE && i != event.getActionIndex()) {
				continue;
			}
			// The values are read now because the runnable runs later, on the render thread. For
			// example, an ACTION_POINTER_DOWN at index 1 queues one onTouchDown for pointer 1
			// only.
			final int id = event.getPointerId(i);
			final float x = event.getX(i);
			final float y = event.getY(i);
			queueEvent(new Runnable() {
				public void run() {
					if (down) {
						mNativeApplication.onTouchDown(id, x, y);
					} else if (up) {
						mNativeApplication.onTouchUp(id, x, y);
					} else {
						mNativeApplication.onTouchMove(id, x, y);
					}
				}
			});
		}
		// Every touch event is consumed, whatever its action.
		return true;
	}

	/** The back key goes to the engine on the game thread. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is taken over; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			queueEvent(new Runnable() {
				public void run() {
					mNativeApplication.onBackKeyDown();
				}
			});
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			queueEvent(new Runnable() {
				public void run() {
					mNativeApplication.onBackKeyUp();
				}
			});
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/* Keyboard */

	public void SetKeyboardType(int keyboardType, int returnKey) {
		// An index out of range falls back to entry 0, so keyboardType 7 gives plain text and
		// returnKey -1 gives IME_ACTION_DONE. The new values apply only when the next input
		// connection is created.
		mInputType = keyboardType >= 0 && keyboardType < KEYBOARD_TYPES.length ? KEYBOARD_TYPES[keyboardType] : KEYBOARD_TYPES[0];
		mImeAction = returnKey >= 0 && returnKey < RETURN_KEYS.length ? RETURN_KEYS[returnKey] : RETURN_KEYS[0];
	}

	public Editable getEditableText() {
		return mEditable;
	}

	/** Replaces the text (through the editable's filters) and puts the cursor at its end. */
	public void setEditableText(String text) {
		mEditable.replace(0, mEditable.length(), text);
		// Moving the selection fires the span watcher, which updates mCachedCursorPosition.
		Selection.setSelection(mEditable, mEditable.length());
	}

	public void setCursorPosition(int position) {
		// The position is clamped to the text, so -3 gives 0 and 99 on a 5-character text gives 5.
		Selection.setSelection(mEditable, Math.max(0, Math.min(position, mEditable.length())));
	}

	public int getCachedCursorPosition() {
		return mCachedCursorPosition;
	}

	public void notifyKeyboardVisible(boolean visible) {
		mKeyboardShowing = visible;
	}

	public boolean isKeyboardShowing() {
		return mKeyboardShowing;
	}

	public InputConnection getInputConnection() {
		// The connection is created once and reused for every onCreateInputConnection.
		if (mInputConnection == null) {
			mInputConnection = new GameInputConnection();
		}
		return mInputConnection;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.inputType = mInputType;
		// IME_FLAG_NO_EXTRACT_UI asks the keyboard not to show its full-screen extract editor.
		outAttrs.imeOptions = mImeAction | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		outAttrs.initialSelStart = outAttrs.initialSelEnd = mCachedCursorPosition;
		return getInputConnection();
	}

	private void submitText() {
		queueEvent(new Runnable() {
			public void run() {
				mNativeApplication.onTextInputSubmit();
			}
		});
		// The submit is queued before the keyboard is hidden, so the engine gets it whether or not
		// auto-hide is on.
		if (mActivity.shouldAutoHideOnSubmit()) {
			mActivity.hideKeyboard();
		}
	}

	/** Hands each text change to the engine and keeps the cursor position for other threads. */
	private class TextChangeWatcher implements TextWatcher, SpanWatcher {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			// The text is copied on this thread because the editable may change again before the
			// runnable runs.
			final String text = s.toString();
			queueEvent(new Runnable() {
				public void run() {
					mNativeApplication.onTextInputChanged(text);
				}
			});
		}

		public void onSpanAdded(Spannable text, Object what, int start, int end) {
			onSpanChanged(text, what, start, end, start, end);
		}

		public void onSpanRemoved(Spannable text, Object what, int start, int end) {
		}

		public void onSpanChanged(Spannable text, Object what, int oldStart, int oldEnd, int start, int end) {
			// Only the SELECTION_END span moves the cached cursor. Because onSpanAdded routes
			// here, the very first setSelection counts as well.
			if (what == Selection.SELECTION_END) {
				mCachedCursorPosition = start;
			}
		}
	}

	/** The soft keyboard's connection to the editable text: typed keys edit it, return submits. */
	private class GameInputConnection extends BaseInputConnection {
		GameInputConnection() {
			super(GameView.this, true);
		}

		@Override
		public Editable getEditable() {
			return mEditable;
		}

		@Override
		public boolean performEditorAction(int actionCode) {
			// Any action code submits the text, not only the one set in mImeAction.
			submitText();
			return true;
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
			int unicodeChar = event.getUnicodeChar();

			// Enter submits, delete removes one character before the cursor, and a printable key
			// commits its character. Each acts only on key down, but the up event is still
			// reported as handled. A key with no character, such as an arrow, returns false so it
			// is left unhandled.
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				if (down) {
					submitText();
				}
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
				if (down) {
					deleteSurroundingText(1, 0);
				}
			} else if (unicodeChar != 0) {
				if (down) {
					commitText(String.valueOf((char) unicodeChar), 1);
				}
			} else {
				return false;
			}
			return true;
		}
	}
}
