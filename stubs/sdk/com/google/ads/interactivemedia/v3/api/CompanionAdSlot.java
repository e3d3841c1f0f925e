package com.google.ads.interactivemedia.v3.api;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the IMA SDK's companion slot (ad service, not rebuilt): filled with a plain view of its size. */
public class CompanionAdSlot {
	public interface ClickListener {
		void onCompanionAdClick();
	}

	private static final int COMPANION_COLOUR = 0xFF3366CC;

	private ViewGroup mContainer;
	private int mWidth;
	private int mHeight;
	private boolean mFilled;
	private final List<ClickListener> mClickListeners = new ArrayList<ClickListener>();

	public void setContainer(ViewGroup container) {
		mContainer = container;
	}

	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public void addClickListener(ClickListener listener) {
		mClickListeners.add(listener);
	}

	public boolean isFilled() {
		return mFilled;
	}

	/** Shows the ad's companion here when the ad has one of this slot's size. */
	void fill(Ad ad) {
		if (mFilled || mContainer == null || !ad.mCompanionSizes.contains(mWidth + "x" + mHeight)) {
			return;
		}
		View companion = new View(mContainer.getContext());
		companion.setBackgroundColor(COMPANION_COLOUR);
		companion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (ClickListener listener : mClickListeners) {
					listener.onCompanionAdClick();
				}
			}
		});
		mContainer.addView(companion, new ViewGroup.LayoutParams(mWidth, mHeight));
		mFilled = true;
	}
}
