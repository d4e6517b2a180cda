// Stand-in for the host framework's alert API on the Alert table: an alert can be checked out
// by one caller at a time until it is unlocked, and deleted by entity.
package com.adventnet.nms.alertdb;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class AlertAPI
{
    private final Set<String> checkedOut = new HashSet<String>();

    /** The entity's alert, locked for the caller; null when there is none or it is checked out. */
    public synchronized Alert checkOutIfAvailable(String entity) throws SQLException
    {
        if (checkedOut.contains(entity))
        {
            return null;
        }
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT SEVERITY FROM Alert WHERE ENTITY=?"))
        {
            ps.setString(1, entity);
            try (ResultSet rs = ps.executeQuery())
            {
                if (!rs.next())
                {
                    return null;
                }
                Alert alert = new Alert();
                alert.entity = entity;
                alert.severity = rs.getInt(1);
                checkedOut.add(entity);
                return alert;
            }
        }
    }

    public synchronized void unlock(Alert alert)
    {
        checkedOut.remove(alert.entity);
    }

    public void deleteAlert(String entity) throws SQLException
    {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("DELETE FROM Alert WHERE ENTITY=?"))
        {
            ps.setString(1, entity);
            ps.executeUpdate();
        }
    }
}
