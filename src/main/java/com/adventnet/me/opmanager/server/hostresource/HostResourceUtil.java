package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.me.opmanager.watchdog.dc.FailedPDCacheHandler;

/**
 * Host resource settings.
 */
public class HostResourceUtil
{
    private static HostResourceUtil hrUtil = null;

    public static synchronized HostResourceUtil getInstance()
    {
        if (hrUtil == null)
        {
            hrUtil = new HostResourceUtil();
        }
        return hrUtil;
    }

    /**
     * How many of the busiest processes are kept per device: server parameter
     * TOP_CPU_PROCESS_COUNT, 3 when not set.
     */
    public int getTopCPUProcessCount()
    {
        return FailedPDCacheHandler.getIntegerConfigValue("TOP_CPU_PROCESS_COUNT", 3);
    }
}
