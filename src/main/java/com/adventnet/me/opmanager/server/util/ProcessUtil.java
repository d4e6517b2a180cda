/*
 * Computes per-process CPU percentages from two raw samples. getWMICPUData4Process fetches one
 * sample as rows of Strings holding name, raw processor time and system timestamp, and a caller
 * takes two samples some time apart. getCounterTypeMap diffs the pair into the busiest processes,
 * and getStringFromMap renders that map as text.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * CPU use of a device's processes from two samples of its raw process counters.
 */
public class ProcessUtil
{
    private static ProcessUtil processUtil = null;

    public static synchronized ProcessUtil getInstance()
    {
        if (processUtil == null)
        {
            processUtil = new ProcessUtil();
        }
        return processUtil;
    }

    /**
     * One sample: rows of Name, PercentProcessorTime, Timestamp_Sys100NS of every process.
     */
    public Vector getWMICPUData4Process(HRDetails hrd, String machineName) throws WMIDataException
    {
        // These names are already sorted ignoring case, which is the fetcher's column order, so
        // indexes 0, 1 and 2 in getCounterTypeMap line up with them.
        List<String> columns = Arrays.asList("Name", "PercentProcessorTime", "Timestamp_Sys100NS");
        return WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(machineName, hrd, null, "Win32_PerfRawData_PerfProc_Process", columns, null, true)).getDataVector();
    }

    /**
     * The CPU percentage of the busiest processes (at most topCount, busiest first) between the
     * two samples: processor time used over time passed, shared by cpuCount processors. _Total
     * and Idle are left out.
     */
    public Map<String, Double> getCounterTypeMap(Vector first, Vector second, int topCount, int cpuCount)
    {
        // Maps each name to {processor time, timestamp} from the first sample; a name repeated
        // within a sample keeps only its last row.
        Map<String, double[]> before = new HashMap<String, double[]>();
        for (Object row : first)
        {
            Vector r = (Vector) row;
            before.put((String) r.get(0), new double[] {Double.parseDouble((String) r.get(1)), Double.parseDouble((String) r.get(2))});
        }
        List<Map.Entry<String, Double>> usage = new ArrayList<Map.Entry<String, Double>>();
        for (Object row : second)
        {
            Vector r = (Vector) row;
            double[] b = before.get(r.get(0));
            // A process absent from the first sample, or with no time elapsed, gets time 0 and is
            // skipped, which also keeps the division below from dividing by zero.
            double time = b == null ? 0 : Double.parseDouble((String) r.get(2)) - b[1];
            if (time > 0 && !"_Total".equals(r.get(0)) && !"Idle".equals(r.get(0)))
            {
                // Example: processor time going from 1,000,000 to 3,000,000 over timestamps
                // 10,000,000 to 20,000,000 on 2 CPUs gives 2,000,000 * 100 / 10,000,000 / 2 =
                // 10.0; a cpuCount below 1 counts as 1.
                usage.add(Map.entry((String) r.get(0), (Double.parseDouble((String) r.get(1)) - b[0]) * 100 / time / Math.max(cpuCount, 1)));
            }
        }
        usage.sort(Map.Entry.<String, Double>comparingByValue().reversed());
        // LinkedHashMap keeps the busiest-first order, so getStringFromMap lists the entries in
        // that order.
        Map<String, Double> top = new LinkedHashMap<String, Double>();
        // When topCount exceeds the number of entries, every entry is taken; a topCount of 0
        // yields an empty map.
        for (Map.Entry<String, Double> e : usage.subList(0, Math.min(topCount, usage.size())))
        {
            top.put(e.getKey(), e.getValue());
        }
        return top;
    }

    /**
     * "name=12.50,name2=3.00".
     */
    public String getStringFromMap(Map<String, Double> map)
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Double> e : map.entrySet())
        {
            // Values are printed with two decimals in the default locale, so the decimal separator
            // can be a comma; an empty map gives "".
            sb.append(sb.length() > 0 ? "," : "").append(e.getKey()).append('=').append(String.format("%.2f", e.getValue()));
        }
        return sb.toString();
    }
}
