package com.lanretec.vvm.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.lanretec.engine.TheEngine;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.stubs.StartApp;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorageFactory;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app as the host does, activated, and works its screens as a user does: the rows of the
 * native lists, touches on the framework's layout items, the options menu, the dialogs' buttons and
 * the back key. Ends the process again, since app statics and settings outlive a test.
 */
class AppUser {
	ActivityController<? extends Activity> activity;
	VVMApp app;

	AppUser start() throws Exception {
		VVMSettings.set("PROTO_STATE", 2, VVMSettings.get("VVM_PROTOCOL", 0));
		VVMSettings.saveSettings();
		activity = StartApp.start();
		app = (VVMApp) AppBase.getApp();
		return this;
	}

	void end() {
		if (activity != null)
			activity.pause().stop().destroy();
		TheEngine.getProcBase().onDestroy();
		VVMStorageFactory.createStorage("INBOX").deleteAllEntries();
		VVMSettings.set("PROTO_STATE", 0, VVMSettings.get("VVM_PROTOCOL", 0));
		VVMSettings.saveSettings();
	}

	/** Runs the main looper until the condition holds (at most 30 s), the engine working meanwhile. */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	ViewBase view() {
		ShadowLooper.idleMainLooper();
		return app.getCurrentView();
	}

	int viewId() {
		return view() == null ? 0 : view().getId();
	}

	/** An item of the framework's layouts on screen. */
	LayoutItem item(String id) {
		ShadowLooper.idleMainLooper();
		LayoutItem item = MainControl.getInstance().mainContainer().findItem(id);
		assertNotNull(id, item);
		return item;
	}

	/** The texts shown in a layout item, space-separated. */
	static String shown(LayoutItem item) {
		StringBuilder texts = new StringBuilder();
		collect(item.getItem(), texts);
		return texts.toString();
	}

	private static void collect(MainControl.Item item, StringBuilder texts) {
		if (!item.getVisible())
			return;
		String text = item instanceof MainControl.ItemText ? ((MainControl.ItemText) item).getText() : null;
		if (text != null && text.length() > 0)
			texts.append(texts.length() > 0 ? " " : "").append(text);
		for (int i = 0; item instanceof MainControl.ItemContainer && i < ((MainControl.ItemContainer) item).itemCount(); i++)
			collect(((MainControl.ItemContainer) item).itemAt(i), texts);
	}

	/** A finger pressed and lifted at x, y of the screen; a button's action follows 100 ms later. */
	void touch(int x, int y) throws InterruptedException {
		MainControl.getInstance().onTouch(0, x, y);
		MainControl.getInstance().onTouch(2, x, y);
		for (int i = 0; i < 6; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(40);
		}
		ShadowLooper.idleMainLooper();
	}

	void tap(LayoutItem item) throws InterruptedException {
		assertTrue(item.getVisible());
		touch(item.getAbsoluteX() + item.getWidth() / 2, item.getAbsoluteY() + item.getHeight() / 2);
	}

	/** Taps a row of a layout list, at its middle or at its right end (its button). */
	void tapRow(LayoutListItem list, int index, boolean atEnd) throws InterruptedException {
		MainControl.Rect r = list.getElementRect(index);
		touch(list.getAbsoluteX() + (atEnd ? r.right - 15 : r.left + 20), list.getAbsoluteY() + (r.top + r.bottom) / 2);
	}

	/** Clicks the row of the native list that shows the text. */
	void clickRow(String text) {
		ListView list = find(activity.get().getWindow().getDecorView(), ListView.class);
		assertNotNull(list);
		shadowOf(list).populateItems();
		shadowOf(list).clickFirstItemContainingText(text);
		ShadowLooper.idleMainLooper();
	}

	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown())
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Opens the options menu and selects the command with this text. */
	void menu(String text) {
		RoboMenu menu = new RoboMenu(activity.get());
		assertTrue(activity.get().onPrepareOptionsMenu(menu));
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(text)) {
				activity.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no command " + text);
	}

	void back() {
		// a key pressed after the screen was shown (lists ignore the older ones)
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		long now = SystemClock.uptimeMillis();
		activity.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		activity.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		ShadowLooper.idleMainLooper();
	}

	/** The dialog on screen: its message, then the positive (yes) or negative button pressed. */
	static String answer(boolean yes) {
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog != null && dialog.isShowing());
		CharSequence message = shadowOf(dialog).getMessage();
		dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		return message == null ? null : message.toString();
	}

	/** The entries of the choice dialog on screen, '|'-separated. */
	static String choices() {
		ShadowLooper.idleMainLooper();
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		StringBuilder choices = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			choices.append(i > 0 ? "|" : "").append(list.getAdapter().getItem(i));
		return choices.toString();
	}

	/** Picks an entry of the choice dialog on screen and confirms it. */
	static void choose(String text) {
		ShadowLooper.idleMainLooper();
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				answer(true);
				return;
			}
		throw new AssertionError("no choice " + text);
	}

	/** A voice message in the inbox, left the given number of days before now. */
	static VVMEntry message(String number, int daysAgo, String text) {
		VVMEntry entry = new VVMEntry();
		entry.setRefId(number != null ? number : "private" + daysAgo);
		entry.setValue("DATE", System.currentTimeMillis() - daysAgo * 86400000L - 60000L);
		if (number != null)
			entry.setValue("FROM_DISPLAY_NAME", number);
		entry.setValue("DURATION", 12);
		if (text != null)
			entry.setValue("TEXT", text);
		VVMStorageFactory.createStorage("INBOX").addNewEntry(entry);
		return entry;
	}
}
