/*
 * Inflates an ad overlay into the given FrameLayout and keeps it hidden until a player connects.
 * The call-to-action label and close button forward taps to the connected PlayerControl, so they
 * work only between onConnected and onDisconnected. The reported video length switches between a
 * countdown mode (label, progress bar, call-to-action) and a close-only mode, and each seek moves
 * the bar and rewrites the remaining seconds. mIsUiVisible carries the last visibility request
 * across a reconnect.
 */
package com.king.kvast;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class VideoAdInterface implements PlayerInterface {
    private Activity mActivity;
    private FrameLayout mRoot;
    private TextView mCTA;
    private ProgressBar mTimeline;
    private TextView mTimeLabel;
    private ImageView mCloseButton;
    /**
     * Last value from onUiVisibilityChanged, applied by onConnected.
     */
    private boolean mIsUiVisible = true;
    private PlayerControl mControl;

    public VideoAdInterface(final FrameLayout parent) {
        // The parent's context must be an Activity; it is kept for runOnUiThread.
        mActivity = (Activity)parent.getContext();
        // Inflate interface
        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a root, so its layout params come from the addView call below.
        mRoot = (FrameLayout) inflater.inflate(R.layout.video_ad_interface, null);
        mRoot.setVisibility(View.GONE);
        // Find elements
        mTimeline = mRoot.findViewById(R.id.time_bar);
        mTimeLabel  = mRoot.findViewById(R.id.time_label);
        mCTA= mRoot.findViewById(R.id.cta_label);
        mCloseButton = mRoot.findViewById(R.id.close_button);
        // Hook element callbacks
        mCTA.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // mControl is null before onConnected and after onDisconnected.
                mControl.click(PlayerControl.CLICK_CTA);
            }
        });
        mCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mControl.stop(PlayerControl.STOP_REASON_CLOSED);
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
        if(mIsUiVisible) mRoot.setVisibility(View.VISIBLE);
        else mRoot.setVisibility(View.GONE);
    }

    @Override
    public void onDisconnected() {
        mRoot.setVisibility(View.GONE);
        mControl = null;
    }

    @Override
    public void onVideoTapped() {
    }

    @Override
    public void onVideoLengthChanged(int msec) {
        // A zero length shows only the close button; for 15000 the bar gets max 15000 and the
        // close button is hidden.
        if(msec == 0) {
            mCTA.setVisibility(View.GONE);
            mTimeLabel.setVisibility(View.GONE);
            mTimeline.setVisibility(View.GONE);
            mCloseButton.setVisibility(View.VISIBLE);
        }
        else {
            mCTA.setVisibility(View.VISIBLE);
            mTimeLabel.setVisibility(View.VISIBLE);
            mTimeline.setVisibility(View.VISIBLE);
            // Bar units are milliseconds, matching the positions passed to onSeek.
            mTimeline.setMax(msec);
            mCloseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {

    }

    @Override
    public void onPlay() {

    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onSeek(final int msec) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTimeline.setProgress(msec);
                // Whole seconds left, truncated: with max 15000 and progress 4300 this is 10700 /
                // 1000 = 10, shown as "Ad : 10".
                int remain =(mTimeline.getMax() - mTimeline.getProgress())/1000;
                mTimeLabel.setText("Ad : "+remain);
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
        // The flag is stored on the calling thread at once, while the view change is posted to the
        // UI thread.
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
}
