package com.king.facebook.eventdata;

import com.king.jnihelpers.UsedByNativeCode;

/** Result of open() when no login UI is shown: a silent open, or a check of the current token. */
@UsedByNativeCode
public class OpenSessionEventData
{
    public boolean success;
    public boolean expired;
    public String accessToken;
    public String errorMessage;
}
