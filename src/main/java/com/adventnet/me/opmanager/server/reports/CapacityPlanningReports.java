/*
 * Builds capacity-planning reports from per-report metric rules that parseData loads into the
 * static moduleDataMap, which must be filled before a report with that name is generated.
 * generateServerReport sets up the headers field, then getReportData adds one column per monitor
 * to it and runs a single SQL query over every stats or archive table in the time range. The query
 * counts, per device and performance group, the polls whose averaged value breaks the metric
 * threshold. Each count becomes a percentage that is compared with the report's time threshold,
 * joined with the configured AND/OR criteria, and evaluated as a JavaScript boolean to decide Yes
 * or No for each device.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CapacityPlanningReports implements ReportDataSource {
    /**
     * Keyed by the localized report name; a name with no entry gives null in getReportData, and
     * the exception that follows is logged by generateServerReport.
     */
    public static Map<String, CapacityPlanningModuleData> moduleDataMap = new HashMap<String, CapacityPlanningModuleData>();
    /**
     * Each filter fragment has one placeholder, and its value is bound after the per-monitor
     * values in the same order the fragments are appended: category, group, business view, user.
     */
    final static String CATEGORYBLOCK  = " INNER JOIN OpManagerObject ON mo.NAME=OpManagerObject.NAME AND OpManagerObject.CATEGORY=? ";
    final static String LOGICALGROUPBLOCK = " INNER JOIN LOGICALGROUPTODEVICE ON LOGICALGROUPTODEVICE.MOID=mo.MOID INNER JOIN LOGICALGROUP ON LOGICALGROUPTODEVICE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID = ? ";
    final static String BVBLOCK = " INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME=? ";
    public Map headers;
    /**
     * Maps criteria words to the JavaScript operators placed in the evaluated expression.
     */
    public final Map<String, String> criteriaMap = new HashMap<String, String>() { { put("AND","&&"); put("OR","||"); } }; 
    /**
     * Maps condition names to comparison symbols used both in the SQL CASE and in the evaluated
     * expression.
     */
    public final Map<String, String> conditionsMap = new HashMap<String, String>() { { put("IS_GREATER_THAN",">"); put("IS_LESSER_THAN","<"); } }; 
    @Override
    public ReportResponse generateReport(ReportParams rparams) {
    	return generateServerReport(rparams);
    }
    
    /**
     * The device-name column comes first at 15%, then one result column picked by the report's
     * display name.
     */
    public ReportResponse generateServerReport(ReportParams rparams) {
    	ReportResponse retResp = new ReportResponse();
        String reportName = rparams.name;
        headers = new LinkedHashMap();
        headers.put(NmsUtil.GetString("opmanager.reports.column.header.utilization.devicename"), "15%");
        if(reportName.equals(NmsUtil.GetString("webclient.reports.cpr.overutilized.name"))) {
            headers.put(NmsUtil.GetString("webclient.reports.cpr.overutilized.header"), "12%");
        }
        else if(reportName.equals(NmsUtil.GetString("webclient.reports.cpr.underutilized.name"))) {
        	headers.put(NmsUtil.GetString("webclient.reports.cpr.underutilized.header"), "12%");
        }
        else if(reportName.equals(NmsUtil.GetString("webclient.reports.cpr.idle.name")))
            headers.put(NmsUtil.GetString("webclient.reports.cpr.idle.header"), "12%");
        else {
        	// For other reports, the header key is built from the first additional parameter by
        	// replacing every "name" with "header".
        	headers.put(NmsUtil.GetString((rparams.addnlParams.values().toArray()[0].toString()).replaceAll("name", "header")), "10%");
        }
        // If getReportData throws, the response is returned without pageDef, headers or data, and
        // only the log records the error.
        try {
            List repData = getReportData(rparams);
            retResp.pageDef = "cpReports" ;
            retResp.headers = headers;
            retResp.reportData = repData;
        } catch (Exception e) {
        	OpManagerLogger.printErr(1, "Error while executing CapacityPlanningReports generateServerReport :: ", e);
        }
        return retResp;
    }
    
    /**
     * Returns one row per device: display name, managed object name, the Yes/No verdict, then one
     * message for each monitor in configuration order.
     */
    private List getReportData(ReportParams rParams) throws Exception {
    	OpManagerUtil opmUtil = OpManagerUtil.getInstance();
        Map <String, List> deviceData = new HashMap<String, List>();
        Long startTime=rParams.time.startTime, endTime = rParams.time.endTime;
        List <String> tables = getTableNames(startTime, endTime);
        List repData = new ArrayList();
        List dataList = null;
        ResultSet rs = null;
        PreparedStatement ps = null; 
        ArrayList psStmtValues = new ArrayList(), psStmtValTypes = new ArrayList();
        // The report key is the first value in the iteration order of addnlParams.
        String reportName = rParams.addnlParams.values().toArray()[0].toString();
        CapacityPlanningModuleData moduleData = moduleDataMap.get(NmsUtil.GetString(reportName));
        List <String> monitorsList = moduleData.getMonitorsList(); int totalMonitors = moduleData.getTotalMonitors();
        // At most five monitor columns are added, each sized by integer division over the full
        // monitor count: with 2 monitors each gets "36%", and with 7 monitors only five get "10%".
        for(int i=0; i<totalMonitors && i!=5;i++) {
        	headers.put(NmsUtil.GetString(monitorsList.get(i))+"%", Integer.toString(73/totalMonitors)+"%");
        }
		String userBlock, filterByCategory, filterByGroup, filterByBV, filterByUser;
		// With a business view, the user join reuses the GT alias that BVBLOCK introduces, because
		// filterByBV is appended before filterByUser; without one, the user join brings in
		// GroupTable itself.
		if(rParams.bview != null) {
    		userBlock = " INNER JOIN BusinessViewDetails as bv ON GT.NAME=bv.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS on bv.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID INNER JOIN AAALogin on AAALogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID AND AAALogin.NAME=? ";
    	}
    	else {
    		userBlock = " INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME INNER JOIN BusinessViewDetails as bv ON GT.NAME=bv.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS on bv.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID INNER JOIN AAALogin on AAALogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID AND AAALogin.NAME=? ";
    	}
        filterByCategory = rParams.category != null ? CATEGORYBLOCK : "" ;
        filterByGroup = rParams.logicalGroupId != 0L ? LOGICALGROUPBLOCK : "";
        filterByBV = rParams.bview != null ? BVBLOCK : "";
        filterByUser = rParams.userName != null ? userBlock : "";
        StringBuilder sb = new StringBuilder();
        // For each device and performance group, the CTE keeps only the highest GRAPHID, so each
        // device counts one graph per group; its IN list has one placeholder per monitor, and
        // those are bound first.
        StringBuilder maxMonitor = new StringBuilder("WITH GRPHID AS (SELECT MAX(PGM.GRAPHID) AS MGID, MO.NAME AS MONAME FROM   PERFGROUPTOMONITOR AS PGM INNER JOIN GRAPHDETAILS AS GD ON PGM.GRAPHID = GD.GRAPHID INNER JOIN PolledData AS pd ON pd.POLICYNAME = GD.GRAPHNAME INNER JOIN PERFGROUP AS PG ON PG.PERFGROUPID = PGM.PERFGROUPID AND PG.PERFGROUPNAME IN ("+ TopoDBUtil.getInstance().getQuesCommasforPS(String.join(",", monitorsList)) +") INNER JOIN ManagedObject AS MO ON MO.NAME = pd.AGENT GROUP BY MO.NAME, PGM.PERFGROUPID)");
        sb.append("SELECT MO.DISPLAYNAME DEVICENAME, MO.NAME MONAME, PERFGROUPNAME, SUM(CASE");
        // Adds one WHEN branch per metric, each binding the group name and its threshold, with the
        // threshold bound as an integer.
        for(int i=0;i<totalMonitors;i++) {
        	String monitorName = moduleData.metrics.get(i).perfGroupName;
        	String thresholdCondition = conditionsMap.get(moduleData.metrics.get(i).condition);
        	String monitorThreshold = moduleData.metrics.get(i).threshold;
        	sb.append(" WHEN PERFGROUPNAME = ? AND STATSH.VAL "+thresholdCondition+" ? THEN 1");
        	psStmtValues.add(monitorName); psStmtValues.add(monitorThreshold);
        	psStmtValTypes.add(TopoDBUtil.STRING); psStmtValTypes.add(TopoDBUtil.INT);
        }
        // The inner select averages values per poll and timestamp within the range, and the time
        // bounds are written into the SQL as literals; $TABLE_NAME is replaced for each table
        // below.
        sb.append(" ELSE 0 END) violatedCount, COUNT(STATSH.POLLID) polledCount FROM (SELECT POLLID, AVG(VAL) VAL, TTIME FROM $TABLE_NAME WHERE TTIME >= "+startTime+" AND TTIME <="+endTime+" GROUP BY POLLID, TTIME) STATSH "
        		+ "INNER JOIN POLLEDDATA PD ON STATSH.POLLID = PD.ID "
        		+ "INNER JOIN GRAPHDETAILS GD ON GD.GRAPHNAME = PD.POLICYNAME "
        		+ "INNER JOIN PERFGROUPTOMONITOR PGM ON PGM.GRAPHID = GD.GRAPHID INNER JOIN PERFGROUP AS PG ON PG.PERFGROUPID = PGM.PERFGROUPID "
        		+ "INNER JOIN MANAGEDOBJECT MO ON MO.NAME = PD.AGENT "
        		+ "INNER JOIN GRPHID ON GRPHID.MONAME = MO.NAME AND GRPHID.MGID = GD.GRAPHID" + filterByCategory + filterByGroup + filterByBV + filterByUser
        		+ " GROUP BY STATSH.POLLID, MO.DISPLAYNAME, PERFGROUPNAME, MO.NAME");
        // Parameters must follow placeholder order: the metric pairs first, then the filters in
        // the order their fragments appear in the SQL.
        if(filterByCategory.equals(CATEGORYBLOCK)) {
        	psStmtValues.add(rParams.category); psStmtValTypes.add(TopoDBUtil.STRING);
        }
        if(filterByGroup.equals(LOGICALGROUPBLOCK)) {
        	psStmtValues.add(rParams.logicalGroupId); psStmtValTypes.add(TopoDBUtil.LONG);
        }
        if(filterByBV.equals(BVBLOCK)) {
        	psStmtValues.add(rParams.bview); psStmtValTypes.add(TopoDBUtil.STRING);
        }
        if(rParams.userName != null) {
        	psStmtValues.add(rParams.userName); psStmtValTypes.add(TopoDBUtil.STRING);
        }
        StringBuilder query = new StringBuilder();
        // The same SELECT is repeated once for each table, with UNION ALL between the copies.
        for(int i=0; i<tables.size();i++) {
            String unionQuery = sb.toString();
            unionQuery = opmUtil.findAndReplaceAll(unionQuery, "\\$TABLE_NAME", tables.get(i));
            if(i != tables.size()-1)
            	unionQuery = unionQuery.concat(" UNION ALL ");
            query.append(unionQuery);
        }
        query.append(") as computeBlock GROUP BY DEVICENAME, MONAME, PERFGROUPNAME");
        StringBuilder queryPrefix = new StringBuilder("SELECT DEVICENAME, MONAME, PERFGROUPNAME, SUM(violatedCount) as violatedCount, SUM(polledCount) as polledCount FROM (");
        // The final shape is: WITH GRPHID, then an outer SUM over the union copies, grouped by
        // device, managed object and group.
        query = maxMonitor.append(queryPrefix.append(query));
        ArrayList unionPsStmtValues = new ArrayList(), unionPsStmtValTypes = new ArrayList();
        // The monitor names for the CTE are bound once, then one full copy of the per-table values
        // for each union member; for example, 2 monitors, a category filter and 3 tables give 2 +
        // 3 × 5 = 17 values.
        TopoDBUtil.getInstance().addPsValueTypeForList(String.join(",", monitorsList), unionPsStmtValues, unionPsStmtValTypes, TopoDBUtil.STRING);
        for(int i=0; i<tables.size();i++) {
        	unionPsStmtValues.addAll(psStmtValues); unionPsStmtValTypes.addAll(psStmtValTypes);
        }
        try {
            rs = TopoDBUtil.getInstance().getResultSet(ps, query.toString(), unionPsStmtValues, unionPsStmtValTypes);
            String timeThreshold = moduleData.timeThreshold;
        	String timeCondition = conditionsMap.get(moduleData.timeCondition);
        	// Each criteria value must be AND, OR, NULL or empty in any case, and NULL or empty
        	// may appear only last; a rejected list throws here, is logged by the catch below, and
        	// yields an empty report.
        	List <String> allowedCriteria = Arrays.asList("AND", "OR", "NULL", "");
        	List <String> criteriaList = moduleData.getCriteria();
        	for(String criteriaStr: criteriaList) {
            	if(!allowedCriteria.contains(criteriaStr.toUpperCase()))
            		throw new IllegalArgumentException();
            	if((criteriaStr.equalsIgnoreCase("NULL")) && criteriaList.indexOf(criteriaStr)!=criteriaList.size()-1)
            		throw new IllegalArgumentException();
            	if((criteriaStr.equals("")) && criteriaList.indexOf(criteriaStr)!=criteriaList.size()-1)
            		throw new IllegalArgumentException();
        	}
            List monitorData = null;
            while(rs.next()) {
            	String deviceName = rs.getString("DEVICENAME");
            	// This is an integer percentage: 7 violated polls out of 20 give 35.
            	int result = (rs.getInt("violatedCount")*100)/rs.getInt("polledCount");
                int monitor_idx = monitorsList.indexOf(rs.getString("PERFGROUPNAME"));
                if(deviceData.containsKey(deviceName)) {
                	monitorData = deviceData.get(deviceName);	
                	monitorData.set(monitor_idx, result);
                	deviceData.put(deviceName, monitorData);
                }
                else {
                	// A new device gets one slot per monitor preset to -1 (no data), plus its
                	// managed object name in the last slot; rows whose display names match share
                	// one list and keep the first name.
                	monitorData = new ArrayList(Collections.nCopies(totalMonitors, -1));
                	monitorData.add(rs.getString("MONAME"));
                	monitorData.set(monitor_idx, result);
                	deviceData.put(deviceName, monitorData);
                }
            }
            boolean isMonitorPolled;
        	// The rows follow HashMap iteration order, so device order is not defined.
        	for(Map.Entry<String, List> entry:deviceData.entrySet()) {
        		isMonitorPolled = true;
        		StringBuilder capacityPlanningExpression = new StringBuilder();
            	repData.add(dataList = new ArrayList());
            	monitorData = entry.getValue();
            	String moName = monitorData.get(monitorData.size()-1).toString();
            	for(int i=0; i<totalMonitors; i++) {
            		String monitorThreshold = moduleData.metrics.get(i).threshold;
                	String thresholdCondition = conditionsMap.get(moduleData.metrics.get(i).condition);
                	// The criteria at index i joins monitor i to monitor i+1, and the last monitor
                	// gets none; for example, values 35 and 80 with ">", 50 and AND build "35 > 50
                	// && 80 > 50 ", which evaluates to false.
                	String criteria = i!=totalMonitors-1?criteriaMap.get(criteriaList.get(i).toUpperCase())+" ":"";
                	// A -1 slot means no polls matched that monitor, so it counts as false, shows
                	// the error text, and marks the device as not fully polled.
                	if(((Integer)monitorData.get(i)) == -1) {
                		capacityPlanningExpression.append("false"+criteria);
                		dataList.add(NmsUtil.GetString("webclient.reports.cpr.err")); 
                		isMonitorPolled = false;
                	}
                	else {
                		capacityPlanningExpression.append(monitorData.get(i) +" "+timeCondition+" "+timeThreshold+ " "+criteria);
                		// Message arguments are the percentage, the comparison symbol and the
                		// monitor's threshold.
                		Object[] paramData = new Object[]{monitorData.get(i).toString(),thresholdCondition,monitorThreshold};
                		dataList.add(MessageFormat.format(NmsUtil.GetString("webclient.reports.cpr.message"),paramData));
                	}
                }
                // getEngineByExtension returns null when the runtime has no JavaScript engine;
                // eval would then throw, and the catch below handles it.
                ScriptEngine engine = new ScriptEngineManager().getEngineByExtension("js");
                String result;
                // A device missing any monitor is not evaluated; the verdict comes from substrings
                // of the report key: No for under- or over-utilized reports and Yes for idle ones.
                if(!isMonitorPolled && (reportName.contains("underutilized") || reportName.contains("overutilized"))) 
                	result = NmsUtil.GetString("webclient.admin.notification.No");
                else if(!isMonitorPolled && reportName.contains("idle"))  
                	result = NmsUtil.GetString("webclient.admin.notification.Yes");
                else	
                	result = (Boolean) engine.eval(capacityPlanningExpression.toString()) ? NmsUtil.GetString("webclient.admin.notification.Yes") : NmsUtil.GetString("webclient.admin.notification.No");
            	// Inserting at index 0 in reverse order puts the display name first, then the
            	// managed object name, then the verdict.
            	dataList.add(0, result);
            	dataList.add(0, moName);    
            	dataList.add(0, entry.getKey());
            }
        } 
        catch (Exception e) {
            // Rows already built are still returned after a failure here.
            OpManagerLogger.printErr(1, "Error while executing CapacityPlanningReports Query :: ", e);
        } 
        finally {
            if(rs != null){try {rs.close();} catch (Exception e1) {e1.printStackTrace();}}
            try {if(ps != null)ps.close();} catch (Exception e1) {e1.printStackTrace();}
        } 
		
		return repData;
    }
    
    /**
     * The stats table for the range is expanded by ReportUtil into the archive table list, and its
     * size sets how many union copies the query has.
     */
    public List<String> getTableNames(Long startTime, Long endTime) {
        String tableName = ReportUtil.getInstance().getStatsTable(startTime, endTime, false, false);
        List<String> stats = new ArrayList<String>();
        stats.add(tableName);
        List<String> tables = ReportUtil.getInstance().getArchiveTableList(stats, startTime, endTime);
        return tables;
    }

	@Override
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {
		return true;
	}
	
	/**
	 * Each Report element becomes an entry keyed by its localized Name; a later duplicate name
	 * replaces the earlier entry, and the map is never cleared. Absent attributes read as empty
	 * strings. An exception stops parsing but keeps the reports already added.
	 */
	public void parseData() {
		try {
			String filePath = PureUtils.confDir + "CapacityPlanningConfigurations.xml";
			Document doc = XmlUtil.parseXML(new File(filePath)); 
			NodeList reportList = doc.getElementsByTagName("Report");
			for(int i =0; i<reportList.getLength(); i++){
				String reportName = null;
				CapacityPlanningModuleData moduleData = new CapacityPlanningModuleData();
				Node n1 = reportList.item(i);
				if (n1.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) n1;
					reportName = NmsUtil.GetString(e.getAttribute("Name"));
					moduleData.timeThreshold = e.getAttribute("timeThreshold");
					moduleData.timeCondition = e.getAttribute("timeCondition");
				}
				// getElementsByTagName matches all descendants, and the document order of Metrics
				// elements sets both the column order and the criteria order.
				NodeList metricsList = ((Element)reportList.item(i)).getElementsByTagName("Metrics");
				for(int j=0; j<metricsList.getLength(); j++) {
					CapacityPlanningModuleData metricsData = new CapacityPlanningModuleData();
					Node n = metricsList.item(j);
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						Element e = (Element) n;
						metricsData.perfGroupName = e.getAttribute("PERFGROUPNAME");
						metricsData.threshold = e.getAttribute("Threshold");
						metricsData.condition = e.getAttribute("condition");
						metricsData.criteria = e.getAttribute("criteria");
					}
					moduleData.addMetric(metricsData);
				}
				moduleData.setReportData();
				moduleDataMap.put(reportName, moduleData);
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Error while parsing CapactityPlanningConfigurations.xml :: ", e);
		}
	}
}
