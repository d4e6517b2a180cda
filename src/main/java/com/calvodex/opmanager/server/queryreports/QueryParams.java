/*
 * Holds the settings of one query report run as public, mutable fields with no methods or checks,
 * so the code that fills it decides which fields are set.
 */
package com.calvodex.opmanager.server.queryreports;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class QueryParams
{
    /**
     * Stays null until a caller assigns a user; fields with no initializer default to null, zero
     * or false.
     */
    public Long userId=null;
    
    public String description;
    public String query;
    public String previewquery;
    public List<String> recursivequery;
    public List<String> previewrecursivequery;
    public String reportID;
    public String reportType;
    public String timePeriod;
    public String startHour;
    public String endHour;
    public String startTime;
    public String endTime;
    public String timeWindow;
    public String timeToDisplay;
    public String reportName;
    public long startTimeinMillis;
    public long endTimeinMillis;
    public boolean isrecursiveBlock;
    public boolean isTimeBasedReport;
    public boolean isPreview;
    public boolean isView;
    public boolean isSchedule;
    public boolean isAddEdit;
    public long scheduleId;
    /**
     * Starts true, so a query counts as valid unless code clears this flag.
     */
    public boolean isValidQuery=true;
    /**
     * A raw Map, so its keys and values need casts when read.
     */
    public Map addnlData;
    public boolean getColumnDetails = false;
    public Properties paginationProps;
    //User based filters.
    public Set<String> userFilters = new HashSet<String>();
  }
