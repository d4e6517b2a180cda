/*
 * Decides which SNMP-polled monitors (graphs) to attach to a discovered device by probing the
 * device with each candidate monitor's OID. associateMonitors is the entry point: it obtains an
 * SNMP target and takes the new-type path if the device's type was registered through
 * addDeviceType, otherwise the existing-type path. Both paths call fetchMonitorsList to collect
 * the IDs of monitors the device answered. They then link those graphs to the device type, update
 * snapshot dials, push the template and associate the monitors with the device, falling back to
 * the priority monitors when nothing answers. The registered-type set is static and shared, and
 * the first device of a type to be processed consumes that type's entry.
 */
package com.calvodex.opmanager.server.monitor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.snmp.OPMSNMPUtils;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.FoundFilterList;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.snmp.beans.SnmpTarget;
import com.me.opmanager.server.util.DeviceSnapShotDialsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class MonitorAssociation {

    /**
     * Singleton instance; volatile so a thread that sees it non-null in getInstance's unlocked
     * check also sees a fully constructed object.
     */
    private static volatile MonitorAssociation monitorAssociation = null;
    /**
     * Device types registered as new and not yet processed; the first associateMonitors call for a
     * device of that type removes the entry, so the new-type path runs once per registration.
     */
    private static Set<String> deviceTypeSet = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Double-checked lazy creation: the unlocked check skips locking once the instance exists, and
     * the second check inside the lock stops two racing threads from each creating one.
     */
    public static MonitorAssociation getInstance()
    {
        if (monitorAssociation == null) {
            synchronized (MonitorAssociation.class) {
                monitorAssociation = monitorAssociation == null ? new MonitorAssociation() : monitorAssociation;
            }
        }
        return monitorAssociation;
    }

    private MonitorAssociation()
    {
    }

    /**
     * Adding a type already present has no effect, since the backing store is a set.
     */
    public void addDeviceType(String deviceType)
    {
        deviceTypeSet.add(deviceType);
    }

    /**
     * Locks on the class so only one device is processed at a time, keeping the check and removal
     * of its type together with the database writes that follow. Any exception is printed and
     * swallowed, so callers get no failure signal.
     */
    public void associateMonitors(OpManagerObject opmObj)
    {
        synchronized(MonitorAssociation.class)
        {
            try
            {
                // Without an SNMP target no monitor can be probed, so the device is only logged
                // and left without monitors.
                SnmpTarget target = OPMSNMPUtils.getSnmpTarget(opmObj);
                if (target != null)
                {
                    if(deviceTypeSet.contains(opmObj.getType()))
                    {
                        deviceTypeSet.remove(opmObj.getType());
                        populateMonitorsForNewDeviceType(target, opmObj);
                    }
                    else
                    {
                        populateMonitorsForExistingDeviceType(target, opmObj);
                    }
                }
                else
                {
                    MonitoringLogger.printLog(1, "MonitorAssociation :: run :: target is null for "+opmObj.getName());
                }

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

    }
    
    /**
     * Auto-populates monitors only when the device's type is not yet linked to any graph other
     * than SysUpTime; otherwise the type counts as already configured and nothing is associated.
     * For example, a type linked only to SysUpTime passes, while one linked to SysUpTime and a CPU
     * graph stops at the first non-SysUpTime row.
     */
    public void populateMonitorsForExistingDeviceType(SnmpTarget target, OpManagerObject opmObj)
    {
        boolean populateMonitors = true;
        Object devTypeID = null;
        String deviceName = opmObj.getName();
        String deviceType = opmObj.getType();
        try {
            // Reads every graph linked to this device type through DevicePackageToGraph, together
            // with the package row that carries the type ID.
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("GraphDetails"));
            sqi.addSelectColumn(new Column("GraphDetails", "*"));
            sqi.addSelectColumn(new Column("DevicePackageToGraph", "*"));
            sqi.addSelectColumn(new Column("DevicePackage", "*"));
            sqi.addJoin(new Join("GraphDetails", "DevicePackageToGraph", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, 2));
            sqi.addJoin(new Join("DevicePackageToGraph", "DevicePackage", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, 2));

            Criteria c1 = new Criteria(new Column("DevicePackage", "DEVICETYPE"), deviceType, 0);
            sqi.setCriteria(c1);

            DataObject devDO = DataAccess.get(sqi);
            Iterator rowData = devDO.getRows("GraphDetails");
            while (rowData.hasNext()) {
                Row monRow = (Row) rowData.next();
                if (monRow == null) {
                    continue;
                }
                Row dpRow = devDO.getRow("DevicePackageToGraph", monRow);

                // The type ID is taken from the first graph row that has a link row, and later
                // rows do not replace it.
                if (devTypeID == null && dpRow != null) {
                    devTypeID = dpRow.get("DEVICETYPEID");
                }

                String graphName = (String) monRow.get("GRAPHNAME");
                if (!graphName.equals("SysUpTime")) { //any monitor other than SysUpTime means the device type already has monitors
                    populateMonitors = false;
                    break;
                }
            }
            // A type without any monitor has no such row: its ID is the registered type's.
            if (devTypeID == null) {
                devTypeID = new FoundFilterList().getDeviceTypeId(deviceType);
            }

            MonitoringLogger.printLog(1, "MonitorAssociation :: populateMonitorsForExistingDeviceType :: deviceName : "+deviceName+" | deviceType : "+deviceType+" |  populateMonitors : "+populateMonitors);
            if(populateMonitors) {
                // Unlike the new-type path, vendor and category come from the package metadata of
                // the type, not from the device object.
                Map deviceDetailMap = DevicePackageHandler.getInstance().getCategoryAndVendor(deviceType);
                String category = (String)deviceDetailMap.get("category");
                String vendor = (String)deviceDetailMap.get("vendor");
                Long vendorId = (Long)deviceDetailMap.get("vendorId");
                String graphIDs = fetchMonitorsList(target, vendor, category);

                MonitoringLogger.printLog(1, "MonitorAssociation :: populateMonitorsForExistingDeviceType :: deviceName : "+deviceName+" | graphIDs "+graphIDs);
                if (graphIDs!= null && !graphIDs.equals(""))
                {
                    DataObject devTypeDO = new WritableDataObject();
                   
                    // Fills devTypeDO with the graph-to-type links in memory, and nothing is
                    // stored until DataAccess.add persists them on the next line; the returned
                    // list is read further down as graph IDs.
                    List<String> idList = APIDBUtil.getInstance().addDeviceTypeToGraphs(null, graphIDs, category, devTypeDO, devTypeID, vendorId);
                    devTypeDO = DataAccess.add(devTypeDO);
                    // Turns the comma list into IDs, e.g. "12,15" gives [12, 15]; devTypeID may be
                    // a row value rather than a Long, so it is normalised through its string form.
                    Long[] graphIDList = Arrays.stream(graphIDs.split(",")).map(Long::valueOf).toArray(Long[]::new);
                    Long deviceTypeID = Long.parseLong(devTypeID.toString());
                    DeviceSnapShotDialsHandler.getInstance().addAll(deviceTypeID, graphIDList);
                    MonitorHandler.getInstance().pushCustomTemplateToCentral(deviceTypeID);
                    List<Long> monitorIDList = new ArrayList<Long>();
                    // The graphs already associated with this device are keyed by Long, so each
                    // string ID is boxed before the lookup, and only IDs missing from it are
                    // passed on for association.
                    Properties monitors = APIDBUtil.getInstance().getGraphIDSAssociatedWithAgent(deviceName);
                    for(String graphId : idList){
                        if(!monitors.containsKey(new Long(graphId))){
                            monitorIDList.add(Long.parseLong(graphId));
                        }
                    }
                    MonitoringLogger.printLog(1, "MonitorAssociation :: populateMonitorsForExistingDeviceType :: monitors : "+monitors);
                    MonitoringLogger.printLog(1, "MonitorAssociation :: populateMonitorsForExistingDeviceType :: monitorIDList : "+monitorIDList);
                    String devices[] = {deviceName};
                    Long [] monitorIDArr = new Long[monitorIDList.size()];
                    MonitorHandler.getInstance().associateMonitors(monitorIDList.toArray(monitorIDArr), devices, false);
                }
                else if("".equals(graphIDs)) //no monitor responded, fall back to the priority monitors
                {
                    MonitorHandler.getInstance().associatePriorityMonitors(opmObj);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Used for a type just registered through addDeviceType, so the vendor comes from the device's
     * vendor ID, the category from the device itself and the type ID from FoundFilterList. Unlike
     * the existing-type path, it does not inspect current graph links and passes 0 as the vendor
     * ID when linking. It also associates every answering graph without filtering out ones the
     * device already has.
     */
    public void populateMonitorsForNewDeviceType(SnmpTarget target, OpManagerObject opmObj)
    {
        try
        {
            String name = opmObj.getName();
            String deviceType = opmObj.getType();
            long vendorID = opmObj.getVendorID();
            String vendor = DevicePackageHandler.getInstance().getVendorName(vendorID);
            String category = opmObj.getCategory();
            
            String graphIDs = fetchMonitorsList(target, vendor, category);
            
            MonitoringLogger.printLog(1, "MonitorAssociation :: populateMonitorsForNewDeviceType :: name : "+name+" | graphIDs "+graphIDs);
            if (graphIDs!= null && !graphIDs.equals(""))
            {
                Long devTypeID = new FoundFilterList().getDeviceTypeId(deviceType);
                DataObject devTypeDO = new WritableDataObject();
                APIDBUtil.getInstance().addDeviceTypeToGraphs(null, graphIDs, category, devTypeDO, devTypeID, 0L);
                devTypeDO = DataAccess.add(devTypeDO);
                Long[] graphIDList = Arrays.stream(graphIDs.split(",")).map(Long::valueOf).toArray(Long[]::new);

                DeviceSnapShotDialsHandler.getInstance().addAll(devTypeID, graphIDList);
                MonitorHandler.getInstance().pushCustomTemplateToCentral(devTypeID);
                MonitorHandler.getInstance().associateMonitors(graphIDList, new String[]{name}, false);
            }
            else if ("".equals(graphIDs)) //no monitor responded, fall back to the priority monitors
            {
                MonitorHandler.getInstance().associatePriorityMonitors(opmObj);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns a comma-separated list of graph IDs whose OID the device answered, or an empty
     * string when none did; it never returns null. Each probe overwrites the target's object ID,
     * so the caller's target is left pointing at the last OID tried.
     */
    public String fetchMonitorsList(SnmpTarget target, String vendor, String category){
        String graphIDs = "";
        try 
        {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("GraphDetails"));
            sqi.addSelectColumn(new Column("GraphDetails", "*"));
            sqi.addSelectColumn(new Column("MonitorAssociation", "*"));
            sqi.addSelectColumn(new Column("POLLDATATEMPLATE", "*"));

            // Candidate monitors are those whose name appears in MonitorAssociation for this
            // vendor and category and that also have a poll template row holding the OID to query.
            sqi.addJoin(new Join("GraphDetails", "MonitorAssociation", new String[]{"GRAPHNAME"}, new String[]{"GRAPHNAME"}, 2));
            sqi.addJoin(new Join("GraphDetails", "POLLDATATEMPLATE", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, 2));

            Criteria c1 = new Criteria(new Column("MonitorAssociation", "VENDOR"), vendor, 0);
            Criteria c2 = c1.and(new Criteria(new Column("MonitorAssociation", "CATEGORY"), category, 0));
            sqi.setCriteria(c2);
            
            DataObject devDO = DataAccess.get(sqi);
            Iterator rowData = devDO.getRows("GraphDetails");
            while(rowData.hasNext())
            {
                Row monRow = (Row)rowData.next();
                if (monRow != null)
                {
                    Row oidRow = devDO.getRow("POLLDATATEMPLATE", monRow);
                    if (oidRow != null)
                    {
                        String sysOID = (String)oidRow.get("OID");
                        target.setObjectID(sysOID);
                        String result = target.snmpGet();
                        // A reply counts only when the value is present, is not the literal string
                        // "NULL" and the target reports error code 0; any other outcome is logged
                        // and the graph is skipped.
                        if(result != null && !"NULL".equals(result) && target.getErrorCode()==0)
                        {
                                graphIDs += monRow.get("GRAPHID")+",";
                        }
                        else
                        {
                            MonitoringLogger.printLog(1, "MonitorAssociation :: fetchMonitorsList : DEVICE "+target.getTargetHost()+" NOT RESPONDING TO "+monRow.get("GRAPHNAME")+" | result : "+result+" | target.getErrorCode() : "+target.getErrorCode());
                        }
                    }
                }
            }
            
            // The vendor-neutral CPU and memory monitors are tried only when no vendor-specific
            // monitor answered, including when the vendor and category matched no candidates at
            // all.
            if("".equals(graphIDs)){
                String[] vendorNeutralMonitors = {"VendorCPUUtilization","VendorMemoryUtilization"};
                // A separate handler keeps a failure here from reaching the outer one, and IDs
                // appended before the failure are still returned.
                try {
                    sqi = new SelectQueryImpl(new Table("POLLDATATEMPLATE"));
                    sqi.addSelectColumn(new Column("POLLDATATEMPLATE", "GRAPHID"));
                    sqi.addSelectColumn(new Column("POLLDATATEMPLATE", "OID"));
                    sqi.addSelectColumn(new Column("GRAPHDETAILS","GRAPHID"));
                    sqi.addSelectColumn(new Column("GRAPHDETAILS","GRAPHNAME"));
                    sqi.addSelectColumn(new Column("GRAPHDETAILS","GRAPHTYPEID"));

                    sqi.addJoin(new Join("POLLDATATEMPLATE", "GRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, 2));
                    
                    Criteria baseCrit = new Criteria(new Column("GRAPHDETAILS","GRAPHNAME"),vendorNeutralMonitors,8);
                    sqi.setCriteria(baseCrit);
                    
                    DataObject graphDO = DataAccess.get(sqi);
                    Iterator graphRows = graphDO.getRows("POLLDATATEMPLATE");
                    while (graphRows.hasNext()) {
                        Row oidRow = (Row) graphRows.next();
                        if (oidRow != null) {
                            String sysOID = (String) oidRow.get("OID");
                            target.setObjectID(sysOID);
                            Row graphRow = graphDO.getRow("GRAPHDETAILS",oidRow);
                            Long graphTypeID = (Long) graphRow.get("GRAPHTYPEID");
                            String graphName = (String)graphRow.get("GRAPHNAME");
                            String result = null;
                            // A GET needs the exact instance OID, while a GETNEXT returns the
                            // first object after the given OID, so graphs of type ID 4 are probed
                            // with GET and all others with GETNEXT.
                            if (graphTypeID.longValue() == 4L) {
                                result = target.snmpGet();
                            } else {
                                result = target.snmpGetNext();
                            }
                            
                            if(result != null && !"NULL".equals(result) && target.getErrorCode()==0)
                            {
                                    graphIDs += oidRow.get("GRAPHID")+",";
                            }
                            else
                            {
                                MonitoringLogger.printLog(1, "MonitorAssociation :: fetchMonitorsList : DEVICE "+target.getTargetHost()+" NOT RESPONDING TO "+graphName+" | result : "+result+" | target.getErrorCode() : "+target.getErrorCode());

                            }
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            // If the main query fails the fallback is skipped, and the IDs gathered so far are
            // still trimmed and returned.
            e.printStackTrace();
        }
        // The trailing comma is dropped, so "12,15," becomes "12,15".
        if(!graphIDs.isEmpty()) {
            graphIDs = graphIDs.substring(0, graphIDs.length() - 1);
        }
        
        return graphIDs;
    }
    
}
