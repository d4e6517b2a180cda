/*
 * A lazily created shared helper that replaces regex matches with literal text and reads the
 * numeric values of the Critical and Clear severities from SeverityInfo.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.severity.SeverityInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpManagerUtil
{
    private static OpManagerUtil opmUtil = null;

    /**
     * Synchronized with the null check so that concurrent first calls create only one instance.
     */
    public static synchronized OpManagerUtil getInstance()
    {
        if (opmUtil == null)
        {
            opmUtil = new OpManagerUtil();
        }
        return opmUtil;
    }

    /** Replaces every match of regex in text with replacement, taken literally. */
    public String findAndReplaceAll(String text, String regex, String replacement)
    {
        // quoteReplacement makes "$" and "\" in the replacement literal, so "$1" is inserted as
        // text and not as a group reference; an invalid regex throws PatternSyntaxException.
        return Pattern.compile(regex).matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
    }

    public int getCriticalSeverity()
    {
        return SeverityInfo.getInstance().getValue("Critical");
    }

    public int getClearSeverity()
    {
        return SeverityInfo.getInstance().getValue("Clear");
    }
}
