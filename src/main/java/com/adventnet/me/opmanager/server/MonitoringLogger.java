/*
 * Writes monitoring messages to the MonitoringOut log user, after a static block that initializes
 * the log manager before the field is fetched.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.nms.util.NmsLogMgr;

/**
 * The monitoring log.
 */
public class MonitoringLogger
{
    static
    {
        NmsLogMgr.init();
    }

    public static LogUser monitoringOut = LogMgr.getLogUser("MonitoringOut");

    /**
     * A null message throws NullPointerException at toString.
     */
    public static void printLog(int logLevel, Object message)
    {
        monitoringOut.log(message.toString(), logLevel);
    }

    public static void printErr(int logLevel, Object message, Throwable exception)
    {
        monitoringOut.log(message.toString(), logLevel);
        // The trace is logged only when an exception is given, at the same level as the message.
        if (exception != null)
        {
            monitoringOut.logException(exception, logLevel);
        }
    }
}
