// Stand-in for the host framework's alert: one row of the Alert table (entity and severity).
package com.adventnet.nms.alertdb;

public class Alert
{
    public String entity = null;
    public int severity = 0;

    public int getSeverity()
    {
        return severity;
    }
}
