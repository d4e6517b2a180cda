/*
 * Tests AppManagerProcess startup and shutdown against a temporary home that holds copies of the
 * start and shutdown scripts from stubs/apm. Each test points CommonUtil.APM_HOME at that home and
 * writes a build number file, and waitFor polls for the effects of the background process. One
 * test checks that a current build starts, writes its config files and is stopped by shutDown. The
 * other checks that an older build is skipped.
 */
package com.adventnet.me.appmanager;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AppManagerProcessTest {

	/**
	 * Kept so that uninstall can restore the real home.
	 */
	String apmHome = CommonUtil.APM_HOME;
	Path home;

	@Before
	public void install() throws Exception {
		home = Files.createTempDirectory("apmhome");
		for (String script : new String[] { "startApplicationsManager.sh", "shutdownApplicationsManager.sh" }) {
			Files.copy(new File("stubs/apm", script).toPath(), home.resolve(script), StandardCopyOption.REPLACE_EXISTING);
		}
		CommonUtil.APM_HOME = home.toString();
		// Both plugin logs are cleared so that reads see only this test's output.
		new File(CommonUtil.PLUGIN_START_LOG_FILE).delete();
		new File(CommonUtil.PLUGIN_STOP_LOG_FILE).delete();
	}

	@After
	public void uninstall() throws Exception {
		CommonUtil.APM_HOME = apmHome;
		// Reverse path order deletes files before the directories that hold them.
		Files.walk(home).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	void build(int number) throws Exception {
		Files.write(home.resolve("buildinfo.properties"), ("BUILD_NUMBER=" + number + "\n").getBytes());
	}

	static String read(String file) throws Exception {
		// A missing file reads as empty text, so a polling condition stays false instead of
		// throwing.
		return new File(file).exists() ? new String(Files.readAllBytes(new File(file).toPath())) : "";
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls up to 100 times at 100 ms, about ten seconds, then asserts the final result of the
		// check.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.call());
	}

	@Test
	public void callMainStartsTheProductAfterALeftoverLockAndShutDownStopsIt() throws Exception {
		build(CommonUtil.PREFERRED_PLUGIN_BUILD_NO);
		File lock = home.resolve("working/am.lock").toFile();
		lock.getParentFile().mkdirs();
		// A lock file already exists before start, and the stop log below must show that a forced
		// shutdown ran first.
		lock.createNewFile();
		File pidFile = home.resolve("working/apm.pid").toFile();
		AppManagerProcess apm = new AppManagerProcess();
		apm.callMain(new String[0]);
		waitFor(() -> read(CommonUtil.PLUGIN_STOP_LOG_FILE).contains("Forced shutdown: no APM product stand-in running"));
		// Waits until the pid file exists and the start log names that same process id.
		waitFor(() -> pidFile.exists() && read(CommonUtil.PLUGIN_START_LOG_FILE).contains("process id " + read(pidFile.getPath()).trim()));
		assertTrue(read(CommonUtil.PLUGIN_START_LOG_FILE).startsWith("AppManager"));
		// The lock is present again after startup, and shutDown must remove it.
		assertTrue(lock.exists());
		assertTrue(read(home + "/working/conf/database_params.conf").contains("url=jdbc\\:h2"));
		assertTrue(read(home + "/working/conf/injector.conf").contains("port=8060"));
		assertTrue(read(home + "/working/conf/apmearkey.conf").contains("key="));
		ProcessHandle product = ProcessHandle.of(Long.parseLong(read(pidFile.getPath()).trim())).get();
		waitFor(apm::isInitialized);

		apm.shutDown();
		assertFalse(lock.exists());
		waitFor(() -> !product.isAlive());
		waitFor(() -> read(CommonUtil.PLUGIN_STOP_LOG_FILE).contains("ended the APM product stand-in, process id " + product.pid()));
	}

	@Test
	public void anOlderBuildIsNotStarted() throws Exception {
		// One below the preferred build: callMain still reports itself initialized but creates no
		// working directory.
		build(CommonUtil.PREFERRED_PLUGIN_BUILD_NO - 1);
		AppManagerProcess apm = new AppManagerProcess();
		apm.callMain(new String[0]);
		assertTrue(apm.isInitialized());
		assertFalse(home.resolve("working").toFile().exists());
	}
}
