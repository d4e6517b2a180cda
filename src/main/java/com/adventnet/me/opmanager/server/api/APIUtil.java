package com.adventnet.me.opmanager.server.api;

import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.Properties;

import org.json.JSONObject;

/**
 * Helpers of the server's API layer.
 */
public class APIUtil
{
    private static APIUtil apiUtil = null;

    public static synchronized APIUtil getInstance()
    {
        if (apiUtil == null)
        {
            apiUtil = new APIUtil();
        }
        return apiUtil;
    }

    /**
     * The address a device is polled by: its IP address when useIPAddress is set and the device
     * has one, else its name.
     */
    public String getPollUsing(String deviceName, boolean useIPAddress)
    {
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(deviceName);
        return useIPAddress && device != null && device.ipAddress != null ? device.ipAddress : deviceName;
    }

    public JSONObject propertiesToJSONObject(Properties props)
    {
        JSONObject json = new JSONObject();
        for (String key : props.stringPropertyNames())
        {
            json.put(key, props.get(key));
        }
        return json;
    }
}
