package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Data collection details kept per device.
 */
public class DataCollectionForDevice
{
    private static DataCollectionForDevice dcDevice = null;

    public static synchronized DataCollectionForDevice getInstance()
    {
        if (dcDevice == null)
        {
            dcDevice = new DataCollectionForDevice();
        }
        return dcDevice;
    }

    /**
     * The folder of the device's Active Directory store (table ADStoreDetails), null when not known.
     */
    public String getADStoreFilePath(String deviceName)
    {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT FILEPATH FROM ADStoreDetails WHERE DEVICENAME = ?"))
        {
            ps.setString(1, deviceName);
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next() ? rs.getString(1) : null;
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "DataCollectionForDevice :: cannot read the AD store path of " + deviceName, e);
            return null;
        }
    }

    /**
     * The path ending with a backslash; null stays null.
     */
    public String appendSlash(String path)
    {
        return path == null || path.endsWith("\\") ? path : path + "\\";
    }
}
