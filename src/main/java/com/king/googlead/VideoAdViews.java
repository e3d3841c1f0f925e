/*
 * Builds and runs a view tree that plays a video ad on top of the app's GLSurfaceView content and
 * then shows a companion ad in a portrait or landscape slot. The constructor looks up the content
 * frame and surface view, and init() then builds all ad views, adds them over the content and
 * hides them. show() and hide() move visibility between the video view and the GLSurfaceView,
 * finishing each change on the main thread. showCompanionAds() scales both companion slots to fit,
 * shows the one for the current orientation and starts a listener that keeps that choice current.
 * term() detaches the views, clears the fields and stops the listener; most methods dereference
 * fields set in init(), so init() must come first.
 */
package com.king.googlead;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.king.adprovider.AdRunnable;
import com.king.apa.AdsPlatformAbstraction;

public class VideoAdViews {
	
	/**
	 * Source of the context, resources and content view; getActivity() and getContext() both
	 * return it.
	 */
	private Activity mActivity;
	private FrameLayout mFrameLayout;
	private ModifiedCopyOf_android_widget_VideoView mVideoView;
	private ViewGroup mAdUIContainer;
	/**
	 * App rendering surface found in the content frame; show() hides it and hide() brings it back
	 * to the front.
	 */
	private GLSurfaceView mGlSurfaceView;
	private ImageButton mButtonCloseCompanion;
	private ViewGroup mCompanionViewPortrait;
	private ViewGroup mCompanionViewLandscape;
	private String mAdProviderNameForLogging;

	// Used when an orientation change occurs while the companion ad is shown on screen.
	private OrientationEventListener mOrientationEventListener;
	/**
	 * RelativeLayout holding both companion slots and the close button; its size is the box the
	 * companions are scaled into.
	 */
	private ViewGroup mCompanionParentView;
	/**
	 * Outer RelativeLayout added to the content frame; it stacks the ad UI container under the
	 * companion slot parent.
	 */
	private ViewGroup mVideoOverlay;
	
	/**
	 * Creates the orientation listener but does not enable it; showCompanionAds() does that.
	 */
	public VideoAdViews(Activity activity, String adProviderNameForLogging) {
		mActivity = activity;
		mAdProviderNameForLogging = adProviderNameForLogging;
		mFrameLayout = mActivity.findViewById(android.R.id.content);
		mGlSurfaceView = AdsPlatformAbstraction.findSurfaceView(mFrameLayout);
		createOrientationListener();		
	}

	/**
	 * The order matters: createAdUiContainer sets layout params on mVideoView, so the video view
	 * must exist first. The slots and close button must exist before
	 * createVideoOverlayAndAddCompanions adds them. That call also sets mCompanionParentView,
	 * which hideVideoAndCompanionsView needs.
	 */
	public void init() {
			// Create necessary views
	        mVideoView = new ModifiedCopyOf_android_widget_VideoView(mActivity);
	        mCompanionViewPortrait = createEndcardRL(mActivity);
	        mCompanionViewLandscape = createEndcardRL(mActivity);
	        mAdUIContainer = createAdUiContainer(mActivity);
	        mAdUIContainer.addView(mVideoView);
	        mButtonCloseCompanion = createCompanionCloseButton(mActivity);
	        
	        // Create the UI for Video and Companions and add the views to the content of the activity
	        createVideoOverlayAndAddCompanions(mActivity, mFrameLayout, mAdUIContainer);
			
			hideVideoAndCompanionsView();
	}

	public void hide() {
		// The video is hidden at once on the calling thread, while the surface view is restored
		// later on the main thread.
		mVideoView.setVisibility(View.INVISIBLE); // hide video
		AdRunnable myRunnable = new AdRunnable(mAdProviderNameForLogging) {

			@Override
			public void wrappedCode() {
				// Force rendering of GLSurfaceView
				mGlSurfaceView.setVisibility(View.VISIBLE);
				mGlSurfaceView.bringToFront();
				mGlSurfaceView.invalidate();
			}
		};
		myRunnable.postOnMainThread();
	}

	/**
	 * Reverses hide(). Video visibility changes at once, and the posted code then raises the video
	 * within its container and hides the GL surface.
	 */
	public void show() {
		mVideoView.setVisibility(View.VISIBLE); // show video
		AdRunnable myRunnable = new AdRunnable(mAdProviderNameForLogging) {

			@Override
			public void wrappedCode() {
				// Force rendering of the video
				mVideoView.bringToFront();
				mGlSurfaceView.setVisibility(View.INVISIBLE);
				mVideoView.invalidate();
			}
		};
		myRunnable.postOnMainThread();
	}

