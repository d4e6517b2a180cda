/*
 * Reads polling settings by name as server parameters through NmsUtil, from one lazily created
 * shared instance that keeps no copy of them.
 */
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.nms.util.NmsUtil;

/**
 * Polling settings (WMI_PD_SIMULATION, WMI_PDSIM_HOST, ...), read as server parameters.
 */
public class PollingStatsUtil
{
    private static PollingStatsUtil statsUtil = null;

    public static synchronized PollingStatsUtil getInstance()
    {
        if (statsUtil == null)
        {
            statsUtil = new PollingStatsUtil();
        }
        return statsUtil;
    }

    public String getProperty(String name)
    {
        return NmsUtil.getParameter(name);
    }
}
