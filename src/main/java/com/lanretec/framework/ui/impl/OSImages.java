package com.lanretec.framework.ui.impl;

import com.lanretec.framework.os.impl.UtilsOS;

/**
 * Finds drawables by name.
 */
public class OSImages
{
	/**
	 * Looks the name up in the app's drawables, then in the platform's (menu icons such as
	 * ic_menu_search), both by reflection on their R classes.
	 * @return The resource id, or -1 when there is none by that name
	 */
	public static int getIcon(String name)
	{
		int id = UtilsOS.getAndroidDrawableId(name);
		if (id == -1 && name != null)
		{
			try
			{
				id = android.R.drawable.class.getField(name).getInt(null);
			}
			catch (Exception e)
			{
				// not a platform drawable either
			}
		}
		return id;
	}

	private OSImages()
	{
	}
}
