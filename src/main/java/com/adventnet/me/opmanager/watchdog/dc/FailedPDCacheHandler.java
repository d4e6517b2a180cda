/*
 * Reads server parameters as boolean or int, using the given default only when the parameter is
 * absent.
 */
package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.nms.util.NmsUtil;

/**
 * Settings of the failed-poll watchdog, read as server parameters.
 */
public class FailedPDCacheHandler
{
    public static boolean getBooleanConfigValue(String name, boolean defaultValue)
    {
        String value = NmsUtil.getParameter(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static int getIntegerConfigValue(String name, int defaultValue)
    {
        String value = NmsUtil.getParameter(name);
        // A value that is present but not numeric throws NumberFormatException rather than falling
        // back to the default; Boolean.parseBoolean above gives false for anything other than
        // "true".
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
