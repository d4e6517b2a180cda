/*
 * Looks up a managed object's MOID by name in table ManagedObject, through one shared instance.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MODBUtil
{
    private static MODBUtil moDBUtil = null;

    public static synchronized MODBUtil getInstance()
    {
        if (moDBUtil == null)
        {
            moDBUtil = new MODBUtil();
        }
        return moDBUtil;
    }

    /** The managed object's id, -1 when no managed object has that name. */
    public long getMoID(String name)
    {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT MOID FROM ManagedObject WHERE NAME=?"))
        {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery())
            {
                // Only the first matching row counts; -1 marks a name with no match.
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
        catch (Exception ex)
        {
            // A failed query also returns -1, so callers cannot tell an error from an unknown
            // name.
            OpManagerLogger.printErr(1, "Error while getting the MOID of " + name, ex);
            return -1;
        }
    }
}
