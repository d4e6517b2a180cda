package com.adventnet.me.appmanager.download;

/**
 * Download of the plug-in package from the download site, whose base URL is
 * setting apm.download.baseurl.
 */
public class ExternalDownload extends SilentDownload {

	public static String getBaseUrl() {
		return System.getProperty("apm.download.baseurl",
				"https://localhost:9443/");
	}
}
