/*
 * Drives WMIProvider.collectData with PolledData built in code. WMI class data is read from CSV
 * files in a temp directory named by the opm.wmi.hosts property, one subfolder per host and one
 * file per class, and credentials come from the WMICredentials table. Tests wait for results
 * through await. The single provider is shared by all tests, and tests that write the same CSV
 * file overwrite earlier contents. Each test uses its own poll ID in 7001–7099, and tearDown
 * removes those from StatsData.
 */
package com.adventnet.me.opmanager.server.hostresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WMIProviderTest {
    static Path hosts;
    static WMIProvider provider;

    @BeforeClass
    public static void setUp() throws Exception {
        // The property is set before any CSV is written or the provider is created.
        hosts = Files.createTempDirectory("wmihosts");
        System.setProperty("opm.wmi.hosts", hosts.toString());
        sql("DELETE FROM WMICredentials WHERE DEVICENAME LIKE 'wmi-%'");
        // wmi-gone has credentials but no CSV folder, and wmi-nocred has no row at all; the audit
        // test depends on both.
        sql("INSERT INTO WMICredentials VALUES ('wmi-a', 'admin', 'pw', 'DOM'), ('wmi-gone', 'admin', 'pw', 'DOM')");
        // 8000 total and 2000 free gives (8000 − 2000) / 8000 = 75%, the memory value the tests
        // expect.
        csv("Win32_OperatingSystem", "TotalVisibleMemorySize,FreePhysicalMemory", "8000,2000");
        provider = new WMIProvider();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        sql("DELETE FROM StatsData WHERE POLLID BETWEEN 7001 AND 7099");
        sql("DELETE FROM WMICredentials WHERE DEVICENAME LIKE 'wmi-%'");
        sql("DELETE FROM OpManagerObject WHERE NAME = 'wmi-a'");
        sql("DELETE FROM CategoryDetails WHERE NAME = 'wmiCat'");
        System.clearProperty("opm.wmi.hosts");
    }

    static void sql(String s) throws Exception {
        try (Statement st = ConnectionPool.getInstance().getRestAPIConnection().createStatement()) {
            st.execute(s);
        }
    }

    /**
     * Writes one CSV for host wmi-a. The first line is the header and every later line is one
     * instance; writing again replaces the file.
     */
    static void csv(String cls, String... lines) throws Exception {
        Files.createDirectories(hosts.resolve("wmi-a"));
        Files.write(hosts.resolve("wmi-a").resolve(cls + ".csv"), Arrays.asList(lines));
    }

    /**
     * Extra properties come as alternating key/value arguments, so more must have an even length
     * or more[i + 1] runs past the array.
     */
    static PolledData pd(long id, String name, String agent, String oid, String policy, String... more) {
        PolledData pd = new PolledData();
        pd.setId(id);
        Properties p = new Properties();
        p.putAll(java.util.Map.of("NAME", name, "AGENT", agent, "OID", oid, "POLICYNAME", policy, "GROUPNAME", "WMI", "PROTOCOL", "WMI", "PERIOD", "300"));
        for (int i = 0; i < more.length; i += 2) {
            p.setProperty(more[i], more[i + 1]);
        }
        pd.setProperties(p);
        return pd;
    }

    static void poll(PolledData... pds) {
        // collectData takes a Vector, so the monitors are wrapped in one.
        provider.collectData(new Vector<PolledData>(Arrays.asList(pds)));
    }

    /**
     * Checks the condition up to 200 times, 50 ms apart, for about ten seconds, then asserts it so
     * that a timeout fails the test.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads INSTANCE→VAL rows for one poll ID into a sorted map so comparisons ignore row order;
     * SQL errors become unchecked so the helper works inside await lambdas.
     */
    static TreeMap<String, Double> stats(long id) {
        TreeMap<String, Double> values = new TreeMap<String, Double>();
        try (Statement st = ConnectionPool.getInstance().getRestAPIConnection().createStatement(); ResultSet rs = st.executeQuery("SELECT INSTANCE, VAL FROM StatsData WHERE POLLID = " + id)) {
            while (rs.next()) {
                values.put(rs.getString(1), rs.getDouble(2));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    @Test
    public void singleValueMonitorStoresItsValue() throws Exception {
        poll(pd(7001, "WMI-MemoryUtilization", "wmi-a", "Memory Utilization", "WMI-MemoryUtilization"));
        await(() -> !stats(7001).isEmpty());
        assertEquals(Collections.singletonMap("PhysicalMemUtilization", 75.0), stats(7001));
    }

    @Test
    public void deltaCounterStoresTheDifferenceFromTheSecondPoll() throws Exception {
        PolledData cpu = pd(7002, "WMI-CPUUtilization", "wmi-a", "CPU Utilization ProcessorInformation", "WMI-CPUUtilization");
        // First sample: the test waits on the last-poll time rather than on stats and expects no
        // value stored, since this is the first reading.
        csv("Win32_PerfRawData_Counters_ProcessorInformation", "Name,PercentProcessorTime,Timestamp_Sys100NS", "_Total,1000,10000", "0,1,1");
        poll(cpu);
        await(() -> cpu.getLastTimeValue() > 0);
        assertTrue(stats(7002).isEmpty());
        // Second sample: the counter rose by 600 while the timestamp rose by 1000, and the
        // expected 40 equals 100 − 600 × 100 / 1000, stored under CPU0 although the row is _Total.
        csv("Win32_PerfRawData_Counters_ProcessorInformation", "Name,PercentProcessorTime,Timestamp_Sys100NS", "_Total,1600,11000");
        poll(cpu);
        await(() -> !stats(7002).isEmpty());
        assertEquals(Collections.singletonMap("CPU0", 40.0), stats(7002));
    }

    @Test
    public void instanceExpressionStoresOneValuePerRow() throws Exception {
        PolledData disk = pd(7003, "WMIAvgDiskReadLatency", "wmi-a", "Avg Disk Read Latency", "WMIAvgDiskReadLatency");
        String head = "Name,AvgDisksecPerRead,AvgDisksecPerRead_Base,Frequency_PerfTime";
        // Two instances, C: and D:, each with its own counter, base and frequency.
        csv("Win32_PerfRawData_PerfDisk_PhysicalDisk", head, "0 C:,1000,10,10000000", "1 D:,1000,10,10000000");
        poll(disk);
        await(() -> disk.getLastTimeValue() > 0);
        // Between polls C: rises 50000 over a base rise of 5, and D: rises 100000 over 5. Divided
        // by the 10000000 frequency, these give 0.001 and 0.002 seconds, which are stored as 1 and
        // 2.
        csv("Win32_PerfRawData_PerfDisk_PhysicalDisk", head, "0 C:,51000,15,10000000", "1 D:,101000,15,10000000");
        poll(disk);
        await(() -> stats(7003).size() == 2);
        assertEquals(new TreeMap<String, Double>(java.util.Map.of("0 C:", 1.0, "1 D:", 2.0)), stats(7003));
    }

    @Test
    public void partitionGraphStoresEachPartitionsValue() throws Exception {
        // C: has 50 of 100 GiB free and D: has 20 of 40 GiB; E:, with drive type 5, and F:, with
        // empty sizes, are rows the two monitors do not ask for.
        csv("Win32_Volume", "Name,Capacity,FreeSpace,DriveType", "C:\\,107374182400,53687091200,3", "D:\\,42949672960,21474836480,3", "E:\\,0,0,5", "F:\\,,,3");
        poll(pd(7004, "C:\\", "wmi-a", "Mounted Partition Free Space", "WMI-FreeMountedPartitionSpaceInGB"),
                pd(7005, "D:\\", "wmi-a", "Mounted Partition Free Space", "WMI-FreeMountedPartitionSpaceInGB"));
        await(() -> !stats(7004).isEmpty() && !stats(7005).isEmpty());
        // Each partition monitor stores its single value under instance -1.
        assertEquals(Collections.singletonMap("-1", 50.0), stats(7004));
        assertEquals(Collections.singletonMap("-1", 20.0), stats(7005));
    }

    @Test
    public void hostWithoutDataOrCredentialsIsAuditedAndReleased() throws Exception {
        // wmi-gone has credentials but no data folder, so its fetch fails with the error asserted
        // below; wmi-nocred fails for lack of credentials.
        PolledData gone = pd(7006, "WMI-MemoryUtilization", "wmi-gone", "Memory Utilization", "WMI-MemoryUtilization");
        PolledData noCred = pd(7007, "WMI-MemoryUtilization", "wmi-nocred", "Memory Utilization", "WMI-MemoryUtilization");
        poll(gone);
        poll(noCred);
        DataCollectionAudit audit = DataCollectionAudit.getInstance();
        await(() -> audit.lastFailures.containsKey(7006L));
        assertTrue(audit.lastFailures.get(7006L).contains("RPC server is unavailable"));
        assertEquals("No WMI Credentials associated to the device", audit.lastFailures.get(7007L));
        // The failed fetch is audited just before its release: both are released once a new
        // poll may take them again.
        await(() -> {
            // updatePDList returns the IDs it could take, so getting both back shows neither is
            // still held; removing them again on each try keeps this check from holding them
            // itself.
            List<Long> taken = WMIUtil.getInstance().updatePDList(new Vector<PolledData>(Arrays.asList(gone, noCred)));
            WMIUtil.getInstance().removeUsingIDList(taken);
            return taken.equals(Arrays.asList(7006L, 7007L));
        });
    }

    @Test
    public void adCollectorOutsideDomainControllerIsAuditedOnEveryPoll() throws Exception {
        // Gives wmi-a a category mapped to Server rather than DomainController.
        sql("INSERT INTO CategoryDetails VALUES ('wmiCat', 'Server')");
        sql("INSERT INTO OpManagerObject (NAME, CATEGORY) VALUES ('wmi-a', 'wmiCat')");
        PolledData ad = pd(7009, "AD-Replication", "wmi-a", "AD.Replication", "AD-Replication");
        // Polled twice and read right away with no await, so the audit entry is written within
        // collectData.
        poll(ad);
        poll(ad);
        assertEquals("Parent category has been changed from DomainController", DataCollectionAudit.getInstance().lastFailures.get(7009L));
    }

    @Test
    public void testPollReachesItsListener() {
        // TESTDATAINSYNC makes the poll report to rt_listener within collectData, so no await is
        // needed; the last assertion shows the test value is not written to StatsData.
        PolledData test = pd(7008, "WMI-MemoryUtilization", "wmi-a", "Memory Utilization", "WMI-MemoryUtilization", "TESTDATAINSYNC", "true");
        CollectedInfo[] got = new CollectedInfo[1];
        test.rt_listener = info -> got[0] = info;
        poll(test);
        // The listener gets the PolledData, the instance name and the value as the long 75, not
        // the 75.0 double stored by regular polls.
        assertEquals(Arrays.asList(test, "PhysicalMemUtilization", 75L), Arrays.asList(got[0].values.get(0)));
        assertTrue(stats(7008).isEmpty());
    }
}
