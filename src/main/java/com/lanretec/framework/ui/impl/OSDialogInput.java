package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.DialogInput;
import com.lanretec.framework.ui.InputItemWrapper;

/**
 * Shows the input item as an AlertDialog: a list to pick from for a choice item, otherwise a text
 * field. The positive button stores the entry in the item's value before dismiss(0).
 */
class OSDialogInput extends DialogInput
{
	AlertDialog dialog;
	EditText edit;
	private int selected;

	OSDialogInput(String title, InputItemWrapper input, String positive, String negative, OSUIManager uiManager)
	{
		super(title, input, positive, negative, uiManager);
	}

	protected void onShow()
	{
		onHide();
		Activity activity = ((OSUIManager)getUIManager()).getActivity();
		final InputItemWrapper input = getInput();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getTitle());
		if ((input.type & InputItemWrapper.INPUT_TYPE_CHOICE) != 0)
		{
			edit = null;
			selected = input.getChoiceIndex();
			builder.setSingleChoiceItems(input.getChoiceTitles(), selected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which)
				{
					selected = which;
				}
			});
		}
		else
		{
			edit = new EditText(activity);
			boolean secret = (input.type & InputItemWrapper.INPUT_MODE_SECRET) != 0;
			if ((input.type & InputItemWrapper.INPUT_TYPE_NUMBER) != 0)
				edit.setInputType(InputType.TYPE_CLASS_NUMBER | (secret ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0));
			else if ((input.type & InputItemWrapper.INPUT_TYPE_PHONE) != 0)
				edit.setInputType(InputType.TYPE_CLASS_PHONE);
			else
				edit.setInputType(InputType.TYPE_CLASS_TEXT | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
			if (input.value != null)
				edit.setText(input.value.toString());
			builder.setView(edit);
		}
		// Handlers are attached to the buttons after show, so the dialog closes only when
		// dismiss() agrees.
		if (getPositive() != null)
			builder.setPositiveButton(getPositive(), null);
		if (getNegative() != null)
			builder.setNegativeButton(getNegative(), null);
		dialog = builder.create();
		// Back cancels only when there is a negative button, and reports dismiss(1) like it.
		dialog.setCancelable(getNegative() != null);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d)
			{
				dismiss(1);
			}
		});
		dialog.setOwnerActivity(activity);
		dialog.show();
		if (UtilsOS.isRTL())
			UtilsOS.setRightAlignment((ViewGroup)dialog.getWindow().getDecorView());
		Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (button != null)
		{
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					if (edit != null)
						input.value = edit.getText().toString();
					else if (selected >= 0)
						input.value = input.choices[selected].value;
					if (dismiss(0))
						dialog.dismiss();
				}
			});
		}
		button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (button != null)
		{
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					if (dismiss(1))
						dialog.dismiss();
				}
			});
		}
	}

	protected void onHide()
	{
		if (dialog != null)
			dialog.dismiss();
	}
}
