package com.adventnet.me.opmanager.server.reports;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a report is asked for. A null filter (or a logical group id of 0) does not narrow the devices.
 */
public class ReportParams {
    public String name;
    public Map addnlParams = new LinkedHashMap();
    public TimeRange time = new TimeRange();
    public String bview;
    public String category;
    public long logicalGroupId;
    public String userName;
    public Long reportID;

    /** Start and end of the reported period, in milliseconds. */
    public static class TimeRange {
        public Long startTime;
        public Long endTime;
    }
}
