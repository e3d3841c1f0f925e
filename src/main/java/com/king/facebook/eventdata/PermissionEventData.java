package com.king.facebook.eventdata;

import com.king.jnihelpers.UsedByNativeCode;

/** Result of a permission request; only the granted list of the requested kind is set. */
@UsedByNativeCode
public class PermissionEventData
{
    public boolean success;
    public boolean canceled;
    public String accessToken;
    public String[] readPermissions;
    public String[] publishPermissions;
    public String errorMessage;
}
