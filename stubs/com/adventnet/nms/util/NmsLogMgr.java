// Stand-in for the host framework's log manager start-up: makes LogMgr hand out file loggers.
package com.adventnet.nms.util;

import com.adventnet.management.log.LogMgr;

public class NmsLogMgr
{
    public static void init()
    {
        LogMgr.init();
    }
}
