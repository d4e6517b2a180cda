/*
 * Keeps the status of the silent plug-in installation in table APMPluginSilentInstallationStatus:
 * getInstallationStatus reads it and updateStatus writes it. Also picks the edition to install
 * from the server's role. A lazily created shared instance carries these methods, while the
 * shutdown flag is a separate static.
 */
package com.adventnet.me.appmanager.download;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.appmanager.install.APMPluginConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

/**
 * The silent installation of the APM plug-in: its status, kept in table
 * APMPluginSilentInstallationStatus, and the edition this server installs.
 */
public class DownloadAndInstallAPMPlugin {

	/** Set when the server was shut down while the plug-in was installing. */
	public static boolean isOpmShutdownDuringApmInstallation = false;

	private static DownloadAndInstallAPMPlugin instance = null;

	/**
	 * Synchronized, so only one instance is ever created.
	 */
	public static synchronized DownloadAndInstallAPMPlugin getInstance() {
		if (instance == null) {
			instance = new DownloadAndInstallAPMPlugin();
		}
		return instance;
	}

	/** The recorded status, null when no installation has recorded one. */
	public APMPluginConstants.STATUS getInstallationStatus()
			throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table(
				"APMPluginSilentInstallationStatus"));
		sq.addSelectColumn(new Column("APMPluginSilentInstallationStatus", "*"));
		// getFirstValue takes STATUS from the first row.
		String status = (String) DataAccess.get(sq).getFirstValue(
				"APMPluginSilentInstallationStatus", "STATUS");
		// A stored name that matches no STATUS constant makes valueOf throw
		// IllegalArgumentException.
		return (status == null) ? null : APMPluginConstants.STATUS
				.valueOf(status);
	}

	/**
	 * Any failure is logged and swallowed, so callers cannot tell whether the status was stored.
	 */
	public void updateStatus(APMPluginConstants.STATUS status, String message) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl(
					"APMPluginSilentInstallationStatus");
			// The enum's name() is stored, which is the form getInstallationStatus turns back with
			// valueOf.
			updateQuery.setUpdateColumn("STATUS", status.name());
			updateQuery.setUpdateColumn("MESSAGE", message);
			DataAccess.update(updateQuery);
			OpManagerLogger.printLog(1,
					"DownloadAndInstallAPMPlugin.updateStatus() | " + status
							+ " : " + message);
		} catch (Exception e) {
			OpManagerLogger.printErr(1,
					"DownloadAndInstallAPMPlugin.updateStatus() | Exception", e);
		}
	}

	public APMPluginConstants.EDITIONS getEditionToInstall() {
		// Role 2 yields PROBE before isCentral is checked; otherwise a central server gets CENTRAL
		// and any other server gets STANDALONE.
		if (NmsUtil.getServerRole() == 2) {
			return APMPluginConstants.EDITIONS.PROBE;
		}
		return NmsUtil.isCentral ? APMPluginConstants.EDITIONS.CENTRAL
				: APMPluginConstants.EDITIONS.STANDALONE;
	}
}
