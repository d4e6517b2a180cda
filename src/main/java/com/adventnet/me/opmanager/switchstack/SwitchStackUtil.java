/*
 * Loads an XML file of per-vendor switch-stack settings into lookup maps when the lazily created
 * singleton is first built, then caches, per MOID, the master switch instance and serial number
 * read from SwitchStackDetails. The settings are value-to-resource-key tables for numeric
 * parameters, sysOID-to-device-type entries and named OID lists. Callers use these maps to turn
 * polled numeric role and state values into resource-key text and to choose an alert severity and
 * message when a value changes. They also use them to build a member list and a topology map for
 * one device from the last 24 hours of SwitchStackDetails and SwitchStackPortDetails rows. The
 * static OID maps are filled only from the constructor, so getOIDDetails,
 * getSwitchStackDetailsOIDs and isByteToHexOID see empty data until getInstance has been called
 * once.
 */
package com.adventnet.me.opmanager.switchstack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.util.CustomFieldsUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SwitchStackUtil
{

    /**
     * Read without a lock in getInstance; volatile makes a fully constructed instance visible to
     * other threads once it is assigned.
     */
    private static volatile SwitchStackUtil utilInst = null;
    /**
     * Maps a sysOID to "vendor_deviceType", built from SysOIDToType elements. Callers recover the
     * vendor as the text before the first underscore.
     */
    private static Map<String, String> stackSysOIDMap = new HashMap<String, String>();
    /**
     * MOID to the switch instance currently held as master. It is seeded from the database by
     * masterSwitchStackDetails and replaced by addOrUpdateSwitchStackMaster. ConcurrentHashMap
     * lets puts and gets proceed without external locking.
     */
    private static Map<Long, String> stackMasterMap = new ConcurrentHashMap<Long, String>();
    /**
     * MOID to the serial number of that device's master switch, kept in step with stackMasterMap
     * through putMasterSwitchSerialNumber.
     */
    private static Map<Long, String> stackMasterSerialNumberMap = new ConcurrentHashMap<Long, String>();
    /**
     * Holds two maps per ParameterSet. For vendor "V", type "SWITCHSTACK" and set "ROLE",
     * "V_SWITCHSTACK_ROLE" maps each VALUE to its DISPLAYNAME and "V_SWITCHSTACK_STRINGROLE" maps
     * each VALUE to its NAME.
     */
    private Map<String, Map<Integer, String>> paramValueNameMap = new HashMap<String, Map<Integer, String>>();
    /**
     * OIDs whose config element has isByteToHexOID="true", in any letter case; queried through
     * isByteToHexOID.
     */
    private static Set<String> byteToHexOID = new HashSet<String>();
    /**
     * OIDs whose config element has otherOIDs="true"; getSwitchStackDetailsOIDs leaves them out of
     * the OID array it returns.
     */
    private static Set<String> otherOIDs = new HashSet<String>();
    private static final Logger LOGGER = Logger.getLogger(SwitchStackUtil.class.getName());

    /**
     * Integer codes for the four switch-stack parameters: role, state, port status and switch
     * number.
     */
    public static final int SWITHCSTACK_SWITCHROLE = 1;
    public static final int SWITCHSTACK_SWITCHSTATE = 2;
    public static final int SWITCHSTACK_PORTSTATUS = 3;
    public static final int SWITCHSTACK_SWITCHNUM = 4;
    /**
     * Role value compared against when identifying the master switch by number.
     */
    public static final int ROLE_MASTER = 1;

    /**
     * Private so that instances come only from getInstance. The config is loaded before the master
     * cache is read, and neither step throws out of the constructor, because both catch their own
     * exceptions.
     */
    private SwitchStackUtil()
    {
        loadSwitchStackParamInfo();
        masterSwitchStackDetails();
    }

    /**
     * Walks VendorParameterSet, then ParameterSetType, then ParameterSet, then Param elements,
     * filling paramValueNameMap, stackSysOIDMap and the OID sets. Returns true only if the whole
     * file was read without an exception; on failure it returns false, and whatever maps were
     * filled up to that point stay filled.
     */
    private boolean loadSwitchStackParamInfo()
    {
        boolean loadStatus=Boolean.FALSE;
        try
        {
            // The file is read from the server's conf directory under a fixed name.
            String fileName = FileConstants.CONF_DIR + File.separator + "opmanager_switchstackParamInfo.xml";
            Document doc = XmlUtil.getSafeDocumentBuilder().parse(fileName);
            Element rootElem = doc.getDocumentElement();
            NodeList list = rootElem.getElementsByTagName("VendorParameterSet");
            // A null list is treated as zero vendor sets, so the loop body is skipped.
            int setSize = (list != null ? list.getLength() : 0);

            // First VendorParameterSet Loop Starts
            for (int i = 0; i < setSize; i++)
            {
                Element setEle = (Element) list.item(i);
                String vendorName = setEle.getAttribute("VENDORNAME");

                // getElementsByTagName returns all matching descendants, not only direct children,
                // so nested elements of the same tag are also picked up.
                NodeList paramSetTypeList = setEle.getElementsByTagName("ParameterSetType");
                int setTypeSize = paramSetTypeList.getLength();

                // Second For Loop for ParameterSetType Starts
                for (int j = 0; j < setTypeSize; j++)
                {
                    Element setTypeEle = (Element) paramSetTypeList.item(j);
                    String setTypeName = setTypeEle.getAttribute("NAME");

                    NodeList paramSetList = setTypeEle.getElementsByTagName("ParameterSet");
                    int paramSetSize = paramSetList.getLength();

                    // ParameterSet Loop Starts
                    for (int k = 0; k < paramSetSize; k++)
                    {
                        Element paramSetEle = (Element) paramSetList.item(k);
                        String setName = paramSetEle.getAttribute("NAME");

                        // For vendor "V", type "SWITCHSTACK" and set "STATE", this gives
                        // "V_SWITCHSTACK_STATE", and the line after gives
                        // "V_SWITCHSTACK_STRINGSTATE".
                        String entryKey = vendorName + "_" + setTypeName + "_" + setName;
                        Map<Integer, String> valueNameMap = this.paramValueNameMap.get(entryKey);
                        String key=vendorName + "_" + setTypeName + "_" + "STRING"+setName;
                        Map<Integer, String> detailsMap=this.paramValueNameMap.get(key);
                        // An existing map is reused, so ParameterSets repeated under the same key
                        // merge their Params. A later Param with the same VALUE overwrites an
                        // earlier one.
                        if (valueNameMap == null)
                        {
                            valueNameMap = new HashMap<Integer, String>();
                            this.paramValueNameMap.put(entryKey, valueNameMap);
                        }
                        if (detailsMap == null)
                        {
                        	detailsMap = new HashMap<Integer, String>();
                        	this.paramValueNameMap.put(key, detailsMap);
                        }

                        // Param Element Loop Starts
                        NodeList paramList = paramSetEle.getElementsByTagName("Param");
                        int paramSize = paramList.getLength();
                        for (int l = 0; l < paramSize; l++)
                        {
                            Element paramEle = (Element) paramList.item(l);
                            // A non-numeric VALUE throws NumberFormatException, which aborts the
                            // rest of the file and makes the method return false.
                            Integer val = Integer.valueOf(paramEle.getAttribute("VALUE"));
                            String dispName = paramEle.getAttribute("DISPLAYNAME");
                            String name = paramEle.getAttribute("NAME");
                            valueNameMap.put(val, dispName);
                            detailsMap.put(val, name);
                        } // Param Element Loop End Here
                    } // ParameterSet Loop End Here

                    // sysOID entries are collected per set type; if the same SYSOID appears twice,
                    // the later entry replaces the earlier one.
                    NodeList sysOIDList = setTypeEle.getElementsByTagName("SysOIDToDeviceType");
                    int sysoidSize = sysOIDList.getLength();
                    for (int m = 0; m < sysoidSize; m++)
                    {
                        Element sysoidSetEle = (Element) sysOIDList.item(m);
                        NodeList oidTypeList = sysoidSetEle.getElementsByTagName("SysOIDToType");
                        int oidSize = oidTypeList.getLength();
                        for (int n = 0; n < oidSize; n++)
                        {
                            Element sysoidEle = (Element) oidTypeList.item(n);
                            String sysOID = sysoidEle.getAttribute("SYSOID");
                            String devType = sysoidEle.getAttribute("DEVICETYPE");
                            stackSysOIDMap.put(sysOID, vendorName + "_" + devType);
                        }
                    }
                    // Searches the whole vendor element rather than the current set type, so every
                    // set type of a vendor reads the same elements. Each pass replaces the map
                    // stored under the same "info_vendor" key.
                    NodeList switchStackMemberDetailsList = setEle.getElementsByTagName("SwitchStackMemberDetails");
                    loadSwitchStackOidsMap(switchStackMemberDetailsList, vendorName, "SwitchStackMemberDetails");

                    NodeList switchStackPortDetailsList = setEle.getElementsByTagName("SwitchStackPortDetails");
                    loadSwitchStackOidsMap(switchStackPortDetailsList, vendorName, "SwitchStackPortDetails");
                    
                } // Second For Loop  for ParameterSetType End Here

            } // First VendorParameterSet Loop End Here
            // Reached only when every loop finished without throwing.
            loadStatus=Boolean.TRUE;
        }
        catch (Exception ex)
        {
            loadStatus=Boolean.FALSE;
            ex.printStackTrace();
        }
        // Logs the maps whether or not loading succeeded, so a partial load also shows here.
        LOGGER.info("SwitchStackUtil Config Details SysoiD Vs Device Types ::"+stackSysOIDMap + " Switch Stack ParamMap::"+paramValueNameMap);
        return loadStatus;
    }

    /**
     * For each details element, builds an OID-name to OID map and stores it under "info_vendor",
     * for example "SwitchStackMemberDetails_V". Flagged OIDs are also added to byteToHexOID or
     * otherOIDs along the way.
     */
    private void loadSwitchStackOidsMap(NodeList switchStackDetailsList, String vendorName, String info)
    {
        for (int j = 0; j < switchStackDetailsList.getLength(); j++)
        {
            Element memberDetailsEle = (Element) switchStackDetailsList.item(j);
            NodeList oidDetailsList = memberDetailsEle.getElementsByTagName("OID");
            // A fresh map is made for each element; when several elements share a tag, the last
            // one's map is the one left at the shared key.
            Map<String, String> detailsMap = new HashMap<String, String>();
            for (int k = 0; k < oidDetailsList.getLength(); k++)
            {
                Element parseOIDEle = (Element) oidDetailsList.item(k);
                String oidName = parseOIDEle.getAttribute("name");
                String oid = parseOIDEle.getAttribute("oid");
                String otherOID = parseOIDEle.getAttribute("otherOIDs");
                String isByteToHexOID = parseOIDEle.getAttribute("isByteToHexOID");
                // The flag test ignores letter case, so "TRUE" and "True" count as set.
                if (isByteToHexOID != null && isByteToHexOID.equalsIgnoreCase("true"))
                {
                    byteToHexOID.add(oid);
                }
                if (otherOID != null && otherOID.equalsIgnoreCase("true"))
                {
                    otherOIDs.add(oid);
                }
                // A repeated name inside one element keeps the last OID given for it.
                detailsMap.put(oidName, oid);
            }
            oidDetailsMap.put(info + "_" + vendorName, detailsMap);
        }
    }

    /**
     * Static initializers run at class initialization, before any instance exists, so this map is
     * ready even though it is declared below the method that fills it.
     */
    private static Map<String, Map<String, String>> oidDetailsMap = new HashMap<String, Map<String, String>>();

    /**
     * Returns the OID-name to OID map for the vendor and details kind, or null if that pair was
     * never loaded.
     */
    public static Map getOIDDetails(String vendor, String info)
    {
        return oidDetailsMap.get(info + "_" + vendor);
    }

    /**
     * Returns every OID value in the map except those flagged as otherOIDs. The order follows
     * HashMap iteration, which is unspecified, and equal values under different names appear once
     * per name.
     */
    public static String[] getSwitchStackDetailsOIDs(Map<String, String> oidDetailsMap)
    {
        List<String> oidList = new ArrayList<String>();
        for (String key : oidDetailsMap.keySet())
        {
            if (otherOIDs.contains(oidDetailsMap.get(key)))
            {
                continue;
            }
            oidList.add(oidDetailsMap.get(key));
        }
        return oidList.toArray(new String[oidList.size()]);
    }

    /**
     * Returns "Others" only when no table exists for entryKey. When the table exists but has no
     * entry for key, the result is null.
     */
    public String getStringValueForProperties(Integer key, String entryKey)
    {
        Map<Integer, String> valMap = paramValueNameMap.get(entryKey);
        if (valMap == null)
        {
            return "Others";
        }
        return valMap.get(key);
    }

    public static boolean isByteToHexOID(String oid)
    {
        return byteToHexOID.contains(oid);
    }

    /**
     * Returns "vendor_deviceType" for a known sysOID, or null when the config listed no such OID.
     */
    public String getDeviceType(String sysOID)
    {
        return stackSysOIDMap.get(sysOID);
    }

    /**
     * Uses double-checked creation: the null test is repeated inside the synchronized block, so
     * only one thread runs the constructor, and later callers take the lock-free path.
     */
    public static SwitchStackUtil getInstance()
    {
        if (utilInst == null)
        {
            synchronized (SwitchStackPoller.class)
            {
                utilInst = (utilInst == null ? new SwitchStackUtil() : utilInst);
            }
        }
        return utilInst;
    }

    // Constants
    public static final String EVENT_TYPE = "SWITCHSTACK";
    public static final String FEATURE_SWITCHSTACK = "SWITCHSTACK";

    /**
     * Returns all SwitchStackDetails rows for the MOID. When instList has entries, rows are
     * further limited by matching SWITCHINSTANCE against those values; a null or empty array
     * applies no instance filter.
     */
    public DataObject getSwitchStackDetailsDO(Long moID, Object[] instList) throws DataAccessException
    {
        SelectQuery sq = new SelectQueryImpl(new Table("SwitchStackDetails"));
        sq.addSelectColumn(new Column("SwitchStackDetails", "*"));
        Criteria crit;
        if (instList == null || instList.length == 0)
        {
            crit = new Criteria(new Column("SwitchStackDetails", "MOID"), moID, 0);
        }
        else
        {
            crit = new Criteria(new Column("SwitchStackDetails", "MOID"), moID, 0).and(new Criteria(new Column("SwitchStackDetails", "SWITCHINSTANCE"), instList, 8));
        }
        sq.setCriteria(crit);
        return DataAccess.get(sq);
    }

    /**
     * Same as getSwitchStackDetailsDO, but for port rows, with PORTINSTANCE as the optional filter
     * column.
     */
    public DataObject getSwitchStackPortDetailsDO(Long moID, Object[] instList) throws DataAccessException
    {
        SelectQuery sq = new SelectQueryImpl(new Table("SwitchStackPortDetails"));
        sq.addSelectColumn(new Column("SwitchStackPortDetails", "*"));
        Criteria crit;
        if (instList == null || instList.length == 0)
        {
            crit = new Criteria(new Column("SwitchStackPortDetails", "MOID"), moID, 0);
        }
        else
        {
            crit = new Criteria(new Column("SwitchStackPortDetails", "MOID"), moID, 0).and(new Criteria(new Column("SwitchStackPortDetails", "PORTINSTANCE"), instList, 8));
        }
        sq.setCriteria(crit);
        return DataAccess.get(sq);
    }

    /**
     * Returns null when the value is unchanged. Otherwise it returns [severity value as a string,
     * message], where the message stays null if no rule matches and the severity then stays Clear.
     * currValue must not be null, and branches that look up display names need numeric strings.
     * Example: first vendor, SwitchState, current "11", switchNum 2 and switchInst "1001" give
     * Attention and the MemberRemoved text with "Switch-2-1001".
     */
    public String[] getAlertStatus(String currValue, String prevValue, String vendor, String moType, String stackModule, String context, int switchNum, String switchInst)
    {
        String stat = String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
        String[] currStatus = new String[2];
        currStatus[0] = stat;
        // A null prevValue, as on a first sample, does not count as unchanged, so a message can
        // still be produced.
        if (prevValue != null && currValue.equals(prevValue))
        {
            return null;
        }
        // Rules for the first vendor's value encoding.
        if ("Cisco".equals(vendor))
        {
            if ("SwitchStackInfo".equals(stackModule))
            {
                if ("SwitchState".equals(context))
                {
                    // State "4" gives the active-switch message and "3" the member-added message,
                    // both at Clear.
                    if ("4".equals(currValue))
                    {
                        currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
                        currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.activeSwitch"), "Switch-" + switchNum + "-" + switchInst);
                    }
                    else if ("3".equals(currValue))
                    {
                        currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
                        currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.MemberAdded"), "Switch-" + switchNum + "-" + switchInst);
                    }
                    else if ("11".equals(currValue))
                    {
                        currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Attention"));
                        currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.MemberRemoved"), "Switch-" + switchNum + "-" + switchInst);
                    }
                    else
                    {
                        // Any state not matched above is Critical; its configured display key
                        // fills the message, with the generic "Others" key used when the config
                        // has no entry.
                        currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
                        String statName = getDisplayName("Cisco", "SWITCHSTACK", "STATE", Integer.valueOf(currValue));
                        if (statName == null)
                        {
                            statName = "opm.switchStack.State.Others";
                        }
                        currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.ProblematicSwitch"), "Switch-" + switchNum + "-" + switchInst, NmsUtil.GetString(statName));
                    }
                }
                else if ("SwitchRole".equals(context))
                {
                    // Fires when the role changes to "1" from any other value, including a null
                    // previous value.
                    if (!"1".equals(prevValue) && "1".equals(currValue))
                    {
                        currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
                        currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.newMasterInit"), "Switch-" + switchNum + "-" + switchInst);
                    }
                    else if ("3".equals(currValue))
                    {
                        currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Trouble"));
                        currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.notMember"), "Switch-" + switchNum + "-" + switchInst);
                    }
                    else if ("4".equals(currValue))
                    {
                        currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
                        currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.StandBy"), "Switch-" + switchNum + "-" + switchInst, NmsUtil.GetString("opm.switchStack.Role.StandBy"));
                    }
                    else if (prevValue != null && currValue != null)
                    {
                        currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
                        String prevRole = getDisplayName("Cisco", "SWITCHSTACK", "ROLE", Integer.valueOf(prevValue));
                        String currRole = getDisplayName("Cisco", "SWITCHSTACK", "ROLE", Integer.valueOf(currValue));
                        currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.NormalRole"), "Switch-" + switchNum + "-" + switchInst, NmsUtil.GetString(prevRole), NmsUtil.GetString(currRole));
                    }
                }
                else if ("SwitchNumber".equals(context))
                {
                    // prevValue must be non-null here. The message names the switch by its old and
                    // new numbers rather than by switchNum.
                    if (!prevValue.equals(currValue))
                    {
                        currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Attention"));
                        currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.SwitchNameUpdated"), "Switch-" + prevValue, "Switch-" + currValue);
                    }
                }
            }
        }
        else if ("HPE".equals(vendor))
        {
            if ("SwitchStackInfo".equals(stackModule))
            {
                if ("SwitchState".equals(context))
                {
                    if ("-1".equals(currValue))
                    {
                        currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
                        currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.activeSwitch"), "Switch-" + switchNum + "-" + switchInst);
                    }
                    else if ("0".equals(currValue) || "1".equals(currValue) || "7".equals(currValue) || "10".equals(currValue))
                    {
                        currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Attention"));
                        String statName = getDisplayName(vendor, "SWITCHSTACK", "STATE", Integer.valueOf(currValue));
                        if (statName == null)
                        {
                            statName = "opm.switchStack.State.Others";
                        }
                        currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.ProblematicSwitch"), "Switch-" + switchNum + "-" + switchInst, NmsUtil.GetString(statName));
                    }
                    else
                    {
                        currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
                        String statName = getDisplayName(vendor, "SWITCHSTACK", "STATE", Integer.valueOf(currValue));
                        if (statName == null)
                        {
                            statName = "opm.switchStack.State.Others";
                        }
                        currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.ProblematicSwitch"), "Switch-" + switchNum + "-" + switchInst, NmsUtil.GetString(statName));
                    }
                }
                else if ("SwitchRole".equals(context))
                {
                    // A role of "-1" produces no message and leaves the severity at Clear.
                    if (!"-1".equals(currValue))
                    {
                        // In this branch "3", not "1", is the role that triggers the new-master
                        // message.
                        if (!"3".equals(prevValue) && "3".equals(currValue))
                        {
                            currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
                            currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.newMasterInit"), "Switch-" + switchNum + "-" + switchInst);
                        }
                        else if ("4".equals(currValue))
                        {
                            currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
                            currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.StandBy"), "Switch-" + switchNum + "-" + switchInst, NmsUtil.GetString("opm.switchStack.Role.StandBy"));
                        }
                        else if (prevValue != null && currValue != null)
                        {
                            currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
                            String prevRole = getDisplayName(vendor, "SWITCHSTACK", "ROLE", Integer.valueOf(prevValue));
                            String currRole = getDisplayName(vendor, "SWITCHSTACK", "ROLE", Integer.valueOf(currValue));
                            currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.NormalRole"), "Switch-" + switchNum + "-" + switchInst, NmsUtil.GetString(prevRole), NmsUtil.GetString(currRole));
                        }
                    }
                }
                else if ("SwitchNumber".equals(context))
                {
                    if (!prevValue.equals(currValue))
                    {
                        currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Attention"));
                        currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.SwitchNameUpdated"), "Switch-" + prevValue, "Switch-" + currValue);
                    }
                }
            }
        }
        return currStatus;
    }

    /**
     * Looks up the value-to-display-key table, for example "V_SWITCHSTACK_ROLE"; null if the
     * config had no such set.
     */
    public Map<Integer, String> getValueNameMap(String vendor, String type, String paramName)
    {
        String key = vendor + "_" + type + "_" + paramName;
        return paramValueNameMap.get(key);
    }

    /**
     * Returns the literal "Unknown" when the table is missing and null when the table exists but
     * lacks the value. The resource string for "Unknown" is used only if an exception is thrown.
     */
    public String getDisplayName(String vendorName, String type, String paramName, Integer val)
    {
        try
        {
            Map<Integer, String> valueMap = getValueNameMap(vendorName, type, paramName);
            return (valueMap != null ? valueMap.get(val) : "Unknown");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return NmsUtil.GetString("Unknown");
        }
    }

    /**
     * Returns one map per member switch of the device named by opmProps moName, taken from rows
     * collected in the last 24 hours. Each map holds displayName, role, state, MAC address,
     * priority, model, serial and severity. The list is empty for a missing or unknown sysOID, or
     * on any error.
     */
    public List getStackDetailsData(Map<String, Object> opmProps)
    {
        List dataList = new ArrayList();
        String sysOID = (String) opmProps.get("sysOID");
        if (sysOID == null || getInstance().getDeviceType(sysOID) == null)
        {
            return dataList;
        }

        String devType = getInstance().getDeviceType(sysOID);
        // devType is always built as "vendor_type", so it contains an underscore; for
        // "V_StackSwitch" this yields "V".
        String vendorName = devType.substring(0, devType.indexOf("_"));
        TimeObject timeObj = getStartEndTime();

        StringBuilder qry = new StringBuilder();
        qry.append("select sd.SWITCHINSTANCE, sd.SWITCHNUMBER, sd.MACADDRESS, sd.SWPRIORITY, sd.SERIALNUMBER, sd.MODEL, sd.ROLE, sd.STATUS, sd.STATE ");
        qry.append(" from SwitchStackDetails sd inner join ManagedObject mo on sd.MOID=mo.MOID inner join OpManagerObject oo on oo.NAME=mo.NAME inner join VendorDetails vd on vd.VENDORID=oo.VENDORID");
        // Only the device name is a bind parameter. The time bounds are appended as
        // epoch-millisecond numbers from the 24-hour window.
        qry.append(" where (vd.NAME like '%Cisco%' or vd.NAME like '%Hewlett-Packard%') and mo.NAME=? and ");
        qry.append(" COLLECTIONTIME > ").append(timeObj.startTime.getTime()).append(" and COLLECTIONTIME <=").append(timeObj.endTime.getTime());
        OpManagerLogger.printLog(4, "Switch Stack Member Details Query::"+qry.toString());
        ResultSet rs = null;
        PreparedStatement ps = null;
        // If the config lacks these tables for the vendor, reading the first row throws; the catch
        // absorbs it and the list comes back without that row or any later ones.
        Map<Integer, String> roleValMap = paramValueNameMap.get(vendorName + "_SWITCHSTACK_ROLE");
        Map<Integer, String> stateValMap = paramValueNameMap.get(vendorName + "_SWITCHSTACK_STATE");
        try
        {
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(qry.toString());
            ps.setString(1, (String) opmProps.get("moName"));
            rs = APIDBUtil.getInstance().getResultSet(ps);

            while (rs.next())
            {
                String switchInst = rs.getString(1);
                int switchNum = rs.getInt(2);
                String macAddr = rs.getString(3);
                int priority = rs.getInt(4);
                String serialNum = rs.getString(5);
                String model = rs.getString(6);
                int role = rs.getInt(7);

                int sevStatus = rs.getInt(8);
                int switchOprState = rs.getInt(9);
                Map dataMap = new HashMap();
                // State values missing from the config are shown with the generic "Others" key.
                String stateName = stateValMap.get(switchOprState);
                if (stateName == null)
                {
                    stateName = "opm.switchStack.State.Others";
                }
                dataMap.put("displayName", "Switch-" + switchNum);
                dataMap.put("role", NmsUtil.GetString(roleValMap.get(role)));
                dataMap.put("state", NmsUtil.GetString(stateName));
                dataMap.put("macaddress", macAddr);
                dataMap.put("priorityNum", priority);
                dataMap.put("model", model);
                dataMap.put("serialnumber", serialNum);
                dataMap.put("statusNum", sevStatus);
                // The numeric severity is kept for sorting or colouring, and its name is also
                // converted to display text.
                dataMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(sevStatus)));

                dataList.add(dataMap);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Closing in finally releases the statement and result set on both the success path
            // and the error path.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return dataList;
    }

    /**
     * Returns switchInst to a property map for every SwitchStackDetails row of the MOID. otherProp
     * is filled as output: NAME receives the master switch name and PROBLEMATICSWITCHCOUNT
     * receives the number of members not in the Ready state. On an error the map holds the rows
     * read so far, and the count may be absent.
     */
    private Map<String, Map<String, Object>> getSwitchProps(Long moID, Map<String, String> otherProp, TimeObject timeObj, String vendorName)
    {
        Map<String, Map<String, Object>> detMap = new HashMap<String, Map<String, Object>>();
        try
        {
            if (timeObj == null)
            {
                timeObj = getStartEndTime();
            }

            StringBuilder qry = new StringBuilder();
            qry.append("select SWITCHNUMBER, SWITCHINSTANCE, MACADDRESS, ROLE, STATE, STATUS from SwitchStackDetails where MOID=?");
            ResultSet rs = null;
            PreparedStatement ps = null;
            Map<Integer, String> roleValMap = paramValueNameMap.get(vendorName + "_SWITCHSTACK_ROLE");
            Map<Integer, String> stateValMap = paramValueNameMap.get(vendorName + "_SWITCHSTACK_STATE");
            try
            {
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(qry.toString());
                ps.setLong(1, moID);
                rs = APIDBUtil.getInstance().getResultSet(ps);
                int probSwitch = 0;
                while (rs.next())
                {
                    int switchNum = rs.getInt(1);
                    String switchInst = rs.getString(2);
                    String macAddr = rs.getString(3);
                    int role = rs.getInt(4);
                    int switchOprState = rs.getInt(5);
                    int sevStatus = rs.getInt(6);
                    Map<String, Object> prop = new HashMap<String, Object>();
                    prop.put("SWITCHNUMBER", switchNum);
                    prop.put("NAME", "Switch-" + switchNum);
                    prop.put("ROLE", NmsUtil.GetString(roleValMap.get(role)));
                    // The master is recognised by its configured resource key. If several rows
                    // match, the last one read sets NAME. A role missing from the config throws
                    // here, which ends the loop.
                    if (roleValMap.get(role).equalsIgnoreCase("opm.switchStack.Role.Master"))
                    {
                        otherProp.put("NAME", "Switch-" + switchNum);
                    }
                    String stateName = stateValMap.get(switchOprState);
                    if (stateName == null)
                    {
                        stateName = "opm.switchStack.State.Others";
                    }
                    prop.put("STATE", NmsUtil.GetString(stateName));
                    // Every state other than Ready counts as a problem; for example, members in
                    // states Ready, Ready and Others give a count of 1.
                    if (!stateName.equalsIgnoreCase("opm.switchStack.State.Ready"))
                    {
                        probSwitch = probSwitch + 1;
                    }
                    prop.put("STATUS", SeverityInfo.getInstance().getName(sevStatus));
                    prop.put("MACADDRESS", macAddr);
                    Map clrMap = new HashMap();
                    // Severity 5 gets one background colour, and every other severity value gets
                    // the other one.
                    if (sevStatus == 5)
                    {
                        clrMap.put("background", "#42B67A");
                    }
                    else
                    {
                        clrMap.put("background", "#D60808");
                    }
                    prop.put("COLOR", clrMap);
                    // Keyed by the instance string so that port rows, which carry instance
                    // strings, can find their switch.
                    detMap.put(switchInst, prop);
                }
                // Written only after all rows are read, so an exception inside the loop leaves the
                // count unset.
                otherProp.put("PROBLEMATICSWITCHCOUNT", String.valueOf(probSwitch));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return detMap;
    }

    /**
     * Builds the topology view: Devices if at least two distinct source switches appear,
     * linkDetails if at least two links appear, and stackDetails carrying redundancy, master name
     * and problem count. The map is empty for an unknown sysOID, and stackDetails is missing if
     * the port query fails.
     */
    public Map getStackTopologyMap(Map<String, Object> opmProps)
    {
        Map topologyMap = new HashMap();
        String sysOID = (String) opmProps.get("sysOID");
        if (sysOID == null || getInstance().getDeviceType(sysOID) == null)
        {
            return topologyMap;
        }
        String devType = getInstance().getDeviceType(sysOID);
        String vendorName = devType.substring(0, devType.indexOf("_"));
        TimeObject timeObj = getStartEndTime();

        Map<String, String> otherProp = new HashMap<String, String>();
        Map<String, Map<String, Object>> switchPropsMap = getSwitchProps((Long) opmProps.get("moID"), otherProp, timeObj, vendorName);
        if (switchPropsMap == null)
        {
            return topologyMap;
        }

        StringBuilder qry = new StringBuilder();
        // Port rows are joined to member rows of the same MOID and instance, limited to the
        // 24-hour window, and ordered by source instance.
        qry.append("select spd.SWITCHINSTANCE, NEIGHBORSWITCHINSTANCE, PORTSTATUS from SwitchStackPortDetails spd inner join SwitchStackDetails sd on spd.MOID=sd.MOID and spd.SWITCHINSTANCE=sd.SWITCHINSTANCE where spd.MOID=? and ");
        qry.append("spd.COLLECTIONTIME > ").append(timeObj.startTime.getTime()).append(" and spd.COLLECTIONTIME <=").append(timeObj.endTime.getTime());
        qry.append(" order by spd.SWITCHINSTANCE");
        OpManagerLogger.printLog(4, "Switch Stack Port Details Query::"+qry.toString());
        ResultSet rs = null;
        PreparedStatement ps = null;
        try
        {
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(qry.toString());
            ps.setLong(1, (Long) opmProps.get("moID"));
            rs = APIDBUtil.getInstance().getResultSet(ps);

            List deviceList = new ArrayList();
            List linkDetails = new ArrayList();
            boolean isFullRedundant = Boolean.TRUE;

            Map<String, String> tempSwitchInst = new HashMap<String, String>();
            String mastersw = "";
            while (rs.next())
            {
                String srcSwitchInst = rs.getString(1);
                String dstSwitchInst = rs.getString(2);
                int portStatus = rs.getInt(3);
                // Every port row, including those skipped below, must have status 1 for full
                // redundancy; statuses 1, 1, 2 make it false.
                isFullRedundant = isFullRedundant && portStatus == 1;
                Map<String, Object> srcswitchProp = switchPropsMap.get(srcSwitchInst);
                Map<String, Object> dstswitchProp = switchPropsMap.get(dstSwitchInst);

                // Links whose source or destination is not among the device's member switches are
                // skipped.
                if (srcswitchProp == null || srcswitchProp.size() == 0 || dstswitchProp == null || dstswitchProp.size() == 0)
                {
                    continue;
                }
                Map linkDet = new HashMap();
                linkDet.put("source", srcswitchProp.get("NAME"));
                linkDet.put("dest", dstswitchProp.get("NAME"));
                // Port status 1 is shown as an up link, and any other status as 0.
                linkDet.put("linkStatus", (portStatus == 1 ? 1 : 0));
                linkDetails.add(linkDet);

                Map devDet = new HashMap();
                // Each source switch is listed once. A switch that appears only as a destination
                // is not added to the device list.
                if (tempSwitchInst.get(srcSwitchInst) == null)
                {
                    devDet.put("label", srcswitchProp.get("NAME"));
                    devDet.put("objName", srcswitchProp.get("NAME"));
                    devDet.put("color", srcswitchProp.get("COLOR"));
                    devDet.put("macaddress", srcswitchProp.get("MACADDRESS"));
                    devDet.put("role", srcswitchProp.get("ROLE"));
                    devDet.put("state", srcswitchProp.get("STATE"));
                    deviceList.add(devDet);
                    tempSwitchInst.put(srcSwitchInst, srcSwitchInst);
                }
            }
            if (deviceList.size() >= 2)
            {
                topologyMap.put("Devices", deviceList);
            }
            if (linkDetails.size() >= 2)
            {
                topologyMap.put("linkDetails", linkDetails);
            }
            List stkDetList = new ArrayList();
            Map stkDetProp = new HashMap();
            stkDetProp.put("key", NmsUtil.GetString("webclient.common.widgets.bandwith"));
            // Full redundancy requires every port status to be 1 and a problem count of exactly
            // "0". An unset count is null, so it gives half redundancy.
            stkDetProp.put("value", (isFullRedundant && "0".equals(otherProp.get("PROBLEMATICSWITCHCOUNT")) ? NmsUtil.GetString("opm.switchStack.Bandwidth.FullRedundancy") : NmsUtil.GetString("opm.switchStack.Bandwidth.HalfRedundancy")));
            stkDetList.add(stkDetProp);
            stkDetProp = new HashMap();
            stkDetProp.put("key", NmsUtil.GetString("opm.switchStack.Master_Switch"));
            // Null when no member row carried the master role.
            stkDetProp.put("value", otherProp.get("NAME"));
            stkDetList.add(stkDetProp);
            stkDetProp = new HashMap();
            stkDetProp.put("key", NmsUtil.GetString("opm.stackSwitch.Problematic_Switch"));
            stkDetProp.put("value", otherProp.get("PROBLEMATICSWITCHCOUNT"));
            stkDetList.add(stkDetProp);
            topologyMap.put("stackDetails", stkDetList);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return topologyMap;
    }

    /**
     * Raises one event per map, using the map's SEVERITY (an Integer), ENTITY, MESSAGE and
     * ALARMCODE together with the device's name, category and display name. An exception stops the
     * remaining alarms and is logged with the MOID.
     */
    public void generateAlarm(List<Map<String, Object>> alarmList, OpManagerObject moObj, long currTime)
    {
        try
        {
            Iterator<Map<String, Object>> it = alarmList.iterator();
            while (it.hasNext())
            {
                Map<String, Object> alarmMap = it.next();
                OpManagerServerUtil.generateEvent(moObj.getName(), ((Integer) alarmMap.get("SEVERITY")).intValue(), (String) alarmMap.get("ENTITY"), moObj.getCategory(), (String) alarmMap.get("MESSAGE"), (String) alarmMap.get("ALARMCODE"), moObj.getDisplayName(), EVENT_TYPE, currTime);
            }
        }
        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "[SwitchStackMonitoring Exception] :: Error while generating the alarm for the MOID : " + moObj.getMoID(), ex);
        }
    }

    /**
     * True when at least one SwitchStackDetails row for the MOID survives the join with
     * HardwareComponent; false when none does or the query fails.
     */
    public boolean isSwitchStackDevice(long moID)
    {
        try
        {
            SelectQuery selQ = new SelectQueryImpl(new Table("SwitchStackDetails"));
            selQ.addSelectColumn(new Column("SwitchStackDetails", "MOID"));
            selQ.addSelectColumn(new Column("HardwareComponent", "MOID"));
            selQ.addJoin(new Join("SwitchStackDetails", "HardwareComponent", new String[] { "MOID" }, new String[] { "MOID" }, 2));
            selQ.setCriteria(new Criteria(new Column("SwitchStackDetails", "MOID"), moID, 0, false));
            DataObject dObj = DataAccess.get(selQ);
            if (dObj.isEmpty())
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Seeds both master caches from rows whose STRINGROLE equals "Master". isDataCol is false, so
     * no custom field is added at startup.
     */
    private void masterSwitchStackDetails()
    {
        try
        {
            SelectQuery selQ = new SelectQueryImpl(new Table("SwitchStackDetails"));
            selQ.addSelectColumn(new Column("SwitchStackDetails", "MOID"));
            selQ.addSelectColumn(new Column("SwitchStackDetails", "SWITCHINSTANCE"));
            selQ.addSelectColumn(new Column("SwitchStackDetails", "SERIALNUMBER"));
            selQ.setCriteria(new Criteria(new Column("SwitchStackDetails", "STRINGROLE"), "Master", 0, false));
            DataObject dataObj = DataAccess.get(selQ);
            Iterator itr = dataObj.getRows("SwitchStackDetails");
            while (itr.hasNext())
            {
                Row stackRow = (Row) itr.next();
                if (stackRow != null)
                {
                    stackMasterMap.put((Long) stackRow.get("MOID"), (String) stackRow.get("SWITCHINSTANCE"));
                    // The same row supplies both the MOID key and the serial number, so the two
                    // caches stay aligned for every loaded device.
                    putMasterSwitchSerialNumber(((Long) stackRow.get("MOID")).longValue(), (String) stackRow.get("SERIALNUMBER"), false);
                }
            }
            LOGGER.info("SwitchStackUtil masterSwitchStackDetails ::"+stackMasterMap);
            LOGGER.info("SwitchStackUtil masterSwitchStackDetails for SerialNumber ::"+stackMasterSerialNumberMap);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Records a new or changed master for the MOID in both caches. Passing true also adds the
     * switch-stack custom field for the device.
     */
    public void addOrUpdateSwitchStackMaster(long moID, String switchInst, String serialNumber)
    {
        try
        {
            stackMasterMap.put(moID, switchInst);
            putMasterSwitchSerialNumber(moID,serialNumber, true);
            LOGGER.info("SwitchStackUtil Master Role for MOID :: " + moID + " -- Switch Instance :: " + switchInst);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Null when no master has been recorded for this MOID.
     */
    public String getMasterSwitchInstance(long moid)
    {
        return stackMasterMap.get(moid);
    }

    public String getMasterSwitchSerialNumber(long moid)
    {
        return stackMasterSerialNumberMap.get(moid);
    }
    
    //While initializing server, CustomField not updated for that switchsack device 
    private void putMasterSwitchSerialNumber(long moid, String serialNumber, boolean isDataCol)
    {
    	// The serial number is cached in every case; the custom field call follows only when
    	// isDataCol is true.
    	stackMasterSerialNumberMap.put(moid, serialNumber);
        if(isDataCol)
        {
        	CustomFieldsUtil.getInstance().addCustomFieldForSwitchStack(moid);	
        }
    }

    /**
     * Same as the three-argument form with isDataCol true: it caches the serial number and always
     * adds the custom field.
     */
    private void putMasterSwitchSerialNumber(long moid, String serialNumber)
    {
        stackMasterSerialNumberMap.put(moid, serialNumber);
        CustomFieldsUtil.getInstance().addCustomFieldForSwitchStack(moid);
    }

    /**
     * True only when the trimmed device name has at least one SwitchStackDetails row. A null name,
     * no rows or a query error all give false.
     */
    public boolean switchStackDataAvailable(String deviceName)
    {
        if (deviceName == null)
        {
            return false;
        }
        ResultSet rs = null;
        PreparedStatement ps = null;
        int records = 0;
        StringBuilder qry = new StringBuilder();
        try
        {
            qry.append("select count(sd.MOID) from SwitchStackDetails sd inner Join ManagedObject mo on mo.MOID=sd.MOID WHERE mo.NAME=?");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(qry.toString());
            ps.setString(1, deviceName.trim());
            rs = APIDBUtil.getInstance().getResultSet(ps);
            if (rs.next())
            {
                records = rs.getInt(1);
            }
        }
        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "switchStackDataAvailable Exception ::" + deviceName, ex);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return (records > 0 ? true : false);
    }

    /**
     * Returns moID (as a Long), moName and sysOID for the device, which is the map expected by
     * getStackDetailsData and getStackTopologyMap. Only the first matching row is used. It returns
     * null for a null name, no match or a query error.
     */
    public Map<String, Object> getMOProperties(String deviceName)
    {
        if (deviceName == null)
        {
            return null;
        }
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuilder qry = new StringBuilder();
        Map<String, Object> moProps = null;
        try
        {
            qry.append("select mo.MOID, mo.NAME,sn.SYSOID from ManagedObject mo inner join OpManagerObject oo on oo.NAME=mo.NAME inner join SNMPNode sn on sn.NAME=oo.NAME where mo.NAME=?");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(qry.toString());
            ps.setString(1, deviceName.trim());
            rs = APIDBUtil.getInstance().getResultSet(ps);
            if (rs.next())
            {
                moProps = new HashMap<String, Object>();
                long moID = rs.getLong(1);
                String moName = rs.getString(2);
                String sysOID = rs.getString(3);
                moProps.put("moID", moID);
                moProps.put("moName", moName);
                moProps.put("sysOID", sysOID);
            }
        }
        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "SwtichStack-getMOProperties Exception ::" + deviceName, ex);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return moProps;
    }

    /**
     * Builds a window from now minus 86,400,000 ms (24 hours) up to now. Queries use it as start
     * exclusive and end inclusive.
     */
    TimeObject getStartEndTime()
    {
        TimeObject timeObj = new TimeObject();
        long currTime = System.currentTimeMillis();
        long startTime = currTime - 86400000L;
        Timestamp currTS = new OpManagerTimeStamp(currTime);
        Timestamp startTS = new OpManagerTimeStamp(startTime);
        timeObj.endTime = currTS;
        timeObj.startTime = startTS;
        return timeObj;
    }

}
