package com.king.hooks;

import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Connects and reads only headers and the status code, never a body. Returns 0 on success and 1 if
 * opening or connecting fails.
 */
public class HttpHeadTask extends HttpTask
{
    final String tag = "HttpHeadTask";

    HttpHeadTask(HttpTaskListener aListener)
    {
        mListener = aListener;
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
            mConnection.setRequestMethod("HEAD");
            mConnection.connect();
            // Sends the request and reads the status line and headers here, before the disconnect,
            // so onPostExecute finds them without going to the network.
            mConnection.getResponseCode();
        }
        catch (Exception e)
        {
            Log.d(tag, "Exception:" + e.toString());
            // The finally block still disconnects after this return.
            return 1L;
        }
        finally
        {
            if (mConnection != null)
            {
                mConnection.disconnect();
            }
        }
        return 0L;
    }

    /*
    Runs on the UI thread before doInBackground(Params...).
    */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /*
    Runs on the UI thread once doInBackground(Params...) returns (unless cancelled).
    aResult value returned by doInBackground(Params...).
    */
    @Override
    protected void onPostExecute(Long aResult)
    {
        super.onPostExecute(aResult);

        HttpResponse response = new HttpResponse();
        // On failure only HTTP_ERROR is set, and no status code or headers are recorded.
        if (aResult != 0L)
        {
            response.mResultCode = HTTP_ERROR;
        }
        else
        {
            // Download successful
            // Store headers
            HttpHeaders headers = new HttpHeaders();
            Map<String, List<String>> mapHeaders =
                    mConnection.getHeaderFields();
            // Repeated values of a header are joined by AddHeader. The null-keyed status line entry
            // is stored and later skipped by GetHeaders.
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
        Log.d(tag, "HttpHeadTask:onCancelled");
        super.onCancelled();
        // The listener receives OnCancel instead of OnResponse.
        mListener.OnCancel();
    }
}
