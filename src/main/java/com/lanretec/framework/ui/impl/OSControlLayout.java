package com.lanretec.framework.ui.impl;

import android.view.ViewGroup;

import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.MainControl;

/**
 * Shows the control's layout (loaded by initControl) as the only item of the container it is
 * shown in.
 */
class OSControlLayout extends ControlLayout implements OSUIManager.OSShowable
{
	OSControlLayout(String title, String layout, LayoutListener listener, UIManager uiManager)
	{
		super(title, layout, listener, uiManager);
	}

	public void setTitle(String title)
	{
		super.setTitle(title);
		((OSUIManager)getUIManager()).setTitle(title);
	}

	public void onShow(LayoutContainerItem parentItem, ViewGroup rootView)
	{
		((OSUIManager)getUIManager()).setTitle(getTitle());
		MainControl.Item linkedItem = getContainer().getItem();
		// Attached only when not already under this parent; the parent's other items are removed.
		if (linkedItem.parent() != parentItem.getItem())
		{
			MainControl.ItemContainer parent = parentItem.getContainer();
			parent.clearItems();
			parent.appendItem(linkedItem, parent.newHorizLayout(5), parent.newVertLayout(5), 1000, 1000, null, 2);
			if (parent.getWidth() != 0 && parent.getHeight() != 0)
			{
				parent.layoutItems();
				parent.redraw();
			}
		}
	}

	public void onHide()
	{
		getContainer().removeFromParent();
	}

	/**
	 * The layout was reloaded while shown: the new one is shown in place of the old.
	 */
	protected void onLayoutUpdated()
	{
		getUIManager().setControl(this);
	}
}
