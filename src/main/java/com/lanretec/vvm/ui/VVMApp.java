package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.HTTPConnector;
import com.lanretec.framework.os.ProcessAccess;
import com.lanretec.framework.os.SMSConnector;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.impl.FactoryHTTPConnector;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactorySMSConnector;
import com.lanretec.framework.os.impl.FactoryTelephony;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.ControlText;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.DialogInput;
import com.lanretec.framework.ui.DialogWait;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.NotificationManager;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.impl.FactoryNotificationManager;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.HexEncoder;
import com.lanretec.framework.utils.JSONParser;
import com.lanretec.framework.utils.MD5Digest;
import com.lanretec.framework.utils.SCThread;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.ProtocolManager;
import com.lanretec.vvm.engine.ReportCollector;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMIPCWrapper;
import com.lanretec.vvm.engine.VVMSecureSettings;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorage;
import com.lanretec.vvm.engine.VVMStorageFactory;
import com.lanretec.vvm.engine.Variants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Application object of the UI process; it also receives engine events as the IPC UI listener and
 * notification taps and dismissals as the alert listener, and fans engine storage events out to
 * registered EngineListeners.
 */
public class VVMApp extends AppBase implements VVMIPCWrapper.IPCWrapperUIListener, NotificationManager.AlertNotificationListener {
	
	
	/**
	 * Process name used in log lines, returned as the product identifier, launched with the
	 * "engine" argument when no engine peer is connected, and set as the owning process on
	 * notifications.
	 */
	static final String UI_PROC_NAME = "SilentVVM";
	
	static final String VVM_MAIN_VIEW_LAYOUT = "VVM_MAIN_VIEW_LAYOUT";
	static final String VVM_MAIN_VIEW_LAYOUT_DEFAULT = "igs";
		
	/**
	 * Function prefix recognised in replaceValues: "$NAME@split:X[template]$" splits the value of
	 * NAME on the character X and repeats the template once per piece.
	 */
	static final String FUNC_SPLIT = "split:";
	/**
	 * Key in the values table holding the code of the last wizard HTTP failure; processHttpCommand
	 * removes it at the start of every request, so $ERROR_CODE$ only reflects the request
	 * currently being handled.
	 */
	private static final String ERROR_CODE = "ERROR_CODE";
	
	/**
	 * Bit for recordGreeting: the kept greeting receives entry flag bit 2 and every other greeting
	 * loses it.
	 */
	static final int GREETINGFLAG_ACTIVATE = 1;
	/**
	 * Bit for recordGreeting: skip playing back the existing greeting and go straight to
	 * recording.
	 */
	static final int GREETINGFLAG_SKIP_PLAY = 2;
	
	/**
	 * Placeholder stage used when there are no stages and no splash layout; it shows placeholder
	 * text with a wait dialog until resetStages is called again.
	 */
	private static final String DUMMY_FIRST = "DUMMY_FIRST";
	/**
	 * Reserved stage names that move hlPos forward, back, or rerun the current stage.
	 */
	private static final String NEXT = "NEXT";
	private static final String PREV = "PREV";
	private static final String CURRENT = "CURRENT";
	
	private static final String GREETING_TYPE = "GREETING_TYPE";
	private static final String VVM_USE_MAIN_VIEW = "VVM_USE_MAIN_VIEW";
	/**
	 * Settings key for the wizard HTTP timeout in milliseconds; the default of 60000 ms is one
	 * minute.
	 */
	private static final String VVM_PROV_TIMEOUT = "VVM_PROV_TIMEOUT";
	private static final int VVM_PROV_TIMEOUT_DEFAULT = 60000;
	/**
	 * Delay in milliseconds between scheduling and starting the automatic INBOX sync in
	 * setSyncTimer.
	 */
	private static final int INITIAL_SYNC_TIMEOUT = 500;
	
	static final String LOG_TAG = "APP";
	
	/**
	 * Created on the serial runner queued by onCreate and set to null by onDestroy; isEngineBusy
	 * and isSynchronizing check for null, while the request methods use it directly.
	 */
	public VVMIPCWrapper ipc;
	
	/**
	 * Menu ids of the four tabs built in initialize; onTab maps each to a view.
	 */
	private static final int TAB_MESSAGES     = 2001;
	private static final int TAB_GREETINGS    = 2002;
	private static final int TAB_SETTINGS     = 2003;
	private static final int TAB_ABOUT        = 2004;
	
	/**
	 * Receiver of engine storage events; entry events arrive only for the storage name given to
	 * addListener, while busy and idle go to every registered wrapper.
	 */
	interface EngineListener {
		public void entryAdded(String storageName, int id); 
		public void entryDeleted(String storageName, int id);
		public void entryUpdated(String storageName, int id);
		public void onEngineBusy();
		public void onEngineIdle();
	}

	/**
	 * Callback for wizard commands that report a result vector: element 0 is an Integer response
	 * code and ACTIVATE-style error commands add a message string as element 1.
	 */
	interface RequestCallbackVector
	{
		public final static int RESPONSE_CODE_OK = 0;
		public final static int RESPONSE_CODE_FAIL = -1;
		public final static int RESPONSE_CODE_SKIP = -2;
		
		public void requestOnComplete(Vector response);
	}
	
	/**
	 * Callback for engine requests; actionCompleted maps IPC error -2 to
	 * RESPONSE_CODE_NOT_REGISTERED, 0 to OK and any other value to FAIL.
	 */
	interface RequestCallback
	{
		public final static int RESPONSE_CODE_OK = 0;
		public final static int RESPONSE_CODE_FAIL = -1;
		public final static int RESPONSE_CODE_SKIP = -2;
		public final static int RESPONSE_CODE_NOT_REGISTERED = -3;
		
		public void requestOnComplete(int response);
	}
	
	/**
	 * One registration from addListener; a listener may be registered several times under
	 * different storage names.
	 */
	private static class ListenerWrapper
	{
		String storageName;
		EngineListener listener; 
		
		ListenerWrapper(String storageName, EngineListener listener)
		{
			this.storageName = storageName;
			this.listener = listener;
		}
	}
	/**
	 * Pending engine request kept in requestsHash under its action id; either member may be null.
	 */
	private static class RequestParamsWrapper
	{
		DialogWait dialogWait;
		RequestCallback requestCallback; 
		
		RequestParamsWrapper(DialogWait dialogWait, RequestCallback requestCallback)
		{
			this.dialogWait = dialogWait;
			this.requestCallback = requestCallback;
		}
	}
	/**
	 * Tab menu items, null until initialize gets past the SIM check; getTabs hides them while
	 * provisioning.
	 */
	private MenuItemWrapper tabs[];
	/**
	 * When true, onResume places a call to the TUI number; showCallTUI sets it back to false.
	 */
	private boolean callTui;
	/**
	 * Parsed body of the last successful wizard HTTP request, or null; it is cleared at the start
	 * of every HTTP command and read by CHECK, the ERROR_ commands and every $ lookup that has no
	 * other response.
	 */
	private CommonUtils.ResponseContainer lastHttpResponse;
	/**
	 * HTTP connections of the wizard still running; access is synchronised on this vector, and
	 * membership decides whether a timeout or retry still acts on a connection.
	 */
	private Vector wizardHTTPConns = new Vector();
	/**
	 * Stages received by forceWizard while the splash or licence view is showing; the splash timer
	 * or the licence accept action hands them to the wizard.
	 */
	String wizardStages;

	/**
	 * Set when a notification is opened while the splash is visible; initialize replays
	 * notificationData once and clears the flag.
	 */
	private boolean notificationDelayed;
	private String notificationData;
	
	/**
	 * Created once in onCreate by reflection; setScreen and DUMMY_FIRST write the stage text into
	 * its controlText.
	 */
	WizardView wizardView = null;
	private DialogWait wizardWaitDlg;
	/**
	 * Pending 100 ms close of wizardWaitDlg; while it is set, createWizardWaitDialog cancels the
	 * close and reuses the dialog.
	 */
	SCTimer waitDialogDismissTimer = null;
	
	/**
	 * Wizard variables keyed by upper-case names, filled by PUT, INPUT, initStage (PHONE,
	 * PHONE_NET) and wizardHTTPError (ERROR_CODE), and read through getValue.
	 */
	private Hashtable values = new Hashtable();
	private Vector listeners = new Vector();
	
	/**
	 * Auto-lock timer from setupClientLock, the delayed INBOX sync from setSyncTimer, and the
	 * timer of the most recent WAIT command; onDestroy destroys all three.
	 */
	private SCTimer clientLockTimer;
	private SCTimer initialSyncTimer;
	private SCTimer waitTimer;
	
	/**
	 * Wait dialog behind isStartedBySystemFlagSet; killFirstSyncWait dismisses it with code 1 and
	 * clears it.
	 */
	private DialogWait firstSyncWait;
	/**
	 * Dialog shown by the DUMMY_FIRST stage; resetStages and onDestroy skip it.
	 */
	private DialogWait dummyWait;
	
	/**
	 * Action id (Integer) to RequestParamsWrapper; entries are removed when a result is reported,
	 * and killWaits clears them all, after which late engine results are only logged.
	 */
	private Hashtable requestsHash = new Hashtable();
	
	public VVMApp(ProcessAccess handler) {
		super(handler);
	}

	/**
	 * Bit 1 of the returned flags is set for any non-zero VVM_APP_TYPE, the same setting that
	 * picks the inbox and greeting views in initialize.
	 */
	@Override
	public int getAppFlags()
	{
		int flags = 0;
		if (VVMSettings.get("VVM_APP_TYPE", 0) != 0)
			flags |= 1;
			
		return flags;
	}
	
	@Override
	public void onCreate() {

		FactoryLogger.getLogger().write(2, LOG_TAG, "App: onCreate " + UI_PROC_NAME + " v" + Variants.getVariant(0) + " Variant " + 
					Variants.getVariant(1) + " v" + Variants.getVariant(2) + " device:" + UtilsOS.getPlatform());
		ReportCollector.increment("APP_OPENED");

		// VVM_IS_RUN_ENGINE is written and saved only when it is still 0, so later starts do not
		// rewrite the settings file.
		if (VVMSettings.get("VVM_IS_RUN_ENGINE", 0) == 0)
		{
			VVMSettings.set("VVM_IS_RUN_ENGINE", 1);
			VVMSettings.saveSettings();
		}
		
		FactoryNotificationManager.getNotificationManager().setListener(this);

		// ipc stays null until this queued task runs, so code reached before it must not rely on
		// the IPC wrapper.
		UtilsOS.runSerially(new Runnable()
		{
			public void run()
			{
				ipc = new VVMIPCWrapper(getProcessIdentifier());
				ipc.setUIListener(VVMApp.this);
				ipc.openSession();
				// check for TUI call required

				if (VVMSettings.get("VVM_CALL_TUI_NOTIFICATION", 0) == 1
						&& isMsgSyncPending() && !ipc.isEngineBusy()) {
					showCallTUI();
				}

			}
		});

		wizardStages = null;
		// The wizard view is created before any view is shown because forceWizard, setScreen and
		// DUMMY_FIRST write into it; initView returns null on failure and setScreen checks for
		// that.
		wizardView = (WizardView)initView("WizardView");
		// With a splash layout the splash timer calls initialize later; without one initialization
		// runs right away.
		if (LayoutItem.isLayoutExits(SplashView.LAYOUT_PREFIX + "view"))
		{
		    
			new SplashView();
			setViewEx(UIDefines.VIEW_ID_SPLASH, null, false);
		}
		else
		{
			initialize();
		}

	}
	
	/**
	 * Loads a class from com.lanretec.vvm.ui through its no-argument constructor. A failure is
	 * logged and returns null.
	 */
	private Object initView(String name)
	{
		Object obj = null;
		try
		{
			Class clazz = Class.forName("com.lanretec.vvm.ui." + name);
			obj = clazz.newInstance();
		}
		catch(Exception e)
		{
			FactoryLogger.getLogger().write(1, LOG_TAG, e, "Error while initializing view {0}", new Object[]{name});
		}
		return obj;
	}

