/*
 * Builds a control's item tree from a named layout and rebuilds it whenever the shared layout path
 * changes. initControl compares the stored path with MainControl's by reference, reparses the
 * layout through LayoutItem.createLayout, and attaches itemListener to the new container. That
 * listener forwards actions, keys and touches to the control's listener, which must be a
 * LayoutListener, and on size changes asks it to lay out again. initControl has to run before
 * painting or anything else that needs the layout's size.
 */
package com.lanretec.framework.ui;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.utils.XMLParser;

import java.io.IOException;

public abstract class ControlLayout extends ControlBase {

    /*
     * Constants
     */

    final static String LAYOUT_CONTROL_ID = "ControlLayout";

	/*
	 * Variables
	 */
	private LayoutContainerItem container;
	private String layout;
	private String[] currentLayoutPath;

	public ControlLayout(String _title, String _layout, LayoutListener _listener, UIManager _uiManager) {
		super(_listener, _uiManager);
		setTitle(_title);
		layout = _layout;
	}

	public LayoutContainerItem getContainer()
	{
		return this.container;
	}

	/**
	 * Prepare this control for paints and other actions that require
	 * the control to have layout size.
	 */
	public void initControl()
	{
		// The arrays are compared by reference, so a new path array reloads even with equal
		// contents, and a null path, as set by setLayout, always reloads.
		if (currentLayoutPath != MainControl.getInstance().getLayoutPath())
		{
			// Read from the old container before it is replaced, so onLayoutUpdated runs only when
			// an already attached layout is rebuilt.
			boolean hasParent = false;
			
			if (container != null)
				hasParent = container.hasParent();
			
			try
			{
				// Stored before parsing, so a failed parse is not retried until the path changes
				// or setLayout is called; container then keeps its previous value.
				currentLayoutPath = MainControl.getInstance().getLayoutPath();
				container = LayoutItem.createLayout(LAYOUT_CONTROL_ID, layout);
			}
			catch (XMLParser.XMLException e)
			{
				FactoryLogger.getLogger().write("Error parsing layout " + layout);
				e.printStackTrace();
			}
			catch (IOException e)
			{
				FactoryLogger.getLogger().write("Error opening layout file " + layout);
				e.printStackTrace();
			}
			if (container != null)
				container.setListener(itemListener);
			
			if (hasParent)
			{
				onLayoutUpdated();
			}
		}
	}

	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;

		// set current path to null to reload layout
		currentLayoutPath = null;
	}
	
	protected abstract void onLayoutUpdated();

	public interface LayoutListener extends ControlListener
	{
		int ACTION_PRESS = 0;
		int ACTION_DRAG_OR_REPEAT = 1;
		int ACTION_RELEASE = 2;
		int ACTION_CHANGED = 3;
		int ACTION_OK = 4;
		int ACTION_CONTEXT = 5;

		boolean onAction(String id, int action);
		void onLayout();
	}
	
	private LayoutItem.LayoutItemListener itemListener = new LayoutItem.LayoutItemListener() {

		public boolean onAction(String id, int action)
		{
			return ((LayoutListener)getListener()).onAction(id, action);
		}

		public void onSizeChanged()
		{
			// If the path changed before this resize arrived, the layout is rebuilt instead of
			// laid out.
			if (currentLayoutPath != MainControl.getInstance().getLayoutPath())
			{
				FactoryLogger.getLogger().write("Layout path changed but layout was switched too late (this is a bug)");
				initControl();
			}
			else
			{
				((LayoutListener)getListener()).onLayout();
				// After the listener's onLayout, a changed inner container gets the current size
				// applied again so it lays itself out anew.
				if (container.getContainer().getItemChanged())
				{
					container.getContainer().setSize(container.getWidth(), container.getHeight());
				}
			}
			super.onSizeChanged();
		}

		public boolean onKey(int event, int key)
		{
			return ControlLayout.this.getListener().onKey(event, key);
		}

		public boolean onTouch(int event, int x, int y)
		{
			return ControlLayout.this.getListener().onTouch(event, x, y);
		}
	};
}
