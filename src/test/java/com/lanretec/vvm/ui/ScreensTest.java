package com.lanretec.vvm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.ControlList;
import com.lanretec.framework.ui.ControlValues;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorage;
import com.lanretec.vvm.engine.VVMStorageFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Calendar;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Each screen opens through AppBase.setView on the running VVMApp and shows its items.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Driver user = new Driver();

	/** The app starts activated, with the main menu as its first screen. */
	@Before
	public void startApp() throws Exception {
		user.start();
		VVMStorageFactory.createStorage("INBOX").deleteAllEntries();
	}

	@After
	public void endApp() {
		user.end();
	}

	private ViewBase open(int id, Object params) {
		user.app.setView(id, params);
		ShadowLooper.idleMainLooper();
		ViewBase view = user.app.getCurrentView();
		assertEquals(id, view.getId());
		return view;
	}

	private static LayoutItem item(ViewBase view, String id) {
		LayoutItem item = ((ControlLayout) view.getControl()).getContainer().findItem(id);
		assertNotNull(id, item);
		return item;
	}

	/** A message left today, seconds after midnight. */
	private static VVMEntry addMessage(String name, String number, int second) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, second);
		VVMEntry entry = new VVMEntry();
		entry.setRefId(number);
		entry.setValue("DATE", today.getTimeInMillis());
		entry.setValue("FROM_DISPLAY_NAME", number);
		if (name != null)
			entry.setValue("CONTACT_NAME", name);
		entry.setValue("DURATION", 75);
		VVMStorageFactory.createStorage("INBOX").addNewEntry(entry);
		return entry;
	}

	@Test
	public void listScreensShowTheirRows() {
		// main menu: inbox, greetings, settings
		assertEquals(3, ((ControlList) open(1, null).getControl()).getCount());
		// settings of protocol 0: sounds, protocol settings, activation, preferences
		assertEquals(4, ((ControlList) open(4, null).getControl()).getCount());
		// preferences: roaming, deleted on server, playback, audio routing
		assertEquals(4, ((ControlValues) open(7, null).getControl()).getItems().length);
		// the notification sounds the string table counts
		assertEquals(7, ((ControlList) open(5, null).getControl()).getCount());
		// client lock: on/off, period, PIN
		assertEquals(3, ((ControlValues) open(11, null).getControl()).getItems().length);
		// transcription: language, crude language, guessing word
		assertEquals(3, ((ControlValues) open(13, null).getControl()).getItems().length);
		// help and about show their texts under the text's first line as title
		assertEquals("Main", open(10, "TXT_HELP_MAIN").getControl().getTitle());
		assertEquals("About", open(14, null).getControl().getTitle());
	}

	@Test
	public void messageListShowsTwoMessagesUnderTheirDateHeader() {
		addMessage("Alice", "+15550001", 1);
		addMessage(null, "+15550002", 2);

		ViewBase view = open(2, Boolean.FALSE);
		LayoutItem.ListModel rows = ((LayoutListItem) item(view, "entries")).getModel();
		assertEquals(3, rows.getElementCount());
		assertEquals("Today", rows.getElementAt(0).texts[6]);
		StringBuffer names = new StringBuffer();
		for (int i = 1; i < 3; i++) {
			LayoutItem.ListElement row = rows.getElementAt(i);
			names.append(row.texts[0]).append(row.texts[1]).append('|');
			assertEquals("voicemail_unread", row.images[3]);
		}
		assertTrue(names.toString(), names.indexOf("Alice") >= 0 && names.indexOf("+15550002") >= 0);
	}

	@Test
	public void greetingsScreenShowsTheProtocolSlots() {
		VVMSettings.set("VVM_GREETING_INITIAL_SYNC", 1);
		VVMSettings.saveSettings();
		ViewBase view = open(3, new VVMApp.GreetingsViewParams());
		// protocol 0 offers the normal and the voice signature greeting
		assertEquals(2, ((LayoutListItem) item(view, "entries")).getModel().getElementCount());
	}

	@Test
	public void lockScreenAsksForThePin() {
		ViewBase view = open(12, Boolean.FALSE);
		item(view, "unlock");
		((LockScreenView) view).onAction("unlock", 2);
		assertNotNull(user.app.getUIManager().getCurrentDialog());
	}

	@Test
	public void messageViewShowsTheMessageAndDeletesIt() {
		VVMEntry entry = addMessage("Alice", "+15550001", 1);
		open(2, Boolean.FALSE);
		new MessageHelper("INBOX").open(entry, null);
		ShadowLooper.idleMainLooper();
		ViewBase view = user.app.getCurrentView();
		assertEquals(8, view.getId());
		assertEquals("Alice", ((LayoutTextItem) item(view, "contact_title")).getText());
		assertEquals("Voice message, 1:15", ((LayoutTextItem) item(view, "info")).getText());

		((MessageView) view).onAction("delete", 2);
		user.app.getUIManager().getCurrentDialog().dismiss(0);
		ShadowLooper.idleMainLooper();
		VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
		assertTrue((inbox.getEntry(entry.getId()).getFlags() & 0x200) != 0);
		assertEquals(2, user.app.getCurrentView().getId());
	}

	@Test
	public void messageViewPagesAndZoomsAFax() throws Exception {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		ImageOutputStream out = ImageIO.createImageOutputStream(tiff);
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
		for (int i = 0; i < 2; i++)
			writer.writeToSequence(new IIOImage(new BufferedImage(64, 32, BufferedImage.TYPE_BYTE_BINARY), null, null), null);
		writer.endWriteSequence();
		out.close();
		VVMEntry fax = addMessage(null, "+15550003", 1);
		fax.setEntryType(1);
		fax.setValue("FAX_PAGES_NO", 2);
		VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
		OutputStream attachment = inbox.createEntryAttahment(fax);
		attachment.write(tiff.toByteArray());
		attachment.close();

		new MessageHelper("INBOX").open(fax, null);
		ShadowLooper.idleMainLooper();
		ViewBase view = user.app.getCurrentView();
		assertEquals("Fax message, 2 p.", ((LayoutTextItem) item(view, "info")).getText());
		assertEquals("1 of 2 - 100%", ((LayoutTextItem) item(view, "page_state")).getText());
		// a fax is read once shown
		assertEquals(1, inbox.getEntry(fax.getId()).getFlags() & 1);
		((MessageView) view).onAction("next_page", 2);
		((MessageView) view).onAction("zoom_in", 2);
		assertEquals("2 of 2 - 200%", ((LayoutTextItem) item(view, "page_state")).getText());
	}
}
