package com.adventnet.me.opmanager.watchdog.dc;

/**
 * An action on a device's polled data of one protocol, taken in the background for a reason.
 */
public class FailedPDBackgroundActions
{
    public String agent;
    public Protocols protocol;
    public int reasonCode;
    public String message;

    public FailedPDBackgroundActions(String agent, Protocols protocol, int reasonCode, String message)
    {
        this.agent = agent;
        this.protocol = protocol;
        this.reasonCode = reasonCode;
        this.message = message;
    }
}
