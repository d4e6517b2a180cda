/*
 * Holds capacity-planning settings in one type used at two levels: a report entry keeps a time
 * threshold, a time condition and its metric entries, while each metric entry keeps a performance
 * group name, threshold, condition and criteria. The list getters walk the metrics in insertion
 * order, so their results line up index by index.
 */
package com.adventnet.me.opmanager.server.reports;

import java.util.ArrayList;
import java.util.List;

class CapacityPlanningModuleData{
	String perfGroupName, threshold, condition, criteria; 
	public List<CapacityPlanningModuleData> metrics = new ArrayList<CapacityPlanningModuleData>();
	String timeThreshold, timeCondition;
    public List reportData = new ArrayList();
    
    /**
     * Appends the time threshold, time condition and metric list in that order, so each call adds
     * all three values again.
     */
    public void setReportData(){
		reportData.add(this.timeThreshold);
		reportData.add(this.timeCondition);
		reportData.add(this.metrics);
    }
    
    public void addMetric(CapacityPlanningModuleData metricsdata) {
    	this.metrics.add(metricsdata);
	}

	public List getMetrics() {
		return this.metrics;
	}
	
	public int getTotalMonitors() {
		return metrics.size();
	}
	
	public List <String> getMonitorsList() {
		List <String> monitors = new ArrayList <String>();
		for(int i=0; i<metrics.size() ; i++)
			monitors.add(metrics.get(i).perfGroupName);
		
		return monitors;
	}
	
	public List <String> getCriteria() {
		List <String> criteriaList = new ArrayList <String>();
		for(int i=0; i<metrics.size() ; i++)
			criteriaList.add(metrics.get(i).criteria);
		
		return criteriaList;
	}
}
