/*
 * Runs a native game inside an Android activity. onCreate builds a GameView and a
 * NativeApplication, and stores this activity in GameLib's static fields and as the web-view
 * listener. Lifecycle callbacks, focus changes, keys, filtered accelerometer samples, low-memory
 * notices and web-view events are then turned into calls on the native application. Most of those
 * calls are posted to the game thread through the view, while keyboard and cursor work is posted
 * to the UI thread. The splash, quit and sleep settings are only read while onCreate builds the
 * view, so they must be set before it runs. Most lifecycle and key callbacks fall back to plain
 * Activity behaviour while isNativeLibraryLoaded returns false.
 */
package com.king.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.king.core.activityhelper.ActivityHelper;
import com.king.core.openurlsystem.OpenUrlSystem;
import com.king.logging.Logging;
import com.king.web.WebViewHelper;
import com.king.web.WebViewListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements SensorEventListener for accelerometer samples, WebViewListener for web-view callbacks
 * and GameThreadRunner so that other code can post work to the game loop.
 */
public abstract class GameActivity extends Activity implements SensorEventListener, WebViewListener, GameThreadRunner
{
    private static final String TAG = GameActivity.class.getSimpleName();


    // Keep a reference to the application to ask it what to do
    private NativeApplication mNativeApplication;
    /**
     * Created in onCreate before super.onCreate, and only when the native library is loaded.
     */
    private UncaughtExceptionWriter mUncaughtExceptionWriter;
    
    // Keep a reference to the game view
    private GameView mView;

    // Throw away events that occur while we are in the background
    private AtomicBoolean mActivityIsPaused = new AtomicBoolean(true);

    /**
     * Stays null until onCreate assigns it, and setImmersiveMode only logs while it is null.
     */
    private View mDecorView;
    
    // Accelerometer
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * Filtered x, y, z state carried from one sensor event to the next, starting at zero.
     */
    private float mAcceleration[] = new float[3];
    /**
     * The listener that is actually registered with the sensor manager, built in onCreate from
     * this activity and the current display.
     */
    private SensorEventListener mRotationCompensator;
    /**
     * Read once in onCreate from the window manager and handed to the rotation compensator.
     */
    private Display mDisplay;
    
    // Behaviour
    private boolean mHasSplashScreen = false;
    /**
     * Passed into the GameView constructor and checked in onDestroy to decide whether the native
     * application is told to terminate and destroyed.
     */
    private boolean mForceQuitWhenDone = true;
    /**
     * Only read when onCreate constructs the GameView, so later changes have no effect.
     */
    private boolean mUseSleepInLoop = true;
    /**
     * Unlike the other settings, this one is read again on resume, on focus gain, on keyboard hide
     * and on configuration change, so it can be changed after onCreate.
     */
    private boolean mEnableImmersiveMode = false;
    /**
     * Overwritten by each showKeyboard call from its autoHideOnSubmit argument.
     */
    private boolean mAutoHideOnSubmit = true;

    private OpenUrlSystem openUrlSystem = new OpenUrlSystem();

    private CrashReportDispatcher mCrashReportDispatcher;
    
    /**
     * @param aHasSplashScreen True if the activity has a splash screen, false if it does not. If this is set to
     * true the application takes care of the content view itself, if set to
     * false the GameView will be used as content view.
     */
    protected void setHasSplashScreen(boolean aHasSplashScreen)
    {
    	// Only read in onCreate: when true, setContentView is skipped and the subclass must
    	// install a content view that contains the game view itself.
    	mHasSplashScreen = aHasSplashScreen;
    }
    
    /**
     * If you want to minimize instead of forcing quit on Android, switch this to true.
     * Default is to force quit.
     */
    protected void setMinimizeInsteadOfForceQuit(boolean aMinimizeInsteadOfForceQuit)
    {
    	// The setting is inverted, so passing true sets mForceQuitWhenDone to false.
    	mForceQuitWhenDone = !aMinimizeInsteadOfForceQuit;
    }
    
    /**
     * Set whether the game thread should sleep to keep the framerate.
     * Default is true, set it to false if you want the game thread to never sleep.
     */
    protected void setUseSleepInLoop(boolean aSleep)
    {
        mUseSleepInLoop = aSleep;
    }
    
