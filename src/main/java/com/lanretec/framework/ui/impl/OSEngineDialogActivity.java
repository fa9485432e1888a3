/*
 * Shows one dialog per launch of this activity. A caller registers a DialogWrapper with addDialog,
 * then starts the activity with that wrapper's toString() in the DIALOG_ID extra. onCreate removes
 * the wrapper from the static table and builds an AlertDialog. It uses a custom inflated layout
 * when one is found, and otherwise the platform layout. Its buttons report result 0 (positive) or
 * 1 (negative or cancel) to the wrapper's listener and then finish the activity. osDialog and
 * isShowingDialog are static, so every instance of the activity shares them.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import java.util.Hashtable;

/**
 * An Activity class we use in order to show system dialogs.
 */
public class OSEngineDialogActivity extends Activity {	
	
	/**
	 * Shared by all instances: onCreate dismisses any earlier dialog before creating one, and
	 * onDestroy clears it only when this instance is its owner.
	 */
	private static AlertDialog osDialog;
	
	/**
	 * Intent extra key holding the dialog id
	 */
	static final String DIALOG_ID="DIALOG_ID";
		
	/// For dialogs
	private static Hashtable<String,DialogWrapper> dialogsHash = new Hashtable<String,DialogWrapper>();
	
	/**
	 * Carries the text, button labels and listener that onCreate reads. The activity field stays
	 * null until onCreate claims the wrapper.
	 */
	static class DialogWrapper extends DialogBase {
		private OSEngineDialogActivity activity;
		DialogWrapper(String txt,String title,String positive,String negative,DialogBase.DialogListener listener) {
			super(title, txt, positive, negative,FactoryUIManager.getUIManager());
			this.setListener(listener);
		}
		@Override
		protected void onHide() {
		}
		@Override
		protected void onShow(){
		}
		
		@Override
		public boolean dismiss(int result) {
			// Closes the dialog by finishing the hosting activity. It does not call the listener.
			// Any exception from finish is ignored, and the method returns true either way.
			isShowingDialog = false;
			if (activity != null) {
				try {
				activity.finish();
				} catch (Exception ex) {
					
				}
			}		
			return true;
		}
	}
	
	private static boolean isShowingDialog;

