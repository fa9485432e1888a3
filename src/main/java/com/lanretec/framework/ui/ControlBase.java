package com.lanretec.framework.ui;

abstract public class ControlBase {

    /*
     * Constants
     */

    protected static String LOG_TAG = "FW_UI";

    public static final int KEYCODE_LSK = -1;
	public static final int KEYCODE_RSK = -2;
	public static final int KEYCODE_UP = -3;
	public static final int KEYCODE_DOWN = -4;
	public static final int KEYCODE_OK = -5;
	public static final int KEYCODE_RIGHT = -6;
	public static final int KEYCODE_LEFT = -7;
	public static final int KEYCODE_SEND = -8;
	public static final int KEYCODE_CLEAR = -9;
	public static final int KEYCODE_VOLUME_UP = -10;
	public static final int KEYCODE_VOLUME_DOWN = -11;
	public static final int KEYCODE_SPEAKER = -12;
	public static final int KEYCODE_DELETE = -13;
    public static final int KEYCODE_SEARCH = -14;

	/*
	 * Keyboard management
	 */
	public static final int KEYEVENT_PRESS = 0;
	public static final int KEYEVENT_KEY = 1;
	public static final int KEYEVENT_RELEASE = 2;

	/*
	 * Touch events management
	 */
	public static final int TOUCHEVENT_CANCEL = -1;
	public static final int TOUCHEVENT_PRESS = 0;
	public static final int TOUCHEVENT_DRAG = 1;
	public static final int TOUCHEVENT_RELEASE = 2;
	public static final int TOUCHEVENT_CLICK = 3;
	public static final int TOUCHEVENT_UNCLICK = 4;
	public static final int TOUCHEVENT_THROW_RELEASE = 5;

    /*
     * Variables
     */

    private String title;
	private ControlListener listener;
	private Object lastContext;
	private UIManager uiManager;

    /*
     * Methods
     */

    public ControlBase(ControlListener _listener, UIManager _uiManager)
	{
		listener = _listener;
		uiManager = _uiManager;
	}

	public void setTitle(String _title)
	{
		title = _title;
	}

	public String getTitle()
	{
		return title;
	}

	public Object getCurrentContext()
	{
		return null;
	}

	/**
	 * Stores the context so that a later onMenu() reports the context the menu was built for, even
	 * if the selection has moved since.
	 */
	public MenuItemWrapper[] getMenu()
	{	
		lastContext = getCurrentContext();
		return getListener().getMenu(lastContext);
	}

	/**
	 * Goes through getMenu(), so it also updates the stored context.
	 */
	public MenuItemWrapper[] getFullMenu()
	{
		return getMenu();
	}
	
	public void onMenu(int id)
	{
		// The context is the one stored by the last getMenu() call, or null if there was none.
		getListener().onMenu(id, lastContext);
	}

	public void onMenuOpened()
	{
		getListener().onMenuOpened();
	}

	public void onMenuClosed()
	{
		getListener().onMenuClosed();
	}

	public void setListener(ControlListener _listener)
	{
		listener = _listener;
	}
	
	public ControlListener getListener()
	{
		return listener;
	}

    /**
     * Uses the passed context, not the stored one, and leaves the stored context as it is. A null
     * menu returns false.
     */
    protected boolean handleContextClick(Object lastContext) {
		MenuItemWrapper[] menu = getListener().getMenu(lastContext);

		if (menu != null) //a context menu-logic
		{
			for (int i = 0; i < menu.length; i++) {
				// The first item with bits 0x1000 and 4 set and bit 0x2000 clear is run directly,
				// without showing the menu.
				if ((menu[i].flags & 0x1000) > 0
						&& (menu[i].flags & 0x2000) == 0
						&& (menu[i].flags & 4) > 0) {
					// this is a context menu, invoke this immediately
					getListener().onMenu(menu[i].id, lastContext);
					return true;
				}
			}
		}

		return false;
    }

	protected UIManager getUIManager()
	{
		return uiManager;
	}

    public interface ControlListener {
		boolean onKey(int event, int key);
		boolean onTouch(int event, int x, int y);

        /**
		 * Is to be called when a menu command is selected
		 * @param cmd Id of the selected command
		 * @param context Context object (context menu owner)
		 */
		void onMenu(int cmd, Object context);

        /**
		 * Is to be called when the OPTIONS menu is opened
		 * (to be able to create a dynamic menu layout
		 * *before* the options menu is actually opened).
		 */
		void onMenuOpened();

        /**
		 * Is to be called when the OPTIONS menu is closed
		 * (to be able to clear menu layout if needed)
		 */
		void onMenuClosed();

        MenuItemWrapper[] getMenu(Object context);
	}
}
