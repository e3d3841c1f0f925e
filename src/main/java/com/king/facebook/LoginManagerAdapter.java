package com.king.facebook;

import android.app.Activity;

import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;

/**
 * Starts a login for read or publish permissions. The callback is registered on
 * FacebookSdkWrapper's CallbackManager first, so the activity result that ends the login reaches it.
 */
class LoginManagerAdapter
{
    void logInWithReadPermissions(Activity activity, List<String> permissions, FacebookCallback<LoginResult> callback)
    {
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(FacebookSdkWrapper.GetCallBackManager(), callback);
        loginManager.logInWithReadPermissions(activity, permissions);
    }

    void logInWithPublishPermissions(Activity activity, List<String> permissions, FacebookCallback<LoginResult> callback)
    {
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(FacebookSdkWrapper.GetCallBackManager(), callback);
        loginManager.logInWithPublishPermissions(activity, permissions);
    }
}
