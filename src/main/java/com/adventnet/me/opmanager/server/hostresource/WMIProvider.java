/*
 * Runs WMI data collection for batches of polled data: each batch is filtered, split into single
 * monitors and multi-node graph groups (by agent, then by collector oid), and run on the caller's
 * thread, a new thread or the WMIScheduler queue. A collection builds fetch properties from the
 * WMIClassCache entry for the oid, fetches a table through the WMI data fetcher, maps table
 * columns to the variables of a postfix expression, and evaluates it per instance. $DELTA counters
 * keep their previous readings in the static lastValuesTable, shared by every provider instance
 * and scheduler thread. Outside test mode, each PD is registered in WMIUtil's PD list and poll
 * timing map while in flight, and must be removed from both once it is stored or fails.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.me.opmanager.server.WMIScheduler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.audit.PollingStatsUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ProcessUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDCacheHandler;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Acts as the WMI ProtocolProvider; collectData is the entry point, and everything below it either
 * collects, evaluates or stores the values for the PDs it is handed.
 */
public class WMIProvider implements ProtocolProvider
{
   
 /**
  * Maps a PD key to a Hashtable from instance name plus counter token to the last BigInteger
  * reading; it is static, so readings persist across polls and are shared by all instances and
  * threads.
  */
 static Hashtable lastValuesTable = new Hashtable();
 /**
  * Shared by all threads to turn class-cache expressions into postfix vectors and to evaluate them
  * with the collected values.
  */
 public static ExpressionEvaluator ee = new ExpressionEvaluator();
 private WMIDataFetcherInterface df;
 private PollAPI pollAPI;
 /**
  * Policy names whose WMI-group PDs are collected as grouped multi-node graphs instead of one by
  * one; the constructor can append to this static list.
  */
 static List defaultWMIMultipleNodeGraphs = OpManagerServerUtil.getDefaultWMIBasedMultipleNodeGraphs();
 private DataCollectionAudit audit = null;
 /**
  * Monitor names for which a zero $DELTA on a token ending in _Base makes handleCounter store 0 at
  * once instead of evaluating the expression.
  */
 static List deltaWithBaseMonitors=new ArrayList();
 
 /**
  * When true, PDs flagged as simulated take their credentials from wmiSimHost instead of from
  * their own agent.
  */
 boolean isWMISimEnabled = Boolean.FALSE;
 String wmiSimHost = null;
 
 /**
  * Static switch, set through setWMIDebug, that turns on the per-PD timing and diagnostic logs for
  * every instance.
  */
 static boolean isWMIDebug =false;
 /**
  * Read only through getWmiDebugDateFormat, which hands each caller its own clone, because
  * SimpleDateFormat holds mutable state while formatting.
  */
 public static SimpleDateFormat wmiDebugDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
 
 /**
  * When set, any poll whose fetch round trip exceeds latencyPollsThresholdInMS is written to the
  * latency poll log.
  */
 private boolean logLatencyPollDetails = false;
 /**
  * Default threshold is 2 * 60 * 1000 = 120000 ms; the constructor replaces it only on OPM or OPM
  * Plus non-central servers.
  */
 private long latencyPollsThresholdInMS = 2 * 60 * 1000;
 
