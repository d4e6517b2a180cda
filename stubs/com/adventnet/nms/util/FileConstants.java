// Stand-in for the host framework's file constants: the conf folder of the server home.
package com.adventnet.nms.util;

public class FileConstants
{
    public static final String CONF_DIR = PureUtils.homeDir + "conf";
}
