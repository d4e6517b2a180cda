/*
 * A java.sql.Timestamp built from milliseconds since the epoch, adding no behaviour of its own.
 */
package com.adventnet.me.opmanager.server.util;

import java.sql.Timestamp;

public class OpManagerTimeStamp extends Timestamp
{
    public OpManagerTimeStamp(long time)
    {
        super(time);
    }
}
