package com.me.opmanager.extranet.utils.server;

import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;

/**
 * The host framework's APIs and severities.
 */
public class NmsWrapperUtil
{
    private static Severities severities = null;

    public static Object getAPI(String name)
    {
        return NmsUtil.getAPI(name);
    }

    public static synchronized Severities getSeverityInfo()
    {
        if (severities == null)
        {
            severities = new Severities();
        }
        return severities;
    }

    /** The severity table with the Clear value at hand. */
    public static class Severities extends SeverityInfo
    {
        public int getClear()
        {
            return getValue("Clear");
        }
    }
}
