/*
 * Reads an endpoint URL from the application's manifest meta-data, POSTs a gzip-compressed JSON
 * crash report to it on an AsyncTask, and reports back through TaskCallback. dispatchReport checks
 * the host and starts the task. On HTTP 200, doInBackground stores the reply in mEndpointResponse,
 * and onPostExecute then checks it on the UI thread with validateEndpointResponse. The callback
 * fires only when that reply parses as JSON without an "error" key, and its flag then comes from a
 * second boolean meta-data entry. Both meta-data reads need ActivityHelper to hold a current
 * activity.
 */
package com.king.core;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Patterns;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Dispatch a crash report to an Endpoint
 */
class CrashReportDispatcher {

    /**
     * Manifest meta-data key whose string value is the full endpoint URL that receives the POST.
     */
    private static final String hostMeta = "FFCrashSenderHost";
    /**
     * Manifest meta-data key read as a boolean once the endpoint accepted the report; it becomes
     * the callback's flag.
     */
    private static final String removeReportMeta = "FFCrashSenderDeleteReport";

    /**
     * A top-level key of this name in the endpoint's JSON reply marks the upload as rejected.
     */
    private static final String errorKeyName = "error";

    private static final String TAG = CrashReportDispatcher.class.getSimpleName();

    /**
     * Define the callback to apply an action once the task are completed
     */
    interface TaskCallback {
        /**
         * Called only after a successful upload whose reply carried no error; the flag tells the
         * caller whether to delete the stored report.
         */
        public void didCompleteTask(final boolean shouldRemoveFileAfterTransition);
    }

    // Store the instance for the callback
    private TaskCallback mCallback;

    /**
     * Written by doInBackground on the worker thread and read by onPostExecute afterwards; it
     * holds the raw reply body, one newline per line read.
     */
    private String mEndpointResponse;

