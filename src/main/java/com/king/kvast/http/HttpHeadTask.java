/*
 * Sends an HTTP HEAD for the URL given as the only parameter. On status 200 it passes the listener
 * the reported Content-Length and a flat name/value header list; otherwise it reports failure the
 * same way the GET task does, and it disconnects in finally.
 */
package com.king.kvast.http;

import android.content.Context;

import java.net.HttpURLConnection;

public class HttpHeadTask extends HttpTask {
    public HttpHeadTask(Context context, HttpListener listener, int id) {
        super(context, listener, id);
    }

    @Override
    protected String doInBackground(String... params) {
        String url = params[0];
        try {
            mConnection = connect(url, "HEAD");
            // Any status other than 200 fails the task with this message.
            if (mConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Exception("Server returned HTTP " + mConnection.getResponseCode() + " " + mConnection.getResponseMessage());
            // getContentLength yields -1 when the header is missing or unparsable; this callback
            // also runs on the worker thread.
            mListener.onHeaderSuccess(mId, url, mConnection.getContentLength(), getHeaderFields(mConnection));
        } catch (Exception e) {
            if (mListener != null)
                mListener.onFailed(mId, url, e.toString());
            return null;
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
        return null;
    }
}
