package com.lanretec.framework.ui;

/**
 * A dialog with a progress bar and the texts of the current and the total amount.
 */
public abstract class DialogProgress extends DialogBase
{
	protected DialogProgress(String title, String icon, String positive, String negative, UIManager uiManager)
	{
		super(title, null, positive, negative, uiManager);
		setIcon(icon);
	}

	public abstract void setProgress(int current, int total, String currentTitle, String totalTitle);
}
