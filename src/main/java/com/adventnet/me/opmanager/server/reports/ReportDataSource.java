package com.adventnet.me.opmanager.server.reports;

import com.adventnet.persistence.DataObject;

/**
 * A report: builds its response from the report's parameters.
 */
public interface ReportDataSource {
    public ReportResponse generateReport(ReportParams params);

    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException;
}
