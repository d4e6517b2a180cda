/*
 * Helpers for the silent APM plugin download and install flow. They ask the central server for
 * installation info or registration properties, over HTTP or HTTPS as its configured protocol
 * says. They also read and write the checksum kept in APMPluginSilentInstallationStatus, copy
 * proxy settings from EEPROXYSERVERDETAILS into an APMCentral, and fetch a package checksum from a
 * remote properties file. The version to download is cached in a static field:
 * getAPMPluginCentralData fills it as a side effect, and getVersionToDownload reads it lazily.
 * Prerequisite failures are both recorded as PREREQUISITE_CHECK_FAILED on
 * DownloadAndInstallAPMPlugin and thrown as APMPluginInstallerException, while the database and
 * proxy helpers only print errors and return.
 */
package com.adventnet.me.appmanager.download;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.appmanager.install.APMCentral;
import com.adventnet.me.appmanager.install.APMPluginConstants;
import com.adventnet.me.appmanager.install.APMPluginInstallerException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.http.probe.SPPHttpRequest;
import com.me.opmanager.extranet.remote.communication.https.probe.SPPHttpsRequest;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

public class SilentDownloadUtil {

	// 0 indicates that the version has not been fetched yet

	private static int versionToDownload = 0;

	/**
	 * Fills the cached version lazily by querying central. While the value is still 0 (central
	 * down, plugin not installed in central, or the query failed), each call queries central again
	 * and returns 0.
	 */
	public static int getVersionToDownload() {

		if (versionToDownload == 0) {
			SilentDownloadUtil.getAPMPluginAAMVersion();
		}
		return versionToDownload;
	}

	public static void setVersionToDownload(int versionToDownload) {
		SilentDownloadUtil.versionToDownload = versionToDownload;
	}

	/**
	 * Calls getAPMPluginCentralData only for its side effect of setting versionToDownload; the
	 * returned properties are discarded.
	 */
	private static void getAPMPluginAAMVersion() {

		// If OPM Central is running, the version details should be taken from
		// Central

		getAPMPluginCentralData();
	}

	/**
	 * Gets the APM plugin installation details from OPM central if it is
	 * running. If the plugin is installed in central, this also sets the
	 * version to download. The returned properties always contain whether OPM
	 * central is running.
	 * 
	 */

