package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.DataCollLogger;

import java.sql.PreparedStatement;

/**
 * The failed-poll watchdog: suspends the polled data that keep failing.
 */
public class FailedPDUtil
{
    private static FailedPDUtil failedPDUtil = null;

    public static synchronized FailedPDUtil getInstance()
    {
        if (failedPDUtil == null)
        {
            failedPDUtil = new FailedPDUtil();
        }
        return failedPDUtil;
    }

    /**
     * Suspends the active polled data of the action's device and protocol (ACTIVE false in the
     * PolledData table) and logs why.
     */
    public void reactForBackgroundAction(FailedPDBackgroundActions action)
    {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("UPDATE PolledData SET ACTIVE = FALSE WHERE AGENT = ? AND PROTOCOL = ? AND ACTIVE = TRUE"))
        {
            ps.setString(1, action.agent);
            ps.setString(2, action.protocol.name());
            int count = ps.executeUpdate();
            DataCollLogger.dataCollOut.log("FailedPDUtil :: suspended " + count + " " + action.protocol + " monitors of " + action.agent + " | reason " + action.reasonCode + " : " + action.message, 1);
        }
        catch (Exception e)
        {
            DataCollLogger.dataCollOut.log("FailedPDUtil :: cannot suspend the " + action.protocol + " monitors of " + action.agent + " : " + e, 1);
        }
    }
}
