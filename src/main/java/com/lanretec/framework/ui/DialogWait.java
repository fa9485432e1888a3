package com.lanretec.framework.ui;

/**
 * A dialog shown while an operation runs; its title is the message.
 */
public abstract class DialogWait extends DialogBase
{
	protected DialogWait(String title, String positive, String negative, UIManager uiManager)
	{
		super(title, null, positive, negative, uiManager);
	}
}
