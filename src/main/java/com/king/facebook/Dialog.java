/*
 * Wraps the game request dialog. The constructor builds the dialog on the current activity and
 * registers a callback on the wrapper's shared callback manager, and openDialog fills in the
 * request content and shows it. Each outcome (success with recipients and request id, cancel, or
 * error) becomes a DialogEventData queued for native polling. FacebookSdkWrapper.init must have
 * run first, because the callback manager it hands out is created there.
 */
package com.king.facebook;

import com.facebook.FacebookCallback;
import com.facebook.FacebookDialog;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.king.core.activityhelper.ActivityHelper;
import com.king.facebook.eventdata.DialogEventData;
import com.king.jnihelpers.UsedByNativeCode;
import com.king.logging.Logging;

import java.util.List;

public class Dialog {

    private static final String tag = FacebookDialog.class.getName();
    private GameRequestDialog requestDialog;

    @UsedByNativeCode
    public Dialog() {

        requestDialog = new GameRequestDialog(ActivityHelper.getInstance().getActivity());

        Logging.logInfo(tag, "FacebookDialog Constructed");
        // Results reach this callback only because the wrapper forwards activity results to this
        // same callback manager.
        requestDialog.registerCallback(
                FacebookSdkWrapper.GetCallBackManager(),
                new FacebookCallback<GameRequestDialog.Result>() {

                    // Each callback queues a fresh instance, so an outcome already queued keeps
                    // its own fields when the dialog is opened again.
                    DialogEventData dialogEventData;

                    public void onSuccess(GameRequestDialog.Result result) {
                        dialogEventData = new DialogEventData();
                        Logging.logInfo(tag, "onSuccess "+result+" "+result.getRequestId());

                        List<String> recipients = result.getRequestRecipients();
                        dialogEventData.success = true;
                        // The recipient list is copied into an array of matching size, so an empty
                        // list gives an empty array.
                        dialogEventData.recipients = recipients.toArray(new String[recipients.size()]);
                        dialogEventData.requestId = result.getRequestId();

                        FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(dialogEventData));
                    }
                    public void onCancel() {
                        dialogEventData = new DialogEventData();
                        Logging.logInfo(tag, "onCancel");

                        dialogEventData.success = false;
                        dialogEventData.canceled = true;

                        FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(dialogEventData));
                    }
                    public void onError(FacebookException error) {
                        dialogEventData = new DialogEventData();
                        Logging.logInfo(tag, "onError "+error);

                        dialogEventData.success = false;
                        dialogEventData.errorMessage = error.toString();

                        FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(dialogEventData));
                    }
                });
    }

    @UsedByNativeCode
    public void openDialog(String title, String message, String data, String[] recipients, boolean filterAppNonUsers)
    {
        // Recipients are joined with commas and no leading or trailing separator, so {"a","b","c"}
        // becomes "a,b,c". The array must not be null, because it is iterated before the filter
        // flag is checked.
        StringBuilder recipientsList = new StringBuilder();

        for (String str : recipients)
        {
            if (recipientsList.length() > 0)
                recipientsList.append(",");
            recipientsList.append(str);
        }
        GameRequestContent.Builder gameRequestContentBuilder = new GameRequestContent.Builder()
                .setTitle(title)
                .setMessage(message)
                .setData(data);

        // The two targeting modes exclude each other. With the filter on, the joined recipients
        // are built but never set, and the dialog offers users who do not have the app instead.
        if (filterAppNonUsers) {
            gameRequestContentBuilder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
        } else {
            gameRequestContentBuilder.setTo(recipientsList.toString());
        }

        GameRequestContent content = gameRequestContentBuilder.build();
        // show returns at once, and the outcome arrives later through the callback registered in
        // the constructor.
        requestDialog.show(content);
    }

}
