package com.lanretec.framework.ui;

/**
 * A dialog with a title, a text, an icon and up to two buttons. Result 0 stands for the positive
 * button and 1 for the negative one (and for cancelling). The UIManager keeps one dialog current:
 * showing another first asks the current one to skip.
 */
public abstract class DialogBase
{
	/**
	 * Receives the result of a dialog.
	 */
	public static abstract class DialogListener
	{
		/**
		 * @param result 0 for the positive button, 1 for the negative one
		 * @param userData The data set with setUserData
		 * @return true to close the dialog, false to keep it shown
		 */
		public abstract boolean onResult(int result, Object userData);

		/**
		 * @return Whether the dialog may be closed without a result, to make room for another
		 */
		public boolean canBeSkipped()
		{
			return true;
		}
	}

	private String title;
	private String text;
	private String icon;
	private String positive;
	private String negative;
	private Object userData;
	private DialogListener listener;
	private UIManager uiManager;

	protected DialogBase(String _title, String _text, String _positive, String _negative, UIManager _uiManager)
	{
		title = _title;
		text = _text;
		positive = _positive;
		negative = _negative;
		uiManager = _uiManager;
	}

	/**
	 * Shows the dialog unless the current dialog refuses to be skipped.
	 * @param l Listener of the result, or null
	 */
	public void show(DialogListener l)
	{
		listener = l;
		uiManager.showDialog(this);
	}

	/**
	 * Reports the result to the listener and closes the dialog unless the listener refuses.
	 * @return true if the dialog was closed
	 */
	public boolean dismiss(int result)
	{
		boolean ret = true;
		if (listener != null)
			ret = listener.onResult(result, userData);
		if (ret)
			uiManager.hideDialog(this);
		return ret;
	}

	/**
	 * Closes the dialog without a result, unless its listener says it cannot be skipped.
	 * @return true if the dialog was closed
	 */
	public boolean skip()
	{
		if (listener != null && !listener.canBeSkipped())
			return false;
		uiManager.hideDialog(this);
		return true;
	}

	protected abstract void onShow();

	protected abstract void onHide();

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String _title)
	{
		title = _title;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String _text)
	{
		text = _text;
	}

	public String getIcon()
	{
		return icon;
	}

	public void setIcon(String _icon)
	{
		icon = _icon;
	}

	public String getPositive()
	{
		return positive;
	}

	public void setPositive(String _positive)
	{
		positive = _positive;
	}

	public String getNegative()
	{
		return negative;
	}

	public void setNegative(String _negative)
	{
		negative = _negative;
	}

	public void setUserData(Object _userData)
	{
		userData = _userData;
	}

	public DialogListener getListener()
	{
		return listener;
	}

	public void setListener(DialogListener _listener)
	{
		listener = _listener;
	}

	protected UIManager getUIManager()
	{
		return uiManager;
	}
}
