package com.adventnet.me.opmanager.watchdog.dc;

/**
 * Protocols of polled data, as the PolledData table's PROTOCOL names them.
 */
public enum Protocols
{
    WMI
}