    /**
     * Set whether the game view should be immersive (full screen mode) by default, requires Android 4.4+
     * 
     * @param aEnable true or false
     */
    protected void setEnableImmersiveMode(boolean aEnable){
        mEnableImmersiveMode = aEnable;
    }
    
    protected GameView getGameView()
    {
    	// Returns null before onCreate has run, or when onCreate returned early because the native
    	// library was not loaded.
    	return mView;
    }
    
    /**
     * Whether the native libraries are loaded. While this returns false
     * the lifecycle callbacks skip all native work.
     * 
     * This method gets overridden by applications.
     */
    protected boolean isNativeLibraryLoaded(){

        return true;
    }
    
    
    /**
     * Run code on the game thread.
     */
    @Override
    public void runOnGameThread(Runnable aRunnable){
        
        // Requires onCreate to have created the view; otherwise mView is null.
        mView.runOnGameThread(aRunnable);
    }
    
    /**
     * Set a PlatformSetup.
     */
    public void setPlatformSetup(PlatformSetup aPlatformSetup){
        
        // Forwards the native application and the setup to the view, so it must be called after
        // onCreate has created both.
        mView.initialize(mNativeApplication, aPlatformSetup);
    }
    
    
    /**
     * Return the Application this Activity represents.
     * 
     * The return value of this method is null if an Application
     * have not yet been created.
     */
    public NativeApplication getNativeApplication()
    {
    	return mNativeApplication;
    }
    
