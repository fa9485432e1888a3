package com.lanretec.vvm.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretec.app.TheApp;
import com.lanretec.engine.TheEngine;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.stubs.StartApp;
import com.lanretec.vvm.engine.VVMSettings;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the user of the running app: starts it as the host does, runs its loopers, clicks list rows and
 * value rows, picks menu commands and answers dialogs through their Android widgets.
 */
class Driver {
	ActivityController<? extends Activity> activity;
	VVMApp app;

	/**
	 * Plays the host's media player: it takes any sound, and what it was given to play is kept, in the
	 * order played.
	 */
	static List<byte[]> player() {
		final List<byte[]> played = new ArrayList<byte[]>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				Field path = DataSource.class.getDeclaredField("dataSource");
				path.setAccessible(true);
				played.add(Files.readAllBytes(new File((String) path.get(source)).toPath()));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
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

	/** The process ends; the settings, which outlive it in the sandbox, are a new install's again. */
	void end() {
		if (activity != null)
			activity.pause().stop().destroy();
		TheEngine.getProcBase().onDestroy();
		VVMSettings.set("PROTO_STATE", 0, VVMSettings.get("VVM_PROTOCOL", 0));
		VVMSettings.set("VVM_PROTOCOL", 0);
		VVMSettings.saveSettings();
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

	ViewBase view() throws InterruptedException {
		pump();
		return app.getCurrentView();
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

	/** Types into the dialog's text field and presses OK. */
	static void type(String text) throws InterruptedException {
		EditText edit = find(dialog().getWindow().getDecorView(), EditText.class);
		assertNotNull("no text field", edit);
		edit.setText(text);
		press(true);
	}

	/** Picks a row of the dialog's list; a dialog with buttons also needs OK. */
	static void choose(int index, boolean ok) throws InterruptedException {
		shadowOf(dialog()).clickOnItem(index);
		pump();
		if (ok)
			press(true);
	}

	/** Clicks the row of the screen's list. */
	void clickRow(int position) throws InterruptedException {
		ListView list = findShownList(activity.get().getWindow().getDecorView());
		assertNotNull("no list", list);
		shadowOf(list).performItemClick(position);
		pump();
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

	/** The texts a row of the screen's list shows, '|'-separated. */
	String rowText(int position) {
		ListView list = findShownList(activity.get().getWindow().getDecorView());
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

	/** The texts the framework's layout shows, '|'-separated. */
	static String layoutText() {
		StringBuilder texts = new StringBuilder();
		collectTexts(MainControl.getInstance().mainContainer(), texts);
		return texts.toString();
	}

	private static void collectTexts(MainControl.Item item, StringBuilder texts) {
		if (!item.getVisible())
			return;
		if (item instanceof MainControl.ItemText && ((MainControl.ItemText) item).getText() != null)
			texts.append(texts.length() > 0 ? "|" : "").append(((MainControl.ItemText) item).getText());
		for (int i = 0; item instanceof MainControl.ItemContainer && i < ((MainControl.ItemContainer) item).itemCount(); i++)
			collectTexts(((MainControl.ItemContainer) item).itemAt(i), texts);
	}

	int rowCount() {
		return findShownList(activity.get().getWindow().getDecorView()).getAdapter().getCount();
	}

	/** Clicks the value row with this title, which opens its editor. */
	void clickValue(String title) throws InterruptedException {
		PreferenceScreen screen = ((PreferenceActivity) activity.get()).getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			if (title.equals(String.valueOf(screen.getPreference(i).getTitle()))) {
				screen.onItemClick(null, null, i, 0);
				pump();
				return;
			}
		throw new AssertionError("no value " + title);
	}

	/** The summary the value row with this title shows; "on"/"off" for a switch. */
	String valueShown(String title) {
		PreferenceScreen screen = ((PreferenceActivity) activity.get()).getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			if (title.equals(String.valueOf(screen.getPreference(i).getTitle())))
				return screen.getPreference(i) instanceof TwoStatePreference ? ((TwoStatePreference) screen.getPreference(i)).isChecked() ? "on" : "off"
						: String.valueOf(screen.getPreference(i).getSummary());
		throw new AssertionError("no value " + title);
	}

	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T t = find(((ViewGroup) view).getChildAt(i), type);
			if (t != null)
				return t;
		}
		return null;
	}
}
