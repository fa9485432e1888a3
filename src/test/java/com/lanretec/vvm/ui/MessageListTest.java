package com.lanretec.vvm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.stubs.WebServer;
import com.lanretec.vvm.engine.EngineRun;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorage;
import com.lanretec.vvm.engine.VVMStorageFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main menu and the message list, worked as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
	private Driver user = new Driver();
	private WebServer server = new WebServer();

	@After
	public void tearDown() {
		VVMSettings.set("VVM_MAIN_VIEW_LAYOUT", "igs");
		VVMSettings.set("VVM_USE_TRASH", 0);
		VVMSettings.set("VVM_GREETING_NO_SYNC", 0);
		VVMSettings.set("PROTO_ACTIVE", 1, 0);
		VVMSettings.set("PROTO_USERNAME", "", 0);
		user.end();
		server.stop();
	}

	/** The rows of the list: a header's date, or a message's sender. */
	static String rows(LayoutListItem list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getModel().getElementCount(); i++) {
			LayoutItem.ListElement row = list.getModel().getElementAt(i);
			rows.append(row.texts[6] != null ? "[" + row.texts[6] + "]" : row.texts[0] + row.texts[1]).append(' ');
		}
		return rows.toString().trim();
	}

	@Test
	public void mainMenuItemsLeadToTheirScreens() throws Exception {
		VVMSettings.set("VVM_MAIN_VIEW_LAYOUT", "itgsr");
		VVMSettings.set("VVM_USE_TRASH", 1);
		user.start();
		assertEquals(1, user.viewId());
		String[] rows = {"Inbox", "Trash", "Greetings", "Settings", "Preferences"};
		int[] views = {2, 2, 3, 4, 7};
		for (int i = 0; i < rows.length; i++) {
			user.clickRow(rows[i]);
			assertEquals(rows[i], views[i], user.viewId());
			user.back();
			assertEquals(1, user.viewId());
		}
		user.menu("Help");
		assertEquals(10, user.viewId());
		user.back();
		user.menu("About");
		assertEquals(14, user.viewId());
		user.back();
		user.menu("Exit");
		assertNull(user.view());
		assertTrue(user.activity.get().isFinishing());
	}

	@Test
	public void mainMenuFollowsItsLayoutAndGreetingsWantAnActiveService() throws Exception {
		// trash asked for but not in use gives no row; a repeated letter repeats its row
		VVMSettings.set("VVM_MAIN_VIEW_LAYOUT", "itgsri");
		VVMSettings.set("PROTO_ACTIVE", 0, 0);
		user.start();
		assertEquals(5, user.rowCount());
		// a deactivated service offers activation instead of the greetings
		user.clickRow("Greetings");
		assertTrue(Driver.answer(false).startsWith("Your Northwind Visual Voicemail"));
		assertEquals(1, user.viewId());
		// unless greetings may open without a sync
		VVMSettings.set("VVM_GREETING_NO_SYNC", 1);
		user.clickRow("Greetings");
		Driver.answer(false);
		assertEquals(3, user.viewId());
	}

	@Test
	public void refreshSyncsTheInboxThroughTheEngine() throws Exception {
		EngineRun.webMailbox(server);
		server.leaveMessage("5551234", "5559876", "audio/wav", 7, new byte[]{1, 2, 3});
		user.start();
		user.clickRow("Inbox");
		final LayoutListItem list = (LayoutListItem) user.item("entries");
		// the engine's own first sync brings the server's message
		Driver.waitFor(() -> list.getModel().getElementCount() == 2 && !user.app.isEngineBusy());
		assertEquals("[Today] 5559876", rows(list));

		server.leaveMessage("5551234", "5554321", "audio/wav", 3, new byte[]{4, 5});
		user.tap(user.item("refresh_but"));
		// the refresh animation runs until the engine is idle again
		Driver.waitFor(() -> list.getModel().getElementCount() == 3 && !user.item("refresh_animation").getVisible());
		assertTrue(rows(list), rows(list).matches("\\[Today\\] (5554321 5559876|5559876 5554321)"));
	}

	@Test
	public void tabsHeadersAndSearchChooseTheRowsShown() throws Exception {
		VVMEntry saved = Driver.inboxMessage("5550001", 0, null);
		saved.setFlags(0x80);
		VVMStorageFactory.createStorage("INBOX").updateEntry(saved);
		Driver.inboxMessage("5550002", 0, null);
		Driver.inboxMessage("5550003", 3, "Call me about dinner");
		Driver.inboxMessage("5550004", 30, null);
		user.start();
		user.clickRow("Inbox");
		LayoutListItem list = (LayoutListItem) user.item("entries");
		assertEquals("[Today] 5550002 [Last 7 days] 5550003 [Older] 5550004", rows(list));
		// a message's transcription stands in for its length
		assertEquals("Call me about dinner", list.getModel().getElementAt(3).texts[4]);
		// a header folds its messages away and back
		user.tapRow(list, 2, false);
		assertEquals("[Today] 5550002 [Last 7 days] [Older] 5550004", rows(list));
		user.tapRow(list, 2, false);

		// the archive tab holds the saved message only
		user.tap(user.item("tab_button1"));
		assertEquals("[Today] 5550001", rows(list));
		user.tap(user.item("tab_button0"));
		assertEquals("[Today] 5550002 [Last 7 days] 5550003 [Older] 5550004", rows(list));

		// search by transcription, then by number over every tab, without headers; nothing found says so
		user.tap(user.item("search_but"));
		search("DINNER");
		assertEquals("5550003", rows(list));
		search("0001");
		assertEquals("5550001", rows(list));
		search("nobody");
		assertEquals("", rows(list));
		assertEquals("There are no messages", ((LayoutTextItem) user.item("search_text")).getText());
		user.tap(user.item("close_search"));
		assertEquals("[Today] 5550002 [Last 7 days] 5550003 [Older] 5550004", rows(list));
	}

	@Test
	public void editModeDeletesAndSavesTheCheckedMessages() throws Exception {
		VVMEntry b = Driver.inboxMessage("5550002", 0, null);
		VVMEntry c = Driver.inboxMessage("5550003", 3, null);
		VVMEntry d = Driver.inboxMessage("5550004", 30, null);
		user.start();
		user.clickRow("Inbox");
		LayoutListItem list = (LayoutListItem) user.item("entries");
		user.tap(user.item("edit_but"));
		assertTrue(user.item("edit_bar").getVisible());
		user.tapRow(list, 1, false);
		user.tapRow(list, 3, false);
		assertEquals("check_box_full", list.getModel().getElementAt(1).images[6]);
		assertEquals("check_box_full", list.getModel().getElementAt(3).images[6]);
		assertEquals("check_box_empty", list.getModel().getElementAt(5).images[6]);
		// a row tapped twice is unchecked again
		user.tapRow(list, 5, false);
		user.tapRow(list, 5, false);

		user.tap(user.item("delete_but"));
		assertEquals("Delete 2 message(s)?", Driver.answer(true));
		VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
		assertEquals(0x200, inbox.getEntry(b.getId()).getFlags() & 0x200);
		assertEquals(0x200, inbox.getEntry(c.getId()).getFlags() & 0x200);
		assertEquals(0, inbox.getEntry(d.getId()).getFlags() & 0x200);
		assertEquals("[Older] 5550004", rows(list));
		assertFalse(user.item("edit_bar").getVisible());

		user.tap(user.item("edit_but"));
		user.tapRow(list, 1, false);
		user.tap(user.item("save_but"));
		assertEquals(0x80, inbox.getEntry(d.getId()).getFlags() & 0x80);
		assertEquals("", rows(list));
		user.tap(user.item("tab_button1"));
		assertEquals("[Older] 5550004", rows(list));
	}

	@Test
	public void helpOpensTheInfoPagesAndBackLeavesThem() throws Exception {
		user.start();
		user.clickRow("Inbox");
		user.menu("Help");
		assertEquals(16, user.viewId());
		user.tap(user.item("faqs"));
		WebView page = Driver.find(user.activity.get().getWindow().getDecorView(), WebView.class);
		assertEquals("file:///android_asset/faqs.html", shadowOf(page).getLastLoadedUrl());
		RuntimeEnvironment.getApplication().getAssets().open("faqs.html").close();
		assertFalse(user.item("buttons").getVisible());
		// Back returns to the buttons, then to the list; the toolbar's info button opens the screen too
		user.back();
		assertTrue(user.item("buttons").getVisible());
		assertNull(Driver.find(user.activity.get().getWindow().getDecorView(), WebView.class));
		user.back();
		assertEquals(2, user.viewId());
		user.tap(user.item("info_but"));
		assertEquals(16, user.viewId());
	}

	/** Taps the search field, types the text and presses the keyboard's search key. */
	private void search(String text) throws InterruptedException {
		EditText field = Driver.find(user.activity.get().getWindow().getDecorView(), EditText.class);
		if (field == null) {
			user.tap(user.item("search_field"));
			field = Driver.find(user.activity.get().getWindow().getDecorView(), EditText.class);
		}
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ShadowLooper.idleMainLooper();
	}
}
