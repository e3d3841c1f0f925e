/*
 * Hosts native-driven video playback in an Android dialog. Every native callback gets the handle
 * mInstance. Calls arrive from any thread and are moved to the UI thread with runOnUiThread. The
 * constructor builds a root FrameLayout holding a VideoSurface and a decor layer, shows it through
 * a PlayerDialogFragment, and routes taps, the back key and orientation changes to the active
 * PlayerInterface or to native code. mLock guards the current VideoItem across threads. resize
 * recomputes the surface and window size when the item, the boundary or the orientation changes.
 * play, seekTo, click and resize do nothing until a VideoItem is set.
 */
package com.king.kvast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.king.kvast.fragments.PlayerDialogFragment;

import java.util.ArrayList;

public class Player implements PlayerControl {
	/**
	 * Resize modes read by resize: FIT scales the video until it meets the player box on one axis;
	 * AUTO does the same but never enlarges past the video's own size; STRETCH fills the box and
	 * ignores aspect ratio.
	 */
	public static final int VIDEO_RESIZE_FIT = 0;
	public static final int VIDEO_RESIZE_AUTO = 1;
	public static final int VIDEO_RESIZE_STRETCH = 2;
	
	/**
	 * Indices into mInterfaces, chosen through setUI.
	 */
	public static final int VIDEO_UI_VIDEO = 0;
	public static final int VIDEO_UI_ADS = 1;
	
	/**
	 * Orientation lock applied by setVisibility; ANY leaves the activity's requested orientation
	 * untouched.
	 */
	public static final int VIDEO_ORIENTATION_ANY = 0;
	public static final int VIDEO_ORIENTATION_PORTRAIT = 1;
	public static final int VIDEO_ORIENTATION_LANDSCAPE = 2;
	
	/**
	 * Native handle, passed as the first argument of every native callback.
	 */
	private final long mInstance;
	private Activity mActivity;
	
    /**
     * Guards mVideoItem; native-thread callers and UI-thread runnables both synchronize on it
     * before touching the item.
     */
    private final Object mLock = new Object();
	private VideoItem mVideoItem;
	private ArrayList<DecorHolder> mDecors = new ArrayList<DecorHolder>();
	private VideoSurface mSurface;
	/**
	 * Layer above the surface that holds decor views; its background turns black when the item is
	 * cleared and transparent on play.
	 */
	private FrameLayout mDecor;
	private FrameLayout mRoot;
	/**
	 * Last raw angle from the orientation listener, in degrees; it starts as ORIENTATION_UNKNOWN,
	 * so the first reading always counts as a change.
	 */
	private int mCurrentOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	private OrientationEventListener mOrientationListener;
	
	private PlayerInterface mUI;
	private int mVideoResize = VIDEO_RESIZE_FIT;
    /**
     * -1 for width and height means fullscreen: resize uses the screen size for the surface, and
     * the same -1 in the window layout params equals MATCH_PARENT.
     */
    private int mWidth = -1;
    private int mHeight = -1;
    private int mX = 0;
    private int mY = 0;
	private boolean mFullscreen = true;
    private PlayerInterface[] mInterfaces = new PlayerInterface[2];
	/**
	 * The requested orientation saved when setVisibility(true) locks it, then restored on hide.
	 */
	private int mPreviousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	private int mOrientation = VIDEO_ORIENTATION_ANY;
	/**
	 * Dialog that shows mRoot; null after the first surfaceCreated or after stop, and recreated by
	 * playInternal.
	 */
	private PlayerDialogFragment mPlayerDialogFragment = null;
	/**
	 * True until the first surfaceCreated, which dismisses the dialog created in the constructor.
	 */
	private boolean mInitializing = true;
	
	// Native callback
	private native void onOrientationChanged(long instance, boolean portrait);
	/**
	 * Sent when the back key is released while mRoot has focus.
	 */
	private native void onBackPressed(long instance);
	/**
	 * Receives the flag from setForeground unchanged.
	 */
	private native void onSetForeground(long instance, boolean foreground);

