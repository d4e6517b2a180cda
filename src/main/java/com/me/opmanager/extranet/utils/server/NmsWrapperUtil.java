/*
 * Static pass-throughs: getAPI hands the name to NmsUtil.getAPI and returns its result, and
 * getSeverityInfo returns the shared SeverityInfo instance.
 */
package com.me.opmanager.extranet.utils.server;

import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;

/**
 * The host framework's APIs and severities.
 */
public class NmsWrapperUtil
{
    public static Object getAPI(String name)
    {
        return NmsUtil.getAPI(name);
    }

    public static SeverityInfo getSeverityInfo()
    {
        return SeverityInfo.getInstance();
    }
}
