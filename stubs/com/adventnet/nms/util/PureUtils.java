// Stand-in for the host framework's path utilities: the conf folder of the server home
// (setting opm.home, default the working directory), ending with a separator.
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils
{
    public static String homeDir = System.getProperty("opm.home", System.getProperty("user.dir")) + File.separator;

    public static String confDir = homeDir + "conf" + File.separator;
}
