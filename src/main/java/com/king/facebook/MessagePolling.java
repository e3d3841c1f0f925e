/*
 * Counts the current user's pending app requests by fetching /me/apprequests, then queues a
 * MessagePollingEventData with that count and any error. The request is created and started on the
 * UI thread and answers asynchronously, with one event per response.
 */
package com.king.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.king.core.activityhelper.ActivityHelper;
import com.king.facebook.eventdata.MessagePollingEventData;
import com.king.jnihelpers.UsedByNativeCode;
import com.king.logging.Logging;

import org.json.JSONArray;
import org.json.JSONException;

public class MessagePolling {

    private static final String tag = MessagePolling.class.getName();

    @UsedByNativeCode
    public MessagePolling() {}

    @UsedByNativeCode
    public void pollForNewMessages()
    {
        Activity activity = ActivityHelper.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle parameters = new Bundle();
                // Only the data field is requested, because just the number of its entries is
                // used.
                parameters.putString("fields", "data");

                GraphRequest request = new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me/apprequests",
                        parameters,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {

                                MessagePollingEventData messagePollingEventData = new MessagePollingEventData();
                                if (response.getJSONObject() != null) {
                                    try {
                                        JSONArray jsonDataArray = response.getJSONObject().getJSONArray("data");

                                        if (jsonDataArray != null) {
                                            // The count is the length of this response's data
                                            // array, so a reply listing three requests gives 3. No
                                            // further pages are fetched.
                                            messagePollingEventData.numberOfMessagesAvailable = jsonDataArray.length();
                                        }
                                    } catch (JSONException e) {
                                        // If data is missing, getJSONArray throws and the count
                                        // keeps its default value.
                                        Logging.logWarning(tag, "pollForNewMessages.onCompleted exception " + e.toString());
                                    }
                                }

                                // Errors are flagged separately, so a failed request still
                                // produces an event for native code to poll.
                                if (response.getError() != null) {
                                    messagePollingEventData.error = true;
                                    messagePollingEventData.errorMessage = response.getError().getErrorMessage();
                                }

                                // The event goes to the queue owned by FacebookSdkWrapper, which
                                // native code drains through pollEvents.
                                FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(messagePollingEventData));
                            }
                        });
                request.executeAsync();
            }
        });
    }
}
