/*
 * Inflates full playback controls into the given FrameLayout: a close button, a play/pause button,
 * a seek bar and a time label. Tapping the video fades the controls in or out, the buttons and the
 * end of a seek-bar drag go to the connected PlayerControl, and player events move the bar, swap
 * the play icon and hide the controls on stop. mPlaying picks pause or play for the play button,
 * mIsUiVisible gates tap toggling, and the root's enabled flag blocks taps while a fade runs. View
 * changes from player events are posted to the UI thread through the Activity.
 */
package com.king.kvast;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class VideoInterface implements PlayerInterface {
    private static final int UI_FADE_TIME = 200;
    private static final int UI_TIMOUT_TIME = 2000;
    private Activity mActivity;
    private FrameLayout mRoot;
    private FrameLayout mTopBar;
    private LinearLayout mBottomBar;
    private ImageView mCloseButton;
    private ImageView mPlayButton;
    private SeekBar mTimeline;
    private TextView mTimeLabel;
    /**
     * Set by onPlay and onPause, not by querying the player, so the play button acts on the last
     * reported state.
     */
    private boolean mPlaying = false;
    private boolean mIsUiVisible = true;
    private PlayerControl mControl;

    public VideoInterface(final FrameLayout parent) {
        mActivity = (Activity)parent.getContext();
        // Inflate interface
        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = (FrameLayout) inflater.inflate(R.layout.video_interface, null);
        // Stays hidden after onConnected; only a tap on the video or onUiVisibilityChanged(true)
        // shows it.
        mRoot.setVisibility(View.GONE);
        // Find elements
        mTopBar= mRoot.findViewById(R.id.video_interface_top);
        mBottomBar= mRoot.findViewById(R.id.video_interface_bottom);
        mCloseButton  = mRoot.findViewById(R.id.close_button);
        mPlayButton  = mRoot.findViewById(R.id.play_button);
        mTimeline  = mRoot.findViewById(R.id.time_bar);
        mTimeLabel  = mRoot.findViewById(R.id.time_label);
        // Hook element callbacks
        mCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Like the play button and seek bar, this needs a connected control; mControl is
                // null before onConnected and after onDisconnected.
                mControl.stop(PlayerControl.STOP_REASON_CLOSED);
            }
        });
        mPlayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The icon does not change here; it flips only when the player reports back
                // through onPlay or onPause.
                if(mPlaying) mControl.pause();
                else mControl.play();
            }
        });
        mTimeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Milliseconds to h:m:s, e.g. 3725000 gives 3725 s, 1 h, 125 s left, 2 min and 5
                // s, shown as "01:02:05". Also runs for setProgress from onSeek, so the label
                // follows playback.
                int totalSeconds = progress /1000;
                int hours = totalSeconds / 3600;
                int secondsOfHour = totalSeconds % 3600;
                int minutes = secondsOfHour / 60;
                int seconds = secondsOfHour % 60;
                mTimeLabel.setText(String.format("%02d:%02d:%02d",hours, minutes, seconds));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Seeks once when the drag ends instead of on each progress step.
                mControl.seekTo(seekBar.getProgress());
            }
        });
        // Add player interface
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        parent.addView(mRoot, lp);
    }

    /**
     * Player interface implementation
     */
    @Override
    public void onConnected(PlayerControl control) {
        mControl = control;
    }

    @Override
    public void onDisconnected() {
        mControl = null;
        // Hidden like the ad overlay, so none of its buttons is left to tap without a player.
        onStop();
    }

    @Override
    public void onVideoTapped() {
        // Taps are ignored while a fade runs (root disabled) and whenever the UI was turned off
        // through onUiVisibilityChanged.
        if(mRoot.isEnabled() && mIsUiVisible) {
            if(mRoot.getVisibility() == View.GONE) {
                show();
            } else {
                hide();
            }
        }
    }

    @Override
    public void onVideoLengthChanged(final int msec) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Bar max is in milliseconds, the same unit onSeek and the time label use.
                mTimeline.setMax(msec);
            }
        });
    }

    @Override
    public void onSizeChanged(int width, int height) {

    }

    @Override
    public void onPlay() {
        // Set before posting the icon change so a tap that lands first already toggles the right
        // way.
        mPlaying = true;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayButton.setImageResource(R.drawable.pause);
            }
        });
    }

    @Override
    public void onPause() {
        mPlaying = false;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayButton.setImageResource(R.drawable.play);
            }
        });
    }

    @Override
    public void onStop() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the controls only; mPlaying and the bar position keep their values.
                mRoot.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onSeek(final int msec) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTimeline.setProgress(msec);
            }
        });
    }

    @Override
    public void onBufferingStart() {
    }

    @Override
    public void onBufferingUpdate(int percent) {
    }

    @Override
    public void onBufferingEnd() {
    }

    @Override
    public void onUiVisibilityChanged(final boolean isVisible) {
        // Stored at once on the caller's thread so onVideoTapped sees it before the posted view
        // change runs.
        mIsUiVisible = isVisible;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVisible)  {
                    mRoot.setVisibility(View.VISIBLE);
                } else {
                    mRoot.setVisibility(View.GONE);
                }
            }
        });
       
    }

    /**
     * Private implementation
     */
    private void hide() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fades from opaque to transparent over UI_FADE_TIME ms, speeding up toward the
                // end.
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setDuration(UI_FADE_TIME);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Disabling the root makes onVideoTapped ignore taps until the fade ends.
                        mRoot.setEnabled(false);
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRoot.setEnabled(true);
                        // The alpha animation does not keep its end state, so the view is set GONE
                        // here; without it the controls would snap back to full opacity.
                        mRoot.setVisibility(View.GONE);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mRoot.startAnimation(anim);
            }
        });
    }

    private void show() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setDuration(UI_FADE_TIME);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRoot.setEnabled(false);
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Re-enabled so the next tap can start a hide.
                        mRoot.setEnabled(true);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // Made visible before the animation starts, since a GONE view draws nothing and
                // would not show the fade.
                mRoot.setVisibility(View.VISIBLE);
                mRoot.startAnimation(anim);
            }
        });
    }
}
