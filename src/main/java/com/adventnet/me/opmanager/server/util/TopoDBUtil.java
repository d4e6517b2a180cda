package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * Prepared statements from lists of values, each bound by its type (STRING, INT or LONG).
 */
public class TopoDBUtil
{
    public static final int STRING = 1;
    public static final int INT = 2;
    public static final int LONG = 3;

    private static TopoDBUtil topoDBUtil = null;

    public static synchronized TopoDBUtil getInstance()
    {
        if (topoDBUtil == null)
        {
            topoDBUtil = new TopoDBUtil();
        }
        return topoDBUtil;
    }

    /** One "?" for each value of the comma-separated list, joined by commas. */
    public String getQuesCommasforPS(String csv)
    {
        return String.join(",", Collections.nCopies(csv.split(",").length, "?"));
    }

    /** Adds each value of the comma-separated list, and the type to bind it as, to the lists. */
    public void addPsValueTypeForList(String csv, List values, List types, int type)
    {
        for (String value : csv.split(","))
        {
            values.add(value);
            types.add(type);
        }
    }

    /**
     * Prepares sql on the pool's connection, binds values[i] as types[i] to the (i+1)th "?" and
     * runs it; the statement closes when the result set is closed.
     */
    public ResultSet getResultSet(PreparedStatement ps, String sql, List values, List types) throws SQLException
    {
        ps = ConnectionPool.getInstance().getPreparedStatement(sql);
        try
        {
            for (int i = 0; i < values.size(); i++)
            {
                String value = String.valueOf(values.get(i));
                int type = (Integer) types.get(i);
                if (type == INT)
                {
                    ps.setInt(i + 1, Integer.parseInt(value.trim()));
                }
                else if (type == LONG)
                {
                    ps.setLong(i + 1, Long.parseLong(value.trim()));
                }
                else
                {
                    ps.setString(i + 1, value);
                }
            }
            ps.closeOnCompletion();
            return ps.executeQuery();
        }
        catch (SQLException | RuntimeException e)
        {
            ps.close();
            throw e;
        }
    }
}
