package com.lanretec.framework.ui;

/**
 * A control that shows a list of input items and lets the user edit them one by one.
 */
public abstract class ControlValues extends ControlBase
{
	private InputItemWrapper[] items;

	public ControlValues(String _title, ValuesListener _listener, UIManager _uiManager)
	{
		super(_listener, _uiManager);
		setTitle(_title);
	}

	public void setValues(InputItemWrapper[] _items)
	{
		items = _items;
	}

	public InputItemWrapper[] getItems()
	{
		return items;
	}

	/**
	 * @return The first visible position and the selection, for restoreState
	 */
	public Object storeState()
	{
		return new int[] {getFirstVisible(), getSelection()};
	}

	/**
	 * Sets the items, then the first visible position and the selection stored by storeState.
	 */
	public void restoreState(Object state, InputItemWrapper[] _items)
	{
		int[] positions = (int[])state;
		setValues(_items);
		setFirstVisible(positions[0]);
		if (positions[1] != -1)
			setSelection(positions[1]);
	}

	/**
	 * Opens the editor of the given item.
	 */
	public abstract void editItem(InputItemWrapper item);

	/**
	 * Shows the item's changed value.
	 */
	public abstract void updateItem(InputItemWrapper item);

	protected abstract int getFirstVisible();

	protected abstract int getSelection();

	protected abstract void setFirstVisible(int pos);

	protected abstract void setSelection(int pos);

	public interface ValuesListener extends ControlListener
	{
		/**
		 * Is called when the user has changed (or, for items without an editor, picked) an item.
		 * @return false to refuse the change
		 */
		boolean onValueChanged(InputItemWrapper item);
	}
}
