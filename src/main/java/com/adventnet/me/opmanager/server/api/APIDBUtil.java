package com.adventnet.me.opmanager.server.api;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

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
