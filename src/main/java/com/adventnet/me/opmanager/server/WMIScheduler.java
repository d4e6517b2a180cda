/*
 * Runs WMI data collection tasks on one shared worker pool named WMI_EXEC, which takes its work
 * from an in-memory queue, and rebuilds that pool when too many of its threads stay stuck on long
 * polls. Callers add tasks through scheduleNow, and the pool's worker threads take them in order
 * through getTheWork. A background checker runs every five minutes and compares the poll start
 * times in WMIUtil's poll timing map against a configured duration. Once the blocked share reaches
 * a threshold, it suspends the WMI monitors of the agents involved, requests a thread dump, and
 * stops and recreates the pool. After a configured number of recreations it raises a critical
 * event, a mail and a banner, and a startup task clears any critical event left over.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.credential.ScheduleTestCredentialUtil;
import com.adventnet.me.opmanager.server.hostresource.WMIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDBackgroundActions;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDCacheHandler;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.me.opmanager.watchdog.dc.Protocols;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.diagnostics.GenerateThreadDump;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class WMIScheduler {
	/**
	 * Lazily built singleton; volatile so the double-checked locking in getInstance only ever
	 * publishes a fully initialized instance.
	 */
	private static volatile WMIScheduler handle = null;
	
	/**
	 * First-in, first-out queue of pending tasks, filled by scheduleNow and drained by the pool
	 * through getRunnable; it lives outside the pool, so queued tasks survive a pool recreation.
	 */
	private Vector<Runnable> runnableList = new Vector<>();

	/**
	 * Replaced under the object lock during recreation; volatile so the checker thread sees the
	 * new pool.
	 */
	private volatile WMIDataCollScheduler scheduler = null;
	/**
	 * Counts recreations since construction and is never reset, so the alert check in
	 * stopAndrecreateWMIDataCollScheduler matches at most once.
	 */
	private AtomicInteger recreationCount = null;
	
	/**
	 * Single thread that runs both the one-off alert clearing task and the periodic poll check;
	 * stays null outside non-central OPM/OPMPLUS setups.
	 */
	private ScheduledExecutorService pollTimingChecker = null;
	/**
	 * Keeps the configured WMI_EXEC thread count, so a recreated pool reuses it even if the lookup
	 * later returns -1; -1 means no count is known.
	 */
	private int wmiExecSchedulerThreadCount = -1;
	
	/**
	 * Defaults only; initializeSchedulerRefreshProps overwrites all five from configuration before
	 * the checker starts.
	 */
	private boolean refreshSchedulerOnThreadBlocks = true;
	private boolean enabledAlerting = false;
	private int noOfRefreshesToAlert = 3;
	private int blockedThreadsPercentageThresh = 50;
	private int blockingThreadsDurationInSeconds = 30 * 60;
	
	public static WMIScheduler getInstance() throws BadInitializeException {
		if (handle == null) {
			synchronized (WMIScheduler.class) {
				if (handle == null) {
					WMIScheduler tempHandle = new WMIScheduler();
					// The instance is assigned to handle only after initialize succeeds, so a
					// BadInitializeException leaves handle null and the next call tries again.
					tempHandle.initialize();
					handle = tempHandle;
				}
			}
		}
		return handle;
	}

	private WMIScheduler() {
		recreationCount = new AtomicInteger();
	}

	private void initialize() throws BadInitializeException {
		// The pool must exist before the checker starts, because checkPollTimings reads scheduler
		// without a null check.
		createWMIDataCollScheduler();
		checkAndStartSchedulerRefreshTask();
	}
	
	private void checkAndStartSchedulerRefreshTask() {
		initializeSchedulerRefreshProps();
		if ((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && !NmsUtil.isCentral) {
			Runnable alertCleraingRunnable = new Runnable() {
				@Override
				public void run() {
					clearSchedulerRefreshAlert();
				}
			};
			pollTimingChecker = Executors.newSingleThreadScheduledExecutor();
			// Runs once, 30 seconds after startup, whether or not the refresh check is enabled.
			pollTimingChecker.schedule(alertCleraingRunnable, 30, TimeUnit.SECONDS);
			
			if(refreshSchedulerOnThreadBlocks){
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						checkPollTimings();
					}
				};
				// First check after 5 minutes, then 5 minutes after each run ends, so two checks
				// never overlap on this single thread.
				pollTimingChecker.scheduleWithFixedDelay(runnable, 5, 5, TimeUnit.MINUTES);
				MonitoringLogger.monitoringOut.log("WMIScheduler :: checkPollTimings task has been scheduled",1);
			}else{
				MonitoringLogger.monitoringOut.log("WMIScheduler :: checkPollTimings task is not started. Enable status "+refreshSchedulerOnThreadBlocks,1);
			}
		}
	}
	
	private void initializeSchedulerRefreshProps(){
		refreshSchedulerOnThreadBlocks = FailedPDCacheHandler.getBooleanConfigValue("WMIThreadsRefresh_Enabled", true);
		blockedThreadsPercentageThresh = FailedPDCacheHandler.getIntegerConfigValue("WMIThreadsRefresh_BlockedPercentage", 50);
		// Configured in minutes and stored in seconds, e.g. the default 30 becomes 1800.
		blockingThreadsDurationInSeconds = FailedPDCacheHandler.getIntegerConfigValue("WMIThreadsRefresh_BlockedTimeInMins", 30) * 60;
		enabledAlerting = FailedPDCacheHandler.getBooleanConfigValue("WMIThreadsRefresh_EnableAlerting", false);
		noOfRefreshesToAlert = FailedPDCacheHandler.getIntegerConfigValue("WMIThreadsRefresh_AlertAfterNRefreshes", 3);
		
		MonitoringLogger.monitoringOut.log("WMIScheduler :: Refresh scheduler on thread blocks : [ "+refreshSchedulerOnThreadBlocks+" ], when "+blockedThreadsPercentageThresh+ "% threads are blocked for "+blockingThreadsDurationInSeconds+" seconds | Raise alert [ "+enabledAlerting+" ] when refreshed ["+noOfRefreshesToAlert+"] times.",1);
	}
	
	/**
	 * Reuses a scheduler already registered as WMI_EXEC if it is of this type, and throws if the
	 * name is held by another type. Thread count precedence is the configured count, then the
	 * remembered count, then the Scheduler default.
	 */
	private synchronized WMIDataCollScheduler createWMIDataCollScheduler() throws BadInitializeException {
		if (scheduler == null) {
			OpManagerLogger.WMI_JNI.log("WMIDataCollScheduler :: Trying to create WMI_EXEC scheduler", 1);
			String name = "WMI_EXEC";
			Scheduler sch = Scheduler.getScheduler(name);
			if (sch != null) {
				if (sch instanceof WMIDataCollScheduler) {
					OpManagerLogger.WMI_JNI.log("WMIDataCollScheduler :: Scheduler with the name  " + name + " already exists. Reusing that", 1);
					scheduler = (WMIDataCollScheduler) sch;
					return scheduler;
				} else {
					OpManagerLogger.WMI_JNI.log("WMIDataCollScheduler :: Cannot instantiate scheduler.  Scheduler with the name  " + name + " already exists",1);
					throw new BadInitializeException("Cannot instantiate scheduler.  Scheduler with the name  " + name + " already exists");
				}
			}
			int maxThreadNo = Scheduler.getNoOfThreadsSpecified(name);
			WMIDataCollScheduler weSch = null;
			if (maxThreadNo != -1) {
				wmiExecSchedulerThreadCount = maxThreadNo;
				weSch = new WMIDataCollScheduler(name, maxThreadNo);
			} else if (wmiExecSchedulerThreadCount != -1) {
				weSch = new WMIDataCollScheduler(name, wmiExecSchedulerThreadCount);
			} else {
				weSch = new WMIDataCollScheduler(name);
			}
			// Wait time and control count are set before start so the worker threads run with
			// them.
			weSch.initialize();
			weSch.start();
			scheduler = weSch;
		}
		return scheduler;
	}
	
	/**
	 * Does nothing when no pool exists. Clearing the poll timing map stops the start times of
	 * abandoned polls from setting off another restart at the next check. Tasks still in
	 * runnableList are kept and served by the new pool.
	 */
	public synchronized void stopAndrecreateWMIDataCollScheduler(List<Long> pdIdsToRemoveFromCache) throws BadInitializeException {
		if (scheduler != null) {
			OpManagerLogger.WMI_JNI.log("WMIDataCollScheduler :: Going to stop and recreate WMI_EXEC scheduler. Old scheduler main thread ID " + scheduler.getId(),1);
			scheduler.stopThis();
			scheduler.cleanUp();
			OpManagerLogger.WMI_JNI.log("WMIDataCollScheduler :: Stopped WMI_EXEC scheduler. Already recreated scheduler "+recreationCount.get()+" times",1);
			scheduler = null;
			WMIUtil.getInstance().clearPollTimingMap();
			WMIUtil.getInstance().removeUsingIDList(pdIdsToRemoveFromCache);
			// The count rises before recreation, so it still grows if createWMIDataCollScheduler
			// throws; in that case scheduler is left null.
			recreationCount.incrementAndGet();
			createWMIDataCollScheduler();
			// Exact equality means only the Nth refresh alerts: with the default 3, refreshes 1, 2
			// and 4 onward raise nothing.
			if(enabledAlerting && recreationCount.get() == noOfRefreshesToAlert) {
				generateSchedulerRefreshAlert();
			}
		}
	}
	
	/**
	 * Drops every queued task and stops the poll-timing checker. The scheduler field is left set.
	 */
	private void stopWMIDataCollScheduler() {
		// shutdownNow also cancels the pending periodic check.
		if(pollTimingChecker != null) pollTimingChecker.shutdownNow();
		if(scheduler != null) {
			scheduler.stopThis();
			scheduler.cleanUp();
		}
		runnableList.clear();
	}
	
	/**
	 * Blocked percentage is the number of polls older than the duration, times 100, over the
	 * pool's thread count, using integer division. For example, with 20 threads and 10 polls older
	 * than 1800 s, the result is 50%, which meets the default threshold of 50.
	 */
	private void checkPollTimings() {
		try {
			Thread.currentThread().setName("WMI Poll Timing checker :: " + new Date());
			long currentTime = System.currentTimeMillis();
			List<String> longRunningPDKeys = new ArrayList<String>();
			int threadCount = scheduler.getNumThreads();
			int longRunningThreads = 0;
			int blockedPercentage = 0;
			Map<String, Long> pollTimingMap = WMIUtil.getInstance().getPollTimingMap();
			
			MonitoringLogger.monitoringOut.log("WMIDataCollScheduler.checkPollTimings() :: Scheduler threads count ["+threadCount+"] | PollTimingMap is ["+pollTimingMap.size()+"] :: "+pollTimingMap, 1);
			
			long blockingThreadsDurationInMS = blockingThreadsDurationInSeconds * 1000 ; 
			for (String key : pollTimingMap.keySet()) {
				Long pollStartTime = pollTimingMap.get(key);
				if (pollStartTime != null) {
					long duration = currentTime - pollStartTime;
					if (duration > blockingThreadsDurationInMS) {
						longRunningThreads++;
						longRunningPDKeys.add(key);
					}
				}
			}
			// A zero thread count throws ArithmeticException here; the catch below logs it and the
			// check ends for this round.
			blockedPercentage = (longRunningThreads *100)/ threadCount;
			boolean restartScheduler = false;
			
			Set<String> longRunningDevices = null;
			List<Long> pdIdsToRemoveFromCache = null;
			
			// Compared with >=, so reaching the threshold exactly is enough to restart.
			if (blockedPercentage >= blockedThreadsPercentageThresh) {
				DataCollLogger.dataCollOut.log("WMIDataCollScheduler.checkPollTimings() :: Threshold percentage is " + blockedThreadsPercentageThresh + "%. Currently "+longRunningThreads+" threads ["+blockedPercentage+"%] are running for more than "+blockingThreadsDurationInSeconds+" seconds. \nPDKeys list "+longRunningPDKeys,1);
				restartScheduler = true;
				longRunningDevices = new HashSet<>();
				pdIdsToRemoveFromCache = new ArrayList<>();
				for(String key : longRunningPDKeys) {
					// Tab-separated key: second token is the agent, tokens after the third are PD IDs
					StringTokenizer st = new StringTokenizer(key, "\t");
					st.nextToken();
					String agent = st.nextToken();
					longRunningDevices.add(agent);
					st.nextToken();
					while(st.hasMoreTokens()) {
						// A non-numeric token throws NumberFormatException, which aborts the whole
						// check through the catch, so no agent is suspended and the pool is not
						// recreated.
						pdIdsToRemoveFromCache.add(Long.parseLong(st.nextToken()));
					}
				}
				MonitoringLogger.monitoringOut.log("WMIDataCollScheduler.checkPollTimings() :: Long running PD agents ["+longRunningDevices.size()+"] :: "+longRunningDevices+" | PD IDs to remove from cache ["+pdIdsToRemoveFromCache.size()+"] :: "+pdIdsToRemoveFromCache, 1);
				// The HashSet holds each agent once, so an agent with several stuck polls is
				// suspended only once.
				for(String agent : longRunningDevices) {
					//Suspend monitor
					FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(agent, Protocols.WMI, 33, "Threads were occupied for more than "+(blockingThreadsDurationInSeconds/60)+" minutes"));
					MonitoringLogger.monitoringOut.log("WMIDataCollScheduler.checkPollTimings() :: DCM has been notified for suspending WMI monitors of "+agent, 1);
				}
			}
			
			if(restartScheduler) {
				// The dump runs on its own thread so the pool recreation does not wait for it.
				new Thread(() -> {
					GenerateThreadDump.getInstance().generate(2, 30);
				}).start();
				stopAndrecreateWMIDataCollScheduler(pdIdsToRemoveFromCache);
			}
		}catch(Exception ex) {
			MonitoringLogger.printErr(1, "WMIDataCollScheduler.checkPollTimings() :: Exception ", ex);
		}
	}

	/**
	 * Non-static inner class so getTheWork can reach the enclosing instance's queue.
	 */
	class WMIDataCollScheduler extends Scheduler {
		WMIDataCollScheduler(String name) {
			super(name);
		}

		WMIDataCollScheduler(String name, int maxThreads) {
			super(name, maxThreads);
		}

		private void initialize() {
			setWaitTime(5L);
			// Twice the max thread count
			setRunnableControlCount(this.getMaxThreads()*2);
			OpManagerLogger.WMI_JNI.log("WMIDataCollScheduler :: Instantiated " + this.getName() + " scheduler with "+getNumThreads()+" threads.",1);
		}

		/**
		 * Synchronized on the pool, so only one worker at a time dequeues; a null return means the
		 * queue is empty.
		 */
		protected synchronized Runnable getTheWork() {
			return WMIScheduler.this.getRunnable();
		}
	}

	/**
	 * Takes from index 0, so tasks run in the order scheduleNow added them.
	 */
	private Runnable getRunnable() {
		if (runnableList.isEmpty()) {
			return null;
		}
		return runnableList.remove(0);
	}

	/**
	 * Rejects a task only when more than 20000 are queued, so the queue can hold up to 20001; a
	 * false return tells the caller the task was dropped.
	 */
	public boolean scheduleNow(Runnable task) {
		if (runnableList.size() > 20000) {
			return false;
		}
		return runnableList.add(task);
	}

	/**
	 * Works on the static handle rather than this. handle is nulled even when stopping fails, so
	 * the next getInstance builds a fresh scheduler and pool.
	 */
	public void releaseResources() {
		try {
			handle.stopWMIDataCollScheduler();
			handle = null;
		} catch (Exception ex) {
			handle = null;
			ex.printStackTrace();
		}
	}
	
	/**
	 * Raises the critical event only when no critical alert exists for the entity, which avoids
	 * duplicates. The mail and banner go out each time this runs. The message gets "WMI", the
	 * refresh count and the duration in minutes.
	 */
	private void generateSchedulerRefreshAlert(){
		try{
			String entity = "WMISchdulerRefresh";
			String message = MessageFormat.format(NmsUtil.GetString("schulder.threads.refreshed.message.alarm"), "WMI", recreationCount.get(), (blockingThreadsDurationInSeconds/60));
			MonitoringLogger.printLog(1, "WMIScheduler :: Going to generate scheduler refresh alert. Refreshed "+recreationCount.get()+" times");
			Alert alert = ScheduleTestCredentialUtil.getInstance().getAlert(entity);
			if(alert == null || alert.getSeverity() != OpManagerUtil.getInstance().getCriticalSeverity()) {
				OpManagerServerUtil.generateEvent("System", OpManagerUtil.getInstance().getCriticalSeverity(), entity, "Data Collection", message, "DataCollection_SchedulerRefreshWMI_DOWN", "", "DataCollection_DOWN");
			}
			String productName = RebrandingUtil.getInstance().getRebrandProps().getProperty("productName");
			// The subject is prefixed with the rebranded product name when one is set.
			String subject = productName!=null?productName+" - "+message:message;
			SendEmail se = new SendEmail();
		    se.sendMail(message, null, null, null, subject, null, null,null);
		    
		    initiateBannerMessage();
		}catch(Exception ex) {
			MonitoringLogger.printErr(1, "WMIScheduler :: Exception while sending alert/mail for WMI Scheduler threads refresh", ex);
		}
	}
	
	/**
	 * Sends the clear event only when the stored alert is still critical, so a restart rearms an
	 * alert raised before it.
	 */
	private void clearSchedulerRefreshAlert(){
		String entity = "WMISchdulerRefresh";
		String message = MessageFormat.format(NmsUtil.GetString("schulder.threads.refreshed.rearm.startup"), "WMI");
		Alert alert = ScheduleTestCredentialUtil.getInstance().getAlert(entity);
		if(alert != null && alert.getSeverity() == OpManagerUtil.getInstance().getCriticalSeverity()) {
			OpManagerServerUtil.generateEvent("System", OpManagerUtil.getInstance().getClearSeverity(), entity, "Data Collection", message, "DataCollection_SchedulerRefreshWMI_UP", "", "DataCollection_UP");
		}
	}
	
	private void initiateBannerMessage(){
		try{
			String message = MessageFormat.format(NmsUtil.GetString("schulder.threads.refreshed.message.banner"), "WMI", recreationCount.get(), (blockingThreadsDurationInSeconds/60));
			
			Properties dataProps = new Properties();
			dataProps.put("showInstantNotification", message);
			JSONObject jsonObj = APIUtil.getInstance().propertiesToJSONObject(dataProps);
			
			Map notifProps = new Properties();
			notifProps.put("data", jsonObj.toString());
			// Limits the instant notification to administrators.
			notifProps.put("showAdminOnly", true);
			notifProps.put("notifyInterval",3600);
			OpManagerInfoFetcher.getInstance().addInstantAlert("WMIThreadRefresh",notifProps);
			MonitoringLogger.printLog(1, "WMIScheduler :: Initiated banner message for WMI Scheduler threads refresh");
		}catch(Exception ex) {
			MonitoringLogger.printErr(1, "WMIScheduler :: Exception while initiating banner message for WMI Scheduler threads refresh", ex);
		}
	}
}
