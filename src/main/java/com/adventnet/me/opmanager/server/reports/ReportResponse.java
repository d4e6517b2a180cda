package com.adventnet.me.opmanager.server.reports;

import java.util.Map;

/**
 * What a report returns: its data, its column headers (name to width) and the page that shows it.
 */
public class ReportResponse {
    public Object reportData;
    public Map headers;
    public String pageDef;
}
