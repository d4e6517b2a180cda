package com.adventnet.me.opmanager.wmi;

import java.util.Properties;

import javax.swing.table.DefaultTableModel;

/**
 * Runs the WMI query that WMIDataFetcherUtil's properties describe on the device; one column a
 * requested property (in WMI's order: names sorted ignoring case), one row an instance.
 */
public interface WMIDataFetcherInterface
{
    DefaultTableModel getWMIDataAsTableModel(Properties dataFetchProps) throws WMIDataException;
}
