/*
 * Shows a web page in a full-screen dialog with a close button, a share button, a two-line title
 * and a loading indicator. newInstance packs its arguments, and addDialogFragment replaces any
 * earlier instance with the same tag before putting this one on the back stack. onCreateView finds
 * the views, reapplies any saved UI state, attaches the web clients and wires the buttons. The
 * inner client classes turn page events into setState, the only method that switches the
 * visibility of the progress bar, loading text, title and share button. onSaveInstanceState stores
 * the state's int code with either the titles or the progress, and restoreState reads these back.
 */
package com.king.kvast.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.king.kvast.AndroidUtils;
import com.king.kvast.PlayerControl;
import com.king.kvast.R;
import com.king.kvast.StringUtils;
import com.king.kvast.ViewCloseType;

/**
 * Full-screen, non-cancelable web page dialog. The URL, width, height and close type live in the
 * arguments bundle so they survive recreation. mPlayerControl is a plain field set only by
 * newInstance, so a dialog that the system recreates after process death has none.
 */
public class WebDialogFragment extends DialogFragment
{
    /**
     * Each constant has an int code; the code, not the enum, is put into the saved-state bundle
     * and matched again in restoreState.
     */
    private enum WebState
    {
        WEB_STATE_NOT_STARTED (-1),
        WEB_STATE_COMPLETE (0),
        WEB_STATE_LOADING (1),
        WEB_STATE_ERROR(2);

        private int state;

        WebState(int s)
        {
            state = s;
        }

        public int state()
        {
            return state;
        }
    }

    /**
     * Keys into the saved-instance-state bundle.
     */
    private static final String CONSTANT_STATE = "STATE";
    private static final String CONSTANT_TITLE_TOP = "TOP_TITLE";
    private static final String CONSTANT_TITLE_BOTTOM = "BOTTOM_TITLE";
    private static final String CONSTANT_PROGRESS = "PROGRESS";

    /**
     * Keys into the arguments bundle written by newInstance.
     */
    private static final String CONSTANT_URL = "URL";
    private static final String CONSTANT_WIDTH = "WIDTH";
    private static final String CONSTANT_HEIGHT = "HEIGHT";
    private static final String CONSTANT_CLOSE_TYPE = "CLOSE_TYPE";

    /**
     * Serves as both the fragment tag and the back-stack entry name.
     */
    private static final String mTag ="kvast_web_view";
    /**
     * May be null, and the close handler checks for that before stopping the player.
     */
    private PlayerControl mPlayerControl = null;
    private ViewCloseType mCloseType;

    private WebView mWebView = null;
    private TextView mLoadingText = null;
    private ProgressBar mProgressBar = null;
    private LinearLayout mTitleLayout = null;
    private TextView mTitleTop = null;
    private TextView mTitleBottom = null;
    private ImageView mShareButton = null;

    /**
     * NOT_STARTED is the default, and setState with it leaves every view as inflated.
     */
    private WebState mState = WebState.WEB_STATE_NOT_STARTED;

    /**
     * Width and height go straight to Window.setLayout in onStart, so they are pixel sizes or
     * layout constants such as MATCH_PARENT.
     */
    public static WebDialogFragment newInstance(PlayerControl playerControl, ViewCloseType closeType, String urlAddress, int width, int height)
    {
        WebDialogFragment dialog = new WebDialogFragment();
        dialog.mPlayerControl = playerControl;
        Bundle arguments = new Bundle();
        arguments.putSerializable(CONSTANT_CLOSE_TYPE, closeType);
        arguments.putString(CONSTANT_URL, urlAddress);
        arguments.putInt(CONSTANT_WIDTH, width);
        arguments.putInt(CONSTANT_HEIGHT, height);
        dialog.setArguments(arguments);
        return dialog;
    }

