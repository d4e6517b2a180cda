/*
 * Carries one DataObject per call to central and back over plain HTTP. initialize builds the
 * target URL from host, port and COMM_PATH. write then opens a new connection to that URL, POSTs
 * the object in Java serialization, insists on status 200 and reads one DataObject back through a
 * class filter. SPPHttpsRequest reuses all of this and changes only the scheme.
 */
package com.me.opmanager.extranet.remote.communication.http.probe;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * The probe's channel to central over HTTP: each DataObject is POSTed,
 * serialized, to central's probe communication servlet, which answers with
 * one.
 */
public class SPPHttpRequest implements SPPRegionalCommIfc {

	public static final String COMM_PATH = "/servlet/ProbeCommServlet";

	protected final String host;
	protected final int port;
	/**
	 * Null until initialize runs, and write dereferences it, so initialize must be called first.
	 */
	protected URL url = null;

	public SPPHttpRequest(String host, int port) {
		this.host = host;
		this.port = port;
	}

	protected String getProtocol() {
		return "http";
	}

	/** Takes no settings from props. */
	public void initialize(Properties props) throws IOException {
		url = new URL(getProtocol(), host, port, COMM_PATH);
	}

	public DataObject write(DataObject data) throws IOException,
			ClassNotFoundException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// Thirty seconds each for connecting and for reading, so an unreachable central fails
			// the write instead of hanging it.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			try (ObjectOutputStream out = new ObjectOutputStream(
					connection.getOutputStream())) {
				out.writeObject(data);
			}
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("Central " + url + " answered "
						+ responseCode);
			}
			try (ObjectInputStream in = new ObjectInputStream(
					connection.getInputStream())) {
				// Set before readObject so only classes under com.me.opmanager at any depth,
				// directly in com.adventnet.persistence, or under java are accepted; the final !*
				// rejects every other class.
				in.setObjectInputFilter(ObjectInputFilter.Config
						.createFilter("com.me.opmanager.**;com.adventnet.persistence.*;java.**;!*"));
				return (DataObject) in.readObject();
			}
		} finally {
			connection.disconnect();
		}
	}
}
