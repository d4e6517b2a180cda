/*
 * Exposes the DataCollOut log user; the static block runs before the field by textual order, so
 * the log manager is initialized first.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.nms.util.NmsLogMgr;

/**
 * The data collection log.
 */
public class DataCollLogger
{
    static
    {
        NmsLogMgr.init();
    }

    public static LogUser dataCollOut = LogMgr.getLogUser("DataCollOut");
}
