/*
 * Checks that an APM central accepts this probe's registration key before a silent install goes
 * ahead. It trusts the central's certificate, then POSTs a VALIDATEPROBEKEY command with the key
 * and the probe build number through the EE proxy, and treats a 200 reply as success. Every
 * failure is mapped to a localized message, recorded as PREREQUISITE_CHECK_FAILED on
 * DownloadAndInstallAPMPlugin and thrown as APMPluginInstallerException with code 5293. The one
 * exception is runtime errors, which throw a fixed message without recording a status. The reply
 * body is read as properties and only logged.
 */
package com.adventnet.me.appmanager.download;

import com.adventnet.me.appmanager.install.APMCentral;
import com.adventnet.me.appmanager.install.APMPluginConstants;
import com.adventnet.me.appmanager.install.APMPluginInstallerException;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class ValidateAPMCentral {

	/**
	 * Returns normally only on a 200 response; the caller learns of any failure only through the
	 * thrown exception. apmProbeVersion is sent as the bn query parameter.
	 */
	public static void validate(APMCentral central, final int apmProbeVersion)
			throws APMPluginInstallerException {
		OpManagerLogger.printLog(1,
				"ValidateAPMCentral.validate() | APMCentral data : "
						+ central.toString());

		String baseUrl = new StringBuilder("https://")
				.append(central.getHostname()).append(":")
				.append(central.getSslPort()).toString();

		String requestURL = new StringBuilder(baseUrl)
				.append("/servlet/aam_servercmd?bn=").append(apmProbeVersion)
				.toString();

		OpManagerLogger.printLog(1,
				"ValidateAPMCentral.validate() | At entry point | requestURL : "
						+ requestURL);

		HttpsURLConnection httpsURLConnection = null;
		InputStream inputStream = null;

		try {

			OpManagerLogger
					.printLog(1,
							"ValidateAPMCentral.validate() | Proceeding to trust APM Plugin central's certificate from the above URL");

			// Passes whether a proxy is required along with the full request URL; an exception
			// thrown here is classified by the same catch clauses as the request itself.
			OPMCertificateManager.getInstance().trustCertificateFromURL(
					requestURL, true, central.isProxyRequired());

			URL centralUrl = new URL(requestURL);

			OpManagerLogger.printLog(1,
					"ValidateAPMCentral.validate() | "
							+ "Opening connection to APM Central");

			// Opens through the Proxy that EEProxyServerUtil returns, then lets it add the proxy
			// authorization header before connecting.
			httpsURLConnection = (HttpsURLConnection) centralUrl
					.openConnection(EEProxyServerUtil.getInstance().getProxy());

			EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(
					httpsURLConnection);

			// Connect and read waits are both bounded at 30 seconds; running out of time raises
			// SocketTimeoutException, which is handled together with ConnectException below.
			httpsURLConnection.setConnectTimeout(30000);
			httpsURLConnection.setReadTimeout(30000);
			httpsURLConnection
					.setRequestMethod("POST");
			httpsURLConnection.setDoOutput(true);
			// The key and the command travel as request headers; setDoOutput(true) is set, though
			// no body is written.
			httpsURLConnection.setRequestProperty(
					"probeRegistrationKey",
					central.getProbeKey());

			httpsURLConnection
					.setRequestProperty(
							"processCommand",
							"VALIDATEPROBEKEY"); // Probe
												// validation
			httpsURLConnection.connect();

			int responseCode = httpsURLConnection.getResponseCode();
			OpManagerLogger
					.printLog(1,
							"ValidateAPMCentral.validate() | Connection made | responseCode : "
									+ responseCode);

			// Each non-200 branch records the status before throwing, and the rethrow clause below
			// passes these exceptions on unchanged.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) { // Invalid
																		// probe
																		// key

					String errorMessage = NmsUtil
							.GetString("apm.silent.download.ee.invalid.probekey");

					DownloadAndInstallAPMPlugin.getInstance().updateStatus(
							APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);

					throw new APMPluginInstallerException(
							5293,
							errorMessage);
				} else if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
					String errorMessage = NmsUtil
							.GetString("apm.silent.download.ee.proxy.auth.failed");

					DownloadAndInstallAPMPlugin.getInstance().updateStatus(
							APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);

					throw new APMPluginInstallerException(
							5293,
							errorMessage);
				} else { // All other response codes are reported as the
							// APM Plugin being unreachable

					String errorMessage = MessageFormat.format(
							NmsUtil.GetString("apm.silent.download.ee.plugin.unreachable"),
							baseUrl);
					DownloadAndInstallAPMPlugin.getInstance().updateStatus(
							APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);
					throw new APMPluginInstallerException(
							5293,
							errorMessage);
				}
			}

			// On 200 the reply is parsed as properties only to be logged; no key in it changes the
			// outcome.
			Properties responseProps = new Properties();
			inputStream = httpsURLConnection.getInputStream();
			responseProps.load(inputStream);

			OpManagerLogger
					.printLog(
							1,
							"ValidateAPMCentral.validate() | Response properties received : "
									+ responseProps.toString());
		} catch (ConnectException | SocketTimeoutException ex) {
			// A refused connection and a connect or read timeout are reported the same way.
			ex.printStackTrace();
			OpManagerLogger
					.printLog(
							1,
							"ValidateAPMCentral.validate() | ConnectException or SocketTimeoutException "
									+ ex.getMessage());

			String errorMessage;
			if (central.isProxyRequired()) { // If proxy is configured the error
												// will be one not able to
												// connect with proxy or APM
												// Plugin address
				errorMessage = NmsUtil
						.GetString("apm.silent.download.ee.proxyoraam.unreachable");
				DownloadAndInstallAPMPlugin.getInstance().updateStatus(
						APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);

				throw new APMPluginInstallerException(
						5293,
						errorMessage);
			} else { // Error could be only inability to connect to APM Plugin
						// host
				errorMessage = MessageFormat.format(
						NmsUtil.GetString("apm.silent.download.ee.plugin.unreachable"),
						baseUrl);
				DownloadAndInstallAPMPlugin.getInstance().updateStatus(
						APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);
				throw new APMPluginInstallerException(
						5293,
						errorMessage);
			}
		} catch (SSLHandshakeException shse) {
			shse.printStackTrace();
			OpManagerLogger.printLog(1,
					"ValidateAPMCentral.validate() | SSLHandshakeException "
							+ shse.getMessage());

			String errorMessage = MessageFormat.format(
					NmsUtil.GetString("apm.silent.download.ee.secureconnection.failure"),
					baseUrl);
			DownloadAndInstallAPMPlugin.getInstance().updateStatus(
					APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);
			throw new APMPluginInstallerException(
					5293,
					errorMessage);
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			OpManagerLogger
					.printLog(1,
							"ValidateAPMCentral.validate() | UnknownHostException "
									+ uhe.getMessage());
			String errorMessage;

			// With a proxy, either name may be the one that failed to resolve, so both are passed:
			// the proxy host as argument {0} and the central host as argument {1}.
			if (central.isProxyRequired()) {
				errorMessage = MessageFormat
						.format(NmsUtil.GetString("apm.silent.download.ee.centralorproxy.uhe"),
								central.getProxyHost(),
								central.getHostname());

				DownloadAndInstallAPMPlugin.getInstance().updateStatus(
						APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);

				throw new APMPluginInstallerException(
						5293,
						errorMessage);
			} else {

				errorMessage = MessageFormat.format(
						NmsUtil.GetString("apm.silent.download.ee.central.uhe"),
						central.getHostname());

				DownloadAndInstallAPMPlugin.getInstance().updateStatus(
						APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);

				throw new APMPluginInstallerException(
						5293,
						errorMessage);
			}
		} catch (NoRouteToHostException nrth) {
			nrth.printStackTrace();
			OpManagerLogger
					.printLog(1,
							"ValidateAPMCentral.validate() | NoRouteToHostException "
									+ nrth.getMessage());
			String errorMessage;

			// No route to host uses the same messages as a refused connection, depending on
			// whether a proxy is configured.
			if (central.isProxyRequired()) {

				errorMessage = NmsUtil
						.GetString("apm.silent.download.ee.proxyoraam.unreachable");

				DownloadAndInstallAPMPlugin.getInstance().updateStatus(
						APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);

				throw new APMPluginInstallerException(
						5293,
						errorMessage);
			} else {

				errorMessage = MessageFormat.format(
						NmsUtil.GetString("apm.silent.download.ee.plugin.unreachable"),
						baseUrl);
				DownloadAndInstallAPMPlugin.getInstance().updateStatus(
						APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);
				throw new APMPluginInstallerException(
						5293,
						errorMessage);
			}
		} catch (RuntimeException re) {
			// Unlike every other failure here, this one records no status and throws a fixed
			// English message instead of a localized one.
			re.printStackTrace();
			OpManagerLogger.printLog(1,
					"ValidateAPMCentral.validate() | RuntimeException "
							+ re.getMessage());
			String errorMessage = "Invalid details provided";
			throw new APMPluginInstallerException(
					5293,
					errorMessage);
		} catch (APMPluginInstallerException apie) {
			// This clause can follow the RuntimeException clause only because
			// APMPluginInstallerException is not a RuntimeException; the exception is rethrown
			// with the status already recorded.
			throw apie;
		} catch (Exception e) {
			e.printStackTrace();
			OpManagerLogger.printLog(1,
					"ValidateAPMCentral.validate() | Exception "
							+ e.getMessage());

			// The remaining failures are classified by text in the exception message, tested in
			// order: SSL context failure, then a non-SSL port, then proxy cases. A null message
			// skips the text tests and falls to the proxy or unreachable branches.
			String exceptionMessage = e.getMessage();
			String errorMessage = null;

			if ((exceptionMessage != null)
					&& (exceptionMessage
							.indexOf("Default SSL context init failed: null")) != -1) {
				errorMessage = MessageFormat
						.format(NmsUtil.GetString("apm.silent.download.ee.secureconnection.failure"),
										baseUrl);

				DownloadAndInstallAPMPlugin.getInstance().updateStatus(
						APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);

				throw new APMPluginInstallerException(
						5293,
						errorMessage);
			} else if ((exceptionMessage != null)
					&& exceptionMessage
					.indexOf("Unsupported or unrecognized SSL message") != -1) { // Non-SSL
																					// port
																					// entered
				errorMessage = MessageFormat
						.format(NmsUtil.GetString("apm.silent.download.ee.sslport.invalid"),
										baseUrl);
				DownloadAndInstallAPMPlugin.getInstance().updateStatus(
						APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);

				throw new APMPluginInstallerException(
						5293,
						errorMessage);
			} else if (central.isProxyRequired()) {

				// Matches the status code with a space on each side, as in a message containing
				// "HTTP/1.1 407 Proxy Authentication Required".
				if ((exceptionMessage != null)
						&& (exceptionMessage.indexOf(" 407 ")) != -1) {

					// Incorrect proxy username or password entered

					errorMessage = NmsUtil
							.GetString("apm.silent.download.ee.proxy.auth.failed");

					DownloadAndInstallAPMPlugin.getInstance().updateStatus(
							APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);

					throw new APMPluginInstallerException(
							5293,
							errorMessage);
				} else {

					errorMessage = NmsUtil
							.GetString("apm.silent.download.ee.proxyoraam.unreachable");

					DownloadAndInstallAPMPlugin.getInstance().updateStatus(
							APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);

					throw new APMPluginInstallerException(
							5293,
							errorMessage);
				}

			} else { // All other exceptions
				errorMessage = MessageFormat.format(
						NmsUtil.GetString("apm.silent.download.ee.plugin.unreachable"),
						baseUrl);
				DownloadAndInstallAPMPlugin.getInstance().updateStatus(
						APMPluginConstants.STATUS.PREREQUISITE_CHECK_FAILED, errorMessage);
				throw new APMPluginInstallerException(
						5293,
						errorMessage);
			}
		} finally {
			// Runs after every branch, including the throws above, so the connection is released
			// and the stream closed whatever the outcome; a failure while closing is logged and
			// never replaces the exception already in flight.
			if (httpsURLConnection != null) {
				httpsURLConnection.disconnect();
			}
			// inputStream can be null if the response code is not 200
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				OpManagerLogger.printErr(1,
						"ValidateAPMCentral.validate() | Exception while closing inputStream",
						e);
			}
		}
	}
}
