/*
 * Sends a request body by POST on a background thread and collects the reply for a listener.
 * doInBackground opens the connection, streams the request content, reads the whole response into
 * mResponseBuffer and returns 0 on success or 1 on any exception. onPostExecute then runs on the
 * UI thread and builds an HttpResponse from the stored connection's headers, body and status.
 * mConnection and mResponseBuffer carry state between the two phases, and a cancelled task reports
 * through onCancelled instead.
 */
package com.king.hooks;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class HttpPostTask extends HttpTask
{
    private final String tag = "HttpPostTask";
    private ByteArrayOutputStream mResponseBuffer;
    /**
     * Chunk size used both for writing the request body and for reading the response.
     */
    private int mBufferSize = 4092;

    HttpPostTask(HttpTaskListener aListener)
    {
        mListener = aListener;
    }

    @Override
    protected Long doInBackground(HttpRequest... aParams)
    {
        HttpRequest request = aParams[0];
        Log.d(tag, "doInBackground");
        long result = 0L;
        try
        {
            Log.d(tag, "URL:" + request.GetURL());
            OpenConnection(request);
            //Set options.
            mConnection.setDoOutput(true);
            mConnection.setRequestMethod("POST");
            // The declared length must match the number of bytes in GetContent; a mismatch makes
            // the write or close throw, which yields result 1.
            mConnection.setFixedLengthStreamingMode(request.GetContentLength());
            //Connect.
            mConnection.connect();
            //Write data
            ByteArrayInputStream inputStream = new ByteArrayInputStream(
                    request.GetContent());
            OutputStream outputStream = mConnection.getOutputStream();
            byte[] buffer = new byte[mBufferSize];
            int ret = 0;
            // A cancel ends the copy early; AsyncTask then calls onCancelled rather than
            // onPostExecute, so partial data is never reported.
            while (!isCancelled())
            {
                ret = inputStream.read(buffer);
                if (ret == -1)
                {
                    // Done reading.
                    break;
                }
                outputStream.write(buffer, 0, ret);
            }
            // Closing the output finishes the request body before getInputStream waits for the
            // response.
            outputStream.flush();
            outputStream.close();
            // Read the result.
            BufferedInputStream responseInputStream = 
            	new BufferedInputStream( mConnection.getInputStream() );
            mResponseBuffer = new ByteArrayOutputStream();
            while (!isCancelled())
            {
                ret = responseInputStream.read(buffer);
                if (ret == -1)
                {
                	// Done reading
                    break;
                }
                mResponseBuffer.write(buffer, 0, ret);
            }
        }
        catch (Exception e)
        {
            Log.d(tag, "Exception:" + e.toString());
            result = 1L;
        }
        finally
        {
            if (mConnection != null)
            {
                mConnection.disconnect();
            }
        }
        // 0 is returned even after a cancel, but AsyncTask does not deliver it to onPostExecute in
        // that case.
        return result;
    }

    /*
    Runs on the UI thread before doInBackground(Params...).
    */
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    /*
    Runs on the UI thread once doInBackground(Params...) returns (unless cancelled).
    aResult value returned by doInBackground(Params...).
    */
    @Override
    protected void onPostExecute(Long aResult)
    {
        Log.d(tag, "HttpPostTask:onPostExecute");
        super.onPostExecute(aResult);

        HttpResponse response = new HttpResponse();
        // On failure only HTTP_ERROR is set, with no status code, headers or content.
        if (aResult != 0L)
        {
            response.mResultCode = HTTP_ERROR;
        }
        else
        {
            // success.
            HttpHeaders headers = new HttpHeaders();
            // Runs after the disconnect in finally, and works because getInputStream had already
            // read the status line and headers.
            Map<String, List<String>> mapHeaders = mConnection.getHeaderFields();
            for (Map.Entry<String, List<String>> e : mapHeaders.entrySet())
            {
                if (e.getValue().size() > 1)
                {
                    Log.d(tag, "Warning: Found http header with more than 1 value.");
                }
                for (String value : e.getValue())
                    headers.AddHeader(e.getKey(), value);
            }
            try
            {
                response.SetHeaders(headers);
                // On the success path the buffer is never null, because it is created before the
                // read loop and any earlier failure gives result 1.
                response.SetContent(mResponseBuffer.toByteArray());
                response.SetStatusCode(mConnection.getResponseCode());

                response.
                        SetResultCode(GetResultCode(mConnection.getResponseCode()));
            }
            catch (Exception e)
            {
                Log.d(tag, "Error:" + e.toString());
            }
        }
        // The listener always gets a response here, even when reading the status throws and the
        // result code is left unset.
        mListener.OnResponse(response);
    }

    /*
    Runs on the UI thread after cancel(boolean) is invoked and
    doInBackground(java.lang.Object[]) has finished.
    */
    @Override
    protected void onCancelled()
    {
        Log.d(tag, "HttpPostTask:onCancelled");
        super.onCancelled();
        // Replaces OnResponse for a cancelled task; the listener gets one or the other.
        mListener.OnCancel();
    }
}
