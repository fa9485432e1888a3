/*
 * Builds the Android screen for the framework's controls and supplies the bitmaps behind its image
 * cache. Every factory method first calls initIfNeeded, which loads the main layout once, looks up
 * its title bar, tabs, buttons and panels, and routes their actions to back, help, options-menu
 * and menu-bar handling. showControl then refreshes those buttons, the tabs and the menu bar
 * before handing the control either the layout's control container or a full-screen one, and
 * preSizeChanged followed by postSizeChanged rebuild and re-show it when the layout path changes.
 * The image code reads sizes from stream headers, decodes and scales bitmaps on demand, and
 * composites optional masks and backgrounds pixel by pixel. After an out-of-memory error it frees
 * cached images and tries once more.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.FloatMath;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryPhonebook;
import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.os.impl.OSPhonebook;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.ControlList;
import com.lanretec.framework.ui.ControlText;
import com.lanretec.framework.ui.ControlValues;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.DialogInput;
import com.lanretec.framework.ui.DialogProgress;
import com.lanretec.framework.ui.DialogWait;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.ui.layout.impl.OSMainControl;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.resource.ResourceBundle;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Vector;

public class OSUIManager extends UIManager {

	/**
	 * showControl and hideControl cast each control to this type, so any control passed to them
	 * must implement it or the cast throws. onShow receives the container chosen for the control
	 * and the root frame view of the main control.
	 */
	interface OSShowable {
		void onShow(LayoutContainerItem parent, ViewGroup rootView);
		void onHide();
	}
	
	/**
	 * Wraps a bitmap together with whether this wrapper owns it. Only owned bitmaps are recycled
	 * by release or setBitmap, so bitmaps that belong to loaded resources are wrapped with isOwner
	 * false and stay usable after the wrapper goes away.
	 */
	public static class OSSizedImage implements SizedImage {
		private Bitmap bitmap;
		private boolean isOwner;
		
		public OSSizedImage(Bitmap bitmap, boolean isOwner) {
			this.bitmap = bitmap;
			this.isOwner = isOwner;
		}

		@Override
		public int getHeight() {
			return bitmap.getHeight();
		}

		@Override
		public int getWidth() {
			return bitmap.getWidth();
		}
		
		@Override
		public void release()
		{
			if (isOwner && bitmap!=null) {
				bitmap.recycle();
			}
		}
		
		public Bitmap getBitmap() {
			return bitmap;
		}
		
		public boolean isOwner() {
			return isOwner;
		}
		
		/**
		 * The old bitmap is recycled only when it is owned and differs from the new one, so
		 * passing the same bitmap back merely updates the ownership flag and does not destroy a
		 * bitmap still in use.
		 */
		public void setBitmap(Bitmap newBitmap, boolean newIsOwner) {
			if (isOwner && bitmap!=null && bitmap!=newBitmap) {
				bitmap.recycle();
			}

			bitmap = newBitmap;
			isOwner = newIsOwner;
		}
	}
	
	/**
	 * Key looked up in the resource bundle by onPrepareOptionsMenu; an empty value, or a value
	 * equal to the key itself, means no custom menu text color.
	 */
	static final String COLOR_MENU_TEXT = "COLOR_MENU_TEXT";

	public static final int DISPLAY_HOME_AS_UP = 0x0004;
	
	/**
	 * Ids of items inside the main layout that initMainControl looks up; a missing item leaves its
	 * field null and the matching feature is skipped later.
	 */
	static final String MAIN_LAYOUT = "main"; 
	static final String MAIN_ID = "main"; 
	static final String CONTROL_ITEM_ID = "control"; 
	static final String TITLE_ITEM_ID = "app_title"; 
	static final String BACK_ITEM_ID = "app_back"; 
	static final String HELP_ITEM_ID = "app_help";
	static final String MENU_ITEM_ID = "app_menu";
	static final String LOGO_ITEM_ID = "app_logo";
	static final String APP_PANEL_MENU_ID = "menu_control";
	static final String APP_MENU_BAR_CONTAINER_ITEM_ID = "menu_bar";
	static final String APP_PANEL_ITEM_ID = "app_panel";
	static final String APP_TITLE_BAR_ID = "title_bar";
	static final String TABS_BAR_ITEM_ID = "tabs_bar";
	/**
	 * Action strings compared by the main layout listener; the back, help and menu actions are
	 * also template names added to the app panel by refreshTitleBarButtons.
	 */
	static final String TABS_ACTION = "app_tabs";
	static final String BACK_ACTION = "app_back";
	static final String HELP_ACTION = "app_help";
	static final String MENU_ACTION = "app_menu";
    /**
     * Prefix of menu bar button actions with the menu id appended, for example
     * "menu_bar_action_17"; the layout listener strips it again to call onMenu(17).
     */
    static final String MENU_BAR_ACTION_ITEM = "menu_bar_action_";
    static final String MENU_BAR_TEMP_BUTTON_ID = "temp_but";
    
    static final int FLAG_ACTIVITY_NO_ANIMATION = 65536;

    static final String ADPROXY_SDK_KEY_ID = "ADPROXY_SDK_KEY_ID";
    static final String ADPROXY_IS_TEST_MODE = "ADPROXY_IS_TEST_MODE";

    /**
     * Ad banner size before density scaling; adProxySize and adProxyView multiply by the display
     * density, so at density 1.5 the size becomes 480 by 75 pixels.
     */
    static final int ADPROXY_WIDTH = 320;
    static final int ADPROXY_HEIGHT = 50;
    static final long ADPROXY_CONFIG_EXPIRE_TIMEOUT = 300000L;

    /**
     * Number of menu bar buttons created; setMenuBarButtonsState addresses buttons 0 to 4, so the
     * array it gets must hold at least five.
     */
    static final int NUM_OF_MENU_BAR_ITEMS = 5;
    
	/**
	 * Null until initIfNeeded runs and again after onDestroy, so the next factory call or note
	 * rebuilds the whole main screen.
	 */
	private OSMainControl mainControl;
	
	private LayoutContainerItem mainLayout;
	/**
	 * Snapshot of the main control's layout path; preSizeChanged compares it by reference to
	 * detect that a different layout applies.
	 */
	private String currentLayoutPath[];
	private LayoutContainerItem controlItem;
	/**
	 * Container used by the last shown control; showControl clears it when the next control goes
	 * into the other container, so stale views do not stay on screen.
	 */
	private LayoutContainerItem prevControlItem;
	private LayoutContainerItem appMenuItem;
	private LayoutContainerItem appMenuBarItem;
	private LayoutContainerItem titleBar;	
	private LayoutContainerItem tabsBar;
	private LayoutButtonItem backItem;
	private LayoutButtonItem helpItem;
	private LayoutButtonItem menuItem;
	private LayoutItem logoItem;

	private LayoutContainerItem fullScreenItem;
	private LayoutTextItem titleItem;
	/**
	 * Taken from the lowest bit of the application flags. When set, the action bar is left alone
	 * and menu buttons in the layout may stand in for it.
	 */
	private boolean isDontUseTitlePane;
	/**
	 * Filled by init through reflection on newer platforms; it stays 0 otherwise, and
	 * onOptionsItemSelected treats 0 as having no action bar home id.
	 */
	int ACTIONBAR_BACK_ID=0;

	/**
	 * List view with the platform list id, kept in the root frame but invisible and disabled.
	 */
	private ListView prefListView;

	/**
	 * Bound to the main looper in initMainControl, so showNote can be called from any thread and
	 * the toast is still created on the UI thread.
	 */
	private Handler handler;

	/**
	 * Last toast shown; it is cancelled before a new note so notes replace each other instead of
	 * queuing.
	 */
	private Toast toast;
	
	@Override
	public ControlLayout createControlLayout(String title, String layout, ControlLayout.LayoutListener listener) 
	{
		// Each factory builds the main control first if it is missing, so the new control finds
		// the layout containers in place when it is shown.
		initIfNeeded();
		return new OSControlLayout(title, layout, listener, this);
	}
	
	@Override
	public ControlList createControlList(String title, ControlList.ListListener listener, ControlList.ItemRecognizer recognizer) 
	{
		initIfNeeded();
		return new OSControlList(title, listener, recognizer, this);
	}
	
	@Override
	public ControlValues createControlValues(String title, ControlValues.ValuesListener listener) 
	{
		initIfNeeded();
		return new OSControlValues(title, listener, this);
	}

	@Override
	public ControlText createConttrolText(ControlText.TextListener listener) 
	{
		initIfNeeded();
		OSControlText control = new OSControlText(listener, this);		
		return control;
	}
	
	@Override
	public DialogBase createQueryDialog(String title, String text, String positive, String negative) 
	{
		initIfNeeded();
		return new OSDialogBase(title, text, positive, negative, this);
	}

	@Override
	public DialogInput createInputDialog(String title, InputItemWrapper input, String positive, String negative) {
		initIfNeeded();
		return new OSDialogInput(title, input, positive, negative, this);
	}
	
	@Override
	public DialogWait createWaitDialog(String title, String positive, String negative) 
	{
		initIfNeeded();
		return new OSDialogWait(title, positive, negative, this);
	}

	@Override
	public DialogProgress createProgressDialog(String title, String image, String positive, String negative)
	{
		initIfNeeded();
		return new OSDialogProgress(title, image, positive, negative, this);
	}
	
	@Override
	public DialogBase showEngineQueryDialog(String title, String text, String positive, String negative, DialogBase.DialogListener listener)
	{
		DialogBase dialog;
		// A dialog is shown directly only when a current activity exists and reports state 1;
		// otherwise a wrapper is returned and a separate dialog activity is started for it.
		if (OSUIApplication.getCurrentActivity() != null && OSUIApplication.getCurrentActivity().getActivityState() == 1) {
			//It is OK to open dialog now
			initIfNeeded();
			dialog = createQueryDialog(title, text, positive, negative);
			dialog.show(listener);
		} else {
			//Open query dialog from activity
			OSEngineDialogActivity.DialogWrapper wrapper = new OSEngineDialogActivity.DialogWrapper(text, title, positive, negative, listener);
			// The caller gets the wrapper right away as its dialog, even though no window exists
			// yet; the wrapper is registered before startActivity and its toString is passed under
			// DIALOG_ID.
			dialog = wrapper;
			Intent dialogIntent = new Intent(OSUIApplication.getApplication(), OSEngineDialogActivity.class);
			dialogIntent.setFlags(272629760);
			dialogIntent.putExtra("DIALOG_ID", dialog.toString());
			OSEngineDialogActivity.addDialog(wrapper);
			OSUIApplication.getApplication().startActivity(dialogIntent);
		}
		return dialog;
	}
	
	@Override
	public void showNote(final String note, final int timeout)
	{
		initIfNeeded();
		handler.post(new Runnable(){
			@Override
			public void run() {
				if (toast!=null) {
					//Close previous
					toast.cancel();
				}
				// A timeout of -1 becomes the long toast duration; any other value is passed
				// straight through as the duration argument.
				toast = Toast.makeText(OSContext.getContext(), note, timeout==-1 ? Toast.LENGTH_LONG : timeout);
				toast.show();
			}});
	}

	/**
	 * On platform level 12 and above, reads the id of the action bar home item by reflection;
	 * below that ACTIONBAR_BACK_ID keeps 0.
	 */
	void init() {
        if (Build.VERSION.SDK_INT >= 12) {
            UtilsOS.ReflectionWrapper r = new UtilsOS.ReflectionWrapper(android.R.id.class);
            ACTIONBAR_BACK_ID = r.getIntField("home");
        }
	}
	
	public void onPause() {
		
		if (mainControl != null) {
			mainControl.onPause();
		}
	}
	
	@Override
	public void onDestroy() 
	{
		// Dropping the reference makes initIfNeeded rebuild the main control on the next factory
		// call.
		mainControl = null;
		super.onDestroy();
	}
	
	void initIfNeeded() {
		if (mainControl == null) {
			initMainControl();
		}
	}
	
    /**
     * Builds the whole main screen: reuses or creates the main control, clears its containers,
     * appends the main layout container, then a full-screen container and the hidden preference
     * list. preSizeChanged calls it again when the layout path changes.
     */
    void initMainControl() {
    	UtilsOS.ReflectionWrapper r = new UtilsOS.ReflectionWrapper(ViewConfiguration.get(getActivity()));
        if (Build.VERSION.SDK_INT >= 14) {
            // Below level 14 isMenuHwExist keeps its default true, which hides the layout's own
            // menu buttons.
            isMenuHwExist = r.invokeMethodReturnBool("hasPermanentMenuKey", null);
        }
		handler = new Handler(Looper.getMainLooper());
		
		isDontUseTitlePane = (TheApp.getAppBase().getAppFlags() & 1)!=0;
		mainControl = OSMainControl.getMainControl();
		if (mainControl == null) {
			mainControl = new OSMainControl(this);
		}
    	// Stored before anything else so preSizeChanged can tell whether a later size change
    	// switched layouts.
    	currentLayoutPath = mainControl.getLayoutPath();
    
    	// Removing the old containers first keeps a rebuild after a size change from stacking a
    	// second layout on the first.
    	mainControl.removeAllContainers();
    	
        // If the main layout is missing or an item has the wrong type, the exception is logged and
        // fields assigned before the failure keep their values; the full-screen container below is
        // still added, so controls can still be shown.
        try {
    		mainLayout = LayoutItem.createLayout(MAIN_ID, MAIN_LAYOUT);
    		controlItem = (LayoutContainerItem)mainLayout.getContainer().findItem(CONTROL_ITEM_ID);
    		titleBar = (LayoutContainerItem)mainLayout.getContainer().findItem(APP_TITLE_BAR_ID);
    		tabsBar = (LayoutContainerItem)mainLayout.findItem(TABS_BAR_ITEM_ID);
    		titleItem = (LayoutTextItem)mainLayout.findItem(TITLE_ITEM_ID);
    		backItem = (LayoutButtonItem)mainLayout.findItem(BACK_ITEM_ID);
    		helpItem = (LayoutButtonItem)mainLayout.findItem(HELP_ITEM_ID);
    		logoItem = mainLayout.findItem(LOGO_ITEM_ID);
    		menuItem = (LayoutButtonItem)mainLayout.findItem(MENU_ITEM_ID);
    		appMenuItem = (LayoutContainerItem)mainLayout.findItem(APP_PANEL_MENU_ID);
    		appMenuBarItem = (LayoutContainerItem)mainLayout.findItem(APP_MENU_BAR_CONTAINER_ITEM_ID);
    		appPanelItem = (LayoutContainerItem)mainLayout.findItem(APP_PANEL_ITEM_ID);
    		// The template flags decide later whether refreshTitleBarButtons may add back, help
    		// and menu buttons to the panel; without a panel they stay false.
    		if (appPanelItem != null) {
    			isHelpTemplate = appPanelItem.isTemplateExist(HELP_ACTION);
    			isBackTemplate = appPanelItem.isTemplateExist(BACK_ACTION);
    			isMenuTemplate = appPanelItem.isTemplateExist(MENU_ACTION);
    		}
    		mainControl.appendContainer(mainLayout.getContainer(), true);
    		mainLayout.setListener(new LayoutItem.LayoutItemListener() {
				@Override
				public boolean onAction(String action, int idx) {
					// Indexes 4 and 5 on the tab list mean a tab was pressed. The selected list
					// index picks the tab whose id goes to the application, which matches because
					// setTabs builds the list model from the same tabs array.
					if ((idx == 4 || idx == 5) && action.equals(TABS_ACTION)) {
						// A tab pressed (touch or OK key) is the selected element of the tab list
						int index = ((LayoutListItem)tabsBar.findItem(TABS_ACTION)).getSelectedIndex();
						TheApp.getAppBase().onTab(TheApp.getAppBase().getTabs()[index].id);
						return true;
					}
					// Index 2 on a button: back runs the flag-10 menu, help the flag-64 menu, the
					// menu button opens the options panel with a synthetic menu key event, and
					// menu bar buttons carry their menu id in the action.
					if (idx == 2) {
						if (action.equals(BACK_ACTION)) {
							return onBackKey();
						}
						else if (action.equals(HELP_ACTION)) {
	   						return onMenuByFlags(64);
						}
						else if (action.equals(MENU_ACTION)) { 
							OSUIApplication.getCurrentActivity().getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
							return true;
						}
                        else if (action.startsWith(MENU_BAR_ACTION_ITEM)) {
                            // Splitting "menu_bar_action_17" on the prefix gives an empty first
                            // element and "17", so the id is always taken from the second element.
                            String ss[] = action.split(MENU_BAR_ACTION_ITEM);
                            onMenu(Integer.valueOf(ss[1]));
                            return true;
                        }

					}
					// Returning false leaves every other action to the layout's own handling.
					return false;
				}});
		} catch (Exception e) {
			FactoryLogger.getLogger().write("FW_UI", "Main layout invalid or doesn't exist - reverting to default");
		}
        
        // The full-screen container uses the same id as the control area; showControl falls back
        // to it when the layout has no control area or the full-screen flag is set.
        fullScreenItem = new LayoutContainerItem();
        fullScreenItem.init(CONTROL_ITEM_ID, 0);
        mainControl.appendContainer(fullScreenItem.getContainer(), true);
        mainControl.setBackground();
        
        // Color hint 0 gives the list a transparent cache color. Right and bottom margins equal to
        // the root frame's current size leave the list no area inside the frame, and being
        // invisible and disabled it takes no input.
        prefListView = new ListView(getActivity());
        prefListView.setId(android.R.id.list);
        prefListView.setCacheColorHint(0);
        FrameLayout fl = ((OSMainControl)MainControl.getInstance()).getRootView();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, fl.getWidth(), fl.getHeight());
        lp.gravity=Gravity.NO_GRAVITY;
        fl.addView(prefListView, lp);
        prefListView.setVisibility(View.INVISIBLE);
        prefListView.setEnabled(false);

    }
    
    
    /**
     * Must run before postSizeChanged: when the main control now reports a different layout path
     * array, the current control is hidden and the main screen rebuilt for the new layout.
     */
    public void preSizeChanged(int width, int height) 
    {
    	if (currentLayoutPath != mainControl.getLayoutPath()) {
    		hideControl(getCurrentControl());
    		initMainControl();
    	}
    }
    
    public void postSizeChanged(int width, int height) 
    {
    	// Only layout and text controls rebuild their views after a size change; any other control
    	// is shown again as it is.
    	if (getCurrentControl() instanceof OSControlLayout) {
			((OSControlLayout)getCurrentControl()).initControl();
    	}
		else if (getCurrentControl() instanceof OSControlText) {
			((OSControlText)getCurrentControl()).initControl();
		}    	
    	showControl(getCurrentControl());
    }

	@Override
	public LayoutItem findGlobalLayoutItem(String id) {
		// Returns null before initMainControl has loaded the main layout.
		return mainLayout!=null ? mainLayout.findItem(id) : null;
	}

	private boolean isBackTemplate;
	private boolean isHelpTemplate;
	private boolean isMenuTemplate;
	/**
	 * Defaults to true, so until the level 14 query says otherwise the layout menu buttons are
	 * treated as not needed.
	 */
	boolean isMenuHwExist = true;
	private LayoutContainerItem appPanelItem;
    /**
     * Updates the layout title item if present, then the activity title and, on level 12 and
     * above, the action bar found by reflection; without an activity only the layout title
     * changes.
     */
    public void setTitle(String title) {
    	if (titleItem != null) {
			titleItem.setText(title);
    	}
    	
    	Activity activity = getActivity();
    	if (activity == null) {
    		return;
    	}
    	
    	activity.setTitle(title);
    	if (Build.VERSION.SDK_INT >= 12) {
    		Object o = UtilsOS.invokeMethodReturnObject(activity, "getActionBar", null);
    		if (o != null) {
    			UtilsOS.invokeMethod(o, "setSubtitle", new Object[]{title}, new Class[]{CharSequence.class});
    			UtilsOS.invokeMethod(o, "setSubtitle", new Object[]{null}, new Class[]{CharSequence.class});
    		}
    	}
        // In right-to-left locales the whole decor view is realigned after each title change.
        if (UtilsOS.isRTL()) {
           	UtilsOS.setRightAlignment((ViewGroup)activity.getWindow().getDecorView());
        }
    }
    
    /**
     * Adds numOfButtons copies of the temporary button template with ids temp_but0, temp_but1 and
     * so on, in order.
     */
    LayoutButtonItem[] createMenuBarButtons(int numOfButtons) {
    	LayoutButtonItem buttons[] = new LayoutButtonItem[numOfButtons];
    	for (int x = 0; x < numOfButtons; x++) {
    		buttons[x] = (LayoutButtonItem)appMenuBarItem.addItem(MENU_BAR_TEMP_BUTTON_ID, MENU_BAR_TEMP_BUTTON_ID+x);
    	}
    	return buttons;
    }
    
    /**
     * Places up to five visible menu items symmetrically on five slots: one uses slot 2, two use 1
     * and 3, three use 0, 2 and 4, four leave slot 2 empty, five fill all. Unused slots are
     * disabled. Zero or more than five items remove every button, so the bar disappears.
     */
    void setMenuBarButtonsState(Vector<MenuItemWrapper> menuIcons, LayoutButtonItem buttons[]) {
    	switch (menuIcons.size()) {
    	case 1: //center 
    		for (int x = 0; x < 2; x++) {
        		buttons[x].setEnabled(false);
        	}
        	for (int x = 3; x < 5; x++) {
        		buttons[x].setEnabled(false);
        	}
        	buttons[2].setIcon(menuIcons.get(0).icon.toString());
        	buttons[2].setAction(MENU_BAR_ACTION_ITEM+menuIcons.get(0).id);
    		break;
    	case 2: // aligned center
    		buttons[0].setEnabled(false);
    		buttons[2].setEnabled(false);
    		buttons[4].setEnabled(false);
    		buttons[1].setIcon(menuIcons.get(0).icon.toString());
        	buttons[3].setIcon(menuIcons.get(1).icon.toString());
        	buttons[1].setAction(MENU_BAR_ACTION_ITEM+menuIcons.get(0).id);
        	buttons[3].setAction(MENU_BAR_ACTION_ITEM+menuIcons.get(1).id);
    		break;
    	case 3: //aligned center
    		buttons[1].setEnabled(false);
    		buttons[3].setEnabled(false);
    		buttons[0].setIcon(menuIcons.get(0).icon.toString());
        	buttons[2].setIcon(menuIcons.get(1).icon.toString());
        	buttons[4].setIcon(menuIcons.get(2).icon.toString());
        	buttons[0].setAction(MENU_BAR_ACTION_ITEM+menuIcons.get(0).id);
        	buttons[2].setAction(MENU_BAR_ACTION_ITEM+menuIcons.get(1).id);
        	buttons[4].setAction(MENU_BAR_ACTION_ITEM+menuIcons.get(2).id);
    		break;
    	case 4: //center button left empty
    		buttons[2].setEnabled(false);
    		buttons[0].setIcon(menuIcons.get(0).icon.toString());
        	buttons[1].setIcon(menuIcons.get(1).icon.toString());
        	buttons[3].setIcon(menuIcons.get(2).icon.toString());
        	buttons[4].setIcon(menuIcons.get(3).icon.toString());
        	buttons[0].setAction(MENU_BAR_ACTION_ITEM+menuIcons.get(0).id);
        	buttons[1].setAction(MENU_BAR_ACTION_ITEM+menuIcons.get(1).id);
        	buttons[3].setAction(MENU_BAR_ACTION_ITEM+menuIcons.get(2).id);
        	buttons[4].setAction(MENU_BAR_ACTION_ITEM+menuIcons.get(3).id);
    		break;
    	case 5: // full spread
    		buttons[0].setIcon(menuIcons.get(0).icon.toString());
        	buttons[1].setIcon(menuIcons.get(1).icon.toString());
        	buttons[2].setIcon(menuIcons.get(2).icon.toString());
        	buttons[3].setIcon(menuIcons.get(3).icon.toString());
        	buttons[4].setIcon(menuIcons.get(4).icon.toString());
        	buttons[0].setAction(MENU_BAR_ACTION_ITEM+menuIcons.get(0).id);
        	buttons[1].setAction(MENU_BAR_ACTION_ITEM+menuIcons.get(1).id);
        	buttons[2].setAction(MENU_BAR_ACTION_ITEM+menuIcons.get(2).id);
        	buttons[3].setAction(MENU_BAR_ACTION_ITEM+menuIcons.get(3).id);
        	buttons[4].setAction(MENU_BAR_ACTION_ITEM+menuIcons.get(4).id);
    		break;
    	default:
    		appMenuBarItem.removeAllAddedItems();
    		break;
    	}
    }
    
    /**
     * Fills the tab bar from the application's tabs. Without tabs the bar holds no list, so it
     * takes no height and the control gets the room.
     */
    void setTabs() {
    	// Rebuilds the bar only when having a list differs from having tabs: a bar with a list and
    	// tabs now null is emptied, an empty bar with tabs gets a list; when both already agree
    	// nothing changes.
    	final MenuItemWrapper[] tabs = TheApp.getAppBase().getTabs();
    	if (tabsBar != null && (tabsBar.getAddedItemsCount() > 0) != (tabs != null)) {
    		tabsBar.removeAllAddedItems();
    		if (tabs != null) {
    			((LayoutListItem)tabsBar.addItem(TABS_ACTION, TABS_ACTION)).setModel(new LayoutItem.ListModel() {
    				public int getElementCount() {
    					return tabs.length;
    				}

    				public LayoutItem.ListElement getElementAt(int index) {
    					return new LayoutItem.ListElement(new String[] {tabs[index].icon}, new String[] {tabs[index].text});
    				}
    			});
    		}
    		// Relayouts the whole main layout because the bar gaining or losing its list changes
    		// the room left for the control.
    		mainLayout.layoutItems();
    	}
    }

    @Override
    public void refreshMenu() {
    	setMenuBar();
    }
    
    /**
     * Rebuilds the menu bar from the current control's menu. A control with no menu items leaves
     * the bar as it is; otherwise all buttons are recreated and filled with the items that pass
     * the flag and caption filters.
     */
    void setMenuBar() {
    	if (appMenuBarItem!=null) {
	    	ControlBase cb = getCurrentControl();
	    	if (cb!=null) {
	    		boolean wasMenuBarBeforeRefresh = appMenuBarItem.getAddedItemsCount() > 0;
	    		
	    		MenuItemWrapper[] menuItems = cb.getMenu();
	    		if (menuItems != null && menuItems.length > 0) {
	    			appMenuBarItem.removeAllAddedItems();
	    			LayoutButtonItem[] buttons = createMenuBarButtons(NUM_OF_MENU_BAR_ITEMS);
	    			Vector<MenuItemWrapper> menuIcons = new Vector<MenuItemWrapper>();
	    			for (int x = 0; menuItems != null && x < menuItems.length; x++) {
	    				// Items with flag 0x2000 set are left out of the menu bar, as are items
	    				// without a caption.
	    				if ((menuItems[x].flags & 0x2000) == 0) {
	    					//Ignore menu items without captions
	    					if (menuItems[x].text != null && menuItems[x].text.length() > 0) {
	    						menuIcons.add(menuItems[x]);
	    					}
	    				}
	    			}
	    			
	    			setMenuBarButtonsState(menuIcons, buttons);
	    			appMenuBarItem.layoutItems();
	    		}
	    		boolean isMenuBarAfterRefresh = appMenuBarItem.getAddedItemsCount() > 0;
	    		// Comparing the button count before and after avoids a full relayout unless the
	    		// bar appeared or vanished, for example going from no buttons to five.
	    		if (wasMenuBarBeforeRefresh != isMenuBarAfterRefresh) { //the menu bar appeared or disappeared - relayout
	    			mainLayout.layoutItems();
	    		}
	    	}
    	}
    }
    /**
     * Returns false without touching the menu when no control is shown or the layout has its own
     * menu bar, since the items then appear in that bar instead.
     */
    boolean onPrepareOptionsMenu(Menu menu) {
    	if (getCurrentControl() == null || appMenuBarItem != null) {
    		return false;
    	}
		getCurrentControl().onMenuOpened();
		menu.clear();
		MenuItemWrapper[] menuItems = getMenu();
		for (int x = 0; menuItems != null && x < menuItems.length; x++) {
			if ((menuItems[x].flags & 0x2000) == 0) {
				//Ignore menu items without captions
				if (menuItems[x].text != null && menuItems[x].text.length() > 0) {
					MenuItem item;
					String mtc = ResourceBundle.getString(COLOR_MENU_TEXT);
					// The color string loses its first two characters and the rest is read as hex,
					// with alpha forced opaque: "0x336699" becomes 0x336699, then 0xFF336699. A
					// value that is not hex after the prefix makes parseInt throw.
					if ((mtc.length()>0) && !mtc.equals(COLOR_MENU_TEXT)) {
						mtc = mtc.substring(2);
						int color = Integer.parseInt(mtc, 16);
						color|=0xFF000000;
												
						SpannableStringBuilder SS = new SpannableStringBuilder();
						SS.append(menuItems[x].text);
						SS.setSpan(new ForegroundColorSpan(color), 0, SS.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
						item = menu.add(0, menuItems[x].id, 0, SS);
					} 
					else 
					{
						item = menu.add(0, menuItems[x].id, 0, menuItems[x].text);
					}
					if (menuItems[x].icon != null) {
						int icon = OSImages.getIcon(menuItems[x].icon);
						// getIcon returns -1 when no drawable matches the name, and the item then
						// stays without an icon.
						if (icon!=-1) {
							item.setIcon(icon);
						}
					}
				}
			}
		}
    	// True only when at least one item was added, so an empty menu does not open.
    	return menu.size() > 0;
    }
    
    boolean onBackKey()
    {
    	return onMenuByFlags(10);
    }
    
    boolean onOptionsItemSelected(MenuItem item) {
    	// The action bar home item triggers back only if the current menu has a flag-2 item; all
    	// other ids go to onMenu, and the selection is reported as handled either way.
    	if (ACTIONBAR_BACK_ID != 0 && item.getItemId()==ACTIONBAR_BACK_ID) {
    		if (isMenuItemExists(2)) {
        		onBackKey();
    		}
    	} else {
    		onMenu(item.getItemId());
    	}
    	return true;
    }

    boolean onContextItemSelected(MenuItem item) {
    	onMenu(item.getItemId());
    	return true;
    }

    public void onOptionsMenuClosed(Menu menu) {
   		ControlBase ctrl = getCurrentControl();
   		if (ctrl!=null) {
   			ctrl.onMenuClosed();
   		}
    }
    
    public void onContextMenuClosed(Menu menu) {
   		ControlBase ctrl = getCurrentControl();
   		if (ctrl!=null) {
   			ctrl.onMenuClosed();
   		}
    }

	public Activity getActivity() {
		return OSUIApplication.getCurrentActivity();
	}
	
    /**
     * Returns the current control only when it is a values control, otherwise null.
     */
    OSControlValues getControlForPreferences() {
    	ControlBase control = getCurrentControl(); 
		if (control instanceof OSControlValues) {
    		control = (OSControlValues)control;
    	}
		else {
			control = null; 
		}
    	return (OSControlValues)control;
    }

	 /**
	  * Syncs every title bar element with the current menu: back shows with a flag-2 item, help
	  * with a flag-64 item, and the layout menu button only when the title pane is off and no
	  * hardware menu key exists. The app panel is emptied and refilled from its templates under
	  * the same rules, then the menu bar is refreshed.
	  */
	 private void refreshTitleBarButtons() {
		if (backItem != null || helpItem != null || menuItem != null || appPanelItem != null || appMenuItem != null) {
			MenuItemWrapper[] menu = getMenu();
			if (backItem != null) {
				boolean isBack = isMenuItemExists(2, menu);
				backItem.setVisible(isBack);
				backItem.redraw();
			}
			if (helpItem != null) {
				boolean isHelp = isMenuItemExists(64, menu);
				helpItem.setVisible(isHelp);
				helpItem.redraw();
			}
			if (menuItem != null && isDontUseTitlePane && !isMenuHwExist) {
				menuItem.setVisible(menu != null && menu.length > 0);
				menuItem.redraw();
			}
			
			if (appMenuItem != null) {
				appMenuItem.setVisible(isMenuExists());
				// With a hardware menu key the panel menu's items are removed and the title bar
				// laid out again.
				if (isMenuHwExist) {
					appMenuItem.clearItems();
					if (titleBar != null) {
						titleBar.layoutItems();
					}
				}
			}
			if (appPanelItem != null) {
				appPanelItem.clearItems();
				boolean isBack = isBackTemplate && isMenuItemExists(2, menu);
				if (isBack) {
					appPanelItem.addItem(BACK_ACTION, BACK_ITEM_ID);
				}
				boolean isHelp = isHelpTemplate && isMenuItemExists(64, menu);
				if (isHelp) {
					appPanelItem.addItem(HELP_ACTION, HELP_ITEM_ID);
				}
				if (isMenuTemplate && isDontUseTitlePane && !isMenuHwExist) {
					if (menu != null && menu.length > 0) {
						appPanelItem.addItem(MENU_ACTION, MENU_ITEM_ID);
					}
				}
				
				// The title item is looked up again after the panel is refilled, and the current
				// control's title is written into it.
				titleItem = (LayoutTextItem)mainLayout.findItem(TITLE_ITEM_ID);
				if (titleItem != null) {
					setTitle(getCurrentControl().getTitle());
				}
				
				if (titleBar != null) {
					titleBar.layoutItems();
				}				
			}
			// The logo is shown only when there is no title item.
			if (logoItem != null) {
				logoItem.setVisible(titleItem == null);
				logoItem.redraw();
			}
			
			setMenuBar();
		}
		// With the title pane in use on level 12 and above, the options menu is invalidated and
		// the action bar's home-as-up bit (4, the DISPLAY_HOME_AS_UP value) is set when a back
		// item exists and cleared otherwise; the mask of 4 keeps other display options unchanged.
		if (!isDontUseTitlePane) {
	        if (Build.VERSION.SDK_INT >= 12) {
	        	UtilsOS.invokeMethod(OSUIApplication.getCurrentActivity(), "invalidateOptionsMenu", null);
	    		Object o = UtilsOS.invokeMethodReturnObject(OSUIApplication.getCurrentActivity(), "getActionBar", null);
	    		if (o != null) {
	    			boolean isBack = isMenuItemExists(2);
	    			UtilsOS.invokeMethod(o, "setDisplayOptions", new Object[]{Integer.valueOf(isBack ? 4 : 0), Integer.valueOf(4)});
	    			UtilsOS.invokeMethod(o, "setHomeButtonEnabled", new Object[]{Boolean.valueOf(isBack)});
	    		}
	        }
		}
	 }

    @Override
    protected void showControl(ControlBase control) {
    	if (control!=null && shallShowControl()) {
    		refreshTitleBarButtons();
    		setTabs();
    	
    		mainControl.show();
    		LayoutContainerItem container = (controlItem!=null && (flags & 1)==0) ? controlItem : fullScreenItem;
    		if (prevControlItem!=null && prevControlItem!=container) {
    			prevControlItem.clearItems();
    		}
        	((OSShowable)control).onShow(container, mainControl.getRootView());
        	prevControlItem = container;
    	}
    }

    @Override
    protected void hideControl(ControlBase control) {
    	if (control!=null) {
        	((OSShowable)control).onHide();
     	}
    }
    
    @Override
    @SuppressWarnings("deprecation")
	public synchronized void cleanupSizedImages()
    {
    	super.cleanupSizedImages();
    	OSContext.getContext().getResources().flushLayoutCache();
    }
    
	@Override
	protected CachedImage createCachedImage(String imageId) {
		CachedImage ci = null;
		
		String imageParams[] = CommonUtils.split(imageId, ',');
		// Checked first, so "/photo.png,mask" is sized by its mask rather than by the file.
		if (imageParams.length > 1) {
			CachedImage mask = getImage(imageParams[1]);
	   		ci = new CachedImage(imageId, mask.getSourceWidth(), mask.getSourceHeight());
		}
		else if (imageId.startsWith("contact://")) {
			int w = 0;
			int h = 0;
			
			InputStream is = ((OSPhonebook)FactoryPhonebook.getPhonebook()).getPictureData(imageId);
			if (is!=null) {
		   		BitmapFactory.Options o = getStreamImageOptions(is);
		   		
		   		try {is.close(); } catch (IOException e) {}
		   		
	   			w = o.outWidth;
	   			h = o.outHeight;
			}
	   		ci = new CachedImage(imageId, w, h);
		}
		
		else if (imageId.startsWith("anim://")) {
			int w = 0;
			int h = 0;
			try {
				InputStream is = new FileInputStream(getAnimationUri(imageParams[0]));
	    		BitmapFactory.Options o = getStreamImageOptions(is);
	   			w = o.outWidth;
	   			h = o.outHeight;
	    		is.close();	
			} catch (IOException e) {
			}
	   		ci = new CachedImage(imageId, w, h);
		}
		else if (imageId.startsWith("/")) {//Handle imageId as a bitmap file on the disk
			int w = 0;
			int h = 0;
			try {
				InputStream is = new FileInputStream(imageParams[0]);
	    		BitmapFactory.Options o = getStreamImageOptions(is);
	   			w = o.outWidth;
	   			h = o.outHeight;
	    		is.close();
			} catch (IOException e) {
			}
	   		ci = new CachedImage(imageId, w, h);
		}
		else {
			Bitmap image = getResourceBitmap(imageId);

	   		if (image!=null) {
		   		ci = new CachedImage(imageId, image.getWidth(), image.getHeight());
		   		ci.addImage(new OSSizedImage(image, false));
	   		}
		}
		return ci;
	}

	/**
	 * Maps the name to a drawable id and loads it, trying twice with a sized-image cleanup after
	 * an out-of-memory error. The returned bitmap belongs to the resources, so callers wrap it as
	 * not owned.
	 */
	private Bitmap getResourceBitmap(String imageId) {
		
		Bitmap image = null;
   		int id = OSImages.getIcon(imageId);
   		if (id!=-1) {
	   		BitmapDrawable bmp = null;
	   		int trials = 0;
	   		while ((bmp == null) && trials <= 1) {
	   			trials++;
		   		try {
		   			bmp = (BitmapDrawable)OSContext.getContext().getResources().getDrawable(id);
		   		} catch (OutOfMemoryError ooe) {
					FactoryLogger.getLogger().write(3, "FW_UI", "Out of memory while trying to load resource image '"+imageId+"'");
					ooe.printStackTrace();
					cleanupSizedImages();
		   		}
	   		}
	   		if (bmp!=null) {
	   			image = bmp.getBitmap();
	   		}
		}
		return image;
	}

  /**
   * Keeps one animated image per requested size in the cache entry, created on first request with
   * the optional mask named after the comma, and returns what its getImage yields.
   */
  protected SizedImage getAnimatedImage(CachedImage cachedImage, int width, int height) {
    OSSizedImage sizedImage;
    AnimatedSizedImage animatedSizedImage = (AnimatedSizedImage)cachedImage.getImage(width, height);
    if (animatedSizedImage==null) {
    	CachedImage maskImage = null;
    	
		String imageParams[] = CommonUtils.split(cachedImage.getImageId(), ',');

		if (imageParams.length > 1) {
			maskImage = getImage(imageParams[1]);
		}	
		animatedSizedImage = new AnimatedSizedImage(imageParams[0], maskImage);
		animatedSizedImage.setSize(width, height);
		cachedImage.addImage(animatedSizedImage);
    }
    sizedImage = (OSSizedImage)animatedSizedImage.getImage();
    
    return sizedImage;
  }
  
  /**
   * Composites source, mask and optional background into a new bitmap the size of the mask, one
   * row at a time so only three row buffers are held. Bitmap.getPixels requires the source to
   * cover the mask from the centred offset, which is why masked images are scaled to cover the
   * requested size first.
   */
  private Bitmap forceMask(final Bitmap aSrcBmp, final Bitmap aDestBmp, final Bitmap aMaskBmp, final Bitmap aBgBmp)
  {
	  // get the size of the mask - this will be the final image size
	  final int width  = aMaskBmp.getWidth();
	  final int height = aMaskBmp.getHeight();

	  //Make a new destination bitmap
	  Bitmap bDestBmp = null;
	  int trials = 0;
	  while ((bDestBmp == null) && trials <= 1) {
		  try {
			  bDestBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		  } catch (OutOfMemoryError ooe) {
			  FactoryLogger.getLogger().write(3, "FW_UI", "Out of memory while createBitmap");
			  ooe.printStackTrace();
			  cleanupSizedImages();
			  ++trials;

		  }
	  }
	  
	  //Reserve line buffers for these bitmaps
	  int[] src=new int[width];
	  int[] trg=new int[width];
	  int[] back=null;
	  if(aBgBmp!=null)
	  {
		  back=new int[width];
	  }
	  
	    // The source is centred on the mask: a 120 by 100 source under a 100 by 100 mask gives an
	    // x offset of 10 and a y offset of 0; a smaller side gives a negative offset, clamped to
	    // 0.
	    int xoffset=(aSrcBmp.getWidth()-width)/2;
	      if(xoffset<0)
	    	  xoffset=0;
	        int yoffset=(aSrcBmp.getHeight()-height)/2;
		      if(yoffset<0)
		    	  yoffset=0;



	  for(int y=0;y<height;y++)
	  {


	      // get a single row of source, mask and dest pixels
		  aSrcBmp.getPixels(src,0,aSrcBmp.getWidth(),xoffset,y+yoffset,width,1);
	      aMaskBmp.getPixels(trg,0,width,0,y,width,1);
	      if(aBgBmp!=null)
	      {
	    	  aBgBmp.getPixels(back,0,width,0,y,width,1);

			  for(int x=0;x<width;x++)
			  {

				  // get the alpha bytes (0..255)
				  //aAlpha1 = mask alpha
				  //aAlpha2 = background alpha
				  final int aAlpha1=(trg[x]>>24)&0xFF;
				  final int aAlpha2=(back[x]>>24)&0xFF;

				  // total alpha
				  final int rAlpha=aAlpha1 + (((256-aAlpha1)*aAlpha2) >> 8);


				  // get and multiply the color bytes (0..255)
				  int rRed=((src[x] & 0xff)*aAlpha1 >> 8) + ((((back[x] & 0xff)*aAlpha2 >> 8)*(256-aAlpha1)) >> 8);
				  int rGreen=(((src[x]>>8) & 0xff)*aAlpha1 >> 8) + ((((back[x]>>8) & 0xff)*aAlpha2 >> 8)*(256-aAlpha1) >> 8);
				  int rBlue=(((src[x]>>16) & 0xff)*aAlpha1 >> 8)+ ((((back[x]>>16) & 0xff)*aAlpha2 >> 8)*(256-aAlpha1) >> 8);
				  
				  // create the combined pixel
				  trg[x] = rRed | (rGreen << 8) | (rBlue << 16) | (rAlpha << 24);
			  }

	      } //if
	      else
	      { //bg is null
	    	  for(int x=0;x<width;x++)
			  {
	    		  // Without a background the source colour keeps only the mask's alpha.
	    		  trg[x]=src[x] & 0xFFFFFF | (trg[x] & 0xFF000000);
			  }

	      }
		  // write a row to the destination
	      bDestBmp.setPixels(trg,0,width,0,y,width,1);
	  }
	  // return the composited image
	  return bDestBmp;
  }
  
  //Draws src scaled to w x h with bitmap filtering, into bitmap if given or into a new bitmap
	private Bitmap createScaledBitmap(Bitmap src, Bitmap bitmap, int w, int h) {
		int trials = 0;
		
		int dstWidth = w;
	    int dstHeight = h;
		int srcWidth = src.getWidth();
 	    int srcHeight = src.getHeight();

		while ((bitmap == null) && trials <= 1) { 
			try {
				bitmap = Bitmap.createBitmap(dstWidth, dstHeight,
						Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError ooe) {
				FactoryLogger.getLogger().write(3, "FW_UI",
						"Out of memory while scaling bitmap");
				ooe.printStackTrace();
				cleanupSizedImages();
				++trials;
			}
		}

		if (bitmap != null) {
			bitmap.eraseColor(0);
			Canvas canvas = new Canvas();

			float sx = dstWidth / (float) srcWidth;
			float sy = dstHeight / (float) srcHeight;
			Matrix matrix = new Matrix();
			matrix.setScale(sx, sy);
			canvas.concat(matrix);
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			bitmap.setDensity(src.getDensity());
			canvas.setBitmap(bitmap);
			canvas.drawBitmap(src, 0, 0, paint);		
		}

	    return bitmap;
	}
    
	@Override
	protected SizedImage getSizedImageWithMaskAndBg(String imageId, InputStream data, SizedImage size, CachedImage mask, CachedImage bg, int width, int height) {		
		// Same as the full version, falling back to the resource bitmap when no data stream is
		// available.
		return getSizedImageWithMaskAndBg(imageId, data, size, mask, bg, width, height, true);
	}
	
	@Override
	protected SizedImage getSizedImageWithMaskAndBg(String imageId, InputStream data, SizedImage size, CachedImage mask, CachedImage bg, int width, int height, boolean isLoadIfResource) {
		OSSizedImage sizedImage = (OSSizedImage)size;
		Bitmap bitmap;
		Bitmap maskBitmap = null;
		
		if (mask!=null) {
			maskBitmap = ((OSSizedImage)getSizedImage(mask, width, height)).getBitmap();
		}
		Bitmap bgBitmap = null;
		if (bg!=null) {
			bgBitmap = ((OSSizedImage)getSizedImage(bg, width, height)).getBitmap();
		}

		// Contact and file ids always get a fresh stream here; other ids keep the given data or,
		// when a mask is set and no data was given, use the cache entry's source.
		if (imageId.startsWith("contact://")) {
			data =((OSPhonebook)FactoryPhonebook.getPhonebook()).getPictureData(imageId);
    	}
    	else if (imageId.startsWith("/")) {
    		try {
				data = new FileInputStream(imageId);
			} catch (FileNotFoundException e) {
			}
    	}
		else if (data == null && mask!=null) {
			CachedImage ci = getImage(imageId);
			if (ci!=null) {
				data = ci.getSourceImage();
			}
		}
		if (data != null) {
			boolean isOwner = true;
			bitmap = null;
			if (sizedImage != null && sizedImage.bitmap!=null && !sizedImage.bitmap.isRecycled()) {
				bitmap = sizedImage.getBitmap();
				isOwner = sizedImage.isOwner();
			}
			
	   		try {
	   			// The mark lets the stream rewind after the header read; file streams do not
	   			// support mark, so a file is reopened instead.
	   			data.mark(data.available());
			} catch (IOException e) {
			}
			BitmapFactory.Options o = getStreamImageOptions(data);
			
			if (imageId.startsWith("/")) {
				try {
					data.close();
				} catch (IOException e) {}
    		try {
					data = new FileInputStream(imageId);
			} catch (FileNotFoundException e) {
			}
    	}
    	else {
    			try {data.reset();} catch (IOException e) {}
    		}			
			o.inJustDecodeBounds = false;
			int sourceWidth = o.outWidth;
			int sourceHeight = o.outHeight;
			
			// At the exact size the image is decoded directly; with a mask the decoded image is
			// first copied into a newly allocated bitmap and the original recycled.
			if (width==sourceWidth && height==sourceHeight) { //resize not needed
				int trials = 0;
				bitmap	= null;
				while ((bitmap == null) && trials <= 1) {
					try {
						Bitmap orgBitmap;
						if (maskBitmap!=null) {
							orgBitmap = BitmapFactory.decodeStream(data, null, o);
							bitmap = createScaledBitmap(orgBitmap, bitmap, width, height);
							orgBitmap.recycle();
							orgBitmap = null;
						}
						else {
							bitmap = BitmapFactory.decodeStream(data, null, o);
						}
					} catch (OutOfMemoryError ooe) {
						FactoryLogger.getLogger().write(3, "FW_UI", "The OutOfMemoryError for: "+imageId );
						FactoryLogger.getLogger().write(3, "FW_UI", ooe.toString());
						
						cleanupSizedImages();
						trials ++;
					}
				}
			}
			else {

				// The larger scale factor is used so the result covers the requested size. A
				// source of 800 by 400 requested at 200 by 200 gives 0.25 and 0.5, so scale 0.5
				// and a decode sample size of 2.
				float sx = width / (float)sourceWidth;
				float sy = height / (float)sourceHeight;
				float scale = sx;
				if (sy>sx){
					scale = sy;
				}

				o.inSampleSize = (int)(1/scale);
				Activity context = OSUIApplication.getCurrentActivity();
				if (context == null) {
					return null;
				}
				Display display = context.getWindowManager().getDefaultDisplay();
				int absoluteWidth = display.getWidth();
				int absoluteHeight = display.getHeight();
				//Images larger than the screen are decoded at half size at least
				if ((o.inSampleSize < 2) && (sourceWidth * sourceHeight) > (absoluteWidth * absoluteHeight)) {
					o.inSampleSize = 2;
				}
				
				//With a mask, scale keeping the aspect ratio so the image covers the requested size
				if (mask!=null) {
					width = (int)FloatMath.ceil(sourceWidth*scale);
					height = (int)FloatMath.ceil(sourceHeight*scale);
				}
				Bitmap result = null;
				int trials = 0;
				// Up to two attempts; a decoding exception or out-of-memory counts as a failed
				// attempt, and the latter also frees cached images and requests garbage
				// collection.
				while ((result==null) && trials <= 1) {
					try {	
						result = BitmapFactory.decodeStream(data, null, o);
						Bitmap unscaled = result;
						bitmap = createScaledBitmap(unscaled, bitmap, width, height);
						unscaled.recycle();
						unscaled=null;
					} catch (Exception e) {
						FactoryLogger.getLogger().write(3, "FW_UI", "The decoding failed for: "+imageId );
						FactoryLogger.getLogger().write(3, "FW_UI", e );
						++trials;
					} catch (OutOfMemoryError ooe) {
						FactoryLogger.getLogger().write(3, "FW_UI", "Out of memory in getSizedImage()");
						ooe.printStackTrace();
						cleanupSizedImages();
						System.gc();
						++trials;
					}
				}
			}
	    	
			try { data.close(); } catch (IOException e) {}
			
			if (bitmap!=null) {
				if (maskBitmap!=null) {
					bitmap = forceMask(bitmap, bitmap, maskBitmap, bgBitmap);
				}
				if (bitmap!=null) {
					// An existing sized image is updated in place, which recycles its previous
					// owned bitmap if it differs; otherwise a new wrapper is made.
					if (sizedImage!=null) {
						sizedImage.setBitmap(bitmap, isOwner);
					}
					else {
						sizedImage = new OSSizedImage(bitmap, isOwner);
					}
				}
			}
		}
		else if (isLoadIfResource) { //data==null
			sizedImage = null;

	   		Bitmap result = getResourceBitmap(imageId);
	   		if (result!=null) {
				boolean isOwner = false;
				int sourceWidth = result.getWidth();
				int sourceHeight = result.getHeight();
				if (width != sourceWidth || height != sourceHeight) {
					
					if (mask!=null) {
						float sx = width / (float)sourceWidth;
						float sy = height / (float)sourceHeight;
						float scale = sx;
						if (sy>sx){
							scale = sy;
						}
						width = (int)FloatMath.ceil(sourceWidth*scale);
						height = (int)FloatMath.ceil(sourceHeight*scale);
					}
					
					Bitmap unscaled = result;
					result = createScaledBitmap(unscaled, null, width, height);
					isOwner = true;
				}
				if (mask!=null) {
					Bitmap unmasked = result;
					result = forceMask(unmasked, null, maskBitmap, bgBitmap);
					if (isOwner) {
						unmasked.recycle();
					}
					isOwner = true;
				}
				if (result!=null) {
					sizedImage = new OSSizedImage(result, isOwner);
				}
	   		}
		}
		return sizedImage;		
	}

    
    @Override
    public SizedImage getSizedImage(final CachedImage cachedImage, int width, int height) {
		OSSizedImage sizedImage;

		if (cachedImage.getImageId().startsWith("anim://")) {
			sizedImage = (OSSizedImage)getAnimatedImage(cachedImage, width, height);
		}
		else {
			sizedImage = (OSSizedImage)cachedImage.getImage(width, height);
			if (sizedImage == null || sizedImage.getBitmap().isRecycled()) {
				
				String imageParams[] = CommonUtils.split(cachedImage.getImageId(), ',');
				CachedImage maskImage = null;
				CachedImage bgImage = null;
				if (imageParams.length > 1) {
					maskImage = getImage(imageParams[1]);
				}
				if (imageParams.length > 2) {
					bgImage = getImage(imageParams[2]);
				}

				sizedImage = (OSSizedImage)getSizedImageWithMaskAndBg(imageParams[0], cachedImage.getSourceImage(), null, maskImage, bgImage, width, height);
				//Cache the result
				if (sizedImage!=null) {
		    		cachedImage.addImage(sizedImage);
				}
			}
		}	
		return sizedImage;
	}

/**
 * Decodes only the header into the options. On failure the sizes are left at -1, and the stream
 * has been read, so callers reset, reopen or close it.
 */
private BitmapFactory.Options getStreamImageOptions(InputStream data) {
	BitmapFactory.Options o = new BitmapFactory.Options();
	o.inJustDecodeBounds = true;
	try {
		BitmapFactory.decodeStream(data, null, o);	
	} catch (Exception e) {
		FactoryLogger.getLogger().write(3, "FW_UI", "Image decoding failed" );
		FactoryLogger.getLogger().write(3, "FW_UI", e );
	}
	return o;
}

@Override
	public CachedImage setImageInCache(String imageId, InputStream data) {
		CachedImage ci = null;
		BitmapFactory.Options o = getStreamImageOptions(data);
		if (o.outWidth != -1 && o.outHeight !=-1) {
			ci = setImageInCache(imageId, data, o.outWidth, o.outHeight);
		}
		return ci;
	}

	@Override
	public CachedImage setImageInCache(String imageId, byte[] data) {
		CachedImage ci = null;
		InputStream is = new ByteArrayInputStream(data);
   		BitmapFactory.Options o = getStreamImageOptions(is);
   		try {is.close();} catch (IOException e) {}
		if (o.outWidth != -1 && o.outHeight !=-1) {
			ci = setImageInCache(imageId, data, o.outWidth, o.outHeight);
		}
		return ci;
	}

    /**
     * Reports true and fills size with the density-scaled banner size only when the ad manager
     * class can be loaded; at density 2 that is 640 by 100.
     */
    public boolean adProxySize(int[] size) {
    	boolean isOK = true;
        try {
        	Class.forName("com.adwhirl.AdWhirlManager");
            float density = getActivity().getResources().getDisplayMetrics().density;

        	size[0] = (int)(ADPROXY_WIDTH*density);
        	size[1] = (int)(ADPROXY_HEIGHT*density);
        } catch (ClassNotFoundException e) {
        	isOK = false;
        }
        
        return isOK;
    }
    
    /**
     * Builds the ad view by reflection: sets the config expire timeout, turns on test mode only
     * when the configuration parameter is exactly "true", constructs the layout with the activity
     * and key, and limits it to the density-scaled banner size. Any missing class or method is
     * logged and gives null.
     */
    public View adProxyView() {
    	View adView;
        try {
	    	 Class<?> clsAWM = Class.forName("com.adwhirl.AdWhirlManager");
	    	 Method method = clsAWM.getMethod("setConfigExpireTimeout", new Class[]{long.class});
	    	 method.invoke(null, ADPROXY_CONFIG_EXPIRE_TIMEOUT);
	    	 
	    	 Class<?> clsATG = Class.forName("com.adwhirl.AdWhirlTargeting");
	    	 boolean isTestMode = "true".equals(UtilsOS.getConfigParameter(ADPROXY_IS_TEST_MODE));
	    	 method = clsATG.getMethod("setTestMode", new Class[]{boolean.class});
	    	 method.invoke(null, isTestMode);
	    	 
	    	 Class<?> cls = Class.forName("com.adwhirl.AdWhirlLayout");

	    	 String keyId = UtilsOS.getConfigParameter(ADPROXY_SDK_KEY_ID);
	    	 Constructor<?> c = cls.getConstructor(new Class[]{Activity.class, String.class});
	    	 adView = (View)c.newInstance(new Object[]{getActivity(), keyId});
	    	 
             float density = getActivity().getResources().getDisplayMetrics().density;
        	 int maxWidth = (int)(ADPROXY_WIDTH*density);
        	 int maxHeight = (int)(ADPROXY_HEIGHT*density);
             method = cls.getMethod("setMaxWidth", new Class[]{int.class});
	    	 method.invoke(adView, maxWidth);
             method = cls.getMethod("setMaxHeight", new Class[]{int.class});
	    	 method.invoke(adView, maxHeight);
             method = cls.getMethod("setGravity", new Class[]{int.class});
	    	 method.invoke(adView, Gravity.CENTER_HORIZONTAL);
        } catch (Exception e) {
        	FactoryLogger.getLogger().write("Error initializing ad image");
        	FactoryLogger.getLogger().write(e);
        	adView = null;
        }
		return adView;
    
    }
}
