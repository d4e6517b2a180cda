/*
 * Integration tests that call MonitorAssociation.associateMonitors on hand-built devices and check
 * the rows it leaves in DevicePackageToGraph, DeviceSnapShotDials and PolledData. The class setup
 * loads data.sql once and points opm.snmp.devices at the resources folder. Class teardown undoes
 * both, and setup also runs it first. All tests share that one load, and nothing resets the
 * database between tests. The rows helper runs any SQL, for reads or writes, and the assertions
 * compare its comma-joined text.
 */
package com.calvodex.opmanager.server.monitor;

import static org.junit.Assert.assertEquals;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.remote.standin.CentralStandIn;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Monitor association for new devices, with the stand-in SNMP devices of src/test/resources/monitor. */
public class MonitorAssociationTest
{
    /**
     * This path is relative to the working directory. setUp makes it absolute for the property,
     * while the script paths pass it as given.
     */
    private static final String RES = "src/test/resources/monitor/";

    @BeforeClass
    public static void setUp() throws Exception
    {
        // This clears rows and the property that an earlier run may have left before data.sql
        // inserts again.
        tearDown();
        System.setProperty("opm.snmp.devices", new File(RES).getAbsolutePath());
        ConnectionPool.getInstance().runScript(RES + "data.sql");
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        System.clearProperty("opm.snmp.devices");
        ConnectionPool.getInstance().runScript(RES + "clean.sql");
    }

    static OpManagerObject device(String name, String type, String version)
    {
        OpManagerObject d = new OpManagerObject();
        d.name = name;
        d.ipAddress = name;
        d.type = type;
        d.category = "MonCat";
        d.vendorID = 6001L;
        d.version = version;
        d.community = "public";
        return d;
    }

