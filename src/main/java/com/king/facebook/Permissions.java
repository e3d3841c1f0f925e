/*
 * Exposes Facebook permission checks and requests to native code. hasPermission answers at once
 * from the current access token. The two extend methods start a login flow on the current Activity
 * and return before it ends. Their outcome arrives later as an SdkEvent carrying a
 * PermissionEventData, added to the FacebookSdkWrapper event queue, which the caller has to read.
 * refreshPermissions only asks the SDK to refresh the token and queues nothing.
 */
package com.king.facebook;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.king.core.activityhelper.ActivityHelper;
import com.king.facebook.eventdata.PermissionEventData;
import com.king.jnihelpers.UsedByNativeCode;

import java.util.Arrays;

@UsedByNativeCode
public class Permissions
{

    @UsedByNativeCode
    public boolean hasPermission(String permission)
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // With no logged-in token the answer is false rather than an error; otherwise it is an
        // exact string match against the token's granted set.
        return accessToken != null ? accessToken.getPermissions().contains(permission) : false;
    }

    @UsedByNativeCode
    public void extendReadPermissions(String[] permissions)
    {
        Activity activity = ActivityHelper.getInstance().getActivity();

        // The requested names are wrapped with Arrays.asList, which gives a list view of the array
        // rather than a copy; the result reaches the caller only through the callback below.
        FacebookSdkWrapper.getLoginManagerAdapter().logInWithReadPermissions(activity, Arrays.asList(permissions), new FacebookCallback<LoginResult>()
        {
            // Each call builds a fresh anonymous callback with its own event object, so two
            // overlapping requests never share fields.
            PermissionEventData permissionEventData = new PermissionEventData();
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                permissionEventData.success = true;
                permissionEventData.accessToken = loginResult.getAccessToken().getToken();
                // Only the permissions granted by this request are reported, not the full set held
                // by the token; the publish variant stores them in publishPermissions instead.
                permissionEventData.readPermissions = loginResult.getRecentlyGrantedPermissions().toArray(new String[0]);
                FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(permissionEventData));
            }

            @Override
            public void onCancel()
            {
                // A cancel sets only canceled, leaving success, token and permission fields as the
                // event object was constructed.
                permissionEventData.canceled = true;
                FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(permissionEventData));
            }

            @Override
            public void onError(FacebookException error)
            {
                permissionEventData.success = false;
                permissionEventData.errorMessage = error.getMessage();
                FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(permissionEventData));
            }
        });
    }

    @UsedByNativeCode
    public void extendPublishPermissions(String[] permissions)
    {
        Activity activity = ActivityHelper.getInstance().getActivity();

        FacebookSdkWrapper.getLoginManagerAdapter().logInWithPublishPermissions(activity, Arrays.asList(permissions), new FacebookCallback<LoginResult>()
        {
            PermissionEventData permissionEventData = new PermissionEventData();
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                permissionEventData.success = true;
                permissionEventData.accessToken = loginResult.getAccessToken().getToken();
                permissionEventData.publishPermissions = loginResult.getRecentlyGrantedPermissions().toArray(new String[0]);
                FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(permissionEventData));
            }

            @Override
            public void onCancel()
            {
                permissionEventData.canceled = true;
                FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(permissionEventData));
            }

            @Override
            public void onError(FacebookException error)
            {
                permissionEventData.success = false;
                permissionEventData.errorMessage = error.getMessage();
                FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(permissionEventData));
            }
        });
    }

    @UsedByNativeCode
    public void refreshPermissions()
    {
        // The refresh is posted to the current Activity's UI thread; its result is not queued as
        // an event, so hasPermission reflects it only after the SDK updates the current token.
        ActivityHelper.getInstance().getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AccessToken.refreshCurrentAccessTokenAsync();
            }
        });
    }
}
