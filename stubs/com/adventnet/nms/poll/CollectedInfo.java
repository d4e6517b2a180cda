// Stand-in for the host framework's poll result: the values (per polled data and instance) and
// the error messages collected in one poll of one agent.
package com.adventnet.nms.poll;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectedInfo
{
    public String agent;
    public long time;
    public long storeTime;
    /** Each entry: the polled data, the instance, the value (a Number). */
    public List<Object[]> values = new ArrayList<Object[]>();
    public Map<PolledData, String> errors = new LinkedHashMap<PolledData, String>();

    public void setAgent(String agent)
    {
        this.agent = agent;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public void setStoreTime(long storeTime)
    {
        this.storeTime = storeTime;
    }

    public void setValue(PolledData pd, Number value, String instance)
    {
        values.add(new Object[] {pd, instance, value});
    }

    public void setErrorMessage(PolledData pd, String message)
    {
        errors.put(pd, message);
    }
}
