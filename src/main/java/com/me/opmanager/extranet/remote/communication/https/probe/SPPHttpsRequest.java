/*
 * Runs the same exchange as SPPHttpRequest with the https scheme. When trustCertificate is set,
 * initialize also asks OPMCertificateManager to trust the certificate found at the built URL.
 */
package com.me.opmanager.extranet.remote.communication.https.probe;

import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.me.opmanager.extranet.remote.communication.http.probe.SPPHttpRequest;

import java.io.IOException;
import java.util.Properties;

/**
 * The probe's channel to central over HTTPS; trustCertificate makes it trust
 * the certificate central presents.
 */
public class SPPHttpsRequest extends SPPHttpRequest {

	private final boolean trustCertificate;

	public SPPHttpsRequest(String host, int port, boolean trustCertificate) {
		super(host, port);
		this.trustCertificate = trustCertificate;
	}

	protected String getProtocol() {
		return "https";
	}

	public void initialize(Properties props) throws IOException {
		// Must run first because the trust call below reads url, which only the parent's
		// initialize builds.
		super.initialize(props);
		if (trustCertificate) {
			OPMCertificateManager.getInstance().trustCertificateFromURL(
					url.toString(), true, false);
		}
	}
}
