/*
 * Exercises the WMI poll-timing watchdog and the clear-event helper against the database reached
 * through the connection pool. setUp registers the AlertAPI, runs tearDown first and then inserts
 * PolledData row 7101 for agent wmi-stuck. tearDown deletes that row and any Alert or Event rows
 * under the two entity names. The first test drives the private checkPollTimings method by
 * reflection over two rounds, with alerting set to fire after two refreshes through system
 * properties. The second test checks that a clear event is raised only once.
 */
package com.adventnet.me.opmanager.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.credential.ScheduleTestCredentialUtil;
import com.adventnet.me.opmanager.server.hostresource.WMIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WMISchedulerTest {
    /**
     * Entity names of the scheduler-refresh alert and the corrupt-dll alert; cleanup and
     * assertions both look alerts and events up by these strings.
     */
    static final String REFRESH = "WMISchdulerRefresh", DLL = "OpManagerWMIDatadllCorrupt";

    @BeforeClass
    public static void setUp() throws Exception {
        NmsUtil.registerAPI("AlertAPI", new AlertAPI());
        // Cleanup runs before the insert, so rows left by an interrupted run are removed before
        // row 7101 is inserted again.
        tearDown();
        sql("INSERT INTO PolledData (ID, POLICYNAME, AGENT, PROTOCOL, ACTIVE) VALUES (7101, 'WMI-MemoryUtilization', 'wmi-stuck', 'WMI', TRUE)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        sql("DELETE FROM PolledData WHERE ID = 7101");
        sql("DELETE FROM Alert WHERE ENTITY IN ('" + REFRESH + "', '" + DLL + "')");
        sql("DELETE FROM Event WHERE ENTITY IN ('" + REFRESH + "', '" + DLL + "')");
    }

    /**
     * Executes one statement on the pool's REST API connection; try-with-resources closes the
     * statement but not the connection.
     */
    static void sql(String s) throws Exception {
        try (Statement st = ConnectionPool.getInstance().getRestAPIConnection().createStatement()) {
            st.execute(s);
        }
    }

    /**
     * Returns the first column of the first row as an int, which suits COUNT(*) queries because
     * they yield one row; a query with no rows would make getInt throw.
     */
    static int query(String s) throws Exception {
        try (Statement st = ConnectionPool.getInstance().getRestAPIConnection().createStatement(); ResultSet rs = st.executeQuery(s)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void stuckPollsRecreateTheSchedulerAndAlertOnTheNthRefresh() throws Exception {
        System.setProperty("WMIThreadsRefresh_EnableAlerting", "true");
        System.setProperty("WMIThreadsRefresh_AlertAfterNRefreshes", "2");
        try {
            // Releases any scheduler left from earlier tests before taking the instance used here.
            WMIScheduler.getInstance().releaseResources();
            WMIScheduler wmiScheduler = WMIScheduler.getInstance();
            Method check = WMIScheduler.class.getDeclaredMethod("checkPollTimings");
            check.setAccessible(true);
            // Stamping these entries an hour back marks those polls as stuck, while the wmi-fine
            // entry below is stamped now.
            long hourAgo = System.currentTimeMillis() - 3600000;
            // Two rounds match AlertAfterNRefreshes=2: the null check at the top of round two
            // shows the first refresh raised no alert, and the alert is asserted only after round
            // two.
            for (int refresh = 1; refresh <= 2; refresh++) {
                assertNull(ScheduleTestCredentialUtil.getInstance().getAlert(REFRESH));
                Scheduler old = Scheduler.getScheduler("WMI_EXEC");
                for (int i = 0; i < 3; i++) {
                    // Keys are tab-separated fields ending in poll ID 7101, the PolledData row
                    // inserted in setUp.
                    WMIUtil.getInstance().addToPollTimingMap("m" + i + "\twmi-stuck\tMemory Utilization\t7101", hourAgo);
                }
                WMIUtil.getInstance().addToPollTimingMap("m\twmi-fine\tMemory Utilization\t7102", System.currentTimeMillis());
                check.invoke(wmiScheduler);
                // Each round must swap WMI_EXEC for a new scheduler instance and empty the timing
                // map, so the next round starts from an empty map.
                assertNotSame(old, Scheduler.getScheduler("WMI_EXEC"));
                assertTrue(WMIUtil.getInstance().getPollTimingMap().isEmpty());
            }
            // After the second refresh the alert exists with severity 1, it is queued under
            // WMIThreadRefresh, and row 7101 is no longer active.
            assertEquals(1, ScheduleTestCredentialUtil.getInstance().getAlert(REFRESH).getSeverity());
            assertTrue(OpManagerInfoFetcher.getInstance().instantAlerts.containsKey("WMIThreadRefresh"));
            assertEquals(0, query("SELECT COUNT(*) FROM PolledData WHERE ID = 7101 AND ACTIVE"));
            // The checker executor is private, so it is read by reflection to confirm that
            // releaseResources shuts it down.
            Field checker = WMIScheduler.class.getDeclaredField("pollTimingChecker");
            checker.setAccessible(true);
            wmiScheduler.releaseResources();
            assertTrue(((ExecutorService) checker.get(wmiScheduler)).isShutdown());
        } finally {
            // Runs even when an assertion fails, so later tests do not inherit the alerting
            // settings or a running checker.
            System.clearProperty("WMIThreadsRefresh_EnableAlerting");
            System.clearProperty("WMIThreadsRefresh_AlertAfterNRefreshes");
            WMIScheduler.getInstance().releaseResources();
        }
    }

    @Test
    public void clearEventOnlyForAnAlertNotYetClear() throws Exception {
        // Raises a severity 1 event for the dll entity. The first clear call moves the alert to
        // severity 5. The second call must add nothing because the alert is already clear, which
        // leaves two events in all.
        OpManagerServerUtil.generateEvent("OpManager", 1, DLL, "OpManager", "corrupted", "OpManager_WMIDatadll_Corrupt", "", "OpManager dll corrupted", 1L);
        WMIUtil.getInstance().checkAndGenerateClearEvent(DLL);
        assertEquals(5, ScheduleTestCredentialUtil.getInstance().getAlert(DLL).getSeverity());
        WMIUtil.getInstance().checkAndGenerateClearEvent(DLL);
        assertEquals(2, query("SELECT COUNT(*) FROM Event WHERE ENTITY = '" + DLL + "'"));
    }
}
