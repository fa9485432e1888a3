package com.lanretec.vvm.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretec.app.TheApp;
import com.lanretec.engine.TheEngine;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.stubs.StartApp;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorageFactory;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plays the user of the running app: starts it as the host does, activated, runs its loopers, clicks
 * list rows and value rows, touches the framework's layout items, picks menu commands, answers dialogs
 * through their Android widgets and presses back. Ends the process again, since app statics and
 * settings outlive a test.
 */
class Driver {
	ActivityController<? extends Activity> activity;
	VVMApp app;

	/**
	 * Plays the host's media player: it takes any sound, of the given length, and what it was given to
	 * play is kept, in the order played.
	 */
	static List<byte[]> player(int millis) {
		final List<byte[]> played = new ArrayList<byte[]>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				Field path = DataSource.class.getDeclaredField("dataSource");
				path.setAccessible(true);
				played.add(Files.readAllBytes(new File((String) path.get(source)).toPath()));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return new ShadowMediaPlayer.MediaInfo(millis, 0);
		});
		return played;
	}

	/** Starts the app on the protocol, activated: the main menu is the first screen. Settings set before are saved. */
	VVMApp start(int protocol) throws Exception {
		VVMSettings.set("VVM_PROTOCOL", protocol);
		VVMSettings.set("PROTO_STATE", 2, protocol);
		VVMSettings.saveSettings();
		activity = StartApp.start();
		return app = (VVMApp) TheApp.getAppBase();
	}

	/** Starts the app on the protocol set, activated. */
	VVMApp start() throws Exception {
		return start(VVMSettings.get("VVM_PROTOCOL", 0));
	}

	/** The process ends; the messages and the settings, which outlive it in the sandbox, are a new install's again. */
	void end() {
		if (activity != null)
			activity.pause().stop().destroy();
		TheEngine.getProcBase().onDestroy();
		VVMStorageFactory.createStorage("INBOX").deleteAllEntries();
		VVMSettings.set("PROTO_STATE", 0, VVMSettings.get("VVM_PROTOCOL", 0));
		VVMSettings.set("VVM_PROTOCOL", 0);
		VVMSettings.saveSettings();
	}

	static String text(String key) {
		return ResourceBundle.getString(key);
	}

	/** Runs the main and the engine's loopers until they are all idle (at most 10 s). */
	static void pump() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000, idle = 0; idle < 5 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle++;
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (!shadowOf(looper).isIdle())
					idle = 0;
				shadowOf(looper).idle();
			}
		}
	}

	/** Runs the main looper until the condition holds (at most 30 s), the engine working meanwhile. */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	ViewBase view() throws InterruptedException {
		pump();
		return app.getCurrentView();
	}

	/** The current screen's id (0 for none) once the main looper is idle. */
	int viewId() {
		ShadowLooper.idleMainLooper();
		return app.getCurrentView() == null ? 0 : app.getCurrentView().getId();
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
		collectTexts(item.getItem(), " ", texts);
		return texts.toString();
	}

	/** The texts the framework's layout shows, '|'-separated. */
	static String layoutText() {
		StringBuilder texts = new StringBuilder();
		collectTexts(MainControl.getInstance().mainContainer(), "|", texts);
		return texts.toString();
	}

	private static void collectTexts(MainControl.Item item, String separator, StringBuilder texts) {
		if (!item.getVisible())
			return;
		String text = item instanceof MainControl.ItemText ? ((MainControl.ItemText) item).getText() : null;
		if (text != null && text.length() > 0)
			texts.append(texts.length() > 0 ? separator : "").append(text);
		for (int i = 0; item instanceof MainControl.ItemContainer && i < ((MainControl.ItemContainer) item).itemCount(); i++)
			collectTexts(((MainControl.ItemContainer) item).itemAt(i), separator, texts);
	}

	/** A finger pressed and lifted at x, y of the screen; a button's action follows 100 ms later. */
	void touch(int x, int y) throws InterruptedException {
		MainControl.getInstance().onTouch(MainControl.TOUCHEVENT_PRESS, x, y);
		MainControl.getInstance().onTouch(MainControl.TOUCHEVENT_RELEASE, x, y);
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

	/** Picks the command of the current screen's menu, as the options menu does. */
	void menu(int id) throws InterruptedException {
		ControlBase control = app.getCurrentView().getControl();
		MenuItemWrapper[] items = control.getMenu();
		boolean found = false;
		for (int i = 0; items != null && i < items.length; i++)
			found |= items[i].id == id && (items[i].flags & MenuItemWrapper.MENU_ITEM_FLAG_HIDDEN) == 0;
		assertTrue("command " + id, found);
		control.onMenu(id);
		pump();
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

	/** The shown dialog. */
	static AlertDialog dialog() throws InterruptedException {
		pump();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		assertTrue("no dialog", dialog.isShowing());
		return dialog;
	}

	static String message() throws InterruptedException {
		CharSequence message = shadowOf(dialog()).getMessage();
		return message == null ? null : message.toString();
	}

	/** Presses the dialog's positive or negative button. */
	static void press(boolean positive) throws InterruptedException {
		dialog().getButton(positive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		pump();
	}

	/** The dialog's message, then its positive (yes) or negative button pressed. */
	static String answer(boolean yes) throws InterruptedException {
		String message = message();
		press(yes);
		return message;
	}

	/** Types into the dialog's text field and presses OK. */
	static void type(String text) throws InterruptedException {
		EditText edit = find(dialog().getWindow().getDecorView(), EditText.class);
		assertNotNull("no text field", edit);
		edit.setText(text);
		press(true);
	}

	/** The entries of the dialog's list, '|'-separated. */
	static String choices() throws InterruptedException {
		ListView list = dialog().getListView();
		StringBuilder choices = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			choices.append(i > 0 ? "|" : "").append(list.getAdapter().getItem(i));
		return choices.toString();
	}

	/** Picks a row of the dialog's list; a dialog with buttons also needs OK. */
	static void choose(int index, boolean ok) throws InterruptedException {
		shadowOf(dialog()).clickOnItem(index);
		pump();
		if (ok)
			press(true);
	}

	/** Picks the entry of the dialog's list with this text and presses OK. */
	static void choose(String text) throws InterruptedException {
		int index = Arrays.asList(choices().split("\\|")).indexOf(text);
		assertTrue("no choice " + text, index >= 0);
		choose(index, true);
	}

	/** The screen's own list (the value screens' lists have an id). */
	ListView list() {
		ListView list = findShownList(activity.get().getWindow().getDecorView());
		assertNotNull("no list", list);
		return list;
	}

	private static ListView findShownList(View view) {
		if (view instanceof ListView && view.getId() == View.NO_ID && view.isShown())
			return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView l = findShownList(((ViewGroup) view).getChildAt(i));
			if (l != null)
				return l;
		}
		return null;
	}

	/** Clicks the row of the screen's list. */
	void clickRow(int position) throws InterruptedException {
		shadowOf(list()).performItemClick(position);
		pump();
	}

	/** Clicks the row of the screen's list that shows the text. */
	void clickRow(String text) {
		ListView list = list();
		shadowOf(list).populateItems();
		shadowOf(list).clickFirstItemContainingText(text);
		ShadowLooper.idleMainLooper();
	}

	/** The texts a row of the screen's list shows, '|'-separated. */
	String rowText(int position) {
		ListView list = list();
		StringBuilder texts = new StringBuilder();
		collectTexts(list.getAdapter().getView(position, null, list), texts);
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(texts.length() > 0 ? "|" : "").append(((TextView) view).getText());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	int rowCount() {
		return list().getAdapter().getCount();
	}

	private PreferenceScreen values() {
		return ((PreferenceActivity) activity.get()).getPreferenceScreen();
	}

	/** The position of the value row with this title. */
	private int valueRow(String title) {
		for (int i = 0; i < values().getPreferenceCount(); i++)
			if (title.equals(String.valueOf(values().getPreference(i).getTitle())))
				return i;
		throw new AssertionError("no value " + title);
	}

	/** Clicks the value row with this title, which opens its editor. */
	void clickValue(String title) throws InterruptedException {
		values().onItemClick(null, null, valueRow(title), 0);
		pump();
	}

	/** The summary the value row with this title shows; "on"/"off" for a switch. */
	String valueShown(String title) {
		Preference value = values().getPreference(valueRow(title));
		return value instanceof TwoStatePreference ? ((TwoStatePreference) value).isChecked() ? "on" : "off" : String.valueOf(value.getSummary());
	}

	/** The first shown view of the type under this one. */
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

	/** A voice message in the inbox, left the given number of days before now. */
	static VVMEntry inboxMessage(String number, int daysAgo, String text) {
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