	public Player(final long instance, final Activity activity) {
		mInstance = instance;
		mActivity = activity;
		// SENSOR_DELAY_UI sets the update rate; the listener stays idle until setVisibility(true)
		// enables it.
		mOrientationListener = new OrientationEventListener(mActivity, SensorManager.SENSOR_DELAY_UI) {
			// Set at construction, so that only real portrait/landscape flips reach native code.
			private boolean mPortrait = isPortrait();
			@Override
			public void onOrientationChanged(int orientation) {
				// Each new angle triggers a resize, but native code hears only when the display's
				// shape flips, judged by comparing display height with width.
				if (mCurrentOrientation != orientation) {
					mCurrentOrientation = orientation;
					resize(mPlayerDialogFragment);

					boolean portrait = isPortrait();
					if (portrait != mPortrait) {
						Player.this.onOrientationChanged(mInstance, portrait);
						mPortrait = portrait;
					}
				}
			}
			
			private boolean isPortrait() {
                return mActivity.getWindowManager().getDefaultDisplay().getHeight() > mActivity.getWindowManager().getDefaultDisplay().getWidth();
			}
		};

		// Views must be built on the UI thread, so mSurface, mRoot, mInterfaces and the dialog
		// stay null until this runnable runs.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSurface = new VideoSurface(mActivity);
				mDecor = new FrameLayout(mActivity);
				mRoot = new FrameLayout(mActivity);
                // Focus in touch mode lets mRoot receive the back key through its key listener.
                mRoot.setFocusableInTouchMode(true);
				mRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mUI != null) {
							mUI.onVideoTapped();
						}
					}
				});

                mRoot.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Acts on key release only; returning true consumes the event so the
                        // activity does not also handle back, and ACTION_DOWN returns false.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            onBackPressed(mInstance);
                            return true;
                        }
                        return false;
                    }
                });

				// Both layers fill the root and are centered; mDecor is added second so it sits
				// above the surface, and resize later replaces the surface's size.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					 FrameLayout.LayoutParams.MATCH_PARENT, 
					 FrameLayout.LayoutParams.MATCH_PARENT,
					 Gravity.CENTER);
				mRoot.addView(mSurface, lp);
				mSurface.setLayoutParams(lp);
				mRoot.addView(mDecor, lp);
				mDecor.setLayoutParams(lp);
                mInterfaces[VIDEO_UI_VIDEO] = new VideoInterface(mRoot);
                mInterfaces[VIDEO_UI_ADS] = new VideoAdInterface(mRoot);

				// Shows mRoot in a dialog so the surface gets created and surfaceCreated can
				// finish start-up.
				mPlayerDialogFragment = PlayerDialogFragment.newInstance(Player.this, mActivity, mRoot);
				mPlayerDialogFragment.addDialogFragment(mActivity);
			}
		});
	}
	
	/**
	 * Surface callbacks keep the current VideoItem bound to whatever display exists; hasSurface
	 * lets setVideoItem bind at once when the surface is already there.
	 */
	private class VideoSurface extends SurfaceView implements SurfaceHolder.Callback {
		private boolean mHasSurface = false;
		
		VideoSurface(Context context) {
            super(context);
            SurfaceHolder holder = getHolder();
            holder.addCallback(this);
            // The surface stays transparent and does not draw until playInternal turns drawing on.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			setBackgroundColor(Color.TRANSPARENT);
			setWillNotDraw(true);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
            // Binds under mLock because setVideoItem can swap the item from another thread.
            synchronized(mLock) {
		        if (mVideoItem != null) {
		            mVideoItem.setDisplay(holder);
		        }
            }

			// The first surface creation closes the constructor's start-up dialog; playInternal
			// makes a new one when needed.
			if (mInitializing) {
				this.setWillNotDraw(true);
				mPlayerDialogFragment.dismiss();
				mPlayerDialogFragment = null;
				mInitializing = false;
			}
			mHasSurface = true;
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            synchronized(mLock) {
		        if (mVideoItem != null) {
		            mVideoItem.setDisplay(holder);
		        }
            }
        }

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
            synchronized(mLock) {
		        if (mVideoItem != null) {
		            // Unbinds so the item no longer holds the destroyed holder.
		            mVideoItem.setDisplay(null);
		        }
            }
			mHasSurface = false;
		}
		
		public boolean hasSurface() {
			return mHasSurface;
		}
	}
	
    /**
     * Runs on the UI thread through play and restart. It recreates the dialog if start-up or stop
     * dismissed it, clears the decor background, lifts the surface to the top and starts the item,
     * the UI and every decor.
     */
    private void playInternal() {
        synchronized(mLock) {
            if (mVideoItem != null) {
				if (mPlayerDialogFragment == null) {
					mPlayerDialogFragment = PlayerDialogFragment.newInstance(this, mActivity, mRoot);
					mPlayerDialogFragment.addDialogFragment(mActivity);
				}

				mDecor.setBackgroundColor(Color.TRANSPARENT);
                mSurface.setWillNotDraw(false);
                // Places the surface above its window's content.
                mSurface.setZOrderOnTop(true);
				mVideoItem.play(new MediaPlayer.OnVideoSizeChangedListener() {
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
						// stop paints the surface black; the first size report of the new playback
						// clears it.
						mSurface.setBackgroundColor(Color.TRANSPARENT);
					}
				});
                if (mUI != null) {
                    mUI.onPlay();
                }

                for (DecorHolder decor : mDecors) {
                    decor.play();
                }
            }
        }
    }
	
	public long getNativeInstance() {
		return mInstance;
	}
	
	public void updateActivity(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * Pushes playback progress to the dialog and the connected UI; skipped unless an item and a UI
	 * exist and the item is playing.
	 */
	public void update() {
        synchronized(mLock) {
            if (mVideoItem != null && mUI != null && mVideoItem.isPlaying()) {
			    if (mPlayerDialogFragment != null) {
			    	mPlayerDialogFragment.update();
			    }
                mVideoItem.update(mUI);
            }
        }
	}
	
	/**
	 * Showing saves the activity's requested orientation, locks it and enables the angle listener;
	 * hiding disables the listener and restores the saved value. The restore checks mOrientation
	 * at hide time, so changing it between show and hide decides whether a restore happens.
	 */
	public void setVisibility(final boolean visible) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (visible) {
					if (mOrientation != VIDEO_ORIENTATION_ANY) {
						mPreviousOrientation = mActivity.getRequestedOrientation();
						switch (mOrientation) {
							case VIDEO_ORIENTATION_PORTRAIT:
								mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								break;
							case VIDEO_ORIENTATION_LANDSCAPE:
								mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
								break;
						}
					}
					mOrientationListener.enable();
				}
				else {
					mOrientationListener.disable();
					if (mOrientation != VIDEO_ORIENTATION_ANY) {
						mActivity.setRequestedOrientation(mPreviousOrientation);
					}
				}
			}
		});
	}
	
	public void setForeground(boolean foreground) {
        onSetForeground(mInstance, foreground);
    }

    /**
     * Ids 0 and 1 map to VIDEO_UI_VIDEO and VIDEO_UI_ADS; ids at or above the array length are
     * ignored.
     */
    public void setUI(int id) {
        if (id < mInterfaces.length) {
            setInterface(mInterfaces[id]);
        }
    }

	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}
	
	/**
	 * The old interface is disconnected before the new one connects; passing null only
	 * disconnects.
	 */
	public void setInterface(PlayerInterface ui) {
		if (mUI != null) {
			mUI.onDisconnected();
		}

		mUI = ui;
		if (mUI != null) {
			mUI.onConnected(this); 
		}
	}
	
	/**
	 * The old item is unbound from the surface before the swap; the rest of the setup runs later
	 * on the UI thread.
	 */
	public void setVideoItem(VideoItem item) {
        synchronized(mLock) {
            if (mVideoItem != null) {
                mVideoItem.setDisplay(null);
            }
		    mVideoItem = item;

		    if (mVideoItem != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized(mLock) {
                            // A later setVideoItem(null) may have cleared the item before this ran.
                            if (mVideoItem == null) {
                                return;
                            }
                            // With no surface yet, surfaceCreated binds the item once the surface
                            // appears.
                            if (mSurface.hasSurface()) {
                                mVideoItem.setDisplay(mSurface.getHolder());
                            }
                            if (mUI != null) {
                                // Resets the UI to position zero and to the new item's duration.
                                mUI.onSeek(0);
                                mUI.onVideoLengthChanged(mVideoItem.getDuration());
                            }
                            resize(mPlayerDialogFragment);
                        }
                    }
                });
		    }
		    else {
			    mActivity.runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
					    if (mUI != null) {
						    mUI.onVideoLengthChanged(0);
					    }
					    // A black decor layer covers the surface while no item is set.
					    mDecor.setBackgroundColor(Color.BLACK);
				    }
			    });
		    }
        }
	}
	
	/**
	 * A null item removes every decor view and empties the list; any other item is wrapped in a
	 * DecorHolder, which adds its view to mDecor and starts it playing at once.
	 */
	public void setDecor(final MediaItem item, int slot) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (item == null) {
					for (DecorHolder decor : mDecors) {
						decor.remove();
					}
					mDecors.clear();
				}
				else {
					mDecors.add(new DecorHolder(mDecor, item));
				}
			}
		});
	}
	
	/**
	 * Notifies both interfaces, not only the active one.
	 */
	public void setUiVisibility(boolean visible) {
		for (PlayerInterface ui : mInterfaces) {
			ui.onUiVisibilityChanged(visible);	
		}
	}
	
	public void play() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playInternal();
            }
        });
	}
	
	/**
	 * The item pauses on the calling thread under mLock; UI and decor updates follow later on the
	 * UI thread.
	 */
	public void pause() {
        synchronized(mLock) {
            if (mVideoItem != null) {
		        mVideoItem.pause();
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mVideoItem != null && mUI != null) {
                        mUI.onPause();
                    }

                    for (DecorHolder decor : mDecors) {
                        decor.pause();
                    }
                }
            });
        }
	}
	
	/**
	 * Like pause, but the UI-thread part also blackens the surface, stops it drawing and dismisses
	 * the dialog, which playInternal recreates on the next play.
	 */
	public void stop(final int reason) {
        synchronized(mLock) {
            if (mVideoItem != null) {
		        mVideoItem.stop(reason);
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mVideoItem != null && mUI != null) {
                        mUI.onStop();
                    }
                    for (DecorHolder decor : mDecors) {
                        decor.stop(reason);
                    }
					mSurface.setBackgroundColor(Color.BLACK);
                    mSurface.setWillNotDraw(true);
					if (mPlayerDialogFragment != null) {
						mPlayerDialogFragment.dismiss();
						mPlayerDialogFragment = null;
					}
                }
            });
        }
	}

	/**
	 * Starts playback and then rewinds to zero, both on the UI thread.
	 */
	public void restart() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playInternal();
				seekTo(0);
			}
		});
	}

	public void seekTo(int msec) {
        synchronized(mLock) {
            if (mVideoItem != null) {
		        mVideoItem.seekTo(msec);
            }
        }
	}
	
	public void click(int id) {
        synchronized(mLock) {
            if (mVideoItem != null) {
		        mVideoItem.click(id);
            }
        }
	}
	
	/**
	 * Returns 0 when no item is set, as getDuration does.
	 */
	public int getCurrentPosition() {
        synchronized(mLock) {
            if (mVideoItem != null) {
                return mVideoItem.getCurrentPosition();
            }
            return 0;
        }
	}
	
	public int getDuration() {
        synchronized(mLock) {
            if (mVideoItem != null) {
		        return mVideoItem.getDuration();
            }
            return 0;
        }
	}

    /**
     * Fullscreen resets position to 0,0 and size to -1, ignoring the given x, y, width and height;
     * otherwise those values become the window bounds. In both cases resize runs at once.
     */
    public void setBoundry(boolean fullscreen, int x, int y, int width, int height) {
        mFullscreen = fullscreen;
        if (mFullscreen) {
            mX = 0;
            mY = 0;
            mWidth = -1;
            mHeight = -1;
        }
        else {
            mX = x;
            mY = y;
            mWidth = width;
            mHeight = height;
        }
		resize(mPlayerDialogFragment);
    }

    /**
     * Each channel runs 0 to 255 and is packed by Color.argb in alpha-first order.
     */
    public void setBackgroundColor(final int red, final int green, final int blue, final int alpha) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRoot.setBackgroundColor(Color.argb(alpha, red, green, blue));
            }
        });
    }

	public boolean isFullscreen() {
		return mFullscreen;
	}
	
	/**
	 * Video dimensions are read under mLock, then the layout work is posted to the UI thread;
	 * nothing happens without an item and a dialog that has a Dialog.
	 */
	public void resize(final PlayerDialogFragment playerDialogFragment) {
		synchronized (mLock) {
			if (mVideoItem != null && playerDialogFragment != null && playerDialogFragment.getDialog() != null) {
				final int videoWidth = mVideoItem.getWidth();
				final int videoHeight = mVideoItem.getHeight();
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final int screenWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
						final int screenHeight = mActivity.getWindowManager().getDefaultDisplay().getHeight();
						// -1 means fill the screen; for example a 1920x1080 display with mWidth -1
						// gives playerWidth 1920.
						final int playerWidth = mWidth == -1 ? screenWidth : mWidth;
						final int playerHeight = mHeight == -1 ? screenHeight : mHeight;

						Dialog dialog = playerDialogFragment.getDialog();
						if (dialog != null) {
							Window window = dialog.getWindow();
							if (window != null) {
								WindowManager.LayoutParams wlp = window.getAttributes();
								ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
								switch (mVideoResize) {
									case VIDEO_RESIZE_FIT:
										// Example: a 640x480 video in a 1920x1080 box has ratio
										// 1.33, below 1.78, so height is 1080 and width is
										// 1080*1.33 = 1440.
										float dialogRatio = (float)playerWidth / playerHeight;
										float videoRatio = (float)videoWidth / videoHeight;
										if (videoRatio > dialogRatio) {
											lp.width = playerWidth;
											lp.height = (int) (playerWidth / videoRatio);
										}
										else {
											lp.width = (int) (playerHeight * videoRatio);
											lp.height = playerHeight;
										}
										break;
									// Example: the same 640x480 video takes the else branch with
									// height min(1080, 480) = 480 and width 640, so it is never
									// scaled up.
									case VIDEO_RESIZE_AUTO:
										dialogRatio = (float)playerWidth / playerHeight;
										videoRatio = (float)videoWidth / videoHeight;
										if (videoRatio > dialogRatio) {
											lp.width = Math.min(playerWidth, videoWidth);
											lp.height = (int) (lp.width / videoRatio);
										}
										else {
											lp.height = Math.min(playerHeight, videoHeight);
											lp.width = (int) (lp.height * videoRatio);
										}
										break;
									case VIDEO_RESIZE_STRETCH:
										lp.width = playerWidth;
										lp.height = playerHeight;
										break;
								}

								// The window takes the raw boundary values, so -1 in fullscreen
								// becomes MATCH_PARENT, while the surface inside uses the computed
								// size; LEFT|TOP gravity makes x and y offsets from the top-left
								// corner.
								wlp.width = mWidth;
								wlp.height = mHeight;
                                wlp.x = mX;
                                wlp.y = mY;
								wlp.gravity = Gravity.LEFT | Gravity.TOP;

								mSurface.setLayoutParams(lp);
								// Requests layout on the parent so the new surface size takes
								// effect.
								mSurface.getParent().requestLayout();
								window.setAttributes(wlp);
							}
						}
					}
				});
			}
		}
	}
}
