package com.me.opmanager.server.cache;

/**
 * The cached details of a managed device.
 */
public class DeviceCache
{
    public String category = null;
    public String ipAddress = null;

    public String getCategory()
    {
        return category;
    }
}
