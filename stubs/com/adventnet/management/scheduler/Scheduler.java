// Stand-in for the host framework's named task scheduler: a main thread that starts worker
// threads; each worker asks getTheWork() for its next task (the due task of this scheduler's
// queue, unless a subclass overrides it) and waits setWaitTime ms when there is none. Thread
// counts per scheduler name come from conf/threads.conf.
package com.adventnet.management.scheduler;

import com.adventnet.nms.util.PureUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class Scheduler extends Thread
{
    private static final Map<String, Scheduler> schedulers = new HashMap<String, Scheduler>();
    private static final int DEFAULT_THREADS = 5;

    private final int maxThreads;
    private final TreeMap<Long, List<Runnable>> tasks = new TreeMap<Long, List<Runnable>>();
    private final List<Thread> workers = new ArrayList<Thread>();
    private volatile boolean stopped = false;
    private long waitTime = 1000L;

    public Scheduler(String name)
    {
        this(name, DEFAULT_THREADS);
    }

    public Scheduler(String name, int maxThreads)
    {
        super(name);
        this.maxThreads = maxThreads;
        setDaemon(true);
        synchronized (schedulers)
        {
            schedulers.put(name, this);
        }
    }

    public static Scheduler getScheduler(String name)
    {
        synchronized (schedulers)
        {
            return schedulers.get(name);
        }
    }

    public static Scheduler createScheduler(String name, int threads)
    {
        return new Scheduler(name, threads);
    }

    /** The thread count configured for this name in conf/threads.conf, -1 when none is. */
    public static int getNoOfThreadsSpecified(String name)
    {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(PureUtils.confDir + "threads.conf"))
        {
            props.load(in);
        }
        catch (IOException e)
        {
            return -1;
        }
        String count = props.getProperty(name);
        return count == null ? -1 : Integer.parseInt(count.trim());
    }

    public void scheduleTask(Runnable task, long whenMillis)
    {
        synchronized (tasks)
        {
            tasks.computeIfAbsent(whenMillis, k -> new ArrayList<Runnable>()).add(task);
        }
    }

    /** The earliest task that is due, or null. */
    protected Runnable getTheWork()
    {
        synchronized (tasks)
        {
            if (tasks.isEmpty() || tasks.firstKey() > System.currentTimeMillis())
            {
                return null;
            }
            List<Runnable> due = tasks.firstEntry().getValue();
            Runnable task = due.remove(0);
            if (due.isEmpty())
            {
                tasks.pollFirstEntry();
            }
            return task;
        }
    }

    public void run()
    {
        for (int i = 0; i < maxThreads && !stopped; i++)
        {
            Thread worker = new Thread(this::work, getName() + "-" + i);
            worker.setDaemon(true);
            synchronized (workers)
            {
                workers.add(worker);
            }
            worker.start();
        }
    }

    private void work()
    {
        while (!stopped)
        {
            Runnable task = getTheWork();
            if (task == null)
            {
                try
                {
                    Thread.sleep(waitTime);
                }
                catch (InterruptedException e)
                {
                    return;
                }
                continue;
            }
            try
            {
                task.run();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    public void setWaitTime(long waitTime)
    {
        this.waitTime = waitTime;
    }

    /** The stand-in queues without bound: the count is not used. */
    public void setRunnableControlCount(int count)
    {
    }

    public int getMaxThreads()
    {
        return maxThreads;
    }

    /** The worker threads it runs: one a configured thread. */
    public int getNumThreads()
    {
        return maxThreads;
    }

    /** Stops the worker threads and frees the name. */
    public void stopThis()
    {
        stopped = true;
        synchronized (workers)
        {
            for (Thread worker : workers)
            {
                worker.interrupt();
            }
        }
        synchronized (schedulers)
        {
            schedulers.remove(getName(), this);
        }
    }

    /** Drops the queued tasks. */
    public void cleanUp()
    {
        synchronized (tasks)
        {
            tasks.clear();
        }
    }
}
