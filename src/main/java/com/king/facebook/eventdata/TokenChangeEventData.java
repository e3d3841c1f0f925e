package com.king.facebook.eventdata;

import com.king.jnihelpers.UsedByNativeCode;

/** The current access token changed; an absent token reads as "". */
@UsedByNativeCode
public class TokenChangeEventData
{
    public String oldToken;
    public String newToken;
}
