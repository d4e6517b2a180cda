package com.adventnet.me.opmanager.server.api;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class APIDBUtil
{
    private static APIDBUtil apiDBUtil = null;

    public static synchronized APIDBUtil getInstance()
    {
        if (apiDBUtil == null)
        {
            apiDBUtil = new APIDBUtil();
        }
        return apiDBUtil;
    }

    public ResultSet getResultSet(PreparedStatement ps) throws SQLException
    {
        return ps.executeQuery();
    }

    /** Counts one more use of the feature and records when it was used. */
    public void updateMETrackFeatureDetails(String feature)
    {
        long now = System.currentTimeMillis();
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("UPDATE METrackFeatureDetails SET USAGECOUNT=USAGECOUNT+1, LASTUSEDTIME=? WHERE FEATURENAME=?"))
        {
            ps.setLong(1, now);
            ps.setString(2, feature);
            if (ps.executeUpdate() > 0)
            {
                return;
            }
        }
        catch (SQLException ex)
        {
            OpManagerLogger.printErr(1, "Error while updating the feature use of " + feature, ex);
            return;
        }
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO METrackFeatureDetails (FEATURENAME, USAGECOUNT, LASTUSEDTIME) VALUES (?, 1, ?)"))
        {
            ps.setString(1, feature);
            ps.setLong(2, now);
            ps.executeUpdate();
        }
        catch (SQLException ex)
        {
            OpManagerLogger.printErr(1, "Error while adding the feature use of " + feature, ex);
        }
    }

    /**
     * Adds to devTypeDO a DevicePackageToGraph row for each id of the comma-separated graphIDs,
     * linking the monitor to the device type for the category and vendor (0: any vendor), and
     * returns the ids. userName is the user making the change (null: the server); the links do
     * not keep it.
     */
    public List<String> addDeviceTypeToGraphs(String userName, String graphIDs, String category, DataObject devTypeDO, Object devTypeID, Long vendorId)
    {
        List<String> ids = Arrays.asList(graphIDs.split(","));
        for (String id : ids)
        {
            Row row = new Row("DevicePackageToGraph");
            row.set("DEVICETYPEID", devTypeID);
            row.set("GRAPHID", Long.valueOf(id));
            row.set("CATEGORY", category);
            row.set("VENDORID", vendorId);
            devTypeDO.addRow(row);
        }
        return ids;
    }

    /** The monitors the device polls: graph id (Long) to graph name, by the polled data's monitor name. */
    public Properties getGraphIDSAssociatedWithAgent(String deviceName)
    {
        Properties monitors = new Properties();
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT DISTINCT gd.GRAPHID, gd.GRAPHNAME FROM PolledData pd INNER JOIN GraphDetails gd ON gd.GRAPHNAME=pd.POLICYNAME WHERE pd.AGENT=?"))
        {
            ps.setString(1, deviceName);
            try (ResultSet rs = getResultSet(ps))
            {
                while (rs.next())
                {
                    monitors.put(rs.getLong("GRAPHID"), rs.getString("GRAPHNAME"));
                }
            }
        }
        catch (SQLException ex)
        {
            OpManagerLogger.printErr(1, "Error while reading the monitors of " + deviceName, ex);
        }
        return monitors;
    }

    /** Adds the devices recorded in APMSupportedApplications to the list and returns it. */
    public List<String> getDevicesList(List<String> devices)
    {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT DISTINCT DeviceName FROM APMSupportedApplications"); ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                if (!devices.contains(rs.getString(1)))
                {
                    devices.add(rs.getString(1));
                }
            }
        }
        catch (SQLException ex)
        {
            OpManagerLogger.printErr(1, "Error while getting the devices of APMSupportedApplications", ex);
        }
        return devices;
    }
}
