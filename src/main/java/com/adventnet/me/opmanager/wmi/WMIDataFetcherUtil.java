package com.adventnet.me.opmanager.wmi;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * Builds the properties of a WMI query (HOST, USERNAME, PASSWORD, DOMAIN, NAMESPACE and the WQL
 * QUERY) and gives the fetcher that runs them.
 */
public class WMIDataFetcherUtil
{
    private static WMIDataFetcherInterface fetcher = null;

    public static synchronized WMIDataFetcherInterface getWMIDataFetcherInterface()
    {
        if (fetcher == null)
        {
            fetcher = new WMIDataFetcher();
        }
        return fetcher;
    }

    /**
     * The WQL selects the given properties of the class, with the criteria as its WHERE clause
     * when there is one. A null namespace is root\cimv2. With distinct true a property named twice
     * is asked for once.
     */
    public static Properties getDataFetcherProps(String host, HRDetails hrd, String nameSpace, String className, List columns, String criteria, boolean distinct)
    {
        StringBuilder wql = new StringBuilder("SELECT ");
        List<Object> cols = distinct ? new ArrayList<Object>(new LinkedHashSet<Object>(columns)) : columns;
        for (int i = 0; i < cols.size(); i++)
        {
            wql.append(i > 0 ? "," : "").append(cols.get(i));
        }
        wql.append(" FROM ").append(className);
        if (criteria != null && criteria.trim().length() > 0)
        {
            wql.append(" WHERE ").append(criteria);
        }
        Properties props = new Properties();
        props.setProperty("HOST", host);
        props.setProperty("USERNAME", Objects.toString(hrd.userName, ""));
        props.setProperty("PASSWORD", Objects.toString(hrd.password, ""));
        props.setProperty("DOMAIN", Objects.toString(hrd.domain, ""));
        props.setProperty("NAMESPACE", nameSpace == null ? "root\\cimv2" : nameSpace);
        props.setProperty("QUERY", wql.toString());
        return props;
    }

    /**
     * For simulated polled data: the query goes to the simulation host whose credentials hrd
     * holds, not to the polled device.
     */
    public static Properties getDataFetcherPropsCust(String host, HRDetails hrd, String nameSpace, String className, List columns, String criteria, String policyName)
    {
        OpManagerLogger.WMI_JNI.log("WMIDataFetcherUtil :: " + policyName + " of " + host + " is simulated by " + hrd.deviceName, 3);
        return getDataFetcherProps(hrd.deviceName, hrd, nameSpace, className, columns, criteria, true);
    }
}
