/*
 * Loads threads.conf from the server's conf directory into Properties and turns each whole-number
 * value into an Integer, through a lazily created shared instance.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.FileInputStream;
import java.util.Properties;

public class OpmCommonUtil
{
    private static OpmCommonUtil commonUtil = null;

    public static synchronized OpmCommonUtil getInstance()
    {
        if (commonUtil == null)
        {
            commonUtil = new OpmCommonUtil();
        }
        return commonUtil;
    }

    /** The server's thread counts (conf/threads.conf); numeric values as Integer. */
    public Properties readTheConfFile()
    {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(PureUtils.confDir + "threads.conf"))
        {
            props.load(in);
        }
        catch (Exception ex)
        {
            // A missing or unreadable file is logged rather than thrown, and the method goes on
            // with whatever keys were loaded before the failure.
            OpManagerLogger.printErr(1, "Error while reading threads.conf", ex);
        }
        for (String name : props.stringPropertyNames())
        {
            String value = props.getProperty(name).trim();
            // An optional minus and then digits only: " 12" becomes Integer 12 after the trim,
            // while "1.5" or "12k" stay String; a value beyond int range makes Integer.valueOf
            // throw NumberFormatException.
            if (value.matches("-?\\d+"))
            {
                // stringPropertyNames is a snapshot, so replacing values does not disturb the
                // loop; converted keys must be read with get, since getProperty returns null for
                // non-String values.
                props.put(name, Integer.valueOf(value));
            }
        }
        return props;
    }
}
