/*
 * Stores log items as one JSON object per line in app-private files and reads them back in
 * batches. Appends go through readOrAppendLogs without a callback, either to logItems.json (addLog
 * and addLogs, each on a new thread) or to lastBatch.json (saveLastBatch, on the caller's thread).
 * A read with a callback parses up to 100 non-blank lines of logItems.json, copies the remaining
 * lines into tempLogItems.json, renames that file over the log file and passes the parsed items to
 * the callback. Reads and appends through readOrAppendLogs serialize on the class lock.
 * lastBatch.json has its own save, check, load and delete methods.
 */
package com.elderex.sdk.log;

import android.content.Context;

import com.elderex.sdk.obfuscated.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CollectLogData {

    /**
     * Created lazily by getInstance; the static methods only make sure it exists before they do
     * their file work.
     */
    private static CollectLogData instance;
    /**
     * Resolved under ctx.getFilesDir(); each non-blank line holds one item serialized by
     * LogItem.toJSONString.
     */
    private static String logItemsFileName = "logItems.json";
    /**
     * Holds the lines beyond the first 100 during a read, then replaces logItems.json through a
     * rename.
     */
    private static String tempLogItemsFileName = "tempLogItems.json";
    private static String lastBatchFileName = "lastBatch.json";

    /**
     * Lazily creates the single instance; the method is synchronized on the class, so concurrent
     * first calls build only one.
     */
    public synchronized static CollectLogData getInstance() {
        if (instance == null) {
            synchronized (CollectLogData.class) {
                if (instance == null) {
                    instance = new CollectLogData();
                }
            }
        }
        return instance;
    }

    // With a callback: hands up to 100 stored log items to it and keeps the remaining lines for later.
    // Without a callback: appends the given items to the given file.
    static synchronized void readOrAppendLogs (Context ctx, ILogCallback completion, LogItem[] logItems, String fileName){
        // Read branch; logItems and fileName are ignored here, and the log file name is fixed.
        if(completion != null) {
            InputStream inputStream = null;
            File logFile = null;
            PrintWriter tempWriter = null;
            File tempFile = null;
            BufferedReader reader = null;
            // Stays true unless at least one line past the first 100 is copied, and it decides
            // whether the temp file replaces the log file or is thrown away.
            boolean deleteFile = true;
            ArrayList<LogItem> logList = new ArrayList<LogItem>();
            try {
                logFile = new File(ctx.getFilesDir(), logItemsFileName);
                tempFile = new File(ctx.getFilesDir(), tempLogItemsFileName);
                // The temp writer is opened before the log file, so a missing log file still
                // leaves a writer to close. The FileNotFoundException is swallowed, the finally
                // block deletes the empty temp file, and the callback gets an empty list.
                tempWriter = new PrintWriter(new FileWriter(tempFile));
                inputStream = new BufferedInputStream( new FileInputStream(logFile));
                reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
                int size = 0;
                String line;
                while((line = reader.readLine()) != null){
                    // size counts only lines longer than one character, including ones that parse
                    // to null, so blank separator lines neither use up the 100 slots nor get
                    // carried over. Example: 250 non-blank lines give 100 parse attempts and 150
                    // lines copied to the temp file.
                    if(size < 100){
                        if(line.toCharArray().length > 1) {
                            LogItem log;
                            if ((log = LogItem.createFromJsonString(line)) != null) {
                                logList.add(log);
                            }
                            size ++;
                        }
                    } else {
                        if(line.toCharArray().length > 1) {
                            // println adds its own line end after the appended '\n', so each
                            // copied line is followed by a blank line, which the length check
                            // skips on the next read.
                            tempWriter.println(line + '\n');
                            tempWriter.flush();
                            deleteFile = false;
                        }
                    }
                }
            } catch (FileNotFoundException e) {}
            catch(IOException e){}
            finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {}
                // Closed before checkError, so an error raised by the final flush or close still
                // counts as a failed write below.
                if(tempWriter != null) {tempWriter.close();}
                // Once the log file is named, it is deleted, so the items read here leave storage
                // even if the callback does nothing with them. Leftover lines survive only through
                // the rename. A failed write of the temp file (full storage) keeps the log file
                // whole instead, and nothing is handed on.
                if(tempWriter != null && tempWriter.checkError()){
                    logList.clear();
                    if(tempFile != null){tempFile.delete();}
                }else if(logFile != null){
                    logFile.delete();
                    if(tempFile != null && !deleteFile){
                        tempFile.renameTo(logFile);
                    }else if(tempFile != null){
                        tempFile.delete();
                    }
                }
            }
            // Runs on the calling thread while the class lock is still held, so appends from
            // addLog threads wait until the callback returns.
            completion.onLogItemsRead(logList);
        } else {
            // Append branch; no file is read and nothing is handed back.
            writeLogItems(ctx, logItems, fileName);
        }
    }

    /**
     * Appends each item as one JSON line to fileName in the app's private storage and creates the
     * file if needed.
     */
    private synchronized static void writeLogItems(Context ctx, LogItem[] logItems, String fileName) {
        FileOutputStream outputStream = null;
        try {
            outputStream = ctx.openFileOutput(fileName, Context.MODE_APPEND);
            // Writes a newline (byte 10) first when logItems.json already has content, so the new
            // items start on a fresh line; any extra blank line this makes is skipped by the
            // length check when reading.
            if (!isLogFileEmpty(ctx)){
                outputStream.write(10);
            }
            for(int i = 0; i < logItems.length; i++){
                // getBytes uses the platform default charset, which on Android is UTF-8 and
                // matches the UTF-8 readers.
                outputStream.write(logItems[i].toJSONString().getBytes());
                outputStream.write(10);
            }
            outputStream.close();
        } catch (IOException e) {
            // Only IOException is logged; the items of the failed call are not kept.
            Logger.e("CollectLogData", "Couldn't write log items to " + fileName, e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {}
        }
    }

    private synchronized static void saveLogItem(Context ctx, LogItem logItem) {
        LogItem[] logItemsTab = new LogItem[1];
        logItemsTab[0] = logItem;
        readOrAppendLogs(ctx, null, logItemsTab, logItemsFileName);
    }

    private synchronized static void saveLogItems(Context ctx, LogItem[] logItems) {
        readOrAppendLogs(ctx, null, logItems, logItemsFileName);
    }

    private CollectLogData (){}

    /**
     * A null item is ignored. Each call starts its own thread, so the order in which separate
     * calls reach the file depends on which thread gets the class lock first.
     */
    public static void addLog(final Context ctx, final LogItem log) {
        if(log == null){return;}
        if(instance == null){
            instance = getInstance();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveLogItem(ctx, log);
            }
        }).start();
    }

    /**
     * Like addLog, but the whole array is written in one locked call, so its items stay together
     * and in order.
     */
    public static void addLogs(final Context ctx, final LogItem[] logs) {
        if(instance == null){
            instance = getInstance();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveLogItems(ctx, logs);
            }
        }).start();
    }

    /**
     * Appends to lastBatch.json on the caller's thread instead of replacing it, so repeated calls
     * before deleteLastBatch add up.
     */
    static void saveLastBatch (final Context ctx, final LogItem logs[]){
        if(instance == null){
            instance = getInstance();
        }
        readOrAppendLogs(ctx, null, logs, lastBatchFileName);
    }

    /**
     * Returns false when the file does not exist or cannot be removed.
     */
    static boolean deleteLastBatch (Context ctx){
        if(instance == null){
            instance = getInstance();
        }
        File file = new File(ctx.getFilesDir(), lastBatchFileName);
        return file.delete();
    }

    /**
     * Checks only that the file exists; an empty lastBatch.json still counts as a saved batch.
     */
    static boolean hasLastBatch(Context ctx){
        if(instance == null){
            instance = getInstance();
        }
        File file = new File(ctx.getFilesDir(), lastBatchFileName);
        if(file.exists()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Parses every line of lastBatch.json and leaves the file in place. A line that is blank,
     * parses to null or throws while parsing is skipped, and a missing or unreadable file yields
     * an empty or partial list.
     */
    static ArrayList<LogItem> loadLastBatch(Context ctx){
        if(instance == null){
            instance = getInstance();
        }
        InputStream inputStream = null;
        BufferedReader reader = null;
        ArrayList<LogItem> logList = new ArrayList<LogItem>();
        File file = new File(ctx.getFilesDir(), lastBatchFileName);
        try {
            inputStream = new BufferedInputStream( new FileInputStream(file));
            reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
            String line;
            while((line = reader.readLine()) != null){
                LogItem log = null;
                try {
                    log = LogItem.createFromJsonString(line);
                } catch (Exception e){ }
                if(log != null){
                    logList.add(log);
                }
            }
        } catch (FileNotFoundException e) {}
        catch(UnsupportedEncodingException e){}
        catch(IOException e){}
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {}
        }
        return logList;
    }

    /**
     * True when logItems.json is missing, cannot be read, or has no first line (zero length); a
     * file that starts with a blank line counts as not empty.
     */
    private static boolean isLogFileEmpty(Context ctx){
        if(instance == null){
            instance = getInstance();
        }
        BufferedReader reader = null;
        boolean isEmpty = false;
        try {
            File file = new File(ctx.getFilesDir(), logItemsFileName);
            reader = new BufferedReader(new FileReader(file));
            if (reader.readLine() == null) {
                isEmpty = true;
            }
        } catch (FileNotFoundException e){
            isEmpty = true;
        } catch (IOException e) {
            isEmpty = true;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {}
        }
        return isEmpty;
    }
}
