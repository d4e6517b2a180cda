// Stand-in for the host framework's polled data: one monitor of one device. Its settings are
// kept as properties (NAME, AGENT, OID, PROTOCOL, GROUPNAME, POLICYNAME, PERIOD, NUMERICTYPE,
// THRESHOLD, ACTIVE, STATSENABLED, SIMULATED, TESTDATAINSYNC), as the PolledData table names
// them; the time of the last stored poll is kept per id by StoreData.
package com.adventnet.nms.poll;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class PolledData
{
    static final Map<Long, Long> lastTimes = new ConcurrentHashMap<Long, Long>();

    private long id;
    private Properties props = new Properties();

    /** The listener of a test poll: gets the collected values or errors. */
    public Consumer<CollectedInfo> rt_listener = null;

    String threadProcessID;
    long scheduleTime;
    int requestCreationTimeOffset;
    int requestProcessTimeOffset;
    int reqSent;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public Properties getProperties()
    {
        Properties copy = new Properties();
        copy.putAll(props);
        return copy;
    }

    public void setProperties(Properties p)
    {
        props.putAll(p);
    }

    private boolean flag(String name)
    {
        return "true".equalsIgnoreCase(props.getProperty(name));
    }

    private int number(String name)
    {
        return Integer.parseInt(props.getProperty(name, "0").trim());
    }

    public String getName()
    {
        return props.getProperty("NAME");
    }

    public String getAgent()
    {
        return props.getProperty("AGENT");
    }

    public String getOid()
    {
        return props.getProperty("OID");
    }

    public String getProtocol()
    {
        return props.getProperty("PROTOCOL");
    }

    public String getGroupName()
    {
        return props.getProperty("GROUPNAME");
    }

    public String getPolicyName()
    {
        return props.getProperty("POLICYNAME");
    }

    /** Name, agent and OID joined by tabs. */
    public String getKey()
    {
        return getName() + "\t" + getAgent() + "\t" + getOid();
    }

    /** Poll period in seconds. */
    public int getPeriod()
    {
        return number("PERIOD");
    }

    /** 3: the value is stored with its fraction. */
    public int getNumericType()
    {
        return number("NUMERICTYPE");
    }

    public boolean getThreshold()
    {
        return flag("THRESHOLD");
    }

    public void setActive(boolean active)
    {
        props.setProperty("ACTIVE", String.valueOf(active));
    }

    public boolean isActive()
    {
        return flag("ACTIVE");
    }

    public boolean isStatsEnabled()
    {
        return flag("STATSENABLED");
    }

    public boolean isSimulatedPD()
    {
        return flag("SIMULATED");
    }

    /** True for a test poll, whose result goes to rt_listener instead of the database. */
    public boolean testDataInSync()
    {
        return flag("TESTDATAINSYNC");
    }

    /** Time of the last stored poll of this id, 0 when none. */
    public long getLastTimeValue()
    {
        return lastTimes.getOrDefault(id, 0L);
    }

    public long getTimeVal()
    {
        return getLastTimeValue();
    }

    public void setThreadProcessID(String threadProcessID)
    {
        this.threadProcessID = threadProcessID;
    }

    public void setScheduleTime(long scheduleTime)
    {
        this.scheduleTime = scheduleTime;
    }

    public void setRequestCreationTimeOffset(int offset)
    {
        this.requestCreationTimeOffset = offset;
    }

    public void setRequestProcessTimeOffset(int offset)
    {
        this.requestProcessTimeOffset = offset;
    }

    public void setReqSent(int reqSent)
    {
        this.reqSent = reqSent;
    }
}
