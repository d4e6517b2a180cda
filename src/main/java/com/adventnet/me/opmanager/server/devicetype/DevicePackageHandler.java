/*
 * Reads a device type's category and vendor, and a vendor's name, using prepared statements from
 * the connection pool. Both go through one lazily created shared instance. SQL errors go to the
 * monitoring log and come back as an empty map or null. Those are the same results as an unknown
 * type or vendor.
 */
package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.MonitoringLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Device types (DevicePackage) and their vendors (VendorDetails).
 */
public class DevicePackageHandler
{
    private static DevicePackageHandler devicePackageHandler = null;

    public static synchronized DevicePackageHandler getInstance()
    {
        if (devicePackageHandler == null)
        {
            devicePackageHandler = new DevicePackageHandler();
        }
        return devicePackageHandler;
    }

    /** The type's "category", "vendor" (name) and "vendorId" (Long); empty for an unknown type. */
    public Map getCategoryAndVendor(String deviceType)
    {
        Map<String, Object> details = new HashMap<String, Object>();
        // The LEFT JOIN keeps a type whose vendor id has no VendorDetails row; then "vendor" is
        // null while "vendorId" keeps the raw id.
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT dp.CATEGORY, dp.VENDORID, vd.NAME FROM DevicePackage dp LEFT JOIN VendorDetails vd ON vd.VENDORID=dp.VENDORID WHERE dp.DEVICETYPE=?"))
        {
            ps.setString(1, deviceType);
            try (ResultSet rs = ps.executeQuery())
            {
                // Only the first row is used, so a type listed twice reports whichever row the
                // database returns first.
                if (rs.next())
                {
                    details.put("category", rs.getString("CATEGORY"));
                    // getObject returns whatever Java type the driver maps the column to, and null
                    // for a NULL column.
                    details.put("vendorId", rs.getObject("VENDORID"));
                    details.put("vendor", rs.getString("NAME"));
                }
            }
        }
        catch (SQLException e)
        {
            MonitoringLogger.printErr(1, "DevicePackageHandler :: getCategoryAndVendor :: "+deviceType, e);
        }
        return details;
    }

    /** The vendor's name, or null when there is no such vendor. */
    public String getVendorName(long vendorID)
    {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT NAME FROM VendorDetails WHERE VENDORID=?"))
        {
            ps.setLong(1, vendorID);
            try (ResultSet rs = ps.executeQuery())
            {
                // A vendor row whose NAME is NULL also returns null, which looks the same as a
                // missing vendor.
                return rs.next() ? rs.getString("NAME") : null;
            }
        }
        catch (SQLException e)
        {
            MonitoringLogger.printErr(1, "DevicePackageHandler :: getVendorName :: "+vendorID, e);
            return null;
        }
    }
}