 /**
  * Any exception ends initialization at that step and is ignored, so fields not yet assigned keep
  * their defaults; modifyPollData looks up pollAPI again for that reason.
  */
 public WMIProvider()
    {
        try 
        {
            audit = DataCollectionAudit.getInstance();
            df                  = WMIDataFetcherUtil.getWMIDataFetcherInterface();
            pollAPI             = (PollAPI) NmsUtil.getAPI ("PollAPI");
            
            wmiSimHost = PollingStatsUtil.getInstance().getProperty("WMI_PDSIM_HOST");
            // Simulation is turned on only when the property is exactly the string "true".
            isWMISimEnabled = PollingStatsUtil.getInstance().getProperty("WMI_PD_SIMULATION")!=null && "true".equals(PollingStatsUtil.getInstance().getProperty("WMI_PD_SIMULATION"));
            
            deltaWithBaseMonitors.add("WMIAvgDiskReadLatency");
            deltaWithBaseMonitors.add("WMIAvgDiskWriteLatency");
            
            // The three mounted-partition graph names are added only when the free-space name is
            // not in the list yet, so building several providers does not append them again.
            if(!defaultWMIMultipleNodeGraphs.contains("WMI-FreeMountedPartitionSpaceInGB")){
                defaultWMIMultipleNodeGraphs.add("WMI-UsedMountedPartitionSpaceInGB");
                defaultWMIMultipleNodeGraphs.add("WMI-FreeMountedPartitionSpaceInGB");
                defaultWMIMultipleNodeGraphs.add("WMI-MountedPartition");
            }
            if((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && !NmsUtil.isCentral){
            	logLatencyPollDetails = FailedPDCacheHandler.getBooleanConfigValue("LatencyPolls_EnableLogging", false);
            	// The configured value is in minutes; for example, a setting of 5 gives 5 * 60 *
            	// 1000 = 300000 ms.
            	latencyPollsThresholdInMS = FailedPDCacheHandler.getIntegerConfigValue("LatencyPolls_ThresholdInMins", 2) * 60 * 1000;
            	OpManagerLogger.WMI_JNI.log("WMIProvider :: Write Latency poll details [" + logLatencyPollDetails + "] when takes more than " + latencyPollsThresholdInMS + " ms", 1);
            }
        } 
        catch (Exception e) {}
    }

 /**
  * Sorts the batch into single-monitor PDs and grouped PDs, fetches credentials once, and
  * dispatches each unit of work. Test PDs run right away; polling PDs are queued on WMIScheduler,
  * and a PD rejected by a full queue is audited and released.
  */
 @Override
    public void collectData(Vector pdatas) 
    {
        try
        {
                // Without the WMI data library nothing can be fetched, so the batch is dropped
                // before any PD is registered.
                if(!WMIUtil.getInstance().isWMIDatadllLoaded())
                {
                    if(isWMIDebug)
                    {
                        OpManagerLogger.WMI_JNI.log("Returning as WMIData.dll is not loaded", 1);
                    }
                    return;
                }
                
                // Test mode is read from the first PD only and applied to the whole batch; an
                // empty vector counts as polling.
                boolean isTestMonitor = pdatas.size() > 0 ? ((PolledData)pdatas.get(0)).testDataInSync() : false;
                
                if(!isTestMonitor){
                    // Polling PDs are registered in WMIUtil's list before collection; if the
                    // vector is empty after this call, there is nothing left to do.
                    WMIUtil.getInstance().updatePDList(pdatas);
                    if(pdatas.isEmpty())
                    {
                        return;
                    }
                }
    
            Vector wmiIVect = new Vector();
            PolledData pd = null;
            Map<String, Map<String, List<PolledData>>> multipleGraphsMap = new HashMap<String, Map<String, List<PolledData>>>();
            Map<String, List<PolledData>> pdObjMap = null;
            List<PolledData> pdObjects = null;
            long collDataStTime = System.currentTimeMillis();
            DeviceCache device = null;
            
            for( Enumeration pdEnu = pdatas.elements(); pdEnu.hasMoreElements(); )
            {
                pd = (PolledData) pdEnu.nextElement();
                
                if(isWMIDebug)
                {
                    OpManagerLogger.WMI_JNI.log("PollingThreadAnalysis_POLLID | "+pd.getProtocol()+" | "+pd.getId()+"_"+pd.getTimeVal()+" | "+pd.getKey()+" | Provider reached Time | " + System.nanoTime(), 1);
                }
                
                String oid = pd.getOid();
                
                // In Standard Edition, PDs whose oid starts with MSSQL, AD. or Exchange are
                // deactivated and persisted through modifyPollData, released from the PD list, and
                // never collected.
                if(NmsUtil.isOPMStandardEdition && (oid.startsWith("MSSQL") || oid.startsWith("AD.") || oid.startsWith("Exchange"))){ // In Standard Edition, MSSQL, AD and Exchange polled data are deactivated
                 try {
                     modifyPollData(pd);
                 } catch (Exception ex) {
                     OpManagerLogger.WMI_JNI.log("WMIProvider::: Problem while modifying the PolledData::: "+oid, 3);
                 }
                 if(!isTestMonitor) WMIUtil.getInstance().removeUsingPDList(List.of(pd));
                 continue;
                }
                
                // AD PDs on a cached device whose parent category is no longer DomainController
                // are audited with code 34 and skipped; PDs whose device is not in the cache carry
                // on.
                if(oid.startsWith("AD.") && (device = DeviceCacheHandler.getInstance().getDevice(pd.getAgent())) != null && !"DomainController".equals(CategoryHandler.getInstance().getParentCategory(device.getCategory()))){
                    audit.logFailure(pd,"Parent category has been changed from DomainController", true, 34);
                    if(!isTestMonitor) WMIUtil.getInstance().removeUsingPDList(List.of(pd));
                    continue;
                }

                String groupName= pd.getGroupName();
                
				// WMI-group PDs outside the multi-node list are collected one by one; every other
				// PD is grouped by agent and then by oid, so one query per oid serves all PDs in
				// that group.
				if(groupName.equalsIgnoreCase("WMI") && !defaultWMIMultipleNodeGraphs.contains(pd.getPolicyName())) 
				{
					wmiIVect.addElement(pd);
				}
				else
				{
					if((pdObjMap = multipleGraphsMap.get(pd.getAgent())) == null){
						multipleGraphsMap.put(pd.getAgent(),pdObjMap = new HashMap<String, List<PolledData>>());
					}
					if((pdObjects = pdObjMap.get(pd.getOid())) == null){
						pdObjMap.put(pd.getOid(),pdObjects = new ArrayList<PolledData>());
					}
					pdObjects.add(pd);
				}
            }
			// pd now holds the last PD of the loop; its stats flag, simulation flag and agent are
			// applied to the whole batch below.
			final boolean isStatsEnabled = pd.isStatsEnabled();

            // Credentials are fetched once, for the simulation host or for the last PD's agent,
            // and shared by every task started for this batch.
            HRDetails hrd= ((pd.isSimulatedPD() &&  isWMISimEnabled)? HostResourceAPI.getInstance().getHRDetails(wmiSimHost):HostResourceAPI.getInstance().getHRDetails(pd.getAgent()));
			// Without credentials the whole batch is audited as failed and, outside test mode,
			// released from the PD list.
			if(hrd == null)
			{
				 audit.logFailure(pdatas,"No WMI Credentials associated to the device",true);
				 if(!isTestMonitor) WMIUtil.getInstance().removeUsingPDList(pdatas);
				 return;
			}
			
            for(final Enumeration<PolledData> pdEnu =  wmiIVect.elements();pdEnu.hasMoreElements();)
			{
                final PolledData polld = pdEnu.nextElement();
                long collDataInitTime = collDataStTime;
                // The test-mode flag is read from the batch's last PD, not from polld.
                final boolean testFlg = pd.testDataInSync();
                if(testFlg)
                {
                    // A PD with a real-time listener is collected on the calling thread, so the
                    // result exists when collectData returns; other test PDs run on a new thread.
                    if (pd.rt_listener != null)
                    {
                        collectDataForWMIImproved(polld, hrd, collDataInitTime, -1);
                    }
                    else 
                    {
                        new Thread(() -> {
                            collectDataForWMIImproved(polld, hrd, collDataInitTime, -1);
                        }).start();
                    }
                }
                else { //polling
                  // Collect Data for Poll Data
                   boolean status = WMIScheduler.getInstance().scheduleNow(new Runnable() {
                        public void run()
                        {
                            // The schedule time is taken when the queued task starts, and only if
                            // stats are enabled; -1 tells the collector to skip the stats fields.
                            final long currTime = isStatsEnabled ? System.currentTimeMillis() : -1;
                            collectDataForWMIImproved(polld, hrd, collDataInitTime, currTime);
                        }
                    });
                   // scheduleNow returned false because the queue is full; the PD is counted as
                   // discarded, audited, and, if it is polling, released so it is not left marked
                   // in use.
                   if(!status)
                   {
                       DataCollectionAudit.getInstance().incrementWmiDiscardedPdsDueToQueueLimit();
                       DataCollectionAudit.getInstance().logFailure(polld,"Scheduler queue limit reached"); 

                       if(isWMIDebug)
                       {
                           OpManagerLogger.WMI_JNI.log("Scheduler queue limit reached | "+polld.getKey(), 1);
                       }
                       if(!polld.testDataInSync()) 
                       {
                           WMIUtil.getInstance().removePD(new Long(polld.getId()));
                       }
                   }
                }
			}
            if(multipleGraphsMap != null)
            {
                for(Map.Entry<String, Map<String, List<PolledData>>> mainMap : multipleGraphsMap.entrySet())
                {
                    String agentName = mainMap.getKey();
                    Map<String, List<PolledData>> pdMap = mainMap.getValue();

                    // Each entry pairs one collector oid with all PDs of that oid on one agent, so
                    // one class-cache lookup and one WMI query serve the whole list.
                    for(Map.Entry<String, List<PolledData>> subMap : pdMap.entrySet())
                    {
                        String wmiCollectorName = subMap.getKey();
                        WMIClassCache wmiCache = WMIClassCacheHandler.getInstance().getWMIClassCache(wmiCollectorName);
                        
                        List<PolledData> wmiPds = subMap.getValue();
                        long collDataInitTime = collDataStTime;
                        
                        // The list is never empty, because a list is created only when its first
                        // PD is added; the first PD decides test or polling mode for the group.
                        PolledData pd0 = wmiPds.get(0);
                        
                        if(pd0.testDataInSync()){
                             if (pd0.rt_listener != null)
                             {
                                 collectAndStoreDataForDiskGraphs(wmiPds, hrd, wmiCache, collDataInitTime, -1);
                             }
                             else 
                             {
                                 new Thread(() -> {
                                     collectAndStoreDataForDiskGraphs(wmiPds, hrd, wmiCache, collDataInitTime, -1);
                                 }).start();
                             }
                        }
                        else
                        {//polling

                            // Collect Data for Poll Data
                            boolean status = WMIScheduler.getInstance().scheduleNow(new Runnable() {
                                public void run(){
                                    
                                    final long currTime = isStatsEnabled ? System.currentTimeMillis() : -1;
                                    collectAndStoreDataForDiskGraphs(wmiPds, hrd, wmiCache, collDataInitTime, currTime);
                                }
                            });
                            if(!status){
                                DataCollectionAudit.getInstance().incrementWmiDiscardedPdsDueToQueueLimit();
                                DataCollectionAudit.getInstance().logFailure(wmiPds,"Scheduler queue limit reached"); 
                                if(isWMIDebug)
                                {
                                    OpManagerLogger.WMI_JNI.log("Scheduler queue limit reached | "+pd0.getKey()+" | "+wmiPds.size(), 1);
                                }
                                if(!pd0.testDataInSync())
                                {
                                    WMIUtil.getInstance().removeUsingPDList(wmiPds);
                                }
                            }
                        } 
                    }
                }
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one WMI table for a group of PDs that share agent and oid, then matches each PD's
     * name to a row and evaluates the expression for that row alone. pollingPDIDs holds the IDs
     * not yet stored, so every failure path audits and releases only those.
     */
    private void collectAndStoreDataForDiskGraphs(final List<PolledData> wmiPds, HRDetails hrd,final WMIClassCache wmiCache,final long initTime, final long pdschTime) 
    {
        DefaultTableModel wmiOpTableModel = null;

        String nameSpace = null;
        final String className;
        final String criteria;

        Properties dataFetchProps = null;

        HashMap<String, Vector> valueHashMap = null;

        PolledData pd = wmiPds.get(0);
        Vector expressionPostFix = null;
        ArrayList variableColumns = null;
        PolledData multipleGraphPd = null;

        long pdReqDLLTime = 0L;
        long pdRespFromDLLTime = 0L;
        String thrDet = null;

        // Stats are filled in only when enabled and a real schedule time was passed; -1 marks test
        // runs or disabled stats.
        final boolean setStats = pd.isStatsEnabled() && pdschTime != -1;
        final List<Long> pollingPDIDs = new ArrayList<Long>();

        boolean isTestMonitor = pd.testDataInSync();
        // The timing key is the first PD's key followed by each polling ID after a tab, for
        // example "key\t101\t102"; the same string must be used for the later removal.
        String keyForTimingMap = pd.getKey();

        if (!isTestMonitor) {
            for (PolledData local : wmiPds) {
                pollingPDIDs.add(local.getId());
                keyForTimingMap += "\t" + local.getId();
            }
        }

        try 
        {

            // The second argument is passed as true; the result names the machine that runs the
            // query for this agent.
            String collectMachineName = APIUtil.getInstance().getPollUsing(pd.getAgent(), true);
            try
            {
                // If reading the namespace fails, the stack trace is printed and the fetch goes on
                // with a null namespace.
                nameSpace = wmiCache.getNameSpace();
            }
            catch(Exception exp)
            {
                exp.printStackTrace();
            }
            String expression = wmiCache.getExpression();
            className = wmiCache.getClassName();
            criteria = wmiCache.getCriteria();
            String instance = wmiCache.getInstance();
            // Variables are the postfix tokens that are not numbers, operators, "sum" or
            // $-prefixed; these become the columns requested from WMI.
            expressionPostFix = ee.convert_toPostFix(expression);
            variableColumns = getVariables(expressionPostFix);
            dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, nameSpace, className, variableColumns, criteria,true);
            // Renaming the thread puts the start time and PD key into thread dumps taken while the
            // fetch runs.
            Thread.currentThread().setName("WMI ::  " + (new Date()).toString() + " " + pd.getKey());
            thrDet = "WMI::" + Thread.currentThread().getId();
            pdReqDLLTime = System.currentTimeMillis();

            if(isWMIDebug)
            {
                OpManagerLogger.WMI_JNI.log("PollingThreadAnalysis_POLLID | "+pd.getProtocol()+" | "+pd.getId()+"_"+pd.getTimeVal()+" | "+pd.getKey()+" | Request Sent Time | "+System.nanoTime()+" | For DiskGraphs", 3);
            }
            
            audit.incrementRealTimeWMIPollCount();

            // The timing entry exists only while the fetch is in flight; the finally block removes
            // it even when the fetch throws.
            try
            {
                if(!isTestMonitor) 
                {
                    WMIUtil.getInstance().addToPollTimingMap(keyForTimingMap, System.currentTimeMillis());
                }
                wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps);
            }
            finally 
            {
                if(!isTestMonitor) 
                {
                    WMIUtil.getInstance().removeFromPollTimingMap(keyForTimingMap);
                }
            }
            
            // These references are dropped once the fetch is done; only the returned table model
            // is needed from here on.
            dataFetchProps = null;
            hrd = null;
            pdRespFromDLLTime = System.currentTimeMillis();
            if(isWMIDebug)
            {
                OpManagerLogger.WMI_JNI.log("PollingThreadAnalysis_POLLID | "+pd.getProtocol()+" | "+pd.getId()+"_"+pd.getTimeVal()+" | "+pd.getKey()+" | Response Received Time | "+System.nanoTime()+" | For DiskGraphs", 3);
            }
            // For example, with a threshold of 120000 ms, a request at t and a reply at t + 130000
            // is written to the latency log.
            if (logLatencyPollDetails && (pdRespFromDLLTime - pdReqDLLTime) > latencyPollsThresholdInMS) {
            	OpManagerLogger.LATENCY_POLL.info("|" + pd.getAgent() + "|" + pd.getId() + "_" + pd.getTimeVal() + "|" + pd.getOid() + "|" + pd.getName() + "|" + getWmiDebugDateFormat().format(Long.valueOf(pdReqDLLTime)) + "|" + getWmiDebugDateFormat().format(Long.valueOf(pdRespFromDLLTime)) + "|" + (pdRespFromDLLTime - pdReqDLLTime));
			}
			
			if (wmiOpTableModel != null)
			{
				// Row index -1 maps each variable to a Vector holding that column's value from
				// every row.
				valueHashMap = getVariableValueHashMap(-1, variableColumns, wmiOpTableModel);
			}

        } 
        catch(WMIDataException e) 
        {
            // A fetch error fails the whole group with audit code 31; valueHashMap stays null, so
            // the storing block below is skipped.
            if(!isTestMonitor) 
            {
                WMIUtil.getInstance().removeUsingIDList(pollingPDIDs);
            }
            audit.logFailureUsingPollIDs(pollingPDIDs, e.getMessage(), true, 31);
        }
        catch (Exception e) 
        {
            e.printStackTrace();
            if(!isTestMonitor) 
            {
                WMIUtil.getInstance().removeUsingIDList(pollingPDIDs);
            }
            audit.logFailureUsingPollIDs(pollingPDIDs, e.getMessage(), true, 31);
        }
        // Entered only when a table came back; a null table leaves the PDs registered and stores
        // nothing for them.
        if(valueHashMap != null)
        {
            try 
            {
                
                
                // The first postfix token is removed before the per-PD loop; the Vector is changed
                // in place and shared by every PD below, so this must happen only once.
                if (expressionPostFix != null && !expressionPostFix.isEmpty())
                {
                    expressionPostFix.removeElementAt(0);
                }
                
                final Set<String> hashKeys = valueHashMap.keySet();
                
                for (Object pdObj : wmiPds)
                {
                    multipleGraphPd = (PolledData) pdObj;
                    // Each PD is released and taken out of pollingPDIDs before it is processed, so
                    // an exception later in the loop reports only the PDs still waiting.
                    if (!isTestMonitor) {
                        WMIUtil.getInstance().removePD(new Long(multipleGraphPd.getId()));
                    }
                    pollingPDIDs.remove(new Long(multipleGraphPd.getId()));
                    
                    String pdName = multipleGraphPd.getName();
                    int i = -1;
                    Map<String, Vector> storeDataMap = new HashMap<String, Vector>();
                    CollectedInfo info = new CollectedInfo();
                    info.setAgent(multipleGraphPd.getAgent());
                    info.setTime(System.currentTimeMillis());
                    Vector storeDataVect = null;
                    // The row index is the position of the PD's name in the first variable Vector
                    // that contains it.
                    for (String hashKeySetVal : hashKeys)
                    {
                        Vector nameVect = valueHashMap.get(hashKeySetVal);
                        if (nameVect.contains(pdName))
                        {
                            i = nameVect.indexOf(pdName);
                            break;
                        }
                    }
                    // For example, with {Name:[C:, D:], Free:[10, 20]} and the PD name D:, i is 1
                    // and storeDataMap becomes {Name:[D:], Free:[20]}; with no match the map stays
                    // empty.
                    if (i > -1)
                    {
                        for (String hashKeySetVal : hashKeys)
                        {
                            Vector nameVect = valueHashMap.get(hashKeySetVal);
                            storeDataVect = new Vector();
                            storeDataVect.add(nameVect.get(i));
                            storeDataMap.put(hashKeySetVal, storeDataVect);
                        }
                    }
                    if (setStats) {
                        multipleGraphPd.setThreadProcessID(thrDet);
                        multipleGraphPd.setScheduleTime(pdschTime);
                        // Offsets are in ms, cast to int: the first is the time from task start to
                        // request, the second is the fetch duration.
                        multipleGraphPd.setRequestCreationTimeOffset((int) (pdReqDLLTime - pdschTime));
                        multipleGraphPd.setRequestProcessTimeOffset((int) (pdRespFromDLLTime - pdReqDLLTime));
                    }
                    // The instance "-1" means a single value for each PD in the group.
                    handleCounter(expressionPostFix,  (HashMap<String, Vector>)storeDataMap, "-1", multipleGraphPd, info);
                    

                    if(isWMIDebug)
                    {
                        OpManagerLogger.WMI_JNI.log("PollingThreadAnalysis_POLLID | "+multipleGraphPd.getProtocol()+" | "+multipleGraphPd.getId()+"_"+multipleGraphPd.getTimeVal()+" | "+multipleGraphPd.getKey()+" | Response Processed Time | "+System.nanoTime(), 3);
                    }

                    // The collected info is passed to the audit before it is stored.
                    audit.logFailure(info);
                    info.setStoreTime(System.currentTimeMillis());
                    // PollMgr.isWMIPoll chooses how StoreData is driven: the constructor that
                    // takes the info, or setColinfo followed by storeData.
                    if (!PollMgr.isWMIPoll)
                    {
                        new StoreData(info);
                    } 
                    else 
                    {
                        StoreData storeWMIData = new StoreData();
                        storeWMIData.setColinfo(info);
                        storeWMIData.storeData();
                    }                    
                }
                

            } 
            catch (Exception e) 
            {
                e.printStackTrace();
                // A PD with a real-time listener gets the error through a stored CollectedInfo;
                // otherwise the remaining IDs are audited with code 31.
                if (multipleGraphPd.rt_listener != null)
                {
                    CollectedInfo info = new CollectedInfo();
                    info.setAgent(multipleGraphPd.getAgent());
                    info.setTime(System.currentTimeMillis());
                    info.setErrorMessage(multipleGraphPd, e.getMessage());
                    info.setStoreTime(System.currentTimeMillis());
                    if (!PollMgr.isWMIPoll)
                    {
                        new StoreData(info);
                    } 
                    else 
                    {
                        StoreData storeWMIData = new StoreData();
                        storeWMIData.setColinfo(info);
                        storeWMIData.storeData();
                    }

                } 
                else 
                {
                    audit.logFailureUsingPollIDs(pollingPDIDs, e.getMessage(), true, 31);
                }
                if(!isTestMonitor) 
                {
                    WMIUtil.getInstance().removeUsingIDList(pollingPDIDs);
                }
            }
        }
    }
 
 /**
  * Collects one PD: it builds the query from the class cache (with AD and SelectQuery criteria
  * rewriting), fetches the table, records timing stats, and stores the evaluated values through
  * storeData. Failures are sent to a real-time listener or to the audit, and the PD is released.
  */
 public void collectDataForWMIImproved(final PolledData polld, HRDetails hrd,final long initTime, final long pdschTime)
 {
	   PolledData pd = polld;

     DefaultTableModel wmiOpTableModel = null;

     Vector tableVector1 = null;
     Vector tableVector2 = null;

     boolean containsCPU = false;
     // Simulation applies only when it is enabled globally and this PD is flagged as simulated.
     boolean isSimulatedPD = (isWMISimEnabled && pd.isSimulatedPD());

	   boolean isTestMonitor = pd.testDataInSync();
	   
	   try 
	   {
	            	
              Thread.currentThread().setName("WMI ::  "+(new Date()).toString()+" "+pd.getKey());
              String thrDet = "WMI-"+Thread.currentThread().getId();
              // The oid is the key into the WMI class cache that supplies namespace, class,
              // criteria, expression and instance.
              final String wmiCollectorName = pd.getOid();
              final String agent = pd.getAgent();
              final String collectMachineName = APIUtil.getInstance().getPollUsing(pd.getAgent(),true);
              WMIClassCache wmiCache = WMIClassCacheHandler.getInstance().getWMIClassCache(wmiCollectorName);

            String nameSpace = null;
            try{
            	nameSpace = wmiCache.getNameSpace();
            }catch(Exception exp){
            	OpManagerLogger.WMI_JNI.log("Error in getting namesapce. WMIClassCache is " + wmiCache.toString() + " and Exception "+exp,3);
            	nameSpace = null;
            }
            String className    = wmiCache.getClassName();
            String criteria     = wmiCache.getCriteria();
            // The criteria passes through two rewrites in turn: the AD store path for
            // AD.DB.FileSize, then the ${SelectQuery...} expansion.
            criteria = processCriteriaForAD(wmiCollectorName, criteria, agent);
            criteria = processCriteriaForSQ(criteria, agent, wmiCollectorName);
            String expression   = wmiCache.getExpression();
            String instance     = wmiCache.getInstance();

              Vector expressionPostFix = ee.convert_toPostFix(expression);

              ArrayList variableColumns = getVariables(expressionPostFix);
              ArrayList instanceExpr = null;

              // Instance tokens are split on '+'; the ones starting with $ name columns, which are
              // added to the fetch list so each row can build its instance name.
              if(instance != null)//Split the instance expression and fetch its variables too
              {
                instanceExpr = getStringExpressionAsArrayList(instance);//variables contained inside instance will be present inside instanceExpr
                mergeVariablesAlone(variableColumns, instanceExpr);
              }

              Properties dataFetchProps = null;

              try
              {
			        if (!isTestMonitor){
					    WMIUtil.getInstance().addToPollTimingMap(polld.getKey()+"\t"+polld.getId(), System.currentTimeMillis());
				    }
                  // CPU utilization with thresholds, with no listener and no simulation, also
                  // takes a per-process CPU snapshot before the main query; a second snapshot
                  // follows it so the two can be compared.
                  if(pd.getPolicyName().equalsIgnoreCase("WMI-CPUUtilization") && pd.getThreshold() && pd.rt_listener == null && !isSimulatedPD )//For CPU Utilization with threshold, the per process CPU data is also collected
                  {
                      containsCPU = true;
                      
                      tableVector1 = ProcessUtil.getInstance().getWMICPUData4Process(hrd, collectMachineName);//First run of the process CPU data, fetched before the main query
                  }
                  
                  // Simulated PDs build their properties with getDataFetcherPropsCust, which also
                  // takes the policy name.
                  dataFetchProps = !isSimulatedPD ? WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, nameSpace, className, variableColumns, criteria,true) : WMIDataFetcherUtil.getDataFetcherPropsCust(collectMachineName, hrd, nameSpace, className, variableColumns, criteria,pd.getPolicyName());
                    
                    if(isWMIDebug)
                    {
                        OpManagerLogger.WMI_JNI.log("PollingThreadAnalysis_POLLID | "+pd.getProtocol()+" | "+pd.getId()+"_"+pd.getTimeVal()+" | "+pd.getKey()+" | Request Sent Time | "+System.nanoTime(), 3);
                    }
                    
                    long pdReqDLLTime = System.currentTimeMillis();
                    // Real-time fetches and scheduled perfmon fetches are counted separately in
                    // the audit.
                    if(pd.rt_listener != null)
                    {
                        audit.incrementRealTimeWMIPollCount();
                    }
                    else
                    {
                        audit.incrementWmiPerfMonPollCount();
                    }
                      wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps); 
                      dataFetchProps = null;
                      
                    long pdRespFromDLLTime = System.currentTimeMillis();
                      
                    if(isWMIDebug)
                    {
                        OpManagerLogger.WMI_JNI.log("PollingThreadAnalysis_POLLID | "+pd.getProtocol()+" | "+pd.getId()+"_"+pd.getTimeVal()+" | "+pd.getKey()+" | Response Received Time | "+System.nanoTime(), 3);
                    }
                    
                    if (logLatencyPollDetails && (pdRespFromDLLTime - pdReqDLLTime) > latencyPollsThresholdInMS) {
                    	OpManagerLogger.LATENCY_POLL.info("|" + pd.getAgent() + "|" + pd.getId() + "_" + pd.getTimeVal() + "|" + pd.getOid() + "|" + pd.getName() + "|" + getWmiDebugDateFormat().format(Long.valueOf(pdReqDLLTime)) + "|" + getWmiDebugDateFormat().format(Long.valueOf(pdRespFromDLLTime)) + "|" + (pdRespFromDLLTime - pdReqDLLTime));
					}

                        
                    // reqprOffset starts as the fetch time and reqSent as 1; the CPU path adds its
                    // extra time and two to reqSent, for example 300 + 200 + 50 ms gives 550 with
                    // reqSent 3.
                    long reqprOffset = pdRespFromDLLTime - pdReqDLLTime;
                    int reqSent = 1;

                  if(wmiOpTableModel != null)//The table returned has some value
                  {
                      try
                      {
                          if(containsCPU)
                          {
                              long t1 = System.currentTimeMillis();
                              int cpuCount = ProcessMonitorUtil.getInstance().getProcessorCount(collectMachineName, null, hrd,true);//The No of CPUs
                              tableVector2 = ProcessUtil.getInstance().getWMICPUData4Process(hrd, collectMachineName);//To calculate the CPU Utilization, atleast two runs of the table fetch is made.
                              reqprOffset = reqprOffset + (System.currentTimeMillis() - t1);
                              reqSent++;
                                                  t1 = System.currentTimeMillis();
                              int topCPUProcessCount = HostResourceUtil.getInstance().getTopCPUProcessCount();
                              Monitor.getInstance().setTop3ProcessCPUInMemory(pd.getAgent(),(ProcessUtil.getInstance().getStringFromMap(ProcessUtil.getInstance().getCounterTypeMap(tableVector1, tableVector2,topCPUProcessCount,cpuCount))));
                              reqSent++;
                                                  reqprOffset = reqprOffset + (System.currentTimeMillis() - t1);
                          }
                            if(pd.isStatsEnabled() && pdschTime != -1){
                                pd.setThreadProcessID(thrDet);
								pd.setScheduleTime(pdschTime);
								pd.setRequestCreationTimeOffset((int)(pdReqDLLTime - pdschTime));
                                pd.setRequestProcessTimeOffset((int)reqprOffset);
                                pd.setReqSent(reqSent);
                            }
                            
                      } 
                      catch (Exception exp) 
                      {
                          exp.printStackTrace();
                      }
                  }
                  else 					//For various reason the table data might not have come (for eg: access denied), so log details saying so
                  {
                      // With no table, the problem is only logged; nothing is stored for this PD
                      // here.
                      OpManagerLogger.WMI_JNI.log("Problem collecting data for "+collectMachineName+", "+className+", "+variableColumns ,4);
                  }
              }
              finally
              {
				  if (!isTestMonitor){
                      WMIUtil.getInstance().removeFromPollTimingMap(polld.getKey()+"\t"+polld.getId());					  
				  }
              }
              // Exceptions thrown while storing are logged here and not rethrown, so the failure
              // handlers below do not run for them.
              try {
					if(wmiOpTableModel != null)
					{
                    
                    storeData(wmiOpTableModel,pd, expressionPostFix, variableColumns, instanceExpr, null);
                }
              } catch(Exception ex){
                  OpManagerLogger.WMI_JNI.log("Exception while storing data for "+pd.getId()+" :: "+pd.getKey(),1);
                  OpManagerLogger.WMI_JNI.logException(ex, 1);
               }
          }
          catch (WMIDataException e) {
				// A real-time listener receives the fetch error as a stored CollectedInfo;
				// scheduled PDs are audited instead, and both are then released.
				if (pd.rt_listener != null) {
					CollectedInfo info = new CollectedInfo();
					info.setAgent(pd.getAgent());
					info.setTime(System.currentTimeMillis());
					info.setErrorMessage(polld, e.getMessage());
					info.setStoreTime(System.currentTimeMillis());
					if (!PollMgr.isWMIPoll) {
						new StoreData(info);
					} else {
						StoreData storeWMIData = new StoreData();
						storeWMIData.setColinfo(info);
						storeWMIData.storeData();
					}

				} else {
					audit.logFailure(pd, e.getMessage(), true);
				}
              if (!isTestMonitor) {
                  WMIUtil.getInstance().removePD(new Long(pd.getId()));
              }
              return;
          }
          catch (Exception e) {
				if (pd.rt_listener != null) {
					CollectedInfo info = new CollectedInfo();
					info.setAgent(pd.getAgent());
					info.setTime(System.currentTimeMillis());
					info.setErrorMessage(polld, e.getMessage());
					info.setStoreTime(System.currentTimeMillis());
					if (!PollMgr.isWMIPoll) {
						new StoreData(info);
					} else {
						StoreData storeWMIData = new StoreData();
						storeWMIData.setColinfo(info);
						storeWMIData.storeData();
					}

				} else {
					audit.logFailure(pd, e.getMessage(), true);
				}
          e.printStackTrace();
				if (!isTestMonitor) {
              WMIUtil.getInstance().removePD(new Long(pd.getId()));
          }
          return;
          }
          finally
          {
             hrd   = null;
          }
 }
     
