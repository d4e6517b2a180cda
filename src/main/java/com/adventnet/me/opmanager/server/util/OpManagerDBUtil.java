/*
 * Closes a JDBC result set and its statement together, through one shared instance.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class OpManagerDBUtil
{
    private static OpManagerDBUtil dbUtil = null;

    public static synchronized OpManagerDBUtil getInstance()
    {
        if (dbUtil == null)
        {
            dbUtil = new OpManagerDBUtil();
        }
        return dbUtil;
    }

    /** Closes both when present; a failure is only logged. */
    public void closeResultSetAndPreparedStmt(ResultSet rs, PreparedStatement ps)
    {
        try
        {
            // The result set is closed first, then its statement, and either one may be null.
            if (rs != null)
            {
                rs.close();
            }
            if (ps != null)
            {
                ps.close();
            }
        }
        catch (Exception ex)
        {
            // Errors are logged and not rethrown, so the method can be called from a finally block
            // without a catch.
            OpManagerLogger.printErr(1, "Error while closing the result set and statement", ex);
        }
    }
}
