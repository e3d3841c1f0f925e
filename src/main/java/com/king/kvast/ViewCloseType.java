/*
 * Two close modes with codes 0 and 1; getTypeFromValue maps 0 to CLOSE_CURRENT and any other value
 * to CLOSE_ALL.
 */
package com.king.kvast;

public enum ViewCloseType {
    CLOSE_CURRENT (0),
    CLOSE_ALL (1);

    private int mCloseType;

    ViewCloseType(int closeType) {
        mCloseType = closeType;
    }

    static ViewCloseType getTypeFromValue(int closeType) {
        return (closeType == 0) ? CLOSE_CURRENT : CLOSE_ALL;

    }

    public int type(){
        return mCloseType;
    }
}
