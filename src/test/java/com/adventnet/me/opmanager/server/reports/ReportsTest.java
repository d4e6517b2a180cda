/*
 * Checks the capacity-planning and custom-query reports against rows loaded from data.sql and
 * removed by clean.sql. load cleans first, runs the script and parses the report definitions once.
 * params builds a request for the 500–2000 time window, and rows indexes each returned row by its
 * first cell, the device display name. A row lists the display name, the device name, the Yes/No
 * verdict and one percentage cell per monitor, or the no-data message for a monitor without polls.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReportsTest {
    /**
     * ERR is what a report cell holds for a monitor with no samples in the window.
     */
    static final String DIR = "src/test/resources/reports/", ERR = "No data collected";

    @BeforeClass
    public static void load() throws Exception {
        clean();
        ConnectionPool.getInstance().runScript(DIR + "data.sql");
        // Parses the report definitions once for all tests; invalidCriteriaAbortsTheRows parses
        // them again from another folder.
        new CapacityPlanningReports().parseData();
    }

    @AfterClass
    public static void clean() throws Exception {
        ConnectionPool.getInstance().runScript(DIR + "clean.sql");
    }

    static ReportParams params(String key) {
        ReportParams p = new ReportParams();
        // The report name is the localized string for the key, while addnlParams keeps the raw
        // key.
        p.name = NmsUtil.GetString(key);
        p.addnlParams.put("reportName", key);
        p.time.startTime = 500L;
        p.time.endTime = 2000L;
        return p;
    }

    static ReportResponse report(ReportParams p) {
        ReportResponse r = new CapacityPlanningReports().generateReport(p);
        // Every capacity-planning call must answer with the cpReports page definition.
        assertEquals("cpReports", r.pageDef);
        return r;
    }

    static Map<Object, List> rows(ReportParams p) {
        return rows(report(p));
    }

    /**
     * Rows with the same first cell overwrite one another, so the tests rely on unique display
     * names.
     */
    static Map<Object, List> rows(ReportResponse r) {
        Map<Object, List> rows = new HashMap<Object, List>();
        for (Object row : (List) r.reportData) {
            rows.put(((List) row).get(0), (List) row);
        }
        return rows;
    }

    @Test
    public void overUtilizedDeviceIsYesWithItsPercentages() {
        ReportResponse r = report(params("webclient.reports.cpr.overutilized.name"));
        Map<Object, List> rows = rows(r);
        // CPR A exceeds 80 on 75% of its CPU polls and 25% of its memory polls and is marked Yes;
        // CPR C, at 60% for CPU, is still No.
        assertEquals(Arrays.asList("CPR A", "cprA", "Yes", "75% of the polls > 80", "25% of the polls > 80"), rows.get("CPR A"));
        assertEquals(Arrays.asList("CPR B", "cprB", "No", "0% of the polls > 80", ERR), rows.get("CPR B"));
        assertEquals(Arrays.asList("CPR C", "cprC", "No", "60% of the polls > 80", ERR), rows.get("CPR C"));
        // Header order: device name, verdict, then one column per monitor.
        assertEquals(Arrays.asList("Device Name", "Over-utilized", "CPU Utilization%", "Memory Utilization%"), Arrays.asList(r.headers.keySet().toArray()));
    }

    @Test
    public void idleDeviceWithUnpolledMonitorIsYes() {
        Map<Object, List> rows = rows(params("webclient.reports.cpr.idle.name"));
        assertEquals(Arrays.asList("CPR B", "cprB", "Yes", "75% of the polls < 5", ERR), rows.get("CPR B"));
        assertEquals(Arrays.asList("CPR A", "cprA", "No", "0% of the polls < 5", "0% of the polls < 10"), rows.get("CPR A"));
    }

    @Test
    public void filtersLeaveDevicesOut() {
        ReportParams p = params("webclient.reports.cpr.overutilized.name");
        // Category, logical group, business view and user each narrow the devices; for cprUser
        // only CPR A passes all of them, and for cprOther none does.
        p.category = "Server";
        p.logicalGroupId = 4041;
        p.bview = "cprBV";
        p.userName = "cprUser";
        assertEquals(Collections.singleton("CPR A"), rows(p).keySet());
        p.userName = "cprOther";
        assertTrue(rows(p).isEmpty());
    }

    @Test
    public void invalidCriteriaAbortsTheRows() {
        String conf = PureUtils.confDir;
        // Points the conf directory at the test folder for the reparse and restores it in finally
        // so later parses read the usual definitions.
        PureUtils.confDir = DIR;
        try {
            new CapacityPlanningReports().parseData();
        } finally {
            PureUtils.confDir = conf;
        }
        assertTrue(rows(params("cpr.bad.name")).isEmpty());
    }

    @Test
    public void customQueryReportRunsTheUsersStoredQuery() {
        ReportParams p = new ReportParams();
        // Report 4061 is a stored query for cprUser; run as cprOther, the data map comes back
        // empty.
        p.reportID = 4061L;
        p.userName = "cprUser";
        Map data = (Map) new CustomQueryReport().generateReport(p).reportData;
        assertEquals(Arrays.asList("NAME", "DISPLAYNAME"), data.get("columns"));
        assertEquals(Arrays.asList(Arrays.asList("cprA", "CPR A"), Arrays.asList("cprB", "CPR B"), Arrays.asList("cprC", "CPR C")), data.get("rows"));
        p.userName = "cprOther";
        assertTrue(((Map) new CustomQueryReport().generateReport(p).reportData).isEmpty());
    }
}
