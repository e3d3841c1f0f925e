/*
 * Pairs a Facebook SDK result with an int tag that native code switches on. The constructor is
 * private, so every instance comes from a create overload, and overload resolution on the data's
 * class picks the tag; type and data therefore always agree. The fields are public and final so
 * native code can read them directly.
 */
package com.king.facebook;

import com.king.facebook.eventdata.CurrentUserEventData;
import com.king.facebook.eventdata.DialogEventData;
import com.king.facebook.eventdata.FriendsEventData;
import com.king.facebook.eventdata.LoginEventData;
import com.king.facebook.eventdata.MessagePollingEventData;
import com.king.facebook.eventdata.OpenSessionEventData;
import com.king.facebook.eventdata.PermissionEventData;
import com.king.facebook.eventdata.TokenChangeEventData;
import com.king.jnihelpers.UsedByNativeCode;

/**
 * One queued result as pollEvents() hands it to native code: the kind of event, and its data
 * object of the matching eventdata class.
 */
@UsedByNativeCode
public class SdkEvent
{
    /**
     * Native code receives these numbers as type, so changing one changes which event native code
     * takes it for.
     */
    public static final int LOGIN = 0;
    public static final int OPEN_SESSION = 1;
    public static final int TOKEN_CHANGE = 2;
    public static final int CURRENT_USER = 3;
    public static final int FRIENDS = 4;
    public static final int MESSAGE_POLLING = 5;
    public static final int PERMISSION = 6;
    public static final int DIALOG = 7;

    public final int type;
    public final Object data;

    private SdkEvent(int type, Object data)
    {
        this.type = type;
        this.data = data;
    }

    /**
     * A literal null argument will not compile, because it matches every overload; a null held in
     * a typed variable gives an event whose data is null.
     */
    public static SdkEvent create(LoginEventData data) { return new SdkEvent(LOGIN, data); }
    public static SdkEvent create(OpenSessionEventData data) { return new SdkEvent(OPEN_SESSION, data); }
    public static SdkEvent create(TokenChangeEventData data) { return new SdkEvent(TOKEN_CHANGE, data); }
    public static SdkEvent create(CurrentUserEventData data) { return new SdkEvent(CURRENT_USER, data); }
    public static SdkEvent create(FriendsEventData data) { return new SdkEvent(FRIENDS, data); }
    public static SdkEvent create(MessagePollingEventData data) { return new SdkEvent(MESSAGE_POLLING, data); }
    public static SdkEvent create(PermissionEventData data) { return new SdkEvent(PERMISSION, data); }
    public static SdkEvent create(DialogEventData data) { return new SdkEvent(DIALOG, data); }
}
