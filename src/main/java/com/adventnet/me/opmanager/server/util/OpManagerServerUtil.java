package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class OpManagerServerUtil
{
    /**
     * Stores the event, then raises or updates the entity's alert with its severity; a Clear
     * event clears an existing alert and raises none.
     */
    public static void generateEvent(String source, int severity, String entity, String category, String message, String alarmCode, String displayName, String eventType, long time)
    {
        try
        {
            try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO Event (SOURCE, SEVERITY, ENTITY, CATEGORY, TEXT, ALARMCODE, DISPLAYNAME, EVENTTYPE, TTIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"))
            {
                ps.setString(1, source);
                ps.setInt(2, severity);
                ps.setString(3, entity);
                ps.setString(4, category);
                ps.setString(5, message);
                ps.setString(6, alarmCode);
                ps.setString(7, displayName);
                ps.setString(8, eventType);
                ps.setLong(9, time);
                ps.executeUpdate();
            }
            int updated;
            try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("UPDATE Alert SET SEVERITY=?, MESSAGE=?, ALARMCODE=?, MODTIME=? WHERE ENTITY=?"))
            {
                ps.setInt(1, severity);
                ps.setString(2, message);
                ps.setString(3, alarmCode);
                ps.setLong(4, time);
                ps.setString(5, entity);
                updated = ps.executeUpdate();
            }
            if (updated == 0 && severity != NmsWrapperUtil.getSeverityInfo().getClear())
            {
                try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO Alert (ENTITY, SOURCE, SEVERITY, CATEGORY, MESSAGE, ALARMCODE, MODTIME) VALUES (?, ?, ?, ?, ?, ?, ?)"))
                {
                    ps.setString(1, entity);
                    ps.setString(2, source);
                    ps.setInt(3, severity);
                    ps.setString(4, category);
                    ps.setString(5, message);
                    ps.setString(6, alarmCode);
                    ps.setLong(7, time);
                    ps.executeUpdate();
                }
            }
        }
        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "Error while generating the event for " + entity, ex);
        }
    }

    /** The event as above, at the current time. */
    public static void generateEvent(String source, int severity, String entity, String category, String message, String alarmCode, String displayName, String eventType)
    {
        generateEvent(source, severity, entity, category, message, alarmCode, displayName, eventType, System.currentTimeMillis());
    }

    /**
     * The WMI graphs polled with one query per device for all their polled data (one a partition),
     * in a new list the caller may add to.
     */
    public static List<String> getDefaultWMIBasedMultipleNodeGraphs()
    {
        return new ArrayList<String>(Arrays.asList("WMI-PartitionUtilization", "WMI-PartitionFreeSpaceInGB"));
    }

    /** Tells the clients of a change to the entity's alert (written to the server log). */
    public static void sendNotification(String entity, int type, Properties details, String userName, String message)
    {
        OpManagerLogger.printLog(3, "Notification " + type + " for alert " + entity + " by " + userName + (details != null ? " " + details : "") + (message != null ? ": " + message : ""));
    }

    /** Whether the APM plug-in may search the devices for applications (APM_APP_SEARCH_ALLOWED). */
    public static boolean checkIfAPMAppSearchAllowed()
    {
        return !"false".equalsIgnoreCase(NmsUtil.getParameter("APM_APP_SEARCH_ALLOWED"));
    }
}
