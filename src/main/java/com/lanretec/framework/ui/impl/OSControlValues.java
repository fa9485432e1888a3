/*
 * Shows a list of input items as an Android preference list inside a screen region, and passes
 * user edits back to the values listener. setValues and updateItem rebuild the preference screen,
 * but only after onShow has taken the current PreferenceActivity. Until then, scroll and selection
 * requests are stored in fields and replayed after each rebuild. Each non-null item becomes an
 * edit-text, checkbox, list or plain clickable preference according to its type bits. A change or
 * click writes into the item where the row type allows it, then calls the listener's
 * onValueChanged. The preference subclasses recolor title and summary text with colors read from
 * the resource bundle.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlValues;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.resource.ResourceBundle;

class OSControlValues extends ControlValues implements OSUIManager.OSShowable {
	
	/**
	 * Null until onShow. While it is null, setupPreferences does nothing and the scroll and
	 * selection setters store their argument instead.
	 */
	private PreferenceActivity prefActivity;
	/**
	 * Pending scroll and selection positions, with -1 meaning none. They are set only while no
	 * activity is attached and are reapplied at the end of each rebuild.
	 */
	private int firstVisible = -1;
	private int selected=-1;
	/**
	 * Null keeps the theme's text color. Otherwise the color is applied to every title
	 * (titleColor) or summary (detailsColor) TextView when a row binds.
	 */
	private Integer titleColor=null;
	private Integer detailsColor=null;
	private static final String COLOR_PREFITEM_TITLE="COLOR_PREFITEM_TITLE";
	private static final String COLOR_PREFITEM_VALUE="COLOR_PREFITEM_VALUE";
	private static final String COLOR_PREFITEM_SEPARATOR="COLOR_PREFITEM_SEPARATOR";

	public OSControlValues(String title, ValuesListener listener,UIManager uiManager) {		
		super(title, listener, uiManager);		
		// The resource value is read as hex after its first two characters, with full alpha forced
		// on: a value "0x336699" becomes 0xff336699. An empty value, or one equal to the key
		// itself, leaves the color unset.
		String strtitleColor=ResourceBundle.getString(COLOR_PREFITEM_TITLE);
		if(strtitleColor.length()>0 && !strtitleColor.equals(COLOR_PREFITEM_TITLE))
		{
			titleColor=new Integer(0xff000000|Integer.parseInt(strtitleColor.substring(2), 16));			
		}
		String strDtailsColor=ResourceBundle.getString(COLOR_PREFITEM_VALUE);
		if(strDtailsColor.length()>0 && !strDtailsColor.equals(COLOR_PREFITEM_VALUE))
		{
			detailsColor=new Integer(0xff000000|Integer.parseInt(strDtailsColor.substring(2), 16));			
		}		
	}
	
	public void setValues(InputItemWrapper[] items) {
		// Before onShow this rebuild does nothing; onShow builds the screen from the stored items
		// instead.
		super.setValues(items);		
		setupPreferences();
	}
	
	public void onShow(LayoutContainerItem controlItem, final ViewGroup parent)
	{
		// The activity's built-in list view is reused, and the steps below size it to the
		// control's rectangle.
		prefActivity=OSUIApplication.getCurrentActivity();
		((OSUIManager)getUIManager()).setTitle(getTitle());
		final ListView prefListView = (ListView)prefActivity.findViewById(android.R.id.list);			
		prefListView.setVisibility(View.VISIBLE);
		prefListView.setEnabled(true);
		// Touches are swallowed while the proximity lock is on
		prefListView.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				return UtilsOS.isProximityLockOn();
			}
		});
		
        int x=controlItem.getAbsoluteX(),y=controlItem.getAbsoluteY(),w=controlItem.getWidth(),h=controlItem.getHeight();		
		
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// Margins shrink the full-size list to the control's rectangle. In a 480x800 parent, an
		// item at x=10, y=20 with w=300, h=400 gets margins 10, 20, 170 and 380.
		layoutParams.setMargins(x,y, parent.getWidth() - w-x, parent.getHeight() - h-y);
		layoutParams.gravity=Gravity.NO_GRAVITY;
		parent.updateViewLayout(prefListView, layoutParams);		
		prefListView.requestFocus();
		// The screen can only be built now that prefActivity is set.
		setupPreferences();
		// The separator color uses the same parsing as the text colors; without it the theme's
		// divider is kept.
		String sSeparatorColor=ResourceBundle.getString(COLOR_PREFITEM_SEPARATOR);
		if(sSeparatorColor.length()>0 && !sSeparatorColor.equals(COLOR_PREFITEM_SEPARATOR))
		{
			int separatorColor=0xff000000|Integer.parseInt(sSeparatorColor.substring(2), 16);			
			prefListView.setDivider(new ColorDrawable(separatorColor));
			prefListView.setDividerHeight(1);
		}
		// A layout pass and redraw of the list are requested through UtilsOS.runSerially so the
		// new margins and divider are applied.
		UtilsOS.runSerially(new Runnable(){
			public void run()
			{
				prefListView.requestLayout();				
				
				prefListView.invalidate();				
			}
		});
	}

	public void setTitle(String title)
	{
		super.setTitle(title);
		Activity activity=((OSUIManager)getUIManager()).getActivity();
		activity.setTitle(getTitle());
	}
	public void onHide()
	{
		// Hides and disables the shared list and removes every preference, so the list is empty
		// until setupPreferences fills it again.
		ListView prefListView = (ListView)prefActivity.findViewById(android.R.id.list);
		prefListView.setVisibility(View.INVISIBLE);
		prefListView.setEnabled(false);
		prefActivity.getPreferenceScreen().removeAll();
	}
	
    /**
     * Each of the four subclasses recolors its row's views before the platform binding runs.
     * setTextColor only changes colors, so the default binding still fills in the text.
     */
    private class PreferenceEx extends Preference
	{
        public PreferenceEx(Context context)
		{
			super(context);
		}
		@Override
		protected void onBindView(View view) {
			setTextColor(view);
			super.onBindView(view);			
		}
	}
	
    private class ListPreferenceEx extends ListPreference
	{
        public ListPreferenceEx(Context context)
		{
			super(context);
		}		
		@Override
		protected void onBindView(View view) {
			
			setTextColor(view);
			super.onBindView(view);
		}
	}
	
    private class EditTextPreferenceEx extends EditTextPreference
	{
        public EditTextPreferenceEx(Context context)
		{
			super(context);
		}		
		@Override
		protected void onBindView(View view) {
			
			setTextColor(view);
			super.onBindView(view);
		}
	}
	
    private class CheckBoxPreferenceEx extends CheckBoxPreference
	{
        public CheckBoxPreferenceEx(Context context)
		{
			super(context);
		}		
		@Override
		protected void onBindView(View view) {
			
			setTextColor(view);
			super.onBindView(view);
		}
	}
	/**
	 * Walks the row's view tree depth-first. TextViews with the platform title or summary id get
	 * both text and hint color; other views and ids are left alone, and nothing changes when the
	 * matching color is null.
	 */
	private void setTextColor(View view)
	{
		if(view instanceof ViewGroup)
		{
			ViewGroup viewGroup=(ViewGroup)view;
			int count=viewGroup.getChildCount();			
			for(int i=0;i<count;i++)				
			{				
				View v=viewGroup.getChildAt(i);
				if(v==null)continue;
				if(v instanceof ViewGroup)
				{
					setTextColor((ViewGroup)v);					
				}
				else if(v instanceof TextView)
				{
					TextView textView=(TextView)v;					
					if(textView.getId()==android.R.id.title && 	titleColor!=null)
					{
						textView.setHintTextColor(titleColor);	
						textView.setTextColor(titleColor);						
					}
					else if(textView.getId()==android.R.id.summary && 	detailsColor!=null)
					{
						textView.setHintTextColor(detailsColor);	
						textView.setTextColor(detailsColor);						
					}					
				}
			}
		}		
	}
	
	/**
	 * Builds a new non-persistent PreferenceScreen from the current items on every call and
	 * replaces the activity's screen, so the shown values come from the items, not stored
	 * preferences. Null items produce no row, which editItem and getCurrentContext rely on when
	 * counting rows.
	 */
	private void setupPreferences() {
            if(prefActivity!=null)
            {
		PreferenceScreen mRoot = prefActivity.getPreferenceManager().createPreferenceScreen(prefActivity);
		mRoot.setPersistent(false);
		InputItemWrapper[] inputArr = getItems();
		for (final InputItemWrapper input : inputArr) 
		{
			if (input != null) 
			{
				// Type bits are tested in this order, so an item with any edit bit becomes an
				// edit-text preference even if it also has list or choice bits.
				if ((input.type & 2) != 0 ||
						(input.type & 4) != 0 ||
						(input.type & 1) != 0 ||
						(input.type & 0x1000) != 0 ||
						(input.type & 0x1002) != 0)
				{
					final EditTextPreference p = new EditTextPreferenceEx(prefActivity);
					p.setPersistent(false);					
					createEditTextPref(p , input);
					mRoot.addPreference(p);
				} 
				else if((input.type & 0x2000) != 0 && input.choices.length == 2)
				{
					// Needs bit 0x2000, exactly two choices and a Boolean value. An item with that
					// bit but another number of choices falls through to the list or plain branch.
					final CheckBoxPreference p 
					= new CheckBoxPreferenceEx(prefActivity);
					p.setKey(input.name);
					p.setTitle(input.name);
					p.setChecked( (Boolean)input.value );
					p.setPersistent(false);
					// The choice whose value is true supplies the checked summary. If choices[0]
					// is false, its title is shown when unchecked and choices[1]'s title when
					// checked.
					if((Boolean)input.choices[0].value ) 
					{
						p.setSummaryOn(input.choices[0].title);
						p.setSummaryOff(input.choices[1].title);
					} 
					else 
					{
						p.setSummaryOff(input.choices[0].title);
						p.setSummaryOn(input.choices[1].title);
					}
					p.setOnPreferenceChangeListener(
						new Preference.OnPreferenceChangeListener() 
						{
							public boolean onPreferenceChange(Preference preference, Object obj) 
							{
								// The listener's result is returned to the preference, where false
								// rejects the change.
								input.value = (Boolean)obj;
								return ((ControlValues.ValuesListener)getListener()).onValueChanged(input);
							}
					 	});
					mRoot.addPreference(p);
				} 
				else if((input.type & 8) != 0) 
				{
					final ListPreference p = new ListPreferenceEx(prefActivity);
					p.setPersistent(false);
					p.setKey(input.name);
					p.setDialogTitle(input.name);
					p.setTitle(input.name);
					String[] choices=input.getChoiceTitles();
					// Titles serve as both entries and entry values, so the picked title is mapped
					// back to its choice by index below.
					p.setEntries(choices);
					p.setEntryValues(choices);
					
					if (input.value != null)
						p.setSummary(input.getDisplayableValue());
					else
						p.setSummary( ResourceBundle.getString( "TXT_EMPTY_VALUE" ));
					p.setDefaultValue(input.getDisplayableValue());
					p.setOnPreferenceChangeListener(
						new Preference.OnPreferenceChangeListener() 
						{						 				
							public boolean onPreferenceChange(
								final Preference preference, Object obj) 
							{
								// Example: choices titled A and B with values 1 and 2; picking B
								// finds index 1 and stores value 2. An unchanged value returns
								// true without notifying the listener.
								Object newValue=input.choices[p.findIndexOfValue((String)obj)].value;
								if(input.value==null || !input.value.toString().equals(newValue.toString()))
								{
									input.value = newValue;
									preference.setSummary(input.getDisplayableValue());									
									return ((ControlValues.ValuesListener)getListener()).onValueChanged(input);
								}
								return true;
							}
						}
				 );
						
					if(UtilsOS.isRTL())
					{
						// Returning false lets the default click handling go on to open the
						// dialog; this listener only right-aligns it.
						p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
							public boolean onPreferenceClick(Preference preference) {								
								UtilsOS.setRightAlignment((ViewGroup)p.getDialog().getWindow().getDecorView());	
								return false;
							}});
					}	
					mRoot.addPreference(p);								
				}			
				else 
				{
					// Items of any other type are read-only rows whose click is reported to the
					// listener with the value unchanged.
					final Preference p = new PreferenceEx(prefActivity);
					p.setPersistent(false);
					p.setKey(input.name);
					p.setTitle(input.name);
					p.setSummary(input.getDisplayableValue());
					p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
					{
						public boolean onPreferenceClick(Preference preference)
						{							
							return ((ControlValues.ValuesListener)getListener()).onValueChanged(input);
						};
					});
					mRoot.addPreference(p);
				}
				}
		}
		prefActivity.setPreferenceScreen(mRoot);
		// Rebuilding resets the list, so stored scroll and selection positions are replayed here.
		if(firstVisible!=-1)
			setFirstVisible(firstVisible);
		if(selected!=-1)
			setSelection(selected);
	  }
	}

	/**
	 * Configures an edit-text preference for text, number, phone or password items. input.value
	 * must be non-null, since its toString becomes the initial text.
	 */
	private void createEditTextPref(final EditTextPreference p,
			final InputItemWrapper input)
	{
		final EditText edit = p.getEditText();
		p.setKey(input.name);
		p.setDialogTitle(input.name);
		p.setTitle(input.name);
		p.setPersistent(false);		
		p.setText(input.value.toString());		
		
		
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(final Preference  preference) 
			{
				if(UtilsOS.isRTL())
				{
					UtilsOS.setRightAlignment((ViewGroup)p.getDialog().getWindow().getDecorView());	
				}
				// Password items open with an empty field instead of the current value.
				if((input.type & 0x1000) != 0)
				{
					edit.setText(null);
				}
				return false;

			}
		});
		
		// Password items always show their displayable value as summary. Other items fall back to
		// the empty-value text when the value is null or empty.
		if ((input.value != null && !input.value.equals("") || ((input.type & 0x1000) != 0)))
			
			p.setSummary(input.getDisplayableValue()  );
		else
			p.setSummary( ResourceBundle.getString( "TXT_EMPTY_VALUE" ));
			
		p.setOnPreferenceChangeListener
		(
			new Preference.OnPreferenceChangeListener() 
			{								
					public boolean onPreferenceChange(
						final Preference preference, Object obj) 
					{
						// The dialog's string replaces the item's value. Password fields are
						// cleared again so the entry does not stay in the editor.
						input.value = (String) obj;
						if((input.type & 0x1000) != 0)
						{
							edit.setText("");
						}						
						if ((input.value != null && !input.value.equals("")))
						{
							preference.setSummary(input.getDisplayableValue());													
						}
						else
						{
							preference.setSummary( ResourceBundle.getString( "TXT_EMPTY_VALUE" ));
						}	
						return  ((ControlValues.ValuesListener)getListener()).onValueChanged(input);						
					}
				}	

		);
		// Bit 2 selects numeric input and bit 4 phone input. The password bit then adds the
		// password variation on top of either.
		if ((input.type & 2) != 0)
		{
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		} 
		else if ((input.type & 4) != 0)
		{
			edit.setInputType(InputType.TYPE_CLASS_PHONE);				
		}
		if ((input.type & 0x1000) != 0)
		{
			 edit.setInputType(edit.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD); 
			PasswordTransformationMethod ptm=PasswordTransformationMethod.getInstance();
			ptm.getTransformation(input.value.toString(), edit);
			edit.setTransformationMethod(ptm);
		}
		
	}
	/**
	 * Row counts only the non-null items before the match, because null items have no row.
	 * Clicking that row opens the item's editor as a user tap would. An item not in the array does
	 * nothing.
	 */
	public void editItem(final InputItemWrapper inputItem) 
	{
		InputItemWrapper[] inputArr = getItems();
		int row=0;
		for(int i=0;i<inputArr.length;i++)
		{
			if(inputArr[i]==inputItem)
			{
				prefActivity.getPreferenceScreen().onItemClick(null, null, row, 0L);
				break;
			}
			if(inputArr[i]!=null)
				row++;
		}
	}

	@Override
	public void updateItem(InputItemWrapper inputItem) 
	{
		
		setupPreferences();
	
	}
	/**
	 * Maps the activity's selected position back to an item, skipping nulls. With items [A, null,
	 * B] and position 1, A uses up 0, the null is skipped and B is returned.
	 */
	public Object getCurrentContext()
	{
		if(prefActivity!=null)
		{
			int pos=prefActivity.getSelectedItemPosition();
			// A position outside the rows, including -1 when nothing is selected, gives
			// null.
			InputItemWrapper[] items=getItems();
			for(int i=0;i<items.length && pos>=0;i++)
			{
				if(items[i]!=null && pos--==0)
					return items[i];
			}
		}
		return null;
	}
    /**
     * Both getters report -1 while no activity is attached.
     */
    protected int getFirstVisible()
    {
    	return prefActivity!=null?prefActivity.getListView().getFirstVisiblePosition():-1;
    }
    
    protected int getSelection()
    {
    	return prefActivity!=null?prefActivity.getSelectedItemPosition():-1;
    }
    
    /**
     * Without an activity the position is kept and applied by the next setupPreferences.
     */
    protected void setFirstVisible(int pos)
    {
    	if(prefActivity!=null)
    	{
    		prefActivity.getListView().setSelectionFromTop(pos, 0);    		
    	}
    	else
    	{
    		firstVisible=pos;
    	}    		
    }
    protected void setSelection(int pos)
    {
    	if(prefActivity!=null)
    	{
    		prefActivity.setSelection(pos);    		
    	}
    	else
    	{
    		selected=pos;
    	}
    	
    }
    
}
