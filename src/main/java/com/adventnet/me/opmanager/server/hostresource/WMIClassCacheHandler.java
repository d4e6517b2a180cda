/*
 * Finds a WMI collector's definition by name, first in an in-memory map and otherwise in table
 * WMICollector. A definition read from the table is kept, so later calls for that name skip the
 * query. The shared instance from getInstance owns the map.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The WMI collector definitions of table WMICollector, read once per collector and kept.
 */
public class WMIClassCacheHandler
{
    private static WMIClassCacheHandler handler = null;
    /**
     * Maps collector name to definition. Entries are only added and never removed or refreshed, so
     * a later change to a WMICollector row is not reread. Concurrent gets and puts are allowed.
     * Two threads that both miss will both query, and the later put replaces the earlier entry.
     */
    private Map<String, WMIClassCache> cache = new ConcurrentHashMap<String, WMIClassCache>();

    public static synchronized WMIClassCacheHandler getInstance()
    {
        if (handler == null)
        {
            handler = new WMIClassCacheHandler();
        }
        return handler;
    }

    /**
     * Null for a collector with no definition.
     */
    public WMIClassCache getWMIClassCache(String collectorName)
    {
        WMIClassCache wmiCache = cache.get(collectorName);
        // A cache hit returns without touching the database.
        if (wmiCache != null)
        {
            return wmiCache;
        }
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT NAMESPACE, CLASSNAME, CRITERIA, EXPRESSION, INSTANCE FROM WMICollector WHERE NAME = ?"))
        {
            ps.setString(1, collectorName);
            try (ResultSet rs = ps.executeQuery())
            {
                // A name with no row is not stored, so every later call for it queries the table
                // again.
                if (rs.next())
                {
                    wmiCache = new WMIClassCache();
                    wmiCache.name = collectorName;
                    wmiCache.nameSpace = rs.getString(1);
                    wmiCache.className = rs.getString(2);
                    wmiCache.criteria = rs.getString(3);
                    wmiCache.expression = rs.getString(4);
                    wmiCache.instance = rs.getString(5);
                    cache.put(collectorName, wmiCache);
                }
            }
        }
        catch (Exception e)
        {
            // When the failure comes before the row is read, wmiCache is still null, so null is
            // returned and the next call tries again.
            OpManagerLogger.printErr(1, "WMIClassCacheHandler :: cannot read the collector " + collectorName, e);
        }
        return wmiCache;
    }
}
