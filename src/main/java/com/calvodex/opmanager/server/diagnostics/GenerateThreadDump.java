/*
 * Takes snapshots of every live thread's name, state and stack frames, and logs each snapshot as a
 * single entry. generate repeats this count times, sleeping between snapshots but not after the
 * last one.
 */
package com.calvodex.opmanager.server.diagnostics;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Map;

/**
 * Writes thread dumps of the server to the thread dump log.
 */
public class GenerateThreadDump
{
    private static GenerateThreadDump threadDump = null;

    public static synchronized GenerateThreadDump getInstance()
    {
        if (threadDump == null)
        {
            threadDump = new GenerateThreadDump();
        }
        return threadDump;
    }

    /**
     * count dumps, intervalSeconds apart.
     */
    public void generate(int count, int intervalSeconds)
    {
        // A count of 0 or less logs nothing.
        for (int i = 1; i <= count; i++)
        {
            StringBuilder dump = new StringBuilder("Thread dump " + i + " of " + count + "\n");
            // The iteration order of getAllStackTraces is unspecified, so threads may appear in a
            // different order from one dump to the next.
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            {
                dump.append('"').append(e.getKey().getName()).append("\" ").append(e.getKey().getState()).append('\n');
                for (StackTraceElement frame : e.getValue())
                {
                    dump.append("\tat ").append(frame).append('\n');
                }
            }
            OpManagerLogger.THREAD_DUMP.log(dump.toString(), 1);
            if (i < count)
            {
                try
                {
                    // The product is computed as a long, so large intervals do not overflow int; a
                    // negative interval makes sleep throw IllegalArgumentException.
                    Thread.sleep(intervalSeconds * 1000L);
                }
                catch (InterruptedException e)
                {
                    // An interrupt ends the loop early; dumps already logged remain, and no
                    // further dumps are taken.
                    return;
                }
            }
        }
    }
}
