/*
 * Presents a DialogBase as an Android AlertDialog. It uses an inflated custom layout when one
 * named dialog_alert exists, and the builder's standard title, message and buttons otherwise.
 * onShow dismisses any earlier dialog, builds and shows a new one, and wires the buttons through
 * setPositive and setNegative. Button clicks ask dismiss(0) or dismiss(1) before closing. The
 * title, text and button setters update whichever of the two forms is in use, while
 * setupCustomButtons and centerButton arrange the custom layout's buttons and spacers.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.DialogBase;

class OSDialogBase extends DialogBase
{
	/**
	 * Non-null only when the custom layout was inflated; the setters branch on it.
	 */
	private View customView;		
	private Button customBbuttonPositive,customButtonNegative;
	private TextView customTitleView, customMessageView;
	/**
	 * Created anew by each onShow; setPositive, setNegative and getButton expect it to exist.
	 */
	AlertDialog dialog;
	OSDialogBase(String title, String text, String positive,String negative, OSUIManager uiManager) 
	{
		super(title, text, positive,negative, uiManager);		
	}
	
	protected void onShow()
	{
		// Closes a dialog left from an earlier show before a new one replaces it.
		onHide();
		
		Activity activity=((OSUIManager)getUIManager()).getActivity();
		int rId=UtilsOS.getAndroidLayoutId("dialog_alert");
		if(rId!=-1)
		{
			customView = LayoutInflater.from(activity).inflate(rId,null);	
		}
		AlertDialog.Builder builder;
		
		// A missing style id (-1) falls back to the activity's own theme.
		int styleId=UtilsOS.getAndroidStyleId("Theme_Dialog_Custom");		
		if(styleId==-1)
			builder = new AlertDialog.Builder(activity);
		else
			builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, styleId));
		// Swallow the search key
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				// Only the first search key event is consumed; repeats fall through.
				return keyCode==KeyEvent.KEYCODE_SEARCH && event.getRepeatCount()==0;
			}
		});
		
		String title=getTitle();
		String text=getText();
		String icon=getIcon();
		String positive=getPositive();
		String negative=getNegative();
		if(customView==null)
		{
			// With no text, the title becomes the message and no separate title is set.
			if(text==null)
				builder.setMessage(title);
			else
			{
				builder.setTitle(title);
				builder.setMessage(text);
			}
			
			
			if(icon!=null)
			{
				int iconId=OSImages.getIcon(icon);
				if(iconId!=-1)
					builder.setIcon(iconId);
			}
			
		}
		dialog=builder.create();
		
		if(customView!=null)
		{
			dialog.setView(customView,0,0,0,0);
			customTitleView = (TextView) customView.findViewById(UtilsOS.getAndroidId("alertTitle"));	
			if(title==null  || title.length()<=0)
			{
				customTitleView.setVisibility(View.GONE);
			}
			else
				customTitleView.setText(title);
			customMessageView = (TextView) customView.findViewById(UtilsOS.getAndroidId("alertMessage"));
			if(text!=null)
			{
				customMessageView.setText(text);
			}
			setupCustomButtons();
		}
		
		
		dialog.setOwnerActivity(((OSUIManager)getUIManager()).getActivity());		
		// Buttons are set before show so the standard dialog creates them. They are set again
		// after show, because getButton returns null until then, and only that second pass can
		// replace their click listeners.
		setPositive(positive);
		setNegative(negative);
		
		dialog.show();		
		// In RTL, the standard dialog is right-aligned and the message's side padding is dropped;
		// the custom layout is left as inflated.
		if(customView==null && UtilsOS.isRTL())
		{
			UtilsOS.setRightAlignment((ViewGroup)dialog.getWindow().getDecorView());			
			final TextView view=(TextView)dialog.findViewById(android.R.id.message);
			view.setPadding(0, view.getPaddingTop(), 0,view.getPaddingBottom());			

		}
		setPositive(positive);
		setNegative(negative);
		
	}	
	
	protected void onHide()
	{
		if(dialog != null)
		{
			dialog.dismiss();
		}
	}
	
	public void setTitle(String title)
	{
		super.setTitle(title);
		if(customView!=null)
		{
			
			if(title==null  || title.length()<=0)
			{
				customTitleView.setVisibility(View.GONE);
			}
			else
			{
				customTitleView.setText(title);
				customTitleView.setVisibility(View.VISIBLE);
			}
		}
		else if(dialog != null)
		{
			dialog.setTitle(title);
		}
	}
	
	public void setText(String text)
	{
		super.setText(text);
		if(customMessageView!=null)		
		{
			customMessageView.setText(text);			
		}
		else if(dialog != null)
		{
			dialog.setMessage(text);
		}
	}
	
	public void setPositive(String positive)
	{
		super.setPositive(positive);
		// A null label leaves the buttons as they are.
		if(positive!=null)
		{	
			if(customView==null)
				dialog.setButton(AlertDialog.BUTTON_POSITIVE,positive,new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface arg0, int arg1) {}
				});
			else
			{
				setupCustomButtons();				
			}			
			
			Button button=getButton(AlertDialog.BUTTON_POSITIVE);			
			if(button!=null)			
			{
				button.setText(positive);
				button.setOnClickListener(new View.OnClickListener(){

					public void onClick(View v) 
					{
						// dismiss(0) decides whether the dialog closes, whereas the standard
						// listener would always close it.
						if(dismiss(0))
							dialog.dismiss();						
					}});
			}
			
		}
	}
	
	public void setNegative(String negative)
	{
		super.setNegative(negative);
		// Without a negative label the back key cannot cancel the dialog; outside touches never
		// cancel it.
		dialog.setCancelable(negative!=null);
		dialog.setCanceledOnTouchOutside(false);
		if(negative!=null)
		{
			if(customView==null)			
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE,negative,new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface arg0, int arg1) 
					{
						OSDialogBase.this.dismiss(1);
					}					
				});
			else
				setupCustomButtons();
			// Cancelling, as by the back key, reports the same choice as the negative button.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        public void onCancel(DialogInterface dialoginterface) 
		        {
					OSDialogBase.this.dismiss(1);
		        }
		    }
			);
			
			Button button=getButton(AlertDialog.BUTTON_NEGATIVE);			
			if(button!=null)			
			{
				button.setText(negative);
				button.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) 
					{
						if(dismiss(1))
							dialog.dismiss();
					}});
			}			
		}
	}
	
	/**
	 * Returns the custom layout's button or the dialog's own; any other button code gives null.
	 */
	public Button getButton(int whichButton)
	{
		Button button=null;
		switch(whichButton)
		{
			case AlertDialog.BUTTON_NEGATIVE:
				button=customView!=null?customButtonNegative:dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			break;
			case AlertDialog.BUTTON_POSITIVE:
				button=customView!=null?customBbuttonPositive:dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			break;			
		}
		return button;
	}
	
	/**
	 * Gives a lone button half the row's weight, centered between the outer spacers that are made
	 * visible.
	 */
	private void centerButton(Button button){
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)button.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.weight = 0.5f;
        button.setLayoutParams(params);

        View leftSpacer = customView.findViewById(UtilsOS.getAndroidId("leftSpacer"));
        if(leftSpacer != null){
            leftSpacer.setVisibility(View.VISIBLE);
        }
        View rightSpacer = customView.findViewById(UtilsOS.getAndroidId("rightSpacer"));
        if(rightSpacer != null){
            rightSpacer.setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Positive and negative visibility is recorded as bits 1 and 2. Exactly one bit centers that
	 * button, both bits show all three spacers, and none hides both buttons without touching the
	 * spacers. Returns whether any button is shown.
	 */
	private boolean setupCustomButtons() 
	{
        boolean hasButtons = false;
        int BIT_BUTTON_POSITIVE = 1;
        int BIT_BUTTON_NEGATIVE = 2;
        int whichButtons=0;

        customBbuttonPositive = (Button) customView.findViewById(UtilsOS.getAndroidId("button1"));
        String positiveText=getPositive();
        if(positiveText == null) 
        {
            customBbuttonPositive.setVisibility(View.GONE);
        } 
        else 
        {
        	
            customBbuttonPositive.setText(positiveText);
            customBbuttonPositive.setVisibility(View.VISIBLE);
            hasButtons = true;
            whichButtons = whichButtons | BIT_BUTTON_POSITIVE;
        }
        
        String negativeText=getNegative();
        customButtonNegative = (Button) customView.findViewById(UtilsOS.getAndroidId("button2"));
        if(negativeText == null)
        {
        	customButtonNegative.setVisibility(View.GONE);
        }
        else
        {
        	customButtonNegative.setText(negativeText);
        	customButtonNegative.setVisibility(View.VISIBLE);
            hasButtons = true;
            whichButtons = whichButtons | BIT_BUTTON_NEGATIVE;
        }

        if(whichButtons == BIT_BUTTON_POSITIVE)
        {
            centerButton(customBbuttonPositive);
        } 
        else if(whichButtons == BIT_BUTTON_NEGATIVE)
        {
            centerButton(customButtonNegative);
        } 
        else if(whichButtons != 0)
        {
            View spacer = customView.findViewById(UtilsOS.getAndroidId("centerSpacer"));
            if(spacer != null)
            {
                spacer.setVisibility(View.VISIBLE);
            }

            spacer = customView.findViewById(UtilsOS.getAndroidId("leftSpacer"));
            if(spacer != null)
            {
                spacer.setVisibility(View.VISIBLE);
            }

            spacer = customView.findViewById(UtilsOS.getAndroidId("rightSpacer"));
            if(spacer != null)
            {
                spacer.setVisibility(View.VISIBLE);
            }
        }
        return hasButtons;
	}
}
