/*
 * Shared base for the one-shot GET and HEAD tasks: it holds the listener, the request id and the
 * connection field that the subclasses set in doInBackground, and it opens connections, reads
 * bodies and flattens headers. A partial wake lock is acquired on the UI thread in onPreExecute
 * and released in onPostExecute, which onCancelled also routes to.
 */
package com.king.kvast.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base for one-shot requests: the URL is the single parameter, and the listener hears success or
 * failure (the String result stays null).
 */
public abstract class HttpTask extends AsyncTask<String, Integer, String> {
    public interface HttpListener {
        void onFailed(int id, String url, String reason);
        void onGetSuccess(int id, String url, byte[] data);
        void onHeaderSuccess(int id, String url, int size, List<String> headers);
    }

    /**
     * Written and cleared by the subclass doInBackground; each task uses it for a single request.
     */
    protected HttpURLConnection mConnection = null;
    private final Context mContext;
    protected final HttpListener mListener;
    protected final int mId;

    private PowerManager.WakeLock mWakeLock;
    private final int mBufferSize;

    public HttpTask(Context context, HttpListener listener, int id) {
        mContext = context;
        mListener = listener;
        mId = id;
        mBufferSize = 4096;
    }

    /**
     * Cancellation is checked after each read, so cancel() takes effect only once a read returns.
     * The thrown exception propagates to the subclass catch and becomes onFailed.
     */
    private void copyStream(InputStream source, OutputStream target) throws Exception {
        byte[] buffer = new byte[mBufferSize];
        while (true) {
            int length = source.read(buffer);
            if (length == -1)
                break;
            if (isCancelled())
                throw new Exception("Cancelled");
            if (length > 0)
                target.write(buffer, 0, length);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Without the power service no wake lock is taken, and the null check in onPostExecute
        // then skips the release.
        if (pm == null)
            return;
        // A partial wake lock keeps the CPU running while the request is in flight; onPostExecute
        // or onCancelled releases it.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        if (mWakeLock != null)
            mWakeLock.acquire();
    }

    @Override
    protected void onPostExecute(String result) {
        if (mWakeLock != null)
            mWakeLock.release();
    }

    @Override
    protected void onCancelled(String result) {
        // A cancelled task gets this instead of onPostExecute.
        onPostExecute(result);
    }

    HttpURLConnection connect(String url, String method) throws IOException {
        URL location = new URL(url);
        // A URL whose connection is not an HttpURLConnection makes this cast throw, which the
        // subclass catch reports as a failure.
        HttpURLConnection connection = (HttpURLConnection) location.openConnection();
        connection.setRequestMethod(method);
        // Setting Accept-Encoding explicitly stops HttpURLConnection from requesting gzip on its
        // own. Otherwise it would unzip transparently and drop the Content-Length that
        // HttpHeadTask reports.
        connection.setRequestProperty("Accept-Encoding", "");
        connection.connect();
        return connection;
    }

    byte[] getResponseData(HttpURLConnection connection) throws Exception {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return out.toByteArray();
    }

    List<String> getHeaderFields(HttpURLConnection connection) {
        List<String> headers = new ArrayList<String>();

        // HttpURLConnection lists the status line under a null key, which is skipped. Each other
        // header adds its name, then only its first value, in the map's iteration order. For
        // example, Content-Type [text/html] and Set-Cookie [a, b] give [Content-Type, text/html,
        // Set-Cookie, a].
        for (Map.Entry<String, List<String>> item : connection.getHeaderFields().entrySet()) {
            if (item.getKey() == null)
                continue;

            headers.add(item.getKey());
            headers.add(item.getValue().get(0));
        }

        return headers;
    }
}
