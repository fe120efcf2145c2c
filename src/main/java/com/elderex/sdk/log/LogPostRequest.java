package com.elderex.sdk.log;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.elderex.sdk.obfuscated.LogUploadPayload;
import com.elderex.sdk.obfuscated.Logger;
import com.elderex.sdk.util.Network;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class LogPostRequest {

    // Class name tag
    public static final String TAG = LogPostRequest.class.getSimpleName();
    private String namespace;
    private String baseServerUrl;
    private Network network;

    // Number of minutes between uploads to the server
    private Integer eventLogPeriod = 20;

    // Serving request queue from RequestQueue
    private RequestQueue requestQueue;

    // Upload blocker
    boolean uploadInProgress = false;

    // Upload loop timer and its task
    private Timer timer;
    private TimerTask loopTask;
    private Context loopContext;

    // Singleton instance
    public static LogPostRequest instance = null;

    private LogPostRequest() {
    }

    /**
     *  Get singleton instance of the LogPostRequest class
     * @return LogPostRequest instance
     */
    public static synchronized LogPostRequest getInstance() {
        if (instance == null) {
            synchronized(LogPostRequest.class) {
                if (instance == null) {
                    instance = new LogPostRequest();
                }
            }
        }
        return instance;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setBaseServerUrl(String baseServerUrl) {
        this.baseServerUrl = baseServerUrl;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    /**
     * Set log upload period
     */
    public void setEventLogPeriod(Integer minutes) {
        this.eventLogPeriod = minutes;
        // A running loop is started again so that the new period applies.
        if (timer != null) {
            startLoop(loopContext);
        }
    }


    /**
     * Perform log batch upload
     */
    final class UploadTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private String url;
        private String udid = "";
        private WeakReference<LogPostRequest> requestRef;

        int attempts = 0;

        public UploadTask(Context context, String url, WeakReference<LogPostRequest> requestRef) {
            super();
            this.context = context;
            this.url = url;
            this.requestRef = requestRef;
        }

        /**
         *  Upload next log batch
         */
        final void uploadNextBatch() {
            List<LogItem> logItems;
            LogUploadPayload logUploadBatch;

            // Check if backup of failed batch exists.
            if (CollectLogData.hasLastBatch(context)) {
                // Restore backup
                logItems = CollectLogData.loadLastBatch(context);
                // A backup without items (its write failed) is dropped and the log file is read.
                if (logItems.size() == 0 && CollectLogData.deleteLastBatch(context)) {
                    uploadNextBatch();
                    return;
                }
                // Construct server payload
                logUploadBatch = buildPayload(logItems);
                attempts++;
                sendBatch(logUploadBatch);
                return;

            // There isn't backup of the failed batch.
            } else  {
                // Get next batch from the persistent file
                final List<LogItem> batch = new ArrayList<LogItem>();
                CollectLogData.readOrAppendLogs(context, batch::addAll, null, null);
                logItems = batch;
                // An empty log file ends the upload chain. Only this path, the retry limit and a
                // task rejected in stopLoop clear uploadInProgress.
                if (logItems.size() == 0) {
                    uploadInProgress = false;
                    return;
                }

                // Backup batch
                CollectLogData.saveLastBatch(context, logItems.toArray(new LogItem[logItems.size()]));
                // Construct server payload
                logUploadBatch = buildPayload(logItems);
                attempts++;
                sendBatch(logUploadBatch);
                return;

            }
        }

        private void sendBatch(LogUploadPayload logUploadBatch) {
            String json = new Gson().toJson(logUploadBatch);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                Logger.info(TAG, "Problem while parsing log item JSON string", e);
            }

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, successListener, errorListener);
            jsObjRequest.setShouldCache(true);
            LogPostRequest logPostRequest = requestRef.get();
            // Serving request queue from RequestQueue
            if (logPostRequest.requestQueue == null)
                logPostRequest.requestQueue = Volley.newRequestQueue(context);
            // RequestQueue class helps to manage the request queue
            // by providing methods to add and cancel a request from the queue.
            logPostRequest.requestQueue.add(jsObjRequest);
        }

        /**
         * Get response listener for a log batch upload http request.
         */
        private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response) {
                // The backup is released only after the server accepts the batch. The next batch
                // then starts from this callback, so only one request is in flight at a time.
                CollectLogData.deleteLastBatch(context);
                uploadNextBatch();
            }
        };

        private Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every send made by this task counts, first sends of later batches included, and
                // the count is never reset. Once five are made, a failure ends retrying, clears the
                // blocker and keeps the backup, so the next uploadLogs resends that batch before
                // reading the log file.
                if (attempts >= 5) {
                    uploadInProgress = false;
                    return;
                }
                List<LogItem> logItems = CollectLogData.loadLastBatch(context);
                LogUploadPayload logUploadBatch = buildPayload(logItems);
                attempts++;
                sendBatch(logUploadBatch);
                return;
            }
        };

        private LogUploadPayload buildPayload(final List<LogItem> logItems) {
            LogItem[] logItemsToUpload = null;
            LogUploadPayload uploadBatch = null;
            if (logItems.size() > 0) {
                ArrayList<LogItem> tempItems = new ArrayList<>();
                for (LogItem item : logItems) {
                    // Items are copied with only data and date. The udid is sent once per batch,
                    // taken from the first item, so all items of a batch are treated as sharing
                    // it. An empty list yields a null batch.
                    tempItems.add(new LogItem(item.getData(), item.getDate()));
                }
                udid = logItems.get(0).getUdid();
                logItemsToUpload = tempItems.toArray(new LogItem[tempItems.size()]);
                uploadBatch = new LogUploadPayload(udid, logItemsToUpload);
            }
            return uploadBatch;
        }

        /**
         * Upload the pending log batches in the background
         */
        @Override
        protected Void doInBackground(Void... params) {
            uploadNextBatch();
            return null;
        }
    }

    /**
     * Upload all detected log items
     */
    public synchronized void uploadLogs(Context context) {
        // setNamespace, setNetwork and setBaseServerUrl must be called before any upload. An empty
        // namespace disables uploading.
        if (namespace.isEmpty()) {
            return;
        }

        if (!network.networkConnectionIsAvailable() || uploadInProgress) {
            return;
        }
        // This is set inside a synchronized method, so concurrent timer and stopLoop calls start
        // at most one upload task.
        uploadInProgress = true;

        // Only the first batch runs in the background. Later batches are started from Volley's
        // response callbacks.
        new UploadTask(context, baseServerUrl, new WeakReference<>(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // Start upload task
    }

    /**
     * Start loop for uploading logged data
     * @param context Context to read from
     */
    public void startLoop(final Context context) {
        loopContext = context;
        // A running loop is cancelled first, so that only one loop uploads.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        loopTask = new TimerTask() {
            @Override
            public void run() {
                uploadLogs(context);
            }
        };
        // The period is in minutes, converted to milliseconds, so the default of 20 gives
        // 1,200,000 ms. The first upload runs immediately.
        timer.schedule(loopTask, 0, 60000 * eventLogPeriod);
    }

    /**
     * Cancel Log loop and try to send any remaining logs to the server
     */
    public void stopLoop(Context context) {
        // startLoop must have run first. One last upload is attempted, and a rejection by the
        // executor is caught.
        timer.cancel();
        loopTask.cancel();
        try {
            uploadLogs(context);
        } catch (RejectedExecutionException e) {
            // No task runs, so the blocker that uploadLogs set is cleared for later uploads.
            uploadInProgress = false;
            Logger.info(TAG, "Problem while stopping the loop", e);
        }
    }



}
