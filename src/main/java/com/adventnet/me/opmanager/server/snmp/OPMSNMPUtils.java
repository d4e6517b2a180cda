package com.adventnet.me.opmanager.server.snmp;

import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.snmp.beans.SnmpTarget;

/**
 * SNMP targets for the server's devices.
 */
public class OPMSNMPUtils
{
    /**
     * A target for the device from its SNMP settings (address, port, community, timeout,
     * retries; v2 is version 1, v3 adds principal and context name, anything else version 0), or
     * null when the device has no SNMP version: it is not managed over SNMP.
     */
    public static SnmpTarget getSnmpTarget(SnmpNode opmObj)
    {
        String version = opmObj.getVersion();
        if (version == null)
        {
            return null;
        }
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost(opmObj.getIpAddress());
        target.setTargetPort(opmObj.getSnmpport());
        target.setCommunity(opmObj.getCommunity());
        target.setTimeout(opmObj.getSnmpTimeout());
        target.setRetries(opmObj.getSnmpRetries());
        if (version.equalsIgnoreCase("v2"))
        {
            target.setSnmpVersion(1);
        }
        else if (version.equalsIgnoreCase("v3"))
        {
            target.setSnmpVersion(3);
            target.setPrincipal(opmObj.getUserName());
            target.setContextName(opmObj.getContextName());
        }
        else
        {
            target.setSnmpVersion(0);
        }
        return target;
    }
}