  /**
   * Returns the fourth dot-separated token of the name; for example "A.B.C.inst.x" gives "inst",
   * and a name with fewer than four tokens gives "DEFAULT".
   */
  private String getInstanceName(String collectDataName)
    {
        String instanceName = "DEFAULT";
        StringTokenizer stTo = new StringTokenizer(collectDataName, ".");
        if(stTo.hasMoreTokens()){
            stTo.nextToken();
            if(stTo.hasMoreTokens()){
                stTo.nextToken();
                if(stTo.hasMoreTokens()){
                    stTo.nextToken();
                    if(stTo.hasMoreTokens()){
                        instanceName = stTo.nextToken();
                    }
                }
            }
        }
        return instanceName;
    }


 /**
  * Only AD.DB.FileSize with a non-null criteria is rewritten, and the whole criteria becomes
  * Name='<AD store path with trailing slash>'.
  */
 private String processCriteriaForAD(String wmiCollectorName, String criteria, String agent)
 {
   // The AD store path is read for each call, and appendSlash is applied before the path is quoted
   // into the criteria.
   if((criteria != null) && (wmiCollectorName.equals("AD.DB.FileSize"))){
     String fp = DataCollectionForDevice.getInstance().getADStoreFilePath(agent);
     fp = DataCollectionForDevice.getInstance().appendSlash(fp);
     criteria = "Name='" +fp+ "'";
   }
   return criteria;
 }

/**
 * Expands the first ${SelectQuery.Query.Column} placeholder by running that named query for this
 * device and instance and OR-ing one copy of the surrounding text for each value. For example,
 * Name='${SelectQuery.ADpartition.Caption}' with values C:\ and D:\ becomes Name='' OR Name='C:\'
 * OR Name='D:\'. Any failure returns the criteria unchanged.
 */
private String processCriteriaForSQ(String criteria,String deviceName,String collectDataName)
    {
       if(criteria != null)
       {
           int sqIndex = criteria.indexOf("${SelectQuery");
           // The offset 14 is the length of "${SelectQuery.", and the end is the first '}' in the
           // whole criteria, so the placeholder must hold the first closing brace.
           if(sqIndex != -1){
               try
               {
                // Condition: Criteria string should be SelectQuery.<selectQueryName.selectColumnName> within ${} pair--> ${SelectQuery.ADpartition.Caption}
                String selectQueryAndSelectColumnName = criteria.substring(sqIndex+14, criteria.indexOf("}") );//extract ADpartition.Caption
                String selectQueryName = selectQueryAndSelectColumnName.substring(0,selectQueryAndSelectColumnName.indexOf(".")); //extract ADpartition from  ADpartition.Caption
                String selectColumnName = selectQueryAndSelectColumnName.substring(selectQueryAndSelectColumnName.indexOf(".")+1,selectQueryAndSelectColumnName.length());//extract Caption from  ADpartition.Caption

                // Replace ${key} with its value
                java.util.HashMap criteriaReplaceProps = new java.util.HashMap();
                // DEVICENAME and INSTANCENAME are the template keys replaced inside the stored
                // query's criteria.
                criteriaReplaceProps.put("DEVICENAME",deviceName);
                // Any '$' in the instance name is escaped as "\$" before it is used as a template
                // value.
                criteriaReplaceProps.put("INSTANCENAME",getInstanceName(collectDataName).replace("$","\\$"));

                //get SelectQuery --> ADpartition
                SelectQuery criSQ = getSelectQuery(selectQueryName, criteriaReplaceProps);
               // A null query means the lookup failed; the criteria is left as it was.
               if(criSQ == null){
                   return criteria;
               }
                // Retrieving the actual discovered values by executing select query and update CRITERIA
                DataObject criDO = DataAccess.get(criSQ);
                List selColList = criSQ.getSelectColumns();   // Returns a List of Column Objects which have all the columns in the SELECT clause
                String colName = null, tableAlias;
                Column selCol = null ;
                for(Iterator selColListIte = selColList.iterator();selColListIte.hasNext();)//check select query select column equal to required select column(Caption)
                {
                     selCol=(Column) selColListIte.next();
                     colName=selCol.getColumnName();
                     if(colName.equals(selectColumnName))
                     {
                         break;
                     }
                }
                // When no select column matches, the loop ends with the last column's name (or
                // null for an empty list), so the match is checked again here.
                if(colName == null || !colName.equals(selectColumnName))
                {
                    return criteria;
                }
                tableAlias = selCol.getTableAlias();
                String tableName = getTableName(criSQ,tableAlias);
                // When no table carries the alias, the alias itself is used as the table name for
                // reading values.
                if(tableName == null){
                    tableName = tableAlias;
                }
                // The text before and after the placeholder is joined with nothing between them,
                // giving the first OR term with an empty value.
                String beforeStr            = criteria.substring(0, sqIndex);//  NAME 
                String afterStr             = criteria.substring(criteria.indexOf("}")+1,criteria.length());//'
                String variableReplaceCriteria = beforeStr+afterStr;// NAME = 
                for (Iterator selectedValuesIte = criDO.get(tableName, colName); selectedValuesIte.hasNext();) // get ADpartition Caption
                {
                    String selValue = selectedValuesIte.next().toString();//C:\
                    variableReplaceCriteria = variableReplaceCriteria+" OR "+beforeStr+selValue+afterStr;// NAME = C:\' OR NAME = D:\'
                }
                return variableReplaceCriteria;
               }catch(Exception e){
                   e.printStackTrace();
                   return criteria;
               }
            }
        }
        return criteria;
    }

