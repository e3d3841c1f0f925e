/*
 * Wraps one decor MediaItem for the player. An image item gets an ImageView added to the parent,
 * and taps on it report CLICK_ITEM; any other item gets no view. Every item starts playing as soon
 * as the holder is built.
 */
package com.king.kvast;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class DecorHolder {
	private MediaItem mItem;
	private View mView;
	
	public DecorHolder(ViewGroup parent, MediaItem item) {
		mItem = item;
		if (item instanceof ImageItem) {
			ImageView view = new ImageView(parent.getContext());
			view.setImageBitmap(((ImageItem)item).getBitmap());
			parent.addView(view);
			mView = view;
			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mItem.click(PlayerControl.CLICK_ITEM);
				}
			});
		}
		mItem.play();
	}
	
	/**
	 * Only detaches the view; the item keeps its state and is not stopped.
	 */
	public void remove() {
		if (mView != null) {
			ViewGroup parent = (ViewGroup)mView.getParent();
			parent.removeView(mView);
		}
	}
	
	public MediaItem getItem() {
		return mItem;
	}
	
	public void play() {
		mItem.play();
	}
	
	public void pause() {
		mItem.pause();
	}
	
	public void stop(int reason) {
		mItem.stop(reason);
	}
}
