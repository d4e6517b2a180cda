// Stand-in for the host framework's server utilities: the server's shared SNMP target.
package com.adventnet.nms.util;

import com.adventnet.snmp.beans.SnmpTarget;

public class PureServerUtils
{
    private static SnmpTarget target = null;

    public static synchronized SnmpTarget getSnmpTarget()
    {
        if (target == null)
        {
            target = new SnmpTarget();
        }
        return target;
    }
}
