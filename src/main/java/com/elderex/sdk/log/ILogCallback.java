package com.elderex.sdk.log;

import java.util.ArrayList;

/**
 * Hears the log items that CollectLogData read from a log file.
 */
public interface ILogCallback {
    void onLogItemsRead(ArrayList<LogItem> list);
}
