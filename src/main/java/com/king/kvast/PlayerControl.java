/*
 * Declares the playback commands a player accepts, with the ids passed to click and the reason
 * codes passed to stop.
 */
package com.king.kvast;

public interface PlayerControl {
    //Click ID
    public static final int CLICK_ITEM = 0;
    public static final int CLICK_CTA = 1;

    //Reason ID
    public static final int STOP_REASON_FINISHED = 0;
    public static final int STOP_REASON_ERROR = 1;
    public static final int STOP_REASON_CLOSED = 2;
    public static final int STOP_REASON_SKIPPED = 3;
    public static final int STOP_REASON_CTA = 4;

    /**
     * Player and each MediaItem receive these same codes when stopping or clicking.
     */
    void play();
    void pause();
    void stop(int reason);
    void seekTo(int msec);
    void click(int id);
}
