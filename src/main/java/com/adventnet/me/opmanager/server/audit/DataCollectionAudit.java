/*
 * Keeps one shared set of data collection counters, plus each polled data id's last failure
 * reason. Atomic longs and a ConcurrentHashMap allow concurrent updates. Every logFailure overload
 * and logFailureUsingPollIDs ends in record, which stores the reason, counts failed polls and
 * writes a level-2 line to the data collection log. Overloads that omit failedPoll or reasonCode
 * pass false and 0.
 */
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.me.opmanager.server.DataCollLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts of WMI data collection and the failed polls: each failure is written to the data
 * collection log and kept as the last failure of its polled data id.
 */
public class DataCollectionAudit
{
    private static DataCollectionAudit audit = null;

    /**
     * Nothing in this class resets these counters; its methods only increment them.
     */
    public AtomicLong wmiDataCollPendingCount = new AtomicLong();
    public AtomicLong wmiDiscardedPdsDueToQueueLimit = new AtomicLong();
    public AtomicLong realTimeWMIPollCount = new AtomicLong();
    public AtomicLong wmiPerfMonPollCount = new AtomicLong();
    /** Failures counted as failed polls. */
    public AtomicLong failedPollCount = new AtomicLong();
    /** Polled data id to the reason of its last failure. */
    public Map<Long, String> lastFailures = new ConcurrentHashMap<Long, String>();

    public static synchronized DataCollectionAudit getInstance()
    {
        if (audit == null)
        {
            audit = new DataCollectionAudit();
        }
        return audit;
    }

    public void incrementWmiDataCollPendingCount()
    {
        wmiDataCollPendingCount.incrementAndGet();
    }

    public void incrementWmiDiscardedPdsDueToQueueLimit()
    {
        wmiDiscardedPdsDueToQueueLimit.incrementAndGet();
    }

    public void incrementRealTimeWMIPollCount()
    {
        realTimeWMIPollCount.incrementAndGet();
    }

    public void incrementWmiPerfMonPollCount()
    {
        wmiPerfMonPollCount.incrementAndGet();
    }

    public void logFailure(PolledData pd, String reason)
    {
        logFailure(pd, reason, false, 0);
    }

    public void logFailure(PolledData pd, String reason, boolean failedPoll)
    {
        logFailure(pd, reason, failedPoll, 0);
    }

    /**
     * failedPoll: count it as a failed poll; reasonCode: the failure's code (0 none).
     */
    public void logFailure(PolledData pd, String reason, boolean failedPoll, int reasonCode)
    {
        // pd.getKey() must not be null, since record calls replace on it.
        record(pd.getId(), pd.getKey(), reason, failedPoll, reasonCode);
    }

    public void logFailure(List pds, String reason)
    {
        logFailure(pds, reason, false);
    }

    public void logFailure(List pds, String reason, boolean failedPoll)
    {
        for (Object pd : pds)
        {
            // Each element is cast to PolledData, so a foreign element throws ClassCastException
            // after the earlier elements are already recorded.
            logFailure((PolledData) pd, reason, failedPoll, 0);
        }
    }

    /**
     * The error messages a poll result carries.
     */
    public void logFailure(CollectedInfo info)
    {
        for (Map.Entry<PolledData, String> e : info.errors.entrySet())
        {
            // Every error entry counts as a failed poll.
            logFailure(e.getKey(), e.getValue(), true, 0);
        }
    }

    public void logFailureUsingPollIDs(List<Long> ids, String reason, boolean failedPoll, int reasonCode)
    {
        for (Long id : ids)
        {
            // With no PolledData at hand, the id's decimal text is logged in the key's place.
            record(id, String.valueOf(id), reason, failedPoll, reasonCode);
        }
    }

    private void record(long id, String key, String reason, boolean failedPoll, int reasonCode)
    {
        // String.valueOf turns a null reason into "null", which ConcurrentHashMap needs because it
        // rejects null values.
        lastFailures.put(id, String.valueOf(reason));
        if (failedPoll)
        {
            failedPollCount.incrementAndGet();
        }
        // Tabs in the key become '|', and the code part appears only for a nonzero reasonCode. For
        // example, id 42, key "a\tb", reason "timeout" and code 5 log "Data collection failed | 42
        // | a|b | timeout | code 5".
        DataCollLogger.dataCollOut.log("Data collection failed | " + id + " | " + key.replace('\t', '|') + " | " + reason + (reasonCode != 0 ? " | code " + reasonCode : ""), 2);
    }
}
