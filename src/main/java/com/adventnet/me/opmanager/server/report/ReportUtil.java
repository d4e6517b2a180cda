package com.adventnet.me.opmanager.server.report;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Names the tables that hold polled values. The poll engine (StoreData) writes each collected
 * value as a row of the stats table StatsData: POLLID (PolledData.ID), TTIME (poll time in ms),
 * VAL (the value); reports read those columns and average VAL per POLLID and TTIME. Older values
 * are moved to archive tables of the same columns, each recorded in ArchiveTables (TABLENAME,
 * STARTTIME, ENDTIME in ms) with the period it holds.
 */
public class ReportUtil
{
    public static final String STATS_TABLE = "StatsData";

    private static ReportUtil reportUtil = null;

    public static synchronized ReportUtil getInstance()
    {
        if (reportUtil == null)
        {
            reportUtil = new ReportUtil();
        }
        return reportUtil;
    }

    /**
     * The table holding the values polled from startTime to endTime. No hourly or daily summary
     * tables are kept, so every range and flag is answered by the stats table.
     */
    public String getStatsTable(Long startTime, Long endTime, boolean hourly, boolean daily)
    {
        return STATS_TABLE;
    }

    /**
     * The given tables followed by the archive tables whose recorded period overlaps the range.
     */
    public List<String> getArchiveTableList(List<String> tables, Long startTime, Long endTime)
    {
        List<String> all = new ArrayList<String>(tables);
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT TABLENAME FROM ArchiveTables WHERE STARTTIME <= ? AND ENDTIME >= ? ORDER BY STARTTIME"))
        {
            ps.setLong(1, endTime);
            ps.setLong(2, startTime);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    all.add(rs.getString(1));
                }
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "Error while reading the archive tables :: ", e);
        }
        return all;
    }
}