    /**
     * Returns true only for a non-empty reply that parses as a JSON object without an "error" key.
     * Any parse failure is swallowed and yields false. A reply like
     * {"error":{"code":5,"message":"x"}} logs "code = 5 - message = x" and returns false.
     */
    private boolean validateEndpointResponse(final String endpointResponse) {
        boolean endpointResult = false;
        if (!endpointResponse.isEmpty()) {
            try {
                final JSONObject responseObject = new JSONObject(endpointResponse);
                if (responseObject != null) {
                    // Check now if the endpoint returned an error
                    endpointResult = !responseObject.has(errorKeyName);
                    if (!endpointResult) {
                        final JSONObject errorObject = responseObject.getJSONObject(errorKeyName);
                        if (errorObject != null) {
                            String errorMessage = "code = " + errorObject.getInt("code") + " - message = " + errorObject.getString("message");
                            Logging.logWarning(TAG, errorMessage);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return endpointResult;
    }

    /***
     * Initialize the Dispatch for the crash reporting
     * @param taskCallback {@link TaskCallback}
     */
    CrashReportDispatcher(final TaskCallback taskCallback) {
        super();
        mCallback = taskCallback;
    }

    /**
     * Initialize transition of the report in background. The transfer runs in a background task
     * because the network APIs cannot be used from the UI thread.
     * @param reportData
     */
    void dispatchReport(final String reportData) {
        try {
            // A missing activity or a null metaData bundle surfaces as a NullPointerException,
            // which the second catch logs so no report is sent.
            final PackageManager pm = ActivityHelper.getInstance().getActivity().getPackageManager();
            final ApplicationInfo ai = pm.getApplicationInfo(ActivityHelper.getInstance().getActivity().getPackageName(), PackageManager.GET_META_DATA);
            final String hostUrl = ai.metaData.getString(hostMeta);
            if (!TextUtils.isEmpty(hostUrl)) {
                // The URL is lower-cased only for the pattern check; the original string is what
                // gets passed to the task.
                if (Patterns.WEB_URL.matcher(hostUrl.toLowerCase()).matches()) {
                    // Argument order matters: doInBackground reads the URL as args[0] and the
                    // payload as args[1].
                    new AsyncTaskRunner().execute(hostUrl, reportData);
                } else {
                    Logging.logError(TAG, "Failed to process " + hostMeta + " meta-data, invalid format " + hostUrl);
                }
            } else {
                Logging.logError(TAG, "Failed to load " + hostMeta + " meta-data, no endpoint defined, crash report won't be sent");
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Logging.logError(TAG, "Failed to load " + hostMeta + " meta-data, NameNotFound: " + e.getMessage());
        } catch (final NullPointerException e) {
            Logging.logError(TAG, "Failed to load " + hostMeta + " meta-data, NullPointer: " + e.getMessage());
        }
    }

    /**
     * A simple task to send the request to Server using an Async Task
     */
    private class AsyncTaskRunner extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(final String... args) {
            final String urlString = args[0];
            final String dataPayload = args[1];
            // 1 means failure and 0 means an HTTP 200 reply was read; onPostExecute acts only on
            // 0.
            Integer result = 1;

            // An empty URL or payload skips the request entirely and returns the failure code.
            if (!TextUtils.isEmpty(urlString) && !TextUtils.isEmpty(dataPayload)) {
                HttpURLConnection connection = null;
                try {
                    final URL url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    // For https URLs a fresh TLS context with the default key and trust managers
                    // replaces the socket factory.
                    if (connection instanceof HttpsURLConnection) {
                        final SSLContext context = SSLContext.getInstance("TLS");
                        context.init(null, null, new SecureRandom());
                        final HttpsURLConnection secured = (HttpsURLConnection) connection;
                        secured.setSSLSocketFactory(context.getSocketFactory());
                    }
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    connection.setRequestProperty("Content-Encoding", "gzip");

                    // The Content-Encoding header above promises gzip, so the UTF-8 JSON bytes are
                    // compressed as they are written.
                    final GZIPOutputStream os = new GZIPOutputStream(connection.getOutputStream());
                    os.write(dataPayload.getBytes(Charset.forName("UTF8")));
                    // close() writes the gzip trailer, releases the compressor and closes the
                    // connection stream, and must run before getResponseCode() so the server
                    // receives a complete body.
                    os.close();

                    // Only exactly 200 counts as success; any other code, including other 2xx
                    // codes, leaves result at 1 and mEndpointResponse unset.
                    final int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        final BufferedReader br = new BufferedReader(
                                new InputStreamReader(connection.getInputStream()));
                        final StringBuilder sb = new StringBuilder();
                        String output;
                        while ((output = br.readLine()) != null) {
                            sb.append(output).append("\n");
                        }
                        br.close();
                        mEndpointResponse = sb.toString();
                        result = 0;
                    }
                } catch (final MalformedURLException e) {
                    Logging.logInfo(TAG, "Malformed URL " + urlString + " - " + e.getMessage());
                } catch (final Exception e) {
                    Logging.logInfo(TAG, "Cannot connect to the endpoint " + urlString + " - " + e.getMessage());
                } finally {
                    // The connection is released on every path, including after a thrown
                    // exception, and a failure while releasing it is only logged.
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            Logging.logInfo(TAG, "Failed to close connection - " + e.getMessage());
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // mEndpointResponse is only set when result is 0, so checking result first keeps
            // validateEndpointResponse from seeing a null reply.
            if (mCallback != null && result == 0) {
                boolean deleteReport = validateEndpointResponse(mEndpointResponse);
                if (deleteReport) {
                    try {
                        final PackageManager pm = ActivityHelper.getInstance().getActivity().getPackageManager();
                        final ApplicationInfo ai = pm.getApplicationInfo(ActivityHelper.getInstance().getActivity().getPackageName(), PackageManager.GET_META_DATA);
                        // If the key is absent, Bundle.getBoolean returns false. If the meta-data
                        // read throws instead, deleteReport keeps the true it got from validation,
                        // and the callback still receives true.
                        deleteReport = ai.metaData.getBoolean(removeReportMeta);
                    } catch (final PackageManager.NameNotFoundException e) {
                        Logging.logError(TAG, "Failed to load " + removeReportMeta + " meta-data, NameNotFound: " + e.getMessage());
                    } catch (final NullPointerException e) {
                        Logging.logError(TAG, "Failed to load " + removeReportMeta + " meta-data, NullPointer: " + e.getMessage());
                    }
                    // This call sits inside the success branch, so a rejected or unparseable reply
                    // never reaches the callback.
                    mCallback.didCompleteTask(deleteReport);
                }
            }
        }
    }
}
