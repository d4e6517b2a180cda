/*
 * Checks whether the central server named in NOCServerDetails can be reached, using a single
 * request to its communication servlet. Any status other than 200, and any exception, counts as
 * unreachable and gives false.
 */
package com.me.opmanager.extranet.remote.services.probe;

import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.http.probe.SPPHttpRequest;

import java.net.HttpURLConnection;
import java.net.URL;

public class DistributedProbeUtil {

	/** True when this probe's central server answers. */
	public boolean checkConnection() {
		NOCServerCommAPI nocApi = NOCServerCommAPI.getInstance();
		try {
			URL url = new URL(nocApi.getNOCProtocol(), nocApi.getNOCServerName(),
					nocApi.getNOCServerPort(), SPPHttpRequest.COMM_PATH);
			// For https, central's certificate is trusted before connecting, in the same way
			// SPPHttpsRequest does when trustCertificate is set.
			if ("https".equalsIgnoreCase(url.getProtocol())) {
				OPMCertificateManager.getInstance().trustCertificateFromURL(
						url.toString(), true, false);
			}
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			// Ten-second limits, shorter than the thirty seconds that SPPHttpRequest.write allows.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// No request method is set, so this is a GET, and getResponseCode is the call that
			// performs the request.
			int responseCode = connection.getResponseCode();
			connection.disconnect();
			return responseCode == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			OpManagerLogger.printLog(1,
					"DistributedProbeUtil.checkConnection() | central not reached : "
							+ e);
			return false;
		}
	}
}
