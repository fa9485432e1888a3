package com.lanretec.vvm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanretec.framework.utils.ValuesCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VVMSecureSettingsTest {
	@Test
	public void secureValuesAreKeptEncryptedAndReadBackPlain() {
		VVMSecureSettings secure = new VVMSecureSettings();
		String[] values = { "1234", "", "a licence feed value longer than one block, \u00e9" };
		for (String value : values) {
			secure.internalSetValue("H3_SECRET", value);
			ValuesCollection kept = new ValuesCollection();
			kept.copy(secure);
			String stored = kept.getValue("H3_SECRET", (String)null);
			assertEquals(0, stored.length() % 32);
			assertFalse(value.length() > 0 && stored.contains(value));
			assertEquals(value, secure.internalGetValue("H3_SECRET").toString());
		}
	}
}
