/*
 * Plays looping background music on Android from byte arrays that are first written to the app's
 * cache directory and then looked up by an integer handle. The public calls take one shared lock
 * and post their work to the UI thread with runOnUiThread, where the matching _OnUiThread method
 * does the work under the same lock. Playback is asynchronous: Play_OnUiThread prepares a
 * MediaPlayer, onPrepared seeks and starts it, and onCompletion counts down loops. When
 * setNextMediaPlayer is available, two players alternate and are chained for gapless repeats;
 * otherwise one player is restarted. Nothing plays until Resume has run, because the manager
 * starts suspended; Suspend releases the players, gives up audio focus and stops listening for
 * headset changes.
 */
package com.king.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.king.core.activityhelper.ActivityHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Registers itself as the prepared listener on each player it prepares, and as the completion
 * listener once a player is prepared.
 */
public class MusicManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{
    /**
     * One slot plays and the other is prepared as its successor; mPlayingMediaPlayerIndex and
     * mNextMediaPlayerIndex swap between 0 and 1 after each completed pass in two-player mode.
     */
    private static final int mNumMediaPlayers = 2;
    private Context mContext;
    /**
     * The single lock for all state below; it is taken by the caller-thread entry points, the
     * posted UI-thread bodies, the focus listener and the player callbacks.
     */
    private Object mMediaPlayerSynchronize;
    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;
    private BroadcastReceiver mMusicIntentReceiver;
    /**
     * Reflective handles that stay null when the class or method is not found;
     * IsUsingDeviceSpeakerInternal then uses the older AudioManager queries.
     */
    private Method mAudioDeviceGetType;
    private Method mAudioManagerGetDevices;
    /**
     * Handles start at 1 and grow by one for each successful load, so 0 and -1 never name a loaded
     * file.
     */
    private int mNextMusicHandleId;
    private SparseArray<File> mMusicHandles;
    private MediaPlayer[] mMediaPlayers;
    private int mPlayingMediaPlayerIndex;
    private int mNextMediaPlayerIndex;
    /**
     * -1 means no handle has been played yet; Resume_OnUiThread briefly sets 0 so the next
     * Play_OnUiThread treats the cached handle as a new one.
     */
    private int mPlayingHandle;
    private File mPlayingFile;
    private boolean mIsEnabled;
    /**
     * Starts true so that Play only records its arguments until Resume_OnUiThread has created the
     * players.
     */
    private boolean mIsSuspended;
    private boolean mIsPlaying;
    /**
     * Set on the UI thread when the last loop ends; only Update folds it into mIsPlaying, so
     * IsPlaying turns false on the first Update after the end.
     */
    private boolean mFinishedPlaying;
    private boolean mIsPrepared;
    /**
     * 1 plays one more pass, values above 1 count down on each completion, and 0 or below repeat
     * forever.
     */
    private int mLoopCount;
    private float mVolume;
    /**
     * Cap set by audio focus: 1.0 with focus, 0.1 while ducking and 0.0 on a transient loss;
     * players always get min(mVolume, mMaxVolume).
     */
    private float mMaxVolume;
    /**
     * In seconds; where the next prepare seeks to, and the position saved by Suspend so Resume can
     * continue from it.
     */
    private float mStartTimePosition;
    /**
     * Duration in seconds of the playing resource, or -1 while nothing is prepared.
     */
    private float mTimeLength;
    private boolean mSeekToFix;
    private boolean mIsSetNextMediaPlayerSupported;
    /**
     * Volatile because the headset receiver writes it while IsUsingDeviceSpeaker reads it without
     * the lock.
     */
    private volatile boolean mIsUsingDeviceSpeaker;

