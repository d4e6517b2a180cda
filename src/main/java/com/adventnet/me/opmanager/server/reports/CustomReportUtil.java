package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom query reports: the query a user stored for a report is kept in CustomReportQuery
 * (REPORTID, LOGIN_ID of AAALogin, QUERY).
 */
public class CustomReportUtil {
    private static CustomReportUtil customReportUtil = null;

    public static synchronized CustomReportUtil getInstance() {
        if (customReportUtil == null) {
            customReportUtil = new CustomReportUtil();
        }
        return customReportUtil;
    }

    /**
     * Runs the query stored for this report and user: "columns" holds its column labels and "rows"
     * one list of values a row. Nothing stored for that report and user gives an empty map.
     */
    public Map getdata(String reportID, String userName) {
        Map data = new HashMap();
        ConnectionPool pool = ConnectionPool.getInstance();
        try (PreparedStatement ps = pool.getPreparedStatement("SELECT cq.QUERY FROM CustomReportQuery cq INNER JOIN AAALogin ON AAALogin.LOGIN_ID = cq.LOGIN_ID WHERE cq.REPORTID = ? AND AAALogin.NAME = ?")) {
            ps.setLong(1, Long.parseLong(reportID));
            ps.setString(2, userName);
            String query = null;
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    query = rs.getString(1);
                }
            }
            if (query == null) {
                return data;
            }
            try (PreparedStatement qps = pool.getPreparedStatement(query); ResultSet rs = qps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List columns = new ArrayList(), rows = new ArrayList();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    columns.add(md.getColumnLabel(i));
                }
                while (rs.next()) {
                    List row = new ArrayList();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.add(rs.getObject(i));
                    }
                    rows.add(row);
                }
                data.put("columns", columns);
                data.put("rows", rows);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Error while running the custom query of report " + reportID + " :: ", e);
        }
        return data;
    }
}
