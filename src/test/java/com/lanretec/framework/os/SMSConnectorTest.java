package com.lanretec.framework.os;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanretec.framework.os.impl.FactorySMSConnector;
import com.lanretec.stubs.ShadowTextSmsManager;
import com.lanretec.stubs.SmsCenter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SMSConnectorTest {
	private final List<String> events = new CopyOnWriteArrayList<String>();

	private class Listener implements SMSConnector.SMSListener {
		public void smsOnStartListening(int state) {
			events.add("listening " + state);
		}

		public void smsOnSend(int state) {
			events.add("sent " + state);
		}

		public void smsOnIncomingMessage(byte[] payload, int port, String prefix, String from) {
			events.add(new String(payload) + " " + port + " " + prefix + " " + from);
		}
	}

	@Test
	@Config(shadows = ShadowTextSmsManager.class)
	public void registeredSmsReachTheListenerAndSendingIsConfirmed() {
		Context context = RuntimeEnvironment.getApplication();
		SmsCenter center = new SmsCenter("+15550001");
		SMSConnector sms = FactorySMSConnector.getSMSConnector();
		Listener listener = new Listener();
		sms.startListen(listener);
		sms.unregisterAll();
		sms.register(5499, "");
		sms.register("VVM:", "");
		sms.register("", "+15550200");
		sms.allRegistered();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("listening 0", events.remove(0));

		sms.sendSms("+15550100", "STATUS".getBytes(), true, 5499, listener);
		assertEquals(1, center.exchange(context));
		assertEquals("STATUS", center.sent.get(0).text);
		assertEquals("+15550100", center.sent.get(0).to);
		assertEquals(5499, center.sent.get(0).port);
		assertEquals("sent 0", events.remove(0));
		// two SMS waiting for their results at the same time are each confirmed
		sms.sendSms("+15550100", "PING".getBytes(), false, 0, listener);
		sms.sendSms("+15550100", "STATUS".getBytes(), true, 5499, listener);
		assertEquals(2, center.exchange(context));
		assertEquals("sent 0", events.remove(0));
		assertEquals("sent 0", events.remove(0));

		center.deliver(context, new SmsCenter.Sms("+15550100", "+15550001", "VVM:SYNC", 0));
		center.deliver(context, new SmsCenter.Sms("+15550200", "+15550001", "from the server number", 0));
		center.deliver(context, new SmsCenter.Sms("+15550300", "+15550001", "hello", 0));
		assertEquals("VVM:SYNC 0 VVM: +15550100", events.get(0));
		assertEquals("from the server number 0  +15550200", events.get(1));
		assertEquals(2, events.size());

		// once the listener stops, nothing more reaches it
		sms.stopListen();
		center.deliver(context, new SmsCenter.Sms("+15550100", "+15550001", "VVM:LATE", 0));
		assertEquals(2, events.size());
		sms.destroy();
	}
}
