/*
 * Counts a device's processors over WMI through one shared instance, using the credentials and
 * namespace the caller supplies.
 */
package com.adventnet.me.opmanager.server.process;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;

import java.util.Collections;
import java.util.Vector;

/**
 * Process monitoring helpers.
 */
public class ProcessMonitorUtil
{
    private static ProcessMonitorUtil pmUtil = null;

    public static synchronized ProcessMonitorUtil getInstance()
    {
        if (pmUtil == null)
        {
            pmUtil = new ProcessMonitorUtil();
        }
        return pmUtil;
    }

    /**
     * The device's processor count over WMI (Win32_Processor, summed over its sockets): logical
     * processors, or cores when logical is false.
     */
    public int getProcessorCount(String machineName, String nameSpace, HRDetails hrd, boolean logical) throws WMIDataException
    {
        // Only this one Win32_Processor property is requested, so each returned row holds its
        // value at index 0.
        String column = logical ? "NumberOfLogicalProcessors" : "NumberOfCores";
        int count = 0;
        // There is one row per Win32_Processor instance. For example, two sockets with 8 logical
        // processors each give 8 + 8 = 16. No rows give 0.
        for (Object row : WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(machineName, hrd, nameSpace, "Win32_Processor", Collections.singletonList(column), null, true)).getDataVector())
        {
            // A blank or non-numeric value throws NumberFormatException, which is unchecked and
            // not caught here.
            count += Integer.parseInt(((Vector) row).get(0).toString().trim());
        }
        return count;
    }
}
