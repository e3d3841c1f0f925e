package com.king.facebook.eventdata;

import com.king.jnihelpers.UsedByNativeCode;

/** One friend of the current user. */
@UsedByNativeCode
public class Friend
{
    public String id;
    public boolean isSilhouette;
}
