package com.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.MonitoringLogger;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The dials shown on the snapshot page of a device type's devices: one monitor a dial.
 */
public class DeviceSnapShotDialsHandler
{
    private static DeviceSnapShotDialsHandler dialsHandler = null;

    public static synchronized DeviceSnapShotDialsHandler getInstance()
    {
        if (dialsHandler == null)
        {
            dialsHandler = new DeviceSnapShotDialsHandler();
        }
        return dialsHandler;
    }

    /** Adds a dial for each monitor the device type has no dial for yet. */
    public void addAll(Long deviceTypeID, Long[] graphIDs)
    {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("MERGE INTO DeviceSnapShotDials (DEVICETYPEID, GRAPHID) KEY (DEVICETYPEID, GRAPHID) VALUES (?, ?)"))
        {
            for (Long graphID : graphIDs)
            {
                ps.setLong(1, deviceTypeID);
                ps.setLong(2, graphID);
                ps.executeUpdate();
            }
        }
        catch (SQLException e)
        {
            MonitoringLogger.printErr(1, "DeviceSnapShotDialsHandler :: addAll :: deviceTypeID : "+deviceTypeID, e);
        }
    }
}
