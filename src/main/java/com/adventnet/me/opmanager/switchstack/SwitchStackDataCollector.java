/*
 * Polls one SNMP switch stack for its member switches and stack ports, then reconciles the results
 * with the stored SwitchStackDetails and SwitchStackPortDetails rows, raising alarms and sending
 * notifications for changes. A run goes through collectAndStoreData, which walks the member and
 * port tables into oidResponseMap (base OID to instance to value) through processVarBind,
 * addCollectedData and addCollectedDataForPorts. It fetches serial number, model and, for Cisco,
 * port descriptions only for new or changed entries unless full discovery applies, then calls
 * storeData. storeData builds one column map per member and adds, updates or deletes member rows,
 * then does the same for port rows. The collected maps and sets are never cleared, so each
 * instance holds the data of one poll.
 */
package com.adventnet.me.opmanager.switchstack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Each instance carries the per-poll state below for one device; running it twice on the same
 * instance merges the second poll into the first poll's maps and sets.
 */
public class SwitchStackDataCollector implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(SwitchStackDataCollector.class.getName());
    MibOperations mibops = null;
    /**
     * Set at the start of collectAndStoreData; every added or updated row gets it as
     * COLLECTIONTIME, and the final log line reports the elapsed time from it.
     */
    private long collectionTime =  0L;
    /**
     * The polled device; the constructor casts the given ManagedObject to this type, so any other
     * subtype fails there with ClassCastException. Its MoID keys every stored row and alert
     * entity.
     */
    private OpManagerObject opmObj = null;
    /**
     * When true, every collected member and stack port gets its extra values fetched without
     * comparing against stored rows, and a first insert waits for the device to appear as a
     * managed object.
     */
    boolean isDiscovery = Boolean.FALSE;
    /**
     * Selects the OID sets through SwitchStackUtil and the vendor branches, where "HPE" and
     * "Cisco" are matched ignoring case; it also prefixes the property keys used for role and
     * state strings.
     */
    private String vendorName =  null;
    /**
     * Maps a base OID to a map of instance to value as text. For HPE it also holds the key
     * "SWITCHNUMBER", which maps each member instance to itself and is the map storeData iterates.
     */
    private Map<String, Map<String, String>> oidResponseMap = null;
    /**
     * Member instances seen in the member table walk; an empty set after that walk ends the poll,
     * and storeData passes the whole set to the stale port cleanup.
     */
    private Set<String> collSwitchInstSet = null;
    /**
     * Stack port instances from the port table walk; for HPE each is "<switch>.<port>", otherwise
     * the plain index suffix of the walked OID.
     */
    private Set<String> collStackPortInstSet = null;

    /**
     * Only stores the inputs and creates empty collections; no SNMP request is sent until run is
     * called, and the collections are created new for each instance.
     */
    public SwitchStackDataCollector(ManagedObject mObj, boolean isDiscovery,String vendorName) {
        this.isDiscovery=isDiscovery;
        this.opmObj=(OpManagerObject) mObj;
        this.vendorName = vendorName;
        this.mibops = PureServerUtils.getSnmpTarget().getMibOperations();
        this.oidResponseMap = new ConcurrentHashMap<>();
        this.collSwitchInstSet = new HashSet<>();
        this.collStackPortInstSet = new HashSet<>();
    }

    @Override
    public void run() {
        collectAndStoreData();
    }

    /**
     * Runs the poll in an order that later steps depend on: member walk, choice of members to
     * re-poll, serial and model gets, port walk, Cisco port descriptions, then storeData. Most
     * stages have their own try, so a failure in one leaves later stages running on whatever was
     * collected; the outer finally releases the SNMP target on every exit, including the early
     * returns.
     */
    private void collectAndStoreData() {
        SnmpTarget target = null;
        collectionTime = System.currentTimeMillis();
        String[] oids = null;
        // Computed once and reused to pick HPE-specific keying in every stage below.
        boolean isHPEVendor = "HPE".equalsIgnoreCase(vendorName);
        try {
            // Maps logical field names such as SWITCHROLE, MACADDRESS or SERIALNUMBER to base OIDs
            // for this vendor; every getValue lookup below goes through these names.
            Map<String, String> oidsWithNameMap = SwitchStackUtil.getOIDDetails(vendorName, "SwitchStackMemberDetails");
            try {
                // The returned columns are walked together, and oids[j] must stay aligned with
                // column j of each result row.
                oids = SwitchStackUtil.getSwitchStackDetailsOIDs(oidsWithNameMap);
                target = getSnmpTarget(opmObj);
                target.setObjectIDList(oids);
                // Results are indexed [row][column], with columns in the order of oids; each
                // binding's own OID carries the instance suffix that addCollectedData extracts.
                SnmpVarBind[][] res = target.snmpGetAllVariableBindings();
                if (res != null) {
                    for (int i = 0; i < res.length; i++) {
                        for (int j = 0; j < oids.length; j++) {
                            // Only for HPE, and only for the switch-role column, is the instance
                            // also recorded under the pseudo-key SWITCHNUMBER, because storeData
                            // reads HPE members from that key.
                            boolean isSwitchRoleCheck = isHPEVendor && oids[j].equalsIgnoreCase(oidsWithNameMap.get("SWITCHROLE"));
                            // Passing SwitchStackMemberDetails makes addCollectedData add the
                            // row's instance to collSwitchInstSet.
                            processVarBind(res[i][j], oids[j], "SwitchStackMemberDetails", isSwitchRoleCheck);
                        }
                    }
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[SwitchStackDetails Collect Switch Info Data] :: Error while handling Switch Info for " + this.opmObj.getMoID(),ex);
                 }
            // Stays null if the next stage throws, in which case serial number and model are not
            // polled at all.
            Set<String> instToPoll = null;
            // No member rows came back, so storeData is not reached and stored rows stay as they
            // are; the finally block still releases the target.
            if (collSwitchInstSet.size() == 0) {
                    LOGGER.info("SwitchStackDetails Data is not fetched. Either Switches are not available or Check SNMP Credentials is Responding or not. SNMP Port " + target.getTargetPort());
                    return;
                }
            try {
                DataObject dObj = null;
                oids = new String[collSwitchInstSet.size()];
                // Full discovery comes from the constructor flag or from the
                // SWTCHSTACK_FULLDISCOVERY server parameter equal to "true"; either way every
                // collected member is polled again.
                if(isDiscovery || "true".equals(NmsUtil.getParameter("SWTCHSTACK_FULLDISCOVERY"))) {
                    instToPoll = collSwitchInstSet;
                    // A single collected member ends the poll here, before the port walk and
                    // before any storeData call.
                    if(collSwitchInstSet.size() == 1) {
                        return;
                        }
                    } else {
                    // Incremental mode compares this walk with the rows stored for this MoID.
                    dObj = SwitchStackUtil.getInstance().getSwitchStackDetailsDO(opmObj.getMoID(), null);
                    // With at most one stored member row and exactly one collected member nothing
                    // is stored; for example one stored row and one walked member returns, while
                    // one stored row and two walked members continue.
                    if (dObj.size("SwitchStackDetails") <= 1 && collSwitchInstSet.size() == 1) {
                        return;
                        }
                    // With stored rows, a member is re-polled only if it has no row or its MAC
                    // address or switch number differs from the stored row; a member whose
                    // MACADDRESS and SWITCHNUMBER both match is skipped.
                    if (!dObj.isEmpty()) {
                        instToPoll = new HashSet<>();
                        Iterator<String> it = collSwitchInstSet.iterator();
                        while(it.hasNext()) {
                            String switchInst = it.next();
                            Row dRow = dObj.getRow("SwitchStackDetails",new Criteria(new Column("SwitchStackDetails", "SWITCHINSTANCE"), switchInst, 0));
                            if (dRow != null) {
                                // For HPE the instance itself serves as the switch number,
                                // matching how storeData fills SWITCHNUMBER.
                                String switchNum = isHPEVendor ? switchInst : getValue(switchInst, oidsWithNameMap.get("SWITCHNUMBER"));
                                String macAddress = getValue(switchInst, oidsWithNameMap.get("MACADDRESS"));
                                if (macAddress.equals(dRow.get("MACADDRESS")) &&  dRow.get("SWITCHNUMBER").equals(switchNum)) {
                                    continue;
                                }
                                instToPoll.add(switchInst);
                            } else {
                                instToPoll.add(switchInst);
                            }
                        }
                    } else {if (collSwitchInstSet.size() == 1) {
                            return;
                        }
                        instToPoll = collSwitchInstSet;
                    }
                }
}
catch (Exception ex) {
                OpManagerLogger.printErr(1, "[SwitchStackDetails Collect ENTITY Data] :: Error while handling Entity MIB data for " + this.opmObj.getMoID(),ex);
                 }
            // Shared counter, reused for the Cisco description OID array below, where it is reset
            // before use.
            int oidcnt = 0;
            // Members left out get no serial number or model values, so storeData reads null,
            // substitutes "Unknown", and getUpdatedColumns then leaves their stored values
            // untouched.
            if (instToPoll != null && instToPoll.size() > 0) {
                String serialNumOID = oidsWithNameMap.get("SERIALNUMBER");
                String hwModelOID = oidsWithNameMap.get("MODELNAME");
                // Both arrays are filled in the same iteration, so index i names the same member
                // in each array and in each response.
                String[] serialNumOIDs = new String[instToPoll.size()];
                String[] hwmodelOIDs = new String[instToPoll.size()]; 
                Map<String, String> oidvsInstanceMap = new HashMap<>();
                Iterator<String> it = instToPoll.iterator();
                while (it.hasNext()) {
                    String instVal = it.next();
                    // HPE entries are indexed by the physical entity index, not the switch instance
                    String appendVal = isHPEVendor ? getValue(instVal, oidsWithNameMap.get("PHYSICALINDEX")) : instVal;
                    serialNumOIDs[oidcnt] = serialNumOID + "." + appendVal;
                    hwmodelOIDs[oidcnt] = hwModelOID + "." + appendVal;
                    // Lets HPE responses be filed under the member instance rather than under the
                    // suffix of the requested OID.
                    oidvsInstanceMap.put(serialNumOIDs[oidcnt], instVal);
                    oidvsInstanceMap.put(hwmodelOIDs[oidcnt], instVal);
                    oidcnt++;
                    }
                try {
                    target.setObjectIDList(serialNumOIDs);
                    // snmpGetVariables answers in request order, so values[i] belongs to
                    // serialNumOIDs[i]; a null toValue is stored as "--".
                    SnmpVar[] values = target.snmpGetVariables();
                    if (values != null) {
                        for (int i = 0; i < values.length; i++) {
                            String resval = (values[i].toValue() != null) ? values[i].toValue().toString() : "--";
                            // A null instance makes addCollectedData take the instance from the
                            // OID suffix, which for non-HPE equals the member instance; for
                            // example base .1.2.3 with request .1.2.3.1001 files the value under
                            // "1001".
                            String instance = isHPEVendor ? oidvsInstanceMap.get(serialNumOIDs[i]) : null;
                            // The info "serialNumber" matches neither table name, so neither
                            // instance set changes.
                            addCollectedData(serialNumOID, serialNumOIDs[i], resval, instance, "serialNumber", false);
                            }
                        } else { LOGGER.info(" SwitchStackDetails NO Data for Serial Number ::" + values);}
                    } catch (Exception ex) {
                    ex.printStackTrace();
                    }
                try {
                    // The model request reuses the target but has its own try, so a failed serial
                    // request does not stop it.
                    target.setObjectIDList(hwmodelOIDs);
                    SnmpVar[] values = target.snmpGetVariables();
                    if (values != null) {
                        for (int i = 0; i < values.length; i++) {
                            String val = (values[i].toValue() != null) ? values[i].toValue().toString() : "--";
                            String instance = isHPEVendor ? oidvsInstanceMap.get(hwmodelOIDs[i]) : null;
                            addCollectedData(hwModelOID, hwmodelOIDs[i], val, instance, "modelName", false);
                        }
                    } else {
                        LOGGER.info(" SwitchStackDetails No Data for Model Details ::" + values);
                        }
                    } catch (Exception ex) {
                    ex.printStackTrace();
                    }
                }
            // Switches to the port table OIDs for the same vendor; the target and the collected
            // maps carry over into this stage.
            oidsWithNameMap = SwitchStackUtil.getOIDDetails(vendorName,"SwitchStackPortDetails");
            try{
                oids = SwitchStackUtil.getSwitchStackDetailsOIDs(oidsWithNameMap);
                target.setObjectIDList(oids);
                SnmpVarBind[][] res = target.snmpGetAllVariableBindings();
                if (res != null) {
                    for (int i = 0; i < res.length; i++) {
                        for (int j = 0; j < oids.length; j++) {
                            // HPE port rows are keyed by their first two index components; other
                            // vendors keep the full suffix through processVarBind, which adds it
                            // to collStackPortInstSet.
                            if (isHPEVendor) {
                                addCollectedDataForPorts(res[i][j], oids[j]);
                            } else {
                                processVarBind(res[i][j], oids[j], "SwitchStackPortDetails", false);
                                }
                            }
                        }
                    } else {LOGGER.info(" SwitchStackDetails NO Response for Stack PortResponse ::" + res);}
                } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Only Cisco fetches interface descriptions, because storeData derives a new Cisco
            // port's owning switch number from them.
            if ("Cisco".equalsIgnoreCase(vendorName)) {
                    try{
                        Set<String> newStkPortSet = null;
                        // As with members, discovery fetches descriptions for every stack port;
                        // otherwise only for ports without a stored row or whose neighbor value
                        // changed.
                        if (isDiscovery || "true".equals(NmsUtil.getParameter("SWTCHSTACK_FULLDISCOVERY"))) {
                            newStkPortSet = collStackPortInstSet;
                        } else {
                            DataObject stkportDO = SwitchStackUtil.getInstance().getSwitchStackPortDetailsDO(opmObj.getMoID(), null);
                            newStkPortSet = new HashSet<>();
                            if (!stkportDO.isEmpty()) {
                                Iterator<String> it = collStackPortInstSet.iterator();
                                while (it.hasNext()) {
                                    String portInstance = it.next();
                                    Row r = stkportDO.getRow("SwitchStackPortDetails", new Criteria(new Column("SwitchStackPortDetails", "PORTINSTANCE"), portInstance, 0));
                                    if(r!=null){
                                        String prevValue = (String)r.get("NEIGHBORSWITCHINSTANCE");
                                        // The current neighbor value is read from the walk results
                                        // under this base OID and compared with the stored
                                        // NEIGHBORSWITCHINSTANCE; an equal value skips the port.
                                        String currValue = getValue(portInstance, ".1.3.6.1.4.1.9.9.500.1.2.2.1.2");
                                        if(prevValue.equals(currValue))
                                            continue;
                                        newStkPortSet.add(portInstance);
                                    }else
                                        newStkPortSet.add(portInstance);
                                }
                            } else {
                                // No stored port rows, so every collected port needs a
                                // description.
                                newStkPortSet = collStackPortInstSet;
                            }
                        }
                        if (newStkPortSet != null && newStkPortSet.size() > 0) {
                            oids = new String[newStkPortSet.size()];
                            // Descriptions are filed under this base OID, and storeData reads them
                            // back under the same literal when it builds new Cisco port rows.
                            String qryOID = ".1.3.6.1.2.1.2.2.1.2";
                            oidcnt = 0;
                            Iterator<String> it = newStkPortSet.iterator();
                            while (it.hasNext()) {
                                // Each request is the base OID plus the port instance, so
                                // addCollectedData recovers the port instance from the suffix.
                                oids[oidcnt] = qryOID + "." + (it.next());
                                oidcnt++;
                                }
                            target.setObjectIDList(oids);
                            SnmpVar[] values = target.snmpGetVariables();
                            if (values != null) {
                                for (int i = 0; i < values.length; i++) {
                                    // A missing value becomes "Unknown", which does not contain
                                    // "StackSub", so storeData skips that port.
                                    String val = (values[i].toValue() != null) ? values[i].toValue().toString() : "Unknown";
                                    addCollectedData(qryOID, oids[i], val, null, "ifDescr", false);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            // storeData runs only when something was collected; it reloads the stored rows itself.
            if(oidResponseMap.size() > 0){
                storeData();
            }else{
                LOGGER.info(" SwitchStackDataCollector:: No Data to Process for " + this.opmObj.getMoID());
                }
            // Elapsed milliseconds since collectionTime, covering both the SNMP requests and the
            // database work.
            LOGGER.info("SwitchStackPoll Total Time to Poll and Process Data for " + this.opmObj.getMoID() + "::" + (System.currentTimeMillis() - collectionTime));
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (target != null) {
                    // Releases the SNMP session on every exit path, including the early returns
                    // above.
                    target.releaseResources();
                }
            }
    }

    /**
     * Returns null when either the base OID or the instance was not collected; callers turn that
     * null into their own defaults.
     */
    private String getValue(String instance, String oid){
        Map<String, String> oidInstValueMap = oidResponseMap.get(oid);
        return (oidInstValueMap != null) ? (oidInstValueMap.get(instance)) : null;
    }
    
    /**
     * Turns one walked binding into text and files it. OIDs flagged by
     * SwitchStackUtil.isByteToHexOID are rendered as colon-separated lowercase hex: bytes 0x00,
     * 0x1a, 0x2b give "00:1a:2b:" and then "00:1a:2b". Other values use toString, and a null or
     * literal "null" becomes "Unknown".
     */
    private void processVarBind(SnmpVarBind res, String oid, String info, boolean isSwitchRole) {
        String resVal = null;
        if(SwitchStackUtil.isByteToHexOID(oid)){
            byte[] mac = res.getVariable().toBytes();
            resVal = "";
            for (byte b : mac) {
                resVal = resVal + String.format("%02x",b)+":";
                }
            // Drops the last character, the trailing colon; an empty byte array leaves an empty
            // string.
            resVal = resVal.replaceFirst(".$",""); 
        } else {
            resVal = res.getVariable().toString();
            }
               if(resVal==null || resVal.equals("null"))
                   resVal="Unknown";
        // The instance comes from the binding's own OID, so each walked row is keyed by its index
        // suffix.
        addCollectedData(oid, res.getObjectID().toString(), resVal, null, info, isSwitchRole);
        }

    /**
     * Files a value under oidResponseMap[oid][instance]. Without an explicit instance it strips
     * the base OID and the dot after it from resOID, so resOID must start with oid. The info
     * argument decides which instance set grows: member details, port details, or neither for
     * labels such as serialNumber, modelName and ifDescr. A repeated instance overwrites the
     * earlier value.
     */
    private void addCollectedData(String oid, String resOID, String value, String instance, String info, boolean isSwitchRole) {
        if (instance == null) {
            instance = resOID.substring(oid.length()).substring(1);
            }
        Map<String,String> valueMap = oidResponseMap.get(oid);
        if(valueMap==null){
            valueMap = new HashMap<>();
            oidResponseMap.put(oid,valueMap);
        }
        valueMap.put(instance, value);
        // Each instance maps to itself under SWITCHNUMBER, which is the member list storeData
        // iterates for HPE.
        if(isSwitchRole){
            Map<String,String> switchNumberMap = oidResponseMap.get("SWITCHNUMBER");
            if(switchNumberMap==null){
                switchNumberMap = new HashMap<>();
                oidResponseMap.put("SWITCHNUMBER",switchNumberMap);
            }
            switchNumberMap.put(instance, instance);
        }
        if (info.equals("SwitchStackMemberDetails")){
            collSwitchInstSet.add(instance);
        } else if(info.equals("SwitchStackPortDetails")){
            collStackPortInstSet.add(instance);
        }
    }

    /**
     * HPE variant for the port walk that keeps only the first two index components: a suffix 1.2.7
     * is filed as "1.2", later split by storeData into switch 1 and port 2. A suffix with fewer
     * than two components throws ArrayIndexOutOfBoundsException, which ends the rest of that walk
     * in its handler.
     */
    private void addCollectedDataForPorts(SnmpVarBind res, String oid){
        String resVal = res.getVariable().toString();
        if(resVal==null || resVal.equals("null"))
            resVal="Unknown";
        String resOID = res.getObjectID().toString();        
        // port instance is keyed as "<switch>.<port>" from the first two index components
        String[] str=resOID.substring(oid.length()).substring(1).split("\\.");
        String switchPortInstance=str[0]+"."+str[1];
        Map<String,String> valueMap = oidResponseMap.get(oid);
        if(valueMap==null){
            valueMap = new HashMap<>();
            oidResponseMap.put(oid,valueMap);
           }
        valueMap.put(switchPortInstance, resVal);
        collStackPortInstSet.add(switchPortInstance);
    }


    /**
     * Builds a new target from the node's own SNMP settings: host, port, community, timeout and
     * retries. Version "v2" maps to setSnmpVersion(1), "v3" to 3 plus the node's user name as
     * principal and its context name, and any other value to 0. collectAndStoreData releases the
     * target in its finally block.
     */
    private SnmpTarget getSnmpTarget(SnmpNode nd){
            SnmpTarget target = new SnmpTarget();
            String host = nd.getIpAddress();
            int port = nd.getSnmpport();
            String community = nd.getCommunity();
            String version = nd.getVersion();
            target.setTargetHost(host);
            target.setTargetPort(port);
            target.setCommunity(community);
            target.setTimeout(nd.getSnmpTimeout());
            target.setRetries(nd.getSnmpRetries());
            if (version.equalsIgnoreCase("v2")) {
                target.setSnmpVersion(1);
            } else if(version.equalsIgnoreCase("v3")){
                target.setSnmpVersion(3);
                target.setPrincipal(nd.getUserName());
                target.setContextName(nd.getContextName());
            } else {
                target.setSnmpVersion(0);
                }
         return target;
        }

    /**
     * Stages a new member row in dObj without writing to the database. Only non-null collected
     * columns are set, role and state integers become strings through vendor-prefixed properties,
     * and STATUS is the severity returned by getAlertStatus. A Master role updates the stack
     * master record. Returns true once the row is in dObj, even if a later step throws and is
     * printed.
     */
    private boolean addSwitchDetails(String tableName, Map<String, Object> collInfo, DataObject dObj,boolean initSwitchStack, List<Map<String, Object>> alarmEventList) {
        boolean isAdded = Boolean.FALSE;
        try {
            String[] colNames = {"SWITCHNUMBER","ROLE", "SWPRIORITY", "HWPRIORITY", "STATE", "MACADDRESS", "SWIMAGE", "SERIALNUMBER","MODEL"};
            Row newRow = new Row(tableName);
            newRow.set("MOID", opmObj.getMoID());
            for (int i = 0; i < colNames.length; i++) {
                if (collInfo.get(colNames[i]) != null) {
                    newRow.set(colNames[i], collInfo.get(colNames[i]));
                }
            }
            newRow.set("COLLECTIONTIME", collectionTime);
            String instance = (String) collInfo.get("SWITCHINSTANCE");
            Integer switchNum = (Integer) collInfo.get("SWITCHNUMBER");
            Integer switchState = (Integer) collInfo.get("STATE");
            Integer switchRole = (Integer) collInfo.get("ROLE");
            String role = SwitchStackUtil.getInstance().getStringValueForProperties(switchRole, vendorName+"_SWITCHSTACK_STRINGROLE");
            newRow.set("STRINGROLE",role);
            newRow.set("STRINGSTATE",SwitchStackUtil.getInstance().getStringValueForProperties(switchState,vendorName+"_SWITCHSTACK_STRINGSTATE")); 
            // The result is read as [severity, message]: element 0 becomes STATUS and the alarm
            // severity, element 1 the alarm message.
            String[] currStatus = SwitchStackUtil.getInstance().getAlertStatus(switchState.toString(),null,vendorName,opmObj.getType(),"SwitchStackInfo","SwitchState",switchNum,instance);
            newRow.set("STATUS",Integer.parseInt(currStatus[0]));
            newRow.set("SWITCHINSTANCE", instance);
            dObj.addRow(newRow);
            isAdded=Boolean.TRUE;
            if("Master".equalsIgnoreCase(role)){
                SwitchStackUtil.getInstance().addOrUpdateSwitchStackMaster(opmObj.getMoID(), (String)collInfo.get("SWITCHINSTANCE"),(String)collInfo.get("SERIALNUMBER"));
                }
            // initSwitchStack is true when no member row was stored for this MoID, so the first
            // store of a stack queues no state alarms.
            if(!initSwitchStack){
                HashMap<String, Object> alarmMap = new HashMap<>();
                // The entity pattern MoID_SWITCHSTACK_instance_suffix matches the one
                // deleteSwitchDetails and storeData use to clear alerts, so the three must stay in
                // step.
                alarmMap.put("ENTITY", opmObj.getMoID()+"_SWITCHSTACK_"+instance+"_"+SwitchStackUtil.SWITCHSTACK_SWITCHSTATE);
                alarmMap.put("ALARMCODE", "SWITCHSTACK_"+instance+"_"+currStatus[0]);
                alarmMap.put("EVENTTYPE", SwitchStackUtil.EVENT_TYPE);
                alarmMap.put("MESSAGE", currStatus[1]);
                alarmMap.put("SEVERITY", Integer.parseInt(currStatus[0]));
                alarmEventList.add(alarmMap);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        return isAdded;
    }

    /**
     * Copies each listed changed column from collInfo into the stored row, refreshes STRINGROLE
     * and STRINGSTATE whenever ROLE or STATE is present, sets STATUS only when the severity
     * changed, stamps COLLECTIONTIME and marks the row updated in dObj. Returns true if a listed
     * column or STATUS changed; string refreshes and the timestamp alone do not count, and any
     * exception yields false.
     */
    private boolean updateSwitchDetails(DataObject dObj, Row row, Map<String, Object> collInfo, int currSatus,int prevStatus, List<String> colToUpdateList) {
        boolean updateStatus = Boolean.FALSE;
         try {
             // Null inputs return false before the row is touched.
             if (row == null || collInfo == null) {
                 return updateStatus;
                }
             Iterator<String> it = colToUpdateList.iterator();
             while (it.hasNext()) {
                String colName = it.next();
                 if (collInfo.get(colName) != null) {
                     row.set(colName, collInfo.get(colName));
                     updateStatus = Boolean.TRUE;
                }
            }
             if(collInfo.get("ROLE")!=null){
                 row.set("STRINGROLE",SwitchStackUtil.getInstance().getStringValueForProperties(((Integer)collInfo.get("ROLE")), vendorName+"_SWITCHSTACK_STRINGROLE"));
                }
             if(collInfo.get("STATE")!=null){
                row.set("STRINGSTATE",SwitchStackUtil.getInstance().getStringValueForProperties(((Integer)collInfo.get("STATE")), vendorName+"_SWITCHSTACK_STRINGSTATE"));
                }
             if(currSatus!=prevStatus){
                row.set("STATUS",currSatus);
                updateStatus = Boolean.TRUE;
                }
            row.set("COLLECTIONTIME", collectionTime);
            dObj.updateRow(row);
        } catch (Exception ex) {
            updateStatus = Boolean.FALSE;
            ex.printStackTrace();
        }
        return updateStatus;
        }

    /**
     * Lists the columns whose collected value is non-null, not the "Unknown" placeholder of a
     * value that was not fetched, and differs from the stored one; the stored value must not be
     * null. Boxed Integers compare by value.
     */
    private List<String> getUpdatedColumns(Row r, Map<String, Object> collInfo) {
        // Holds the same nine columns as addSwitchDetails; a column added to one list must be
        // added to the other for inserts and updates to agree.
        String[] colList = {"SWITCHNUMBER","ROLE", "SWPRIORITY", "HWPRIORITY", "STATE", "MACADDRESS", "SWIMAGE","SERIALNUMBER","MODEL"};
        List<String> colToUpdate = new ArrayList<>();
        for (String col : colList) {
            // For example a stored ROLE of 1 and a collected ROLE of 2 lists ROLE, while a member
            // that was not re-polled keeps its stored SERIALNUMBER and MODEL.
            if (collInfo.get(col) != null && !"Unknown".equals(collInfo.get(col)) && !r.get(col).equals(collInfo.get(col))) {
                colToUpdate.add(col);
            }
            }
            return colToUpdate;
        }

    /**
     * Deletes the selected stored member rows from dObj, leaving the caller's DataAccess.update to
     * write the removal, and clears the switch-number, state and role alerts of each removed
     * member, with one notification per alert. Returns true if any row was removed; alert failures
     * are logged per row and do not stop the loop.
     */
    private boolean deleteSwitchDetails(String[] instanceList, DataObject dObj) {
        boolean status = Boolean.FALSE;
        try {
            // rows of this MO whose instance is no longer reported
            Criteria instanceCriteria =new Criteria(new Column("SwitchStackDetails", "SWITCHINSTANCE"), instanceList, 9).and(new Column("SwitchStackDetails", "MOID"), this.opmObj.getMoID(),0);
            // Fetched once per call and reused for every removed row.
            AlertAPI alertApi = (AlertAPI) NmsWrapperUtil.getAPI("AlertAPI");
            String alertEntity= null;
            Iterator<Row> iterator = dObj.getRows("SwitchStackDetails", instanceCriteria);
            while (iterator.hasNext()) {
                Row row = iterator.next();
                String instance = (String) row.get("SWITCHINSTANCE");
                dObj.deleteRow(row);
                status = Boolean.TRUE;
                try {
                    alertEntity = this.opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + SwitchStackUtil.SWITCHSTACK_SWITCHNUM;
                    alertApi.deleteAlert(alertEntity);
                    OpManagerServerUtil.sendNotification(alertEntity, 38, null, "rmiuser", null);
                    alertEntity = this.opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + SwitchStackUtil.SWITCHSTACK_SWITCHSTATE;
                    alertApi.deleteAlert(alertEntity);
                    OpManagerServerUtil.sendNotification(alertEntity, 38, null, "rmiuser", null);
                    alertEntity = this.opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + SwitchStackUtil.SWITHCSTACK_SWITCHROLE;
                    alertApi.deleteAlert(alertEntity);
                    OpManagerServerUtil.sendNotification(alertEntity, 38, null, "rmiuser", null);
                } catch (Exception alertEx) {
                    OpManagerLogger.printErr(1, "[SwitchStackDetails Clean Old Data Exception] :: Error while deleting the Instance Alerts",alertEx);
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[SwitchStackDetails Exception] :: Error while deleting the Switch Details",ex);
            ex.printStackTrace();
            }
        return status;
        }

    /**
     * Reconciles collected data with the database in two passes, members first and then ports.
     * Each member gets a column map; new ones are staged in stackDetailsDO, and existing ones are
     * either only time-stamped or updated with alarms. Then queued alarms are raised, unreported
     * members removed, new rows added and changes written, with notifications of changed data.
     * Ports follow the same pattern for Cisco or HPE. Any exception aborts the rest of both
     * passes.
     */
    private void storeData() {
        try {
            LOGGER.info("SwitchStackDataCollector Inside Store Data oidResponseMap=" + oidResponseMap + " collectionTime In Millis =" + collectionTime);
            // Holds only new member rows; existing rows are changed inside dataObj, which is
            // loaded from the database.
            DataObject stackDetailsDO = DataAccess.constructDataObject();
            String tableName = "SwitchStackDetails";
            String colName = "SWITCHINSTANCE";
            boolean isUpdate = Boolean.FALSE;
            boolean isRecordAdded = Boolean.FALSE;
            boolean updateDO = Boolean.FALSE;
            boolean isColTimeAloneUpdated = Boolean.FALSE;
            boolean addSwitchStack=Boolean.TRUE;
            // Role value treated as master by the role-change check; the HPE branch overrides it
            // with 3.
            int masterSwitch = SwitchStackUtil.ROLE_MASTER;
            List<Map<String, Object>>alarmEventList = new ArrayList<>();
            boolean isHPEVendor =  "HPE".equalsIgnoreCase(vendorName);
            DataObject dataObj = SwitchStackUtil.getInstance().getSwitchStackDetailsDO(opmObj.getMoID(), null);
            // True when no member row is stored yet, which suppresses state alarms on the first
            // insert.
            boolean initSwitchStack = dataObj.isEmpty();
            Map<String, String> oidsWithNameMap = SwitchStackUtil.getOIDDetails(vendorName, "SwitchStackMemberDetails");
            // HPE members come from the pseudo-key filled during the role walk; other vendors use
            // the walked switch-number column, keyed by walk suffix.
            String switchNumOID = isHPEVendor ? "SWITCHNUMBER" : oidsWithNameMap.get("SWITCHNUMBER");
            Map<String,String> switchNumValueMap = oidResponseMap.get(switchNumOID);
            Map<Integer,String> switchNumInstMap = new HashMap<>();
            Set<String> switchInstaneIDs = new HashSet<>();
            String collValue = null;
            AlertAPI alertApi = (AlertAPI) NmsWrapperUtil.getAPI("AlertAPI");
            String UnknownStr = "Unknown";
            // One iteration per member instance; every seen instance goes into switchInstaneIDs
            // for the stale-row delete below.
            for(Map.Entry<String,String> entry : switchNumValueMap.entrySet()){
                String instance = entry.getKey();
                switchInstaneIDs.add(instance);
                Map<String, Object> collInfo = new HashMap<>();
                collInfo.put("SWITCHINSTANCE", instance);
                int switchNum, role, switchState;
                if(isHPEVendor){
                    collValue = instance;
                    // Integer.valueOf throws NumberFormatException on non-numeric text, which ends
                    // the whole storeData run through the outer catch.
                    switchNum = (collValue != null) ? Integer.valueOf(collValue) : 0;
                    collInfo.put("SWITCHNUMBER",switchNum);
                    collValue = getValue(instance, oidsWithNameMap.get("SWITCHROLE"));
                    // one HPE value carries either a role (3, 4, 5) or a state (anything else)
                    int value = (collValue != null) ? Integer.valueOf(collValue) : 0;
                    // For example a value of 4 gives role 4 and state -1, while a value of 1 gives
                    // role -1 and state 1.
                    role = ((value == 3) || (value == 4) || (value == 5)) ? value : -1;
                    switchState = ((value == 3) || (value == 4) || (value == 5)) ? -1 : value;
                    collInfo.put("ROLE", role);
                    collInfo.put("STATE", switchState);
                    collValue = getValue(instance, oidsWithNameMap.get("PRIORITY"));
                    int priority = (collValue != null) ? Integer.valueOf(collValue) : 0;
                    // HPE supplies one priority value, so it fills both priority columns; the
                    // software image is not collected and is stored as "Unknown".
                    collInfo.put("SWPRIORITY",priority);
                    collInfo.put("HWPRIORITY",priority);
                    collInfo.put("SWIMAGE",UnknownStr);
                    // Makes the role-change check below compare against 3 for HPE.
                    masterSwitch = 3;
                } else {
                    // Each missing value defaults to 0 for numbers and "Unknown" for the image, so
                    // a partial walk still builds a full column map.
                    collValue = getValue(instance, oidsWithNameMap.get("SWITCHNUMBER"));
                    switchNum = (collValue != null) ? Integer.valueOf(collValue) : 0;
                    collInfo.put("SWITCHNUMBER",switchNum);
                    collValue = getValue(instance, oidsWithNameMap.get("SWITCHROLE"));
                    role = (collValue != null) ? Integer.valueOf(collValue) : 0;
                    collInfo.put("ROLE", role);    
                    collValue = getValue(instance, oidsWithNameMap.get("SWPRIORITY"));
                    int swPriority = (collValue != null) ? Integer.valueOf(collValue) : 0;
                    collInfo.put("SWPRIORITY", swPriority);
                    collValue = getValue(instance, oidsWithNameMap.get("HWPRIORITY"));
                    int hwPriority = (collValue != null) ? Integer.valueOf(collValue) : 0;
                    collInfo.put("HWPRIORITY", hwPriority);
                    collValue = getValue(instance, oidsWithNameMap.get("SWITCHSTATE"));
                    switchState = (collValue != null) ? Integer.valueOf(collValue) : 0;
                    collInfo.put("STATE",switchState);
                    String swImage = getValue(instance, oidsWithNameMap.get("SOFTWAREIMAGE"));
                    swImage = (swImage == null) ? UnknownStr : swImage;
                    collInfo.put("SWIMAGE",swImage);
                    }
                String macAddress = getValue(instance, oidsWithNameMap.get("MACADDRESS"));
                // A missing MAC becomes all zeros rather than "Unknown", so getUpdatedColumns
                // counts it as a change against a stored real address.
                macAddress = (macAddress == null) ? "00:00:00:00:00:00" : macAddress;
                collInfo.put("MACADDRESS", macAddress);
                String hwModel = getValue(instance, oidsWithNameMap.get("MODELNAME"));
                hwModel = (hwModel == null) ? UnknownStr : hwModel;
                collInfo.put("MODEL",hwModel); 
                String serialNum = getValue(instance, oidsWithNameMap.get("SERIALNUMBER"));
                serialNum = (serialNum == null) ? UnknownStr : serialNum;
                collInfo.put("SERIALNUMBER",serialNum); 
                // Maps switch number to instance for the port pass, which finds a port's owning
                // member by number; two members with the same number keep the later one.
                switchNumInstMap.put(switchNum,instance);
                Row r = dataObj.getRow(tableName, new Criteria(new Column(tableName, colName), instance, 0));
                if (r == null) {
                            // The |= keeps the flag true once any member has been staged.
                            isRecordAdded |= addSwitchDetails("SwitchStackDetails", collInfo, stackDetailsDO,initSwitchStack, alarmEventList);
                } else {
                    List<String> updatedColList = getUpdatedColumns(r, collInfo);
                    // When nothing changed, only COLLECTIONTIME is refreshed.
                    if(updatedColList.size()==0){
                        r.set("COLLECTIONTIME",collectionTime);
                        dataObj.updateRow(r);
                        isUpdate=Boolean.TRUE;
                        isColTimeAloneUpdated=Boolean.TRUE;
                    }else{
                        // Previous values are unboxed from the stored row for comparison with the
                        // new ints.
                        String serialNumber = (String) r.get("SERIALNUMBER");
                        int prevSwitchNum = (Integer) r.get("SWITCHNUMBER");
                        int prevRole = (Integer) r.get("ROLE");
                        int prevState = (Integer) r.get("STATE");
                        int prevStatus = (Integer) r.get("STATUS");
                        int currSevStatus = prevStatus;
                        String alertEntity = null;
                        String[] currStatus = null;
                        // A changed switch number clears all three alerts of this instance before
                        // queuing a switch-number alarm; for example stored 2 and collected 3
                        // passes "3" and "2" to getAlertStatus.
                        if(prevSwitchNum!=switchNum){
                                alertEntity = this.opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + SwitchStackUtil.SWITCHSTACK_SWITCHNUM;
                                alertApi.deleteAlert(alertEntity);
                                OpManagerServerUtil.sendNotification(alertEntity, 38, null, "rmiuser", null);
                                alertEntity = this.opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + SwitchStackUtil.SWITCHSTACK_SWITCHSTATE;
                                alertApi.deleteAlert(alertEntity);
                                OpManagerServerUtil.sendNotification(alertEntity, 38, null, "rmiuser", null);
                                alertEntity = this.opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + SwitchStackUtil.SWITHCSTACK_SWITCHROLE;
                                alertApi.deleteAlert(alertEntity);
                                OpManagerServerUtil.sendNotification(alertEntity, 38, null, "rmiuser", null);
                                currStatus = SwitchStackUtil.getInstance().getAlertStatus(String.valueOf(switchNum),String.valueOf(prevSwitchNum),vendorName,opmObj.getType(),"SwitchStackInfo","SwitchNumber",switchNum,instance);
                                // A null result from getAlertStatus queues nothing.
                                if (currStatus != null) {
                                        HashMap<String, Object> alarmMap = new HashMap<>();
                                        alarmMap.put("ENTITY", opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + SwitchStackUtil.SWITCHSTACK_SWITCHNUM);
                                        alarmMap.put("ALARMCODE", "SWITCHSTACK_"+instance+"_"+currStatus[0]);
                                        alarmMap.put("EVENTTYPE", SwitchStackUtil.EVENT_TYPE);
                                        alarmMap.put("SEVERITY", Integer.parseInt(currStatus[0]));
                                        alarmMap.put("MESSAGE", currStatus[1]);
                                        alarmEventList.add(alarmMap);
                                }
                            }
                        // A state change queues a state alarm, and its severity becomes the row's
                        // new STATUS.
                        if(prevState!=switchState){
                            currStatus = SwitchStackUtil.getInstance().getAlertStatus(String.valueOf(switchState),String.valueOf(prevState),vendorName,opmObj.getType(),"SwitchStackInfo","SwitchState",switchNum,instance);
                            if (currStatus != null) {
                                    HashMap<String, Object> alarmMap = new HashMap<>();
                                    alarmMap.put("ENTITY", opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + SwitchStackUtil.SWITCHSTACK_SWITCHSTATE);
                                    alarmMap.put("ALARMCODE", "SWITCHSTACK_"+instance+"_"+currStatus[0]);
                                    alarmMap.put("EVENTTYPE", SwitchStackUtil.EVENT_TYPE);
                                    alarmMap.put("SEVERITY", Integer.parseInt(currStatus[0]));
                                    alarmMap.put("MESSAGE", currStatus[1]);
                                    alarmEventList.add(alarmMap);
                                    currSevStatus = Integer.parseInt(currStatus[0]);
                            }
                        }
                        // Only a change into the master role is handled: it records this member as
                        // master with the stored serial number, queues a role alarm, and that
                        // severity replaces any state severity as STATUS.
                        if(prevRole!=role && role==masterSwitch){
                            SwitchStackUtil.getInstance().addOrUpdateSwitchStackMaster(opmObj.getMoID(), instance,serialNumber);
                            currStatus = SwitchStackUtil.getInstance().getAlertStatus(String.valueOf(role),String.valueOf(prevRole),vendorName,opmObj.getType(),"SwitchStackInfo","SwitchRole",switchNum,instance);
                            if (currStatus != null) {
                                    HashMap<String, Object> alarmMap = new HashMap<>();
                                    alarmMap.put("ENTITY", opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + SwitchStackUtil.SWITHCSTACK_SWITCHROLE);
                                    alarmMap.put("ALARMCODE", "SWITCHSTACK_"+instance+"_"+currStatus[0]);
                                    alarmMap.put("EVENTTYPE", SwitchStackUtil.EVENT_TYPE);
                                    alarmMap.put("SEVERITY", Integer.parseInt(currStatus[0]));
                                    alarmMap.put("MESSAGE", currStatus[1]);
                                    alarmEventList.add(alarmMap);
                                    currSevStatus = Integer.parseInt(currStatus[0]);
                            }
                        }
                        // Passes the severity chosen above and the previous STATUS; the return
                        // value becomes updateDO.
                        updateDO = updateSwitchDetails(dataObj, r, collInfo,currSevStatus,prevStatus, updatedColList);
                    }
                }
            }
            // Alarms are raised in one batch after every member has been processed.
            if (alarmEventList.size() > 0) {
                SwitchStackUtil.getInstance().generateAlarm(alarmEventList, opmObj, System.currentTimeMillis());
            }
            // Stored rows whose instance is absent from this poll are removed; this runs only
            // after a non-empty member loop.
            if(switchInstaneIDs.size()>0){
                    String[] idsArray = new String[switchInstaneIDs.size()];
                    switchInstaneIDs.toArray(idsArray);
                    if (deleteSwitchDetails(idsArray, dataObj)) {
                        isUpdate = Boolean.TRUE;
                        updateDO = Boolean.TRUE;
                    }
                }
            DataObject switchDetDOClone;
            DataObject switchDetUpdatedDOClone;
            if (isRecordAdded) {
                // During discovery the insert waits until the device is known as a managed object;
                // if it never appears within the wait, addSwitchStack stays false and neither new
                // member rows nor new port rows are added in this run.
                if(isDiscovery){
							addSwitchStack=Boolean.FALSE;
							APIDBUtil.getInstance().updateMETrackFeatureDetails(SwitchStackUtil.FEATURE_SWITCHSTACK);
							long time = System.currentTimeMillis();
							// wait up to 20 seconds for the device to be added as a managed object
							while ((System.currentTimeMillis() - time) < 1000 * 20) {
								// A positive MoID means the device exists, and a two-second sleep
								// follows before inserting; for example finding it on the third
								// check inserts after about four seconds.
								long devMOID = MODBUtil.getInstance().getMoID(opmObj.getName());
								if (devMOID != -1 && devMOID > 0) {
									Thread.sleep(1000 * 2);
									addSwitchStack=Boolean.TRUE;
									break;
								} else {
									LOGGER.info("SwitchStackDataCollector:: Switch Stack Details thread is put to sleep for 1 second since it is not added in managedobject -  " + opmObj.getName());
									Thread.sleep(1000);
								}
							}
						} 
                 if (addSwitchStack) {
                     // The notification gets a clone taken before DataAccess.add, carrying the
                     // staged rows.
                     switchDetDOClone = (DataObject) stackDetailsDO.clone();
                     DataAccess.add(stackDetailsDO);
                     MonitorNotifier.sendData(switchDetDOClone, 372, 0, 2);
                    }
                }
            // isUpdate alone, as for timestamp-only updates, writes to the database without a
            // notification; updateDO also sends the updated data.
            if (isUpdate || updateDO) {
                // Runs before both the clone and the update, so both work on the same filled
                // object.
                dataObj = DataAccess.fillGeneratedValues(dataObj);
                switchDetUpdatedDOClone = (updateDO) ? (DataObject) dataObj.clone() : null;
                DataAccess.update(dataObj);
                if (switchDetUpdatedDOClone != null) {
                    LOGGER.info("SwitchStackDataCollector:: Switch Stack Details updated info Notified to CS for MO " + opmObj.getMoID());
                    MonitorNotifier.sendData(switchDetUpdatedDOClone, 372, 1, 2);
                } else {
                    LOGGER.info("SwitchStackDataCollector:: Switch Stack Details updated info not sent to CS for MO due to No field Updated" + opmObj.getMoID());
                    }
                }
            // Port pass: reloads the port OID names, and the flags below are reset for reuse.
            oidsWithNameMap = SwitchStackUtil.getOIDDetails(vendorName,"SwitchStackPortDetails");
            // The port status column's instances drive the loop, so a port missing from that
            // column gets no row change.
            String portInstOID = oidsWithNameMap.get("STACKPORT_STATUS");
            Map<String,String> portInsValueMap = oidResponseMap.get(portInstOID);
            DataObject stkPortdataObj = SwitchStackUtil.getInstance().getSwitchStackPortDetailsDO(opmObj.getMoID(), null);
            DataObject newstackPortDO = DataAccess.constructDataObject();
            tableName = "SwitchStackPortDetails";
            colName = "PORTINSTANCE";
            isRecordAdded = Boolean.FALSE;
            isUpdate = Boolean.FALSE;
            updateDO = Boolean.FALSE;
            // The members that gained a new port row in this run.
            Set<String> newPortSwitchInstSet = new HashSet<>();
            Set<String> portInstanceSet = new HashSet<>();
            // Vendors other than Cisco and HPE stage nothing in this pass, so the cleanup and
            // writes below have no effect for them.
            if("Cisco".equalsIgnoreCase(vendorName)){
                for(Map.Entry<String,String> entry : portInsValueMap.entrySet()){
                    String portinstance = entry.getKey();
                    portInstanceSet.add(portinstance);
                    String portStatus = getValue(portinstance, portInstOID);
                    String neighorswitchInstance = getValue(portinstance, oidsWithNameMap.get("STACKPORT_NEXTSWITCH"));
                    Row r = stkPortdataObj.getRow(tableName, new Criteria(new Column(tableName, colName), Integer.valueOf(portinstance), 0));
                    if(r==null){
                        String portDescr = getValue(portinstance, ".1.3.6.1.2.1.2.2.1.2");
                        String portSwitchNum = null;
                        // the owning switch number is taken from the interface description
                        if(portDescr!=null && portDescr.trim().contains("StackSub")){
                            // For example the description "StackSub-St2-1" splits into "2" and
                            // "1", giving switch number 2, which switchNumInstMap turns into that
                            // member's instance.
                            String[] ifStr = portDescr.split("StackSub-St")[1].split("-");
                            portSwitchNum = ifStr[0];
                        }
                        // Ports whose owner cannot be derived, or whose number matches no member
                        // of this poll, are skipped without a row.
                        if(portSwitchNum == null)
                            continue;
                        String srcSwitchInst = switchNumInstMap.get(Integer.valueOf(portSwitchNum));
                        if(srcSwitchInst==null)
                            continue;
                            newPortSwitchInstSet.add(srcSwitchInst);
                            r = new Row("SwitchStackPortDetails");
                            r.set("MOID", opmObj.getMoID());
                            r.set("SWITCHINSTANCE", srcSwitchInst);
                            r.set("PORTINSTANCE", portinstance);
                            r.set("NEIGHBORSWITCHINSTANCE", neighorswitchInstance);
                            r.set("PORTSTATUS", portStatus);
                            r.set("COLLECTIONTIME", collectionTime);
                            newstackPortDO.addRow(r);
                            isRecordAdded = Boolean.TRUE;
                    } else {
                        // For an existing row, a neighbor or status change sets updateDO, and
                        // every row gets a new timestamp and sets isUpdate.
                        String prevneighSwitchInst = (String) r.get("NEIGHBORSWITCHINSTANCE");
                        if (!prevneighSwitchInst.equals(neighorswitchInstance)) {
                            r.set("NEIGHBORSWITCHINSTANCE", neighorswitchInstance);
                            updateDO = Boolean.TRUE;
                        }
                        int prevPortStatus = (Integer) r.get("PORTSTATUS");
                        // portStatus is parsed on each pass; a missing or non-numeric value throws
                        // and ends storeData.
                        if (prevPortStatus != Integer.valueOf(portStatus)) {
                            r.set("PORTSTATUS", portStatus);
                            updateDO = Boolean.TRUE;
                        }
                        r.set("COLLECTIONTIME", collectionTime);
                        isUpdate = Boolean.TRUE;
                        stkPortdataObj.updateRow(r);
                    }
                }
            } else if(isHPEVendor) {
                for(Map.Entry<String,String> entry : portInsValueMap.entrySet()){
                    String entryVal = entry.getKey();
                    // HPE keys are "<switch>.<port>": for "2.5" the port instance is "5" and the
                    // owning switch number "2"; the neighbor value keeps only its first component.
                    String portinstance = entryVal.split("\\.")[1];
                    portInstanceSet.add(portinstance);
                    String portStatus = getValue(entryVal, portInstOID);
                    String neighorswitchInstance = (getValue(entryVal, oidsWithNameMap.get("STACKPORT_NEXTSWITCH"))).split("\\.")[0];
                    String portSwitchNum = entryVal.split("\\.")[0];
                    String srcSwitchInst = switchNumInstMap.get(Integer.valueOf(portSwitchNum));
                    if (srcSwitchInst == null) {
                            continue;
                    }
                    // The lookup matches port and member together, so the same port number on two
                    // members maps to two rows.
                    Row r = stkPortdataObj.getRow(tableName, new Criteria(new Column(tableName, colName), Integer.valueOf(portinstance), 0).and(new Criteria(new Column(tableName, "SWITCHINSTANCE"), Integer.valueOf(srcSwitchInst), 0)));
                    if(r==null){
                            newPortSwitchInstSet.add(srcSwitchInst);
                            r = new Row("SwitchStackPortDetails");
                            r.set("MOID", opmObj.getMoID());
                            r.set("SWITCHINSTANCE",srcSwitchInst );
                            r.set("PORTINSTANCE", portinstance);
                            r.set("NEIGHBORSWITCHINSTANCE", neighorswitchInstance);
                            r.set("PORTSTATUS", Integer.valueOf(portStatus));
                            r.set("COLLECTIONTIME", collectionTime);
                            newstackPortDO.addRow(r);
                            isRecordAdded = Boolean.TRUE;
                    } else {
                        String prevneighSwitchInst = (String) r.get("NEIGHBORSWITCHINSTANCE");
                        if (!prevneighSwitchInst.equals(neighorswitchInstance)) {
                            r.set("NEIGHBORSWITCHINSTANCE", neighorswitchInstance);
                            updateDO = Boolean.TRUE;
                        }
                        int prevPortStatus = (Integer) r.get("PORTSTATUS");
                        if(prevPortStatus!=Integer.valueOf(portStatus)){
                            r.set("PORTSTATUS", portStatus);
                            updateDO = Boolean.TRUE;
                        }
                        r.set("COLLECTIONTIME", collectionTime);
                        isUpdate = Boolean.TRUE;
                        stkPortdataObj.updateRow(r);
                    }
                }
            }
            // Stale port cleanup runs only when some member gained a new port row in this run, and
            // removes the rows of the members and ports no longer reported.
            if (newPortSwitchInstSet.size() > 0 && portInstanceSet.size() > 0) {
                // The member list covers every member from this poll's walk, not only those that
                // gained ports.
                String[] switchInstArray = new String[this.collSwitchInstSet.size()];
                this.collSwitchInstSet.toArray(switchInstArray);
                String[] portInstArray = new String[portInstanceSet.size()];
                portInstanceSet.toArray(portInstArray);
                if (deleteStackPortDetails(switchInstArray, portInstArray, stkPortdataObj)) {
                    isUpdate = Boolean.TRUE;
                    updateDO = Boolean.TRUE;
                }
            }
            // New port rows also depend on addSwitchStack, so a discovery that timed out waiting
            // for the device adds no ports either.
            if (isRecordAdded && addSwitchStack) {
                DataObject newstkPortCloneDO =  (DataObject) newstackPortDO.clone();
                DataAccess.add(newstackPortDO);
                MonitorNotifier.sendData(newstkPortCloneDO, 372, 0, 2);
                }
            // Same write and notify rule as the member pass.
            if (isUpdate || updateDO) {
                stkPortdataObj = DataAccess.fillGeneratedValues(stkPortdataObj);
                DataObject stkPortCloneDO = updateDO ? (DataObject) stkPortdataObj.clone() : null;
                DataAccess.update(stkPortdataObj);
                if (stkPortCloneDO!=null) {
                    LOGGER.info("SwitchStackDataCollector:: Updated Details of Stack Port info Notified to CS for MO " + opmObj.getMoID());
                    MonitorNotifier.sendData(stkPortCloneDO, 372, 1, 2);
                }
            }
            }catch(Exception ex){
                ex.printStackTrace();
            }
     }
    /**
     * Removes the rows matching either condition built from the two arrays. It returns true
     * when a row was removed.
     */
    private boolean deleteStackPortDetails(String[] switchInstancIds,String[] portInstanceIds, DataObject dObj) {
        boolean delStatus = Boolean.FALSE;
        try{
            String tableName = "SwitchStackPortDetails";
            Criteria delCrit = new Criteria(new Column(tableName,"SWITCHINSTANCE"), switchInstancIds, 9).or(new Criteria(new Column(tableName,"PORTINSTANCE"), portInstanceIds, 9));
            // Rows are deleted from dObj only; the caller's DataAccess.update writes the removal.
            Iterator<Row> iterator = dObj.getRows(tableName, delCrit);
            while(iterator.hasNext()){
                Row row = iterator.next();
                dObj.deleteRow(row);
                delStatus =Boolean.TRUE;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return delStatus;
    }
    }
