/*
 * A mutable pair of start and end timestamps, both null until set.
 */
package com.adventnet.me.opmanager.server.availability;

import java.sql.Timestamp;

/**
 * A time window.
 */
public class TimeObject
{
    public Timestamp startTime = null;
    public Timestamp endTime = null;
}