    public void addDialogFragment(Activity activity)
    {
        Fragment p = activity.getFragmentManager().findFragmentByTag(mTag);
        if (p != null)
        {
            // Plain commit throws IllegalStateException if the activity has already saved its
            // state.
            activity.getFragmentManager().beginTransaction().remove(p).commit();
        }
        activity.getFragmentManager().beginTransaction().add(this, mTag).addToBackStack(mTag).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Non-cancelable, so the close button is the dialog's own way out; the retained instance
        // keeps mPlayerControl, which is not in the bundle.
        setCancelable(false);
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        // Arguments must be present, as newInstance sets them, otherwise this call throws.
        mCloseType = (ViewCloseType) getArguments().getSerializable(CONSTANT_CLOSE_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Not attached to the container; the DialogFragment places the returned view in its
        // dialog.
        View rootView = inflater.inflate(R.layout.kvast_web_view, container, false);

        mWebView = rootView.findViewById(R.id.wb_webview);
        mLoadingText = rootView.findViewById(R.id.tw_loading);
        mProgressBar = rootView.findViewById(R.id.pg_loading);
        mTitleLayout = rootView.findViewById(R.id.ll_title);
        mTitleTop = rootView.findViewById(R.id.tw_title_top);
        mTitleBottom = rootView.findViewById(R.id.tw_title_bot);
        mShareButton = rootView.findViewById(R.id.img_right_button);

        Dialog d = getDialog();
        if (d != null)
        {
            // Requested before the dialog's content is set, which happens only after this method
            // returns.
            d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Must follow the findViewById calls, since restoreState writes titles and progress into
        // these views.
        restoreState(savedInstanceState);
        setupInternalWebClient(savedInstanceState);
        setupClickEventForButtons(rootView);

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Window sizes come from the arguments, so they survive recreation unchanged.
            dialog.getWindow().setLayout(getArguments().getInt(CONSTANT_WIDTH), getArguments().getInt(CONSTANT_HEIGHT));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // For example, a page at 40 percent saves code 1 and progress 40, and restoreState then
        // sets the bar to 40 and shows it through setState(LOADING).
        outState.putInt(CONSTANT_STATE, mState.state);

        // ERROR and NOT_STARTED save only their code; restoreState matches neither, so it
        // reapplies whatever mState already holds.
        switch (mState)
        {
            case WEB_STATE_COMPLETE:
                outState.putString(CONSTANT_TITLE_TOP, mTitleTop.getText().toString());
                outState.putString(CONSTANT_TITLE_BOTTOM, mTitleBottom.getText().toString());
                break;
            case WEB_STATE_LOADING:
                outState.putInt(CONSTANT_PROGRESS, mProgressBar.getProgress());
                break;
        }

        // The WebView's history goes into the same bundle and is read back by restoreState in
        // setupInternalWebClient.
        mWebView.saveState(outState);
    }

    @Override
    public void onDestroyView()
    {
        if ((getDialog() != null) && getRetainInstance())
        {
            // Clearing the dismiss message keeps the retained fragment from being closed when its
            // dialog is torn down on a configuration change.
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    private void setupInternalWebClient(Bundle savedInstanceState)
    {
        // A fresh start loads the URL from the arguments, while a recreated view restores the
        // saved WebView state. Either way the new WebView gets the clients.
        mWebView.setWebChromeClient(new InternalWebChromeClient());
        mWebView.setWebViewClient(new InternalWebViewClient());
        if (savedInstanceState == null)
        {
            mWebView.loadUrl(getArguments().getString(CONSTANT_URL));
        }
        else
        {
            mWebView.restoreState(savedInstanceState);
        }

        // Hardware acceleration is set on both the dialog window and the WebView's layer.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // JavaScript and DOM storage are enabled for every page loaded in this view.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
    }

    private void setupClickEventForButtons(View v)
    {
        // Close
        v.findViewById(R.id.img_left_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // CLOSE_CURRENT pops only the top back-stack entry; CLOSE_ALL stops the player
                // with the CTA reason when one is set, then passes the activity to
                // AndroidUtils.fragmentPopToRoot; any other value, null included, does nothing.
                if (mCloseType==ViewCloseType.CLOSE_CURRENT)
                {
                    getActivity().getFragmentManager().popBackStack();
                }
                else if (mCloseType==ViewCloseType.CLOSE_ALL)
                {
                    if (mPlayerControl != null)
                        mPlayerControl.stop(PlayerControl.STOP_REASON_CTA);
                    AndroidUtils.fragmentPopToRoot(getActivity());
                }
            }
        });

        // Share
        mShareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The shared text is the URL from the arguments, not the page the user may have
                // navigated to since.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.web_dialog_share_title));
                shareIntent.putExtra(Intent.EXTRA_TEXT, getArguments().getString(CONSTANT_URL));
                Intent chooser = Intent.createChooser(shareIntent, getString(R.string.web_dialog_share_title));
                // The chooser starts only if some activity can handle the plain-text send intent,
                // which avoids ActivityNotFoundException.
                if (shareIntent.resolveActivity(getActivity().getPackageManager()) != null)
                {
                    startActivity(chooser);
                }
            }
        });
    }

    private class InternalWebViewClient extends WebViewClient
    {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Set before onPageFinished, which then leaves the error state in place.
            setState(WebState.WEB_STATE_ERROR);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning false keeps link navigation inside this WebView instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            // Reset to 0 so a new page does not start from the previous page's progress.
            mProgressBar.setProgress(0);
            setState(WebState.WEB_STATE_LOADING);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // An error stays until the next onPageStarted switches to LOADING.
            if (mState != WebState.WEB_STATE_ERROR)
                setState(WebState.WEB_STATE_COMPLETE);
        }
    }

    private class InternalWebChromeClient extends WebChromeClient
    {
        @Override
        public void onReceivedTitle(WebView view, String title)
        {
            super.onReceivedTitle(view, title);

            if (mTitleTop != null)
            {
                // The top title is taken from the page title; the bottom title is taken from the
                // current URL.
                mTitleTop.setText(StringUtils.toFirstOccurenceOfAny(title, "–\n-|.").trim());
            }
            if (mTitleBottom != null)
            {
                mTitleBottom.setText( StringUtils.toFirstOccurenceOfAny(StringUtils.fromFirstOccurenceOf(view.getUrl(), "://"), "/#?").trim());
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            if (mProgressBar != null)
            {
                mProgressBar.setProgress(newProgress);
            }
        }
    }

    /**
     * ERROR hides the title, loading text and progress bar but leaves the share button as it was
     * last set; NOT_STARTED changes nothing.
     */
    private void setState(WebState state)
    {
        mState = state;

        switch (mState)
        {
            case WEB_STATE_COMPLETE:
                mProgressBar.setVisibility(View.INVISIBLE);
                mLoadingText.setVisibility(View.INVISIBLE);
                mTitleLayout.setVisibility(View.VISIBLE);
                mShareButton.setAlpha(1.0f);
                mShareButton.setEnabled(true);
                break;
            case WEB_STATE_LOADING:
                mProgressBar.setVisibility(View.VISIBLE);
                mLoadingText.setVisibility(View.VISIBLE);
                mTitleLayout.setVisibility(View.INVISIBLE);
                mShareButton.setAlpha(0.5f);
                mShareButton.setEnabled(false);
                break;
            case WEB_STATE_ERROR:
                mTitleLayout.setVisibility(View.INVISIBLE);
                mLoadingText.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                break;
            case WEB_STATE_NOT_STARTED:
                break;
        }
    }

    private void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Compares the saved int code, so a missing key reads as 0, which is COMPLETE's code,
            // and takes this branch.
            if (savedInstanceState.getInt(CONSTANT_STATE) == WebState.WEB_STATE_COMPLETE.state())
            {
                mState = WebState.WEB_STATE_COMPLETE;
                mTitleTop.setText(savedInstanceState.getString(CONSTANT_TITLE_TOP));
                mTitleBottom.setText(savedInstanceState.getString(CONSTANT_TITLE_BOTTOM));
            }
            else if (savedInstanceState.getInt(CONSTANT_STATE) == WebState.WEB_STATE_LOADING.state())
            {
                mState = WebState.WEB_STATE_LOADING;
                mProgressBar.setProgress(savedInstanceState.getInt(CONSTANT_PROGRESS));
            }

            // Reapplies visibility to the newly inflated views, which start in their layout
            // defaults.
            setState(mState);
        }
    }
}
