package com.king.facebook.eventdata;

import com.king.jnihelpers.UsedByNativeCode;

/** Result of Friends.requestFriends(): the raw reply and the friends parsed from it. */
@UsedByNativeCode
public class FriendsEventData
{
    public String rawResponse;
    public Friend[] friends;
    public boolean error;
    public String errorMessage;
}
