/*
 * Hosts a caller-supplied FrameLayout as the content of a full-screen, non-cancelable dialog
 * fragment for a Player, and ties volume tracking and broadcast registration to the fragment's
 * start and stop. newInstance must run first: it stores the player in a static field and builds
 * the VolumeController that every later call uses. addDialogFragment then puts the fragment on the
 * back stack under mTag, replacing any earlier fragment with that tag. onStart registers a
 * BroadcastManager, starts the volume controller, changes the window flags and asks the player to
 * resize; onStop undoes each of these, and update() shares the same lock.
 */
package com.king.kvast.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.king.kvast.BroadcastManager;
import com.king.kvast.Player;
import com.king.kvast.VolumeController;

public class PlayerDialogFragment extends DialogFragment
{
    /**
     * Serves as both the fragment tag and the back-stack entry name, so the back-stack listener
     * can recognise this dialog's entry by name.
     */
    public static final String mTag = "kvast_player";

    /**
     * Static, so each newInstance call overwrites it for every instance; the back-stack listener
     * and onStart read whichever player was set last.
     */
    private static Player mPlayer = null;
    /**
     * Returned unchanged by onCreateView, so the same view object is reused whenever the retained
     * fragment builds a new view.
     */
    private FrameLayout mRoot = null;
    private VolumeController mVolumeController = null;
    private BroadcastManager mBroadcastManager = null;
    /**
     * Serializes update() with the start and stop of the volume controller and the creation and
     * release of mBroadcastManager.
     */
    private Object mLock = new Object();
    /**
     * Window flags as they were before onStart changed them, written back in onStop.
     */
    private int mWindowFlags = 0;
    private FragmentManager.OnBackStackChangedListener mBackStackListener = null;

    /**
     * The player must be non-null, because its native instance is passed to the VolumeController;
     * the activity supplies the audio service.
     */
    public static PlayerDialogFragment newInstance(Player player, Activity activity, FrameLayout root)
    {
        PlayerDialogFragment dialog= new PlayerDialogFragment();
        mPlayer = player;
        dialog.mRoot = root;
        dialog.mVolumeController =
                new VolumeController(activity, (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE), player.getNativeInstance());
        return dialog;
    }

    public void addDialogFragment(Activity activity)
    {
        Fragment p = null;
        try
        {
            // A NullPointerException during the lookup is swallowed, and p stays null, so the add
            // below still runs.
            p = activity.getFragmentManager().findFragmentByTag(mTag);
        }
        catch (NullPointerException e)
        {
        }
        if (p != null)
        {
            // Removes the older player dialog so only one fragment carries the tag;
            // commitAllowingStateLoss lets this run even after the activity has saved its state.
            activity.getFragmentManager().beginTransaction().remove(p).commitAllowingStateLoss();
        }
        // The back-stack entry is named mTag, which is what the listener compares the top entry's
        // name against.
        activity.getFragmentManager().beginTransaction().add(this, mTag).addToBackStack(mTag).commitAllowingStateLoss();
    }

    public void update()
    {
        synchronized (mLock)
        {
            mVolumeController.update();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Non-cancelable, so back presses and outside touches do not dismiss the dialog on their
        // own.
        setCancelable(false);
        // Retaining the instance keeps mRoot and mVolumeController across configuration changes,
        // since neither is stored in a bundle.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must be requested before the dialog's content is set, which DialogFragment does only
        // after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Foreground becomes true only when this fragment's entry is on top and the fragment is
        // visible. Any other top entry makes it false, and an empty back stack changes nothing.
        // Added per view and removed again in onDestroyView.
        mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged()
            {
            Activity a = getActivity();
            if (a!=null) {
                FragmentManager manager = a.getFragmentManager();
                if (mPlayer != null && manager !=null) {
                    if (manager.getBackStackEntryCount() > 0) {
                        FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1);
                        if (mTag.equals(entry.getName())) {
                            // Player dialog is brought to front
                            Fragment fragment = manager.findFragmentByTag(mTag);
                            if (fragment != null && fragment.isVisible()) {
                                mPlayer.setForeground(true);
                            }
                        } else {                       // Player dialog is covered by something
                            mPlayer.setForeground(false);
                        }
                    }
                }
            }
           }
        };
        // Registered per view; onDestroyView removes this same listener object.
        getActivity().getFragmentManager().addOnBackStackChangedListener(mBackStackListener);
        return mRoot;
    }

    @Override
    public void onDestroyView()
    {
        // Without clearing the dismiss message, tearing down the retained fragment's dialog on a
        // configuration change would report a dismiss and close the fragment.
        if ((getDialog() != null) && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }

        getActivity().getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
        // A view that still has a parent cannot be added to another one, so mRoot is detached here
        // to be reusable in the next onCreateView.
        removeParentView(mRoot);

        super.onDestroyView();
    }

    private void removeParentView(View view)
    {
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        if (viewGroup != null) viewGroup.removeView(view);
    }

    @Override
    public void onStart()
    {
        synchronized (mLock)
        {
            // A fresh BroadcastManager is built on each start and dropped in onStop, so register
            // and unregister calls stay paired.
            mBroadcastManager = new BroadcastManager(getActivity(), mVolumeController);
            mBroadcastManager.register();
            mVolumeController.start();
        }

        // The dialog is shown by super.onStart, so its window is configured only after this call.
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            Window window = dialog.getWindow();
            if (window != null)
            {
                window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                WindowManager.LayoutParams windowParams = window.getAttributes();
                // Saved before any change so that onStop can restore the exact original flags.
                mWindowFlags = windowParams.flags;
                windowParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                windowParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                // Not touch-modal: touches outside the dialog's window go to the windows behind it
                // instead of being consumed.
                windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                window.setAttributes(windowParams);
            }
        }

        // Called last, once the window has its full-screen flags.
        mPlayer.resize(this);
    }

    @Override
    public void onStop()
    {
        // Cleanup runs after the base class has stopped the dialog.
        super.onStop();

        synchronized (mLock)
        {
            mBroadcastManager.unregister();
            mBroadcastManager = null;
            mVolumeController.stop();
        }

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            Window window = dialog.getWindow();
            if (window != null)
            {
                WindowManager.LayoutParams windowParams = window.getAttributes();
                // Replaces the whole flag set with the saved value, which also undoes the dim,
                // full-screen and touch-modal changes.
                windowParams.flags = mWindowFlags;
                window.setAttributes(windowParams);
            }
        }
    }
}
