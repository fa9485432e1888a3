/*
 * Plays the phone's SMS service for text SMS under Robolectric: SmsManager.divideMessage asks the
 * telephony service, which Robolectric does not have ("Sms is not supported"), so a text SMS is
 * never sent. Here it divides the text as GSM 7-bit SMS are divided (160 characters in one SMS,
 * 153 in each part of a longer one); the sending itself stays Robolectric's (ShadowSmsManager),
 * where SmsCenter takes it. Tests that send text SMS use @Config(shadows = ShadowTextSmsManager.class).
 */
package com.lanretec.stubs;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

@Implements(SmsManager.class)
public class ShadowTextSmsManager extends ShadowSmsManager {
	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<String>();
		int size = text.length() <= 160 ? 160 : 153;
		for (int i = 0; i < text.length() || i == 0; i += size)
			parts.add(text.substring(i, Math.min(text.length(), i + size)));
		return parts;
	}
}