    /**
     * This is called by the Application to limit the allowed orientations
     * for this Activity.
     * 
     * Before API level 9 reversed orientations can't be requested,
     * so only portrait or landscape is forced there.
     */
    public void setAllowedOrientations(boolean aPortrait, boolean aLandscape, boolean aReversePortrait, boolean aReverseLandscape)
    {
        // Chooses a sensor-based orientation only when both directions of one axis are allowed.
        // For example, portrait plus reverse portrait gives SENSOR_PORTRAIT, while portrait plus
        // landscape matches no branch and gives UNSPECIFIED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            // Each branch requires an exact combination of the four flags, so any other
            // combination falls through to UNSPECIFIED.
            if (aPortrait && aReversePortrait && !aLandscape && !aReverseLandscape)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);               
            }
            else if (aLandscape && aReverseLandscape && !aPortrait && !aReversePortrait)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            else if (aPortrait && !aLandscape && !aReversePortrait && !aReverseLandscape)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);                                    
            }        
            else if (aLandscape && !aPortrait && !aReversePortrait && !aReverseLandscape)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);                       
            }        
            else if (aReversePortrait && !aPortrait && !aLandscape && !aReverseLandscape)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);                       
            }        
            else if (aReverseLandscape && !aPortrait && !aLandscape && !aReversePortrait)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);                       
            }        
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
        else
        {
            // Older versions can only force portrait or landscape
            if ((aPortrait || aReversePortrait))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        
            else if ((aLandscape || aReverseLandscape))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);       
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Set a target FPS for the game loop.
     * This is a target pace, not just a limitation
     */
    public void setTargetFps(int aTargetFps)
    {
        // Forwarded to the view, which runs the loop, so it requires onCreate to have created
        // mView.
        mView.setTargetFps(aTargetFps);
    }
    
    
    /**
     * Set the full screen immersive mode. Works with KitKat 19+
     */
    private void setImmersiveMode(){

    	// The immersive flags are never applied on this one manufacturer and model pair, whatever
    	// the API level.
    	if (!(Build.MANUFACTURER.equals("Sony") && Build.MODEL.equals("C6903")))
        {
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		
		        if(mDecorView != null) { 
		            
		            // ORs the immersive flags into the current visibility so that flags already
		            // set on the decor view are kept. STICKY lets the bars reappear briefly when
		            // the user swipes and then hide again.
		            int uiOptions = mDecorView.getSystemUiVisibility()
		                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		                | View.SYSTEM_UI_FLAG_FULLSCREEN
		                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		            
		            mDecorView.setSystemUiVisibility(uiOptions);
		        }
		        else {
		            
		            Logging.logInfo(TAG, "DecorView is null! Immersive Mode not applied");
		        }
		    }
	    }
    }


    @Override
    protected void onCreate(Bundle icicle)
    {
        // Uses platform proxy 0 by default; subclasses can call the two-argument overload directly
        // to pass another value.
        onCreate(icicle, 0);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // The helper is notified before super and before the native check, so it receives results
        // even when the native library is not loaded.
        ActivityHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        
        super.onActivityResult(requestCode, resultCode, data);
        
        if (!isNativeLibraryLoaded()){
            
            return;
        }
         
    }
    
    private void FixNoClassDefFoundErrorAsyncTask(){
        
        // Load AsyncTask early to avoid a NoClassDefFoundError later on
        
        try {

            // Loads the class by name and ignores any failure, so creation goes on even if loading
            // throws.
            Class.forName("android.os.AsyncTask");

        } catch (Throwable ignore) {
            // ignored
        }
    }
    
    /**
     * The order matters: the helper is set up first, the static GameLib references are set before
     * the view and native application exist, and native create runs last, after any crash report
     * has been handed off.
     */
    protected void onCreate(Bundle icicle, int aPlatformProxy)
    {

        FixNoClassDefFoundErrorAsyncTask();
        
        // The helper is initialised and notified before the native check, so it runs even when the
        // native library is missing.
        ActivityHelper.getInstance().init(this);
        
        ActivityHelper.getInstance().onCreate(icicle);
        
        if (!isNativeLibraryLoaded()){

            // Without the native library, only the plain activity is created, so mView,
            // mNativeApplication and the sensors all stay null.
            super.onCreate(icicle);
            
            return;
        }
        
        // Created before super.onCreate so that it is in place during the rest of creation.
        mUncaughtExceptionWriter = new UncaughtExceptionWriter(getApplicationContext());

        super.onCreate(icicle);
        
        // Get the display, that may change because of rotations
        mDisplay = getWindow().getWindowManager().getDefaultDisplay();
        
        // Install ourself
        GameLib.mGameActivity = this;
        // Stores this activity in static fields, so GameLib keeps a reference to the newest
        // instance until another onCreate replaces it.
        GameLib.mActivity = this;
        
        // install ourself as game thread runner
        GameLib.mGameThreadRunner = this;
        
        // Hook in the webview listeners to ourself
    	WebViewHelper.mWebViewListener = this;

    	
        // Create an OpenGL view
        mView = new GameView(this, mForceQuitWhenDone, mUseSleepInLoop);
        
        // Capture keyboard events...
        mView.setFocusable(true);
        // The view must take focus, including in touch mode, so that key events and the soft
        // keyboard's input connection reach it.
        mView.setFocusableInTouchMode(true);

        // Set our GameView as the view
        if (!mHasSplashScreen)
        {
	        // With a splash screen, the view is created but not attached here.
	        setContentView(mView);
        }
        
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // This can be null on devices without an accelerometer; it is only registered once
        // initAccelerometer is called.
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        
        // hide status bar and keep the screen on
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        
        // Fetched after setContentView and the window flags, so that setImmersiveMode just below
        // has a decor view to work on.
        mDecorView = getWindow().getDecorView();
                     
        if (mEnableImmersiveMode){
            
            setImmersiveMode();
        }

        // The rotation compensator needs mDisplay, which was read earlier in onCreate.
        mRotationCompensator = new RotationCompensatedListener(this, mDisplay);
        
        // The native application object is constructed here, but create is only called at the end
        // of onCreate, after any pending crash report has been dealt with.
        mNativeApplication = new NativeApplication();

        // Check if there is a crash report that we should send.
        String crashReport = mNativeApplication.getCrashReportIfAvailable();
        
        // A crash report that is null or empty is skipped, and creation goes straight on.
        if (crashReport != null && !crashReport.isEmpty()) {
            
            
            // The callback deletes the stored report only when the dispatcher asks for it, then
            // drops the dispatcher reference.
            mCrashReportDispatcher = new CrashReportDispatcher(new CrashReportDispatcher.TaskCallback() {
                
                
                @Override
                public void didCompleteTask(boolean shouldRemoveCrashReportFile) {
                    
                    // The null check guards the callback in case mNativeApplication is no longer
                    // set when the dispatcher finishes.
                    if (shouldRemoveCrashReportFile && mNativeApplication != null){
                        
                        mNativeApplication.removeCrashReport();
                    }

                    mCrashReportDispatcher = null;
                }
            });
        
            mCrashReportDispatcher.dispatchReport(crashReport);
            
            // Wait a second before going on
            try {
                // This sleep blocks the thread running onCreate for one second before native
                // create is called.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    
        
        // Create the native application with ourself as activity
        mNativeApplication.create(aPlatformProxy, this, getApplicationContext());      
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        
        ActivityHelper.getInstance().onNewIntent(intent);
        
        // The helper sees the new intent first; nothing else is done with it here.
        super.onNewIntent(intent);
        
        if (!isNativeLibraryLoaded()){
            
            return;
        }
        
    }

    @Override protected void onPause()
    {
        // Set this as early as possible, it is cleared again on resume
        mActivityIsPaused.set(true);
        
        // The paused flag is set before super.onPause, so cursor updates that arrive during the
        // rest of the pause are ignored.
        super.onPause();
        
        if (!isNativeLibraryLoaded()){
            
            return;
        }
        
        Logging.logInfo(TAG, "onPause() entered");
        
        
        // Helper and keyboard work is skipped when the native library is not loaded, because that
        // path returns above.
        ActivityHelper.getInstance().onPause();
        
        hideKeyboard();
        
        // The background event is queued before mView.onPause below.
        mView.queueEvent(new Runnable(){
            public void run() {
        
                // tell the application that we should go in background
                mNativeApplication.onSystemEvent(NativeApplication.ESystemEvent.SYSTEM_EVENT_DID_ENTER_BACKGROUND.ordinal());

            }});
        
        // Unregisters the sensor listener only if initAccelerometer was called earlier.
        pauseAccelerometer();

        // Must do this to pause the rendering thread etc
        mView.onPause();

        Logging.logInfo(TAG, "onPause() done");
    }

    @Override
    protected void onStart() {
        // Start, restart and stop only notify the helper; they do not check whether the native
        // library is loaded.
        super.onStart();
        ActivityHelper.getInstance().onStart();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        ActivityHelper.getInstance().onRestart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        ActivityHelper.getInstance().onStop();
    }
    
    
    @Override
    protected void onDestroy(){
        
        ActivityHelper.getInstance().onDestroy();
        
        // The helper is notified and then deinitialised before the native check, so it is torn
        // down on both paths.
        ActivityHelper.getInstance().deinit();

        if (!isNativeLibraryLoaded()){
            
            super.onDestroy();
            
            return;
        }

        // In minimize mode, the native application is neither told to terminate nor destroyed
        // here.
        if (mForceQuitWhenDone)
        {
            // Locking on the view keeps the terminate event and destroy together, so they cannot
            // interleave with other code that also locks the view.
            synchronized (mView)
            {
                mNativeApplication.onSystemEvent(NativeApplication.ESystemEvent.SYSTEM_EVENT_WILL_TERMINATE.ordinal());
                mNativeApplication.destroy();
            }
        }

        super.onDestroy();

        // Once the native library is loaded, the process always exits after super.onDestroy,
        // whatever the quit setting is.
        System.exit(0);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (!isNativeLibraryLoaded()){
            
            super.onWindowFocusChanged(hasFocus);
            
            return;
        }

        
        Logging.logInfo(TAG, "onWindowFocusChanged(" + hasFocus + ")");
        super.onWindowFocusChanged(hasFocus);

        // Gaining focus sends DID_BECOME_ACTIVE and losing focus sends WILL_RESIGN_ACTIVE. Both
        // are queued on the view, and immersive mode is reapplied on gain.
        if (hasFocus) {
            
            // put ourself in fullscreen

        	if (mEnableImmersiveMode){

        		setImmersiveMode();
        	}
        	
            mView.queueEvent(new Runnable(){
                
                @Override
                public void run() {
                    
                    mNativeApplication.onSystemEvent(NativeApplication.ESystemEvent.SYSTEM_EVENT_DID_BECOME_ACTIVE.ordinal());
                }
            });
            
        }
        else {

            mView.queueEvent(new Runnable(){
                
                @Override
                public void run() {
                    
                    mNativeApplication.onSystemEvent(NativeApplication.ESystemEvent.SYSTEM_EVENT_WILL_RESIGN_ACTIVE.ordinal());

                }
            });
        }
    }
    
    @Override
    protected void onResume()
    {
        try {
            // The helper is notified before the native check, inside the try block, so the finally
            // clause below runs on every path.
            ActivityHelper.getInstance().onResume();
            
            if (!isNativeLibraryLoaded()){
                
                super.onResume();
                
                return;
            }
            
            Logging.logInfo(TAG, "GameActivity.onResume() entered");

            super.onResume();
            
            // Sets the fullscreen flag again on each resume, in addition to the flag added in
            // onCreate.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
            if (mEnableImmersiveMode){

                setImmersiveMode();
            }
            
            // Sensors are re-registered before the view resumes its own work.
            resumeAccelerometer();
            mView.onResume();
        }
        finally {
            // Always allow response to events.
            mActivityIsPaused.set(false);
        }

        Logging.logInfo(TAG, "GameActivity.onResume() done");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      
      // Immersive mode is only reapplied when the hardware keyboard has become hidden.
      if(newConfig.keyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES
              && mEnableImmersiveMode){
          setImmersiveMode();
      }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        
        
        boolean handled = false;
        
        if (!isNativeLibraryLoaded()){
            
            // The superclass only handles keys while the native library is not loaded; after that,
            // keys this method does not handle return false without calling super.
            return super.onKeyDown(keyCode, msg);
        }
        
        //
        // First handle the volume buttons, those cannot be reassigned
        //
        
        Logging.logWarning(TAG, "Key pressed");
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Raising the music stream volume shows the system volume slider. For example, with a
            // maximum of 15 and a current volume of 15, the value stays at 15.
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC); // STREAM_MUSIC leads to onscreen slider
            currentVolume += 1;
            currentVolume = Math.min(currentVolume, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            audio.setStreamVolume(AudioManager.STREAM_MUSIC , currentVolume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);

            handled = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC); // STREAM_MUSIC leads to onscreen slider
            // Clamped at zero, so pressing volume down at 0 keeps 0.
            currentVolume = Math.max(currentVolume-1, 0); 
            audio.setStreamVolume(AudioManager.STREAM_MUSIC , currentVolume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);

            
            handled = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            
            // The menu key is reported as handled at once, and the native callback runs later on
            // the game thread.
            handled = true;
            
            runOnGameThread(new Runnable()
            {
                public void run() 
                { 
                    mNativeApplication.onMenuKeyDown();
                }
            });             
        }
        else
        {
        
            // Pass the key on to the keyboard input
            if (isKeyboardShowing()){
                
                // Other keys are only forwarded to the view's input connection while the soft
                // keyboard is showing; otherwise they return false.
                handled = mView.getInputConnection().sendKeyEvent(msg);
            }
            
        }
        
        return handled;
    }

    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        
        boolean handled = false;

        if (!isNativeLibraryLoaded()){
            
            return super.onKeyUp(keyCode, msg);
        }
        
        
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            
            // The native menu-up callback is posted, but the result still comes from the
            // superclass, unlike the other keys.
            runOnGameThread(new Runnable() { 
                public void run() 
                { 
                    mNativeApplication.onMenuKeyUp();
                }
            });
            
            return super.onKeyUp(keyCode, msg);
        }
        else {
            // Pass the key on to the keyboard input
            if (isKeyboardShowing()){
                
                // Passing key-up events through the same input connection as key-down keeps press
                // and release pairs together while the keyboard is showing.
                handled = mView.getInputConnection().sendKeyEvent(msg);
            }
        }

        return handled;
    }
    

    @Override
    public void onLowMemory() {
        
        if (!isNativeLibraryLoaded()){
            
            super.onLowMemory();
            return;
        }
        
        // Uses runOnGameThread, unlike the lifecycle events, which go through queueEvent.
        runOnGameThread(new Runnable() {
            public void run() {
                mNativeApplication.onSystemEvent(NativeApplication.ESystemEvent.SYSTEM_EVENT_DID_RECEIVE_MEMORY_WARNING.ordinal());
            }
        });
    }


    @Override
    public void onAccuracyChanged(Sensor s, int accuracy) {
        
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Low-pass filter the accelerometer values
        final float kFilteringFactor = 0.9f;    
        
        // Gives 0.9 weight to the new sample and 0.1 to the previous filtered value. For example,
        // a state of 0 followed by two readings of 10 gives 9 and then 9.9.
        mAcceleration[0] = event.values[0] * kFilteringFactor + 
            mAcceleration[0] * (1.0f - kFilteringFactor);
        mAcceleration[1] = event.values[1] * kFilteringFactor + 
            mAcceleration[1] * (1.0f - kFilteringFactor);
        mAcceleration[2] = event.values[2] * kFilteringFactor + 
            mAcceleration[2] * (1.0f - kFilteringFactor);

        // Copied into final locals so that the runnable sends this sample's values, even if later
        // events change mAcceleration before it runs.
        final float x = mAcceleration[0];
        final float y = mAcceleration[1];
        final float z = mAcceleration[2];
        
        runOnGameThread(new Runnable() {
            public void run() {
                mNativeApplication.onAccelerometer(x, y, z);
            }
        });
        
    }    
    
    private void resumeAccelerometer()
    {
        // Registers at the fastest rate, and only after initAccelerometer has set the active flag.
        if (mAccelerometerActive)
            mSensorManager.registerListener(mRotationCompensator, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
    }
    
    private void pauseAccelerometer()
    {
        // Only unregisters while active, so pause and resume do nothing until initAccelerometer
        // has been called.
        if (mAccelerometerActive)
            mSensorManager.unregisterListener(mRotationCompensator);
    }
    
    /**
     * Gates every register and unregister call, so pause and resume only touch the sensor after
     * initAccelerometer has been called.
     */
    private boolean mAccelerometerActive = false;
    public void initAccelerometer()
    {
        mAccelerometerActive = true;
        
        // Registers at once, even if the activity is currently paused; the next onPause
        // unregisters it.
        resumeAccelerometer();
    }
    
    public void releaseAccelerometer()
    {
        // Unregisters before clearing the flag, because pauseAccelerometer only acts while the
        // flag is set.
        pauseAccelerometer();
        
        mAccelerometerActive = false;
    }

    /* Keyboard methods */
    
    public void showKeyboard(    final String initialText, 
                                    final int maxNumberOfCharacters,
                                    int autoCapitalization,
                                    final int autoHideOnSubmit,
                                    int keyboardType,
                                    final long filterObject,
                                    int returnKey)
    {
        Logging.logInfo(TAG, "showKeyboard: " + initialText + ", numChars=" + maxNumberOfCharacters +", autoCaps=" + autoCapitalization + ", keyboardType=" + keyboardType + ", autoHideOnSubmit=" + autoHideOnSubmit + ", returnKey=" + returnKey);
        
        // The keyboard type is set on the calling thread; everything else runs later on the UI
        // thread.
        mView.SetKeyboardType(keyboardType, returnKey);
        
        runOnUiThread(new Runnable() {
            public void run() {
                
                Logging.logInfo(TAG, "showKeyboard event");
                
                Editable ed = mView.getEditableText();
                
                // If we have a filter object the native side
                // may reject the text before it is entered
                
                InputFilter filter = null;
                
                // A filterObject of 0 means no native filter is installed, and only the length
                // limit applies.
                if (filterObject != 0){
                    
                    filter = new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            
                            String input = source.toString();
                            
                            // Empty input, such as a deletion, is always accepted without asking
                            // the native side.
                            if (input.isEmpty()) return source;
                            
                            if (mNativeApplication.shouldRejectTextInputChanges(filterObject, input)){
                                // Returning an empty string drops the whole inserted text, while
                                // returning source accepts it unchanged.
                                return "";
                            }

                            return source;
                        }
                    };
                }
                
                InputFilter[] filters = null;
                
                if (filter != null){
                    
                    // The filters run in order, so the native filter only sees text that the
                    // length filter has already trimmed. For example, with a limit of 5 and "abcd"
                    // in the field, typing "xy" reaches the native filter as "x".
                    filters = new InputFilter[] {
                            new InputFilter.LengthFilter(maxNumberOfCharacters),
                            filter};
                }
                else {
                    
                    filters = new InputFilter[] {
                            new InputFilter.LengthFilter(maxNumberOfCharacters)};
                }
                
                // The filters are installed before the initial text is set and before the keyboard
                // is shown.
                ed.setFilters(filters);

                mView.requestFocus();
                mView.requestFocusFromTouch();
                
                // Put any initial text into it
                mView.setEditableText(initialText);

                // Any nonzero value turns on auto-hide.
                mAutoHideOnSubmit = autoHideOnSubmit != 0;
                
                justShowKeyboard();
            }
        });
    }
    
    /**
     * Posts nothing, so it does its work on whatever thread calls it.
     */
    public void justShowKeyboard()
    {
        // Tell the view so that we can better sync status when resuming
        mView.notifyKeyboardVisible(true);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    
        // SHOW_FORCED asks the input method to show the keyboard even without an explicit user
        // request.
        imm.showSoftInput(mView, InputMethodManager.SHOW_FORCED);   
    }
    
    public void hideKeyboard()
    {
        Logging.logInfo(TAG, "hideKeyboard");
        
        // All the work runs on the UI thread, so this method can be called from other threads;
        // onPause uses it while pausing.
        runOnUiThread(new Runnable() {
            public void run() {
                
                Logging.logInfo(TAG, "hideKeyboard event");
                
                // Tell the view so that we can better sync status when resuming
                mView.notifyKeyboardVisible(false);
                
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
        
                if (mEnableImmersiveMode){

                    // Immersive mode is reapplied after the keyboard has been hidden.
                    setImmersiveMode();
                }
            }
        });
    }
    
    public boolean isKeyboardShowing(){
        
        return mView.isKeyboardShowing();
    }
    
    public void setCursorPosition(final int cursorPosition){
        
        // Updates are dropped between onPause and onResume, and also before the first resume.
        if (mActivityIsPaused.get()){
            
            return;
        }
        
        // Whether the keyboard is showing is checked on the calling thread when the request
        // arrives, not when the runnable later runs.
        if (isKeyboardShowing()){
            runOnUiThread(new Runnable() {
                public void run() {
                    mView.setCursorPosition(cursorPosition);
                }
            });
        }
    }
    
    public int getCursorPosition(){
        
        // Reads the view's cached position directly, without moving to the UI thread.
        return mView.getCachedCursorPosition();
    }

    @Override
    public void onWebViewPageLoadSuccess(final int listener){
        
        // Each web-view callback is passed to the game thread with its arguments captured
        // unchanged.
        runOnGameThread(new Runnable() {
            public void run() {
                mNativeApplication.onWebViewPageLoadSuccess(listener);
            }
        });
    }
    
    @Override
    public void onWebViewPageLoadError(final int listener, final String errorMessage){
        
        runOnGameThread(new Runnable() {
            public void run() {
                mNativeApplication.onWebViewPageLoadError(listener, errorMessage);
            }
        });
    }
    @Override
    public void onWebViewBackKeyDown(){
        
        // Back key events from the web view are passed on as the native application's ordinary
        // back key events.
        runOnGameThread(new Runnable() {
            public void run() {
                mNativeApplication.onBackKeyDown();
            }
        });
    }
    @Override
    public void onWebViewBackKeyUp(){
        
        runOnGameThread(new Runnable() {
            public void run() {
                mNativeApplication.onBackKeyUp();
            }
        });
    }
    @Override
    public void onWebViewMessage(final int listener, final String namespace, final String message, final String parameters){
        
        runOnGameThread(new Runnable() {
            public void run() {
                // Forwards the listener id and the namespace, message and parameter strings as
                // received.
                mNativeApplication.onWebViewMessage(listener, namespace, message, parameters);
            }
        });
    }
    
    public boolean shouldAutoHideOnSubmit(){
        
        // Returns the value from the most recent showKeyboard call, or true if showKeyboard has
        // not been called.
        return mAutoHideOnSubmit;
    }
}
