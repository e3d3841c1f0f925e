/*
 * Issues an HTTP GET for the URL passed as the task's only parameter. On status 200 it reads the
 * whole body into memory and hands it to the listener. Any other status, or any thrown exception,
 * reaches onFailed as the exception's text. The connection is disconnected and cleared in finally,
 * and the task result is null in every case.
 */
package com.king.kvast.http;

import android.content.Context;

import java.net.HttpURLConnection;

public class HttpGetTask extends HttpTask {

    public HttpGetTask(Context context, HttpListener listener, int id) {
        super(context, listener, id);
    }

    @Override
    protected String doInBackground(String... params) {
        String url = params[0];
        try {
            mConnection = connect(url, "GET");
            if (mConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Exception("Server returned HTTP " + mConnection.getResponseCode() + " " + mConnection.getResponseMessage());
            // Called on the background worker thread, not the UI thread.
            mListener.onGetSuccess(mId, url, getResponseData(mConnection));
        } catch (Exception e) {
            if (mListener != null)
                mListener.onFailed(mId, url, e.toString());
            return null;
        } finally {
            // Runs on every exit, including a non-200 status.
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
        return null;
    }
}
