/*
 * A plain record filled on the Java side and read field by field by native code; error and
 * errorMessage describe a failed request.
 */
package com.king.facebook.eventdata;

import com.king.jnihelpers.UsedByNativeCode;

/** Result of CurrentUser.requestCurrentUser(). */
@UsedByNativeCode
public class CurrentUserEventData
{
    public String id;
    public String nickname;
    public String email;
    public boolean error;
    public String errorMessage;
}
