// Stand-in for the SNMP API's target bean together with the device it talks to: the device is a
// text file <host>.txt in the folder of setting opm.snmp.devices (default <opm.home>/snmpdevices),
// one "OID TYPE VALUE" a line, read anew on every request. GET answers single OIDs; the column
// walk returns the requested columns together, one row per instance; GET/GETNEXT of the object ID
// answer its value (of the next OID) as text. No file for the host: no answer (null; the error code
// of GET/GETNEXT non-zero).
package com.adventnet.snmp.beans;

import com.adventnet.nms.util.PureUtils;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class SnmpTarget
{
    private final MibOperations mibOperations = new MibOperations();
    private String host = null;
    private int port = 161;
    private String[] oidList = new String[0];
    private int errorCode = 0;

    public void setTargetHost(String host)
    {
        this.host = host;
    }

    public String getTargetHost()
    {
        return host;
    }

    public void setTargetPort(int port)
    {
        this.port = port;
    }

    public int getTargetPort()
    {
        return port;
    }

    // The stand-in device answers by host alone: the credentials and timing set below are not used.
    public void setCommunity(String community)
    {
    }

    public void setTimeout(int timeout)
    {
    }

    public void setRetries(int retries)
    {
    }

    public void setSnmpVersion(int version)
    {
    }

    public void setPrincipal(String principal)
    {
    }

    public void setContextName(String contextName)
    {
    }

    public void setObjectIDList(String[] oids)
    {
        this.oidList = oids;
    }

    public void setObjectID(String oid)
    {
        this.oidList = new String[]{oid};
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String snmpGet()
    {
        TreeMap<String, SnmpVar> table = readDevice();
        return answer(table == null ? null : table.get(dotted(oidList[0])));
    }

    public String snmpGetNext()
    {
        TreeMap<String, SnmpVar> table = readDevice();
        Map.Entry<String, SnmpVar> next = table == null ? null : table.higherEntry(dotted(oidList[0]));
        return answer(next == null ? null : next.getValue());
    }

    /** The value as text; nothing to answer sets error code 2 (no such name). */
    private String answer(SnmpVar var)
    {
        errorCode = var == null ? 2 : 0;
        return var == null ? null : var.toString();
    }

    public MibOperations getMibOperations()
    {
        return mibOperations;
    }

    public void releaseResources()
    {
        host = null;
        oidList = new String[0];
    }

    /** One value per requested OID (a null-valued variable where the device has none). */
    public SnmpVar[] snmpGetVariables()
    {
        TreeMap<String, SnmpVar> table = readDevice();
        if (table == null)
        {
            return null;
        }
        SnmpVar[] values = new SnmpVar[oidList.length];
        for (int i = 0; i < oidList.length; i++)
        {
            SnmpVar var = table.get(dotted(oidList[i]));
            values[i] = (var != null) ? var : new SnmpVar(null, null);
        }
        return values;
    }

    /** The requested columns walked together: one row per instance, cells in request order. */
    public SnmpVarBind[][] snmpGetAllVariableBindings()
    {
        TreeMap<String, SnmpVar> table = readDevice();
        if (table == null)
        {
            return null;
        }
        TreeSet<String> instances = new TreeSet<String>(SnmpTarget::compareOIDs);
        for (String column : oidList)
        {
            String prefix = dotted(column) + ".";
            for (String oid : table.tailMap(dotted(column), false).keySet())
            {
                if (!oid.startsWith(prefix))
                {
                    break;
                }
                instances.add(oid.substring(prefix.length()));
            }
        }
        if (instances.isEmpty())
        {
            return null;
        }
        List<SnmpVarBind[]> rows = new ArrayList<SnmpVarBind[]>();
        for (String instance : instances)
        {
            SnmpVarBind[] row = new SnmpVarBind[oidList.length];
            for (int j = 0; j < oidList.length; j++)
            {
                SnmpVar var = table.get(dotted(oidList[j]) + "." + instance);
                row[j] = new SnmpVarBind(oidList[j] + "." + instance, (var != null) ? var : new SnmpVar(null, null));
            }
            rows.add(row);
        }
        return rows.toArray(new SnmpVarBind[rows.size()][]);
    }

    private TreeMap<String, SnmpVar> readDevice()
    {
        String folder = System.getProperty("opm.snmp.devices", PureUtils.homeDir + "snmpdevices");
        Path file = Paths.get(folder, host + ".txt");
        if (host == null || !Files.isRegularFile(file))
        {
            return null;
        }
        TreeMap<String, SnmpVar> table = new TreeMap<String, SnmpVar>(SnmpTarget::compareOIDs);
        try
        {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
            {
                String[] parts = line.trim().split("\\s+", 3);
                if (parts.length < 2 || parts[0].startsWith("#"))
                {
                    continue;
                }
                table.put(dotted(parts[0]), new SnmpVar(parts[1], parts.length > 2 ? parts[2] : ""));
            }
        }
        catch (IOException e)
        {
            return null;
        }
        return table;
    }

    private static String dotted(String oid)
    {
        return oid.startsWith(".") ? oid : "." + oid;
    }

    /** Orders OIDs by their numeric parts; a prefix comes before its children. */
    private static int compareOIDs(String a, String b)
    {
        String[] x = a.replaceFirst("^\\.", "").split("\\.");
        String[] y = b.replaceFirst("^\\.", "").split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++)
        {
            int c = x[i].isEmpty() || y[i].isEmpty() ? x[i].compareTo(y[i]) : Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]));
            if (c != 0)
            {
                return c;
            }
        }
        return Integer.compare(x.length, y.length);
    }
}
