package com.lanretec.vvm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanretec.resource.ResourceBundle;
import com.lanretec.stubs.LicenseServer;
import com.lanretec.stubs.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks the engine puts before every sync and deposit: licence, then version. */
@RunWith(RobolectricTestRunner.class)
public class LicenseVersionTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private WebServer server = new WebServer();
	private LicenseServer licenses = new LicenseServer();
	private VVMIPCWrapperTest.UI ui = new VVMIPCWrapperTest.UI();

	@Before
	public void setUp() throws Exception {
		EngineRun.webMailbox(server);
		server.leaveMessage("5551234", "5559876", "audio/wav", 5, new byte[]{1, 2, 3});
		// the code's own licence host, unreachable here, and a grace period not yet started
		VVMSecureSettings.set(License.PROTO_LICENSE_URL, "http://license.example/licenses/", 0);
		VVMSecureSettings.set("PROTO_LICENSE_GRACE_PERIOD_START", 0L, 0);
		VVMSettings.set(VersionChecker.PROTO_VERSION_TEST_URL, "", 0);
		VVMSettings.set(VersionChecker.PROTO_VERSION_LAST_CHECK, 0L, 0);
	}

	@After
	public void tearDown() {
		EngineRun.stop();
		server.stop();
		licenses.stop();
	}

	@Test
	public void refusedLicenceBlocksEverySync() throws Exception {
		licenses.start();
		VVMSecureSettings.set(License.PROTO_LICENSE_URL, licenses.url(), 0);
		VVMIPCWrapper wrapper = EngineRun.start(ui);
		// the engine's own first sync is refused and dropped
		assertEquals(ResourceBundle.getString("TXT_INVALID_LICENSE"), EngineRun.answerDialog(0));
		assertEquals(1, licenses.requests.size());
		assertTrue(licenses.requests.get(0).contains("mailbox=5551234"));

		// a refusal is not remembered as a pass: the user's sync asks again and is refused too
		int request = wrapper.startSync("INBOX", 0);
		assertEquals(ResourceBundle.getString("TXT_INVALID_LICENSE"), EngineRun.answerDialog(0));
		ui.await("completed " + request + " " + VVMEngine.ERROR_NO_LICENSE);
		assertEquals(2, licenses.requests.size());
		assertEquals(0, VVMStorageFactory.createStorage("INBOX").getEntries().length);
		assertEquals(1, server.box("5551234").messages.size());
		assertEquals(-1, wrapper.getLicenseDaysLeft());
	}

	@Test
	public void unreachableLicenceHostEndsInExpiryAfterTheGracePeriod() throws Exception {
		// the grace period began four days ago
		VVMSecureSettings.set("PROTO_LICENSE_GRACE_PERIOD_START", System.currentTimeMillis() - 4 * DAY, 0);
		VVMIPCWrapper wrapper = EngineRun.start(ui);
		assertEquals(ResourceBundle.getString("TXT_TIMEBOMP_EXPIRED"), EngineRun.answerDialog(0));
		int request = wrapper.startSync("INBOX", 0);
		assertEquals(ResourceBundle.getString("TXT_TIMEBOMP_EXPIRED"), EngineRun.answerDialog(0));
		ui.await("completed " + request + " " + VVMEngine.ERROR_LICENSE_EXPIRED);
		assertEquals(0, VVMStorageFactory.createStorage("INBOX").getEntries().length);
		assertEquals(-1, wrapper.getLicenseDaysLeft());
	}

	private void versionServer(String required, String latest) {
		server.requiredVersion = required;
		server.latestVersion = latest;
		server.downloadUrl = "http://store.example/vvm";
		server.updateText = "Version 9 is out";
		VVMSettings.set(VersionChecker.PROTO_VERSION_TEST_URL, server.url("/version?version=<VERSION>"), 0);
		VVMSettings.set(VersionChecker.PROTO_VERSION_CONDITION_MANDATORY, "Update=mandatory", 0);
		VVMSettings.set(VersionChecker.PROTO_VERSION_CONDITION_OPTIONAL, "Update=optional", 0);
		VVMSettings.set(VersionChecker.PROTO_VERSION_DOWNLOAD_URL_PARAM, "Url", 0);
		VVMSettings.set(VersionChecker.PROTO_VERSION_DIALOG_TEXT_PARAM, "Text", 0);
	}

	@Test
	public void mandatoryUpdateStopsTheSyncsAndIsAskedAgain() throws Exception {
		versionServer("9.0", "9.0");
		VVMIPCWrapper wrapper = EngineRun.start(ui);
		// the dialog's answers end the process (update or exit), so it is left open here
		assertEquals("Version 9 is out", EngineRun.answerDialog(-1));
		assertFalse(wrapper.isSynchronizing("INBOX"));
		assertEquals(0, VVMStorageFactory.createStorage("INBOX").getEntries().length);
		assertEquals(0L, VVMSettings.get(VersionChecker.PROTO_VERSION_LAST_CHECK, -1L, 0));
	}

	@Test
	public void optionalUpdateIsOfferedOnceAPeriodAndTheSyncGoesOn() throws Exception {
		versionServer("", "9.0");
		VVMIPCWrapper wrapper = EngineRun.start(ui);
		assertEquals("Version 9 is out", EngineRun.answerDialog(1));
		// the user's own check within the period asks no server and shows nothing
		int request = wrapper.startVersionCheck();
		ui.await("completed " + request + " 0");
		request = wrapper.startSync("INBOX", 0);
		ui.await("completed " + request + " 0");
		assertEquals(1, VVMStorageFactory.createStorage("INBOX").getEntries().length);
		assertTrue(VVMSettings.get(VersionChecker.PROTO_VERSION_LAST_CHECK, 0L, 0) > System.currentTimeMillis() - DAY);
	}
}
