/*
 * Tests SilentDownloadUtil and ValidateAPMCentral against a CentralStandIn server started once for
 * the class, with an HTTP port and an HTTPS port, and the JVM is told to trust that server's trust
 * store. centralAt rewrites NOCServerDetails to point at one of those ports, and standin.* system
 * properties set what the server reports, such as the probe key and the installed version. Failing
 * cases go through fails, which checks the error code, the localized message and that the
 * installation status became PREREQUISITE_CHECK_FAILED. BasicProxy supplies an authenticating
 * CONNECT proxy for the proxy test.
 */
package com.adventnet.me.appmanager.download;

import static org.junit.Assert.*;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.appmanager.install.APMCentral;
import com.adventnet.me.appmanager.install.APMPluginConstants.STATUS;
import com.adventnet.me.appmanager.install.APMPluginInstallerException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.standin.CentralStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class SilentDownloadUtilTest {

	static CentralStandIn central;

	@BeforeClass
	public static void start() throws Exception {
		central = new CentralStandIn();
		// Makes HTTPS connections in this JVM trust the certificate held in the server's trust
		// store.
		System.setProperty("javax.net.ssl.trustStore", central.trustStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		System.setProperty("SERVER_ROLE", "2");
		System.setProperty("standin.site.dir", new File("src/test/resources/apm/site").getAbsolutePath());
	}

	@AfterClass
	public static void stop() throws Exception {
		central.stop();
		for (String p : new String[] { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "SERVER_ROLE", "standin.site.dir", "standin.central.probekey",
				"standin.central.apm.installed", "standin.central.apm.version" }) {
			System.clearProperty(p);
		}
		// Leaves NOCServerDetails empty and the status columns null for whatever runs after this
		// class.
		sql("DELETE FROM NOCServerDetails");
		sql("UPDATE APMPluginSilentInstallationStatus SET STATUS=NULL, MESSAGE=NULL, CHECKSUM=NULL");
	}

	@Before
	public void resetStatus() throws Exception {
		// validateProbeKey expects a null status after a success and fails expects
		// PREREQUISITE_CHECK_FAILED, so each test starts from NULL.
		sql("UPDATE APMPluginSilentInstallationStatus SET STATUS=NULL");
		// Tests that need a probe key set it themselves.
		System.clearProperty("standin.central.probekey");
	}

	static void sql(String sql, Object... params) throws Exception {
		try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters are numbered from 1.
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		}
	}

	static void centralAt(String protocol, int port) throws Exception {
		// Deletes first so the table holds exactly one central: localhost, the given protocol and
		// port, and region 7.
		sql("DELETE FROM NOCServerDetails");
		sql("INSERT INTO NOCServerDetails (SERVERNAME, PROTOCOL, PORT, REGIONID) VALUES ('localhost', ?, ?, 7)",
				protocol, port);
	}

	static void fails(String key, Object arg, ThrowingRunnable job) throws Exception {
		APMPluginInstallerException e = assertThrows(APMPluginInstallerException.class, job);
		// Each failure must carry error code 5293, and its message must be the resource text for
		// key formatted with arg, which is null where the message takes no argument.
		assertEquals(5293, e.getErrorCode());
		assertEquals(MessageFormat.format(NmsUtil.GetString(key), arg), e.getMessage());
		// Ensures that key resolves to a text other than itself, so the message check above cannot
		// pass on the bare key.
		assertNotEquals(key, NmsUtil.GetString(key));
		assertEquals(STATUS.PREREQUISITE_CHECK_FAILED, DownloadAndInstallAPMPlugin.getInstance().getInstallationStatus());
	}

	@Test
	public void versionFromCentralData() throws Exception {
		centralAt("http", central.httpPort);
		System.setProperty("standin.central.apm.installed", "true");
		System.setProperty("standin.central.apm.version", "17200");
		// After the version is reset to 0, the getter returns 17200, the version the server was
		// told to report.
		SilentDownloadUtil.setVersionToDownload(0);
		assertEquals(17200, SilentDownloadUtil.getVersionToDownload());
		Properties props = SilentDownloadUtil.getAPMPluginCentralData();
		// Compared against Boolean values, not strings.
		assertEquals(true, props.get("isOPMCentralRunning"));
		assertEquals(true, props.get("isAPMEditionCompatibleInCentral"));
	}

	@Test
	public void registrationDataOverHttps() throws Exception {
		// The same lookup over https shows that the probe key also comes back through the TLS
		// port.
		centralAt("https", central.httpsPort);
		System.setProperty("standin.central.probekey", "pk-3");
		assertEquals("pk-3", SilentDownloadUtil.getAPMCentralRegistrationData().getProperty("probeKey"));
	}

	@Test
	public void registrationWithoutProbeKey() throws Exception {
		centralAt("http", central.httpPort);
		// No probe key property is set, so registration must fail with the no-probekey message.
		fails("apm.silent.download.ee.no.probekey", null, SilentDownloadUtil::getAPMCentralRegistrationData);
	}

	@Test
	public void centralDown() throws Exception {
		int closed;
		// Binding port 0 takes a free port, and closing it leaves a port with nothing listening.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		centralAt("http", closed);
		// A central that is down appears as a false flag from getAPMPluginCentralData but as an
		// exception from registration.
		assertEquals(false, SilentDownloadUtil.getAPMPluginCentralData().get("isOPMCentralRunning"));
		fails("apm.silent.download.ee.opmcentral.down", null, SilentDownloadUtil::getAPMCentralRegistrationData);
	}

	@Test
	public void checksumKeptInTable() {
		// A round trip through the status table; stop later resets CHECKSUM to NULL.
		SilentDownloadUtil.updateChecksumValue("c0ffee");
		assertEquals("c0ffee", SilentDownloadUtil.getChecksumValue());
	}

	@Test
	public void proxyDataFromTable() throws Exception {
		// Columns are host, port, user and password. With an empty password the user name is not
		// taken and stays null; once a password is set, both come through.
		sql("INSERT INTO EEPROXYSERVERDETAILS VALUES ('proxy.test', 3128, 'puser', '')");
		try {
			APMCentral data = new APMCentral("localhost", 1, "k", true);
			SilentDownloadUtil.setProxyData(data);
			assertEquals("proxy.test", data.getProxyHost());
			assertEquals(3128, data.getProxyPort());
			assertNull(data.getProxyUserName());
			sql("UPDATE EEPROXYSERVERDETAILS SET PROXYPASSWORD='ppass'");
			SilentDownloadUtil.setProxyData(data);
			assertEquals("puser", data.getProxyUserName());
			assertEquals("ppass", data.getProxyPassword());
		} finally {
			sql("DELETE FROM EEPROXYSERVERDETAILS");
		}
	}

	@Test
	public void downloadObjectOnProbe() throws Exception {
		// downloadUrl must be the download's base URL followed by the package file name.
		assertTrue(SilentDownloadUtil.getDownloadObj() instanceof ExternalDownload);
		assertEquals(ExternalDownload.getBaseUrl() + "CalvoDex_OpManager_APM_PlugIn_64bit.bin", SilentDownload.downloadUrl);
		// Both sides are compared in canonical form.
		assertEquals(new File(PureUtils.homeDir).getCanonicalPath(), SilentDownloadUtil.getOpManagerHome());
	}

	@Test
	public void checksumFromSite() throws Exception {
		String site = "https://localhost:" + central.httpsPort + "/";
		String pkg = SilentDownloadUtil.getPackageName();
		// Looks up the package name in a properties file on the site; a file that is not there
		// gives null rather than an exception.
		assertEquals("9f2c4e1ab07d5e33c8a1f6b2d4e7a901", SilentDownloadUtil.getChecksumFromSite(site + "apm_checksums.properties", pkg));
		assertNull(SilentDownloadUtil.getChecksumFromSite(site + "missing.properties", pkg));
	}

	@Test
	public void validateProbeKey() throws Exception {
		System.setProperty("standin.central.probekey", "pk-3");
		// With the right key nothing is thrown and the status stays null; with a wrong key the
		// invalid-probekey failure follows.
		ValidateAPMCentral.validate(new APMCentral("localhost", central.httpsPort, "pk-3", false), 17200);
		assertNull(DownloadAndInstallAPMPlugin.getInstance().getInstallationStatus());
		fails("apm.silent.download.ee.invalid.probekey", null,
				() -> ValidateAPMCentral.validate(new APMCentral("localhost", central.httpsPort, "wrong", false), 17200));
	}

	@Test
	public void validateRefusesAnUntrustedCentral() throws Exception {
		// A second server instance on new ports, whose certificate, as the expected failure shows,
		// the trust store set in start() does not accept.
		CentralStandIn impostor = new CentralStandIn();
		try {
			System.setProperty("standin.central.probekey", "pk-3");
			// The message names the HTTPS URL that was refused.
			fails("apm.silent.download.ee.secureconnection.failure", "https://localhost:" + impostor.httpsPort,
					() -> ValidateAPMCentral.validate(new APMCentral("localhost", impostor.httpsPort, "pk-3", false), 17200));
		} finally {
			impostor.stop();
		}
	}

	@Test
	public void validatePlainPortAsSslPort() throws Exception {
		// Asking for HTTPS on the plain HTTP port must be reported as an invalid SSL port, with
		// the URL that was tried.
		fails("apm.silent.download.ee.sslport.invalid", "https://localhost:" + central.httpPort,
				() -> ValidateAPMCentral.validate(new APMCentral("localhost", central.httpPort, "pk", false), 17200));
	}

	@Test
	public void validateUnknownHost() throws Exception {
		// The .invalid top-level domain is reserved and never resolves, which gives the
		// unknown-host failure naming that host.
		fails("apm.silent.download.ee.central.uhe", "no-such-central.invalid",
				() -> ValidateAPMCentral.validate(new APMCentral("no-such-central.invalid", 443, "pk", false), 17200));
	}

	@Test
	public void throughProxyWithBasicCredentials() throws Exception {
		BasicProxy proxy = new BasicProxy();
		// A proxy row pointed at BasicProxy, with the credentials it accepts.
		sql("INSERT INTO EEPROXYSERVERDETAILS VALUES ('localhost', ?, 'puser', 'ppass')", proxy.server.getLocalPort());
		try {
			System.setProperty("standin.central.probekey", "pk-3");
			ValidateAPMCentral.validate(new APMCentral("localhost", central.httpsPort, "pk-3", true), 17200);
			assertEquals("9f2c4e1ab07d5e33c8a1f6b2d4e7a901", SilentDownloadUtil.getChecksumFromSite(
					"https://localhost:" + central.httpsPort + "/apm_checksums.properties", SilentDownloadUtil.getPackageName()));
			// The validation and the checksum fetch together opened four tunnels, so both calls
			// went through the proxy.
			assertEquals(4, proxy.tunnels.get());
			sql("UPDATE EEPROXYSERVERDETAILS SET PROXYPASSWORD='wrong'");
			// The proxy now answers 407, which must surface as the proxy authentication failure.
			fails("apm.silent.download.ee.proxy.auth.failed", null,
					() -> ValidateAPMCentral.validate(new APMCentral("localhost", central.httpsPort, "pk-3", true), 17200));
		} finally {
			sql("DELETE FROM EEPROXYSERVERDETAILS");
			// Closing the socket ends the proxy's accept loop.
			proxy.server.close();
		}
	}

	/** A CONNECT proxy that asks for the Basic credentials puser:ppass; counts the tunnels it opens. */
	static class BasicProxy extends Thread {
		/**
		 * Bound to the loopback address on a free port.
		 */
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final AtomicInteger tunnels = new AtomicInteger();

		BasicProxy() throws IOException {
			// As a daemon thread it does not keep the JVM running after the tests.
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				// Accepts until the socket is closed, handing each client to a thread of its own.
				while (true) {
					Socket client = server.accept();
					Thread serving = new Thread(() -> serve(client));
					serving.setDaemon(true);
					serving.start();
				}
			} catch (IOException closed) {
			}
		}

		void serve(Socket client) {
			try (client) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
				// The request line looks like CONNECT localhost:8443 HTTP/1.1, and its second
				// token splits into host and port.
				String[] target = in.readLine().split(" ")[1].split(":");
				String expected = "Basic " + Base64.getEncoder().encodeToString("puser:ppass".getBytes());
				boolean authorized = false;
				// Headers run up to the blank line; authorized becomes true if any
				// Proxy-Authorization header equals the expected value.
				for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
					String[] header = line.split(": ", 2);
					authorized |= header[0].equalsIgnoreCase("Proxy-Authorization") && header[1].equals(expected);
				}
				OutputStream out = client.getOutputStream();
				if (!authorized) {
					// Refuses with a Basic challenge and closes the connection, so no tunnel is
					// counted.
					out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\nContent-Length: 0\r\n\r\n".getBytes());
					return;
				}
				try (Socket upstream = new Socket(target[0], Integer.parseInt(target[1]))) {
					// A tunnel is counted only after the upstream connection succeeds.
					tunnels.incrementAndGet();
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					// Copying from client to upstream runs on a second thread while this thread
					// copies from upstream to client; both sockets close when that copy ends.
					Thread toUpstream = new Thread(() -> {
						try {
							client.getInputStream().transferTo(upstream.getOutputStream());
						} catch (IOException closed) {
						}
					});
					toUpstream.setDaemon(true);
					toUpstream.start();
					upstream.getInputStream().transferTo(out);
				}
			} catch (Exception closed) {
			}
		}
	}
}
