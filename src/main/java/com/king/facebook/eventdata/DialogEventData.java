package com.king.facebook.eventdata;

import com.king.jnihelpers.UsedByNativeCode;

/** Result of the game request dialog. */
@UsedByNativeCode
public class DialogEventData
{
    public boolean success;
    public boolean canceled;
    public String requestId;
    public String[] recipients;
    public String errorMessage;
}
