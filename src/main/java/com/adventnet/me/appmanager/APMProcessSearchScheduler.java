/*
 * A single scheduled task finds application types running on Microsoft-vendor devices and stores
 * them in the APMSupportedApplications table. The constructor places the task on a one-thread
 * scheduler to run 15 minutes later. Each run lists devices not yet recorded, reads their
 * Win32_Process table over WMI and matches it through ADMProcessSearch.searchProcessOutput. It
 * then stores all matches in one batch. The run schedules itself again 24 hours later only while
 * App Manager is not installed and the search is allowed. exisitingDevicesList is shared by
 * getAllWindowsDevices, which excludes and caps on it, and addAPMSupportedApplications, which
 * extends it.
 */
package com.adventnet.me.appmanager;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class APMProcessSearchScheduler implements Runnable {

    /**
     * Lazily created by getInstance; creating an instance also schedules it, so only getInstance
     * should be used to obtain it.
     */
    private static APMProcessSearchScheduler apmSchd = null;
    /**
     * 86400000 ms is 24 hours between the starts of two runs.
     */
    private long interval = 86400000L;
    Scheduler scheduler = null;
    /**
     * Names of devices already recorded, loaded from the database when empty and extended as new
     * results are stored.
     */
    private List<String> exisitingDevicesList = new ArrayList();
    /**
     * Handed to APIDBUtil.getDevicesList whenever the recorded list is reloaded.
     */
    private List apmSupportedDeviceList = new ArrayList();

    public APMProcessSearchScheduler() {
        initialize();
    }

    public static synchronized APMProcessSearchScheduler getInstance() {
        if (apmSchd == null) {
            apmSchd = new APMProcessSearchScheduler();
        }
        return apmSchd;
    }

    private void initialize() {
        String threadName = "apm_scheduler_thread";
        // An existing scheduler with this thread name is reused; only a newly created one, with
        // one thread, is started here.
        scheduler = Scheduler.getScheduler(threadName);
        if (scheduler == null) {
            scheduler = Scheduler.createScheduler(threadName, 1);
            scheduler.start();
        }

        // 900000 ms delays the first run by 15 minutes.
        scheduler.scheduleTask(this, System.currentTimeMillis() + 900000L);
        APMPluginLogger.critical("APMProcessSearchScheduler :: initialize : is added to the scheduler");
    }

    @Override
    public void run() {
        List<String> allWindowsDevicesList = null;
        int devCount = 0;
        try {
            allWindowsDevicesList = getAllWindowsDevices();
            // Null means 100 or more devices are already recorded; returning here also skips the
            // rescheduling below, so no further runs happen.
            if (allWindowsDevicesList == null) {
                return;
            }
            APMPluginLogger.critical("APMProcessSearchScheduler :: Thread started");
            // Taken before the scan, so the next run is due 24 hours after this one began, however
            // long the scan takes.
            long nextScheduleTime = System.currentTimeMillis() + this.interval;
            HashMap<String, List> apmSupportedDevices = new HashMap();
            try {
                for (String devName : allWindowsDevicesList) {
                    HRDetails hrd = HostResourceAPI.getInstance().getHRDetails(devName);
                    if (hrd != null) {
                        ArrayList varColumns = new ArrayList();
                        varColumns.add("ProcessId");
                        varColumns.add("Name");
                        varColumns.add("ExecutablePath");
                        varColumns.add("CommandLine");
                        String className = "Win32_Process";
                        String nameOfTheMO = APIUtil.getInstance().getPollUsing(devName, true);
                        // devCount grows only after a successful WMI fetch, so every 100
                        // successful devices add a 30 second pause on top of the 10 second pause
                        // per device.
                        if (devCount == 100) {
                            Thread.sleep(30000L);
                            devCount = 0;
                        }
                        try {
                            // Fetches only the four listed columns of Win32_Process, polled
                            // through the managed object named by getPollUsing.
                            Vector processList = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(nameOfTheMO, hrd, null, className, varColumns, null, true)).getDataVector();
                            List<String> apmList = ADMProcessSearch.searchProcessOutput(processList);
                            APMPluginLogger.critical("APMProcessSearchScheduler :: searchProcessOutput : Supported applications list : " + apmList);
                            // Devices with no matching application are not stored or recorded, so
                            // later runs query them again.
                            if (!apmList.isEmpty()) {
                                apmSupportedDevices.put(devName, apmList);
                            }
                            devCount++;
                            Thread.sleep(10000L);
                        } catch (WMIDataException wmiex) {
                            APMPluginLogger.error(4, "APMProcessSearchScheduler :: WMIDataException while getting supported applications details", wmiex);
                        } catch (Exception ex) {
                            APMPluginLogger.error(4, "APMProcessSearchScheduler :: Exception while getting supported applications details", ex);
                        }

                    }
                    hrd = null;
                }
                // Everything found in this run is written in one call after all devices are
                // scanned.
                addAPMSupportedApplications(apmSupportedDevices);
            } catch (Exception ex) {
                APMPluginLogger.error(4, "APMProcessSearchScheduler :: Exception during the scheduler process", ex);
            }
            // If App Manager is installed or the search is no longer allowed, nothing is scheduled
            // and the task stops for good.
            if (!AppManagerAuthUtil.isAppManagerInstalled()) {
                boolean isAPMAppSearchAllowed = OpManagerServerUtil.checkIfAPMAppSearchAllowed();
                if (isAPMAppSearchAllowed) {
                    scheduler.scheduleTask(this, nextScheduleTime);
                }
            }
            // The count is of devices with at least one matching application, not of devices
            // scanned.
            APMPluginLogger.critical("APMProcessSearchScheduler :: is finished for :: " + apmSupportedDevices.size() + " devices.");
        } catch (Exception ex) {
            APMPluginLogger.error(4, "APMProcessSearchScheduler :: Exception while starting APMProcessSearchScheduler", ex);
        }
    }

    /**
     * Builds a query for Microsoft-vendor device names that are present in ManagedObject,
     * OpManagerObject and Node, excluding recorded devices through bound parameters. When the
     * query fails, the error is logged and the names read so far, possibly none, are returned.
     */
    private List getAllWindowsDevices() {
        String[] devList = null;
        List<String> toReturn = new ArrayList();
        StringBuilder query = new StringBuilder("select ManagedObject.NAME from ManagedObject inner join OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME left join VENDORDETAILS on OpManagerObject.VENDORID=VENDORDETAILS.VENDORID inner join Node on Node.NAME=ManagedObject.NAME and OpManagerObject.VENDORID = (select VENDORID from VENDORDETAILS where NAME='Microsoft')");
        StringBuilder subQuery = new StringBuilder(" where ManagedObject.NAME not in ( ");

        // The recorded list is reloaded from the database only while it is empty.
        if (exisitingDevicesList == null || exisitingDevicesList.isEmpty()) {
            exisitingDevicesList = APIDBUtil.getInstance().getDevicesList(apmSupportedDeviceList);
        }

        // 100 or more recorded devices is the cap at which the search stops returning devices.
        if (exisitingDevicesList.size() >= 100) {
            return null;
        }

        if ((exisitingDevicesList != null) && !exisitingDevicesList.isEmpty()) {
            devList = exisitingDevicesList.toArray(new String[]{});
            // One placeholder per recorded device: three devices give " where ManagedObject.NAME
            // not in ( ?,?,?)".
            for (int i = 0; i < devList.length; i++) {
                if (i == 0) {
                    subQuery.append("?");
                } else {
                    subQuery.append(",?");
                }
            }
            subQuery.append(")");
            query.append(subQuery);
        }
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());

            if (devList != null) {
                for (int i = 0; i < devList.length; i++) {
                    // JDBC parameters are 1-based, so devList[0] binds to parameter 1.
                    ps.setString(i + 1, devList[i]);
                }
            }
            APMPluginLogger.debug("APMProcessSearchScheduler :: getAllWindowsDevices : query : " + query.toString());
            rs = ps.executeQuery();
            while (rs.next()) {
                String deviceName = rs.getString(1);
                toReturn.add(deviceName);
            }

            return toReturn;
        } catch (Exception ex) {
            APMPluginLogger.error(1, "APMProcessSearchScheduler :: Exception while getting Windows Devices List", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                APMPluginLogger.error(4, "APMProcessSearchScheduler :: Exception while closing resultset and PreparedStatement", ex);
            }
        }

        return toReturn;
    }

    /**
     * Stores one row per device and application for devices not yet recorded, all in one
     * DataAccess.add. On a failure the devices are taken off the recorded list again, so that a
     * later run stores them.
     */
    private void addAPMSupportedApplications(HashMap<String, List> apmMap) {
        try {
            DataObject apmDo = new WritableDataObject();
            for (String deviceName : apmMap.keySet()) {
                // Devices already recorded are skipped, so a device's rows are stored at most once
                // while it stays on the list.
                if (!this.exisitingDevicesList.contains(deviceName)) {
                    List<String> apmList = apmMap.get(deviceName);
                    for (String appName : apmList) {
                        Row row = new Row("APMSupportedApplications");

                        // On the local server device, PostgreSQL and MSSQL-DB-server are never
                        // stored; the row built for them is dropped.
                        if ((NmsUtil.localhostDeviceName.equals(deviceName)) && (("PostgreSQL".equals(appName)) || ("MSSQL-DB-server".equals(appName)))) {
                            continue;
                        }
                        row.set("DeviceName", deviceName);
                        row.set("ApplicationName", appName);
                        apmDo.addRow(row);
                    }
                    // The device is recorded even when every one of its applications was skipped
                    // above.
                    this.exisitingDevicesList.add(deviceName);
                }
            }
            // DataAccess.add is called only when at least one row was collected.
            if ((apmDo != null) && (!apmDo.isEmpty())) {
                DataAccess.add(apmDo);
            }
        } catch (Exception ex) {
            APMPluginLogger.error(4, "APMProcessSearchScheduler :: Exception Occurred while adding entries in APMSupportedApplications table", ex);
            this.exisitingDevicesList.removeAll(apmMap.keySet());
        }
    }
}
