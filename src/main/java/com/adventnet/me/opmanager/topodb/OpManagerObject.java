package com.adventnet.me.opmanager.topodb;

import com.adventnet.nms.topodb.SnmpNode;

/**
 * A monitored device: the SNMP node's fields and the device's vendor.
 */
public class OpManagerObject extends SnmpNode
{
    public long vendorID = 0L;

    public long getVendorID()
    {
        return vendorID;
    }
}
