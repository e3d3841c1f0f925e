package com.king.facebook.eventdata;

import com.king.jnihelpers.UsedByNativeCode;

/** Result of an interactive login started by open(). */
@UsedByNativeCode
public class LoginEventData
{
    public boolean success;
    public boolean canceled;
    public String accessToken;
    public String errorMessage;
}
