package com.lanretec.framework.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.vvm.ui.MainView;
import com.lanretec.vvm.ui.VVMApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// the manifest's Application starts the engine; a view needs only the app it registers with
@Config(application = android.app.Application.class)
public class ViewBaseTest {
	static boolean hidden(MenuItemWrapper item) {
		return (item.flags & MenuItemWrapper.MENU_ITEM_FLAG_HIDDEN) != 0;
	}

	@Test
	public void contextItemsShowOnlyWithAContext() {
		OSContext.setContext(RuntimeEnvironment.getApplication());
		new VVMApp(null);
		MainView view = new MainView();
		// "open" is a context item: hidden in the options menu, shown for a selected entry
		MenuItemWrapper[] menu = view.getMenu(null);
		assertEquals(4, menu.length);
		assertTrue(hidden(menu[0]));
		assertFalse(hidden(menu[1]) || hidden(menu[2]) || hidden(menu[3]));
		menu = view.getMenu(new Object());
		assertFalse(hidden(menu[0]) || hidden(menu[1]) || hidden(menu[2]) || hidden(menu[3]));
	}
}
