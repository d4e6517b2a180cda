/*
 * Closes the pool's REST API connection and expects the next prepared statement to fail with
 * SQLException. It then polls every 50 ms, for up to ten seconds, until the connection reports
 * open again. Finally it checks that SELECT 1 returns 1.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

import com.adventnet.management.transaction.ConnectionPool;

public class ConnectionBreakHandlerImplTest
{
    @Test
    public void brokenConnectionIsReopenedByTheHandler() throws Exception
    {
        ConnectionPool pool = ConnectionPool.getInstance();
        pool.getRestAPIConnection().close();
        try
        {
            pool.getPreparedStatement("SELECT 1");
            fail("a closed connection must fail");
        }
        catch (SQLException expected)
        {
        }
        long end = System.currentTimeMillis() + 10000;
        // If the connection is still closed at the deadline, the loop stops anyway and the final
        // query decides the outcome.
        while (pool.getRestAPIConnection().isClosed() && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        try (PreparedStatement ps = pool.getPreparedStatement("SELECT 1"); ResultSet rs = ps.executeQuery())
        {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }
}
