/*
 * Reads a device's WMI credentials from table WMICredentials through one shared instance. Each
 * call runs its own query, and nothing is cached between calls.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Host resource details of devices.
 */
public class HostResourceAPI
{
    /**
     * Created on the first getInstance call and reused after that; the class keeps no other state.
     */
    private static HostResourceAPI hrAPI = null;

    public static synchronized HostResourceAPI getInstance()
    {
        if (hrAPI == null)
        {
            hrAPI = new HostResourceAPI();
        }
        return hrAPI;
    }

    /**
     * The WMI credentials stored for the device in WMICredentials; null when it has none.
     */
    public HRDetails getHRDetails(String deviceName)
    {
        // The outer try-with-resources closes the statement and the inner one closes the result
        // set, on every path including the early returns.
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT USERNAME, PASSWORD, DOMAINNAME FROM WMICredentials WHERE DEVICENAME = ?"))
        {
            ps.setString(1, deviceName);
            try (ResultSet rs = ps.executeQuery())
            {
                // Only the first matching row is used; any further rows with the same device name
                // are ignored.
                if (!rs.next())
                {
                    return null;
                }
                HRDetails hrd = new HRDetails();
                hrd.deviceName = deviceName;
                hrd.userName = rs.getString(1);
                hrd.password = rs.getString(2);
                hrd.domain = rs.getString(3);
                return hrd;
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and returned as null, the same as a device with no stored
            // credentials.
            OpManagerLogger.printErr(1, "HostResourceAPI :: cannot read the WMI credentials of " + deviceName, e);
            return null;
        }
    }
}
