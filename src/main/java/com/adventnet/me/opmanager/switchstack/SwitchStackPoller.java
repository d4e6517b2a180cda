/*
 * A self-rescheduling task on a one-thread Scheduler. start creates that scheduler once and queues
 * the first run for the current time. Each run builds OpManagerObject records from a join of three
 * tables and passes them one at a time to SwitchStackPollHandler.collectData with false. Only run
 * queues later runs, and it queues one after each pass, whether the pass succeeded or failed.
 */
package com.adventnet.me.opmanager.switchstack;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Polls the switch stacks: at start and then every poll period (server parameter
 * SWITCHSTACK_POLL_INTERVAL, in seconds) it hands each managed SNMP device to
 * SwitchStackPollHandler, which polls those whose sysOID is a configured stack type.
 */
public class SwitchStackPoller implements Runnable
{
    private static SwitchStackPoller poller = null;
    /**
     * Null until start is called; run depends on start having set it, because it reschedules
     * through it.
     */
    private Scheduler scheduler = null;

    public static synchronized SwitchStackPoller getInstance()
    {
        if (poller == null)
        {
            poller = new SwitchStackPoller();
        }
        return poller;
    }

    /**
     * Synchronized with the null check so that repeated calls create and start only one scheduler.
     */
    public synchronized void start()
    {
        if (scheduler == null)
        {
            scheduler = new Scheduler("SwitchStackPoll", 1);
            scheduler.start();
            scheduler.scheduleTask(this, System.currentTimeMillis());
        }
    }

    public void run()
    {
        try
        {
            pollDevices();
        }
        catch (Exception ex)
        {
            // A failed pass is logged rather than thrown, so the finally block below still queues
            // the next run.
            OpManagerLogger.printErr(1, "SwitchStackPoll:: Error while polling the switch stacks", ex);
        }
        finally
        {
            // The parameter is in seconds, so 300 gives 300000 ms; a missing or non-numeric value
            // throws here, and then no further run is queued.
            long period = Long.parseLong(NmsUtil.getParameter("SWITCHSTACK_POLL_INTERVAL").trim()) * 1000L;
            scheduler.scheduleTask(this, System.currentTimeMillis() + period);
        }
    }

    private void pollDevices() throws Exception
    {
        // The columns are read by position below, so their order here must match indexes 1 to 15
        // in the loop.
        String qry = "select mo.MOID, mo.NAME, mo.TYPE, mo.DISPLAYNAME, oo.CATEGORY, oo.VENDORID, sn.SYSOID, sn.IPADDRESS, sn.SNMPPORT, sn.COMMUNITY, sn.VERSION, sn.TIMEOUT, sn.RETRIES, sn.USERNAME, sn.CONTEXTNAME"
                + " from ManagedObject mo inner join OpManagerObject oo on oo.NAME=mo.NAME inner join SNMPNode sn on sn.NAME=mo.NAME where mo.MANAGED=?";
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry))
        {
            // Only devices whose MANAGED flag is true are polled.
            ps.setBoolean(1, true);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    OpManagerObject mo = new OpManagerObject();
                    mo.moID = rs.getLong(1);
                    mo.name = rs.getString(2);
                    mo.type = rs.getString(3);
                    mo.displayName = rs.getString(4);
                    mo.category = rs.getString(5);
                    // getLong and getInt return 0 for SQL NULL, so a device with no vendor, port,
                    // timeout or retries gets 0 for that field.
                    mo.vendorID = rs.getLong(6);
                    mo.sysOID = rs.getString(7);
                    mo.ipAddress = rs.getString(8);
                    mo.snmpport = rs.getInt(9);
                    mo.community = rs.getString(10);
                    mo.version = rs.getString(11);
                    mo.snmpTimeout = rs.getInt(12);
                    mo.snmpRetries = rs.getInt(13);
                    mo.userName = rs.getString(14);
                    mo.contextName = rs.getString(15);
                    // Called row by row while the result set is still open, so a slow device
                    // delays the rest of the pass, and an exception here ends the pass for the
                    // remaining rows.
                    SwitchStackPollHandler.getInstance().collectData(mo, false);
                }
            }
        }
    }
}
