package com.lanretec.framework.ui;

/**
 * A dialog that edits one input item. The entered value is stored in the item's value before the
 * result is reported.
 */
public abstract class DialogInput extends DialogBase
{
	private InputItemWrapper input;

	protected DialogInput(String title, InputItemWrapper _input, String positive, String negative, UIManager uiManager)
	{
		super(title, null, positive, negative, uiManager);
		input = _input;
	}

	public InputItemWrapper getInput()
	{
		return input;
	}
}
