// Stand-in for the host framework's server utilities: the English strings, the server
// parameters and edition flags from conf/serverparameters.conf, and the registry of server APIs
// that the host fills at start.
package com.adventnet.nms.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;

public class NmsUtil
{
    private static final Properties strings = load("EnglishToNative.properties");
    private static final Properties parameters = load("serverparameters.conf");
    private static final Hashtable<String, Object> apis = new Hashtable<String, Object>();

    public static boolean isOPM = flag("isOPM");
    public static boolean isOPMPLUS = flag("isOPMPLUS");
    public static boolean isCentral = flag("isCentral");
    public static boolean isOPMStandardEdition = flag("isOPMStandardEdition");
    public static String localhostDeviceName = getParameter("localhostDeviceName");
    public static RelationalAPI relapi = new RelationalAPI();

    private static Properties load(String fileName)
    {
        Properties props = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(PureUtils.confDir + fileName), "UTF-8"))
        {
            props.load(in);
        }
        catch (IOException e)
        {
            System.err.println("NmsUtil: cannot read " + fileName + ": " + e);
        }
        return props;
    }

    private static boolean flag(String name)
    {
        return "true".equalsIgnoreCase(getParameter(name));
    }

    public static String GetString(String key)
    {
        return strings.getProperty(key, key);
    }

    /** A system property of the same name wins over the file. */
    public static String getParameter(String name)
    {
        return System.getProperty(name, parameters.getProperty(name));
    }

    /** 2 is a probe. */
    public static int getServerRole()
    {
        String role = getParameter("SERVER_ROLE");
        return role == null ? 0 : Integer.parseInt(role.trim());
    }

    public static Object getAPI(String name)
    {
        return apis.get(name);
    }

    public static void registerAPI(String name, Object api)
    {
        apis.put(name, api);
    }
}
