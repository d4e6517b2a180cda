// Stand-in for the host framework's poll API: saves a polled data's active flag to the
// PolledData table. The stand-in keeps no poll queue, so the second argument (poll it again at
// once) changes nothing here.
package com.adventnet.nms.poll;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;

public class PollAPI
{
    public void modifyPoll(PolledData pd, boolean pollNow) throws Exception
    {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("UPDATE PolledData SET ACTIVE = ? WHERE ID = ?"))
        {
            ps.setBoolean(1, pd.isActive());
            ps.setLong(2, pd.getId());
            ps.executeUpdate();
        }
    }
}
