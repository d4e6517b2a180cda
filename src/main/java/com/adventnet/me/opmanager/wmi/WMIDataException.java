package com.adventnet.me.opmanager.wmi;

/**
 * A WMI query failed on the device (unreachable host, invalid class or query, access denied).
 */
public class WMIDataException extends Exception
{
    public WMIDataException(String message)
    {
        super(message);
    }
}