	/**
	 * Returns false only when the SIM switch check is enabled (default 1), no IMSI has been saved
	 * yet, the current IMSI is non-empty and it matches none of the configured prefixes; a valid
	 * first IMSI is saved, and later IMSIs are not compared with it here.
	 */
	private boolean validateSim() 
	{
		boolean result = true;

		String VVM_IMSI = "VVM_IMSI";
		
		int simSwitchState = VVMSettings.get("VVM_CHECK_SIM_SWITCH", 1);
		if (simSwitchState != 0)
		{	
			String oldIMSI = VVMSettings.get(VVM_IMSI, "");
			String imsi = UtilsOS.getIMSI();
			FactoryLogger.getLogger().write(LOG_TAG, "Old IMSI " + oldIMSI + " Current IMSI " + imsi);
			if (imsi != null && imsi.length() > 0 && oldIMSI.length() == 0) 
			{
				if (!isIMSIValid(imsi))
				{
					result = false;
				}
				else 
				{
					// store it when no IMSI was saved yet
					VVMSettings.set(VVM_IMSI, imsi);
					VVMSettings.saveSettings();
				}
			}
		}
		
		return result;
	}
	/**
	 * True when no VVM_IMSI_PREFIXES are configured; otherwise the IMSI must start with one of the
	 * '|'-separated prefixes, so with "123|45" the IMSI "4567" passes and "5555" fails.
	 */
	private boolean isIMSIValid(String imsi)
	{
		boolean result = true;
		String values = VVMSettings.get("VVM_IMSI_PREFIXES", null);
		if (values != null && values.length() > 0)
		{
			result = false;
			String[] imsiPrefixes = CommonUtils.split(values, '|');
			for (int i = 0; i < imsiPrefixes.length; i++)
			{
				if (imsi.startsWith(imsiPrefixes[i]))
				{
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Called once from onCreate or later from the splash view; an invalid SIM ends in an error
	 * dialog whose OK exits the process, otherwise views and tabs are set up and the first screen
	 * is chosen.
	 */
	public void initialize()
	{
		if (!validateSim())
		{
			String errMsg = ResourceBundle.getString("TXT_ERROR_IMSI_NOT_VALID");
			// Falls back to the general error text when the resource has no IMSI-specific message.
			if (errMsg == null || errMsg.length() == 0)
			{
				errMsg = ResourceBundle.getString("TXT_ERROR_GENERAL");
			}

    		DialogBase db = getUIManager().createQueryDialog(ResourceBundle.getString("TXT_ERROR_CAPTION"),
                                                             errMsg,
                                                             ResourceBundle.getString("TXT_CMDOK"),
                                                             null);
    		db.show(new DialogBase.DialogListener()
    		{
    		    public boolean onResult(final int result, final Object userData)
    		    {
    		        switch(result)
    		        {
    		        case 0:
    		            exitProcess();
    		            break;
    		        default:
    		            break;
    		        }
    		        return true;
    		    }
    		});
    		
		}
		else 
		{
			// Instantiating the views is the whole step here; several nested views are built
			// directly and the others by name through initView.
			new AboutView();
			new InfoView();
			new EulaView();
			initView("SettingsView");
			initView("SoundsView");
			initView("ProtocolSettingsView");
			initView("PreferencesView");
			initView("VTTPreferencesView");
			initView("MessageView");

			// VVM_APP_TYPE selects which list and greeting views exist; a value other than 0, 1 or
			// 2 creates neither pair.
			switch (VVMSettings.get("VVM_APP_TYPE", 0)) {
			case 0:
				initView("FolderView");
				initView("GreetingsView");
				break;
			case 1:
				initView("UnifiedInboxView");
				initView("GreetingsView");
				break;
			case 2:
				initView("MsgsView");
				initView("GreetingsEditView");
				break;
			}
			
			initView("HelpView");
			initView("LockPrefView");
			initView("LockScreenView");

			if (hasMainView())
				initView("MainView");

			tabs = new MenuItemWrapper[] {
					new MenuItemWrapper(1, TAB_MESSAGES,
							ResourceBundle.getString("TXT_TAB_MSGS"),
							"tab_msgs"),
					new MenuItemWrapper(1, TAB_GREETINGS,
							ResourceBundle.getString("TXT_GREETINGS"),
							"tab_greetings"),
					new MenuItemWrapper(1,
							TAB_SETTINGS,
							ResourceBundle.getString("TXT_SETTINGS"),
							"tab_settings"),
					new MenuItemWrapper(1, TAB_ABOUT,
							ResourceBundle.getString("TXT_CMD_ABOUT"),
							"tab_about") };

			// States 0 and 1 are treated as not yet provisioned, as in getTabs and
			// validateRoamingData, and lead into the licence view or the wizard.
			int state = getVVMState();

			if (state == 0 || state == 1)
			{
				// Jump target 17 is taken only when an eula_view layout exists; otherwise jump 9
				// with WizardViewParams opens the wizard with no stages.
				if (LayoutItem.isLayoutExits("eula_view"))
				{
					jumpSetView(17, null);
				}
				else
				{
					jumpSetView(9, new WizardView.WizardViewParams(null));
				}
			}
			else
			{
				if (hasMainView())
				{
					setView(UIDefines.VIEW_ID_MAIN, null);
				}
				else
				{
					setView(UIDefines.VIEW_ID_INBOX, new Boolean(false));
				}
				
				// suggest activation when inactive and not roaming
				if( getActiveState() == false && (FactoryTelephony.getTelephonyObserver().getNetworkStatus() & 2) == 0)
				{
					activateSuggestion();
				}
			}

			// The lock screen is set after the first view so it ends up on top of whichever view
			// was chosen above.
			if(VVMSettings.get("VVM_CLIENT_LOCK_ON", 0) == 1 && VVMSecureSettings.get("VVM_CLIENT_LOCK_PIN", "").length() > 0)
			{
				setView(UIDefines.VIEW_ID_LOCK_SCREEN, new Boolean(true));
			}
			
			// Shows the roaming-data dialog if needed; the returned flag is not used here.
			validateRoamingData();
			
			// A notification opened while the splash was visible is handled only now, after the
			// views exist.
			if ( notificationDelayed )
			{
			    notificationDelayed = false;
			    onNotificationOpened(notificationData);
			}
		}
	}
	
	@Override
	public void onResume()
	{
		FactoryLogger.getLogger().write(2, LOG_TAG, "App: onResume " + UI_PROC_NAME + " v" + Variants.getVariant(0) + " Variant " + 
					Variants.getVariant(1) + " v" + Variants.getVariant(2) + " device:" + UtilsOS.getPlatform());
		super.onResume();
		ReportCollector.increment("APP_OPENED");

		if (getVVMState() == 2 && getActiveState())
		{
			setSyncTimer();
		}	
	    
	    
		// The call is queued with runSerially rather than placed inside the resume callback
		// itself.
		if (callTui) 
		{
			UtilsOS.runSerially(new Runnable()
			{
				public void run()
				{
					showCallTUI();
				}
			});
		}
		validateRoamingData();
		// In state 0 outside the wizard view the session is closed and reopened to reconnect to
		// the engine.
		if (getVVMState() == 0 && (getCurrentView() == null || getCurrentView().getId() != UIDefines.VIEW_ID_WIZARD))
		{
			
			ipc.closeSession();
			ipc.openSession();
			
		}			    
			
	}
	
	@Override
	public void onIPCSessionConnected()
	{
		if (!ipc.peerConnected())
		{
			UtilsOS.runApplication(UI_PROC_NAME, new String[]{"engine"}, true);
		}
		else if (getVVMState() == 2 && getActiveState())
		{
			setSyncTimer();
		}
	}
	
	/**
	 * Returns null in states 0 and 1 so no tabs appear during provisioning.
	 */
	public MenuItemWrapper[] getTabs()
	{
		int state = getVVMState();
		return state == 0 || state == 1 ? null : tabs;
	}
	
	public void onTab(int id)
	{
		switch(id)
		{
		case TAB_MESSAGES:
			jumpSetView(2, new Boolean(false));
			break;
		case TAB_GREETINGS:
			jumpSetView(3, new GreetingsViewParams(false));
			break;
		case TAB_SETTINGS:
			jumpSetView(4, new Boolean(false));
			break;
		case TAB_ABOUT:
			setView(UIDefines.VIEW_ID_ABOUT, new Boolean(false));
			break;
		}
	}
	
	/**
	 * Reads PROTO_STATE for the protocol in VVM_PROTOCOL; with local NUT management on, states 1
	 * and 2 both become 2 unless VVM_NUT_LOCAL_STATE is 1, which is also its default, so with
	 * PROTO_STATE 2 and no local state saved the result is 1.
	 */
	public int getVVMState()
	{
		int type = VVMSettings.get("VVM_PROTOCOL", 0);
		int vvmState = VVMSettings.get("PROTO_STATE", 0, type);
		
		if ((vvmState == 2 || vvmState == 1) && 
		    VVMSettings.get("VVM_MANAGE_NUT_STATE_LOCALLY", 0) == 1)
		{
		    vvmState = 2;
		    int nutState = VVMSettings.get("VVM_NUT_LOCAL_STATE", 1);
		    if (nutState == 1)
		    {
		        vvmState = 1;
		    }
		}

		return vvmState;
	}
	
	public void onDestroy() 
	{
		wizardHTTPAbortAll();
		
		if (clientLockTimer != null)
		{
			clientLockTimer.destroy();
			clientLockTimer = null;
		}
		
		if (initialSyncTimer != null)
		{
			initialSyncTimer.destroy();
			initialSyncTimer = null;
		}

		if (waitTimer != null)
		{
			waitTimer.destroy();
			waitTimer = null;
		}

		if (dummyWait != null)
		{
			dummyWait.skip();
			dummyWait = null;
		}
		killWaits();
		
		if (ipc != null)
		{
			ipc.closeSession();
			ipc = null;
		}	
	}
	
	/**
	 * True while the first-sync wait dialog is alive; clearStartedBySystemFlag dismisses it.
	 */
	public boolean isStartedBySystemFlagSet()
	{
		return firstSyncWait != null;
	}
	
	public void clearStartedBySystemFlag()
	{
		killFirstSyncWait();
	}
	
	/**
	 * Identifier passed to the VVMIPCWrapper constructor in onCreate.
	 */
	public String getProcessIdentifier()
	{
		return "THEAPP";
	}
	
	public void showAbout()
	{
		setView(UIDefines.VIEW_ID_ABOUT, null);
	}
    
	/**
	 * Synchronized with actionStartOver so both do not change requestsHash at once; the wait
	 * dialog is dismissed before the callback runs.
	 */
	public synchronized void actionCompleted(int requestId, int ipcError) {
		if (ipcError == -2)
		{
			reportResult(requestId, RequestCallback.RESPONSE_CODE_NOT_REGISTERED, true);
		}
		else
		{
			reportResult(requestId, ipcError == 0 ? 
			                        RequestCallback.RESPONSE_CODE_OK : RequestCallback.RESPONSE_CODE_FAIL, true);
		}
		
	}

	/**
	 * Re-registers a pending request under the same id, which shows its wait dialog again through
	 * waitForResponse; unknown ids are ignored.
	 */
	public synchronized void actionStartOver(int requestId)
	{
		Integer id = new Integer(requestId);
		RequestParamsWrapper rpw = (RequestParamsWrapper)requestsHash.get(id);
		if (rpw != null) 
		{
			requestsHash.remove(id);
			waitForResponse(id, rpw.dialogWait, rpw.requestCallback);
		}
	}
	
	/**
	 * Forwards only to wrappers registered for this storage name; the same pattern is used for
	 * deletes and updates below.
	 */
	public void entryAdded(String storageName, int id) 
	{
		FactoryLogger.getLogger().write(3, LOG_TAG, "VVMApp: entryAdded");
		
		int size = listeners.size();
		for (int i = 0; i < size; i++)
		{
			ListenerWrapper lw = (ListenerWrapper)listeners.elementAt(i);
			if (lw.storageName.equals(storageName))
			{
				lw.listener.entryAdded(storageName, id);
			}
		}
	}

	public void entryDeleted(String storageName, int id) 
	{
		FactoryLogger.getLogger().write(3, LOG_TAG, "VVMApp: entryDeleted");
		
		int size = listeners.size();
		for (int i = 0; i < size; i++)
		{
			ListenerWrapper lw = (ListenerWrapper)listeners.elementAt(i);
			if (lw.storageName.equals(storageName))
			{
				lw.listener.entryDeleted(storageName, id);
			}
		}
	}

	public void entryUpdated(String storageName, int id) 
	{
		FactoryLogger.getLogger().write(3, LOG_TAG, "VVMApp: entryUpdated");
		
		int size = listeners.size();
		for (int i = 0; i < size; i++)
		{
			ListenerWrapper lw = (ListenerWrapper)listeners.elementAt(i);
			if (lw.storageName.equals(storageName))
			{
				lw.listener.entryUpdated(storageName, id);
			}
		}
	}
	
	/**
	 * Reloads settings and clears greetingsSynched so the next GREETING stage syncs again; null
	 * stages do nothing more, non-empty stages (re)start the wizard, and an empty string leaves
	 * the wizard if it is on screen.
	 */
	public void forceWizard(final String stages)
	{
		FactoryLogger.getLogger().write(3, LOG_TAG, "forceWizard");
		
		VVMSettings.loadSettings();
		greetingsSynched = false;

		if (stages != null)
		{
			showForeground(true);
			
			ViewBase view = getCurrentView();

			if (stages.length() > 0)
			{
				// The pending INBOX sync and all open dialogs are dropped before the wizard takes
				// over.
				if (initialSyncTimer != null)
				{
					initialSyncTimer.destroy();
					initialSyncTimer = null;
				}
				killWaits();
				
				// Already in the wizard: its stages are replaced and the walk restarts at position
				// 0.
				if (view != null && view.getId() == UIDefines.VIEW_ID_WIZARD)
				{
					((WizardView)view).setStages(stages);
					resetStages(stages, 0);
				}
				else if (view != null && (view.getId() == UIDefines.VIEW_ID_SPLASH || view.getId() == UIDefines.VIEW_ID_EULA))
				{
					wizardStages = stages;
				}
				else
				{
					jumpSetView(9, new WizardView.WizardViewParams(stages));
				}
			}
			else 
			{
				// An empty stage list leaves the wizard: HTTP work is aborted and the main view or
				// messages jump is taken, queued with runSerially.
				if (view != null && view.getId() == UIDefines.VIEW_ID_WIZARD)
				{
					killWaits();
					UtilsOS.runSerially(new Runnable()
					{
						public void run()
						{
							wizardHTTPAbortAll();
							if (hasMainView())
							{
								jumpSetView(1, null);
							}
							else
							{
								jumpSetView(2, new Boolean(false));
							}
						}
					});
				}
			}
		}
	}
	
	public void forceExit()
	{
		exitProcess();
	}
	
	/**
	 * Busy and idle go to every wrapper, so a listener registered under two storage names is
	 * called twice.
	 */
	public void onEngineBusy()
	{
		FactoryLogger.getLogger().write(3, LOG_TAG, "VVMApp: onEngineBusy");

		int size = listeners.size();
		for (int i = 0; i < size; i++)
		{
			ListenerWrapper lw = (ListenerWrapper)listeners.elementAt(i);
			lw.listener.onEngineBusy();
		}
	}

	public void onEngineIdle()
	{
		FactoryLogger.getLogger().write(3, LOG_TAG, "VVMApp: onEngineIdle");
		
		int size = listeners.size();
		for (int i = 0; i < size; i++)
		{
			ListenerWrapper lw = (ListenerWrapper)listeners.elementAt(i);
			lw.listener.onEngineIdle();
		}
	}
	
	/**
	 * Rebuilds the auto-lock timer; VVM_CLIENT_LOCK_AUTOLOCK is in minutes, so 5 gives 300000 ms,
	 * and no timer is made unless the lock is on, a PIN is set and the timeout is positive.
	 */
	public void setupClientLock()
	{
		if (clientLockTimer != null)
		{
			clientLockTimer.resetTimer();
			clientLockTimer.destroy();
			clientLockTimer = null;
		}

        final long autoLockTimeout = 60L * 1000L * VVMSecureSettings.get("VVM_CLIENT_LOCK_AUTOLOCK", 0);
        if (VVMSettings.get("VVM_CLIENT_LOCK_ON", 0) == 1 && 
        	VVMSecureSettings.get("VVM_CLIENT_LOCK_PIN", "").length() > 0 &&
        	autoLockTimeout > 0)
        {
			clientLockTimer = new SCTimer(new SCTimer.SCTimerListener()
			{
				// Re-arms for the remaining time when the user was active: firing at 300000 ms
				// with the last activity 120000 ms ago gives an idle time of 120000, so the timer
				// is set for another 180000 ms instead of locking.
				public void scTimerOnTimer(Object userData)
				{
					long idleTime = System.currentTimeMillis() - UtilsOS.getLastUserActivityTime();
					if (idleTime > autoLockTimeout)
					{
						setView(UIDefines.VIEW_ID_LOCK_SCREEN, new Boolean(false));
					}
					else
					{
						clientLockTimer.setTimer(autoLockTimeout - idleTime);
					}
				}
			});
			clientLockTimer.setTimer(autoLockTimeout);
        }
	}
	
	/**
	 * A second registration of the same listener object for the same storage name is ignored.
	 */
	public void addListener(String storageName, EngineListener listener)
	{
		int size = listeners.size();
		
		for (int i = 0; i < size; i++)
		{
			ListenerWrapper lw = (ListenerWrapper)listeners.elementAt(i);
			if (lw.storageName.equals(storageName) && lw.listener == listener)
				return;
		}
		
		ListenerWrapper lw = new ListenerWrapper(storageName, listener);
		listeners.addElement(lw);
	}

	public void removeListener(String storageName, EngineListener listener)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			ListenerWrapper lw = (ListenerWrapper)listeners.elementAt(i);
			if (lw.storageName.equals(storageName) && lw.listener == listener)
			{
				// The index is stepped back after removal so the element that moved into this slot
				// is checked too.
				listeners.removeElementAt(i--);
			}
		}
	}
	
	/**
	 * Only storages with flag bit 4 are synced through the engine; otherwise the callback gets
	 * FAIL at once, and a rejected start (-1) shows the general error dialog. No wait dialog is
	 * shown.
	 */
	public void syncStorage(VVMStorage storage, int flags, RequestCallback rc) {
		

		if ((storage.getFlags() & 4) != 0)
		{
			int actionId = ipc.startSync(storage.getStorageName(), flags);
			if (rc != null && actionId != -1)
			{
				waitForResponse(actionId, null, rc);
			}
			else if (rc != null)
			{
				internalError(rc);
			}
		}
		else if (rc != null)
		{
			rc.requestOnComplete(VVMApp.RequestCallback.RESPONSE_CODE_FAIL);
		}
	
	}
	
	public void syncStorage(VVMStorage storage)
	{
		syncStorage(storage, 0, null);
	}
	
	public void syncStorage(VVMStorage storage, int flags)
	{
		syncStorage(storage, flags, null);
	}


	
	/**
	 * Returns false before the IPC wrapper exists and after onDestroy.
	 */
	public boolean isEngineBusy()
	{
		return ipc == null ? false : ipc.isEngineBusy();
	}
	
	public boolean isSynchronizing(String storage)
	{
		return ipc == null ? false : ipc.isSynchronizing(storage);
	}
	
	/**
	 * Unlike most requests this wait dialog has a cancel button, whose result 1 reports FAIL and
	 * cancels the engine action.
	 */
	public void syncGreetings(String waitMsg, final int flags, RequestCallback rc)
	{
		DialogWait dw = getUIManager().createWaitDialog(waitMsg, null, ResourceBundle.getString("TXT_CBACANCEL"));	
		syncGreetings(flags, dw, rc);

	}
	
	/**
	 * When the start is rejected the given dialog is never shown.
	 */
	public void syncGreetings(final int flags, DialogWait dw, RequestCallback rc)
	{
		int actionId = ipc.startSync("GREETINGS", flags);
		if (actionId != -1) {
			waitForResponse(actionId, dw, rc);
		}
		else if (rc != null) 
		{
			internalError(rc);
		}
	}
	
	/**
	 * The wait dialog is created only after the engine accepts the request; the same pattern holds
	 * for the other request methods below.
	 */
	public void changeLanguage(String language, RequestCallback rc)
	{
		int actionId = ipc.startLanguageChange(language);
		if (actionId != -1) 
		{
			DialogWait dw = getUIManager().createWaitDialog(ResourceBundle.getString("TXT_LANGUAGECHANGE_WAIT"), null, null);
			waitForResponse(actionId, dw, rc);
		}
		else if (rc != null) 
		{
			internalError(rc);
		}
	}
	
	public void changePIN(String oldPIN, String newPIN, RequestCallback rc)
	{
		int actionId = ipc.startPINChange(oldPIN, newPIN);
		if (actionId != -1) 
		{
			DialogWait dw = getUIManager().createWaitDialog(ResourceBundle.getString("TXT_PINCHANGE_WAIT"), null, null);
			waitForResponse(actionId, dw, rc);
		}
		else if (rc != null) 
		{
			internalError(rc);
		}
	}
	
	/**
	 * Builds a language picker from languages.txt lines "type|code|name" that match the current
	 * protocol and appear in PROTO_SUPPORTED_LANGUAGES; missing data shows a configuration error
	 * and passes 1 to the callback.
	 */
	public void changeLanguageInteractive(final RequestCallback rc, final boolean fromWizard)
	{
		VVMSettings.loadSettings();
		int type = ProtocolManager.getInstance().getCurrentProtocol();
		final String currentLanguage = VVMSettings.get("PROTO_CURRENT_LANGUAGE", "", type);
		String supportedLanguages = VVMSettings.get("PROTO_SUPPORTED_LANGUAGES", "", type);
		String[] langs = CommonUtils.split(supportedLanguages, '|');
		
		FactoryLogger.getLogger().write(3, VVMApp.LOG_TAG, "supported languages " + supportedLanguages);
		
		InputStream is = UtilsOS.getResourceFileStream("languages.txt");
		int length = 0;
		
		String[] fileLines = null;
		try
		{
			// available() is taken as the whole resource length, and a zero length leaves
			// fileLines null.
			length = is.available();
		}
		catch (Exception e)
		{
			FactoryLogger.getLogger().write(2, LOG_TAG, "changeLanguageInteractive: exception");
			FactoryLogger.getLogger().write(2, LOG_TAG, e);
		}
		if (length > 0)
		{
			byte[] arr = new byte[length];
			try
			{
				int read = 0, n;
				// read may return fewer bytes than asked, so reading repeats until the length is
				// filled or read returns no data.
				while (read < length && (n = is.read(arr, read, length - read)) > 0)
					read += n;
				// CRLF line ends are turned into LF before splitting, so lines carry no trailing
				// '\r'.
				fileLines = CommonUtils.split(CommonUtils.replace(new String(arr), "\r\n", '\n'), '\n');
				is.close();
			}
			catch (Exception e)
			{
				FactoryLogger.getLogger().write(2, LOG_TAG, "changeLanguageInteractive: exception");
				FactoryLogger.getLogger().write(2, LOG_TAG, e);
			}
		}
	
		Vector choiceList = new Vector();

		// Any of these gaps ends in the error dialog, and the callback receives 1 whatever button
		// closes it.
		if (fileLines == null || currentLanguage.length() == 0 || langs.length == 0)
		{
			DialogBase dlg = getUIManager().createQueryDialog(
					ResourceBundle.getString("TXT_CHANGE_LANGUAGE"),
					ResourceBundle.getString("TXT_LANGUAGE_CHANGE_CONFIG_ERROR"),
					ResourceBundle.getString("TXT_CMDOK"),
					null);
			dlg.show(new DialogBase.DialogListener()
			{
				public boolean onResult(int result, Object userData)
				{
					if (rc != null)
					{
						rc.requestOnComplete(1);
					}
					return true;
				}
			});
			return;
		}
		
		
		for (int i = 0; i < fileLines.length; i++)
		{
			String[] fields = CommonUtils.split(fileLines[i], '|');
			// With type 1 and supported languages "en|fr", the line "1|en|English" becomes a
			// choice labelled English with value en, while "2|en|English" and "1|de|German" are
			// skipped.
			if (fields.length == 3 && Integer.parseInt(fields[0]) == type)
			{
				String code = fields[1];
				boolean found = false;
				for (int j = 0; j < langs.length; j++)
				{
					if (langs[j].equals(code))
					{
						found = true;
						break;
					}
				}
				if (found)
				{
					InputItemWrapper.Choice ch = new InputItemWrapper.Choice(fields[2], code);
					choiceList.addElement(ch);
				}
			}
		}
		InputItemWrapper.Choice[] choices = new InputItemWrapper.Choice[choiceList.size()];
		choiceList.copyInto(choices);
		final InputItemWrapper input = new InputItemWrapper(8, ResourceBundle.getString("TXT_PICK_TUI_LANGUAGE"), choices, currentLanguage);
		DialogInput dlg = getUIManager().createInputDialog(
				"",
				input,
				ResourceBundle.getString("TXT_CMDOK"),
				ResourceBundle.getString("TXT_CBACANCEL"));
		dlg.show(new DialogBase.DialogListener()
		{
			public boolean onResult(int result, Object userData)
			{
				if (result == 0)
				{
					
					// From the wizard the change is sent even when the same language is picked;
					// otherwise an unchanged choice completes with result 0 without an engine
					// request.
					if (fromWizard || !currentLanguage.equals((String)input.value))
					{
						changeLanguage((String)input.value, rc);
					}
					else 
					{
						if (rc != null)
						{
							rc.requestOnComplete(result);
						}
					}
				}
				else
				{
					if (rc != null)
					{
						rc.requestOnComplete(result);
					}
				}
				return true;
			}
		});
	}
	
	/**
	 * Runs a three-step PIN dialog: the old PIN is asked only when PROTO_DEFAULT_PIN is empty,
	 * then the new PIN is checked by validatePIN and retyped; any cancel passes the dialog result
	 * to the callback.
	 */
	public void changePINInteractive(final RequestCallback rc)
	{
		int type = ProtocolManager.getInstance().getCurrentProtocol();
		VVMSettings.loadSettings();
		final String oldPIN = VVMSettings.get("PROTO_DEFAULT_PIN", "", type);
	
		// Holds the step reached and the PINs entered so far, shared by the one listener reused
		// across all dialogs.
		final class PINDescr
		{
			static final int PIN_STATE_OLD = 0;
			static final int PIN_STATE_NEW = 1;
			static final int PIN_STATE_CONFIRM = 2;
			
			String oldPIN;
			String newPIN;		
			int state;
		}
		
		final PINDescr pinDescr = new PINDescr();
		// The same listener instance is handed to every PINChangeDlg call, so its behaviour
		// follows pinDescr.state.
		final class PINDialogListener extends DialogBase.DialogListener
		{
			public boolean onResult(int result, Object userData) {
				if (result == 0)
				{
					switch(pinDescr.state)
					{
					case PINDescr.PIN_STATE_OLD:
						pinDescr.oldPIN = (String) userData;
						pinDescr.state = PINDescr.PIN_STATE_NEW;
						PINChangeDlg(ResourceBundle.getString("TXT_PIN_QUERY"), this);
						break;
					case PINDescr.PIN_STATE_NEW:
						String newPIN = (String) userData;
						// No confirmation is given here, so only sameness with the old PIN and the
						// length limits are checked.
						String error = validatePIN(pinDescr.oldPIN, newPIN, null);
						if (error == null)
						{
							pinDescr.newPIN = newPIN;
							pinDescr.state = PINDescr.PIN_STATE_CONFIRM;
							PINChangeDlg(ResourceBundle.getString("TXT_PIN_RETYPE_QUERY"), this);
						}
						else
						{
							DialogBase dlg = getUIManager().createQueryDialog(
									ResourceBundle.getString("TXT_CHANGE_PIN"),
									error,
									ResourceBundle.getString("TXT_CMDOK"),
									null);
							dlg.show(new DialogBase.DialogListener()
							{
							    public boolean onResult(int result, Object data)
							    {
									// After an error the user is asked for the new PIN again; the
									// state is still PIN_STATE_NEW.
									PINChangeDlg(ResourceBundle.getString("TXT_PIN_QUERY"), PINDialogListener.this);
									return true;
							    }
							});
						}
						break;
					case PINDescr.PIN_STATE_CONFIRM:
						String confirmedPIN = (String) userData;
						error = validatePIN(pinDescr.oldPIN, pinDescr.newPIN, confirmedPIN);
						if (error == null)
						{
							changePIN(pinDescr.oldPIN, pinDescr.newPIN, rc);
						}
						else
						{
							DialogBase dlg = getUIManager().createQueryDialog(
									ResourceBundle.getString("TXT_CHANGE_PIN"),
									error,
									ResourceBundle.getString("TXT_CMDOK"),
									null);
							dlg.show(new DialogBase.DialogListener()
							{
							    public boolean onResult(int result, Object data)
							    {
									// A failed retype returns to the new-PIN step, so the user
									// enters both new values again.
									pinDescr.state = PINDescr.PIN_STATE_NEW;
									PINChangeDlg(ResourceBundle.getString("TXT_PIN_QUERY"), PINDialogListener.this);
									return true;
							    }
							});
						}
						break;
					default:
						rc.requestOnComplete(1);
					}
				}
				else
				{
					if (rc != null)
					{
						rc.requestOnComplete(result);
					}
				}
				return true;
			}
		};
		
		final PINDialogListener pinDlgListener = new PINDialogListener();
		if (oldPIN.length() == 0)
		{
			PINChangeDlg(ResourceBundle.getString("TXT_OLD_PIN_QUERY"), pinDlgListener);
		}
		else
		{
			pinDescr.oldPIN = oldPIN;
			pinDescr.state = PINDescr.PIN_STATE_NEW;
			PINChangeDlg(ResourceBundle.getString("TXT_PIN_QUERY"), pinDlgListener);
		}
	}
	
	/**
	 * Deposits entry entryId from UI_TEMP_STORAGE through the engine, with a cancellable wait
	 * dialog.
	 */
	public void depositMessage(int entryId, RequestCallback rc)
	{
		int actionId = ipc.depositMessage("UI_TEMP_STORAGE", entryId);
		if (actionId != -1)
		{
			DialogWait dw = getUIManager().createWaitDialog(ResourceBundle.getString("TXT_DEPOSIT_WAIT"), null, ResourceBundle.getString("TXT_CBACANCEL"));	
			waitForResponse(actionId, dw, rc);
		}
		else if (rc != null) 
		{
			internalError(rc);
		}
	}
	
	/**
	 * Starts the engine setup with the given flags; the wizard passes 2 by default and 1 for
	 * CONFIG_SMS.
	 */
	public void setup(int flags, final RequestCallback rc)
	{
		int actionId = ipc.startSetup(flags);
		if (actionId != -1) 
		{
			String text = ResourceBundle.getString("TXT_ACTIVATION_MSG");
			DialogWait dw = getUIManager().createWaitDialog(text, null, null);
			String title = ResourceBundle.getString("TXT_ACTIVATION_MSG_TITLE");
			// A title is set only when the resource has one, and the text is set again after the
			// title.
			if (title.length() > 0)
			{
				dw.setTitle(title);
				dw.setText(text);
			}
			waitForResponse(actionId, dw, rc);
		}
		else if (rc != null) 
		{
			internalError(rc);
		}
	}
	
	public void changeActiveState(boolean newState, final RequestCallback rc)
	{
		int actionId = ipc.startActiveStateChange(newState ? 1 : 0);
		if (actionId != -1) 
		{
			DialogWait dw = getUIManager().createWaitDialog(ResourceBundle.getString("TXT_ACTIVE_CHANGE_WAIT"), null, null);
			// Settings are reloaded before the caller's callback runs, so it reads the state the
			// engine wrote.
			waitForResponse(actionId, dw, new RequestCallback()
			{
				public void requestOnComplete(int response)
				{
					VVMSettings.loadSettings();
					if (rc != null)
						rc.requestOnComplete(response);
				}
			});
		}
		else if (rc != null) 
		{
			internalError(rc);
		}
	}
	
	public void settingsChanged(RequestCallback rc)
	{
		int actionId = ipc.startSettingsChange();
		if (actionId != -1) 
		{
			DialogWait dw = getUIManager().createWaitDialog(ResourceBundle.getString("TXT_SETTINGS_CHANGE_WAIT"), null, null);
			waitForResponse(actionId, dw, rc);
		}
		else if (rc != null) 
		{
			internalError(rc);
		}
	}
	
	/**
	 * Same request as settingsChanged, without a wait dialog.
	 */
	public void settingsChangedNoWait(RequestCallback rc)
	{
		int actionId = ipc.startSettingsChange();
		if (actionId != -1) 
		{
			waitForResponse(actionId, null, rc);
		}
		else if (rc != null) 
		{
			internalError(rc);
		}
	}
	
	public void protocolSettingsChanged(int flag, RequestCallback rc)
	{
		int actionId = ipc.startProtocolSettingsChange(flag);
		if (actionId != -1) 
		{
			DialogWait dw = getUIManager().createWaitDialog(ResourceBundle.getString("TXT_SETTINGS_CHANGE_WAIT"), null, null);
			waitForResponse(actionId, dw, rc);
		}
		else if (rc != null) 
		{
			internalError(rc);
		}
	}
	
	/**
	 * Used by the END wizard command to tell the engine the wizard is finished.
	 */
	private void closeWizard(RequestCallback rc)
	{
		int actionId = ipc.startCloseWizard();
		if (actionId != -1) 
		{
			DialogWait dw = getUIManager().createWaitDialog(ResourceBundle.getString("TXT_SETTINGS_WAIT"), null, null);
			waitForResponse(actionId, dw, rc);
		}
		else if (rc != null) 
		{
			internalError(rc);
		}
	}
	
	public void versionCheck(RequestCallback rc)
	{
		int actionId = ipc.startVersionCheck();
		if (actionId != -1) 
		{
			DialogWait dw = getUIManager().createWaitDialog(ResourceBundle.getString("TXT_PLEASEWAIT"), null, null);
			waitForResponse(actionId, dw, rc);
		}
		else if (rc != null) 
		{
			internalError(rc);
		}
	}
	
	/**
	 * AboutView treats -1 as a registered licence and any other value as trial days left.
	 */
	public int getLicenseDaysLeft()
	{
		return ipc.getLicenseDaysLeft();
	}
	
    /**
     * Returns identifier of the product.
     */
    protected String getProductIdentifier()
    {
        return UI_PROC_NAME;
    }

    /**
     * Returns app instance. 
     */
	static VVMApp getVVMApp() 
	{
		return (VVMApp)getApp();
	}
	
	/**
	 * PROTO_ACTIVE defaults to 1, so a protocol with no saved value counts as active.
	 */
	static boolean getActiveState()
	{
		int type = ProtocolManager.getInstance().getCurrentProtocol();
		return VVMSettings.get("PROTO_ACTIVE", 1, type) == 1;
	}
	
	/**
	 * Returns true only when the service is active and the network status is non-zero; an inactive
	 * service shows the roaming dialog when status bit 2 is set or offers activation, and status 0
	 * shows the no-network dialog.
	 */
	static boolean validateNetworkAction()
	{
		boolean result = false;
		if (getActiveState() == false)
		{
			if( (FactoryTelephony.getTelephonyObserver().getNetworkStatus() & 2) != 0)
			{
				DialogBase dialog = FactoryUIManager.getUIManager().createQueryDialog(ResourceBundle.getString("TXT_ROAMING"), 
						ResourceBundle.getString("TXT_ERROR_NO_OP_OFF_ROAMING"), ResourceBundle.getString("TXT_CMDOK"), 
						null);
				dialog.show(null);
			}
			else 
			{
				activateSuggestion();
			}
		}
		else if (FactoryTelephony.getTelephonyObserver().getNetworkStatus() == 0)
		{
			DialogBase dialog = FactoryUIManager.getUIManager().createQueryDialog(ResourceBundle.getString("TXT_NETWORK_PROBLEM"), 
					ResourceBundle.getString("TXT_ERROR_NO_OP_NO_NETWORK"), ResourceBundle.getString("TXT_CMDOK"), 
					null);
			dialog.show(null);						
		}
		else 
		{
			result = true;
		}
		
		return result;

	}

	/**
	 * VVM_USE_MAIN_VIEW defaults to 1, so the main view is used unless the protocol turns it off.
	 */
	public static boolean hasMainView()
	{
		int type = ProtocolManager.getInstance().getCurrentProtocol();
		return VVMSettings.get(VVM_USE_MAIN_VIEW, 1, type) == 1;
	}
    
	/**
	 * True only when VVM_USE_TRASH is 1 and one of the protocol's storages has flag bit 8.
	 */
	static boolean trashSupported()
	{
		boolean isTrashSupported = false;
		if (VVMSettings.get("VVM_USE_TRASH", 0) == 1)
		{
			int type = VVMSettings.get("VVM_PROTOCOL", 0);
			ProtocolManager.Protocol protocol = ProtocolManager.getInstance().getProtocolByType(type);
			ProtocolManager.StorageProps[] storProps = protocol.getSupportedStorages();
			for (int i = 0; i < storProps.length; i++)
			{
				if ((storProps[i].storageFlags & 8) != 0)
				{
					return true;
				}
			}
		}
		return isTrashSupported;
	}
	
    /**
     * The request is stored before the dialog is shown, so a result arriving early still finds it;
     * the dialog carries the action id as user data for its cancel handler.
     */
    private void waitForResponse(int actionId, DialogWait dw, final RequestCallback rc) 
    {
    	final Integer id = new Integer(actionId);
    	FactoryLogger.getLogger().write(3, LOG_TAG, "Waiting for action Id={0} dialog={1} callback={2}", new Object[]{id,dw,rc});
    	requestsHash.put(id, new RequestParamsWrapper(dw, rc));
    	if (dw != null)
    	{
    		dw.setUserData(id);
    		DialogBase.DialogListener dl = new DialogBase.DialogListener()
			{
				public boolean onResult(int result, Object userData) 
				{
					switch(result)
					{
					// Cancel (result 1) reports FAIL without dismissing the closing dialog, then
					// asks the engine to cancel; the engine's later completion no longer finds the
					// id and is only logged.
					case 1:
						final Integer id = (Integer)userData;
						reportResult(id, RequestCallback.RESPONSE_CODE_FAIL, false);
						ipc.cancelAction(id.intValue());
						break;
					}
					return true;
				}
			};
			
			dw.show(dl);
    	}
    }
    
    /**
     * The entry is removed before the callback runs, so a second result for the same id is only
     * logged and a callback that starts a new request cannot clash with it.
     */
    private void reportResult(int actionId, int result, boolean dismissDialog)
    {
        final Integer id = new Integer(actionId);
        FactoryLogger.getLogger().write(3, LOG_TAG, "Received result for action Id={0}", new Object[]{id});
    	RequestParamsWrapper rpw = (RequestParamsWrapper)requestsHash.get(id);
    	if (rpw != null)
    	{
    		FactoryLogger.getLogger().write(3, "Request dialog={0} callback={1}", new Object[]{rpw.dialogWait,rpw.requestCallback});
    		requestsHash.remove(id);
    		if (dismissDialog && rpw.dialogWait != null)
    		{
    			rpw.dialogWait.dismiss(0);
    		}
    		if (rpw.requestCallback != null)
    		{
    			rpw.requestCallback.requestOnComplete(result);
    		}
    	}
    	else 
    	{
            FactoryLogger.getLogger().write(3, "Request params not found for action");
    	}
    }
    
    /**
     * With no callback nothing is shown; otherwise the general error dialog passes FAIL to the
     * callback only for result 0.
     */
    private void internalError(final RequestCallback requestCallback)
    {
    	if (requestCallback != null)
    	{
	    	DialogBase db = getUIManager().createQueryDialog(ResourceBundle.getString("TXT_ERROR_CAPTION"),
	    			                                         ResourceBundle.getString("TXT_ERROR_GENERAL"),
	    			                                         ResourceBundle.getString("TXT_CMDOK"),
	    			                                         null);
	    	db.show(new DialogBase.DialogListener()
	    	{
	    	    public boolean onResult(final int result, final Object userData)
	    	    {
	    	        switch (result)
	    	        {
	    	        case 0:
	    	            requestCallback.requestOnComplete(RequestCallback.RESPONSE_CODE_FAIL);
	    	            break;
	    	        default:
	    	            break;
	    	        }

	    	        return true;
	    	    }
	    	});
    	}
    }
    
    /**
     * The dialog's text is passed as the userData argument of cb in place of the dialog's own user
     * data.
     */
    private void PINChangeDlg(String title, final DialogBase.DialogListener cb)
    {
    	final InputItemWrapper pinInput = new InputItemWrapper(4098, title, "");
		DialogInput dlg = getUIManager().createInputDialog(
				title,
				pinInput,
				ResourceBundle.getString("TXT_CMDOK"),
				ResourceBundle.getString("TXT_CBACANCEL"));
		
		dlg.show(new DialogBase.DialogListener()
	    {
			public boolean onResult(int result, Object userData)
			{
				return cb.onResult(result, pinInput.value);
			}
	    });
    }
    
    /**
     * Checks in this order: same as old PIN, shorter than the protocol minimum, longer than the
     * maximum, then retype mismatch; with limits 4 to 7, old "1234" and new "12" gives the
     * too-short text with 4 filled in. A null old or new PIN, or a null confirmation for the last
     * check, is not checked.
     */
    private String validatePIN(String oldPIN, String newPIN, String confirmedPIN)
    {
		String error = null;

		if (oldPIN != null && newPIN != null)
    	{
			ProtocolManager.Protocol proto = ProtocolManager.getInstance().getCurrentProtocolObject();

			final int maxPIN = proto.getMaxPINLength();
			final int minPIN = proto.getMinPINLength(); 
			
			if(oldPIN.equals(newPIN))
			{
				error = ResourceBundle.getString("TXT_ERROR_PIN_OLD_NEW_ARE_SAME");
			}
			else if( newPIN.length() < minPIN )
			{
				error = CommonUtils.format(ResourceBundle.getString("TXT_CODE_TOO_SHORT"), 
						         new String[]{String.valueOf(minPIN)});
			}
			else if( newPIN.length() > maxPIN)
			{
				error = CommonUtils.format(ResourceBundle.getString("TXT_CODE_TOO_LONG"), 
						         new String[]{String.valueOf(maxPIN)});
			}
			else if (confirmedPIN != null && !confirmedPIN.equals(newPIN))
			{
				error = ResourceBundle.getString("TXT_PIN_RETYPE_ERROR");
			}
    	}
		
		return error;
    }
    
	/**
	 * Either button exits the process.
	 */
	public void onNotificationDismissed(boolean actionButton, String userData) {
		FactoryLogger.getLogger().write(3, VVMApp.LOG_TAG, "onNotificationDismissed userData " + userData);
		exitProcess();

	}

	/**
	 * While the splash is shown the notification is stored and replayed by initialize. "VMS" calls
	 * the TUI: the tap comes after the activity is resumed, so at once. Other non-empty data is a
	 * message id; empty data opens the messages view (2).
	 */
	public void onNotificationOpened(String userData) {
		FactoryLogger.getLogger().write(3, VVMApp.LOG_TAG, "onNotificationOpened userData " + userData);

		ViewBase currentView = getCurrentView();

    	if (currentView != null && currentView.getId() == UIDefines.VIEW_ID_SPLASH)
    	{
            FactoryLogger.getLogger().write(3, VVMApp.LOG_TAG, "onNotificationOpened:  splash is opened, waiting");
    		notificationDelayed = true;
    		notificationData = userData;
    		return;
    	}

		// Reports to the framework that the system task is done before navigating.
		systemTaskFinished();
				
		// The lock screen is put back at the end when the lock is on and either no view or the
		// lock screen itself was current, so opening a message from the alert does not leave it
		// uncovered.
		boolean showScreenLock = false;
		if(VVMSettings.get("VVM_CLIENT_LOCK_ON", 0) == 1 && VVMSecureSettings.get("VVM_CLIENT_LOCK_PIN", "").length() > 0)
		{
			currentView = getCurrentView();
			if ( currentView == null || currentView.getId() == UIDefines.VIEW_ID_LOCK_SCREEN )
				showScreenLock = true;	
		}
		
		if(userData != null && !userData.equals("")) 
		{
			if(userData.equals("VMS"))
			{
				showCallTUI();
			}
			else 
			{
				// Non-empty data other than "VMS" is read as an INBOX entry id; an id with no
				// entry changes nothing.
				MessageHelper messageHelper = new MessageHelper("INBOX");
				VVMEntry entry = messageHelper.getEntry(Integer.parseInt(userData));
				if(entry != null)
				{
					killWaits();
					messageHelper.open(entry, null);
				}
			}
		}
		else 
		{	
			killWaits();
			currentView = getCurrentView();			
			// The messages jump is skipped when the inbox view is already current.
			if ( currentView == null || currentView.getId() != UIDefines.VIEW_ID_INBOX )
				jumpSetView(2, new Boolean(false));
		}
		
		if (showScreenLock)
			setView(UIDefines.VIEW_ID_LOCK_SCREEN, new Boolean(true));				
	}
	
	/**
	 * Dismisses the first-sync wait, skips whatever dialog is on top and forgets every pending
	 * request, so their callbacks will not run when results arrive.
	 */
	private void killWaits()
	{
		FactoryLogger.getLogger().write(3, VVMApp.LOG_TAG, "killing waits...");

		killFirstSyncWait();
		
		UIManager mgr = getUIManager();
		if (mgr != null)
		{
			DialogBase dlg = mgr.getCurrentDialog();
			if (dlg != null)
			{
				FactoryLogger.getLogger().write(3, VVMApp.LOG_TAG, "skipping dialog...");
				dlg.skip();
			}
		}

		requestsHash.clear();
	}
	
	private void killFirstSyncWait()
	{
		if (firstSyncWait != null)
		{
			FactoryLogger.getLogger().write(3, VVMApp.LOG_TAG, "killFirstSyncWait");
			firstSyncWait.dismiss(1);
			firstSyncWait = null;
		}
	}
	
	/**
	 * Yes starts setup with flags 2 and no callback; No does nothing.
	 */
	private static void activateSuggestion()
	{
		DialogBase dialog = FactoryUIManager.getUIManager().createQueryDialog(ResourceBundle.getString("TXT_UNACTIVATED"), 
				ResourceBundle.getString("TXT_ACTIVATE_SUGGESTION"), ResourceBundle.getString("TXT_CMDYES"), 
				ResourceBundle.getString("TXT_CMDNO"));
		dialog.show(new DialogBase.DialogListener()
		{
			public boolean onResult(int result, Object userData) {
				if (result == 0)
				{
					getVVMApp().setup(2, null);
				}
				return true;
			}
			
		});
	}

	
	/**
	 * Refreshes PHONE and PHONE_NET in values, clamps hlPos at 0 so PREV on the first stage reruns
	 * it, and runs the stage at hlPos; past the last stage nothing runs.
	 */
	private void initStage()
	{
		String ownPhone = UtilsOS.getPhoneNumber();
		if (ownPhone != null && ownPhone.length() > 0)
			values.put("PHONE", ownPhone);
		String radioType = UtilsOS.getPhoneRadioType();
		if (radioType != null && radioType.length() > 0)
			values.put("PHONE_NET", radioType);
		if (hlPos < 0)
			hlPos = 0;
		if (hlStages != null && hlStages.length > hlPos)
		{
			String stage = hlStages[hlPos];
			processCommand(stage, null);
		}
	}
	
	/**
	 * Set after a successful greeting sync and cleared by forceWizard; while false, any stage
	 * starting with GREETING syncs greetings first.
	 */
	private boolean greetingsSynched;
	
	/**
	 * On success the next command depends on whether any greeting (excluding flag 512) exists; on
	 * failure nextNeg runs.
	 */
	private void syncGreetingsWait(String waitMsg, final String nextPosExists, final String nextPosNone, final String nextNeg)
	{
		syncGreetings(waitMsg, 0, new RequestCallback()
		{
			public void requestOnComplete(int response)
			{
				if (response == RequestCallback.RESPONSE_CODE_OK)
				{
					greetingsSynched = true;
					VVMSettings.set("VVM_GREETING_INITIAL_SYNC", 1);
					VVMSettings.saveSettings();
					VVMEntry[] entries = VVMStorageFactory.createStorage("GREETINGS").getEntriesExcluding(512);
					if (entries.length > 0)
						processCommand(nextPosExists, null);
					else
						processCommand(nextPosNone, null);
				}
				else
					processCommand(nextNeg, null);
			}
		});
	
	}
	
	/**
	 * Replaces a greeting of the given type: the existing one is played and kept or re-recorded, a
	 * new recording is played back for approval, and a kept one is named, optionally made active,
	 * saved and synced before nextPos runs.
	 */
	private void recordGreeting(final int type, int flags, final String nextPos, final String nextNeg)
	{
		final PlayerRecorder playerRecorder = PlayerRecorder.getPlayerRecorder();
		final VVMStorage storage = VVMStorageFactory.createStorage("GREETINGS");
		final VVMEntry[] entries = storage.getEntriesExcluding(512);

		// One listener drives the whole flow as both the keep-dialog listener and the
		// player/recorder listener; oldEntry is the greeting chosen before recording starts.
		class PlayerRecorderListenerEx extends DialogBase.DialogListener implements PlayerRecorder.PlayerRecorderListener
		{
			VVMEntry oldEntry = null;

			public boolean onResult(int result, Object userData)
			{
				VVMEntry entry = (VVMEntry)userData;
				// Yes keeps the entry shown; a new recording replaces oldEntry, which is deleted
				// once a different entry is kept.
				if (result == 0)
				{
					if (entry != null)
					{
						String greetingName = ProtocolManager.resolveGreetingTypeInResource(type);
						entry.setValue("GREETING_NAME", greetingName);
						
						// Activation moves entry flag bit 2 so that the kept greeting is the only
						// one carrying it.
						if( (flags & GREETINGFLAG_ACTIVATE) != 0)
						{
							for (int i = 0; i < entries.length; i++)
							{
								if( (entries[i].getFlags() & 2) != 0)
								{
									entries[i].setFlags(entries[i].getFlags() & ~2);
									storage.updateEntry(entries[i]);
								}
							}
							entry.setFlags(entry.getFlags() | 2);
							storage.updateEntry(entry);
						}
						
						storage.updateEntry(entry);
						if (oldEntry != null && oldEntry != entry)
						{
							storage.deleteEntry(oldEntry);
						}
						
						//New version of greeting
						ReportCollector.increment("GREETING_CHANGED");
						syncGreetingsWait(ResourceBundle.getString("TXT_GREETING_SYNC_ACTIVATE_WAIT"), nextPos, nextPos, nextNeg);
					}
				}
				else
				{
					// No deletes the entry that was played, whether old or new, and starts a fresh
					// recording.
					if (entry != null)
					{
						storage.deleteEntry(entry);
						startRecord(storage, type, playerRecorder);
					}
				}
				return true;
			}

			public void playerRecorderPlayResult(int result, Object userData)
			{
				int type = ((VVMEntry)userData).getValue(GREETING_TYPE, 0);
				String greetingName = ProtocolManager.resolveGreetingTypeInResource(type);
				DialogBase dialog = getUIManager().createQueryDialog(greetingName, ResourceBundle.getString("TXT_KEEPRECORDING_QUERY"), ResourceBundle.getString("TXT_CMDYES"), 
						ResourceBundle.getString("TXT_CMDNO"));
				dialog.setUserData(userData);
				dialog.show(this);
			}
			
			public void playerRecorderRecordResult(int result, int duration, Object userData)
			{
				VVMEntry entry = (VVMEntry)userData;
				// A finished recording is played back, and playerRecorderPlayResult then asks
				// whether to keep it; a failed recording is deleted and nextNeg runs.
				if (result == 0)
				{
					StorageInputStream inputStream = storage.getEntryAttahment(entry);
					playerRecorder.play(inputStream, ResourceBundle.getString("TXT_CBASTOP"), null, entry, this);					
				}
				else
				{
					storage.deleteEntry(entry);
					processCommand(nextNeg, null);
				}
			}

			/**
			 * Adds an empty greeting entry of type 3 before recording into its attachment, limited
			 * to the protocol's maximum length for this greeting type.
			 */
			private void startRecord(VVMStorage storage, int type, PlayerRecorder playerRecorder)
			{
				VVMEntry grt = new VVMEntry();
				grt.setEntryType(3);
				grt.setValue(GREETING_TYPE, type);
				storage.addNewEntry(grt);
				StorageOutputStream outStream = storage.createEntryAttahment(grt);
				int currentProtocol = ProtocolManager.getInstance().getCurrentProtocol();
				int maxDuration = ProtocolManager.getInstance().getProtocolByType(currentProtocol).getMaxGreetingLenSec(type);
				playerRecorder.record(maxDuration, outStream, ResourceBundle.getString("TXT_CBARECORD"), 
						  ResourceBundle.getString("TXT_CBASTOP_RECORDING"), ResourceBundle.getString("TXT_CBACANCEL"), grt, this);
			}
		};
		
		final PlayerRecorderListenerEx prListener = new PlayerRecorderListenerEx();

		for (int i = 0; i < entries.length; i++)
		{
			VVMEntry entry = entries[i];
			if (entry.getValue(GREETING_TYPE, 0) == type)
			{
				// Among greetings of this type the last one in storage order that is the first
				// found, newer by DATE, or active while ACTIVATE is requested wins: dates 100
				// (active) then 200 pick 200, while 200 then 100 (active) with ACTIVATE pick 100.
				if (prListener.oldEntry == null || 
					entry.getValue("DATE", 0L) > prListener.oldEntry.getValue("DATE", 0L) ||
					((entry.getFlags() & 2) != 0 && ((flags & GREETINGFLAG_ACTIVATE) != 0)))
					prListener.oldEntry = entry;
			}
		}
		
		if (prListener.oldEntry != null && (flags & GREETINGFLAG_SKIP_PLAY) == 0)
		{
			// On manufacturer code 5 playback is skipped and the keep question comes up directly.
			if (UtilsOS.getManufacturer() == 5)
			{
				prListener.playerRecorderPlayResult(0, prListener.oldEntry);
				return;
			}
			else
			{
				StorageInputStream inputStream = storage.getEntryAttahment(prListener.oldEntry);
				if (inputStream != null)
				{
					playerRecorder.play(inputStream, ResourceBundle.getString("TXT_CBASTOP"), null, prListener.oldEntry, prListener);
					return;
				}
			}
		}
		// With no existing greeting, with SKIP_PLAY, or with no readable attachment, recording
		// starts at once.
		prListener.startRecord(storage, type, playerRecorder);					
	}
	

	
	private void showMainView()
	{

		if (hasMainView()) 
		{
			jumpSetView(1, null);
		}
		else 
		{
			jumpSetView(2, new Boolean(false));
		}
	}
	
	/**
	 * start must be the index of the opening character and the result is the index of its matching
	 * close, or -1; for "A(b(c))" with start 1 the level goes 1, 2, 1, 0 and 6 is returned.
	 */
	private int findClosingBracket(String stageInit, int start, char open, char close)
	{
		int level = 1;
		int i = start;
		
		while(i < stageInit.length() - 1 && level > 0)
		{
			i++;
			if (stageInit.charAt(i) == open)
				level++;
			else if (stageInit.charAt(i) == close)
				level--;
		}
		if (level != 0)
			i = -1;
		
		return i;
	}
	
	/**
	 * Returns the index of the next ';' outside parentheses, or -1; for "a(x;y);b" from 0 the
	 * bracket group 1 to 5 is jumped over and 6 is returned.
	 */
	private int findNextParam(String stageInit, int start)
	{
		int i = start;
		while(i < stageInit.length() && stageInit.charAt(i) != ';')
		{
			if(stageInit.charAt(i) == '(')
				i = findClosingBracket(stageInit, i, '(', ')');
			else
				i++;
		}
		
		if (i >= stageInit.length())
			i = -1;

		return i;
	}
	
	/**
	 * "NAME(a;b)" gives NAME with its arguments; text holding '=' without '(' becomes PUT with its
	 * ';'-separated parts, so "A=1,B=2;NEXT" gives PUT with "A=1,B=2" and "NEXT"; anything else is
	 * a bare name with no arguments.
	 */
	private String parseCommand(String stageInit, Vector args)
	{
		String name = stageInit;
		int i = stageInit.indexOf('(');
		if (i >= 0)
		{
			name = stageInit.substring(0, i);
			parseParams(stageInit, args, i);
		}
		else if (stageInit.indexOf('=') >= 0)
		{
			name = "PUT";
			String[] putArgs = CommonUtils.split(stageInit, ';');
			for (i = 0; i < putArgs.length; i++)
			{
				args.addElement(replaceValues(CommonUtils.trim(putArgs[i])));
			}
		}
		
		return CommonUtils.trim(name).toUpperCase();
		
	}
	
	/**
	 * Splits the text between the bracket at start and its match on top-level ';', trims and
	 * $-expands each piece, and returns the index after the closing bracket; "X(a;b)" with start 1
	 * yields "a" and "b" and returns 6.
	 */
	private int parseParams(String stage, Vector args, int start)
	{
		int closingBracket = findClosingBracket(stage, start, '(', ')');
		int end;
		int prevPos = start + 1;
		do
		{
			end = findNextParam(stage, prevPos);
			String arg;
			if (end >= 0)
				arg = stage.substring(prevPos, end);
			else
				arg = stage.substring(prevPos, closingBracket);
						
			args.addElement(replaceValues(CommonUtils.trim(arg)));
			prevPos = end + 1;
		}
		while(end >= 0);
		
		return closingBracket + 1;
	}
	
	/**
	 * Current stage list and position walked by NEXT, PREV and CURRENT.
	 */
	String[] hlStages;
	int hlPos;
	
	/**
	 * With null stages and a splash layout the previous list is kept; without a splash layout the
	 * list becomes the DUMMY_FIRST placeholder.
	 */
	void resetStages(String stages, int pos)
	{
		hlPos = pos;
		if (stages != null)
			hlStages = CommonUtils.split(stages, '|');
		else if (!LayoutItem.isLayoutExits(SplashView.LAYOUT_PREFIX + "view"))
			hlStages = new String[]{DUMMY_FIRST};
		if( dummyWait != null )
		{
			dummyWait.skip();
			dummyWait = null;
		}
		initStage();
	}
	
	/**
	 * A numeric stage shows resource TXT_WIZARD_STAGE<n>; text in square brackets is run as a
	 * command instead, so "[NEXT]" advances at once, and a failed $ expansion shows the raw text.
	 */
	private void setScreen(String stage)
	{
		int id = 0;
		try
		{
			id = Integer.valueOf(stage).intValue();
		}
		catch(Exception e)
		{
			FactoryLogger.getLogger().write("Error parsing stage number: " + stage);
			return;
		}
		
		if (wizardView == null || wizardView.controlText == null)
			return;
		
		String stageText = ResourceBundle.getString("TXT_WIZARD_STAGE" + id);
		if (stageText.startsWith("[") && stageText.endsWith("]"))
		{
			String command = stageText.substring(1, stageText.length() - 1);
			processCommand(command, null);
		}
		else
		{
			String content = replaceValues(stageText);
			wizardView.controlText.setContent(content != null ? content : stageText);
		}
	}
		
	/**
	 * Runs one wizard command; arguments are already $-expanded by parseCommand, bracket groups
	 * inside them stay unexpanded until their own command runs, and a command that cannot be
	 * parsed is logged and dropped.
	 */
	public void processCommand(String stageInit, final RequestCallbackVector rc)
	{
		FactoryLogger.getLogger().write(3, LOG_TAG, "goTo " + stageInit);

		final Vector args = new Vector();
		final String cmd;
		try
		{
			cmd = parseCommand(stageInit, args);
		}
		catch(Exception e)
		{
			FactoryLogger.getLogger().write(e);
			return;
		}
		
		// The check uses the raw stage text, so any GREETING stage first syncs and then reruns
		// itself as both success branches, with argument 1 or PREV on failure.
		if (!greetingsSynched && stageInit.startsWith("GREETING"))
		{
			syncGreetingsWait(ResourceBundle.getString("TXT_GREETING_SYNC_WAIT"), stageInit, stageInit, args.size() > 1 ? (String)args.elementAt(1) : PREV);
		}
		else if( cmd.equals(DUMMY_FIRST) )
		{
			wizardView.controlText.setContent(ResourceBundle.getString("TXT_WIZARD_START_PLACEHOLDER"));
			
			dummyWait = getUIManager().createWaitDialog(ResourceBundle.getString("TXT_PLEASEWAIT"), null, null);
			dummyWait.show(null);
		}
		else if (cmd.equals(NEXT))
		{
			hlPos++;
			initStage();
		}
		else if (cmd.equals(PREV))
		{
			hlPos--;
			initStage();
		}
		else if (cmd.equals(CURRENT))
		{
			initStage();
		}
		else if (cmd.equals("END"))
		{
			// On success HTTP work is aborted and the main screen opens; on failure the wizard
			// steps back one stage.
			closeWizard(new RequestCallback()
			{
				public void requestOnComplete(int response)
				{
					if (response == RequestCallback.RESPONSE_CODE_OK)
					{
						wizardHTTPAbortAll();
						showMainView();
					}
					else 
						processCommand(PREV, rc);
				}
			});
		}
		else if (cmd.equals("EXIT"))
		{
			wizardHTTPAbortAll();

			// EXIT(1) quits immediately; any other form asks first.
			if(args.size() > 0 && ((String)args.elementAt(0)).equals("1"))
				exitProcess();
			else
			{
				DialogBase dialog = getUIManager().createQueryDialog(ResourceBundle.getString("TXT_CMDEXIT"), 
																	 ResourceBundle.getString("TXT_EXIT_QUERY"), 
																	 ResourceBundle.getString("TXT_CMDYES"), 
																	 ResourceBundle.getString("TXT_CMDNO"));
				dialog.show(new DialogBase.DialogListener()
				{
					public boolean onResult(int result, Object userData)
					{
						if (result == 0)
							exitProcess();
						return true;
					}
				});
			}
		}
		else if (cmd.equals("SETUP"))
		{
			// SETUP(failNext[;notRegisteredNext[;flags]]): success runs nothing from here,
			// not-registered uses argument 1 when given, and other results count SETUP_ERROR and
			// run argument 0.
			RequestCallback cb = new RequestCallback()
			{
				public void requestOnComplete(int response)
				{
					if (response == RequestCallback.RESPONSE_CODE_OK || args.size() <= 0)
						return;

					if (response == RequestCallback.RESPONSE_CODE_NOT_REGISTERED && args.size() > 1)
					{
						processCommand((String)args.elementAt(1), rc);
					}
					else
					{
						ReportCollector.increment("SETUP_ERROR");
						processCommand((String)args.elementAt(0), rc);
					}
				}
			};
			
			int flags = 2;
			if (args.size() > 2) 
				flags = Integer.parseInt((String)args.elementAt(2));
			
			setup(flags, cb);
		}
		else if (cmd.equals("CONFIG_SMS"))
		{
			// CONFIG_SMS(okNext[;failNext]) runs setup with flags 1; a missing branch just stops.
			RequestCallback cb = new RequestCallback()
			{
				public void requestOnComplete(int response)
				{
					if (response == RequestCallback.RESPONSE_CODE_OK)
					{
						if( args.size() > 0 )
							processCommand((String)args.elementAt(0), rc);
					}
					else
					{
						if( args.size() > 1 )
							processCommand((String)args.elementAt(1), rc);
					}
				}
			};
			
			setup(1, cb);
		}
		else if (cmd.equals("SETTINGS"))
		{
			jumpSetView(6, new ProtocolSettingsView.ProtocolSettingsViewParams(true));
		}
		else if (cmd.startsWith("GREETING_STANDARD"))
		{
			// Clears bit 2 on every greeting so none is marked active, then syncs; both success
			// branches run argument 0 and failure uses argument 1 when given.
			final VVMStorage storage = VVMStorageFactory.createStorage("GREETINGS");
			VVMEntry[] entries = storage.getEntriesExcluding(512);
			for (int i = 0; i < entries.length; i++)
			{
				if( (entries[i].getFlags() & 2) != 0)
				{
					entries[i].setFlags(entries[i].getFlags() & ~2);
					storage.updateEntry(entries[i]);
				}
			}
			syncGreetingsWait(ResourceBundle.getString("TXT_GREETING_SYNC_WAIT"),(String)args.elementAt(0), (String)args.elementAt(0), args.size() > 1 ? (String)args.elementAt(1) : (String)args.elementAt(0));
		}
		else if (cmd.startsWith("SYNC_GREETINGS"))
		{
			// SYNC_GREETINGS(a;b) runs a whether or not greetings exist and b on failure;
			// SYNC_GREETINGS(a;b;c) runs a, b or c.
			String nextPosExists = (String)args.elementAt(0);
			String nextPosNone;
			if (args.size() > 1)
				nextPosNone = (String)args.elementAt(1);
			else
				nextPosNone = (String)args.elementAt(0);
			String s = args.size() > 2 ? (String)args.elementAt(2) : (String)args.elementAt(1);
			syncGreetingsWait(ResourceBundle.getString("TXT_GREETING_SYNC_WAIT"), nextPosExists, nextPosNone, s);
		}
		else if (cmd.startsWith("GREETING_NORMAL"))
		{
			// Greeting type 1; the optional third argument supplies flags and an ACTIVATE suffix
			// on the name adds GREETINGFLAG_ACTIVATE, e.g. GREETING_NORMAL_ACTIVATE(NEXT;PREV;2)
			// gives flags 3.
			int flags = 0;

			if( args.size() > 2 )
				flags = Integer.parseInt(args.elementAt(2).toString());

			if (cmd.endsWith("ACTIVATE"))
			{
				flags |= GREETINGFLAG_ACTIVATE;
			}
			recordGreeting(1, flags, (String)args.elementAt(0),args.size() > 1 ? (String)args.elementAt(1) : (String)args.elementAt(0));
		}
		else if (cmd.startsWith("GREETING_VS"))
		{
			// Same argument rules as GREETING_NORMAL for greeting type 2.
			int flags = 0;

			if( args.size() > 2 )
				flags = Integer.parseInt(args.elementAt(2).toString());

			if (cmd.endsWith("ACTIVATE"))
			{
				flags |= GREETINGFLAG_ACTIVATE;
			}
			recordGreeting(2, flags, (String)args.elementAt(0),args.size() > 1 ? (String)args.elementAt(1) : (String)args.elementAt(0));
		}
		else if (cmd.equals("GREETING_ANY"))
		{
			// ignored
		}
		else if (cmd.equals("GREETING_REMINDER"))
		{
			// The single argument has the form "(next)(days;text)": the first group is the
			// follow-up command, the second sets the reminder, so days 7 moves the reminder time
			// 604800000 ms ahead.
			Vector genArgs = new Vector();
			int index = parseParams((String)args.elementAt(0), genArgs, 0);
			
			Vector reminderArgs = new Vector();
			parseParams((String)args.elementAt(0), reminderArgs, index);
			
			int days = Integer.parseInt((String)reminderArgs.elementAt(0));
			VVMSettings.set("VVM_GREETING_REMINDER_TIME", System.currentTimeMillis() + days * 3600L * 24L * 1000L);
			VVMSettings.set("VVM_GREETING_REMINDER", (String)reminderArgs.elementAt(1));
			VVMSettings.saveSettings();
			processCommand((String)genArgs.elementAt(0), rc);
		}
		else if (cmd.equals("LANGUAGE"))
		{
			RequestCallback cb = new RequestCallback()
			{
				public void requestOnComplete(int response)
				{
					if (response == RequestCallback.RESPONSE_CODE_OK)
					{
						processCommand((String)args.elementAt(0), rc);
					}
					else
					{
						processCommand((String)args.elementAt(1), rc);
					}
				}
			};
			changeLanguageInteractive(cb, true);
		}
		else if (cmd.equals("PIN_CHANGE"))
		{
			RequestCallback cb = new RequestCallback()
			{
				public void requestOnComplete(int response)
				{
					if (response == RequestCallback.RESPONSE_CODE_OK)
					{
						processCommand((String)args.elementAt(0), rc);
					}
					else
					{
						processCommand((String)args.elementAt(1), rc);
					}
				}
			};
			changePINInteractive(cb);
		}
		else if (cmd.equals("HTTP"))
		{
			processHttpCommand("GET", args, rc);
		}
		else if (cmd.equals("HTTP_POST"))
		{
			processHttpCommand("POST", args, rc);
		}
		else if (cmd.equals("HTTP_NO_OP"))
		{
			noOpHttpCommand(args, rc);
		}
		else if (cmd.equals("DOWNLOAD"))
		{
			// The URL gets the replaceParams tokens, and no further command runs.
			UtilsOS.invokeNativeBrowser(replaceParams(((String)args.elementAt(0))));
		}
		else if (cmd.equals("WAIT"))
		{
			// WAIT(seconds;next) uses the shared wizard dialog, WAIT(seconds;title;next) and
			// WAIT(seconds;title;text;next) use their own dialog; only the first comma field
			// counts, so WAIT(5,x;NEXT) waits 5000 ms.
			String waitParams = (String)args.elementAt(0);
			int timeout;
			String customTitle = null;
			String customMsg = null;
			
			if (args.size() > 3)
			{
				customTitle = (String)args.elementAt(1);
				customMsg = (String)args.elementAt(2);
			}
			else if (args.size() > 2)
			{
				customTitle = (String)args.elementAt(1);
			}
			
			timeout = Integer.parseInt(CommonUtils.split(waitParams, ',')[0]) * 1000;
			
			if (customMsg != null || customTitle != null)
			{
					final DialogWait customWizardWaitDlg = getUIManager().createWaitDialog(customTitle, null, null);

					if( customMsg != null )
						customWizardWaitDlg.setText(customMsg);

					// The custom dialog path also closes the shared wizard dialog if one exists
					// before running the next command.
					waitTimer = new SCTimer(new SCTimer.SCTimerListener()
					{
						public void scTimerOnTimer(Object userData)
						{
							customWizardWaitDlg.dismiss(0);
							if (wizardWaitDlg != null)
								dismissWaitDialog(0);
							processCommand((String)args.elementAt(args.size() > 3 ? 3 : 2), rc);
						}
					});
					
					customWizardWaitDlg.show(null);
			}
			else
			{
				boolean newDialog = createWizardWaitDialog();
				waitTimer = new SCTimer(new SCTimer.SCTimerListener()
				{
					public void scTimerOnTimer(Object userData)
					{
						dismissWaitDialog(0);
						processCommand((String)args.elementAt(1), rc);
					}
				});
				
				// A reused dialog is already visible, so it is shown only when
				// createWizardWaitDialog made a new one.
				if (newDialog)
					wizardWaitDlg.show(null);
			}
			waitTimer.setTimer(timeout);

		}
		else if (cmd.equals("CHECKVERSION"))
		{
			versionCheck(new RequestCallback()
			{
				public void requestOnComplete(int response)
				{
					if (response == RequestCallback.RESPONSE_CODE_OK)
					{
						processCommand((String)args.elementAt(0), rc);
					}
					else
					{
						processCommand((String)args.elementAt(1), rc);
					}
				}
			});
		}
		else if (cmd.equals("WEB"))
		{
			// WEB(url;next) opens the URL as given, without the replaceParams tokens, and runs
			// next at once.
			UtilsOS.invokeNativeBrowser((String)args.elementAt(0));
			processCommand((String)args.elementAt(1), rc);
		}
		else if (cmd.equals("INPUT"))
		{
			// INPUT(flags;title;name;okNext[;cancelNext]) is prefilled from values under the
			// upper-cased name; the cancel button exists only with five arguments.
			int flags = Integer.parseInt((String)args.elementAt(0));
			String title = (String)args.elementAt(1);
			final String valueName = ((String)args.elementAt(2)).toUpperCase();
			final InputItemWrapper input = new InputItemWrapper(flags, title, values.get(valueName));
			DialogInput inputDlg = getUIManager().createInputDialog(title, input, ResourceBundle.getString("TXT_CMDOK"), 
					args.size() > 4 ? ResourceBundle.getString("TXT_CBACANCEL") : null);
			inputDlg.show(new DialogBase.DialogListener()
			{
				public boolean onResult(int result, Object userData)
				{
					if (result == 0)
					{
						values.put(valueName, input.value.toString());
						processCommand((String)args.elementAt(3), rc);
					}
					else
					{
						if (args.size() > 4)
							processCommand((String)args.elementAt(4), rc);
					}
					return true;
				}
			});
		}
		else if (cmd.equals("SET"))
		{
		    // SET(k=v;...;notRegisteredNext;okNext;failNext): pairs split at the first '=' are
		    // saved for the current protocol, so in SET(A=1;B=2;X;Y;Z) success runs Y, failure Z,
		    // not-registered X, and SKIP runs nothing.
		    int type = ProtocolManager.getInstance().getCurrentProtocol();

		    for (int i = 0; i < args.size() - 2; i++)
			{
				String pair = (String)args.elementAt(i);
				int t = pair.indexOf('=');
				if (t >= 0)
				{
					VVMSettings.set(pair.substring(0, t), pair.substring(t + 1), type);
				}
			}

		    VVMSettings.saveSettings();
			protocolSettingsChanged(1, new RequestCallback()
			{
				public void requestOnComplete(int response)
				{
					switch(response)
					{
					case RequestCallback.RESPONSE_CODE_NOT_REGISTERED:
						processCommand((String)args.elementAt(args.size() - 3), rc);
						break;
					case RequestCallback.RESPONSE_CODE_FAIL:					
						processCommand((String)args.elementAt(args.size() - 1), rc);
						break;
					case RequestCallback.RESPONSE_CODE_OK:
						processCommand((String)args.elementAt(args.size() - 2), rc);
						break;
					}
				}
			});
		}
		else if (cmd.equals("SET_NO_ACTION"))
		{
		    // The last argument is the next command, run through runSerially; the loop stops
		    // before the last two, so the second-to-last is stored only if it holds '='.
		    int type = ProtocolManager.getInstance().getCurrentProtocol();

			for (int i = 0; i < args.size() - 2; i++)
			{
				String pair = (String)args.elementAt(i);
				int t = pair.indexOf('=');
				if (t >= 0)
				{
					VVMSettings.set(pair.substring(0, t), pair.substring(t + 1), type);
				}
			}

			VVMSettings.saveSettings();
			
		    Runnable r = new Runnable()
			{
				public void run()
				{
					processCommand((String)args.elementAt(args.size() - 1), rc);
				}
			};
			
			UtilsOS.runSerially(r);
		}
		else if (cmd.equals("CHECKOSVERSION"))
		{
			// CHECKOSVERSION(idx:minVer,...;atLeast;below): the pair for this platform index
			// decides, so "2:21" on platform index 2 version 23 runs atLeast and on version 19
			// below; no matching pair or fewer than three arguments runs argument 1.
			String command = null;
			
			if (args.size() > 2)
			{
				String verCond = (String)args.elementAt(0);
				if (verCond.length() > 0)
				{
					String[] pairs = CommonUtils.split(verCond, ',');
					String platfIdx = UtilsOS.getPlatformIndex();
					for (int i = 0; i < pairs.length; i++)
					{
						String[] pair = CommonUtils.split(pairs[i], ':');
						if (pair.length > 1 && platfIdx.equals(pair[0]))
						{
							if (UtilsOS.getPlatformVersion() >= Integer.valueOf(pair[1]).intValue())
							{
								command = (String)args.elementAt(1);
							}
							else
							{
								command = (String)args.elementAt(2);
							}
							break;
						}
					}
				}
			}
			
			if (command != null)
				processCommand(command, rc);
			else if (args.size() > 1)
				processCommand((String)args.elementAt(1), rc);
		}
		else if (cmd.equals("ACTIVATE"))
		{
			
			// Reports success to the vector callback passed in; no next command runs.
			Vector response = new Vector();
			response.addElement(new Integer(RequestCallbackVector.RESPONSE_CODE_OK));
			rc.requestOnComplete(response);
		}
		else if (cmd.equals("DEACTIVATE"))
		{
			Vector response = new Vector();
			response.addElement(new Integer(RequestCallbackVector.RESPONSE_CODE_OK));
			rc.requestOnComplete(response);
		}
		else if (cmd.equals("ERROR_ACTIVATE"))
		{
			// The message is CLIENT_TEXT from the last HTTP response, the no-network text if that
			// field is absent, or null when there was no response.
			String value = null;
		
			if( lastHttpResponse != null )
			{
				value = lastHttpResponse.getValue("CLIENT_TEXT");
				if( value == null )
					value = ResourceBundle.getString("TXT_ERROR_NO_OP_NO_NETWORK");
			}
			
			Vector response = new Vector();
			response.addElement(new Integer(RequestCallbackVector.RESPONSE_CODE_FAIL));
			response.addElement( value );

			rc.requestOnComplete(response);		
		}
		else if (cmd.equals("ERROR_DEACTIVATE"))
		{
			// Without a response, or without CLIENT_TEXT, the deactivate error text with its
			// tokens replaced is reported.
			String value = replaceParams(ResourceBundle.getString("TXT_ERROR_DEACTIVATE"));
		
			if( lastHttpResponse != null )
			{
				value = lastHttpResponse.getValue("CLIENT_TEXT");
				if( value == null )
					value = replaceParams(ResourceBundle.getString("TXT_ERROR_DEACTIVATE"));
			}
			
			Vector response = new Vector();
			response.addElement(new Integer(RequestCallbackVector.RESPONSE_CODE_FAIL));
			response.addElement( value );

			rc.requestOnComplete(response);		
		}
		else if (cmd.equals("ERROR_ACTIVATE_NO_NETWORK"))
		{
			Vector response = new Vector();
			response.addElement(new Integer(RequestCallbackVector.RESPONSE_CODE_FAIL));
			response.addElement( new String(ResourceBundle.getString("TXT_ERROR_NO_OP_NO_NETWORK")) );
			rc.requestOnComplete(response);		
		}
		else if (cmd.equals("ERROR_DEACTIVATE_NO_NETWORK"))
		{
			Vector response = new Vector();
			response.addElement(new Integer(RequestCallbackVector.RESPONSE_CODE_FAIL));
			response.addElement( new String(ResourceBundle.getString("TXT_ERROR_NO_OP_NO_NETWORK")) );
			rc.requestOnComplete(response);		
		}
		else if (cmd.equals("SHOWPOPUP"))
		{
			// SHOWPOPUP(title;text;okLabel;okNext[;cancelLabel;cancelNext]); with only four
			// arguments there is no second button.
			DialogBase dlg = getUIManager().createQueryDialog((String)args.elementAt(0), (String)args.elementAt(1), (String)args.elementAt(2), 
					args.size() > 4 ? (String)args.elementAt(4) : null);
			dlg.show(new DialogBase.DialogListener()
			{
				public boolean onResult(int result, Object userData)
				{
					if (result == 0)
						processCommand((String)args.elementAt(3), rc);
					else
						processCommand((String)args.elementAt(5), rc);
					return true;
				}
			});
		}
		else if (cmd.equals("PUT"))
		{
			// Names are trimmed and upper-cased but values are kept as given, so "a = 1" stores A
			// with " 1".
			String[] putOptions = CommonUtils.split((String)args.elementAt(0), ',');
			for (int i = 0; i < putOptions.length; i++)
			{
				String s = putOptions[i];
				int t = s.indexOf('=');
				if (t >= 0)
				{
					values.put(CommonUtils.trim(s.substring(0, t).toUpperCase()), s.substring(t + 1));
				}
			}
			if (args.size() > 1)
				processCommand((String)args.elementAt(1), rc);
		}
		else if (cmd.equals("CHECK"))
		{
			// CHECK(conditions;trueNext;falseNext) tests against lastHttpResponse using
			// checkCondition.
			String conditions = (String)args.elementAt(0);
			boolean process = checkCondition(lastHttpResponse, conditions);
			if( process )
				processCommand((String)args.elementAt(1), rc);
			else
				processCommand((String)args.elementAt(2), rc);
		}
		else if (cmd.equals("STATS"))
		{
			ReportCollector.increment((String)args.elementAt(0));
			processCommand((String)args.elementAt(1), rc);
		}
		else if (cmd.equals("TEMP_STAGES"))
		{
			// TEMP_STAGES(k1;v1;...;timeoutSec;next) appends {"stages":"k1:v1|...","end_time":...}
			// to the stored array; TEMP_STAGES(a;b;60;NEXT) stores stages "a:b|" ending 60000 ms
			// from now, and a timeout of 0 stores no end time.
			int type = ProtocolManager.getInstance().getCurrentProtocol();
			String tempStages = VVMSettings.get("PROTO_TEMP_WIZARD_STAGES", "", type);
			JSONParser.JSONArray tempStagesJSON;
			if (tempStages != null && tempStages.length() > 0)
			{
				tempStagesJSON = (JSONParser.JSONArray)JSONParser.parse(tempStages);
			}
			else
			{
				tempStagesJSON = new JSONParser.JSONArray();
			}
			
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < args.size() - 2; i+=2)
			{
				sb.append((String)args.elementAt(i));
				sb.append(":");
				sb.append((String)args.elementAt(i + 1));
				sb.append("|");
			}
			
			JSONParser.JSONObject temp = new JSONParser.JSONObject();
			temp.put("stages", sb.toString());
			long timeout = Long.parseLong((String)args.elementAt(args.size() - 2));
			if (timeout > 0)
			{
				temp.put("end_time", new Long(System.currentTimeMillis() + timeout * 1000));
			}
			
			tempStagesJSON.add(temp);
			
			VVMSettings.set("PROTO_TEMP_WIZARD_STAGES", tempStagesJSON.toString(), type);
			VVMSettings.saveSettings();
			// The engine is told about the change without waiting for its result.
			ipc.startSettingsChange();
			
			processCommand((String)args.elementAt(args.size() - 1), rc);
		}
		else if (cmd.equals("REMOVE_TEMP_STAGES"))
		{
			int type = ProtocolManager.getInstance().getCurrentProtocol();
			VVMSettings.set("PROTO_TEMP_WIZARD_STAGES", "", type);
			VVMSettings.saveSettings();
			ipc.startSettingsChange();
			
			processCommand((String)args.elementAt(0), rc);
		}
		else if (cmd.equals("SEND_SMS"))
		{
			// SEND_SMS(text;number;okNext;failNext) sends on its own thread and returns to the
			// serial runner to close the dialog and pick the branch.
			if( createWizardWaitDialog() )
				wizardWaitDlg.show(null);
			
			new SCThread("SendSms", new Runnable()
			{
				public void run()
				{
					SMSConnector smsConnector = FactorySMSConnector.getSMSConnector();
					smsConnector.sendSms((String)args.elementAt(1), ((String)args.elementAt(0)).getBytes(), false, new SMSConnector.SMSListener()
					{
						public void smsOnStartListening(int error) {}
						public void smsOnSend(final int error)
						{
							UtilsOS.runSerially(new Runnable()
							{
								public void run()
								{
									dismissWaitDialog(0);
									if (error == 0)
										processCommand((String)args.elementAt(2), rc);
									else
										processCommand((String)args.elementAt(3), rc);
								}
							});
						}
						public void smsOnIncomingMessage(byte[] data, int port, String contact, String time)
						{
							
						}
					});
				}
			}).start();
		}
		else
		{
			// Anything else is treated as a stage number for setScreen.
			setScreen(cmd);
		}
	}	
	
	/**
	 * Checks only while status bit 2 is set (the condition validateNetworkAction treats as
	 * roaming); with bit 4 as well the check depends on bit 2 of the wizard or normal network
	 * mode, so with the default mode 259 (259 & 2 = 2) no check is made. Returns false when the
	 * dialog is shown.
	 */
	private boolean validateRoamingData()
	{
		boolean valid = true;
		boolean checkRoamingData = false;
		int state = getVVMState();
		
		final boolean inWizard = state == 0 || state == 1; 
		int networkStatus = FactoryTelephony.getTelephonyObserver().getNetworkStatus();
		if ((networkStatus & 2) != 0)
		{
			int provNetworkMode = VVMSettings.get("VVM_PROV_NETWORK_MODE", 259);
			int normalNetworkMode = VVMSettings.get("VVM_NETWORK_MODE", 259);
			
			if ((networkStatus & 4) != 0)
			{
				if (inWizard)
				{
					checkRoamingData = (provNetworkMode & 2) == 0; 
				}
				else
				{
					checkRoamingData = (normalNetworkMode & 2) == 0; 
				}
			}
			else
			{
				checkRoamingData = true;
			}
			
		}
		
		if (checkRoamingData && !UtilsOS.isRoamingDataOn())
		{
			DialogBase dlg = getUIManager().createQueryDialog(
					ResourceBundle.getString("TXT_ERROR_CAPTION"),
					ResourceBundle.getString("TXT_ERROR_ROAMING_DATA"),  
					ResourceBundle.getString("TXT_CMDYES"), 
					ResourceBundle.getString("TXT_CMDNO"));
			dlg.show(new DialogBase.DialogListener()
			{
			    public boolean onResult(final int result, final Object userData)
			    {
					if (result == 0)
					{
						UtilsOS.openRoamingSettings();
					}
					else if (result == 1 && inWizard)
					{
						exitProcess();
					}
					return true;
			    }
			});
			valid = false;
		}
		return valid;
	}
	
	/**
	 * While a close is pending the old dialog is kept and its close cancelled, so chained commands
	 * share one dialog without it closing and reopening; the result tells the caller whether it
	 * must show the dialog.
	 */
	private boolean createWizardWaitDialog()
    {
        FactoryLogger.getLogger().write("wait dialog create");
        boolean created;
        if (waitDialogDismissTimer != null && waitDialogDismissTimer.isSet())
        {
            waitDialogDismissTimer.resetTimer();
            created = false;
        }
        else
        {
            FactoryLogger.getLogger().write("wait dialog created");
            wizardWaitDlg = getUIManager().createWaitDialog(ResourceBundle.getString("TXT_PLEASEWAIT"), null, null);
            created = true;
        }
        return created;
    }
    
    /**
     * The dialog closes 100 ms later, giving a following command time to reclaim it through
     * createWizardWaitDialog.
     */
    private void dismissWaitDialog(final int code)
    {
        FactoryLogger.getLogger().write("wait dialog dismiss");
        waitDialogDismissTimer = new SCTimer(new SCTimer.SCTimerListener()
        {
            public void scTimerOnTimer(Object userData)
            {
                FactoryLogger.getLogger().write("wait dialog dismissed");
                wizardWaitDlg.dismiss(code);
            }
        });
        waitDialogDismissTimer.setTimer(100);
    }
	
	/**
	 * NOOP GET of argument 0 whose body is ignored; argument 1 runs exactly once, on the first 200
	 * reply, the first error or the timeout.
	 */
	private void noOpHttpCommand(final Vector args, final RequestCallbackVector rc)
	{
		boolean newDialog = createWizardWaitDialog();

		final HTTPConnector http = FactoryHTTPConnector.getHTTPConnector();
		http.setNetworkMode(VVMSettings.get("VVM_PROV_NETWORK_MODE", 259));
		int apnType = VVMSettings.get("VVM_NETWORK_BYPASS_WIFI_APN_TYPE", 0);
		http.setBypassWiFiAPNType(apnType);

		final SCTimer timer = new SCTimer(new SCTimer.SCTimerListener()
		{
			public void scTimerOnTimer(Object userData)
			{
				// The timeout acts only while the connection is still registered, so it does
				// nothing after a reply or error has ended it.
				if (wizardHTTPIsRunning(http))
				{
					FactoryLogger.getLogger().write("HTTP no op timeout");
					wizardHTTPEnd(http);
					dismissWaitDialog(0);
					processCommand((String)args.elementAt(1), rc);
				}
			}
		});
		int timeout = VVMSettings.get(VVM_PROV_TIMEOUT, VVM_PROV_TIMEOUT_DEFAULT);
		timer.setTimer(timeout);
		
		
		http.setListener(new HTTPConnector.HTTPListener()
		{
			boolean receivedAnything;
			
			public void httpOnResponse(int code, byte[] data,
					int length, Hashtable headers) 
			{
				FactoryLogger.getLogger().write(VVMApp.LOG_TAG, "no op response {0} {1}", new String[]{String.valueOf(code), String.valueOf(length)});
				if (code == 200)
				{
					// Length -1 marks the end of the body, at which point the connection is
					// released.
					if (length == -1)
					{
						wizardHTTPEnd(http);
					}

					if (!receivedAnything)
					{
						timer.resetTimer();
						timer.destroy();
						receivedAnything = true;
						dismissWaitDialog(0);
						processCommand((String)args.elementAt(1), rc);
					}
				}
				else
				{
					httpOnError(code);
				}
			}
			
			public void httpOnError(int error)
			{
				wizardHTTPEnd(http);
				if (!receivedAnything)
				{
					timer.resetTimer();
					timer.destroy();
					receivedAnything = true;
					dismissWaitDialog(0);
					processCommand((String)args.elementAt(1), rc);
				}
				// After an error the same request is sent again every 1000 ms while the wizard
				// view is current, since each failed retry comes back to this method.
				SCTimer st = new SCTimer(new SCTimer.SCTimerListener()
				{
					public void scTimerOnTimer(Object userData)
					{
						ViewBase view = getCurrentView();
						if (view != null && view.getId() == UIDefines.VIEW_ID_WIZARD)
						{
							final String httpMethod = "GET";
							FactoryLogger.getLogger().write("Command http no op retry");
							wizardHTTPStart(http);
							http.makeRequest(replaceParams(((String)args.elementAt(0))), 
																	   httpMethod, null, null, 0);
						}
					}
				});
				ViewBase view = getCurrentView();
				if (view != null && view.getId() == UIDefines.VIEW_ID_WIZARD)
				{
					st.setTimer(1000);
				}

			}
		});
		
		if( newDialog )
			wizardWaitDlg.show(null);
		
		final String httpMethod = "GET";
		FactoryLogger.getLogger().write("Command http no op start");
		wizardHTTPStart(http);
		http.makeRequest(replaceParams(((String)args.elementAt(0))), 
												   httpMethod, null, null, 0);
		
	}
	
    /**
     * Arguments are url, an optional HEADERS(k=v,...), content type and body for POST, then
     * conditions "name=value,next", "name,next" and "ELSE,next"; the body is collected until
     * length -1, parsed, and the first matching condition runs.
     */
    private void processHttpCommand(final String httpMethod, final Vector args, final RequestCallbackVector rc)
    {
	    Hashtable headers = null;
	    boolean newDialog = createWizardWaitDialog();

	    final HTTPConnector http = FactoryHTTPConnector.getHTTPConnector();
	    http.setNetworkMode(VVMSettings.get("VVM_PROV_NETWORK_MODE", 259));
	    int apnType = VVMSettings.get("VVM_NETWORK_BYPASS_WIFI_APN_TYPE", 0);
	    http.setBypassWiFiAPNType(apnType);

	    FactoryLogger.getLogger().write("Command http start");

	    lastHttpResponse = null;

	    if (values != null)
		{
		    values.remove(ERROR_CODE);
		}

	    int argIndex = 1;

	    String arg = (String)args.elementAt(argIndex);


	    // "HEADERS(" has 8 characters, so the header list starts at index 8; HEADERS(a=1,b=2)
	    // gives a→1 and b→2, and a piece that does not split into exactly two parts is dropped.
	    if (arg.startsWith("HEADERS("))
		{
		    int end = findClosingBracket(arg, 8, '(', ')');

		    if (end > 0)
			{
			    String headersArg = replaceValues(CommonUtils.trim(arg.substring(8, end)));

			    if (headersArg.length() > 0)
				{
				    String[] headersArgs =  CommonUtils.split(headersArg, ',');

				    if (headersArgs.length > 0)
					{
					    headers = new Hashtable();

					    for (int i = 0; i < headersArgs.length; i++)
						{
						    String[] headerValues = CommonUtils.split(headersArgs[i], '=');
						    if (headerValues.length == 2)
							{
							    headers.put(headerValues[0], headerValues[1]);
							}
						}
					}
				}

			}

		    argIndex++;
		}

	    ByteArrayInputStream is = null;
	    if (httpMethod.equalsIgnoreCase("POST"))
		{
		    if (headers == null)
			{
			    headers = new Hashtable();
			}
		    // For POST the next argument is the content type and the one after it the request
		    // body.
		    headers.put("content-type", args.elementAt(argIndex));
		    argIndex++;
		    is = new ByteArrayInputStream(((String)args.elementAt(argIndex)).getBytes());
		    argIndex++;
		}

	    final SCTimer timer = new SCTimer(new SCTimer.SCTimerListener()
		{
		    public void scTimerOnTimer(Object userData)
			{
			    if (wizardHTTPIsRunning(http))
				{
				    FactoryLogger.getLogger().write("HTTP timeout");
				    wizardHTTPEnd(http);
				    wizardHTTPError(http, httpMethod, args, -6, rc);
				}
			}
		});

	    int timeout = VVMSettings.get(VVM_PROV_TIMEOUT, VVM_PROV_TIMEOUT_DEFAULT);
	    timer.setTimer(timeout);

	    // Conditions start after url, headers and POST arguments.
	    final int startConditionIndex = argIndex;
	    final ByteArrayOutputStream data = new ByteArrayOutputStream();

	    http.setListener(new HTTPConnector.HTTPListener()
		{
		    public void httpOnResponse(int code, byte[] rdata, int length, Hashtable headers)
			{
			    if (code == 200)
				{
				    if (length == -1)
					{
					    wizardHTTPEnd(http);
					    timer.resetTimer();
					    timer.destroy();
					    dismissWaitDialog(0);
					    // An empty body is handled as error -1.
					    if (data.size() == 0)
						{
						    httpOnError(-1);
						}
					    else
						{

						    try
							{
							    // The response parsing uses the Content-Type header of the reply;
							    // a parse failure takes the error path with -1.
							    lastHttpResponse = new CommonUtils.ResponseContainer(data.toByteArray(), (String)headers.get("Content-Type"));
							}
						    catch (Exception e)
							{
							    FactoryLogger.getLogger().write("Error in parsing XML server response");
							    FactoryLogger.getLogger().write(e);
							    httpOnError(-1);
							    return;
							}

						    try
							{
							    int size = args.size();
							    // Conditions are tried in order and the first match wins; when
							    // none matches no command runs and the wizard stays where it is.
							    for (int i = startConditionIndex; i < size; i++)
								{
								    String arg = (String)args.elementAt(i);
								    int index = arg.indexOf(',');
								    String[] conditon = CommonUtils.split(arg.substring(0, index), '=');
								    if (conditon.length == 2)
									{
									    String value = lastHttpResponse.getValue(conditon[0]);
									    if (value != null && value.equalsIgnoreCase(conditon[1]))
										{
										    processCommand(arg.substring(index + 1), rc);
										    return;
										}
									}
								    else if (conditon[0].equalsIgnoreCase("ELSE"))
									{
									    processCommand(arg.substring(index + 1), rc);
									    return;
									}
								    else if (conditon.length == 1)
									{
									    if (lastHttpResponse.getValue(conditon[0]) != null)
										{
										    processCommand(arg.substring(index + 1), rc);
										    return;
										}
									}
								}
							}
						    catch (Exception e)
							{
							    FactoryLogger.getLogger().write(e);
							    httpOnError(-1);
							}
						}
					}
				    else
					{
					    data.write(rdata, 0, length);
					}
				}
			    else
				{
				    httpOnError(code);
				}

			}

		    // The error branch is chosen before the connection is released and the timer stopped.
		    public void httpOnError(int error)
			{
			    wizardHTTPError(http, httpMethod, args, error, rc);
			    wizardHTTPEnd(http);
			    timer.resetTimer();
			    timer.destroy();
			}
		});

	    FactoryLogger.getLogger().write("Command http " + httpMethod + " args " + (String)args.elementAt(0));
	    wizardHTTPStart(http);
	    http.makeRequest(replaceParams(((String)args.elementAt(0))), httpMethod, headers, is, is != null ? is.available() : 0);
	    if (newDialog)
		wizardWaitDlg.show(null);
	
    }
	    
    /**
     * Stores the code for $ERROR_CODE$ and runs the first "ERROR,next" argument after the URL
     * (after the POST arguments for POST); with none the wizard stays on the current stage.
     */
    private void wizardHTTPError(HTTPConnector http, String httpMethod, Vector args,
					 int error, RequestCallbackVector rc)
    {
	    values.put(ERROR_CODE, "" + error);
		dismissWaitDialog(0);
		int i = 1;
		int size = args.size();
		if (httpMethod.equalsIgnoreCase("POST"))
			i = 3;

		for (; i < size; i++)
			{
				String arg = (String)args.elementAt(i);
				int index = arg.indexOf(',');

				if (index >= 0 && arg.substring(0, index).equals("ERROR"))
					{
						processCommand(arg.substring(index + 1), rc);
						break;
					}
			}
    }
	
	private void wizardHTTPStart(HTTPConnector http)
	{
		synchronized (wizardHTTPConns)
		{
			wizardHTTPConns.addElement(http);
		}
	}
	
	private boolean wizardHTTPIsRunning(HTTPConnector http)
	{
		synchronized (wizardHTTPConns)
		{
			return wizardHTTPConns.indexOf(http) >= 0;
		}
	}
	
	/**
	 * Abort and destroy run on a separate thread so the caller, often an HTTP callback, is not
	 * held up.
	 */
	private void wizardHTTPEnd(final HTTPConnector http)
	{
		synchronized (wizardHTTPConns)
		{
			wizardHTTPConns.removeElement(http);
			SCThread thread = new SCThread("wizard http abort", new Runnable()
			{
				public void run()
				{
					http.abort();
					http.destroy();
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Every wizard connection is aborted on a separate thread and the list emptied, which also
	 * stops pending timeouts and retries from acting.
	 */
	private void wizardHTTPAbortAll()
	{
		SCThread thread = new SCThread("wizard http abort  all", new Runnable()
		{
			public void run()
			{
				synchronized (wizardHTTPConns)
				{
					for (int i = 0; i < wizardHTTPConns.size(); i++)
					{
						HTTPConnector conn = (HTTPConnector)wizardHTTPConns.elementAt(i);
						if (conn != null)
						{
							conn.abort();
							conn.destroy();
						}
					}
					wizardHTTPConns.removeAllElements();
				}	
			}
		});
		thread.start();
	}
	
	/**
	 * Expands the fixed tokens, then the first <MD5:...> token into the hex digest of its text,
	 * then IMEI and IMSI, and finally $ values; the digest covers the text up to the first '>'
	 * after the fixed tokens were expanded but before IMEI, IMSI and $ values were.
	 */
	private String replaceParams(String s)
	{
		String result = CommonUtils.replace(s, "<VERSION>", Variants.getVariant(0));
		result = CommonUtils.replace(result, "<LANG_CODE>", UtilsOS.getCurrentLocaleLanguage());
		result = CommonUtils.replace(result, "<VVM_VARIANT>", Variants.getVariant(1));
		result = CommonUtils.replace(result, "<VVM_VARIANT_VER>", Variants.getVariant(2));
		result = CommonUtils.replace(result, "<PLATFORM_NAME>", UtilsOS.getPlatform());
		result = CommonUtils.replace(result, "<PLATFORM_CODE>", UtilsOS.getPlatformIndex());
	
		int i = result.indexOf("<MD5:");

		if (i >= 0)
		{
			int t = result.indexOf('>', i);
			MD5Digest md5 = new MD5Digest();
			byte[] data = result.substring(i + 5, t).getBytes();
			md5.update(data, 0, data.length);
			data = new byte[md5.getDigestSize()];
			md5.doFinal(data, 0);
			HexEncoder hex = new HexEncoder();
			result = result.substring(0, i) + new String(hex.encode(data)) + result.substring(t + 1);
		}
		
		if (result.indexOf("<IMEI>") >= 0)
		{
			// Use fake IMEI from settings if present
			String imei = VVMSettings.get("FAKE_IMEI", null);
			if (imei == null)
			{
				imei = UtilsOS.getIMEI();
			}
			result = CommonUtils.replace(result, "<IMEI>", imei);
		}

		if (result.indexOf("<IMSI>") >= 0)
		{
			// Use fake IMSI from settings if present
			String imsi = VVMSettings.get("FAKE_IMSI", null);
			if (imsi == null)
			{
				imsi = UtilsOS.getIMSI();
			}
			result = CommonUtils.replace(result, "<IMSI>", imsi);
		}

		result = replaceValues(result);

		return result;
	}

	/**
	 * Lookup order: "#" gives the item index, "*" the whole response text, then a response field,
	 * the values table (upper-cased name), protocol settings and TXT_ resources; an unknown name
	 * gives "".
	 */
	private String getValue(String name, CommonUtils.ResponseContainer httpResponse, int itemIndex)
	{
		String value = null;
		if( name.equals("#") )
		{
			value = "" + itemIndex;
		}
		else if( httpResponse != null )
		{
			if( name.equals("*") )
			{
				value = httpResponse.toString();
			}
			else
				value = httpResponse.getValue(name);
		}
		
		if (value == null)
			value = (String)values.get(name.toUpperCase());
		
		if (value == null)
			value = VVMSettings.get(name, null, ProtocolManager.getInstance().getCurrentProtocol());
		
		if (value == null && name.startsWith("TXT_"))
	        value = ResourceBundle.getString(name);
	    
	    if( value == null )
	        value = "";
	    
		return value;
	}
	
    private String replaceValues(String s)
    {
        return replaceValues(s, lastHttpResponse, -1);
    }
    
	/**
	 * "$name$" becomes its value, "$name,fmt$" is formatted, "$$" gives "$", "$(cond)[text]$"
	 * includes text when the condition holds, and "$list[tpl]$" repeats tpl for each child;
	 * parenthesised text outside tokens is copied unexpanded, and an unterminated token makes the
	 * result null.
	 */
	private String replaceValues(String s, CommonUtils.ResponseContainer httpResponse, int itemIndex)
	{
	    String result = null;
	    int pos = 0;
	    int prevPos;
	    StringBuffer sb = new StringBuffer();
		while( pos >= 0 && pos < s.length() )
		{
		    prevPos = pos;
		    pos = s.indexOf('$', prevPos);
		    int bracket = s.indexOf('(', prevPos);
		    // A '$' before the next '(' starts a token; otherwise the text up to the next bracket
		    // group, or the rest, is copied unchanged.
		    if( pos >= 0 && (bracket == -1 || pos < bracket) )
		    {
		        sb.append(s.substring(prevPos, pos));
				pos++;
		
				int namePos = pos;
				char ch = pos < s.length() ? s.charAt(pos) : 0;
				// The name ends at the next '$', '(', '[' or ',', so in "$A,0.00$" the name is A
				// and the format is 0.00.
				while (pos < s.length() && ch != '$' && ch != '(' && ch != '[' && ch != ',')
				{
				    pos++;
				    ch = pos < s.length() ? s.charAt(pos) : 0;
				}
				
				String rootName = null;
				if (pos > namePos)
				{
				    rootName = s.substring(namePos, pos);
				}
				
				String conditions = null;
				if (ch == '(' && findClosingBracket(s, pos, '(', ')') > 0)
				{
				    int endCondition = findClosingBracket(s, pos, '(', ')');
				    conditions = s.substring(pos + 1, endCondition);
				    pos = endCondition + 1;
				    ch = pos < s.length() ? s.charAt(pos) : 0;
				}
				
				String innerGeneration = null;
				if (ch == '[' && findClosingBracket(s, pos, '[', ']') > 0)
				{
				    int endGeneration = findClosingBracket(s, pos, '[', ']');
				    innerGeneration = s.substring(pos + 1, endGeneration);
				    pos = endGeneration + 1;
				    ch = pos < s.length() ? s.charAt(pos) : 0;
				}

				String formatting = null;
				// A format runs to the next '$', which must close the token.
				if (ch == ',' && s.indexOf('$', pos) > 0)
				{
					int endFormatting = s.indexOf('$', pos);
					formatting = s.substring(pos + 1, endFormatting);
					pos = endFormatting;
					ch = s.charAt(pos);
				}
				
				if (ch != '$')
				{
				    FactoryLogger.getLogger().write("Error in position{0} when parsing: {1}", new Object[]{new Integer(pos), s});
				    return null;
				}
				
				
				// "Hi $NAME$!" with NAME = Ann in values gives "Hi Ann!".
				if (innerGeneration == null)
				{
					if (rootName != null)
                    {
    				    String val = getValue(rootName, httpResponse, itemIndex);
						if (formatting != null)
							val = CommonUtils.formatNo(val, formatting);
                        sb.append(val);
                    }
					else
                    {
                        sb.append('$');
                    }
				}
				else if (rootName == null)
				{
					if( conditions == null || checkCondition(httpResponse, conditions, itemIndex))
						sb.append(replaceValues(innerGeneration, httpResponse, itemIndex));
				}
				else
				{
				    CommonUtils.ResponseContainer root = null;

				    // Repetition over items: "$items[$n$;]$" with two children whose n are a and b
				    // gives "a;b;", and $#$ inside the template gives 0 then 1.
				    int funcIndex = rootName.indexOf('@');
				    if (funcIndex >= 0)
				    {
				        String func = rootName.substring(funcIndex + 1);
				        if (func.startsWith(FUNC_SPLIT))
				        {
				            String val = getValue(rootName.substring(0, funcIndex), httpResponse, itemIndex);
	                        char delim = func.substring(FUNC_SPLIT.length(), func.length()).charAt(0);
				            root = new CommonUtils.ResponseContainer(new JSONParser.JSONArray(CommonUtils.split(val, delim)));
				        }
				    }
				    else if (httpResponse != null)
				    {
				        root = httpResponse.getChildContainer(rootName);
				    }
					if( root != null )
					{
						int childCount = root.getItemCount();
						for(int t = 0; t < childCount; t++ )
						{
						    CommonUtils.ResponseContainer child = root.getChildContainerAt(t);
                            if( conditions == null || checkCondition(child, conditions, t))
                                sb.append(replaceValues(innerGeneration, child, t));
						}
					}
				}
		
				pos++;
		    }
		    else
		    {
		        if( bracket >= 0 )
		        {
			        int subStart = bracket;
					int subEnd = findClosingBracket(s, subStart, '(', ')');
					if( subEnd >= 0 )
					{
						sb.append(s.substring(prevPos, subEnd + 1));
						pos = subEnd + 1;
					}
		        }
		        else
		        {
                    sb.append(s.substring(prevPos));
                    pos = s.length();
		        }
		    }
		}

	    result = sb.toString();
		return result;
	}
	
	/**
	 * Every comma-separated "a=b" or "a!=b" must hold, compared case-insensitively after $
	 * expansion; "$STATUS$=ok,$CODE$!=0" with STATUS OK and CODE 3 becomes "OK=ok,3!=0" and
	 * passes, and an item without '=' makes the result false.
	 */
	private boolean checkCondition(CommonUtils.ResponseContainer container, String conditions)
	{
		return checkCondition(container, conditions, -1);
	}
	private boolean checkCondition(CommonUtils.ResponseContainer container, String conditions, int itemIndex)
	{
		boolean result = false;
		boolean pass = true;
		
		conditions = replaceValues(conditions, container, itemIndex);
		String[] conditonArr = CommonUtils.split(conditions, ',');				

		for( int i = 0; i<conditonArr.length; i++ )
		{
			// "!=" is tested before '=' because "a!=b" also contains '='.
			int index = conditonArr[i].indexOf("!=");
			if( index != -1 )
			{
				String item1 = conditonArr[i].substring( 0, index );
				String item2 = conditonArr[i].substring( index + 2 );
				if( item1.equalsIgnoreCase(item2) )
				{
					pass = false;
					break;
				}
			}
			else
			{
				if( conditonArr[i].indexOf('=') == -1)
					return result;
				index = conditonArr[i].indexOf('=');
				String item1 = conditonArr[i].substring( 0, index );
				String item2 = conditonArr[i].substring( index + 1 );
				if( !item1.equalsIgnoreCase(item2) )
				{
					pass = false;
					break;
				}
			}
		}
		result = pass;
		
		return result;
	}
	/**
	 * Posts a single-message alert; its empty userData makes a tap open the messages jump in
	 * onNotificationOpened.
	 */
	public static void showNewMessageNotif()
    {
        FactoryLogger.getLogger().write(2, VVMApp.LOG_TAG, "showNewMessageNotif");

        final String NOTIF_APP_ICON = "app_icon_unread";
        final String NOTIF_SMALL_ICON = "notif_small_icon";
        final String NOTIF_LARGE_ICON = "notif_large_icon";

        final NotificationManager.AlertNotification alert = new NotificationManager.AlertNotification();

        alert.iconApp = NOTIF_APP_ICON;
        alert.iconSmall = NOTIF_SMALL_ICON;
        alert.iconLarge = NOTIF_LARGE_ICON;
        alert.positive = ResourceBundle.getString("TXT_CMDSHOW");
        alert.negative = ResourceBundle.getString("TXT_CMDEXIT");
        alert.number = 2;
        alert.prevNumber = 1;
        alert.uiProcName = VVMApp.UI_PROC_NAME;

        alert.sound = CommonUtils.format(ResourceBundle.getString("TXT_SOUND_FILE_PATTERN"),
                                         new String[]
        {
                VVMSettings.get("VVM_NOTIFICATION_ID", ResourceBundle.getString("TXT_SOUNDS_DEFAULT")) });

        alert.title = ResourceBundle.getString("TXT_APP_SHORT_CAPTION");
        alert.text = ResourceBundle.getString("TXT_ONE_NEW_MSG");
        alert.userData = "";

        final NotificationManager notifMan = FactoryNotificationManager.getNotificationManager();
        notifMan.setNotification(alert);
    }
	
    protected final static String LINK_SCHEME_TEL = "tel:";
    protected final static String LINK_SCHEME_SMSTO = "smsto:";
    protected final static String LINK_SCHEME_MAILTO = "mailto:";
    
    protected final static String LINK_SCHEME_HTTP = "http:";
    
    /**
     * The scheme is matched case-insensitively but the rest of the URL keeps its case; anything
     * that is not tel, smsto or mailto goes to the browser.
     */
    static void processUrl(String url)
    {
		if (url.toLowerCase().startsWith(LINK_SCHEME_TEL))
		{					
			UtilsOS.callNumber(url.substring(LINK_SCHEME_TEL.length()), 0);
		}
		else if (url.toLowerCase().startsWith(LINK_SCHEME_SMSTO))
		{
			UtilsOS.invokeNativeSend(1,
					url.substring(LINK_SCHEME_SMSTO.length()), "", "", null, null);
		}
		else if (url.toLowerCase().startsWith(LINK_SCHEME_MAILTO))
		{
			UtilsOS.invokeNativeSend(4,
					url.substring(LINK_SCHEME_MAILTO.length()), "", "", null, null);
		}
		else
		{
			UtilsOS.invokeNativeBrowser(url);
		}
    }
    
    /**
     * Any earlier pending sync timer is destroyed, so onResume and onIPCSessionConnected close
     * together start one INBOX sync with flags 2, 500 ms later.
     */
    private void setSyncTimer()
    {
		if (initialSyncTimer != null)
		{
			initialSyncTimer.destroy();
		}
		initialSyncTimer = new SCTimer(new SCTimer.SCTimerListener()
		{
			public void scTimerOnTimer(Object userData)
			{
				syncStorage(VVMStorageFactory.createStorage("INBOX"), 2);
			}
		});
		initialSyncTimer.setTimer(INITIAL_SYNC_TIMEOUT);

    }
    
	/**
	 * PROTO_TUI_NUMBER may contain $ tokens, which are expanded before dialling.
	 */
	private String getTUINumber(){
		String tuiPhone = replaceValues(VVMSettings
				.get("PROTO_TUI_NUMBER",
						"", ProtocolManager.getInstance().getCurrentProtocol()));

		return tuiPhone;
	}
	
	/**
	 * True when the retry queue holds an INBOX entry whose RETRY_FIELD_EXTERNAL is 2.
	 */
	private boolean isMsgSyncPending(){
		boolean pending = false;
		VVMStorage st = VVMStorageFactory
				.createStorage("RETRY_QUEUE_STORAGE");
		VVMEntry[] entries = st.getEntries();
		for (int i = 0; i < entries.length; i++) {
			String storage = entries[i].getValue(
					"RETRY_FIELD_STORAGE", "");
			int actionReason = entries[i].getValue(
					"RETRY_FIELD_EXTERNAL", 0);
			if (storage.equals("INBOX")
					&& actionReason == 2) {
				pending = true;
				break;
			}
		}
		return pending;
	}

	
	/**
	 * Clears callTui, removes the alert posted for this process and dials the TUI number.
	 */
	private void showCallTUI() {
		// cancel notification

		callTui = false;
		
		final String NORMAL_APP_ICON = "app_icon";

		final NotificationManager.AlertNotification alert = new NotificationManager.AlertNotification();

		alert.iconApp = NORMAL_APP_ICON;
		alert.uiProcName = VVMApp.UI_PROC_NAME;

		final NotificationManager notifMan = FactoryNotificationManager
				.getNotificationManager();
		notifMan.removeNotification(alert);

		UtilsOS.callNumber(getTUINumber(), 0);

	
	}
	
	/**
	 * Shows the version text, with trial days when getLicenseDaysLeft is not -1; a Boolean false
	 * parameter dims the back item, as when opened from the tab bar.
	 */
	static class AboutView extends ViewBase implements ControlText.TextListener {
		
		private static final int MENU_BACK = 0;
		
		private MenuItemWrapper menu[] = {
				new MenuItemWrapper(2, MENU_BACK,
						ResourceBundle.getString("TXT_CBABACK"),
						"ic_menu_back")};
		
		private ControlText controlText;
		private boolean showBack;
		
		public int getId() {
			return UIDefines.VIEW_ID_ABOUT;
		}

		public ControlBase getControl() {
			return controlText;
		}

		public void onActivate(Object params) {
			showBack = true;
			if (params != null)
				showBack = ((Boolean)params).booleanValue();

			controlText = getUIManager().createConttrolText(this);
			
			int daysLeft = VVMApp.getVVMApp().getLicenseDaysLeft();
			
			String aboutText;
			if (daysLeft == -1)
			{
				aboutText = CommonUtils.format(ResourceBundle.getString("TXT_ABOUT_REG"), 
						new Object[] {Variants.getVariant(0)});
			}
			else
			{
				aboutText = CommonUtils.format(ResourceBundle.getString("TXT_ABOUT_TRIAL"), 
						new Object[] {Variants.getVariant(0), new Integer(daysLeft)});
			}
			controlText.setContent(aboutText);
		}
		
		public void onDeactivate() {
			controlText = null;
		}

		public void onMenuOpened() {
		}

		public void onMenuClosed() {
		}
		
		public MenuItemWrapper[] getMenu(Object params) {
			setMenuDimmed(menu, MENU_BACK, !showBack);
			
			return menu;
		}
		
		public void onMenu(int id, Object context) {
			switch(id)
			{
			case MENU_BACK:
				TheApp.getAppBase().setPreviousView();
				break;
			}
		}
		
		public boolean onKey(int keyEvent, int keyCode) {
			return false;
		}

		public boolean onTouch(int touchEvent, int x, int y) {
			return false;
		}
		
		public void onLink(String url) {
		}
	}
	
	/**
	 * Shows a button list while fileName is null and an embedded browser page once a button picks
	 * faqs.html or about.html; back first returns from the page to the list.
	 */
	static class InfoView extends ViewBase implements ControlLayout.LayoutListener {
		
		private static final int MENU_BACK = 0;

		private MenuItemWrapper menu[] = {
				new MenuItemWrapper(2, MENU_BACK,
						ResourceBundle.getString("TXT_CBABACK"),
						"ic_menu_back")};
		
		private ControlLayout control;
		private LayoutItem webView;
		private LayoutItem buttons;
		private LayoutItem content;
		private String fileName;
		
		public int getId() {
			return UIDefines.VIEW_ID_INFO;
		}

		public ControlBase getControl() {
			return control;
		}

		public void onActivate(Object params)
		{
			fileName = null;
			String title = ResourceBundle.getString("TXT_INFO_SHORT_CAPTION");
			if (title == null || title.length() == 0)
				title = ResourceBundle.getString("TXT_APP_SHORT_CAPTION");
			control = getUIManager().createControlLayout(title, "info_view", this);
			control.initControl();
		}
		
		public void onDeactivate() 
		{
			UtilsOS.closeEmbeddedBrowser();
			control = null;
		}
		
		/**
		 * Layout items are looked up again and the current page is repositioned after each layout
		 * pass; onActivate resets fileName, so the view always opens on the button list.
		 */
		public void onLayout()
		{
			buttons = control.getContainer().findItem("buttons");
			content = control.getContainer().findItem("content");
			webView = control.getContainer().findItem("web_view");
			UtilsOS.closeEmbeddedBrowser();
			setContent(fileName);
		}

		public void onMenuOpened() {
		}

		public void onMenuClosed() {
		}
		
		private void setContent(final String fileName)
		{
			this.fileName = fileName;
			buttons.setVisible(fileName == null);
			buttons.setEnabled(fileName == null);
			buttons.redraw();
			content.setVisible(fileName != null);
			content.redraw();
			
			if (fileName != null)
			{
				final String fileUrl = UtilsOS.getResourceFileUrl(fileName);
				UtilsOS.setEmbeddedBrowserPosition(webView.getAbsoluteX(), webView.getAbsoluteY(), 
												   webView.getWidth(), webView.getHeight());
				UtilsOS.invokeEmbeddedBrowser(fileUrl, new UtilsOS.EmbeddedBrowserListener()
				{
					public void onEmbeddedBrowserLoadStarted(String url) 
					{
					}
					
					public void onEmbeddedBrowserLoadFinished(String url) 
					{
					}
					
					// Only the page itself loads in the embedded browser; other links are handed
					// to processUrl and reported as handled.
					public boolean onEmbeddedBrowserUrl(String url) 
					{
						boolean handled = false;
						if (!url.equals(fileUrl))
						{
							handled = true;
							processUrl(url);
						}
						return handled;
					}

					public void onEmbeddedBrowserError(String url) 
					{
					}						
				});
			}
			else
			{
				UtilsOS.closeEmbeddedBrowser();
			}
		}
		
		public boolean onAction(String layoutName, int action)
		{
			boolean handled = false;
			if (action == 2)
			{
				if (layoutName.equals("faqs"))
				{
					String title = ResourceBundle.getString("TXT_FAQ_SHORT_CAPTION");
					if (title == null || title.length() == 0)
						title = ResourceBundle.getString("TXT_APP_SHORT_CAPTION");
					control.setTitle(title);
					setContent("faqs.html");
					handled = true;
				}
				else if (layoutName.equals("about"))
				{
					String title = ResourceBundle.getString("TXT_ABOUT_SHORT_CAPTION");
					if (title == null || title.length() == 0)
						title = ResourceBundle.getString("TXT_APP_SHORT_CAPTION");
					control.setTitle(title);
					setContent("about.html");
					handled = true;
				}
			}
			return handled;
		}
		
		public MenuItemWrapper[] getMenu(Object params) {
			return menu;
		}

		public void onMenu(int id, Object context) {
			switch(id)
			{
			case MENU_BACK:
				if (fileName != null)
				{
					setContent(null);
				}
				else
				{
					TheApp.getAppBase().setPreviousView();
				}
				break;
			}
		}

		public boolean onKey(int keyEvent, int keyCode) {
			return false;
		}

		public boolean onTouch(int touchEvent, int x, int y) {
			return false;
		}
	}
	
	/**
	 * Licence screen; accepting opens the wizard with any stages deferred in wizardStages, and
	 * exit asks before quitting.
	 */
	class EulaView extends ViewBase implements ControlLayout.LayoutListener {
		
		private static final int MENU_EXIT = 0;
		
		private MenuItemWrapper menu[] = {
				new MenuItemWrapper(8, MENU_EXIT,
						ResourceBundle.getString("TXT_EXIT"),
						"ic_menu_back")
		};
		
		private ControlLayout control;
		private LayoutItem webView;
		
		public int getId() {
			return UIDefines.VIEW_ID_EULA;
		}

		public ControlBase getControl() {
			return control;
		}

		public void onActivate(Object params)
		{
			control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_EULA_SHORT_CAPTION"), "eula_view", this);
			control.initControl();
		}
		
		public void onDeactivate() 
		{
			UtilsOS.closeEmbeddedBrowser();
			control = null;
		}
		
		public void onLayout()
		{
			webView = control.getContainer().findItem("web_view");
			UtilsOS.closeEmbeddedBrowser();
			setContent();
		}

		public void onMenuOpened() {
		}

		public void onMenuClosed() {
		}
		
		private void setContent()
		{
			final String fileUrl = UtilsOS.getResourceFileUrl("eula.html");
			UtilsOS.setEmbeddedBrowserPosition(webView.getAbsoluteX(), webView.getAbsoluteY(), 
											   webView.getWidth(), webView.getHeight());
			UtilsOS.invokeEmbeddedBrowser(fileUrl, new UtilsOS.EmbeddedBrowserListener()
			{
				public void onEmbeddedBrowserLoadStarted(String url) 
				{
				}
				
				public void onEmbeddedBrowserLoadFinished(String url) 
				{
				}
				
				public boolean onEmbeddedBrowserUrl(String url) 
				{
					boolean handled = false;
					if (!url.equals(fileUrl))
					{
						handled = true;
						processUrl(url);
					}
					return handled;
				}

				public void onEmbeddedBrowserError(String url) 
				{
				}						
			});
		}
		
		public boolean onAction(String layoutName, int action)
		{
			boolean handled = false;
			if (action == 2)
			{
				if (layoutName.equals("accept"))
				{
					jumpSetView(9, new WizardView.WizardViewParams(wizardStages));
					handled = true;
				}
			}
			return handled;
		}
		
		public MenuItemWrapper[] getMenu(Object params) {
			return menu;
		}

		public void onMenu(int id, Object context) {
			switch(id)
			{
			case MENU_EXIT:
				DialogBase dialog = getUIManager().createQueryDialog(ResourceBundle.getString("TXT_CMDEXIT"), 
																	 ResourceBundle.getString("TXT_EXIT_QUERY"), 
																	 ResourceBundle.getString("TXT_CMDYES"), 
																	 ResourceBundle.getString("TXT_CMDNO"));
				dialog.show(new DialogBase.DialogListener()
				{
					public boolean onResult(int result, Object userData)
					{
						if (result == 0)
							exitProcess();
						return true;
					}
				});

			}
		}

		public boolean onKey(int keyEvent, int keyCode) {
			return false;
		}

		public boolean onTouch(int touchEvent, int x, int y) {
			return false;
		}
	}
	
	/**
	 * Shows the splash layout for 2000 ms after layout, then runs initialize and, if forceWizard
	 * deferred stages, opens the licence view or the wizard.
	 */
	class SplashView extends ViewBase implements ControlLayout.LayoutListener, SCTimer.SCTimerListener {
		
		/**
		 * onCreate and resetStages test for the layout with this prefix to decide whether a splash
		 * exists.
		 */
		private static final String LAYOUT_PREFIX = "splash_";
		ControlLayout control;
		SCTimer timer;

		public SplashView()
		{
		}

		public int getId() 
		{
			return UIDefines.VIEW_ID_SPLASH;
		}

		public ControlBase getControl() {
			return control;
		}

		public void onActivate(Object params) 
		{			
			// Flag 1 is set on the UI manager while the splash is up and removed in onDeactivate.
			getUIManager().setFlags(1);
			control = getUIManager().createControlLayout("Visual Voicemail", LAYOUT_PREFIX + "view", this);
			control.initControl();

			timer = new SCTimer(this);
		}
		
		public void onLayout()
		{
			timer.setTimer(2000);
		}

		public void scTimerOnTimer(Object userData) 
		{
			initialize();
			if( wizardStages != null )
			{
				if (LayoutItem.isLayoutExits("eula_view"))
				{
					jumpSetView(17, null);
				}
				else
				{
					jumpSetView(9, new WizardView.WizardViewParams(wizardStages));
				}
			}
		}
		
		public void onDeactivate()
		{
			// Leaving the splash before the timer fires cancels it and runs initialize here, so
			// initialization still happens once.
			if(timer != null && timer.isSet())
			{
				timer.resetTimer();
				timer = null;
				control = null;
				initialize();
			}
			getUIManager().unsetFlags(1);			
		}
		
		public MenuItemWrapper[] getMenu(Object context) {
			return null;
		}

		public void onMenu(int id, Object context) {
		}

		public void onMenuOpened() {}

		public void onMenuClosed() {}

		public boolean onKey(int keyEvent, int keyCode) {
			return false;
		}

		public boolean onTouch(int touchEvent, int x, int y) {
			return false;
		}
		
		public boolean onAction(String layoutName, int action) {
			return false;
		}		
	}
	
    /**
     * The no-argument form shows the back item; reentry and syncNeeded start false.
     */
    public static class GreetingsViewParams
	{
		boolean reentry;
		boolean syncNeeded;
		boolean showBack;
		
		public GreetingsViewParams()
		{
			showBack = true;
		}
		
		public  GreetingsViewParams(boolean showBack)
		{
			this.showBack = showBack;
		}
	}
    
    /**
     * The entry to display; autoPlayed starts false.
     */
    public static class MessageViewParams
	{
		VVMEntry entry;
		boolean autoPlayed;

		public MessageViewParams(VVMEntry msg) {
			entry = msg;
		}
	}
    
	
	public void showInfo()
	{
		setView(UIDefines.VIEW_ID_INFO, null);
	}
}
