/*
 * Writes the plug-in's messages to the APMPluginOut log user.
 */
package com.adventnet.me.appmanager;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.nms.util.NmsLogMgr;

/**
 * The APM plug-in's log.
 */
public class APMPluginLogger {

    static {
        // This block runs before the field below because of textual order, so the log manager is
        // initialized before getLogUser runs.
        NmsLogMgr.init();
    }

    public static LogUser apmPluginOut = LogMgr.getLogUser("APMPluginOut");

    /**
     * critical logs at level 1 and debug at level 3.
     */
    public static void critical(String message) {
        apmPluginOut.log(message, 1);
    }

    public static void debug(String message) {
        apmPluginOut.log(message, 3);
    }

    public static void error(int logLevel, String message, Throwable exception) {
        apmPluginOut.log(message, logLevel);
        // The trace is logged at the same level, and only when an exception is given.
        if (exception != null) {
            apmPluginOut.logException(exception, logLevel);
        }
    }
}