    /**
     * Needs a current activity from ActivityHelper, since the application context is taken from it
     * and every later call uses that context.
     */
    public MusicManager()
    {
        this.mContext                   = null;
        this.mMediaPlayerSynchronize    = new Object();
        this.mAudioManager              = null;
        this.mAudioFocusChangeListener  = null;
        this.mMusicIntentReceiver       = null;
        this.mAudioDeviceGetType        = null;
        this.mAudioManagerGetDevices    = null;
        this.mNextMusicHandleId         = 1;
        this.mMusicHandles              = new SparseArray<File>();
        this.mMediaPlayers              = new MediaPlayer[MusicManager.mNumMediaPlayers];
        this.mPlayingMediaPlayerIndex   = 0;
        this.mNextMediaPlayerIndex      = 1;
        this.mPlayingHandle             = -1;
        this.mContext                   = this.getActivity().getApplicationContext();
        this.mIsEnabled                 = true;
        this.mIsSuspended               = true;
        this.mIsPlaying                 = false;
        this.mFinishedPlaying           = false;
        this.mIsPrepared                = false;
        this.mLoopCount                 = 0;
        this.mVolume                    = 1.0F;
        this.mMaxVolume                 = 1.0F;
        this.mTimeLength                = -1.0F;
        this.mSeekToFix                 = false;

        try
        {
            // On platforms without this class or method the handle stays null and the legacy
            // headset checks are used.
            Class audioDeviceInfoClass = Class.forName("android.media.AudioDeviceInfo");
            this.mAudioDeviceGetType = audioDeviceInfoClass.getDeclaredMethod("getType");
        }
        catch (ClassNotFoundException ex)
        {
        }
        catch (NoSuchMethodException ex)
        {
        }

        try
        {
            Class audioManagerClass = Class.forName("android.media.AudioManager");
            this.mAudioManagerGetDevices = audioManagerClass.getDeclaredMethod("getDevices", int.class);
        }
        catch (ClassNotFoundException ex)
        {
        }
        catch (NoSuchMethodException ex)
        {
        }

        // Chooses between the two-player chained mode and the single-player mode used everywhere
        // below.
        this.mIsSetNextMediaPlayerSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        this.mAudioManager = (AudioManager)this.mContext.getSystemService(Context.AUDIO_SERVICE);
        // Each focus change only moves the volume cap and then reapplies the stored volume; for
        // example mVolume 0.8 while ducking gives min(0.8, 0.1) = 0.1, and regaining focus
        // restores 0.8.
        this.mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                synchronized (mMediaPlayerSynchronize)
                {
                    if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
                    {
                        Log.i("FictionFactory", "Gained audio focus!");
                        MusicManager.this.mMaxVolume = 1.0F;
                    }
                    else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                    {
                        // Permanent focus loss disables music and suspends playback
                        Log.i("FictionFactory", "Lost audio focus!");
                        // Disabling here only sets the flag the caller reads through IsEnabled;
                        // Suspend is posted to the UI thread and runs after this callback.
                        MusicManager.this.mIsEnabled = false;
                        MusicManager.this.Suspend();
                        MusicManager.this.mMaxVolume = 1.0F;
                    }
                    else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                    {
                        Log.i("FictionFactory", "Lost audio focus temporarily, silencing music!");
                        MusicManager.this.mMaxVolume = 0.0F;
                    }
                    else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
                    {
                        Log.i("FictionFactory", "Lost audio focus temporarily, reducing volume!");
                        MusicManager.this.mMaxVolume = 0.1F;
                    }
                    else
                    {
                        Log.i("FictionFactory", "Unknown audio focus change event!");
                    }

                    // Goes through SetVolume, so the new cap reaches the players on the UI thread
                    // after the lock is released.
                    MusicManager.this.SetVolume(MusicManager.this.mVolume);
                }
            }
        };

        // Read once here; afterwards it changes only when a headset plug broadcast arrives while
        // the receiver is registered.
        this.mIsUsingDeviceSpeaker = this.IsUsingDeviceSpeakerInternal();
        // Registered by Resume_OnUiThread and unregistered by Suspend_OnUiThread, so it hears
        // broadcasts only while resumed.
        this.mMusicIntentReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
                {
                    // The extra is -1 when absent; whatever the state, the speaker flag is
                    // recomputed from the current output devices rather than taken from the extra.
                    int state = intent.getIntExtra("state", -1);
                    switch (state)
                    {
                        case 0:
                            Log.i("FictionFactory", "Headset is unplugged");
                            break;
                        case 1:
                            Log.i("FictionFactory", "Headset is plugged");
                            break;
                    }

                    MusicManager.this.mIsUsingDeviceSpeaker = MusicManager.this.IsUsingDeviceSpeakerInternal();
                }
            }
        };
    }

    private Activity getActivity() {
        return ActivityHelper.getInstance().getActivity();
    }

    /**
     * Writes the bytes to a cache file named after the uri with '/' replaced by '_', so
     * "music/theme.mp3" becomes "music_theme.mp3". An existing file is kept when its length
     * matches the array and deleted and rewritten otherwise; only the length is compared. Every
     * successful call returns a new handle, even for a uri already loaded, and -1 on an
     * IOException.
     */
    public int LoadResource(final String uri, final byte[] array)
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            final String cacheFileName = uri.replace('/', '_');
            final File mp3File = new File(this.mContext.getCacheDir(), cacheFileName);
            if (mp3File.exists() && mp3File.length() != array.length)
            {
                mp3File.delete();
            }

            final int returnValue;

            try
            {
                // createNewFile returns false when the file of matching length was kept, so the
                // bytes are written only for a new file.
                if (mp3File.createNewFile())
                {
                    final FileOutputStream fos = new FileOutputStream(mp3File);
                    try
                    {
                        fos.write(array);
                    }
                    finally
                    {
                        fos.close();
                    }
                }

                this.mMusicHandles.put(this.mNextMusicHandleId, mp3File);
                // Post-increment hands out the current id and advances the counter for the next
                // load.
                returnValue = this.mNextMusicHandleId ++;
            }
            catch (IOException ex)
            {
                return -1;
            }

            return returnValue;
        }
    }

    public void ReleaseResource(int mediaHandle)
    {
    }

    /**
     * Like Resume, Play, Stop and SetVolume, this only posts work; the state changes when the UI
     * thread runs the runnable, and with no current activity the call does nothing.
     */
    public void Suspend()
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            final Activity activity = this.getActivity();
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The lock is taken again here because the runnable runs later on the UI
                        // thread, after the caller has released it.
                        synchronized (MusicManager.this.mMediaPlayerSynchronize)
                        {
                            MusicManager.this.Suspend_OnUiThread();
                        }
                    }
                });
            }
        }
    }

    public void Resume()
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            final Activity activity = this.getActivity();
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (MusicManager.this.mMediaPlayerSynchronize)
                        {
                            MusicManager.this.Resume_OnUiThread();
                        }
                    }
                });
            }
        }
    }

    /**
     * Callers poll this so that IsPlaying reports the end of the last loop, which the UI thread
     * only marks in mFinishedPlaying.
     */
    public void Update()
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            if (this.mFinishedPlaying)
            {
                this.mIsPlaying = false;
                this.mFinishedPlaying = false;
            }
        }
    }

    public void Play(final int handle, final int loopCount, final float timePosition)
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            final Activity activity = this.getActivity();
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (MusicManager.this.mMediaPlayerSynchronize)
                        {
                            MusicManager.this.Play_OnUiThread(handle, loopCount, timePosition);
                        }
                    }
                });
            }
        }
    }

    private void Stop()
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            final Activity activity = this.getActivity();
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (MusicManager.this.mMediaPlayerSynchronize)
                        {
                            MusicManager.this.Stop_OnUiThread();
                        }
                    }
                });
            }
        }
    }

    public boolean IsEnabled()
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            return this.mIsEnabled;
        }
    }

    public void SetEnabled(boolean enabled)
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            this.mIsEnabled = enabled;
        }
    }

    public boolean IsPlaying()
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            return this.mIsPlaying;
        }
    }

    public float GetTimeLength()
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            return this.mTimeLength;
        }
    }

    /**
     * While suspended this returns the saved start position; while playing and prepared it
     * converts the player's milliseconds to seconds, so 12500 ms gives 12.5; in every other case
     * it returns 0.
     */
    public float GetTimePosition()
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            final float returnValue;

            if (this.mIsSuspended)
            {
                returnValue = this.mStartTimePosition;
            }
            else if (this.IsPlaying() && this.mIsPrepared)
            {
                // Reads the slot that onCompletion made current, so in two-player mode the
                // position follows the pass now playing.
                final int playPosition = (this.mMediaPlayers[this.mPlayingMediaPlayerIndex] != null) ? this.mMediaPlayers[this.mPlayingMediaPlayerIndex].getCurrentPosition() : 0;
                returnValue = playPosition / 1000.0F;
            }
            else
            {
                returnValue = 0.0F;
            }

            return returnValue;
        }
    }

    public int GetLoopCount()
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            return this.mLoopCount;
        }
    }

    public void SetVolume(final float volume)
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            final Activity activity = this.getActivity();
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (MusicManager.this.mMediaPlayerSynchronize)
                        {
                            MusicManager.this.SetVolume_OnUiThread(volume);
                        }
                    }
                });
            }
        }
    }

    /**
     * Only checked while suspended, since while resumed this manager's own playback would also
     * count as active music.
     */
    public boolean IsExternalMusicPlaying()
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            return this.mIsSuspended && this.mAudioManager.isMusicActive();
        }
    }

    public float GetHardwareOutputVolume()
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            // The cast to float comes before the division so it is not integer division; a stream
            // level of 7 out of 15 gives about 0.47.
            return (float) this.mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / this.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
    }

    public boolean IsUsingDeviceSpeaker()
    {
        return this.mIsUsingDeviceSpeaker;
    }

    /**
     * Uses the reflective getDevices query when both handles exist, and otherwise the wired
     * headset and Bluetooth A2DP checks; if a reflective call fails it assumes the speaker.
     */
    private boolean IsUsingDeviceSpeakerInternal()
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            boolean returnValue;

            if (this.mAudioManagerGetDevices != null && this.mAudioDeviceGetType != null)
            {
                try
                {
                    // Asks only for output devices; the result array is walked without knowing its
                    // element type, hence the reflective getType call below.
                    final Object[] outputDevices = (Object[])this.mAudioManagerGetDevices.invoke(this.mAudioManager, AudioManager.GET_DEVICES_OUTPUTS);
               
                    // Assume the built-in speaker unless some output device is a wired, USB or
                    // Bluetooth headset or device. Any such device returns false at once.
                    returnValue = true;
                    for (Object device : outputDevices)
                    {
                        final int deviceType = (Integer)this.mAudioDeviceGetType.invoke(device);
                        if (deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                            deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                            deviceType == AudioDeviceInfo.TYPE_USB_HEADSET ||
                            deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                            deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                        {
                            return false;
                        }
                    }
                }
                catch (InvocationTargetException ex)
                {
                    returnValue = true;
                }
                catch (IllegalAccessException ex)
                {
                    returnValue = true;
                }
            }
            else
            {
                returnValue = !this.mAudioManager.isWiredHeadsetOn() && !this.mAudioManager.isBluetoothA2dpOn();
            }

            return returnValue;
        }
    }

    /**
     * Does nothing when already suspended. mIsPlaying and the playing handle are left as they are,
     * so Resume_OnUiThread can tell that music should continue.
     */
    private void Suspend_OnUiThread()
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            if (!this.mIsSuspended)
            {
                // Must run before mIsSuspended is set, because once suspended GetTimePosition
                // returns mStartTimePosition instead of reading the live player.
                this.mStartTimePosition = this.GetTimePosition();
                this.mIsSuspended = true;
                this.mIsPrepared = false;

                for (int i = 0; i < mNumMediaPlayers; i ++)
                {
                    if (this.mMediaPlayers[i] != null)
                    {
                        // Released players cannot be reused, so the slots are cleared and
                        // Resume_OnUiThread creates new ones.
                        this.mMediaPlayers[i].release();
                        this.mMediaPlayers[i] = null;
                    }
                }

                Log.i("FictionFactory", "abandonAudioFocus");
                this.mAudioManager.abandonAudioFocus(this.mAudioFocusChangeListener);
                this.mContext.unregisterReceiver(this.mMusicIntentReceiver);
            }
        }
    }

    /**
     * Does nothing when not suspended. Clearing mIsSuspended before the replay matters, because
     * Play_OnUiThread only prepares a player when not suspended.
     */
    private void Resume_OnUiThread()
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            if (this.mIsSuspended)
            {
                Log.i("FictionFactory", "requestAudioFocus");
                this.mIsSuspended = false;
                // The request's result is not checked; later focus changes reach the listener,
                // which moves mMaxVolume.
                this.mAudioManager.requestAudioFocus(this.mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                this.mMaxVolume = 1.0F;

                if (this.mMediaPlayers[0] == null)
                {
                    this.mMediaPlayers[0] = new MediaPlayer();
                }

                // Slot 1 is created only in two-player mode; single-player mode never touches it.
                if (this.mIsSetNextMediaPlayerSupported && this.mMediaPlayers[1] == null)
                {
                    this.mMediaPlayers[1] = new MediaPlayer();
                }

                // We may still have a playing handle from last suspend
                // If so, call Play to re-play music from last timePosition
                final IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                this.mContext.registerReceiver(this.mMusicIntentReceiver, filter);
                if (this.IsPlaying())
                {
                    // Setting 0, which no load ever returns, makes Play_OnUiThread see a different
                    // handle: it looks the file up again and, in single-player mode, gives the
                    // newly created player its data source and sets mSeekToFix.
                    final int cachedPlayingHandle = this.mPlayingHandle;
                    this.mPlayingHandle = 0;
                    this.Play_OnUiThread(cachedPlayingHandle, this.mLoopCount, this.mStartTimePosition);
                }
            }
        }
    }

    /**
     * Resets the playback flags and always starts from slot 0. An unknown handle stops playback.
     * While suspended it only records handle, loops and position for Resume_OnUiThread. Any
     * IllegalStateException or IllegalArgumentException stops playback.
     */
    private void Play_OnUiThread(int handle, int loopCount, float timePosition)
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            try
            {
                this.mIsPlaying = true;
                this.mFinishedPlaying = false;
                this.mIsPrepared = false;
                this.mSeekToFix = false;
                this.mLoopCount = loopCount;
                this.mStartTimePosition = timePosition;
                this.mPlayingMediaPlayerIndex = 0;
                this.mNextMediaPlayerIndex = 1;

                // A negative position such as -2.5 starts from 0.
                if (this.mStartTimePosition < 0.0F)
                {
                    this.mStartTimePosition = 0.0F;
                }

                boolean resetMediaPlayer = true; 
                // In two-player mode the same handle still leads to a full reload, because
                // PrepareMediaPlayer_OnUiThread replaces the player and sets its data file again.
                if (this.mPlayingHandle == handle)
                {
                    // Do not cause player reset if playing same file
                    if (!this.mIsSetNextMediaPlayerSupported)
                    {
                        resetMediaPlayer = false;
                    }
                }
                else
                {
                    this.mPlayingHandle = handle;
                    this.mPlayingFile = this.mMusicHandles.get(this.mPlayingHandle);
                    if (this.mPlayingFile == null)
                    {
                        this.Stop_OnUiThread();
                        return;
                    }
                   
                    if (!this.mIsSetNextMediaPlayerSupported)
                    {
                        // Without a next media player the requested seek position may be ignored,
                        // so onPrepared restarts playback to apply it
                        this.mSeekToFix = true;
                    }
                }
 
                if (!this.mIsSuspended)
                {
                    // A new file in single-player mode needs a new data source before preparing.
                    if (!this.mIsSetNextMediaPlayerSupported && resetMediaPlayer)
                    {
                        // Single player mode: if playing same file, we do not need to reset datafile.
                        this.ResetMediaPlayerDataFile_OnUiThread(this.mPlayingMediaPlayerIndex);
                    }
                    else if (!this.mIsSetNextMediaPlayerSupported)
                    {
                        // Same file: a started or completed player must be stopped to prepare again
                        this.mMediaPlayers[this.mPlayingMediaPlayerIndex].stop();
                    }
                    else if (this.mMediaPlayers[this.mNextMediaPlayerIndex].isPlaying())
                    {
                        // Slot 1 may still play the previous track's last pass, which nothing reloads
                        this.mMediaPlayers[this.mNextMediaPlayerIndex].stop();
                    }
 
                    // Preparation is asynchronous; seeking and starting happen in onPrepared.
                    this.PrepareMediaPlayer_OnUiThread(this.mPlayingMediaPlayerIndex);
                }
            }
            catch (IllegalStateException ex)
            {
                Log.w("FictionFactory", "MusicManager Play(): " + ex.toString());
                this.Stop_OnUiThread();
            }
            catch (IllegalArgumentException ex)
            {
                Log.w("FictionFactory", "MusicManager Play(): " + ex.toString());
                this.Stop_OnUiThread();
            }
        }
    }

    /**
     * Leaves the players allocated and keeps the playing handle and file, so a later Play of the
     * same handle counts as the same file.
     */
    private void Stop_OnUiThread()
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            for (int i = 0; i < mNumMediaPlayers; i ++)
            {
                if (this.mMediaPlayers[i] != null)
                {
                    if (this.mMediaPlayers[i].isPlaying())
                    {
                          this.mMediaPlayers[i].stop();
                    }
                }
            }

            this.mIsPlaying = false;
            this.mIsPrepared = false;
            this.mTimeLength = -1.0F;
        }
    }

    /**
     * Same stops as Stop_OnUiThread, but it sets mFinishedPlaying instead of clearing mIsPlaying,
     * so callers see the end only after Update.
     */
    private void EndPlayback_OnUiThread()
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            for (int i = 0; i < mNumMediaPlayers; i ++)
            {
                if (this.mMediaPlayers[i] != null)
                {
                    if (this.mMediaPlayers[i].isPlaying())
                    {
                          this.mMediaPlayers[i].stop();
                    }
                }
            }

            this.mFinishedPlaying = true;
            this.mIsPrepared = false;
            this.mTimeLength = -1.0F;
        }
    }

    /**
     * Stores the requested volume even when the cap silences it, so 0.6 with a cap of 0.0 plays at
     * 0 and comes back to 0.6 when focus returns.
     */
    private void SetVolume_OnUiThread(float volume)
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            this.mVolume = volume;
            volume = Math.min(this.mVolume, this.mMaxVolume);
            for (int i = 0; i < mNumMediaPlayers; i ++)
            {
                if (this.mMediaPlayers[i] != null)
                {
                    this.mMediaPlayers[i].setVolume(volume, volume);
                }
            }
        }
    }

    /**
     * Replaces the slot's player with a new object, so listeners set on the old one are gone;
     * PrepareMediaPlayer_OnUiThread and onPrepared set them again afterwards. The stream is closed
     * in the finally block once setDataSource has returned, and any failure stops playback.
     */
    private void ResetMediaPlayerDataFile_OnUiThread(int player)
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            FileInputStream playingFis = null;

            try
            {
                this.mMediaPlayers[player].release();
                this.mMediaPlayers[player] = new MediaPlayer();
                playingFis = new FileInputStream(this.mPlayingFile);
                this.mMediaPlayers[player].reset();
                this.mMediaPlayers[player].setAudioStreamType(AudioManager.STREAM_MUSIC);
                this.mMediaPlayers[player].setDataSource(playingFis.getFD());
            }
            catch (IllegalStateException ex)
            {
                Log.w("FictionFactory", "MusicManager ResetMediaPlayerDataFile(): " + ex.toString());
                this.Stop_OnUiThread();
            }
            catch (IllegalArgumentException ex)
            {
                Log.w("FictionFactory", "MusicManager ResetMediaPlayerDataFile(): " + ex.toString());
                this.Stop_OnUiThread();
            }
            catch (IOException ex)
            {
                Log.w("FictionFactory", "MusicManager ResetMediaPlayerDataFile(): " + ex.toString());
                this.Stop_OnUiThread();
            }
            finally
            {
                if (playingFis != null)
                {
                    try
                    {
                        playingFis.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
        }
    }

    /**
     * In two-player mode the slot always gets a new player and data file; in single-player mode it
     * prepares the existing player, whose source Play_OnUiThread set or kept. Any exception stops
     * playback.
     */
    private void PrepareMediaPlayer_OnUiThread(int player)
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            try
            {
                if (this.mIsSetNextMediaPlayerSupported)
                {
                    this.ResetMediaPlayerDataFile_OnUiThread(player);
                }
 
                this.mMediaPlayers[player].setOnPreparedListener(this);
 
                // Applies the capped volume to the player before it starts.
                float volume = Math.min(this.mVolume, this.mMaxVolume);
                this.mMediaPlayers[player].setVolume(volume, volume);
 
                this.mMediaPlayers[player].prepareAsync();            
            }
            catch (IllegalStateException ex)
            {
                Log.w("FictionFactory", "MusicManager PrepareMediaPlayer(): " + ex.toString());
                this.Stop_OnUiThread();
            }
            catch (IllegalArgumentException ex)
            {
                Log.w("FictionFactory", "MusicManager PrepareMediaPlayer(): " + ex.toString());
                this.Stop_OnUiThread();
            }
            catch (NullPointerException ex)
            {
                Log.w("FictionFactory", "MusicManager PrepareMediaPlayer(): " + ex.toString());
                this.Stop_OnUiThread();
            }
            catch (Exception ex)
            {
                Log.w("FictionFactory", "MusicManager PrepareMediaPlayer(): " + ex.toString());
                this.Stop_OnUiThread();
            }
        }
    }

    /**
     * Tells the two slots apart by identity. For the playing slot it records the length, starts
     * preparing the other slot unless only one pass is left, and seeks and starts. For the next
     * slot it chains that player behind the playing one.
     */
    @Override
    public void onPrepared(final MediaPlayer mp)
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            // mPlayingFile stays null until a handle has been found in the map.
            if (this.mPlayingFile == null)
            {
                // We have already stopped playing
                this.Stop_OnUiThread();
                return;
            }

            try
            {
                mp.setOnCompletionListener(this);

                if (mp == this.mMediaPlayers[this.mPlayingMediaPlayerIndex])
                {
                    this.mIsPrepared = true;
                    // Milliseconds to seconds, so 95000 becomes 95.0.
                    this.mTimeLength = this.mMediaPlayers[this.mPlayingMediaPlayerIndex].getDuration() / 1000.0F;

                    // Prepare next media player, except when we are playing only once
                    if (this.mIsSetNextMediaPlayerSupported && this.mLoopCount != 1)
                    {
                        this.PrepareMediaPlayer_OnUiThread(this.mNextMediaPlayerIndex);
                    }
 
                    // A saved position of 120 seconds on a 95-second resource starts from 0.
                    if (this.mStartTimePosition >= this.mTimeLength)
                    {
                        // Reset a time position that lies beyond the end of this resource
                        this.mStartTimePosition = 0.0F;
                    }
 
                    mp.seekTo((int)(this.mStartTimePosition * 1000.0F));
                    mp.start();
 
                    // In single-player mode with a new file, the seek may be lost. Stopping and
                    // calling Play with the same handle reaches Play_OnUiThread again, which
                    // clears mSeekToFix and, as the handle matches, stops and prepares the same
                    // player; this second onPrepared seeks without another restart.
                    if (this.mSeekToFix && this.mStartTimePosition > 0.0F)
                    {
                        // Stop and play again so that onPrepared runs once more
                        // and the seek to the start position takes effect
                        this.mIsPrepared = false;
                        mp.stop();
                        // Play posts to the UI thread, so the restart runs after this callback has
                        // returned and released the lock.
                        this.Play(this.mPlayingHandle, this.mLoopCount, this.mStartTimePosition);
                    }
                }
                else if (mp == this.mMediaPlayers[this.mNextMediaPlayerIndex] && this.mIsSetNextMediaPlayerSupported)
                {
                    // Chain the prepared player for seamless looping
                    this.mMediaPlayers[this.mPlayingMediaPlayerIndex].setNextMediaPlayer(mp);
                }
            }
            catch (IllegalStateException ex)
            {
                Log.w("FictionFactory", "MusicManager onPrepared(): " + ex.toString());
                this.Stop_OnUiThread();
            }
            catch (IllegalArgumentException ex)
            {
                Log.w("FictionFactory", "MusicManager onPrepared(): " + ex.toString());
                this.Stop_OnUiThread();      
            }
        }
    }

    /**
     * Resets the start position to 0, since later passes start from the beginning. With loopCount
     * 3 in two-player mode: slot 0 plays and slot 1 is chained; on completion the count becomes 2
     * and slot 0 is prepared behind slot 1; then the count becomes 1 and nothing is prepared; the
     * third completion ends playback, giving three passes.
     */
    @Override
    public void onCompletion(final MediaPlayer mp)
    {
        synchronized (this.mMediaPlayerSynchronize)
        {
            if (this.mPlayingFile == null)
            {
                // We have already stopped playing
                this.Stop_OnUiThread();
                return;
            }
 
            this.mStartTimePosition = 0.0F;
 
            // One remaining pass means this completion was the last.
            if (this.mLoopCount == 1)
            {
                this.mLoopCount = 0;
                this.EndPlayback_OnUiThread();
            }
            else
            {
                // Loop counts below one loop forever
                if (this.mLoopCount > 1)
                {
                    --this.mLoopCount;
                }
                 
                try
                {
                    // Start playing next media player if property is supported
                    // If property not supported, mp is the only one media player
                    if (this.mIsSetNextMediaPlayerSupported)
                    {
                        // Switch the two media players
                        this.mPlayingMediaPlayerIndex = (this.mPlayingMediaPlayerIndex + 1) % mNumMediaPlayers;
                        // The platform has already started the chained player, so the indices
                        // follow it and the finished slot becomes the next one.
                        this.mNextMediaPlayerIndex = (this.mPlayingMediaPlayerIndex + 1) % mNumMediaPlayers;
 
                        // Skipped when only one pass remains, so nothing is chained behind the
                        // last pass.
                        if (this.mLoopCount != 1)
                        {
                            this.PrepareMediaPlayer_OnUiThread(this.mNextMediaPlayerIndex);
                        }
                    }
                    else
                    {
                        // Single media player: restart it to loop
                        mp.start();
                    }
                }
                catch (IllegalStateException ex)
                {
                    Log.w("FictionFactory", "MusicManager onCompletion(): " + ex.toString());
                    this.Stop_OnUiThread();
                }
                catch (IllegalArgumentException ex)
                {
                    Log.w("FictionFactory", "MusicManager onCompletion(): " + ex.toString());
                    this.Stop_OnUiThread();
                }
            }
        }
    }
}
