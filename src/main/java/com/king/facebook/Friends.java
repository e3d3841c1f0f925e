/*
 * Requests the current user's friends from /me/friends, asking for each friend's id and whether
 * their picture is a silhouette. It then queues a FriendsEventData holding the parsed list, the
 * raw response text and any error. The request is built and started on the UI thread, and the
 * result arrives later through the callback, where native code reads it via the wrapper's event
 * queue.
 */
package com.king.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.king.core.activityhelper.ActivityHelper;
import com.king.facebook.eventdata.Friend;
import com.king.facebook.eventdata.FriendsEventData;
import com.king.jnihelpers.UsedByNativeCode;
import com.king.logging.Logging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friends
{
    private static final String tag = Friends.class.getName();

    @UsedByNativeCode
    public Friends() {}

    @UsedByNativeCode
    public void requestFriends()
    {
        Activity activity = ActivityHelper.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,picture{is_silhouette}");
                // At most 1000 friends are asked for, and only this one response is read; paging
                // links in the reply are not followed.
                parameters.putString("limit", "1000");

                GraphRequest request = new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me/friends",
                        parameters,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {

                                FriendsEventData friendsEventData = new FriendsEventData();
                                // The raw response is kept even when parsing or the request fails,
                                // so native code can still inspect it.
                                friendsEventData.rawResponse = response.getRawResponse();

                                List<Friend> friendList = new ArrayList<>();

                                if(response.getJSONObject() != null) {
                                    // A JSONException stops the loop at the bad entry but keeps
                                    // what was already parsed. If the third of five friends has no
                                    // picture object, getJSONObject throws and the first two are
                                    // still reported.
                                    try {
                                        JSONArray jsonDataArray = response.getJSONObject().getJSONArray("data");

                                        if (jsonDataArray != null) {
                                            for (int i = 0; i < jsonDataArray.length(); i++) {
                                                Friend newFriend = new Friend();
                                                JSONObject friendObj = jsonDataArray.getJSONObject(i);

                                                newFriend.id = friendObj.getString("id");
                                                // picture must be an object with a data object that
                                                // holds is_silhouette. getJSONObject and getBoolean
                                                // throw when any of these levels is missing.
                                                JSONObject pictureObj = friendObj.getJSONObject("picture");

                                                // Get silhouette picture attribute
                                                if (pictureObj != null) {
                                                    JSONObject pictureDataObj = pictureObj.getJSONObject("data");

                                                    if (pictureDataObj != null)
                                                        newFriend.isSilhouette = pictureDataObj.getBoolean("is_silhouette");
                                                }

                                                friendList.add(newFriend);
                                            }
                                        }
                                    }
                                    catch (JSONException e) {
                                        Logging.logWarning(tag, "requestFriends.onCompleted exception " + e.toString());
                                    }
                                }

                                // friends is always a non-null array, which is empty when nothing
                                // parsed or the request failed.
                                friendsEventData.friends = friendList.toArray(new Friend[friendList.size()]);

                                // The error flag is set independently of parsing, so a failed
                                // request still queues an event, with an empty list.
                                if(response.getError() != null)
                                {
                                    friendsEventData.error = true;
                                    friendsEventData.errorMessage = response.getError().getErrorMessage();
                                }

                                FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(friendsEventData));
                            }
                        });
                request.executeAsync();
            }
        });
    }
}
