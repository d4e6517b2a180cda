/*
 * Opens HTTPS connections for the plug-in download through the proxy EEProxyServerUtil reports,
 * and trusts a download server's certificates.
 */
package com.adventnet.me.appmanager.download;

import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Download of the APM plug-in package over HTTPS, through the configured
 * proxy.
 */
public class SilentDownload {

	public static String downloadUrl = null;

	/**
	 * Trusts the whole chain, and goes through the proxy only when the configured proxy type is
	 * not DIRECT.
	 */
	public static void trustCertificate(String url) throws IOException {
		OPMCertificateManager.getInstance().trustCertificateFromURL(url, true,
				EEProxyServerUtil.getInstance().getProxy().type() != Proxy.Type.DIRECT);
	}

	public static HttpsURLConnection getHttpsURLConnection(URL url)
			throws IOException {
		// The cast needs an https URL; any other scheme throws ClassCastException.
		HttpsURLConnection connection = (HttpsURLConnection) url
				.openConnection(EEProxyServerUtil.getInstance().getProxy());
		EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(connection);
		return connection;
	}
}
