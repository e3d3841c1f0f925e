/*
 * Fetches the logged-in user's id, first name and email from the Graph API /me endpoint and turns
 * the reply into a CurrentUserEventData on the wrapper's shared event queue, where native code
 * picks it up through pollEvents. The request uses whichever access token is current at call time
 * and runs asynchronously, and exactly one event is queued per response, whether it succeeded or
 * failed.
 */
package com.king.facebook;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.king.facebook.eventdata.CurrentUserEventData;
import com.king.jnihelpers.UsedByNativeCode;
import com.king.logging.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentUser
{
    private static final String tag = CurrentUser.class.getName();

    @UsedByNativeCode
    public CurrentUser() {}

    @UsedByNativeCode
    public void requestCurrentUser()
    {
        Bundle parameters = new Bundle();
        // Only these three fields are requested, and each is read back below under the same key.
        parameters.putString("fields", "id,first_name,email");

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me",
                parameters,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {

                        CurrentUserEventData currentUserEventData = new CurrentUserEventData();
                        if(response.getJSONObject() != null)
                        {
                            JSONObject currentUserObject = response.getJSONObject();

                            try
                            {
                                // Fields are read in this order and getString throws on a missing
                                // key, so a reply without email keeps the id and nickname already
                                // set and leaves only email unset.
                                currentUserEventData.id = currentUserObject.getString("id");
                                currentUserEventData.nickname = currentUserObject.getString("first_name");
                                currentUserEventData.email = currentUserObject.getString("email");
                            }
                            catch (JSONException e)
                            {
                                Logging.logWarning(tag, "requestCurrentUser.onCompleted exception "+e.toString());
                            }
                        }

                        // The error check is independent of parsing, so one event can carry
                        // partial data and an error flag together.
                        if(response.getError() != null)
                        {
                            currentUserEventData.error = true;
                            currentUserEventData.errorMessage = response.getError().getErrorMessage();
                        }

                        FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(currentUserEventData));
                    }
                });
        request.executeAsync();
    }
}
