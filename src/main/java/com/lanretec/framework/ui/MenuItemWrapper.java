/*
 * Plain data holder for one menu entry: an id, display text, an icon and a flags word, with
 * parentId starting as UNDEFINED_ID.
 */
package com.lanretec.framework.ui;

public class MenuItemWrapper 
{
    /**
     * Types and flags are single bits that can be ORed; e.g. MENU_ITEM_TYPE_SUBMENU |
     * MENU_ITEM_FLAG_CONTEXT is 32 + 4096 = 4128.
     */
    public static final int MENU_ITEM_TYPE_REGULAR = 1;
    public static final int MENU_ITEM_TYPE_BACK = 1 << 1;
    public static final int MENU_ITEM_TYPE_OK = 1 << 2;
    public static final int MENU_ITEM_TYPE_EXIT = 1 << 3;
    public static final int MENU_ITEM_TYPE_NEXT = 1 << 4;
    public static final int MENU_ITEM_TYPE_SUBMENU = 1 << 5;
    public static final int MENU_ITEM_TYPE_HELP = 1 << 6;
    public static final int MENU_ITEM_FLAG_CONTEXT = 1 << 12;
    public static final int MENU_ITEM_FLAG_HIDDEN = 1 << 13;

    public static final int UNDEFINED_ID = -1;
    public int id;
    public int parentId;
    public String text;
    public int flags;
    public String icon;

    public MenuItemWrapper(int _flags, int _id, String _text, String _icon)
    {
        flags = _flags;
        icon = _icon;
        text = _text;
        id = _id;
        parentId = UNDEFINED_ID;
    }
}
