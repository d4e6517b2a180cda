// Stand-in for the host framework's list of discovery filters: answers the id under which a
// device type is registered, from the DevicePackage table.
package com.adventnet.nms.topodb;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FoundFilterList
{
    /** The type's DEVICETYPEID, or null when no such type is registered. */
    public Long getDeviceTypeId(String deviceType) throws SQLException
    {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT DEVICETYPEID FROM DevicePackage WHERE DEVICETYPE=?"))
        {
            ps.setString(1, deviceType);
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }
}
