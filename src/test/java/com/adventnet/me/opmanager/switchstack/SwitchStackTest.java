/*
 * Runs the switch-stack poller and poll handler against SNMP data held in text files in a temp
 * folder named by opm.snmp.devices. It checks the rows, alerts, events, custom fields and caches
 * they leave in the database. Tests run in name order because each builds on the state left by the
 * one before. The cisco text is edited in memory, and poll() writes it out and polls again, so the
 * order a–i is the order of stack changes. devices.sql loads the managed objects and cleanup.sql
 * removes them.
 */
package com.adventnet.me.opmanager.switchstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.remote.standin.CentralStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One stand-in Cisco stack polled in turn (first poll, state change, member gone, master change, member joined), an HPE stack, the views. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SwitchStackTest
{
    private static final String RES = "src/test/resources/switchstack/";
    /**
     * Prefix of the line holding member 3001's state; appending a number sets its new value.
     */
    private static final String STATE3 = ".1.3.6.1.4.1.9.9.500.1.2.1.1.6.3001 INTEGER ";
    private static Path devices;
    /**
     * Current contents of the cisco-stack device file, changed by tests and written out by poll()
     * before each poll.
     */
    private static String cisco;

    @BeforeClass
    public static void setUp() throws Exception
    {
        devices = Files.createTempDirectory("snmpdevices");
        System.setProperty("opm.snmp.devices", devices.toString());
        Files.copy(Paths.get(RES + "hpe-stack.test.txt"), devices.resolve("hpe-stack.test.txt"));
        cisco = new String(Files.readAllBytes(Paths.get(RES + "cisco-stack.test.txt")), "UTF-8");
        writeCisco();
        ConnectionPool.getInstance().runScript(RES + "devices.sql");
        NmsUtil.registerAPI("AlertAPI", new AlertAPI());
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        ConnectionPool.getInstance().runScript(RES + "cleanup.sql");
    }

    @Test
    public void a_pollerStoresFirstPollWithoutAlarmsAndLoadsStoredMasters() throws Exception
    {
        // Starting the poller runs the first poll; four port rows for MOID 5001 show that it
        // finished before the member rows are read.
        SwitchStackPoller.getInstance().start();
        waitFor("select count(*) from SwitchStackPortDetails where MOID=5001", 4);
        assertEquals(3L, value("select count(*) from SwitchStackDetails where MOID=5001"));
        assertEquals("Master|00:1a:2b:3c:4d:01|FOC1001|5", value("select STRINGROLE||'|'||MACADDRESS||'|'||SERIALNUMBER||'|'||STATUS from SwitchStackDetails where MOID=5001 and SWITCHINSTANCE='1001'"));
        assertEquals("2001", value("select NEIGHBORSWITCHINSTANCE from SwitchStackPortDetails where MOID=5001 and SWITCHINSTANCE='1001'"));
        // The first poll stores the stack without raising any event.
        assertEquals(0L, value("select count(*) from Event where ENTITY like '5001_SWITCHSTACK%'"));
        assertEquals("1001", SwitchStackUtil.getInstance().getMasterSwitchInstance(5001));
        assertEquals("FOC1001", value("select FIELDVALUE from DeviceCustomField where MOID=5001"));
        // MOID 5009 is not polled here, so its master serial can only come from masters already
        // stored and loaded at start.
        assertEquals("FOC9001", SwitchStackUtil.getInstance().getMasterSwitchSerialNumber(5009));
    }

    @Test
    public void b_stateChangeRaisesItsAlarmAndUpdatesTheRowAndAProbeSendsIt() throws Exception
    {
        CentralStandIn central = new CentralStandIn();
        // SERVER_ROLE 2, together with the NOCServerDetails row for the central's port, sends
        // changed data there; both are undone in finally.
        System.setProperty("SERVER_ROLE", "2");
        try
        {
            // value() also runs inserts and deletes, returning null since they give no result set.
            value("insert into NOCServerDetails (SERVERNAME, PROTOCOL, PORT, REGIONID) values ('localhost', 'http', ?, 7)", central.httpPort);
            // Changes member 3001's state from 4 to 6, which the stored row below reads as
            // VerMismatch.
            cisco = cisco.replace(STATE3 + "4", STATE3 + "6");
            poll();
            // Operation 1 carrying three SwitchStackDetails rows is the upload of the whole stack
            // after the change.
            assertTrue(central.received.stream().anyMatch(d -> d.getOperation() == 1 && ((DataObject) d.getObjectData()).size("SwitchStackDetails") == 3));
        }
        finally
        {
            System.clearProperty("SERVER_ROLE");
            central.stop();
            value("delete from NOCServerDetails where PORT=?", central.httpPort);
        }
        assertEquals("6|VerMismatch|1|FOC3001", value("select STATE||'|'||STRINGSTATE||'|'||STATUS||'|'||SERIALNUMBER from SwitchStackDetails where MOID=5001 and SWITCHINSTANCE='3001'"));
        // The alert entity is MOID, SWITCHSTACK, member and suffix 2; the single event counted is
        // this change, since the first poll raised none.
        assertEquals("1|Switch-3-3001 is in Version mismatch state.", value("select SEVERITY||'|'||MESSAGE from Alert where ENTITY='5001_SWITCHSTACK_3001_2'"));
        assertEquals(1L, value("select count(*) from Event where ENTITY like '5001_SWITCHSTACK%'"));
    }

    @Test
    public void c_memberGoneIsDeletedWithItsAlerts() throws Exception
    {
        // Removes every line whose OID ends in .3001, so member 3001 is absent from the next poll.
        cisco = cisco.replaceAll("(?m)^\\S+\\.3001 .*\\n", "");
        poll();
        assertEquals(2L, value("select count(*) from SwitchStackDetails where MOID=5001"));
        // Deleting the member also removes alerts under its entity prefix, including the
        // version-mismatch alert raised in b.
        assertEquals(0L, value("select count(*) from Alert where ENTITY like '5001_SWITCHSTACK_3001%'"));
    }

    @Test
    public void d_masterChangeUpdatesTheCacheAndTheCustomField() throws Exception
    {
        // Swaps the role values of 1001 and 2001 so that 2001 becomes master.
        cisco = cisco.replace("1.3.1001 INTEGER 1", "1.3.1001 INTEGER 2").replace("1.3.2001 INTEGER 2", "1.3.2001 INTEGER 1");
        poll();
        assertEquals("2001", SwitchStackUtil.getInstance().getMasterSwitchInstance(5001));
        assertEquals("FOC2001", SwitchStackUtil.getInstance().getMasterSwitchSerialNumber(5001));
        assertEquals("FOC2001", value("select FIELDVALUE from DeviceCustomField where MOID=5001"));
        // The new master raises a severity 5 event with entity suffix 1.
        assertEquals("5|Switch-2-2001 is the new master of the stack.", value("select SEVERITY||'|'||TEXT from Event where ENTITY='5001_SWITCHSTACK_2001_1'"));
    }

    @Test
    public void e_hpeDiscoveryPassStoresMembersPortsAndFeatureUse() throws Exception
    {
        // Passes true, unlike the regular polls in poll(), which pass false; the port count of 2
        // marks the pass as finished.
        SwitchStackPollHandler.getInstance().collectData(mo(5002, "hpe-stack", ".1.3.6.1.4.1.11.2.3.7.11.153", "hpe-stack.test"), true);
        waitFor("select count(*) from SwitchStackPortDetails where MOID=5002", 2);
        assertEquals("Master|-1|00:aa:00:00:00:01|SG1|199", value("select STRINGROLE||'|'||STATE||'|'||MACADDRESS||'|'||SERIALNUMBER||'|'||SWPRIORITY from SwitchStackDetails where MOID=5002 and SWITCHINSTANCE='1'"));
        assertEquals("StandBy", value("select STRINGROLE from SwitchStackDetails where MOID=5002 and SWITCHINSTANCE='2'"));
        assertEquals("1|1", value("select PORTINSTANCE||'|'||NEIGHBORSWITCHINSTANCE from SwitchStackPortDetails where MOID=5002 and SWITCHINSTANCE='2'"));
        // This pass also records use of the switch-stack feature.
        assertTrue((Integer) value("select USAGECOUNT from METrackFeatureDetails where FEATURENAME='SWITCHSTACK'") > 0);
    }

    @Test
    public void f_unknownSysOIDIsSkipped() throws Exception
    {
        // The sysOID is not a stack one, so no member rows may exist; a fixed sleep is used
        // because there is no row to wait for.
        SwitchStackPollHandler.getInstance().collectData(mo(5003, "other", ".1.3.6.1.4.1.9.1.1", "cisco-stack.test"), false);
        Thread.sleep(500);
        assertEquals(0L, value("select count(*) from SwitchStackDetails where MOID=5003"));
    }

    @Test
    public void g_viewsShowTheStoredStackAndTopology() throws Exception
    {
        SwitchStackUtil util = SwitchStackUtil.getInstance();
        Map<String, Object> props = util.getMOProperties("cisco-stack");
        assertEquals(5001L, props.get("moID"));
        assertTrue(util.switchStackDataAvailable("cisco-stack") && util.isSwitchStackDevice(5001));
        assertFalse(util.switchStackDataAvailable("hpe-stack-x") || util.isSwitchStackDevice(5002));
        List<Map<String, Object>> members = util.getStackDetailsData(props);
        assertEquals(2, members.size());
        // Member order is not fixed, so the master is picked by display name.
        Map<String, Object> master = members.get(0).get("displayName").equals("Switch-2") ? members.get(0) : members.get(1);
        assertEquals("Master|Ready|FOC2001|Clear", master.get("role") + "|" + master.get("state") + "|" + master.get("serialnumber") + "|" + master.get("statusStr"));
        Map<String, Object> topo = util.getStackTopologyMap(props);
        assertEquals(2, ((List<?>) topo.get("Devices")).size());
        assertEquals(2, ((List<?>) topo.get("linkDetails")).size());
        // After c and d the stack has two members and two links, shown as full redundancy with
        // Switch-2 as master.
        assertEquals("[Full redundancy, Switch-2, 0]", ((List<Map<String, Object>>) topo.get("stackDetails")).stream().map(m -> m.get("value")).toList().toString());
        assertNull(util.getMOProperties("no-such-device"));
    }

    @Test
    public void h_hpeStackWithALinkDownIsHalfRedundant() throws Exception
    {
        // Marking a port of member 1 with status 2 lowers the hpe stack to half redundancy; the
        // topology is built from stored rows, so no poll is needed.
        value("update SwitchStackPortDetails set PORTSTATUS=2 where MOID=5002 and SWITCHINSTANCE='1'");
        Map<String, Object> topo = SwitchStackUtil.getInstance().getStackTopologyMap(Map.of("sysOID", ".1.3.6.1.4.1.11.2.3.7.11.153", "moID", 5002L));
        assertEquals("Half redundancy", ((List<Map<String, Object>>) topo.get("stackDetails")).get(0).get("value"));
    }

    @Test
    public void i_newMemberPollRemovesThePortsOfTheGoneMember() throws Exception
    {
        // Adds member 4001 by copying 3001's lines from the original file under the new instance,
        // changing its value 3 to 4. It also adds port 5005 with neighbor 2001 and its interface
        // name.
        cisco += Files.readString(Paths.get(RES + "cisco-stack.test.txt")).replaceAll("(?m)^(?!\\S+\\.3001 ).*\\n", "").replace("3001", "4001").replace("4001 INTEGER 3", "4001 INTEGER 4")
                + ".1.3.6.1.4.1.9.9.500.1.2.2.1.1.5005 INTEGER 1\n.1.3.6.1.4.1.9.9.500.1.2.2.1.2.5005 INTEGER 2001\n.1.3.6.1.2.1.2.2.1.2.5005 STRING StackSub-St4-1\n";
        String ports = "select listagg(SWITCHINSTANCE||':'||PORTINSTANCE, ',') within group (order by PORTINSTANCE) from SwitchStackPortDetails where MOID=5001";
        poll();
        // Ports of 1001 and 2001 plus 4001's new 5005, with none left of the removed 3001; a
        // second poll must leave the same list.
        assertEquals("1001:5001,2001:5002,2001:5003,4001:5005", value(ports));
        poll();
        assertEquals("1001:5001,2001:5002,2001:5003,4001:5005", value(ports));
    }

    private static OpManagerObject mo(long id, String name, String sysOID, String host)
    {
        // ipAddress names the device file without its .txt, polled with community public over v2.
        OpManagerObject mo = new OpManagerObject();
        mo.moID = id;
        mo.name = name;
        mo.displayName = name;
        mo.category = "Switch";
        mo.sysOID = sysOID;
        mo.ipAddress = host;
        mo.community = "public";
        mo.version = "v2";
        return mo;
    }

    /** Polls the Cisco stack with the current device data and waits until its ports are refreshed. */
    private static void poll() throws Exception
    {
        // The file is written and the start time taken before collecting, so any port row stamped
        // before start means the poll has not finished.
        writeCisco();
        long start = System.currentTimeMillis();
        SwitchStackPollHandler.getInstance().collectData(mo(5001, "cisco-stack", ".1.3.6.1.4.1.9.1.516", "cisco-stack.test"), false);
        waitFor("select count(*) from SwitchStackPortDetails where MOID=5001 and COLLECTIONTIME<?", 0, start);
    }

    private static void writeCisco() throws Exception
    {
        Files.write(devices.resolve("cisco-stack.test.txt"), cisco.getBytes("UTF-8"));
    }

    private static void waitFor(String sql, long expected, Object... args) throws Exception
    {
        // Rechecks every 100 ms for up to 30 seconds, then asserts so a timeout fails with the
        // last value read.
        long end = System.currentTimeMillis() + 30000;
        // The expected value is compared as a Long, so the query must yield a Long, as count(*)
        // does in these tests.
        while (!Long.valueOf(expected).equals(value(sql, args)) && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
        }
        assertEquals(expected, value(sql, args));
    }

    private static Object value(String sql, Object... args) throws Exception
    {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql))
        {
            for (int i = 0; i < args.length; i++)
            {
                ps.setObject(i + 1, args[i]);
            }
            // Statements without a result set, such as inserts and updates, return null.
            if (!ps.execute())
            {
                return null;
            }
            try (ResultSet rs = ps.getResultSet())
            {
                // Returns only the first column of the first row, or null when the query finds no
                // row.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }
}