	/**
	 * The listener is disabled last; otherwise updateOrientation would run against the companion
	 * fields that were just set to null. After this, init() must run again before show(), hide()
	 * or showCompanionAds().
	 */
	public void term() {
		// Remove companion and video views from their current parents.
		detachView(mAdUIContainer);
		mAdUIContainer = null;
		detachView(mCompanionViewPortrait);
		mCompanionViewPortrait = null;
		detachView(mCompanionViewLandscape);
		mCompanionViewLandscape = null;
		detachView(mVideoView);
		mVideoView = null;
		detachView(mCompanionParentView);
		mCompanionParentView = null;
		// The close button is not detached on its own; it leaves the tree with its parent,
		// mCompanionParentView, which was detached above.
		mButtonCloseCompanion = null;
		detachView(mVideoOverlay);
		mVideoOverlay = null;
		
		mOrientationEventListener.disable();
	}

	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * Null views and views without a parent are skipped, so term() can run even if some views were
	 * never attached.
	 */
	private void detachView(View view) {
		if (view != null) {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
	}
	
	private void hideVideoAndCompanionsView() {
		mVideoView.setVisibility(View.INVISIBLE);
		mButtonCloseCompanion.setVisibility(View.INVISIBLE);
		mCompanionViewPortrait.setVisibility(View.INVISIBLE);
		mCompanionViewLandscape.setVisibility(View.INVISIBLE);
		mCompanionParentView.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * True only when both slots exist and both have a laid-out size above zero. Those widths and
	 * heights are the divisors in setCompanionScales.
	 */
	public boolean hasCompanionsLoaded() {
		return (mCompanionViewPortrait != null && mCompanionViewLandscape != null)
				&& (mCompanionViewPortrait.getWidth() > 0 && mCompanionViewPortrait.getHeight() > 0)
				&& (mCompanionViewLandscape.getWidth() > 0 && mCompanionViewLandscape.getHeight() > 0);
	}
	
	/**
	 * The scales are computed first from the current sizes. updateOrientation then picks the right
	 * slot before the listener starts, so the first frame is correct even if no orientation event
	 * arrives.
	 */
	public void showCompanionAds() {
		setCompanionScales();
		mCompanionParentView.setBackgroundColor(Color.BLACK);
		mButtonCloseCompanion.setVisibility(View.VISIBLE);
		
		// Set correct CompanionView Once, then enable OrientationEventListener
		//--------------------------------------------------------------------
		updateOrientation();
		mOrientationEventListener.enable();
	}

	/**
	 * Any orientation other than portrait, including undefined or square, counts as landscape
	 * here.
	 */
	public boolean isPortrait() {
	    return mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	public ModifiedCopyOf_android_widget_VideoView getVideoView() {
		return mVideoView;
	}

	public ViewGroup getAdUIContainer() {
		return mAdUIContainer;
	}

	public ViewGroup getCompanionViewPortrait() {
		return mCompanionViewPortrait;
	}

	public ViewGroup getCompanionViewLandscape() {
		return mCompanionViewLandscape;
	}

	public ImageButton getButtonCloseCompanion() {
		return mButtonCloseCompanion;
	}

	public Context getContext() {
		return mActivity;
	}

	public int getCurrentPosition() {
		return mVideoView.getCurrentPosition();
	}
	
	private ViewGroup createVideoOverlayAndAddCompanions(Activity activity, FrameLayout frameLayout, ViewGroup adUIContainer) {
		
		// Need a RelativeLayout for the two views to overlap each other
		RelativeLayout videoOverlay = new RelativeLayout(activity); 
		
		RelativeLayout companionAdSlotParent = createCompanionAdSlotParent(activity);
        
        videoOverlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoOverlay.setId(2);
        videoOverlay.addView(adUIContainer);
        videoOverlay.addView(companionAdSlotParent);
        
        frameLayout.addView(videoOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Kept so term() can take the overlay out of the content view again.
        mVideoOverlay = videoOverlay;
        
        // The portrait slot's parent is the RelativeLayout from createCompanionAdSlotParent, which
        // is also the parent of the landscape slot and the close button.
        mCompanionParentView = (ViewGroup) mCompanionViewPortrait.getParent();

		return mCompanionParentView;
	}

	private ViewGroup createAdUiContainer(Activity activity) {
		ViewGroup adUIContainer = new RelativeLayout(activity);
        adUIContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        LayoutParams videoLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        mVideoView.setLayoutParams(videoLayoutParams);
		return adUIContainer;
	}

	private RelativeLayout createCompanionAdSlotParent(Activity activity) {
		RelativeLayout companionAdSlotParent = new RelativeLayout(activity);
		companionAdSlotParent.setBackgroundColor(Color.TRANSPARENT);
		companionAdSlotParent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		companionAdSlotParent.addView(mCompanionViewPortrait);
		companionAdSlotParent.addView(mCompanionViewLandscape);
		companionAdSlotParent.addView(mButtonCloseCompanion);
		
		return companionAdSlotParent;
	}
	
	private ImageButton createCompanionCloseButton(Activity activity) {
        
        ImageButton buttonCloseCompanion = new ImageButton(activity);
        
        // A 48 dp square converted to pixels with the display density. At density 2.0, for
        // example, this is 96 px; the cast drops any fraction.
        int dp = 48;
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, activity.getResources().getDisplayMetrics());

        LayoutParams closeButtonLayoutParams = new LayoutParams(px, px); 
        // Only the right-alignment rule is set, so the button sits in the top-right corner of the
        // slot parent.
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonCloseCompanion.setLayoutParams(closeButtonLayoutParams);
        
        buttonCloseCompanion.setScaleType(ImageView.ScaleType.FIT_CENTER);

        buttonCloseCompanion.setImageDrawable(activity.getResources().getDrawable(R.drawable.companion_close_button_icon));
        // Resource 0 removes the default button background, so only the icon is drawn.
        buttonCloseCompanion.setBackgroundResource(0);
        buttonCloseCompanion.setContentDescription("closeAd");
        
        return buttonCloseCompanion;
    }
	
	private void createOrientationListener() {
		// Changing the orientation while the companion ad is shown results in a update of the companion view
		mOrientationEventListener = new OrientationEventListener(mActivity) {
			@Override
			public void onOrientationChanged(int orientation) {
				// The event gives a sensor angle, but updateOrientation ignores it and reads the
				// configuration. So the visible slot changes only once the configuration
				// orientation has changed.
				updateOrientation();
			}
		};
	}
	
	private void updateOrientation() {
		if (isPortrait()) {
			mCompanionViewPortrait.setVisibility(View.VISIBLE);
			mCompanionViewLandscape.setVisibility(View.INVISIBLE);
		} else {
			mCompanionViewPortrait.setVisibility(View.INVISIBLE);
			mCompanionViewLandscape.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Each slot gets a single factor, the smaller of the two axis ratios, so it fits the parent
	 * box without distortion. The other orientation's box is taken as the parent's size with width
	 * and height swapped. Example: a 1080x1920 portrait parent and a 300x250 portrait slot give
	 * min(3.6, 7.68) = 3.6. A 480x320 landscape slot is measured against 1920x1080: min(4.0,
	 * 3.375) = 3.375.
	 */
	private void setCompanionScales() {
	    float factorX;
	    float factorY;
	    float scalePortrait;
	    float scaleLandscape;
	    if (isPortrait()) {
	        // For portrait mode use the width and height of the parent view as values.
	        factorX = (float)mCompanionParentView.getWidth() / mCompanionViewPortrait.getWidth();
	        factorY = (float)mCompanionParentView.getHeight() / mCompanionViewPortrait.getHeight();
	        scalePortrait = Math.min(factorX, factorY);
	        
	        // Landscape mode is the exact opposite, so the parent's width and height are swapped.
	        factorX = (float)mCompanionParentView.getHeight() / mCompanionViewLandscape.getWidth();
	        factorY = (float)mCompanionParentView.getWidth() / mCompanionViewLandscape.getHeight();
	        scaleLandscape = Math.min(factorX, factorY);
	        
	    } else {
	        // In landscape mode portrait uses the parent's width and height swapped.
	        factorX = (float)mCompanionParentView.getHeight() / mCompanionViewPortrait.getWidth();
	        factorY = (float)mCompanionParentView.getWidth() / mCompanionViewPortrait.getHeight();
	        scalePortrait = Math.min(factorX, factorY);
	        // Landscape uses the width and the height of the parent view as values.
	        factorX = (float)mCompanionParentView.getWidth() / mCompanionViewLandscape.getWidth();
	        factorY = (float)mCompanionParentView.getHeight() / mCompanionViewLandscape.getHeight();
	        scaleLandscape = Math.min(factorX, factorY);
	    }
	    

	    // Scaling is applied with setScaleX/Y, so layout sizes stay the same and the views are
	    // drawn scaled around their pivot.
	    mCompanionViewPortrait.setScaleX(scalePortrait);
	    mCompanionViewPortrait.setScaleY(scalePortrait);
	    mCompanionViewLandscape.setScaleX(scaleLandscape);
	    mCompanionViewLandscape.setScaleY(scaleLandscape);
	}

	private ViewGroup createEndcardRL(Activity activity) {		
		RelativeLayout endcardRL = new RelativeLayout(activity);
       
		// The slot wraps its content and is centered in the slot parent; Gravity.CENTER also
		// centers any children added to it.
		LayoutParams companionViewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		companionViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		companionViewLayoutParams.addRule(RelativeLayout.RIGHT_OF);
		endcardRL.setLayoutParams(companionViewLayoutParams);
		endcardRL.setGravity(Gravity.CENTER);

		return endcardRL;
		
	}
}
