package com.adventnet.me.opmanager.server.hostresource;

/**
 * The WMI credentials of a device.
 */
public class HRDetails
{
    public String deviceName = null;
    public String userName = null;
    public String password = null;
    public String domain = null;
}
