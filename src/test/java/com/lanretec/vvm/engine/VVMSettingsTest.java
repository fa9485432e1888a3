package com.lanretec.vvm.engine;

import static org.junit.Assert.assertEquals;

import com.lanretec.framework.utils.PersistentSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VVMSettingsTest {
	@Test
	public void savedSettingsReadBackAfterReload() {
		VVMSettings.set("H3_TEXT", "one");
		VVMSettings.set("PROTO_H3_PORT", 5499, 7);
		VVMSettings.saveSettings();

		PersistentSettings stored = new PersistentSettings();
		stored.load("VVM_SETTINGS");
		assertEquals("one", stored.getValue("H3_TEXT", (String)null));
		assertEquals(5499, stored.getValue("OMTP_PROTO_H3_PORT", 0));

		// a second holder of the same settings saves meanwhile: neither loses the other's values
		stored.setValue("H3_OTHER", "two");
		stored.save();
		VVMSettings.set("H3_LATER", 3L);
		VVMSettings.saveSettings();
		VVMSettings.loadSettings();
		assertEquals("one", VVMSettings.get("H3_TEXT", ""));
		assertEquals("two", VVMSettings.get("H3_OTHER", ""));
		assertEquals(3L, VVMSettings.get("H3_LATER", 0L));
		assertEquals(5499, VVMSettings.get("PROTO_H3_PORT", 0, 7));
		assertEquals(0, VVMSettings.get("PROTO_H3_PORT", 0, 2));
	}
}
