package com.lanretec.vvm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanretec.resource.ResourceBundle;
import com.lanretec.stubs.VoicemailServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/** The vendor commands CNS1-CNS3 as Comverse and OMTP send them; the engine's dialogs are answered as the user does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CustomCommandsTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> adapters() {
		return Arrays.asList(new Object[][] {{"ComverseAdapter", 2}, {"OMTPAdapter", 7}});
	}

	private final int protocol;
	private final VoicemailServer server = new VoicemailServer();
	private final VVMIPCWrapperTest.UI ui = new VVMIPCWrapperTest.UI();
	private VoicemailServer.Mailbox mailbox;

	public CustomCommandsTest(String adapter, int protocol) {
		this.protocol = protocol;
	}

	@Before
	public void setUp() throws Exception {
		server.languages = "1|2";
		server.start();
		mailbox = server.addMailbox(IMAPSyncTest.USER, "1234", IMAPSyncTest.USER);
		mailbox.active = true;
	}

	@After
	public void tearDown() {
		IMAPSyncTest.stopEngine(protocol);
		VVMSettings.set("PROTO_CURRENT_LANGUAGE", "", protocol);
		VVMSettings.set("PROTO_SEND_CLOSE_NUT", 0, protocol);
		VVMSettings.saveSettings();
		server.stop();
	}

	private String[] result(int request) throws Exception {
		return IMAPSyncTest.result(ui, request);
	}

	@Test
	public void pinChangeSetsTheNewTuiPasswordOnTheServer() throws Exception {
		VVMIPCWrapper wrapper = IMAPSyncTest.startEngine(server, protocol, ui);

		// the server's PIN rules reach the user as the engine's error dialogs
		String[] r = result(wrapper.startPINChange("1234", "12"));
		assertEquals("-13", r[0]);
		assertEquals(ResourceBundle.getString("TXT_ERROR_CODE_TOO_SHORT"), r[1]);
		r = result(wrapper.startPINChange("1234", "123456789"));
		assertEquals("-12", r[0]);
		assertEquals(ResourceBundle.getString("TXT_ERROR_CODE_TOO_LONG"), r[1]);
		r = result(wrapper.startPINChange("1111", "4321"));
		assertEquals("-11", r[0]);
		assertEquals(ResourceBundle.getString("TXT_ERROR_CODE_MISMATCH"), r[1]);
		assertEquals("1234", server.mailbox(IMAPSyncTest.USER).tuiPassword);

		r = result(wrapper.startPINChange("1234", "4321"));
		assertEquals("0", r[0]);
		assertEquals(ResourceBundle.getString("TXT_PIN_CHANGE_SUCCESS"), r[1]);
		assertEquals("4321", server.mailbox(IMAPSyncTest.USER).tuiPassword);
		// the PIN is the phone menu's: the mailbox still logs in with its own password
		assertEquals("0", result(wrapper.startSync("INBOX", 0))[0]);
	}

	@Test
	public void languageChangeSetsTheTuiLanguageOnTheServerAndInSettings() throws Exception {
		VVMIPCWrapper wrapper = IMAPSyncTest.startEngine(server, protocol, ui);

		String[] r = result(wrapper.startLanguageChange("3"));
		assertEquals("-32", r[0]);
		assertEquals(ResourceBundle.getString("TXT_ERROR_LANGUAGE_CHANGE"), r[1]);
		assertEquals("", mailbox.language);

		r = result(wrapper.startLanguageChange("2"));
		assertEquals("0", r[0]);
		assertEquals(ResourceBundle.getString("TXT_LANGUAGE_CHANGE_SUCCESS"), r[1]);
		assertEquals("2", mailbox.language);
		assertEquals("2", VVMSettings.get("PROTO_CURRENT_LANGUAGE", "", protocol));
	}

	@Test
	public void closingTheWizardClosesTheNewUserTutorialOnTheServer() throws Exception {
		VVMIPCWrapper wrapper = IMAPSyncTest.startEngine(server, protocol, ui);
		VVMSettings.set("PROTO_STATE", 1, protocol);
		VVMSettings.saveSettings();

		// without PROTO_SEND_CLOSE_NUT the wizard closes on the phone alone
		assertEquals("0", result(wrapper.startCloseWizard())[0]);
		assertEquals(2, VVMSettings.get("PROTO_STATE", 0, protocol));
		assertFalse(mailbox.nutClosed);

		VVMSettings.set("PROTO_STATE", 1, protocol);
		VVMSettings.set("PROTO_SEND_CLOSE_NUT", 1, protocol);
		VVMSettings.saveSettings();
		assertEquals("0", result(wrapper.startCloseWizard())[0]);
		assertEquals(2, VVMSettings.get("PROTO_STATE", 0, protocol));
		assertTrue(mailbox.nutClosed);
	}
}
