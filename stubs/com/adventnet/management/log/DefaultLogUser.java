// Stand-in for the host framework's fallback logger: writes to standard output up to its level.
package com.adventnet.management.log;

import java.io.PrintStream;

public class DefaultLogUser implements LogUser
{
    protected final int level;

    public DefaultLogUser(Object owner, int level, Object config)
    {
        this.level = level;
    }

    protected PrintStream out()
    {
        return System.out;
    }

    public synchronized void log(String message, int level)
    {
        if (level <= this.level)
        {
            PrintStream out = out();
            out.println(new java.sql.Timestamp(System.currentTimeMillis()) + " " + message);
            out.flush();
        }
    }

    public synchronized void logException(Throwable exception, int level)
    {
        if (level <= this.level)
        {
            PrintStream out = out();
            exception.printStackTrace(out);
            out.flush();
        }
    }
}
