package com.lanretec.vvm.ui;

import static com.lanretec.vvm.ui.Driver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.vvm.engine.VVMSecureSettings;
import com.lanretec.vvm.engine.VVMSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start with the client lock on, the lock's settings, the tabs and exit. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
	private final Driver user = new Driver();

	@After
	public void tearDown() {
		user.end();
		VVMSettings.set("VVM_CLIENT_LOCK_ON", 0);
		VVMSettings.set("VVM_CLIENT_LOCK_AUTOLOCK", "0");
		VVMSettings.set("VVM_PREFERENCES_VIEW_LAYOUT", "rdpa");
		VVMSettings.set("VVM_GREETING_INITIAL_SYNC", 0);
		VVMSecureSettings.set("VVM_CLIENT_LOCK_PIN", "");
		VVMSettings.saveSettings();
	}

	/** Main menu, settings, preferences (whose layout has the lock's row), client lock. */
	private void openLockSettings() throws Exception {
		VVMSettings.set("VVM_PREFERENCES_VIEW_LAYOUT", "l");
		user.start(0);
		user.clickRow(2);
		user.clickRow(3);
		user.clickValue(text("TXT_CLIENT_LOCK"));
		assertEquals(11, user.view().getId());
	}

	@Test
	public void lockSetInPreferencesLocksTheNextStartUntilThePinIsGiven() throws Exception {
		openLockSettings();

		// the lock switched on asks for a new PIN twice
		user.clickValue(text("TXT_VVM_LOCKONOFF"));
		Driver.type("135790");
		Driver.type("135790");
		user.clickValue(text("TXT_VVM_LOCK_PERIOD"));
		Driver.choose(1, false);
		assertEquals(1, VVMSettings.get("VVM_CLIENT_LOCK_ON", 0));
		assertEquals("on", user.valueShown(text("TXT_VVM_LOCKONOFF")));
		assertEquals("135790", VVMSecureSettings.get("VVM_CLIENT_LOCK_PIN", ""));
		assertEquals(5, VVMSecureSettings.get("VVM_CLIENT_LOCK_AUTOLOCK", 0));
		assertEquals(text("TXT_VVM_LOCK_PERIOD2_TITLE"), user.valueShown(text("TXT_VVM_LOCK_PERIOD")));

		// the next start opens on the lock screen, which asks at once and has no menu
		user.end();
		user.start(0);
		assertEquals(12, user.view().getId());
		assertNull(user.app.getCurrentView().getControl().getMenu());
		assertEquals(text("TXT_UNLOCK_CODE_QUERY"), String.valueOf(shadowOf(Driver.dialog()).getTitle()));
		Driver.type("111111");
		assertEquals(text("TXT_VVM_LOCK_CONFIRM_ERROR"), Driver.answer(true));
		Driver.type("135790");
		assertEquals(1, user.view().getId());
		assertNotNull(user.app.getTabs());
	}

	@Test
	public void refusedLockPinsLeaveTheLockOff() throws Exception {
		openLockSettings();
		// too short, repeated characters, not confirmed: each is refused and the lock goes back off
		String[][] refused = {{"12345", null, "TXT_VVM_LOCK_PASSWORD_SHORT"}, {"135579", null, "TXT_VVM_LOCK_PASSWORD_REPEATS"},
				{"135790", "135791", "TXT_VVM_LOCK_CONFIRM_ERROR"}};
		for (String[] pin : refused) {
			user.clickValue(text("TXT_VVM_LOCKONOFF"));
			Driver.type(pin[0]);
			if (pin[1] != null)
				Driver.type(pin[1]);
			assertEquals(text(pin[2]), Driver.answer(true));
			assertEquals(0, VVMSettings.get("VVM_CLIENT_LOCK_ON", 1));
			assertEquals("off", user.valueShown(text("TXT_VVM_LOCKONOFF")));
		}
		// and so does a cancelled PIN
		user.clickValue(text("TXT_VVM_LOCKONOFF"));
		Driver.press(false);
		assertEquals(0, VVMSettings.get("VVM_CLIENT_LOCK_ON", 1));
		assertEquals("", VVMSecureSettings.get("VVM_CLIENT_LOCK_PIN", ""));
	}

	@Test
	public void wrongPinsOfferRetriesThenEndTheProcess() throws Exception {
		VVMSettings.set("VVM_CLIENT_LOCK_ON", 1);
		VVMSecureSettings.set("VVM_CLIENT_LOCK_PIN", "2468");
		VVMSettings.saveSettings();
		user.start(0);
		// three wrong PINs each offer another try
		for (int i = 0; i < 3; i++) {
			Driver.type("1357");
			assertEquals(text("TXT_VVM_LOCK_CONFIRM_ERROR"), Driver.answer(true));
		}
		// the fourth ends in the final error, whose OK leaves the app, still locked
		Driver.type("1357");
		assertEquals(text("TXT_UNLOCK_CODE_ERROR"), Driver.answer(true));
		assertTrue(user.activity.get().isFinishing());

		// declining a retry at the start leaves too
		user.end();
		user.start(0);
		Driver.type("1357");
		Driver.press(false);
		assertTrue(user.activity.get().isFinishing());
	}

	@Test
	public void tabsSwitchScreensAndExitEndsTheProcess() throws Exception {
		VVMSettings.set("VVM_GREETING_INITIAL_SYNC", 1);
		user.start(0);
		// the framework's tab bar below every screen: a finger on each tab opens its screen
		String[][] shown = {{"tab_msgs", "TXT_TAB_MSGS"}, {"tab_greetings", "TXT_GREETINGS"}, {"tab_settings", "TXT_SETTINGS"}, {"tab_about", "TXT_CMD_ABOUT"}};
		int[] screens = {2, 3, 4, 14};
		for (int i = 0; i < screens.length; i++) {
			LayoutListItem tabs = (LayoutListItem) user.app.getUIManager().findGlobalLayoutItem("app_tabs");
			assertEquals(shown.length, tabs.getModel().getElementCount());
			assertEquals(shown[i][0], tabs.getModel().getElementAt(i).images[0]);
			assertEquals(text(shown[i][1]), tabs.getModel().getElementAt(i).texts[0]);
			MainControl.Rect r = tabs.getElementRect(i);
			user.touch(tabs.getAbsoluteX() + r.getCenterX(), tabs.getAbsoluteY() + r.getCenterY());
			assertEquals(screens[i], user.view().getId());
		}
		// the about tab has no back
		assertTrue((user.app.getCurrentView().getControl().getMenu()[0].flags & MenuItemWrapper.MENU_ITEM_FLAG_HIDDEN) != 0);

		// exit from the main menu, the first screen, ends the process
		user.end();
		user.start(0);
		user.menu(3);
		assertTrue(user.activity.get().isFinishing());
	}
}
