package com.adventnet.me.opmanager.server;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.nms.util.NmsLogMgr;

/**
 * The data collection log, with the same fallback as OpManagerLogger's server loggers.
 */
public class DataCollLogger
{
    static
    {
        NmsLogMgr.init();
    }

    public static LogUser dataCollOut = LogMgr.getLogUser("DataCollOut");

    static
    {
        if (dataCollOut == null)
        {
            dataCollOut = new DefaultLogUser(null, 3, null);
        }
    }
}
