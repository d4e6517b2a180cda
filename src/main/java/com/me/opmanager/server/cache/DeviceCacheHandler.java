/*
 * Gives the category and IP address for a device name, reading them once from the database and
 * serving later calls from a map held by the shared instance. A name is cached only when the query
 * finds it, so unknown names and failed reads return null and query again on the next call.
 */
package com.me.opmanager.server.cache;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Managed devices (tables OpManagerObject and SNMPNode) read once by name and kept.
 */
public class DeviceCacheHandler
{
    private static DeviceCacheHandler handler = null;
    /**
     * A ConcurrentHashMap needs no extra locking here. Two threads that miss on the same name may
     * both query, and the later put wins.
     */
    private Map<String, DeviceCache> devices = new ConcurrentHashMap<String, DeviceCache>();

    public static synchronized DeviceCacheHandler getInstance()
    {
        if (handler == null)
        {
            handler = new DeviceCacheHandler();
        }
        return handler;
    }

    /**
     * Null for a device that is not managed.
     */
    public DeviceCache getDevice(String name)
    {
        DeviceCache device = devices.get(name);
        if (device != null)
        {
            return device;
        }
        // The LEFT JOIN keeps devices that have no SNMPNode row, and for them ipAddress stays
        // null.
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT o.CATEGORY, s.IPADDRESS FROM OpManagerObject o LEFT JOIN SNMPNode s ON s.NAME = o.NAME WHERE o.NAME = ?"))
        {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery())
            {
                // Only the first row is used.
                if (rs.next())
                {
                    device = new DeviceCache();
                    device.category = rs.getString(1);
                    device.ipAddress = rs.getString(2);
                    devices.put(name, device);
                }
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "DeviceCacheHandler :: cannot read device " + name, e);
        }
        return device;
    }
}
