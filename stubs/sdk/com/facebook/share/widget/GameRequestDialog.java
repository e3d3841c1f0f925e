package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialog;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's game request dialog (not rebuilt here). show() starts the
 * ACTION_GAME_REQUEST activity for result with the content as extras; the host answers: RESULT_OK
 * with EXTRA_REQUEST and EXTRA_TO (ids joined by commas) succeeds, RESULT_OK with EXTRA_ERROR
 * fails, any other result cancels.
 */
public class GameRequestDialog implements FacebookDialog<GameRequestContent, GameRequestDialog.Result> {
	public static final String ACTION_GAME_REQUEST = "com.facebook.share.GAME_REQUEST";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_DATA = "data";
	public static final String EXTRA_TO = "to";
	public static final String EXTRA_FILTERS = "filters";
	public static final String EXTRA_REQUEST = "request";
	public static final String EXTRA_ERROR = "error";
	public static final int REQUEST_CODE = 0xfb02;

	public static final class Result {
		private final String requestId;
		private final List<String> requestRecipients;

		Result(String requestId, List<String> requestRecipients) {
			this.requestId = requestId;
			this.requestRecipients = requestRecipients;
		}

		public String getRequestId() {
			return requestId;
		}

		public List<String> getRequestRecipients() {
			return requestRecipients;
		}
	}

	private final Activity activity;

	public GameRequestDialog(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
			if (resultCode != Activity.RESULT_OK) {
				callback.onCancel();
			} else if (data == null || data.getStringExtra(EXTRA_ERROR) != null) {
				callback.onError(new FacebookException(data != null ? data.getStringExtra(EXTRA_ERROR) : "Dialog result without data"));
			} else {
				String to = data.getStringExtra(EXTRA_TO);
				List<String> recipients = to == null || to.isEmpty() ? new ArrayList<String>() : Arrays.asList(to.split(","));
				callback.onSuccess(new Result(data.getStringExtra(EXTRA_REQUEST), recipients));
			}
		});
	}

	@Override
	public void show(GameRequestContent content) {
		// Sends the content as given, while the Facebook SDK's dialog first validates it and fails
		// when no message is set.
		Intent intent = new Intent(ACTION_GAME_REQUEST)
				.putExtra(EXTRA_TITLE, content.getTitle())
				.putExtra(EXTRA_MESSAGE, content.getMessage())
				.putExtra(EXTRA_DATA, content.getData())
				.putExtra(EXTRA_TO, content.getTo());
		if (content.getFilters() != null) {
			intent.putExtra(EXTRA_FILTERS, content.getFilters().name());
		}
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
