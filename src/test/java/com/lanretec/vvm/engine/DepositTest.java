package com.lanretec.vvm.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.stubs.VoicemailServer;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/** A message deposited as Comverse and OMTP do it: over SMTP (implicit TLS) with SMTPEngine. */
@RunWith(RobolectricTestRunner.class)
public class DepositTest {
	private static final String USER = "5551234@vvm.example";
	private final VoicemailServer server = new VoicemailServer();
	private int protocol;

	@After
	public void tearDown() {
		IMAPSyncTest.stopEngine(protocol);
		server.stop();
	}

	@Test
	public void voiceReplyIsDepositedOverSmtpToTheRecipientsMailbox() throws Exception {
		protocol = 2;
		server.start();
		server.addMailbox(USER, "1234", "5551234").active = true;
		server.addMailbox("5559876@vvm.example", "9876", "5559876");
		VoicemailServer.trustCertificate();
		VVMSettings.set("PROTO_SMTP_PORT", server.smtpPort(), protocol);
		// the deposit account is the STATUS SMS's smtp_u/smtp_pw
		server.greenMail().setUser("deposit@vvm.example", "deposit@vvm.example", "5678");
		VVMSettings.set("PROTO_SMTP_USERNAME", "deposit@vvm.example", protocol);
		VVMSettings.set("PROTO_SMTP_PASSWORD", "5678", protocol);
		VVMIPCWrapperTest.UI ui = new VVMIPCWrapperTest.UI();
		VVMIPCWrapper wrapper = IMAPSyncTest.startEngine(server, protocol, USER, ui);

		// a voice reply recorded by MessageHelper.replyByVoice
		VVMStorage temp = VVMStorageFactory.createStorage("UI_TEMP_STORAGE");
		VVMEntry reply = new VVMEntry();
		reply.setValue("TO_RECIPIENTS", "5559876");
		reply.setValue("MIME_TYPE", "audio/amr");
		reply.setValue("DATE", System.currentTimeMillis());
		temp.addNewEntry(reply);
		byte[] audio = new byte[2500];
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte)(i * 11);
		StorageOutputStream os = temp.createEntryAttahment(reply);
		os.write(audio);
		os.close();
		reply.setValue("DURATION", 4);
		temp.updateEntry(reply);

		// a refused SMTP login fails the deposit
		server.greenMail().getUserManager().getUser("deposit@vvm.example").setPassword("9999");
		String[] r = IMAPSyncTest.result(ui, wrapper.depositMessage("UI_TEMP_STORAGE", reply.getId()));
		assertEquals("-5", r[0]);
		assertEquals(ResourceBundle.getString("TXT_ERROR_DEPOSITFAILED"), r[1]);
		assertEquals(0, server.greenMail().getReceivedMessages().length);
		server.greenMail().getUserManager().getUser("deposit@vvm.example").setPassword("5678");

		assertEquals("0", IMAPSyncTest.result(ui, wrapper.depositMessage("UI_TEMP_STORAGE", reply.getId()))[0]);
		MimeMessage[] received = server.greenMail().getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals(1, server.greenMail().getManagers().getImapHostManager().getInbox(
				server.greenMail().getUserManager().getUser("5559876@vvm.example")).getMessageCount());
		assertEquals(USER, received[0].getHeader("From", null));
		assertTrue("voice-message".equalsIgnoreCase(received[0].getHeader("Message-Context", null)));
		assertEquals("4", received[0].getHeader("Content-Duration", null));
		MimeMultipart parts = (MimeMultipart) received[0].getContent();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		parts.getBodyPart(parts.getCount() - 1).getDataHandler().writeTo(out);
		assertArrayEquals(audio, out.toByteArray());
	}
}
