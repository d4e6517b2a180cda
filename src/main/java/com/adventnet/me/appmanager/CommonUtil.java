package com.adventnet.me.appmanager;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.DatabaseMetaData;
import java.text.MessageFormat;
import java.util.Properties;

public class CommonUtil {

	public static boolean isWindows = System.getProperty("os.name")
			.toLowerCase().startsWith("windows");

	public static final String FS = File.separator;

	/** The plug-in's home: server parameter APM_HOME, else AppManager under the server home. */
	public static String APM_HOME = (NmsUtil.getParameter("APM_HOME") != null) ? NmsUtil
			.getParameter("APM_HOME") : PureUtils.homeDir + "AppManager";

	public static final String PLUGIN_START_LOG_FILE = PureUtils.homeDir + "logs" + FS + "apmplugin_start.txt";

	public static final String PLUGIN_STOP_LOG_FILE = PureUtils.homeDir + "logs" + FS + "apmplugin_stop.txt";

	public static final int PREFERRED_PLUGIN_BUILD_NO = 15000;

	public static final String MSG_BUILD_NOT_COMPATIBLE = MessageFormat.format(
			NmsUtil.GetString("apm.plugin.build.not.compatible"), String.valueOf(PREFERRED_PLUGIN_BUILD_NO));

	/** The server's database as the plug-in connects to it; set by InitializeDBDetails. */
	public static Properties dbDetails = null;

	/** The installed plug-in's build file, BUILD_NUMBER=<number>. */
	static File getBuildFile() {
		return new File(APM_HOME + FS + "buildinfo.properties");
	}

	public static boolean isAppManagerInstalled() {
		return getBuildFile().exists();
	}

	/** The installed plug-in's build number; -1 when it cannot be read. */
	public static int fetchBuildNumber() {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(getBuildFile())) {
			props.load(in);
			return Integer.parseInt(props.getProperty("BUILD_NUMBER").trim());
		} catch (Exception ex) {
			APMPluginLogger.error(1, "CommonUtil :: fetchBuildNumber : cannot read the plug-in build number", ex);
			return -1;
		}
	}

	public static void InitializeDBDetails() {
		try {
			DatabaseMetaData md = ConnectionPool.getInstance().getRestAPIConnection().getMetaData();
			Properties props = new Properties();
			props.setProperty("url", md.getURL());
			props.setProperty("username", md.getUserName());
			props.setProperty("dbtype", md.getDatabaseProductName());
			dbDetails = props;
		} catch (Exception ex) {
			APMPluginLogger.error(1, "CommonUtil :: InitializeDBDetails : cannot read the database details", ex);
		}
	}

	public static void updateDatabaseDetails() {
		if (dbDetails != null) {
			writePluginConf("database_params.conf", dbDetails);
		}
	}

	/** A new random key the plug-in's application presents to the server. */
	public static void writeAPMEarKeyToFile() {
		Properties props = new Properties();
		props.setProperty("key", new BigInteger(128, new SecureRandom()).toString(16));
		writePluginConf("apmearkey.conf", props);
	}

	/** The host and web port of this server, where the plug-in sends its data. */
	public static void updateInjectorInfo() {
		Properties props = new Properties();
		props.setProperty("host", NmsUtil.localhostDeviceName);
		props.setProperty("port", NmsUtil.getParameter("WEB_PORT"));
		writePluginConf("injector.conf", props);
	}

	/** Writes a file of the plug-in's working/conf folder. */
	static void writePluginConf(String fileName, Properties props) {
		File file = new File(APM_HOME + FS + "working" + FS + "conf" + FS + fileName);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		} catch (Exception ex) {
			APMPluginLogger.error(1, "CommonUtil :: cannot write " + file, ex);
		}
	}
}
