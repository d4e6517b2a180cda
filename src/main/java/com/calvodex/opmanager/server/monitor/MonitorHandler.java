package com.calvodex.opmanager.server.monitor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Links monitors to devices: new polled data from the monitors' templates, the priority monitors
 * of a category, and the device type templates sent to central.
 */
public class MonitorHandler
{
    /** Notification type of a device type's template (its DevicePackage row and monitor links). */
    public static final int CUSTOM_TEMPLATE = 373;

    private static MonitorHandler monitorHandler = null;

    public static synchronized MonitorHandler getInstance()
    {
        if (monitorHandler == null)
        {
            monitorHandler = new MonitorHandler();
        }
        return monitorHandler;
    }

    /** On a probe, sends the device type's template to central as updated. */
    public void pushCustomTemplateToCentral(Long deviceTypeID)
    {
        try
        {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("DevicePackage"));
            sqi.addJoin(new Join("DevicePackage", "DevicePackageToGraph", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, 2));
            sqi.setCriteria(new Criteria(new Column("DevicePackage", "DEVICETYPEID"), deviceTypeID, 0));
            MonitorNotifier.sendData(DataAccess.get(sqi), CUSTOM_TEMPLATE, 1, 2);
        }
        catch (Exception e)
        {
            MonitoringLogger.printErr(1, "MonitorHandler :: pushCustomTemplateToCentral :: deviceTypeID : "+deviceTypeID, e);
        }
    }

    /**
     * Adds to each device one polled data per template of each monitor: the template's name and
     * OID, polled by the monitor's name. The callers here pass fromCentral false; nothing in this
     * server part depends on it.
     */
    public void associateMonitors(Long[] graphIDs, String[] devices, boolean fromCentral)
    {
        try
        {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("POLLDATATEMPLATE"));
            sqi.addJoin(new Join("POLLDATATEMPLATE", "GraphDetails", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, 2));
            sqi.setCriteria(new Criteria(new Column("POLLDATATEMPLATE", "GRAPHID"), graphIDs, 8));
            DataObject templateDO = DataAccess.get(sqi);
            DataObject pdDO = new WritableDataObject();
            for (String device : devices)
            {
                Iterator templates = templateDO.getRows("POLLDATATEMPLATE");
                while (templates.hasNext())
                {
                    Row template = (Row) templates.next();
                    Row pd = new Row("PolledData");
                    pd.set("NAME", template.get("NAME"));
                    pd.set("AGENT", device);
                    pd.set("OID", template.get("OID"));
                    pd.set("POLICYNAME", templateDO.getRow("GraphDetails", template).get("GRAPHNAME"));
                    pdDO.addRow(pd);
                }
            }
            DataAccess.add(pdDO);
        }
        catch (Exception e)
        {
            MonitoringLogger.printErr(1, "MonitorHandler :: associateMonitors :: devices : "+String.join(",", devices), e);
        }
    }

    /** Associates to the device the priority monitors of its category that it does not have yet. */
    public void associatePriorityMonitors(OpManagerObject opmObj)
    {
        try
        {
            DataObject prioDO = DataAccess.get("PriorityMonitors", new Criteria(new Column("PriorityMonitors", "CATEGORY"), opmObj.getCategory(), 0));
            Properties monitors = APIDBUtil.getInstance().getGraphIDSAssociatedWithAgent(opmObj.getName());
            List<Long> graphIDs = new ArrayList<Long>();
            Iterator ids = prioDO.get("PriorityMonitors", "GRAPHID");
            while (ids.hasNext())
            {
                Long graphID = (Long) ids.next();
                if (!monitors.containsKey(graphID))
                {
                    graphIDs.add(graphID);
                }
            }
            MonitoringLogger.printLog(1, "MonitorHandler :: associatePriorityMonitors :: "+opmObj.getName()+" | graphIDs : "+graphIDs);
            associateMonitors(graphIDs.toArray(new Long[0]), new String[]{opmObj.getName()}, false);
        }
        catch (Exception e)
        {
            MonitoringLogger.printErr(1, "MonitorHandler :: associatePriorityMonitors :: "+opmObj.getName(), e);
        }
    }
}
