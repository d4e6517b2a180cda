/*
 * Loads conf/rebrand.properties as UTF-8 once, when the single instance is first requested, then
 * hands out the loaded properties. A missing file leaves them empty. A read error leaves whatever
 * loaded before it, and the file is not reread.
 */
package com.adventnet.me.opmanager.rebrand;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The rebranding of the product (conf/rebrand.properties: productName, ...); empty when the
 * product is not rebranded.
 */
public class RebrandingUtil
{
    private static RebrandingUtil rebrandUtil = null;
    private Properties rebrandProps = new Properties();

    public static synchronized RebrandingUtil getInstance()
    {
        if (rebrandUtil == null)
        {
            rebrandUtil = new RebrandingUtil();
        }
        return rebrandUtil;
    }

    private RebrandingUtil()
    {
        File file = new File(PureUtils.confDir + "rebrand.properties");
        if (file.exists())
        {
            // The UTF-8 reader matters because loading from a byte stream would decode the file as
            // ISO-8859-1.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), "UTF-8"))
            {
                rebrandProps.load(in);
            }
            catch (Exception e)
            {
                OpManagerLogger.printErr(1, "RebrandingUtil :: cannot read " + file, e);
            }
        }
    }

    /**
     * Returns the live Properties object, so a caller's changes are seen by every later caller.
     */
    public Properties getRebrandProps()
    {
        return rebrandProps;
    }
}
