package com.lanretec.vvm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MessageHelperTest {
	private final Driver user = new Driver();
	private MessageHelper helper;

	/** The app starts activated, with the main menu as its first screen. */
	@Before
	public void startApp() throws Exception {
		user.start();
		helper = new MessageHelper("INBOX");
		helper.getStorage().deleteAllEntries();
	}

	@After
	public void endApp() {
		user.end();
	}

	private static VVMEntry entry(long date) {
		VVMEntry entry = new VVMEntry();
		entry.setValue("DATE", date);
		return entry;
	}

	@Test
	public void displayTextsFollowTheEntryAndTheStringTables() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long midnight = c.getTimeInMillis();
		long now = System.currentTimeMillis();
		assertEquals("Today", helper.getDisplayDate(entry(now), true, true));
		assertEquals("Yesterday", helper.getDisplayDate(entry(midnight - 1000), true, true));
		assertEquals("Last 7 days", helper.getDisplayDate(entry(midnight - 3 * 86400000L), true, true));
		assertEquals("Older", helper.getDisplayDate(entry(midnight - 30 * 86400000L), true, true));
		assertEquals("5 mins ago", helper.getDisplayDate(entry(now - 5 * 60000L - 1000), false, true));

		c.set(2014, Calendar.MARCH, 4, 21, 5);
		assertEquals("Mar 4, 9:05 PM", helper.getDisplayDate(entry(c.getTimeInMillis()), false, false));

		VVMEntry e = entry(now);
		assertEquals("Private Number", helper.getDisplayName(e));
		assertFalse(helper.canReply(e));
		e.setValue("FROM_DISPLAY_NAME", "+15550001");
		assertEquals("+15550001", helper.getDisplayName(e));
		assertTrue(helper.hasPhoneNumber(e));
		e.setValue("CONTACT_NAME", "Alice");
		assertEquals("Alice", helper.getDisplayName(e));

		e.setValue("DURATION", 65);
		assertEquals("Voice message, 1:05", helper.getDisplayInfo(e));
		e.setEntryType(1);
		e.setValue("FAX_PAGES_NO", 3);
		assertEquals("Fax message, 3 p.", helper.getDisplayInfo(e));
	}

	@Test
	public void flagChangesAndDeletesReachTheStorage() {
		VVMStorage inbox = helper.getStorage();
		VVMEntry e = entry(System.currentTimeMillis());
		e.setRefId("m1");
		inbox.addNewEntry(e);

		assertTrue(helper.isUnread(e));
		helper.entryListened(e);
		helper.entryRead(e);
		helper.setSaved(e, true);
		VVMEntry stored = inbox.getEntry(e.getId());
		assertFalse(helper.isUnread(stored));
		assertTrue(helper.isSaved(stored));
		assertEquals(1, stored.getValue("ENTRY_LISTEN_COUNT", 0));
		helper.setSaved(e, false);
		assertFalse(helper.isSaved(inbox.getEntry(e.getId())));

		// the first delete flags the message deleted, a second one removes it
		helper.delete(e, null);
		user.app.getUIManager().getCurrentDialog().dismiss(0);
		assertTrue((inbox.findEntry("m1").getFlags() & 0x200) != 0);
		helper.delete(inbox.findEntry("m1"), null);
		user.app.getUIManager().getCurrentDialog().dismiss(0);
		assertNull(inbox.findEntry("m1"));
	}
}
