package com.elderex.sdk.obfuscated;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appends events to the dump file asynchronously
 */
public final class DumpFileTask extends AsyncTask<JSONObject, Void, Void> {

    /**
     * Puts some data into dump file
     *
     * @param data JSONObject with data
     *
     * @return Void
     */
    private Void appendToDumpFile(JSONObject... data) {
        // Only the first argument is used. Any further objects are ignored.
        JSONObject event = data[0];
        // Each task reads the whole file, appends one event and rewrites the file.
        JSONObject allActivity = readDumpFile();
        JSONArray activityArray = null;

        // parse all events
        if (allActivity != null) {
            try {
                // A file without the array key starts a fresh array, and its other content is
                // dropped on rewrite.
                activityArray = allActivity.getJSONArray("elderex_sdk_events");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("UpdateDumpFileTask", "dump file json object is empty, creating a new json array object");
                activityArray = new JSONArray();
            }

        } else {
            // A missing or unparseable file also starts a fresh array, so earlier events are lost
            // on rewrite.
            activityArray = new JSONArray();
        }

        activityArray.put(event);

        JSONObject json = null;
        try {
            json = new JSONObject().put("elderex_sdk_events", activityArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // store all events
        if (json != null) {
            writeDumpFile(json);
        } else {
            Log.e("UpdateDumpFileTask", "Dump file write to file error!");
        }

        return null;
    }

    /**
     * Reads data from the dump file
     *
     * @return parsed JSON object with data, or null on failure
     */
    private static JSONObject readDumpFile() {
        // Same path as writeDumpFile, in the external storage root.
        File file = new File(Environment.getExternalStorageDirectory(), "ElderexSDKActivityDumpFile.json");
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops line breaks. JSON still parses because they can only be whitespace
            // between tokens.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            return new JSONObject(sb.toString());
        } catch (JSONException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Writes all data to the dump file
     *
     * @param json JSON object with data
     */
    private synchronized void writeDumpFile(JSONObject json) {
        File file = new File(Environment.getExternalStorageDirectory(), "ElderexSDKActivityDumpFile.json");
        // The whole file is replaced on every write, once the new content is written in full
        // beside it; a failed write leaves the old file.
        File temp = new File(file.getPath() + ".tmp");

        FileWriter writer = null;
        try {
            writer = new FileWriter(temp);
            writer.write(json.toString());
            writer.close();
            writer = null;
            file.delete();
            temp.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected final Void doInBackground(JSONObject... params) {
        return appendToDumpFile(params);
    }

    @Override
    protected final void onPostExecute(Void dummy) {
        // nothing
    }
}
