/*
 * A plain holder for the central's details. Host, SSL port, probe key and the proxy flag are fixed
 * at construction; the proxy host, port, user name and password are filled only by setters. Until
 * set, those stay null or 0.
 */
package com.adventnet.me.appmanager.install;

/**
 * The APM plug-in central a probe validates against, and the proxy to reach it.
 */
public class APMCentral {

	private String hostname;
	private int sslPort;
	private String probeKey;
	/**
	 * Only a flag: nothing here checks it against the proxy fields.
	 */
	private boolean proxyRequired;
	private String proxyHost;
	/**
	 * Stays 0 until setProxyPort is called.
	 */
	private int proxyPort;
	private String proxyUserName;
	private String proxyPassword;

	public APMCentral(String hostname, int sslPort, String probeKey,
			boolean proxyRequired) {
		this.hostname = hostname;
		this.sslPort = sslPort;
		this.probeKey = probeKey;
		this.proxyRequired = proxyRequired;
	}

	public String getHostname() {
		return hostname;
	}

	public int getSslPort() {
		return sslPort;
	}

	public String getProbeKey() {
		return probeKey;
	}

	public boolean isProxyRequired() {
		return proxyRequired;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUserName() {
		return proxyUserName;
	}

	public void setProxyUserName(String proxyUserName) {
		this.proxyUserName = proxyUserName;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	/** Leaves out the probe key and the proxy password. */
	public String toString() {
		// proxyHost and proxyUserName print as null when never set.
		return "hostname=" + hostname + ", sslPort=" + sslPort
				+ ", proxyRequired=" + proxyRequired + ", proxyHost="
				+ proxyHost + ", proxyPort=" + proxyPort + ", proxyUserName="
				+ proxyUserName;
	}
}
