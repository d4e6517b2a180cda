// Stand-in for the host framework's relational-storage API, reached as NmsUtil.relapi.
package com.adventnet.nms.util;

import com.adventnet.management.transaction.ConnectionPool;

public class RelationalAPI
{
    public ConnectionPool getConnectionPool()
    {
        return ConnectionPool.getInstance();
    }
}