    /** The first column of every row, joined by commas. */
    static String rows(String sql, Object... params) throws Exception
    {
        List<String> values = new ArrayList<String>();
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                // JDBC parameters are 1-based, so params[0] binds to the first ?.
                ps.setObject(i + 1, params[i]);
            }
            // execute returns false for insert and delete, so those calls yield the empty string,
            // just like a query with no rows.
            if (ps.execute())
            {
                ResultSet rs = ps.getResultSet();
                while (rs.next())
                {
                    values.add(rs.getString(1));
                }
            }
        }
        // For example, rows holding 6011 and 6012 give "6011,6012", and a null value is joined as
        // the text "null".
        return String.join(",", values);
    }

    static String polledData(String agent) throws Exception
    {
        // Each row reads POLICYNAME|NAME|OID, and ordering by policy keeps results with several
        // rows comparable as a single string.
        return rows("select POLICYNAME||'|'||NAME||'|'||OID from PolledData where AGENT=? order by POLICYNAME", agent);
    }

    @Test
    public void existingTypeWithOnlySysUpTimeGetsTheAnsweringMonitorsAndAProbePushesItsTemplate() throws Exception
    {
        CentralStandIn central = new CentralStandIn();
        System.setProperty("SERVER_ROLE", "2");
        try
        {
            rows("insert into NOCServerDetails (SERVERNAME, PROTOCOL, PORT, REGIONID) values ('localhost', 'http', ?, 7)", central.httpPort);
            MonitorAssociation.getInstance().associateMonitors(device("mon-a", "monOld", "v2"));
            com.me.opmanager.extranet.remote.communication.fw.DataObject sent = central.received.get(central.received.size() - 1);
            assertEquals(MonitorHandler.CUSTOM_TEMPLATE, sent.getNotificationType());
            // The three rows in the pushed template match the three graphs that are checked below
            // for type 6020.
            assertEquals(3, ((DataObject) sent.getObjectData()).size("DevicePackageToGraph"));
        }
        finally
        {
            System.clearProperty("SERVER_ROLE");
            rows("delete from NOCServerDetails where SERVERNAME='localhost'");
            central.stop();
        }
        assertEquals("6010,6011,6012", rows("select GRAPHID from DevicePackageToGraph where DEVICETYPEID=6020 order by GRAPHID"));
        assertEquals("6011,6012", rows("select GRAPHID from DeviceSnapShotDials where DEVICETYPEID=6020 order by GRAPHID"));
        // Only the two monitors for 6011 and 6012 produce polled data, and nothing appears for
        // 6010.
        assertEquals("monCpu|monCpu|.1.3.6.1.4.1.60.1.1.0,monMem|monMem|.1.3.6.1.4.1.60.1.2.0", polledData("mon-a"));
    }

    @Test
    public void existingTypeWithoutMonitorsGetsTheAnsweringMonitors() throws Exception
    {
        OpManagerObject d = device("mon-f", "monNone", "v2");
        d.ipAddress = "mon-a";
        MonitorAssociation.getInstance().associateMonitors(d);
        assertEquals("6011,6012", rows("select GRAPHID from DevicePackageToGraph where DEVICETYPEID=6024 order by GRAPHID"));
        assertEquals("6011,6012", rows("select GRAPHID from DeviceSnapShotDials where DEVICETYPEID=6024 order by GRAPHID"));
        assertEquals("monCpu|monCpu|.1.3.6.1.4.1.60.1.1.0,monMem|monMem|.1.3.6.1.4.1.60.1.2.0", polledData("mon-f"));
    }

    @Test
    public void deviceAnsweringNoMonitorGetsThePriorityMonitors() throws Exception
    {
        MonitorAssociation.getInstance().associateMonitors(device("mon-b", "monBare", "v1"));
        assertEquals("monPing|monPing|.1.3.6.1.2.1.1.3.0", polledData("mon-b"));
        // Type 6023 is also checked by the last test with the same expected value, so the two
        // tests agree in either order.
        assertEquals("6010", rows("select GRAPHID from DevicePackageToGraph where DEVICETYPEID=6023"));
    }

    @Test
    public void firstDeviceOfANewTypeLinksEveryAnsweringMonitor() throws Exception
    {
        // The type is registered before the device arrives, and the assertions find it as
        // DEVICETYPEID 6021.
        MonitorAssociation.getInstance().addDeviceType("monNew");
        MonitorAssociation.getInstance().associateMonitors(device("mon-c", "monNew", "v3"));
        // These links carry vendor 0, not the device's vendor 6001.
        assertEquals("6014|0,6015|0", rows("select GRAPHID||'|'||VENDORID from DevicePackageToGraph where DEVICETYPEID=6021 order by GRAPHID"));
        assertEquals("6014,6015", rows("select GRAPHID from DeviceSnapShotDials where DEVICETYPEID=6021 order by GRAPHID"));
        assertEquals("VendorCPUUtilization|CPU|.1.3.6.1.4.1.60.2.1.0,VendorMemoryUtilization|Memory|.1.3.6.1.4.1.60.3", polledData("mon-c"));
    }

    @Test
    public void typeWithOtherMonitorsAndDeviceWithoutTargetGetNothing() throws Exception
    {
        OpManagerObject full = device("mon-d", "monFull", "v2");
        OpManagerObject noSnmp = device("mon-e", "monBare", null);
        full.ipAddress = noSnmp.ipAddress = "mon-a";
        MonitorAssociation.getInstance().associateMonitors(full);
        MonitorAssociation.getInstance().associateMonitors(noSnmp);
        assertEquals("6010,6011", rows("select GRAPHID from DevicePackageToGraph where DEVICETYPEID=6022 order by GRAPHID"));
        assertEquals("6010", rows("select GRAPHID from DevicePackageToGraph where DEVICETYPEID=6023"));
        // Neither device receives polled data, so the query returns the empty string.
        assertEquals("", rows("select AGENT from PolledData where AGENT in ('mon-d', 'mon-e')"));
    }
}
