package com.adventnet.me.appmanager.download;

import static org.junit.Assert.*;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.appmanager.install.APMCentral;
import com.adventnet.me.appmanager.install.APMPluginConstants.STATUS;
import com.adventnet.me.appmanager.install.APMPluginInstallerException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.standin.CentralStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.Properties;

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
		System.setProperty("SERVER_ROLE", "2");
		System.setProperty("standin.site.dir", new File("src/test/resources/apm/site").getAbsolutePath());
	}

	@AfterClass
	public static void stop() throws Exception {
		central.stop();
		for (String p : new String[] { "SERVER_ROLE", "standin.site.dir", "standin.central.probekey",
				"standin.central.apm.installed", "standin.central.apm.version" }) {
			System.clearProperty(p);
		}
		sql("DELETE FROM NOCServerDetails");
		sql("UPDATE APMPluginSilentInstallationStatus SET STATUS=NULL, MESSAGE=NULL, CHECKSUM=NULL");
	}

	@Before
	public void resetStatus() throws Exception {
		sql("UPDATE APMPluginSilentInstallationStatus SET STATUS=NULL");
		System.clearProperty("standin.central.probekey");
	}

	static void sql(String sql, Object... params) throws Exception {
		try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		}
	}

	static void centralAt(String protocol, int port) throws Exception {
		sql("DELETE FROM NOCServerDetails");
		sql("INSERT INTO NOCServerDetails (SERVERNAME, PROTOCOL, PORT, REGIONID) VALUES ('localhost', ?, ?, 7)",
				protocol, port);
	}

	static void fails(String key, Object arg, ThrowingRunnable job) throws Exception {
		APMPluginInstallerException e = assertThrows(APMPluginInstallerException.class, job);
		assertEquals(5293, e.getErrorCode());
		assertEquals(MessageFormat.format(NmsUtil.GetString(key), arg), e.getMessage());
		assertNotEquals(key, NmsUtil.GetString(key));
		assertEquals(STATUS.PREREQUISITE_CHECK_FAILED, DownloadAndInstallAPMPlugin.getInstance().getInstallationStatus());
	}

	@Test
	public void versionFromCentralData() throws Exception {
		centralAt("http", central.httpPort);
		System.setProperty("standin.central.apm.installed", "true");
		System.setProperty("standin.central.apm.version", "17200");
		SilentDownloadUtil.setVersionToDownload(0);
		assertEquals(17200, SilentDownloadUtil.getVersionToDownload());
		Properties props = SilentDownloadUtil.getAPMPluginCentralData();
		assertEquals(true, props.get("isOPMCentralRunning"));
		assertEquals(true, props.get("isAPMEditionCompatibleInCentral"));
	}

	@Test
	public void registrationDataOverHttps() throws Exception {
		centralAt("https", central.httpsPort);
		System.setProperty("standin.central.probekey", "pk-3");
		assertEquals("pk-3", SilentDownloadUtil.getAPMCentralRegistrationData().getProperty("probeKey"));
	}

	@Test
	public void registrationWithoutProbeKey() throws Exception {
		centralAt("http", central.httpPort);
		fails("apm.silent.download.ee.no.probekey", null, SilentDownloadUtil::getAPMCentralRegistrationData);
	}

	@Test
	public void centralDown() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		centralAt("http", closed);
		assertEquals(false, SilentDownloadUtil.getAPMPluginCentralData().get("isOPMCentralRunning"));
		fails("apm.silent.download.ee.opmcentral.down", null, SilentDownloadUtil::getAPMCentralRegistrationData);
	}

	@Test
	public void checksumKeptInTable() {
		SilentDownloadUtil.updateChecksumValue("c0ffee");
		assertEquals("c0ffee", SilentDownloadUtil.getChecksumValue());
	}

	@Test
	public void proxyDataFromTable() throws Exception {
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
		assertTrue(SilentDownloadUtil.getDownloadObj() instanceof ExternalDownload);
		assertEquals(ExternalDownload.getBaseUrl() + "CalvoDex_OpManager_APM_PlugIn_64bit.bin", SilentDownload.downloadUrl);
		assertEquals(new File(PureUtils.homeDir).getCanonicalPath(), SilentDownloadUtil.getOpManagerHome());
	}

	@Test
	public void checksumFromSite() throws Exception {
		String site = "https://localhost:" + central.httpsPort + "/";
		String pkg = SilentDownloadUtil.getPackageName();
		assertEquals("9f2c4e1ab07d5e33c8a1f6b2d4e7a901", SilentDownloadUtil.getChecksumFromSite(site + "apm_checksums.properties", pkg));
		assertNull(SilentDownloadUtil.getChecksumFromSite(site + "missing.properties", pkg));
	}

	@Test
	public void validateProbeKey() throws Exception {
		System.setProperty("standin.central.probekey", "pk-3");
		ValidateAPMCentral.validate(new APMCentral("localhost", central.httpsPort, "pk-3", false), 17200);
		assertNull(DownloadAndInstallAPMPlugin.getInstance().getInstallationStatus());
		fails("apm.silent.download.ee.invalid.probekey", null,
				() -> ValidateAPMCentral.validate(new APMCentral("localhost", central.httpsPort, "wrong", false), 17200));
	}

	@Test
	public void validatePlainPortAsSslPort() throws Exception {
		fails("apm.silent.download.ee.sslport.invalid", "https://localhost:" + central.httpPort,
				() -> ValidateAPMCentral.validate(new APMCentral("localhost", central.httpPort, "pk", false), 17200));
	}

	@Test
	public void validateUnknownHost() throws Exception {
		fails("apm.silent.download.ee.central.uhe", "no-such-central.invalid",
				() -> ValidateAPMCentral.validate(new APMCentral("no-such-central.invalid", 443, "pk", false), 17200));
	}
}
