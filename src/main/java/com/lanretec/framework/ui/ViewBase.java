package com.lanretec.framework.ui;

/**
 * Base class of the application's views. A view registers itself with the running application
 * when it is created, so AppBase can set it by its id.
 */
public abstract class ViewBase
{
	protected ViewBase()
	{
		AppBase.getApp().registerView(this);
	}

	public abstract int getId();

	/**
	 * @return The control shown while this view is current
	 */
	public abstract ControlBase getControl();

	public abstract void onActivate(Object params);

	public abstract void onDeactivate();

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	protected UIManager getUIManager()
	{
		return AppBase.getApp().getUIManager();
	}

	/**
	 * Dims (hides) or shows the menu item with the given id.
	 */
	protected void setMenuDimmed(MenuItemWrapper[] menu, int id, boolean dimmed)
	{
		for (int i = 0; i < menu.length; i++)
		{
			if (menu[i].id == id)
				setDimmed(menu[i], dimmed);
		}
	}

	/**
	 * Dims every item when dimmed is true. Otherwise the context items are shown only when there
	 * is a context, and the other items keep their state.
	 */
	protected void resetMenu(MenuItemWrapper[] menu, boolean dimmed, boolean context)
	{
		for (int i = 0; i < menu.length; i++)
		{
			if (dimmed || (menu[i].flags & MenuItemWrapper.MENU_ITEM_FLAG_CONTEXT) != 0)
				setDimmed(menu[i], dimmed || !context);
		}
	}

	private static void setDimmed(MenuItemWrapper item, boolean dimmed)
	{
		if (dimmed)
			item.flags |= MenuItemWrapper.MENU_ITEM_FLAG_HIDDEN;
		else
			item.flags &= ~MenuItemWrapper.MENU_ITEM_FLAG_HIDDEN;
	}
}
