package com.google.ads.interactivemedia.v3.api.player;

/** Stand-in for the IMA SDK's content progress source (ad service, not rebuilt): the type only. */
public interface ContentProgressProvider {
}
