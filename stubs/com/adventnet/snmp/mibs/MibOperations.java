// Stand-in for the SNMP API's MIB module holder; the stand-in device answers by numeric OID, so
// no MIB is loaded.
package com.adventnet.snmp.mibs;

public class MibOperations
{
}
