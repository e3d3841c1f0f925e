package com.facebook;

/** Stand-in for the Facebook SDK: a dialog shown in an activity that answers by its result. */
public interface FacebookDialog<CONTENT, RESULT> {
	void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback);

	void show(CONTENT content);
}
