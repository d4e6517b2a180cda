package com.adventnet.me.opmanager.server;

/**
 * A server part could not be set up.
 */
public class BadInitializeException extends Exception
{
    public BadInitializeException(String message)
    {
        super(message);
    }
}
