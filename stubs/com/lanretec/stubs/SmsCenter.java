/*
 * Stands in for the mobile network's SMS service under Robolectric, between the app and the
 * servers' SMS numbers. exchange() takes the SMS the app sent through SmsManager (Robolectric's
 * ShadowSmsManager keeps it), confirms the sending to the app as the radio does, hands each SMS
 * to the server registered for its number and delivers the answers. deliver() brings an SMS to the
 * app the way Android does, as the broadcast OSSMSServices receives: a text SMS as SMS_RECEIVED, an
 * SMS to a port as DATA_SMS_RECEIVED with the data sms://localhost:PORT, each with its PDUs.
 * Text SMS need ShadowTextSmsManager to be sent under Robolectric.
 */
package com.lanretec.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.internal.telephony.SmsMessageBase;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmsCenter {
	/** Characters of GSM 7-bit text in one PDU (without a concatenation header). */
	private static final int PDU_TEXT = 153;

	public static final class Sms {
		public final String from;
		public final String to;
		public final String text;
		/** The destination port of a data SMS, 0 for a text SMS. */
		public final int port;

		public Sms(String from, String to, String text, int port) {
			this.from = from;
			this.to = to;
			this.text = text;
			this.port = port;
		}
	}

	public interface Server {
		/** The answer to an SMS sent to this server's number, or null. */
		Sms answerSms(Sms sms);
	}

	/** Every SMS the app has sent, in order. */
	public final List<Sms> sent = new CopyOnWriteArrayList<Sms>();

	private final String deviceNumber;
	private final Map<String, Server> servers = new ConcurrentHashMap<String, Server>();

	public SmsCenter(String deviceNumber) {
		this.deviceNumber = deviceNumber;
	}

	public void register(String number, Server server) {
		servers.put(number, server);
	}

	/** Passes on what the app has sent since the last call (SmsManager keeps the last SMS of each kind); returns how many. */
	public int exchange(Context context) {
		ShadowSmsManager shadow = Shadows.shadowOf(SmsManager.getDefault());
		List<Sms> out = new ArrayList<Sms>();
		List<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		ShadowSmsManager.TextMultipartParams multipart = shadow.getLastSentMultipartTextMessageParams();
		if (multipart != null) {
			out.add(new Sms(deviceNumber, multipart.getDestinationAddress(), String.join("", multipart.getParts()), 0));
			if (multipart.getSentIntents() != null)
				sentIntents.addAll(multipart.getSentIntents());
			shadow.clearLastSentMultipartTextMessageParams();
		}
		ShadowSmsManager.TextSmsParams text = shadow.getLastSentTextMessageParams();
		if (text != null) {
			out.add(new Sms(deviceNumber, text.getDestinationAddress(), text.getText(), 0));
			sentIntents.add(text.getSentIntent());
			shadow.clearLastSentTextMessageParams();
		}
		ShadowSmsManager.DataMessageParams data = shadow.getLastSentDataMessageParams();
		if (data != null) {
			out.add(new Sms(deviceNumber, data.getDestinationAddress(), new String(data.getData()), data.getDestinationPort()));
			sentIntents.add(data.getSentIntent());
			shadow.clearLastSentDataMessageParams();
		}
		// one result at a time, as the radio sends them
		for (PendingIntent pi : sentIntents) {
			if (pi != null)
				context.sendOrderedBroadcast(Shadows.shadowOf(pi).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
			idle();
		}
		idle();
		for (Sms sms : out) {
			sent.add(sms);
			Server server = servers.get(sms.to);
			Sms answer = server == null ? null : server.answerSms(sms);
			if (answer != null)
				deliver(context, answer);
		}
		return out.size();
	}

	/** Delivers an incoming SMS to the app. */
	public void deliver(Context context, Sms sms) {
		List<byte[]> pdus = new ArrayList<byte[]>();
		for (int i = 0; i < sms.text.length(); i += PDU_TEXT) {
			SmsMessageBase.SubmitPduBase pdu = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, sms.from,
					sms.text.substring(i, Math.min(sms.text.length(), i + PDU_TEXT)), System.currentTimeMillis());
			// the PDU starts with the service centre address: none here
			byte[] bytes = new byte[pdu.encodedMessage.length + 1];
			System.arraycopy(pdu.encodedMessage, 0, bytes, 1, pdu.encodedMessage.length);
			pdus.add(bytes);
		}
		Intent intent = sms.port > 0
				? new Intent("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:" + sms.port))
				: new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", pdus.toArray(new byte[0][]));
		intent.putExtra("format", "3gpp");
		if (sms.port > 0) {
			// Robolectric registers the manifest's receivers by their actions alone, so an intent with
			// data matches none of them: it goes to each receiver the package manager resolves for it
			for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0))
				context.sendOrderedBroadcast(new Intent(intent).setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name), null);
		} else {
			context.sendOrderedBroadcast(intent, null);
		}
		idle();
	}

	private static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
