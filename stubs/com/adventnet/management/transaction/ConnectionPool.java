// Stand-in for the host framework's database connection pool: one H2 connection opened from
// setting opm.db.url (default an in-memory database); conf/schema.sql is run on a database that
// has no tables yet. A statement that fails on a broken connection calls the connection-break
// handler named by server parameter CONNECTION_BREAK_HANDLER.
package com.adventnet.management.transaction;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ConnectionPool
{
    private static ConnectionPool instance = null;
    private Connection connection = null;
    private ConnectionBreakHandler breakHandler = null;

    public static synchronized ConnectionPool getInstance()
    {
        if (instance == null)
        {
            instance = new ConnectionPool();
        }
        return instance;
    }

    public static String getURL()
    {
        return System.getProperty("opm.db.url", "jdbc:h2:mem:server;DB_CLOSE_DELAY=-1");
    }

    /** Opens the connection anew; runs the schema on an empty database. */
    public synchronized void reconnect() throws SQLException
    {
        connection = DriverManager.getConnection(getURL(), "sa", "");
        try (ResultSet rs = connection.getMetaData().getTables(null, "PUBLIC", null, new String[] {"TABLE"}))
        {
            if (!rs.next())
            {
                runScript(PureUtils.confDir + "schema.sql");
            }
        }
    }

    /** Runs the statements of a SQL file, split at semicolons that end a line. */
    public synchronized void runScript(String path) throws SQLException
    {
        String text;
        try
        {
            text = new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
        }
        catch (java.io.IOException e)
        {
            throw new SQLException("Cannot read " + path, e);
        }
        try (Statement st = getRestAPIConnection().createStatement())
        {
            for (String sql : text.split(";\\s*(\\r?\\n|$)"))
            {
                if (sql.replaceAll("(?m)^\\s*--.*$", "").trim().length() > 0)
                {
                    st.execute(sql);
                }
            }
        }
    }

    public synchronized Connection getRestAPIConnection() throws SQLException
    {
        if (connection == null)
        {
            reconnect();
        }
        return connection;
    }

    public PreparedStatement getPreparedStatement(String sql) throws SQLException
    {
        Connection con = getRestAPIConnection();
        try
        {
            return con.prepareStatement(sql);
        }
        catch (SQLException e)
        {
            checkBroken(con);
            throw e;
        }
    }

    /** Called when a statement failed: hands a closed or dead connection to the break handler. */
    public void checkBroken(Connection con)
    {
        boolean broken;
        try
        {
            broken = con.isClosed() || !con.isValid(2);
        }
        catch (SQLException e)
        {
            broken = true;
        }
        if (broken)
        {
            getBreakHandler().handleConnectionBreak();
        }
    }

    private synchronized ConnectionBreakHandler getBreakHandler()
    {
        if (breakHandler == null)
        {
            try
            {
                breakHandler = (ConnectionBreakHandler) Class.forName(NmsUtil.getParameter("CONNECTION_BREAK_HANDLER")).getDeclaredConstructor().newInstance();
            }
            catch (Exception e)
            {
                throw new IllegalStateException("No connection break handler", e);
            }
        }
        return breakHandler;
    }
}
