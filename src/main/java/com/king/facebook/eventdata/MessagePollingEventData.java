package com.king.facebook.eventdata;

import com.king.jnihelpers.UsedByNativeCode;

/** Result of MessagePolling.pollForNewMessages(): the number of pending app requests. */
@UsedByNativeCode
public class MessagePollingEventData
{
    public int numberOfMessagesAvailable;
    public boolean error;
    public String errorMessage;
}
