/*
 * Tests the process search against fixture data. searchProcessOutput maps process rows to
 * application types, and the scheduled search records the applications of each host and then
 * schedules itself again. A RecordingScheduler captures the times that tasks are scheduled for.
 * setUp loads data.sql, points opm.wmi.hosts at a test host file and renames the local device, and
 * tearDown undoes each of these steps.
 */
package com.adventnet.me.appmanager;

import static org.junit.Assert.*;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class APMProcessSearchTest {

	/** Records what is scheduled on apm_scheduler_thread instead of running it. */
	static class RecordingScheduler extends Scheduler {
		/**
		 * The times passed to scheduleTask, in call order, compared below against
		 * System.currentTimeMillis values.
		 */
		final List<Long> times = new ArrayList<Long>();

		RecordingScheduler() {
			super("apm_scheduler_thread", 1);
		}

		/**
		 * Records the time only; the task never runs, so nothing fires on its own during the
		 * tests.
		 */
		public void scheduleTask(Runnable task, long when) {
			times.add(when);
		}
	}

	static RecordingScheduler scheduler;
	/**
	 * Captured at class load so that tearDown can restore it.
	 */
	static String localhost = NmsUtil.localhostDeviceName;

	@BeforeClass
	public static void setUp() throws Exception {
		scheduler = new RecordingScheduler();
		// The new local device name carries the apmsearch- prefix that the query in the second
		// test selects on.
		NmsUtil.localhostDeviceName = "apmsearch-server";
		System.setProperty("opm.wmi.hosts", new File("src/test/resources/apm/wmihosts").getAbsolutePath());
		ConnectionPool.getInstance().runScript("src/test/resources/apm/data.sql");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		NmsUtil.localhostDeviceName = localhost;
		System.clearProperty("opm.wmi.hosts");
		scheduler.stopThis();
		ConnectionPool.getInstance().runScript("src/test/resources/apm/clean.sql");
	}

	static Vector<Object> process(String commandLine, String name) {
		// Row layout: command line, executable path under C:\bin, process name, then "1".
		return new Vector<Object>(Arrays.asList(commandLine, "C:\\bin\\" + name, name, "1"));
	}

	@Test
	public void searchFindsTypesByNameAndCommandLineInProcessOrder() {
		Vector<Object> rows = new Vector<Object>();
		rows.add(process("C:\\pg\\postgres.exe -D data", "postgres.exe"));
		rows.add(process("java -cp b.jar org.apache.catalina.startup.Bootstrap", "java.exe"));
		rows.add(process("java -jar tool.jar", "java.exe"));
		rows.add(process("notepad.exe org.apache.catalina", "notepad.exe"));
		rows.add(process("postgres.exe --forklog", "postgres.exe"));
		// Five rows give two types. The first and fifth rows share a process name and yield a
		// single entry. The second row's command line yields the second type. The third row
		// matches nothing, and so does the notepad.exe row even though its arguments contain the
		// same package name. Entries follow the order of first appearance.
		assertEquals(Arrays.asList("PostgreSQL", "Tomcat-server"), ADMProcessSearch.searchProcessOutput(rows));
	}

	@Test
	public void scheduledSearchRecordsApplicationsOfWindowsHostsAndRunsAgainNextDay() throws Exception {
		long start = System.currentTimeMillis();
		APMProcessSearchScheduler search = APMProcessSearchScheduler.getInstance();
		// start and created bracket getInstance, so exactly one task must be scheduled 900000 ms
		// (15 minutes) after some moment in that window.
		long created = System.currentTimeMillis();
		assertEquals(1, scheduler.times.size());
		long first = scheduler.times.get(0);
		assertTrue(first >= start + 900000L && first <= created + 900000L);

		// Runs the search directly instead of through the scheduler.
		search.run();
		long end = System.currentTimeMillis();
		List<String> found = new ArrayList<String>();
		try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(
				"SELECT DeviceName, ApplicationName FROM APMSupportedApplications WHERE DeviceName LIKE 'apmsearch-%' ORDER BY 1, 2");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				found.add(rs.getString(1) + ":" + rs.getString(2));
			}
		}
		// no credentials: apmsearch-nocred is not read; the server's own PostgreSQL and MSSQL are not recorded
		assertEquals(Arrays.asList("apmsearch-hostA:MSSQL-DB-server", "apmsearch-hostA:Tomcat-server", "apmsearch-server:IIS-server"), found);
		// run scheduled one more task, 86400000 ms (one day) after some moment between start and
		// end.
		assertEquals(2, scheduler.times.size());
		long next = scheduler.times.get(1);
		assertTrue(next >= start + 86400000L && next <= end + 86400000L);
	}
}
