package com.king.hooks;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

/**
 * GET request that buffers the whole body in memory and reports progress after each read.
 * doInBackground returns 0 for success and 1 for failure.
 */
public class HttpGetTask extends HttpTask
{
    /**
     * Read chunk size in bytes.
     */
    int mBufferSize = 4092;
    final String tag = "HttpGetTask";

    ByteArrayOutputStream mResponseBuffer;

    HttpGetTask(HttpTaskListener aListener)
    {
        mListener = aListener;
        mResponseBuffer = null;
    }

    @Override
    protected Long doInBackground(HttpRequest... aParams)
    {
        HttpRequest request = aParams[0];
        Log.d(tag, "doInBackground");
        try
        {
            Log.d(tag, "URL:" + request.GetURL());
            OpenConnection(request);
            mConnection.connect();
            // Read the result.
            BufferedInputStream inputStream = new BufferedInputStream(
                    mConnection.getInputStream());
            mResponseBuffer = new ByteArrayOutputStream();

            // This is -1 when the server sends no length, so the progress total can be -1.
            int totalBytes = mConnection.getContentLength();
            int total = 0;
            int ret = 0;
            byte[] buffer = new byte[mBufferSize];
            // Cancelling ends the loop with result 0. AsyncTask then runs onCancelled instead of
            // onPostExecute.
            while (!isCancelled())
            {
                ret = inputStream.read(buffer);
                if (ret ==  -1)
                {
                    // End of stream means the whole body has been read.
                    return 0L;
                }
                Log.d(tag, "Read" +
                      Integer.toString(ret)+ "bytes");

                total += ret;
                mResponseBuffer.write(buffer, 0, ret);
                // Update progress
                publishProgress(total, totalBytes);
            }
            return 0L;
        }
        catch (Exception e)
        {
            Log.d(tag, "Exception:" + e.toString());
        }
        finally
        {
            if (mConnection != null)
            {
                mConnection.disconnect();
            }
        }
        // Didn't succeed
        return 1L;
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
        Log.d(tag, "HttpGetTask:onPostExecute");
        super.onPostExecute(aResult);
        HttpResponse response = new HttpResponse();
        // On failure the status code is read where possible, and errors from that read are
        // ignored. The result code is always HTTP_ERROR.
        if (aResult != 0L)
        {
            try
            {
                response.mResultCode = HTTP_ERROR;
                response.SetStatusCode(mConnection.getResponseCode());
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            // Download successful
            // Store headers
            HttpHeaders headers = new HttpHeaders();
            Map<String, List<String>> mapHeaders = mConnection.getHeaderFields();
            // Repeated values of a header are joined by AddHeader. The null-keyed status line entry
            // is stored too, and GetHeaders skips it.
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
                response.SetContent(
                        mResponseBuffer != null ? mResponseBuffer.toByteArray() : null);
                response.SetStatusCode(mConnection.getResponseCode());

                response.
                        SetResultCode(GetResultCode(mConnection.getResponseCode()));
            }
            catch (Exception e)
            {
                Log.d(tag, "Error:" + e.toString());
            }
        }
        mListener.OnResponse(response);
    }

    /*
    Runs on the UI thread after cancel(boolean) is invoked and
    doInBackground(java.lang.Object[]) has finished.
    */
    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        mListener.OnCancel();
    }

    /*
    Runs on the UI thread after publishProgress(Progress...) is invoked.
    aProgress The values indicating progress.
    */
    @Override
    protected void onProgressUpdate(Integer... aProgress)
    {
        Log.d(tag, "HttpGetTask:onCancelled");
        super.onProgressUpdate(aProgress);
        // Sends a full copy of everything received so far on every update, so the cost grows with
        // the body size.
        if (!isCancelled())
        {
            mListener.OnProgress(aProgress[0], aProgress[1], mResponseBuffer.toByteArray());
        }
    }
}
