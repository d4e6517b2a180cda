package com.adventnet.me.opmanager.server.hostresource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host resource monitor data kept in memory.
 */
public class Monitor
{
    private static Monitor monitor = null;

    /** Device name to its top CPU processes, as last polled. */
    public Map<String, String> top3ProcessCPU = new ConcurrentHashMap<String, String>();

    public static synchronized Monitor getInstance()
    {
        if (monitor == null)
        {
            monitor = new Monitor();
        }
        return monitor;
    }

    public void setTop3ProcessCPUInMemory(String deviceName, String topProcesses)
    {
        top3ProcessCPU.put(deviceName, topProcesses);
    }
}
