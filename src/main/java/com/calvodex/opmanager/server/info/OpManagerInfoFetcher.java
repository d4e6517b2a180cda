package com.calvodex.opmanager.server.info;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The instant alerts (banners) the web client shows, by name.
 */
public class OpManagerInfoFetcher
{
    private static OpManagerInfoFetcher infoFetcher = null;

    /** Name to the alert's properties (data, showAdminOnly, notifyInterval). */
    public Map<String, Map> instantAlerts = new ConcurrentHashMap<String, Map>();

    public static synchronized OpManagerInfoFetcher getInstance()
    {
        if (infoFetcher == null)
        {
            infoFetcher = new OpManagerInfoFetcher();
        }
        return infoFetcher;
    }

    public void addInstantAlert(String name, Map props)
    {
        instantAlerts.put(name, props);
        OpManagerLogger.printLog(2, "OpManagerInfoFetcher :: instant alert " + name + " : " + props);
    }
}
