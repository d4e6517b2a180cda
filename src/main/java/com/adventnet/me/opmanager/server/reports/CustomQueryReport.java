/*
 * Serves a report by passing the report ID as a string and the user name to CustomReportUtil, and
 * returning its data in a new ReportResponse; copyAs reports success and writes nothing.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.persistence.DataObject;

public class CustomQueryReport implements ReportDataSource {
	@Override
	public ReportResponse generateReport(ReportParams params) {
		ReportResponse toRet = new ReportResponse();		
		toRet.reportData = generateReport(params, toRet);
		return toRet;
	}
	
	public Object generateReport(ReportParams params,ReportResponse toRet) {		
		return CustomReportUtil.getInstance().getdata(params.reportID.toString(), params.userName);
	}

	@Override
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {
		return true;
	}
}
