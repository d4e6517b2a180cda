// Stand-in for the host framework's polled data with one value per instance.
package com.adventnet.nms.poll;

public class MultiplePolledData extends PolledData
{
    /** Takes over the poll state of the given polled data: its timing stats and test listener. */
    public void setMonitorStatistics(PolledData pd)
    {
        rt_listener = pd.rt_listener;
        threadProcessID = pd.threadProcessID;
        scheduleTime = pd.scheduleTime;
        requestCreationTimeOffset = pd.requestCreationTimeOffset;
        requestProcessTimeOffset = pd.requestProcessTimeOffset;
        reqSent = pd.reqSent;
    }
}
