/*
 * Queues switch-stack data collection on one fixed thread pool built by a lazy singleton;
 * getInstance must run first, since only the constructor creates the pool that collectData submits
 * to and shutDown stops.
 */
package com.adventnet.me.opmanager.switchstack;

import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;

import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class SwitchStackPollHandler {

	private static ThreadPoolExecutor pollExecutor = null;

	private static volatile SwitchStackPollHandler handler = null;

	private SwitchStackPollHandler() {
		Properties threads = OpmCommonUtil.getInstance().readTheConfFile();
		int pollThreadCount = 2;
		// Any failure here, such as a configured value that is not an Integer, leaves the pool at
		// 2 threads.
		try {
			if (threads.containsKey("switchstack_poll")) {
				pollThreadCount = (Integer) threads.get("switchstack_poll");
			}
		} catch (final Exception ex) {
			OpManagerLogger.printLog(1,
					"SwitchStackPoll Error while getting thread count value. Default value 2 is set.");
			pollThreadCount = 2;
		}
		pollExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(pollThreadCount);
	}

	public static SwitchStackPollHandler getInstance() {
		if (handler == null) {
			synchronized (SwitchStackPollHandler.class) {
				// Re-checked under the class lock so concurrent first callers build only one
				// instance and one pool.
				handler = (handler == null) ? new SwitchStackPollHandler() : handler;
			}
		}
		return handler;
	}

	public void collectData(ManagedObject mObj, boolean isDiscovery) {
		// The object must be an SnmpNode; nodes with no OID, or with no mapped device type, are
		// skipped.
		String sysOID = ((SnmpNode) mObj).getSysOID();
		if ((sysOID == null) || (SwitchStackUtil.getInstance().getDeviceType(sysOID) == null)) {
			return;
		}
		String devType = SwitchStackUtil.getInstance().getDeviceType(sysOID);
		// A backlog of 10000 or more queued tasks drops this request after logging it, instead of
		// letting the queue grow.
		if (pollExecutor.getQueue().size() >= 10000) {
			OpManagerLogger.printLog(4,
					"SwitchStackPoll:: Stack Poll pending task exceeds 10000 limit so skipping stack poll for "
							+ mObj.getMoID());
			return;
		}
		// The device type must contain an underscore; only the part before the first one is
		// passed, so "abc_def" yields "abc".
		pollExecutor.submit(new SwitchStackDataCollector(mObj, isDiscovery, devType.substring(0, devType.indexOf("_"))));
	}

	public void shutDown() {
		pollExecutor.shutdown();
	}

}
