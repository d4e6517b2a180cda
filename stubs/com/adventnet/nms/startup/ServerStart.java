// Stand-in for the host server's start: does the host's part for the server parts and no more.
// Lets the JDK answer a proxy's Basic request on HTTPS tunnels, opens the database (schema, then
// the SQL files given as arguments), registers the stand-in AlertAPI and PollAPI, starts the APM
// plug-in process, the capacity-planning configuration, the APM application search, the WMI
// scheduler and the switch-stack poller, hands the active WMI polled data of each device to
// WMIProvider every poll period (server parameter WMI_POLL_INTERVAL, seconds), and on exit stops
// the plug-in process and the WMI scheduler.
package com.adventnet.nms.startup;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.appmanager.APMProcessSearchScheduler;
import com.adventnet.me.appmanager.AppManagerProcess;
import com.adventnet.me.opmanager.server.WMIScheduler;
import com.adventnet.me.opmanager.server.hostresource.WMIProvider;
import com.adventnet.me.opmanager.server.reports.CapacityPlanningReports;
import com.adventnet.me.opmanager.switchstack.SwitchStackPoller;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ServerStart
{
    public static void main(String[] args) throws Exception
    {
        // The host's JVM option, read once by the JDK's HTTP connection class
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        ConnectionPool pool = ConnectionPool.getInstance();
        pool.getRestAPIConnection();
        for (String sqlFile : args)
        {
            pool.runScript(sqlFile);
        }
        NmsUtil.registerAPI("AlertAPI", new AlertAPI());
        NmsUtil.registerAPI("PollAPI", new PollAPI());

        final AppManagerProcess apmProcess = new AppManagerProcess();
        apmProcess.callMain(args);
        new CapacityPlanningReports().parseData();
        APMProcessSearchScheduler.getInstance();
        WMIScheduler.getInstance();
        SwitchStackPoller.getInstance().start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            apmProcess.shutDown();
            try
            {
                WMIScheduler.getInstance().releaseResources();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            OpManagerLogger.printLog(1, "ServerStart :: Server parts stopped");
        }));
        OpManagerLogger.printLog(1, "ServerStart :: Server parts started");

        String interval = NmsUtil.getParameter("WMI_POLL_INTERVAL");
        long period = (interval == null ? 300 : Long.parseLong(interval.trim())) * 1000L;
        WMIProvider provider = new WMIProvider();
        while (true)
        {
            for (Vector<PolledData> devicePolls : getActiveWMIPolledData().values())
            {
                provider.collectData(devicePolls);
            }
            Thread.sleep(period);
        }
    }

    /** The active WMI polled data, by device. */
    private static Map<String, Vector<PolledData>> getActiveWMIPolledData() throws Exception
    {
        Map<String, Vector<PolledData>> byAgent = new LinkedHashMap<String, Vector<PolledData>>();
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT * FROM PolledData WHERE PROTOCOL = ? AND ACTIVE = TRUE"))
        {
            ps.setString(1, "WMI");
            try (ResultSet rs = ps.executeQuery())
            {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next())
                {
                    PolledData pd = new PolledData();
                    pd.setId(rs.getLong("ID"));
                    Properties props = new Properties();
                    for (int i = 1; i <= meta.getColumnCount(); i++)
                    {
                        if (rs.getObject(i) != null)
                        {
                            props.setProperty(meta.getColumnName(i), rs.getObject(i).toString());
                        }
                    }
                    pd.setProperties(props);
                    byAgent.computeIfAbsent(pd.getAgent(), k -> new Vector<PolledData>()).add(pd);
                }
            }
        }
        return byAgent;
    }
}
