// Stand-in for the SNMP API's variable binding: the OID that answered and its value.
package com.adventnet.snmp.snmp2;

public class SnmpVarBind
{
    private final String objectID;
    private final SnmpVar variable;

    public SnmpVarBind(String objectID, SnmpVar variable)
    {
        this.objectID = objectID;
        this.variable = variable;
    }

    public String getObjectID()
    {
        return objectID;
    }

    public SnmpVar getVariable()
    {
        return variable;
    }
}
