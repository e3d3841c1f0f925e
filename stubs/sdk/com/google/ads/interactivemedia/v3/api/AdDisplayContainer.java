package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for the IMA SDK's display container (ad service, not rebuilt): the player and companion slots an ad uses. */
public class AdDisplayContainer {
	VideoAdPlayer mPlayer;
	ViewGroup mAdContainer;
	final List<CompanionAdSlot> mCompanionSlots = new ArrayList<CompanionAdSlot>();

	public void setPlayer(VideoAdPlayer player) {
		mPlayer = player;
	}

	public void setAdContainer(ViewGroup container) {
		mAdContainer = container;
	}

	public void setCompanionSlots(Collection<CompanionAdSlot> slots) {
		mCompanionSlots.clear();
		mCompanionSlots.addAll(slots);
	}
}
