package com.lanretec.vvm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanretec.framework.utils.AES;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.stubs.ShadowTextSmsManager;
import com.lanretec.stubs.SmsCenter;
import com.lanretec.stubs.VoicemailServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Remote settings by the operator's maintenance SMS: "key=value," pairs, AES with the variant key, Base64. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextSmsManager.class)
public class MaintenanceSmsTest {
	private static final String OPERATOR = "94200";
	private static final int OMTP = ActivationTest.OMTP;
	private final VoicemailServer server = new VoicemailServer();
	private final SmsCenter center = new SmsCenter(ActivationTest.PHONE);
	private final VVMIPCWrapperTest.UI ui = new VVMIPCWrapperTest.UI();
	private VoicemailServer.Mailbox mailbox;

	/** An activated OMTP mailbox. */
	@Before
	public void setUp() throws Exception {
		server.start();
		ActivationTest.install(server, center);
		mailbox = server.addMailbox(ActivationTest.PHONE, "4321", ActivationTest.PHONE);
		mailbox.active = true;
		mailbox.nutClosed = true;
		// the defaults, which a test before may have changed
		VVMSettings.set("VVM_DELETE_IF_NOT_ON_SERVER", 1);
		VVMSettings.set("VVM_SPEAKER_ON", 0);
		ActivationTest.storeActivatedMailbox(server, ActivationTest.PHONE, "4321");
	}

	@After
	public void tearDown() {
		EngineRun.stop();
		server.stop();
	}

	/** The SMS text as the operator's server makes it: encrypted with the variant key padded to a block, then Base64. */
	private static String maintenanceSms(String settings, String variantKey) {
		String key = variantKey;
		while (key.length() < AES.getBlockSize())
			key += '0';
		return new String(new Base64Encoder().encode(CommonUtils.aes(true, settings.getBytes(), key), false));
	}

	@Test
	public void maintenanceSmsToItsPortSetsTheRemoteSettingsAndTheNewMailboxIsSynchronized() throws Exception {
		server.addMailbox("5557777", "1111", "5557777").active = true;
		server.leaveMessage("5557777", "5559876@example.com", new byte[] {1, 2, 3}, 3);
		VVMSettings.set("VVM_MAINTENANCE_SMS_PORT", 5500);
		VVMSettings.set("VVM_MAINTENANCE_SMS_PREFIX", "");
		VVMSettings.saveSettings();
		EngineRun.start(ui);

		// the values end in ',' so that the zeros padding the last block make no value of their own
		String sms = maintenanceSms("u=5557777,p=1111,h=0,ls=1,r=t,", Variants.getVariant(3));
		center.deliver(RuntimeEnvironment.getApplication(), new SmsCenter.Sms(OPERATOR, ActivationTest.PHONE, sms, 5500));
		// the changed mailbox is synchronized at once: its message arrives
		ActivationTest.await(ui, center, "added INBOX");
		assertEquals("5557777", VVMSettings.get("PROTO_USERNAME", "", OMTP));
		assertEquals("1111", VVMSettings.get("PROTO_PASSWORD", "", OMTP));
		assertEquals(0, VVMSettings.get("VVM_DELETE_IF_NOT_ON_SERVER", 1));
		assertEquals(1, VVMSettings.get("VVM_SPEAKER_ON", 0));
		assertEquals("t", VVMSettings.get("VVM_ROAMING_MODE", ""));
		assertEquals(1, VVMStorageFactory.createStorage("INBOX").getEntries().length);
	}

	@Test
	public void maintenanceSmsNeedsTheVariantKeyAndMayComeByPrefix() throws Exception {
		VVMSettings.set("VVM_MAINTENANCE_SMS_PORT", 0);
		VVMSettings.set("VVM_MAINTENANCE_SMS_PREFIX", "VVMM:");
		VVMSettings.saveSettings();
		EngineRun.start(ui);

		// one made with another key sets nothing; the next one, with the key, turns the mailbox off by SMS
		center.deliver(RuntimeEnvironment.getApplication(), new SmsCenter.Sms(OPERATOR, ActivationTest.PHONE,
				"VVMM:" + maintenanceSms("h=0,", "another"), 0));
		center.deliver(RuntimeEnvironment.getApplication(), new SmsCenter.Sms(OPERATOR, ActivationTest.PHONE,
				"VVMM:" + maintenanceSms("ls=1,a=0,", Variants.getVariant(3)), 0));
		ActivationTest.awaitUntil(center, () -> !mailbox.active);
		assertTrue(center.sent.get(0).text.startsWith("Deactivate:"));
		assertEquals(0, VVMSettings.get("PROTO_ACTIVE", 1, OMTP));
		assertEquals(1, VVMSettings.get("VVM_SPEAKER_ON", 0));
		assertEquals(1, VVMSettings.get("VVM_DELETE_IF_NOT_ON_SERVER", 1));
	}
}