    /**
     * Finds the query ID stored under this name in SelectQueryProps, loads that query, and
     * replaces the template keys in its criteria; any exception, including an unknown name, gives
     * null.
     */
    private SelectQuery getSelectQuery(String selectQueryName, java.util.HashMap criteriaReplaceProps) // get the  ADpartition Select Query & add template replace criteria for Device Name and Name
    {
         try
        {
            DataObject selectQueryPropsDO = DataAccess.get("SelectQueryProps",new Criteria(new Column("SelectQueryProps","QUERYNAME"),selectQueryName, 0)) ;
            Long selQueryID = (Long)selectQueryPropsDO.getFirstValue("SelectQueryProps", "QUERYID");
            SelectQuery sq = QueryUtil.getSelectQuery(selQueryID);
            Criteria cri = sq.getCriteria();
            cri = QueryUtil.getTemplateReplacedCriteria(cri, criteriaReplaceProps);
            sq.setCriteria(cri);
            return sq;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
         return null;
    }

    /**
     * Maps a table alias to its real table name within the query, or null when no table carries
     * that alias.
     */
    private String getTableName(SelectQuery sq,String tableAlias)
    {
       for(Iterator tableListIte = sq.getTableList().iterator();tableListIte.hasNext();)
       {
         Table selTable = (Table)tableListIte.next();
         if(selTable.getTableAlias().equals(tableAlias))
         {
             return selTable.getTableName();
         }
       }
       return null;
    }
    
/**
 * Turns a fetched table into stored values for one PD: a single value when there is no instance
 * expression, otherwise one value per row keyed by the instance string built from that row.
 */
private void storeData(DefaultTableModel wmiOpTableModel, PolledData pd, Vector expressionPostFix, ArrayList variableColumns,ArrayList instanceExpr, Properties wmiCollProp) throws Exception
  {
      boolean isTestMonitor = pd.testDataInSync();
      // The PD is released before any value is evaluated, so a later exception does not leave it
      // registered.
      if(!isTestMonitor) WMIUtil.getInstance().removePD(new Long(pd.getId()));
	    CollectedInfo info = new CollectedInfo();
	    info.setAgent(pd.getAgent());
	    info.setTime(System.currentTimeMillis());
	    if(instanceExpr == null)//When instance is not given, only one row data(Single instead of Multiple data)
	    {
            HashMap valueHashMap= getVariableValueHashMap(-1, variableColumns, wmiOpTableModel);
		    String instance = "-1";
		
		    // Memory and disk utilization store under fixed instance names; every other
		    // single-value policy uses "-1".
		    if(pd.getPolicyName().equalsIgnoreCase("WMI-MemoryUtilization"))
		    {
				  instance = "PhysicalMemUtilization";
		    }
            else if(pd.getPolicyName().equalsIgnoreCase("WMI-DiskUtilization"))
            {
                instance = "DiskUtilization";
            }
	 	   
		    handleCounter(expressionPostFix, valueHashMap,instance, pd, info);// The info object will be prepared here itself
	    }
	    else//return using instance
	    {
		      MultiplePolledData mpd = null;
               
                 // Values for multiple instances are set on a MultiplePolledData; a plain PD is
                 // wrapped in a new one that copies its id, properties and statistics.
                 if(pd instanceof MultiplePolledData)
                 {
                     mpd= (MultiplePolledData)pd;
                 }
                 else
                 {
                     mpd = new MultiplePolledData();
                     mpd.setId(pd.getId());
                     mpd.setProperties(pd.getProperties());
                     mpd.setMonitorStatistics(pd);
                 }
		     
		      int totRows = wmiOpTableModel.getRowCount();
                 // An empty table is audited as a failure, but the info is still stored, carrying
                 // no values.
                 if(totRows == 0){
                     audit.logFailure(pd,"Empty response received from device",true);
                 }
		      for(int i=0; i<totRows; i++)//For all the rows, set the values one by one according to the instance.
		      {
			          HashMap stringValueTable = getVariableValueHashMap(i, variableColumns, wmiOpTableModel); 
			          // For example, instance tokens [$Name, -disk] with Name = C: give "C:-disk";
			          // a variable missing from the row is appended as the text "null".
			          String instance = getVariableReplacedString(instanceExpr, stringValueTable);
			    
			          handleCounter(expressionPostFix, stringValueTable, instance, mpd, info);
                 }
        }
        audit.logFailure(info);
        info.setStoreTime(System.currentTimeMillis());
        if(isWMIDebug)
        {
            OpManagerLogger.WMI_JNI.log("PollingThreadAnalysis_POLLID | "+pd.getProtocol()+" | "+pd.getId()+"_"+pd.getTimeVal()+" | "+pd.getKey()+" | Response Processed Time | "+System.nanoTime(), 3);
        }
        if(!PollMgr.isWMIPoll)
        {
		      new StoreData(info);
	    }
        else
        {
            StoreData storeWMIData = new StoreData();
           	storeWMIData.setColinfo(info);
	      	storeWMIData.storeData();
    }
  }
    
   /**
    * Walks the postfix tokens to fill in special variables: $DELTA_TIME, $POLL_PERIOD, and a
    * $DELTA that marks the next variable to be replaced by its change since the last poll. It then
    * sets one value on collinfo, or an error when a counter has no usable previous reading.
    */
   private void handleCounter(Vector expressionPostFix, HashMap valueHashMap, String instance, PolledData pd, CollectedInfo collinfo) throws Exception
   {
	    String key = pd.getKey();

      	    boolean checkForLastValue = false;
	        boolean checkDiffValue    = false;
            
	    Enumeration enu = expressionPostFix.elements();
	     
	    while(enu.hasMoreElements())
	    {
		    String token = (String)enu.nextElement();

	        if(isNumber(token)		//if it is a number , ignore it
			    || oper(token)	)	//if it is an operator , ignore it
		    {
			    continue;
		    }
		    if(token.equals("$DELTA_TIME"))//To set the DeltaTime Variable
		    {
			    long prevTime = pd.getLastTimeValue();
			    long currentTime = System.currentTimeMillis();
			    // Seconds since the PD's last time value, by integer division; for example, a
			    // 300500 ms gap gives 300.
			    long deltaTime = (currentTime - prevTime)/1000;
			    valueHashMap.put("$DELTA_TIME", String.valueOf(deltaTime));
                            continue;
                    }
                    
            if(token.equals("$POLL_PERIOD"))
            {
                int pollPeriod = pd.getPeriod();
                valueHashMap.put("$POLL_PERIOD", String.valueOf(pollPeriod));
                continue;
            }

   		    if(token.equals("$DELTA"))
		    {
			    checkDiffValue = true;
			    continue;
		    }
		
		    // The token after $DELTA takes its current reading from the first Vector element or
		    // from a plain string and is compared with the reading kept under the PD key and
		    // instance plus token.
		    if(checkDiffValue)//Diif value for the particular variable has to be calculated
		    {
			    long 		diffVal = -1; 
            String 		val = null;

            Object obj =valueHashMap.get(token);
            
            if(obj != null)
            {
                if(obj instanceof Vector)
                {
                    Object valObj = ((Vector)obj).elementAt(0);
                    if(valObj != null)
                    val = valObj.toString();
                }
                else
                {
                    val = obj.toString();
                }
            }
            if(val != null)
            {
                
			         // The reading must be an integer string; anything else throws
			         // NumberFormatException to the caller.
			         BigInteger currentVal =  new BigInteger(val);
                         
                         BigInteger lastVal = handleAndUpdateLastVal(key, currentVal, instance+token);
			 // No previous reading, or a reading that went down, gives a diff of 0 and sets
			 // checkForLastValue, which later stops a value from being stored.
			 if(lastVal == null){
                             checkForLastValue = true;
                             diffVal = 0;
                             
                             if(pd.rt_listener != null)
                                collinfo.setErrorMessage(pd, "Resetting the counter");
                         }
                         else{
                             diffVal    = (currentVal.subtract(lastVal)).longValue();
                             // For example, WMIAvgDiskReadLatency with a _Base token whose diff is
                             // 0 stores 0 and returns at once, so tokens after it in the
                             // expression are not processed and their last readings are not
                             // updated.
                             if(diffVal == 0 && deltaWithBaseMonitors.contains(pd.getName()) && token.endsWith("_Base")){

                                 if(isWMIDebug)
                                 {OpManagerLogger.WMI_JNI.log("INFO :: "+pd.getId()+":"+pd.getKey()+" -DiffVal of _Base token $DELTA("+token+") is 0, Hence returing as 0",3);}

                                 collinfo.setValue(pd, 0L, instance);
                                 return;
                             }
                     }

            // The raw reading in the map is overwritten by the diff, so the expression is
            // evaluated on changes, not on totals.
            valueHashMap.put(token, String.valueOf(diffVal));
		}

           // The $DELTA mark applies only to the next non-number, non-operator token, whether or
           // not that token had a value.
           checkDiffValue = false;
        }
        }
		// Average disk latency is computed here and never by the expression; this branch always
		// returns, storing nothing when any of the seven inputs is missing.
		if("WMIAvgDiskLatency".equals(pd.getName())  && !checkForLastValue){
         try{
            if(isWMIDebug){
                OpManagerLogger.WMI_JNI.log("POLLID :: "+pd.getId()+":"+pd.getKey()+" - valueHashMap "+valueHashMap, 3);
            }
				Double frequency_PerfTime  = getValueFromVariablesHash(valueHashMap.get("Frequency_PerfTime"));
                Double avgDisksecPerRead  = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerRead")); // - Read Latency
                Double avgDisksecPerWrite = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerWrite")); // - Write Latency
                Double avgDisksecPerTrans = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerTransfer")); // - Data Transfer Latency

                Double avgDisksecPerRead_Base = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerRead_Base"));
                Double avgDisksecPerWrite_Base = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerWrite_Base"));
                Double avgDisksecPerTrans_Base = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerTransfer_Base"));

                if(avgDisksecPerRead == null || avgDisksecPerWrite == null || avgDisksecPerTrans == null ||
                        frequency_PerfTime == null || avgDisksecPerRead_Base == null || avgDisksecPerWrite_Base == null || avgDisksecPerTrans_Base == null){
                    if(isWMIDebug){OpManagerLogger.WMI_JNI.log("Error :: "+pd.getId()+":"+pd.getKey()+" - WMIAvgDiskLatency poll failed due to few metrics are available - "+valueHashMap ,3);}
                    return;

                }

                // Latency in ms is (counter diff * 1000 / frequency) / base diff; for example,
                // 200000 * 1000 / 10000000 = 20, divided by a base of 50, gives 0.4 ms, and a zero
                // base gives 0.
                double readLatency = (avgDisksecPerRead_Base == 0 ? 0 : ((avgDisksecPerRead * 1000)/frequency_PerfTime)/avgDisksecPerRead_Base);
                double writeLatency = (avgDisksecPerWrite_Base == 0 ? 0 : ((avgDisksecPerWrite * 1000)/frequency_PerfTime)/avgDisksecPerWrite_Base);
                double transferLatency = (avgDisksecPerTrans_Base == 0 ? 0 : ((avgDisksecPerTrans * 1000)/frequency_PerfTime)/avgDisksecPerTrans_Base);

                double overallLatency = readLatency + writeLatency + transferLatency;
                // Numeric type 3 keeps the double; any other type truncates the sum to a long.
                if(pd.getNumericType() == 3)
                    collinfo.setValue(pd,overallLatency,instance);
                else
                    collinfo.setValue(pd,(long) overallLatency,instance);

                if(isWMIDebug){OpManagerLogger.WMI_JNI.log("POLLID :: "+pd.getId()+":"+pd.getKey()+" - overall Latency - value "+overallLatency, 3);}
        }catch (Exception ex){
            ex.printStackTrace();
            if(isWMIDebug){OpManagerLogger.printErr(1, "Error :: WMIAvgDiskLatency poll failed for -"+pd.getKey()+". With exception :", ex);}
         }
        return;
            
                        }
		   	    // A null result means the expression could not be evaluated with the values found,
		   	    // and the PD gets an error message instead of a value.
		   	    Double evalVal = (Double)ee.evaluateExpr(expressionPostFix, valueHashMap);

		   	    if(evalVal == null)
		    	{
			    collinfo.setErrorMessage(pd, "Problem in collecting/processing data from the device");
                return;
            }
            
            // Even when evaluation succeeds, a reset or first reading stores the error, because
            // that counter's diff was forced to 0.
            if(checkForLastValue){
                collinfo.setErrorMessage(pd, "Counter has been reset or Last polled value does not exist for this counter");
                return;
            }

            // Math.round rounds half up, so 42.5 becomes 43; this long is used only when the
            // numeric type is not 3.
            long currentValue = Math.round(evalVal.doubleValue());
          // For this policy and oid the value is always stored under instance "CPU0", whatever
          // instance was passed in.
          if(pd.getPolicyName().equals("WMI-CPUUtilization") && pd.getOid().equals("CPU Utilization ProcessorInformation"))
          {
                        instance = "CPU0";
          }
		    				
                    if(pd.getNumericType() == 3)
                        collinfo.setValue(pd,evalVal.doubleValue(),instance);
                    else
                        collinfo.setValue(pd,currentValue,instance);
              
            
   }
   
	/**
	 * Matches by indexOf in the operator string, so a multi-character substring such as "<>" or an
	 * empty token also counts as an operator.
	 */
	private boolean bi_oper(String token)
	{
		String validOprTokens = "+-*/^%<>|:,";
		if(validOprTokens.indexOf(token) > -1)
		{
			return true;
		}
		return false;
	}
	private boolean unary_oper(String token)
	{
		if(token.equals("sum"))
		{
			return true;
		}
		return false;
	}

	private boolean spl_oper(String token)
	{
		if(token.equals("max"))
		{
			return true;
		}
		if(token.equals("min"))
		{
			return true;
		}
		return false;
	}
   
   /**
    * Covers binary operators plus max and min; "sum" is not included, and getVariables tests it
    * separately through unary_oper.
    */
   public boolean oper(String token)
	{
		if(bi_oper(token))
		{
			return true;
		}
		if(spl_oper(token))
		{
			return true;
		}
		return false;
	}
              
    /**
     * Returns the previous reading and stores the new one; for example, a previous 500 with a new
     * 700 returns 500, while a previous 700 with a new 100 stores 100 and returns null as a
     * counter reset.
     */
    private BigInteger handleAndUpdateLastVal(String key, BigInteger val, String instance)
   {
      Hashtable lastValue = (Hashtable)lastValuesTable.get(key);
      if(lastValue == null)
      {
          lastValue = new Hashtable();
      }
      BigInteger lastVal = (BigInteger)lastValue.get(instance);
      try {
      // On a reset, the inner table is already held in lastValuesTable, because lastVal can only
      // be non-null for a stored table, so the put below is not needed.
      if(lastVal != null && lastVal.compareTo(val) >0){
          lastValue.put(instance, val);
          System.out.println("Resetting the counter");
          return null;
      }
      }
      catch(NumberFormatException e){
          return null;
      }
      lastValue.put(instance,val);
      lastValuesTable.put(key,lastValue);
      return lastVal;
   }

   /**
    * With rowNo -1 each variable maps to a Vector of all rows as strings (null for a row without
    * a value); otherwise to the single cell of that row, skipped when null. Variables without a matching column are left out.
    */
   private HashMap getVariableValueHashMap(int rowNo, ArrayList variableColumns, DefaultTableModel wmiOpTableModel)
   {
      HashMap variableValueMap = new HashMap();
      Iterator ite = variableColumns.iterator();
      while(ite.hasNext())
      {
          // Column names are matched to variables ignoring case.
          String variable = (ite.next()+"");
          int variableColumnPosition = getColumnPositionForVariable(wmiOpTableModel, variable);
          
          if(variableColumnPosition != -1)
          {
              if(rowNo == -1)//When Instance is not given
              {
                  int rowCnt = wmiOpTableModel.getRowCount();
                  Vector wmiValues = new Vector();
                  for(int i=0;i<rowCnt;i++)
                  {
                      // Objects.toString with a null default keeps an empty cell as null instead
                      // of the text "null".
                      wmiValues.addElement(Objects.toString(wmiOpTableModel.getValueAt(i, variableColumnPosition), null));
                  }
                  variableValueMap.put(variable, wmiValues);
              }
              else//Instance has been given and so have to make a string replace for all the instances.
              {
                  // In single-row mode every cell is cast to String, and null cells are left out
                  // of the map.
                  String wmiValue = (String)wmiOpTableModel.getValueAt(rowNo, variableColumnPosition);
                  if(wmiValue != null){
                      variableValueMap.put(variable, wmiValue);
                  }
              }
          }
      }
       return variableValueMap;
   }
   
/**
 * Returns the index of the first column whose name equals the variable ignoring case, or -1 when
 * no column matches.
 */
private int getColumnPositionForVariable(DefaultTableModel wmiOpTableModel,String variable)
  {
      int totCols = wmiOpTableModel.getColumnCount();
      for(int i=0;i<totCols;i++)
      {
          String columnName = wmiOpTableModel.getColumnName(i);
          if(columnName.equalsIgnoreCase(variable)){
              return i;
          }
      }
      return -1;
  }
    
    private String getVariableReplacedString(ArrayList instanceExpr, HashMap stringValueTable)
    {
	String variableReplacedString = "";
	Iterator ite = instanceExpr.iterator();
	while(ite.hasNext())
	{
		String varTok = ite.next()+"";
		if(varTok.charAt(0) == '$')//A token starting with $ is a variable. We take the exact variable leaving $
		{
			String exactVariable = varTok.substring(1, varTok.length());
			varTok = stringValueTable.get(exactVariable)+"";
		}
		variableReplacedString = variableReplacedString +varTok;
	}
	return variableReplacedString;
    }
    
   /**
    * Keeps expression order and duplicates, and leaves out numbers, evaluator operators, "sum" and
    * every $-prefixed token.
    */
   private ArrayList getVariables(Vector postFixVect)
  {
      ArrayList variAl = new ArrayList();
      Enumeration enu = postFixVect.elements();
      while(enu.hasMoreElements())
      {
           String ele  = (String)enu.nextElement();
           if(isNumber(ele) || ee.oper(ele) || unary_oper(ele) || ele.startsWith("$"))
           {
               continue;
           }
           variAl.add(ele);
      }
      return variAl;
  }

    private ArrayList getStringExpressionAsArrayList(String strExpr)//Example, instance=AvgUsage+_Total is given and this function returns [AvgUsage, _Total]
    {
	ArrayList variAl = new ArrayList();
	// For example, "$Name+_Total" gives ["$Name", "_Total"]; empty pieces between two '+' signs
	// are skipped by StringTokenizer.
	StringTokenizer varToks = new StringTokenizer(strExpr, "+");//tokenise using the symbol + as a delimeter
	while(varToks.hasMoreTokens())
	{
		String varTok = varToks.nextToken();
		variAl.add(varTok);
	}
	return variAl;
    }

     private void mergeVariablesAlone(ArrayList src, ArrayList toBeMerged)//adds the $ prefixed tokens of toBeMerged to src, without the $
  {
      Iterator ite = toBeMerged.iterator();
      while(ite.hasNext())
      {
          String varTok = (ite.next()+"").trim();
          if(varTok.charAt(0) == '$'){
              src.add(varTok.substring(1,varTok.length()));
          }
      }
  }
  
  /**
   * Anything Double.parseDouble accepts counts, including forms such as "1e3", "NaN" and
   * "Infinity".
   */
  private boolean isNumber(String ele) 
  {
		try
		{
	            Double.parseDouble(ele);
	    	    return true;
      		}
     		 catch(NumberFormatException nfe)
     		 {
			    return false;
  		 }
  	}
    
    /**
     * Marks the PD inactive and persists that through modifyPoll; pollAPI is looked up here when
     * the constructor did not set it, and the result is always false.
     */
    private boolean modifyPollData(PolledData pd) throws Exception {
       pd.setActive(false);
       if(pollAPI == null){
          pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
       }
       pollAPI.modifyPoll(pd,false);
       return false;
    }
    
    /**
     * A Vector yields its first element parsed as a Double; a String is parsed only when the
     * evaluator accepts it as numeric, and null otherwise.
     */
    private Double getValueFromVariablesHash(Object val)   {
        if(val != null){
            Double value = null;
            
            if(val instanceof Vector){
                value = new Double(((Vector)val).elementAt(0)+"");
            }
            else if(ee.isValidNumericVal((String) val))
                value =  new Double(val+"");
                return value;
        }
        return null;
    }

    public static boolean isWMIDebug() {
        return isWMIDebug;
    }

    /**
     * The flag is static, so this switches debug logging for every provider instance at once.
     */
    public static void setWMIDebug(boolean isWMIDebug) {         
        WMIProvider.isWMIDebug = isWMIDebug;
    }
    /**
     * A fresh clone for each caller, because the shared SimpleDateFormat keeps mutable state while
     * formatting.
     */
    public static SimpleDateFormat getWmiDebugDateFormat()   {
       return (SimpleDateFormat) wmiDebugDateFormat.clone();
    }
}
