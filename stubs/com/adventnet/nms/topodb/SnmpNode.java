// Stand-in for the host framework's SNMP node: a managed object with its sysOID and the SNMP
// settings to reach it.
package com.adventnet.nms.topodb;

public class SnmpNode extends ManagedObject
{
    public String sysOID = null;
    public String ipAddress = null;
    public int snmpport = 161;
    public String community = null;
    public String version = null;
    public int snmpTimeout = 5;
    public int snmpRetries = 0;
    public String userName = null;
    public String contextName = null;

    public String getSysOID()
    {
        return sysOID;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public int getSnmpport()
    {
        return snmpport;
    }

    public String getCommunity()
    {
        return community;
    }

    public String getVersion()
    {
        return version;
    }

    public int getSnmpTimeout()
    {
        return snmpTimeout;
    }

    public int getSnmpRetries()
    {
        return snmpRetries;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getContextName()
    {
        return contextName;
    }
}
