package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlText;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.resource.ResourceBundle;

/**
 * This view is universal for messaging to display the help/info text
 */
public class HelpView extends ViewBase implements ControlText.TextListener {

	static final String LOG_TAG = "APP";

	// menu id
	private static final int MENU_BACK = 0; // onMenu should react on this
	// menu items' array
	private MenuItemWrapper[] menu;

	// controls
	private ControlText controlText;

	/**
	 * HelpView constructor
	 */
	public HelpView() {
		// The back item is the only menu entry.
		menu = new MenuItemWrapper[]{
				new MenuItemWrapper(2, MENU_BACK, ResourceBundle.getString("TXT_CBABACK"), "ic_menu_back")
		};
	}

	@Override
	public ControlBase getControl() {
		return controlText;
	}

	/**
	 * Creates the text control and shows the resource text whose key is given in context
	 */
	public void onActivate(Object context) {
		// creating controls
		controlText = getUIManager().createConttrolText(this);
		// The context's string form is the resource key, so context must not be null.
		controlText.setContent(ResourceBundle.getString(context.toString()));
	}

	public void onDeactivate() {
		// getControl() returns null from here until the next onActivate.
		controlText = null;
	}

	public void onLink(String linkData) {
		// Do nothing.
	}

	public MenuItemWrapper[] getMenu(Object context) {
		return menu;
	}

	public void onMenuOpened() {
	}

	public void onMenuClosed() {
	}

	public void onMenu(int menuId, Object context) {
			switch (menuId) {
			case MENU_BACK:
				TheApp.getAppBase().setPreviousView();
				break;
			}
	}

	public boolean onKey(int keyEvent, int keyCode) {
		// Returning false leaves key and touch events to the default handling.
		return false;
	}

	public boolean onTouch(int touchEvent, int x, int y) {
		return false;
	}
	@Override
	public int getId() {
		return UIDefines.VIEW_ID_HELP;
	}

}
