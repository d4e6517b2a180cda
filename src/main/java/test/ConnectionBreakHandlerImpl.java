/*
 * Turns a broken database connection into a single background reconnection loop.
 * handleConnectionBreak starts the loop only when none is running. reconnect calls
 * ConnectionPool.reconnect every second until it succeeds or the thread is interrupted, then
 * clears the flag so a later break starts a new loop.
 */
package test;

import com.adventnet.management.transaction.ConnectionBreakHandler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * Called by the connection pool when its database connection breaks. The reconnection runs on
 * a thread of its own.
 */
public class ConnectionBreakHandlerImpl implements ConnectionBreakHandler
{
    private static final long RETRY_INTERVAL = 1000L;

    /**
     * Read and written only while holding this object's monitor.
     */
    private boolean reconnecting = false;

    public synchronized void handleConnectionBreak()
    {
        // Breaks reported while a loop is running are dropped, so at most one reconnection thread
        // runs at a time.
        if (reconnecting)
        {
            return;
        }
        reconnecting = true;
        OpManagerLogger.printErr(1, "ConnectionBreakHandlerImpl :: Database connection broken. Starting reconnection", null);
        // The caller returns at once instead of waiting through the retries.
        new Thread()
        {
            @Override
            public void run()
            {
                reconnect();
            }
        }.start();
    }

    private void reconnect()
    {
        int attempt = 0;
        while (true)
        {
            attempt++;
            try
            {
                OpManagerLogger.printLog(1, "ConnectionBreakHandlerImpl :: Reconnecting to the database, attempt " + attempt);
                ConnectionPool.getInstance().reconnect();
                OpManagerLogger.printLog(1, "ConnectionBreakHandlerImpl :: Reconnected to the database after " + attempt + " attempt(s)");
                break;
            }
            catch (Exception ex)
            {
                OpManagerLogger.printErr(1, "ConnectionBreakHandlerImpl :: Reconnection attempt " + attempt + " failed", ex);
                try
                {
                    Thread.sleep(RETRY_INTERVAL);
                }
                catch (InterruptedException ie)
                {
                    // An interrupt ends the retrying even if the pool is still disconnected; the
                    // flag is cleared below either way.
                    break;
                }
            }
        }
        synchronized (this)
        {
            reconnecting = false;
        }
    }
}
