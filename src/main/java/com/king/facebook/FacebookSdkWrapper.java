/*
 * Bridges native code and the Facebook SDK. init sets up the SDK, the callback manager, the
 * lifecycle and activity-result hooks and a token tracker. Every asynchronous outcome from these
 * classes lands in one static blocking queue, which native code drains with pollEvents. open
 * either starts a login, reports a missing or expired token, or verifies the token with a /me
 * request, and each path ends in a queued event. State is static and shared, so init must run once
 * before anything reads the callback manager or login adapter, which stay null until then.
 */
package com.king.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.FacebookSdkNotInitializedException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.ServerProtocol;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.king.core.activityhelper.ActivityHelper;
import com.king.facebook.eventdata.LoginEventData;
import com.king.facebook.eventdata.OpenSessionEventData;
import com.king.facebook.eventdata.TokenChangeEventData;
import com.king.jnihelpers.UsedByNativeCode;
import com.king.logging.Logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class FacebookSdkWrapper
{

    private static final String TAG = FacebookSdkWrapper.class.getSimpleName();

    private static CallbackManager callbackManager;
    private static AccessTokenTracker accessTokenTracker;
    private static LoginManagerAdapter loginManagerAdapter;
    /**
     * Set from the SDK's initialize callback and polled by init on older platform versions. It is
     * atomic because it is written and read on different threads.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * An unbounded queue written from SDK callbacks on any thread and drained by pollEvents. open
     * and logout clear it.
     */
    private static BlockingQueue<SdkEvent> eventQueue = new LinkedBlockingQueue<SdkEvent>();

    @UsedByNativeCode
    public static void kingEnableLogging()
    {
        AppEventsLogger.kingEnableLogging();

    }

    // Thread pool handed to the Facebook SDK as its executor on API < 11.
    private static Executor customFacebookExecutor = null;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Pool sizing follows the CPU count. On 4 cores the core size is 5 and the maximum is 9, idle
     * extra threads end after KEEP_ALIVE seconds, and at most 128 tasks wait in sPoolWorkQueue.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(@NonNull Runnable r) {
            // Threads are numbered from 1 in creation order, giving names such as "AsyncTask #1".
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);

    private static Executor getCustomExecutor(){
        // Creation happens under LOCK so that concurrent first calls build a single pool, and
        // later calls return that same instance.
        synchronized (LOCK)
        {
            if (customFacebookExecutor == null)
                customFacebookExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                        TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
        }

        return customFacebookExecutor;
    }

    /**
     * Guards the lazy creation of customFacebookExecutor.
     */
    private static final Object LOCK = new Object();

    // Initializes the SDK and flags completion through the InitializeCallback.
    private static void initFacebook(Context context) {
        FacebookSdk.sdkInitialize(context, new FacebookSdk.InitializeCallback()
        {
            @Override
            public void onInitialized()
            {
                initialized.set(true);
            }
        });
    }

    @UsedByNativeCode
    public static void init()
    {
        ActivityHelper activityHelper = ActivityHelper.getInstance();
        callbackManager = CallbackManager.Factory.create();
        // The custom executor is installed only below API 11, and before any SDK initialization
        // further down.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            FacebookSdk.setExecutor(getCustomExecutor());
        }

        Activity activity = activityHelper.getActivity();
        final Context context = activity.getApplicationContext();

        // From Lollipop on, the SDK is initialized directly on the calling thread. Below that,
        // initialization is posted to the UI thread and this thread blocks until the callback sets
        // initialized.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            FacebookSdk.sdkInitialize(context);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initFacebook(context);
                }
            });

            // Wait for Facebook SDK to be initialized.
            while (!initialized.get()) {
                // Polls every 100 ms. An interrupt is only logged and waiting resumes, so the loop
                // exits only once the flag is set.
                try {
                    Logging.logInfo(TAG, "Waiting for FacebookSdk.InitializeCallback");
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logging.logInfo(TAG, "FacebookSdkWrapper.init().InterruptedException while waiting.");
                }
            }
        }

        // On both initialization paths, this is assigned only after the SDK has been initialized.
        loginManagerAdapter = new LoginManagerAdapter();

        activityHelper.addActivityLifeCycleListener(new ActivityHelper.ActivityLifeCycleListener() {
            @Override
            public void onCreate(Bundle savedInstanceState) {
                // App events are activated on create and on each resume, and deactivated on pause.
                AppEventsLogger.activateApp(ActivityHelper.getInstance().getActivity());
            }

            @Override
            public void onNewIntent(Intent intent) {}
            @Override
            public void onDestroy() {}

            @Override
            public void onResume() {
                // Each resume also checks the activity's current intent for an app link.
                AppEventsLogger.activateApp(ActivityHelper.getInstance().getActivity());
                AppLinkUtils.processIntentForAppLink(ActivityHelper.getInstance().getActivity().getIntent());
            }

            @Override
            public void onPause() {
                AppEventsLogger.deactivateApp(ActivityHelper.getInstance().getActivity());
            }
        });

        activityHelper.addActivityResultListener(new ActivityHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                try {
                    // Forwarding results here lets the game request dialog and any other callbacks
                    // registered on this manager receive their outcomes. Any exception is logged
                    // rather than passed up to the activity.
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                } catch (FacebookSdkNotInitializedException ex) {
                    Logging.logException("onActivityResult error :", ex);
                } catch (Exception ex) {
                    Logging.logException("onActivityResult error", ex);
                }
            }
        });

        accessTokenTracker = new AccessTokenTracker() {

            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                TokenChangeEventData tokenChangeEventData = new TokenChangeEventData();
                // A null token on either side becomes an empty string, so both fields are always
                // non-null.
                tokenChangeEventData.newToken = currentAccessToken != null ? currentAccessToken.getToken() : "";
                tokenChangeEventData.oldToken = oldAccessToken != null ? oldAccessToken.getToken() : "";

                eventQueue.add(SdkEvent.create(tokenChangeEventData));
            }
        };
        // Token changes are reported only from this call on, and earlier changes produce no event.
        accessTokenTracker.startTracking();
    }

    static CallbackManager GetCallBackManager()
    {
        // Returns null until init has run.
        return callbackManager;
    }

    static BlockingQueue<SdkEvent> GetEventQueue()
    {
        return eventQueue;
    }

    static LoginManagerAdapter getLoginManagerAdapter()
    {
        return loginManagerAdapter;
    }

    @UsedByNativeCode
    public static void logout()
    {
        // Events still waiting are dropped before logging out, so native code does not see results
        // from the old session.
        eventQueue.clear();
        Logging.logInfo(TAG, "logout");

        LoginManager.getInstance().logOut();
    }

    @UsedByNativeCode
    public FacebookSdkWrapper() {}

    @UsedByNativeCode
    public void setApplicationId(String appId)
    {
        FacebookSdk.setApplicationId(appId);
    }

    @UsedByNativeCode
    public SdkEvent[] pollEvents()
    {
        // Returns null rather than an empty array when nothing is queued. Otherwise drainTo moves
        // every queued event into the returned array in arrival order.
        if (eventQueue.peek() != null) {
            List<SdkEvent> list = new ArrayList<SdkEvent>();
            eventQueue.drainTo(list);

            return list.toArray(new SdkEvent[list.size()]);
        } else {
            return null;
        }
    }

    @UsedByNativeCode
    public String getSdkVersion()
    {
        // Joins the two version strings with a hyphen, in the form "<sdk version>-<graph api
        // version>".
        return FacebookSdk.getSdkVersion()+"-"+ServerProtocol.getAPIVersion();
    }

    private void checkAccessToken(@NonNull final AccessToken accessToken)
    {
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback()
                {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response)
                    {
                        final OpenSessionEventData openSessionEventData = new OpenSessionEventData();
                        FacebookRequestError error = response.getError();

                        // Any response without an error counts as a valid session, whatever user
                        // object was returned.
                        if(error == null)
                        {
                            openSessionEventData.success = true;
                            openSessionEventData.expired = false;
                            openSessionEventData.accessToken = accessToken.getToken();
                            Logging.logInfo(TAG, "me request succeeded");
                        }
                        else
                        {
                            // Error codes 190 and 102 set expired just below. Any other error
                            // reports a failure with expired false.
                            Logging.logInfo(TAG, "me request failed ("+error.getErrorCode()+";"+error.getSubErrorCode()+")");

                            // Handle expired session
                            openSessionEventData.expired = error.getErrorCode() == 190 || error.getErrorCode() == 102;
                            openSessionEventData.success = false;
                            openSessionEventData.errorMessage = error.getErrorMessage();
                        }

                        GetEventQueue().add(SdkEvent.create(openSessionEventData));
                    }
                });
        request.executeAsync();
    }

    @UsedByNativeCode
    public String getAccessToken()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // Returns null when no token is current, unlike the token-change events, which use an
        // empty string.
        if (accessToken != null)
            return accessToken.getToken();
        else
            return null;
    }

    private void login(final String[] permissions)
    {
        Logging.logInfo(TAG, "login with permissions "+Arrays.asList(permissions));

        getLoginManagerAdapter()
                .logInWithReadPermissions(
                        ActivityHelper.getInstance().getActivity(),
                        Arrays.asList(permissions),
                        new FacebookCallback<LoginResult>() {

                            // One LoginEventData is created per login call and filled by whichever
                            // of the three callbacks fires.
                            LoginEventData loginEventData = new LoginEventData();

                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                Logging.logInfo(TAG, "LoginResult.onSuccess "+loginResult);

                                loginEventData.success = true;
                                // The token is taken from the login result itself, not from the
                                // current token.
                                loginEventData.accessToken = loginResult.getAccessToken().getToken();

                                eventQueue.add(SdkEvent.create(loginEventData));
                            }

                            @Override
                            public void onCancel() {
                                Logging.logInfo(TAG, "LoginResult.onCancel");

                                loginEventData.success = false;
                                loginEventData.canceled = true;

                                eventQueue.add(SdkEvent.create(loginEventData));
                            }

                            @Override
                            public void onError(FacebookException e) {
                                Logging.logInfo(TAG, "LoginResult.onError "+e);

                                loginEventData.success = false;
                                loginEventData.errorMessage = e.getMessage();

                                eventQueue.add(SdkEvent.create(loginEventData));
                            }
                        });

    }

    @UsedByNativeCode
    public void open(boolean silent, String[] permissions)
    {
        // The queue is cleared first so that events from earlier requests are not taken as this
        // open's result.
        eventQueue.clear();

        Logging.logInfo(TAG, "Opening fb session");
        Logging.logInfo(TAG, "silent: "+silent);
        Logging.logInfo(TAG, "permissions: "+Arrays.asList(permissions));

        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // There are three outcomes. With no token and silent false, an interactive login starts.
        // With no token and silent true, a failed OpenSessionEventData is queued at once. With an
        // existing token, it is either reported expired from its local expiry date or checked with
        // the server.
        if(accessToken == null)
        {
            if(!silent)
            {
                login(permissions);
            }
            else
            {
                OpenSessionEventData openSessionEventData = new OpenSessionEventData();
                openSessionEventData.expired = false;
                openSessionEventData.success = false;

                openSessionEventData.errorMessage = "Silent login request with no access token";

                Logging.logError(TAG, "Error: "+openSessionEventData.errorMessage);
                GetEventQueue().add(SdkEvent.create(openSessionEventData));
            }
        }
        else
        {
            // We already have a session
            boolean expired = accessToken.isExpired();
            if (expired)
            {
                OpenSessionEventData openSessionEventData = new OpenSessionEventData();
                openSessionEventData.expired = true;
                openSessionEventData.success = false;
                // The message embeds the expiry Date in the form produced by its toString.
                openSessionEventData.errorMessage = "Session expired on "+accessToken.getExpires();

                Logging.logError(TAG, "Error: "+openSessionEventData.errorMessage);
                GetEventQueue().add(SdkEvent.create(openSessionEventData));
            }
            else
            {
                // Verify with a /me request that the token is still accepted
                checkAccessToken(accessToken);
            }

        }
    }

}
