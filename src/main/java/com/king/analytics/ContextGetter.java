package com.king.analytics;

import android.app.Activity;
import android.content.Context;

public class ContextGetter {
	private static Context sContext = null;
	private static Activity sActivity = null;

    public Context getApplicationContext() {
    	// Null until setApplicationActivity has run; the field is static, so every instance shares
    	// it.
    	return sContext;
    }

    public static void setApplicationActivity(Activity activity) {
    	// In case you need the Application Context.
    	sContext = activity.getApplicationContext();
    	sActivity = activity; // In case you need an Activity Context to start an Activity for example. This should be the main Activity.
    }

    public static Context getActivity() {
    	return sActivity;
    }
}