	public static Properties getAPMPluginCentralData() {

		Properties centralProps = new Properties();
		boolean isCentralUp = false;

		try {

			isCentralUp = new DistributedProbeUtil().checkConnection();

			OpManagerLogger
					.printLog(1,
							"SilentDownloadUtil.getAPMPluginCentralData() | isCentralUp : "
									+ isCentralUp);

			if (isCentralUp) {

				SPPRegionalCommIfc regionalCommunicator = null;

				// Any protocol value other than "http" in any letter case, including null, selects
				// HTTPS.
				if ("http".equalsIgnoreCase(NOCServerCommAPI.getInstance()
						.getNOCProtocol())) {
					regionalCommunicator = new SPPHttpRequest(
							NOCServerCommAPI.getInstance().getNOCServerName(),
							NOCServerCommAPI.getInstance().getNOCServerPort());
				} else {
					regionalCommunicator = new SPPHttpsRequest(
							NOCServerCommAPI.getInstance().getNOCServerName(),
							NOCServerCommAPI.getInstance().getNOCServerPort(),
							true);
				}

				regionalCommunicator.initialize(new Properties());

				Properties props = new Properties();

				// The request carries only the operation name; its notification type and priority
				// are the same as those used by getAPMCentralRegistrationData.
				props.setProperty("operation", "getInstallationInfo");

				DataObject pluginData = DataObjectUtil.getDataObject(props);

				pluginData.setRegionID(NOCServerCommAPI.getInstance()
						.getRegionID());

				pluginData.setNotificationType(5001);
				pluginData
						.setDataPriority(0);

				DataObject result = regionalCommunicator
						.write(pluginData);

				// The reply replaces the empty properties created above, so every key central
				// returns reaches the caller.
				centralProps = (Properties) result.getObjectData();

				OpManagerLogger
						.printLog(1,
								"SilentDownloadUtil.getAPMPluginCentralData() | centralProps : "
										+ centralProps.toString());

				// remove() both reads and drops "edition", so the caller sees a Boolean
				// "isAPMEditionCompatibleInCentral" in its place, true only when the removed value
				// equals EDITIONS.CENTRAL.toString().
				if ("true".equals(centralProps
						.getProperty("isAPMInstalledInCentral"))) {

					// Record whether the edition in central is the central
					// edition and populate the version to download
					centralProps.put(
							"isAPMEditionCompatibleInCentral",
							APMPluginConstants.EDITIONS.CENTRAL.toString()
									.equals(centralProps.remove("edition")));

					// A missing or non-numeric "version" makes Integer.valueOf throw. The catch
					// below logs it, versionToDownload keeps its old value, and the compatibility
					// flag already added stays in the result.
					SilentDownloadUtil
							.setVersionToDownload(Integer.valueOf(centralProps
									.getProperty("version")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			OpManagerLogger
					.printLog(1,
							"SilentDownloadUtil.getAPMPluginCentralData() | Exception : "
									+ e.getMessage());
		}

		// Added after the try so the flag is present even when the request failed. It is stored as
		// a Boolean, not a String, so Properties.getProperty does not return it and it must be
		// read with get.
		centralProps.put("isOPMCentralRunning", isCentralUp);

		return centralProps;
	}

	/**
	 * Fetches registration properties from central and requires them to contain "probeKey". Every
	 * failure records PREREQUISITE_CHECK_FAILED with a localized message and throws
	 * APMPluginInstallerException with code 5293, so a normal return always carries a non-null
	 * probeKey.
	 */
	public static Properties getAPMCentralRegistrationData()
			throws APMPluginInstallerException {

		Properties centralProps = new Properties();
		boolean isCentralUp = false;

		try {

			OpManagerLogger
					.printLog(1,
							"SilentDownloadUtil.getAPMCentralRegistrationData() | Proceeding to get registration "
									+ "data of plugin central from OPM Central");

			isCentralUp = new DistributedProbeUtil().checkConnection();

			OpManagerLogger
					.printLog(1,
							"SilentDownloadUtil.getAPMCentralRegistrationData() | isCentralUp : "
									+ isCentralUp);

			if (isCentralUp) {

				SPPRegionalCommIfc regionalCommunicator = null;

				if ("http".equalsIgnoreCase(NOCServerCommAPI.getInstance()
						.getNOCProtocol())) {
					regionalCommunicator = new SPPHttpRequest(
							NOCServerCommAPI.getInstance().getNOCServerName(),
							NOCServerCommAPI.getInstance().getNOCServerPort());
				} else {
					regionalCommunicator = new SPPHttpsRequest(
							NOCServerCommAPI.getInstance().getNOCServerName(),
							NOCServerCommAPI.getInstance().getNOCServerPort(),
							true);
				}

				regionalCommunicator.initialize(new Properties());

				Properties props = new Properties();

				props.setProperty("operation", "getRegistrationProperties");

				DataObject pluginData = DataObjectUtil.getDataObject(props);

				pluginData.setRegionID(NOCServerCommAPI.getInstance()
						.getRegionID());

				pluginData.setNotificationType(5001);
				pluginData
						.setDataPriority(0);

				DataObject result = regionalCommunicator
						.write(pluginData);

				centralProps = (Properties) result.getObjectData();

				boolean isProbeKeyNull = centralProps
						.getProperty("probeKey") == null;

				OpManagerLogger
						.printLog(
								1,
								"SilentDownloadUtil.getAPMCentralRegistrationData() | "
										+ "Got details from Central | Probe key null : "
										+ isProbeKeyNull);

				if (isProbeKeyNull) {
					String errorMessage = NmsUtil
							.GetString("apm.silent.download.ee.no.probekey");

					DownloadAndInstallAPMPlugin.getInstance().updateStatus(
							APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);

					throw new APMPluginInstallerException(
							5293,
							errorMessage);
				}

			} else {

				// Central is unreachable, so the method fails before any request is built.
				String errorMessage = NmsUtil
						.GetString("apm.silent.download.ee.opmcentral.down");

				DownloadAndInstallAPMPlugin.getInstance().updateStatus(
						APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);

				throw new APMPluginInstallerException(
						5293,
						errorMessage);
			}
		} catch (APMPluginInstallerException ape) { // Exception
													// already handled
			throw ape;
		} catch (Exception e) {
			e.printStackTrace();
			OpManagerLogger
					.printLog(1,
							"SilentDownloadUtil.getAPMCentralRegistrationData() | Exception occurred : "
									+ e.getMessage());
			// For unexpected errors the message depends on how far the call got: once the
			// connection check has passed, the failure is reported as a missing probe key;
			// otherwise it is reported as central being down.
			String errorMessage = isCentralUp ? NmsUtil
					.GetString("apm.silent.download.ee.no.probekey") : NmsUtil
					.GetString("apm.silent.download.ee.opmcentral.down");
			DownloadAndInstallAPMPlugin.getInstance().updateStatus(
					APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);

			throw new APMPluginInstallerException(
					5293,
					errorMessage);
		}

		return centralProps;
	}

	/**
	 * Returns the CHECKSUM of the row read from APMPluginSilentInstallationStatus, or null when
	 * the table is empty or the read fails; errors are only printed.
	 */
	public static String getChecksumValue() {
		// Query => SELECT * FROM APMPLUGINSILENTINSTALLATIONSTATUS

		String checkSumFromSite = null;

		try {
			SelectQuery sq = new SelectQueryImpl(new Table(
					"APMPluginSilentInstallationStatus"));
			sq.addSelectColumn(new Column("APMPluginSilentInstallationStatus",
					"*"));
			com.adventnet.persistence.DataObject dObject = DataAccess.get(sq);
			if (!dObject.isEmpty()) {
				Row row = dObject
						.getRow("APMPluginSilentInstallationStatus");
				checkSumFromSite = (String) row.get("CHECKSUM");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return checkSumFromSite;
	}

	/**
	 * Writes the given value to CHECKSUM with no criteria set on the update query. Failures are
	 * printed, not thrown, so the caller cannot tell whether the write happened.
	 */
	public static void updateChecksumValue(String checksum) {
		try {

			UpdateQuery updateQuery = new UpdateQueryImpl(
					"APMPluginSilentInstallationStatus");
			updateQuery.setUpdateColumn("CHECKSUM", checksum);
			DataAccess.update(updateQuery);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the plugin root folder to its canonical absolute path; an IOException from
	 * getCanonicalPath goes to the caller.
	 */
	public static String getOpManagerHome() throws IOException {

		return new File(APMPluginConstants.PLUGIN_ROOT_FOLDER_PATH)
				.getCanonicalPath();
	}

	/**
	 * Set the proxy details from the EE proxy server settings
	 * 
	 * @param centralData the APM central details to update
	 */
	public static void setProxyData(APMCentral centralData) {
		try {
			SelectQuery proxyQuery = new SelectQueryImpl(
					new Table("EEPROXYSERVERDETAILS"));
			proxyQuery.addSelectColumn(new Column("EEPROXYSERVERDETAILS", "*"));
			com.adventnet.persistence.DataObject dObj = DataAccess.get(proxyQuery);
			// With no proxy row, centralData is left unchanged.
			if (dObj != null && !dObj.isEmpty()) {
				Row pRow = dObj.getRow("EEPROXYSERVERDETAILS");
				centralData.setProxyHost((String) pRow
						.getOriginalValue("PROXYHOST"));
				// The port goes through String.valueOf, so a null port becomes the text "null" and
				// parseInt throws. The catch prints the error, leaving the host already set and
				// the port and credentials unchanged.
				centralData.setProxyPort(Integer.parseInt(String.valueOf(pRow
						.getOriginalValue("PROXYPORT"))));

				String username = (String) pRow.getOriginalValue("PROXYUSERNAME");
				String password = (String) pRow.getOriginalValue("PROXYPASSWORD");

				// Credentials are copied only as a pair: both must be non-null and non-empty,
				// otherwise neither is set.
				if ((username != null) && !("".equals(username))) {
					if ((password != null) && !("".equals(password))) {
						centralData.setProxyUserName(username);
						centralData.setProxyPassword(password);
					}
				}
				
				username = null;
				password = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns a new ExternalDownload in every case. Only when the server role is 2 and the edition
	 * to install is PROBE does it first overwrite the static SilentDownload.downloadUrl with the
	 * base URL plus the package name; because the field is static, later downloads see the change
	 * too.
	 */
	public static SilentDownload getDownloadObj() {

		APMPluginConstants.EDITIONS toInstall = DownloadAndInstallAPMPlugin
				.getInstance().getEditionToInstall();

		if ((NmsUtil.getServerRole() == 2)
				&& (toInstall == APMPluginConstants.EDITIONS.PROBE)) {
			SilentDownload.downloadUrl = ExternalDownload.getBaseUrl()
					+ SilentDownloadUtil.getPackageName();
		}

		return new ExternalDownload();
	}

	/**
	 * Chooses the extension from CommonUtil.isWindows: "exe" on Windows, "bin" on any other
	 * platform.
	 */
	public static String getPackageName() {

		return "CalvoDex_OpManager_APM_PlugIn_64bit."
				+ ((CommonUtil.isWindows) ? "exe" : "bin");
	}

	/**
	 * Fetches url, parses the body as a Java properties file and returns the value stored under
	 * packageName. It returns null when the response code is not 200 or the key is absent;
	 * connection and read errors propagate as IOException.
	 */
	public static String getChecksumFromSite(final String url,
			String packageName) throws IOException,
			APMPluginInstallerException {

		SilentDownload.trustCertificate(url);

		OpManagerLogger.printLog(1,
				"SilentDownloadUtil.getCheckSum() | url : " + url);

		HttpsURLConnection connection = SilentDownload
				.getHttpsURLConnection(new URL(url));

		// Only a 10-second connect timeout is set here; no read timeout is configured.
		connection.setConnectTimeout(10000);
		connection.setRequestMethod("GET");

		int responseCode = connection.getResponseCode();

		OpManagerLogger.printLog(1,
				"SilentDownloadUtil.getCheckSum() | response code : "
						+ responseCode);

		if (responseCode != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			return null;
		}

		Properties props = new Properties();
		InputStream stream = connection.getInputStream();
		// The finally block closes the stream and disconnects even when load throws; a failure
		// while closing is logged and does not replace the load exception.
		try {
			props.load(stream);
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
				OpManagerLogger.printErr(1,
						"Exception while closing inputstream in getChecksumFromSite",
						e);
			}

			connection.disconnect();
		}
		// For a body line "pkg.bin=abc123" and packageName "pkg.bin", the result is "abc123".
		return props.getProperty(packageName);
	}
}