	private View customView;
	private Button customButtonNegative;
	private Button customBbuttonPositive;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each id works once, because pullDialog removes the entry. A later launch with the same
		// id finds no wrapper and builds no dialog.
		Intent engineIntent = getIntent();
		if (engineIntent != null) {
			if (engineIntent.hasExtra(DIALOG_ID)) {
				String dialogId = engineIntent.getStringExtra(DIALOG_ID);
				DialogWrapper dialog = pullDialog(dialogId);
				if (dialog != null) {
					// Lets dismiss() finish this activity.
					dialog.activity = this;
					
					// Customize its layout
					int id = UtilsOS.getAndroidLayoutId("dialog_alert");
					// -1 means the layout is absent. customView then stays null, and every later
					// branch uses the platform dialog layout and buttons.
					if (id != -1) {
				        customView = LayoutInflater.from(this).inflate(id, null);						
					}					

					AlertDialog.Builder builder;
					// Falls back to the default dialog theme when the custom style id is not
					// found.
					int themeId = UtilsOS.getAndroidStyleId("Theme_Dialog_Custom");
					if (themeId == -1)
						builder = new AlertDialog.Builder(this );
					else
						builder = new AlertDialog.Builder(new ContextThemeWrapper(this, themeId ));
					
					
					// Disable the search key
					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(final DialogInterface dialog, int keyCode, final android.view.KeyEvent event) {
							// Consumes only the first press of the search key. Every other key,
							// including repeats, goes on to default handling.
							return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));

						}
					});

					isShowingDialog = true;

					// A dialog left over from another instance is closed so that only one is on
					// screen.
					if (osDialog != null) {
						osDialog.dismiss();
						osDialog = null;
					}
					
					osDialog = builder.create();
					// onDestroy compares the owner with itself to decide whether this instance may
					// dismiss the shared dialog.
					osDialog.setOwnerActivity(this);
				
					final String title = dialog.getTitle();
					final String text = dialog.getText();
					if (customView == null) {

						// With no text, the title becomes the message and no title bar is set. For
						// example, title "Saved" with text null shows "Saved" as the body.
						if ( text == null)
							osDialog.setMessage(title);
						else {
							osDialog.setTitle(title);
							osDialog.setMessage(text);
						}
					}
					
					// Check what to do with the title
					else if (customView != null) {

						// Zero spacing so the custom layout fills the dialog frame.
						osDialog.setView(customView, 0,0,0,0);	
						TextView titleView = ((TextView) customView.findViewById(UtilsOS.getAndroidId("alertTitle") ));
						// A null or empty title hides the title view completely rather than
						// leaving a blank line.
						if (title != null && title.length()>0)
							titleView.setText(title);
						else {
							titleView.setVisibility(View.GONE);							
						}
						
						TextView messageView = ((TextView) customView.findViewById(UtilsOS.getAndroidId("alertMessage") ));
						if ( text != null)
							messageView.setText(text);
						
						
						// Sets labels, visibility and spacing of the custom buttons. Their click
						// handlers are attached below through getButton.
						setupCustomButtons(dialog);
					}
					
					final String positi = dialog.getPositive();
					final String negati = dialog.getNegative();
					if (positi != null) {
						if (customView == null) {
						// The platform button listener is only used with the built-in layout. In
						// the custom path, getButton returns the inflated Button and the View
						// listener below handles clicks.
						osDialog.setButton(DialogInterface.BUTTON_POSITIVE,positi,  new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface arg0, int arg1) {
								isShowingDialog = false;
								if (dialog.getListener() != null)
									dialog.getListener().onResult(0, null);
								finish();
							}
						});
						}
						// getButton picks the custom or the platform button. A null result skips
						// the relabeling and rebinding.
						Button btn = getButton(DialogInterface.BUTTON_POSITIVE);
						if (btn != null) {
							btn.setText(positi);
							btn.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									isShowingDialog = false;
									if (dialog.getListener() != null)
										dialog.getListener().onResult(0, null);
									finish();
								
								}
							});
						}
					}
					
					// The back key can cancel only when a negative button exists, so cancelling
					// maps to result 1. Touching outside never cancels.
					osDialog.setCancelable(negati != null);
					osDialog.setCanceledOnTouchOutside(false);
					
					if (negati != null) {
						if (customView == null) {
						osDialog.setButton(DialogInterface.BUTTON_NEGATIVE,negati,  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								isShowingDialog = false;
								if (dialog.getListener() != null)
									dialog.getListener().onResult(1,null);
								finish();
							}
						});
						}
						// Back-key cancel reports the same result, 1, as the negative button.
						osDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog2) {
								isShowingDialog = false;
								if (dialog.getListener() != null)
									dialog.getListener().onResult(1,null);
								finish();
								
							}
						});
						
						Button btn = getButton(DialogInterface.BUTTON_NEGATIVE);
						if (btn != null) {
							btn.setText(negati);
							btn.setOnClickListener(new View.OnClickListener() {								
								@Override
								public void onClick(View v) {
									isShowingDialog = false;
									if (dialog.getListener() != null)
										dialog.getListener().onResult(1,null);
									finish();							
								}
							});
						}
						
					}
					
					// The RTL adjustment below works on the window's views, so the dialog is shown
					// first.
					osDialog.show();
					
					// Right-align the dialog for RTL locales
					if (osDialog != null && UtilsOS.isRTL()) {

						UtilsOS.setRightAlignment((ViewGroup)osDialog.getWindow().getDecorView());
						
						// Clear the horizontal padding of the message
						TextView textView = (TextView) osDialog.findViewById(android.R.id.message);
						textView.setPadding(0, textView.getPaddingTop(), 0, textView.getPaddingBottom());
						
					}
				}
			}
		}
	
	}
	
	@Override
	public void onDestroy() {
		// The ownership check stops an older instance, destroyed after a newer one took over, from
		// closing the newer dialog.
		if (osDialog != null && osDialog.getOwnerActivity() == this) {
			osDialog.dismiss();
			osDialog = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Returns the custom Button when a custom layout is in use, and otherwise the platform
	 * dialog's button. Any other which value gives null.
	 */
	private Button getButton(int which) {
		
		Button rv = null;
		
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			if (customView != null) 
				rv = customBbuttonPositive;
			else
				rv = osDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			if (customView != null) 
				rv = customButtonNegative;
			else
				rv = osDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			break;
		}
		
		return rv;
	}
	
	/**
	 * Builds a bit mask of the buttons that have labels. For example, only a positive label gives
	 * mask 1, and that button is centered. Both labels give mask 3, and all three spacers are
	 * shown. The method returns true when at least one button is visible.
	 */
	private boolean setupCustomButtons(DialogWrapper dialog) {
		int whichButtons = 0;


		final int BIT_BUTTON_POSITIVE = 1;
		final int BIT_BUTTON_NEGATIVE = 2;
		
		customBbuttonPositive = ((Button) customView.findViewById(UtilsOS.getAndroidId("button1") ));
		String pos = dialog.getPositive();
		if ( pos == null) {
			customBbuttonPositive.setVisibility(View.GONE);
		}
		else {
			customBbuttonPositive.setText(pos);
			customBbuttonPositive.setVisibility(View.VISIBLE);
			whichButtons |= BIT_BUTTON_POSITIVE;
		}

		String neg = dialog.getNegative();
		customButtonNegative = ((Button) customView.findViewById(UtilsOS.getAndroidId("button2") ));
		if ( neg == null) {
			customButtonNegative.setVisibility(View.GONE);
		}
		else {
			customButtonNegative.setText(neg);
			customButtonNegative.setVisibility(View.VISIBLE);
			whichButtons |= BIT_BUTTON_NEGATIVE;
		}
		
		if (whichButtons == BIT_BUTTON_POSITIVE) {
			centerButton(customBbuttonPositive);
		}
		else if (whichButtons == BIT_BUTTON_NEGATIVE) {			
			centerButton(customButtonNegative);
		}
		else if (whichButtons != 0){
			View centerSpacer = customView.findViewById(UtilsOS.getAndroidId("centerSpacer") );
			if (centerSpacer != null)
				centerSpacer.setVisibility(View.VISIBLE);
			
			View leftSpacer = customView.findViewById(UtilsOS.getAndroidId("leftSpacer") );
			if (leftSpacer != null)
				leftSpacer.setVisibility(View.VISIBLE);

			View rightSpacer = customView.findViewById(UtilsOS.getAndroidId("rightSpacer") );
			if (rightSpacer != null)
				rightSpacer.setVisibility(View.VISIBLE);
			
		}
		
		return (whichButtons != 0);
	}
	
	/**
	 * Assumes the button sits in a LinearLayout. Weight 0.5 plus the visible side spacers keep the
	 * single button in the middle.
	 */
	private void centerButton(Button button) {
	    LinearLayout.LayoutParams params = ((android.widget.LinearLayout.LayoutParams) button.getLayoutParams());
	    params.gravity = Gravity.CENTER_HORIZONTAL;
	    params.weight=0.5f;
	    button.setLayoutParams(params);
		View leftSpacer = customView.findViewById(UtilsOS.getAndroidId("leftSpacer") );
		if (leftSpacer != null) {
			leftSpacer.setVisibility(View.VISIBLE);
		}
		View rightSpacer = customView.findViewById(UtilsOS.getAndroidId("rightSpacer") );
		if (rightSpacer != null) {
			rightSpacer.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Synchronized with addDialog, so registration and removal on different threads do not
	 * interleave.
	 */
	static synchronized DialogWrapper pullDialog(String id) {
		return dialogsHash.remove(id);
	}

	/**
	 * Keyed by toString(), so the launching Intent's DIALOG_ID extra must carry that same string.
	 */
	static synchronized void addDialog(DialogWrapper dialog) {
		dialogsHash.put(dialog.toString(),dialog);
	}

	public static boolean isShowingDialog() {
		return isShowingDialog;
	}


}
