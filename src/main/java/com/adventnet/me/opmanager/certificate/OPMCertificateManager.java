package com.adventnet.me.opmanager.certificate;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Trust of the certificates of the servers this server talks to over HTTPS:
 * the JDK's trusted certificates plus those taken from the servers.
 */
public class OPMCertificateManager {

	private static OPMCertificateManager instance = null;

	private KeyStore trustStore = null;

	public static synchronized OPMCertificateManager getInstance() {
		if (instance == null) {
			instance = new OPMCertificateManager();
		}
		return instance;
	}

	/**
	 * Fetches the certificate chain the server of the URL presents and, once
	 * it verifies, adds it (or only the server's own certificate when
	 * wholeChain is false) to the trust of this JVM's HTTPS connections.
	 * Connection errors, an untrusted chain among them, are thrown as they come.
	 */
	public synchronized void trustCertificateFromURL(String url,
			boolean wholeChain, boolean proxyRequired) throws IOException {
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url)
				.openConnection(proxyRequired ? EEProxyServerUtil.getInstance()
						.getProxy() : Proxy.NO_PROXY);
		if (proxyRequired) {
			EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(
					connection);
		}
		try {
			// The chain must verify against the JVM's trusted certificates
			// (javax.net.ssl.trustStore), and the host name against it, before it is trusted
			SSLContext fetchContext = SSLContext.getInstance("TLS");
			fetchContext.init(null, null, null);
			connection.setSSLSocketFactory(fetchContext.getSocketFactory());
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.connect();
			Certificate[] chain = connection.getServerCertificates();

			if (trustStore == null) {
				trustStore = KeyStore.getInstance(new File(System
						.getProperty("java.home"), "lib/security/cacerts"),
						(char[]) null);
			}
			for (int i = 0; i < (wholeChain ? chain.length : 1); i++) {
				X509Certificate cert = (X509Certificate) chain[i];
				trustStore.setCertificateEntry(cert.getSubjectX500Principal()
						+ " " + cert.getSerialNumber(), cert);
			}
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(context
					.getSocketFactory());
			OpManagerLogger.printLog(1,
					"OPMCertificateManager.trustCertificateFromURL() | trusted "
							+ ((X509Certificate) chain[0])
									.getSubjectX500Principal() + " of " + url);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		} finally {
			connection.disconnect();
		}
	}
}
