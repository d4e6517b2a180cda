// Stand-in for the host framework's poll result store: records each polled data's poll time,
// hands a test poll's result to its listener, and writes every other value to the stats table
// (POLLID, TTIME, VAL, INSTANCE) that ReportUtil names for the poll time.
package com.adventnet.nms.poll;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.DataCollLogger;
import com.adventnet.me.opmanager.server.report.ReportUtil;

import java.sql.PreparedStatement;
import java.util.LinkedHashSet;
import java.util.Set;

public class StoreData
{
    private CollectedInfo info;

    public StoreData()
    {
    }

    public StoreData(CollectedInfo info)
    {
        this.info = info;
        storeData();
    }

    public void setColinfo(CollectedInfo info)
    {
        this.info = info;
    }

    public void storeData()
    {
        Set<PolledData> pds = new LinkedHashSet<PolledData>(info.errors.keySet());
        for (Object[] v : info.values)
        {
            pds.add((PolledData) v[0]);
        }
        for (PolledData pd : pds)
        {
            PolledData.lastTimes.put(pd.getId(), info.time);
            if (pd.rt_listener != null)
            {
                pd.rt_listener.accept(info);
                return;
            }
            if (pd.isStatsEnabled())
            {
                DataCollLogger.dataCollOut.log("Poll stats " + pd.getId() + " | " + pd.threadProcessID + " | scheduled " + pd.scheduleTime + " | request +" + pd.requestCreationTimeOffset + " ms | process " + pd.requestProcessTimeOffset + " ms | requests " + pd.reqSent, 3);
            }
        }
        try
        {
            String table = ReportUtil.getInstance().getStatsTable(info.time, info.time, false, false);
            try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO " + table + " (POLLID, TTIME, VAL, INSTANCE) VALUES (?, ?, ?, ?)"))
            {
                for (Object[] v : info.values)
                {
                    ps.setLong(1, ((PolledData) v[0]).getId());
                    ps.setLong(2, info.time);
                    ps.setObject(3, v[2]);
                    ps.setString(4, (String) v[1]);
                    ps.executeUpdate();
                }
            }
        }
        catch (Exception e)
        {
            DataCollLogger.dataCollOut.log("StoreData :: cannot store the values of " + info.agent + " : " + e, 1);
        }
    }
}
