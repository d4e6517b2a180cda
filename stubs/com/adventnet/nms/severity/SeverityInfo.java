// Stand-in for the host framework's severity table: Critical 1, Trouble 2, Attention 3,
// Service Down 4, Clear 5.
package com.adventnet.nms.severity;

public class SeverityInfo
{
    private static final String[] NAMES = {"Critical", "Trouble", "Attention", "Service Down", "Clear"};
    private static SeverityInfo instance = null;

    public static synchronized SeverityInfo getInstance()
    {
        if (instance == null)
        {
            instance = new SeverityInfo();
        }
        return instance;
    }

    public int getValue(String name)
    {
        for (int i = 0; i < NAMES.length; i++)
        {
            if (NAMES[i].equalsIgnoreCase(name))
            {
                return i + 1;
            }
        }
        return -1;
    }

    public int getClear()
    {
        return getValue("Clear");
    }

    public String getName(int value)
    {
        return value >= 1 && value <= NAMES.length ? NAMES[value - 1] : null;
    }
}
