/*
 * Decides, for each engine action, whether it may run under the current network status and the
 * stored roaming mode letter. checkAction answers at once with 0 to proceed,
 * ERROR_NO_OP_IN_ROAMING to refuse, or ERROR_ROAMING_SKIP when a query dialog will settle the
 * action later through RoamingEngineCallback. The cached currentMode is shared by all methods and
 * dialog listeners and is mostly mirrored into the "VVM_ROAMING_MODE" setting. onNetworkChange
 * tracks moves between home and roaming: it shows warnings, deactivates or reactivates the
 * protocol and resets per-trip flags. Network status is read as bits: 2 roaming, 1 home, 4 wi-fi.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryTelephony;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.resource.ResourceBundle;

class RoamingManager
{        
    /**
     * Tag for every log line written here, all at level 3.
     */
    final static String LOG_TAG = "ENG_ROAM";

    /**
     * Holds 1 after a home transition or 2 after a roaming one, and onNetworkChange compares it
     * with the raw status value; so a stored 2 and a status of 6 (roaming plus wi-fi) count as
     * different, and the roaming handling runs again.
     */
    private final static String VVM_LAST_GOOD_NETWORK="VVM_LAST_GOOD_NETWORK";
    /**
     * Set once the roaming-entry warning has been shown; nothing shown here clears it, unlike the
     * per-trip flag below.
     */
    private final static String VVM_ROAMING_VERY_FIRST_TIME_WARNING_SHOWN = "VVM_ROAMING_VERY_FIRST_TIME_WARNING_SHOWN";
    /**
     * Per-trip warning flag: cleared on each home arrival, set when either warning is shown.
     */
    private static final String VVM_ROAMING_FIRST_TIME_WARNING_SHOWN = "VVM_ROAMING_FIRST_TIME_WARNING_SHOWN";
    /**
     * Set to 1 when the user accepts syncing in the ask-once dialog, so later ask-once checks pass
     * with 0; cleared on decline and when mode "c" is confirmed from settings.
     */
    private static final String VVM_ROAMING_TEMPORARY_NORMAL = "VVM_ROAMING_TEMPORARY_NORMAL";
    private static final String VVM_AUTO_ROAMING_MODE_WHEN_HOME = "VVM_AUTO_ROAMING_MODE_WHEN_HOME";
    /**
     * Set to 1 only when deactivateIfNeeded turns the protocol off; lets manuallyDeactivated tell
     * that apart from a user choice and makes the next home arrival call roamingActivate(1).
     */
    private static final String VVM_ROAMING_AUTO_DEACTIVATION = "VVM_ROAMING_AUTO_DEACTIVATION";
    /**
     * 0 until the ask-once dialog is answered; reset on home arrival and when mode "c" is
     * confirmed.
     */
    private static final String VVM_ROAMING_ASK_ONCE_ASKED = "VVM_ROAMING_ASK_ONCE_ASKED";
    /**
     * Two mode letters: the first is adopted when the ask-once dialog is accepted, the second when
     * declined; for example "nt" gives "n" or "t".
     */
    private static final String VVM_ROAMING_ASK_ONCE_CHANGE_MODE = "VVM_ROAMING_ASK_ONCE_CHANGE_MODE";
    private static final String VVM_ROAMING_DATA_PLAN_URL = "VVM_ROAMING_DATA_PLAN_URL";
    /**
     * Defaults to 1, so action 7 is allowed in roaming unless this is set to 0.
     */
    private static final String VVM_ALLOW_NUT_IN_ROAMING = "VVM_ALLOW_NUT_IN_ROAMING";
    /**
     * When 1, action 13 runs the settings confirmation even when not roaming.
     */
    private static final String VVM_ROAMING_SETTINGS_CONFIRM_ALWAYS = "VVM_ROAMING_SETTINGS_CONFIRM_ALWAYS";
    
    private EngineDialogAccessor              dialogAccessor;
    /**
     * One-letter roaming mode, default "n"; written by checkAction, dialog listeners and
     * onNetworkChange, and reloaded from settings by refreshCurrentMode and the action 13 paths.
     */
    private String                            currentMode;
    private RoamingEngineCallback        callback;
    private Telephony                         telephony;
    
    /**
     * roamingActivate takes 1 or 0 and may get a null action; roamingAction resumes a deferred
     * action, roamingLateError reports it refused, processRetryQueue follows a confirmed switch to
     * "n" while the protocol is active.
     */
    interface RoamingEngineCallback
    {
        void roamingActivate(int activate, Action originatingAction);
        void roamingAction(Action action);
        void roamingLateError(Action action);
        void processRetryQueue();
    }
    
    /**
     * The mode is loaded before the start-up network check because the warnings built there
     * include the mode name and deactivation depends on the mode.
     */
    RoamingManager(EngineDialogAccessor dialogAccessor, RoamingEngineCallback callback)
    {
        this.callback = callback;
        this.dialogAccessor = dialogAccessor;
        telephony = FactoryTelephony.getTelephonyObserver();
        refreshCurrentMode();
        
        // Check if we are in roaming when starting up
        onNetworkChange(telephony.getNetworkStatus());
    }
    
    /**
     * Reads the in-memory setting without calling loadSettings, unlike the action 13 paths.
     */
    void refreshCurrentMode()
    {
        currentMode = VVMSettings.get("VVM_ROAMING_MODE", "n");    
    }
    
    /**
     * Only while roaming do the mode rules apply; otherwise the action only loses cellular access
     * on roaming wi-fi, and action 13 may reload or confirm the mode. A skipped action is always
     * followed later by roamingAction or roamingLateError from a listener, except when its dialog
     * is dismissed with a result the listener does not handle.
     */
    int checkAction(final Action action)
    {
        // Passing the action allows the wi-fi exemption in isInRoaming.
        if (isInRoaming(action))
        {
            switch (action.action)
            {
            case 6:
                // Clearing this flag means the next home arrival will not reactivate, and a
                // protocol left inactive now counts as manually deactivated.
                VVMSettings.set(VVM_ROAMING_AUTO_DEACTIVATION, 0);
                VVMSettings.saveSettings();
                // The "active" param must be present as an Integer; unboxing a missing value
                // throws NullPointerException.
                if (((Integer) action.params.get("active")) == 1)
                {
                    // Check the manual activation UI setting
                    int manualActivationUI = VVMSettings.get("VVM_ROAMING_MANUAL_ACTIVATION_UI", 0);
                    
                    String template, msg;
                    // Any mode other than "n" gets the short message with the TUI number; mode "n"
                    // gets the full warning with its mode name.
                    if (!currentMode.equals("n"))
                    {
                        template = ResourceBundle.getString("TXT_ROAMING_MANUALACTIVATION_MSG");
                        msg = CommonUtils.format(template, new String[] {getTUINumber()});
                    }
                    else
                    {
                        template = ResourceBundle.getString("TXT_VERY_FIRST_TIME_ROAMING_MSG");
                        msg = CommonUtils.format(template, new String[] {getModeName(currentMode),getTUINumber()});                
                    }
                    
                    // Values other than 1 and 2 behave like 0 and reach return 0 below.
                    switch (manualActivationUI)
                    {
                    case 0:
                        // Never show a message
                        break;
                    case 1:
                        // Just inform, go to normal mode
                        dialogAccessor.showQueryDialog(ResourceBundle.getString("TXT_ROAMING_TITLE"),
                                        msg, 
                                        ResourceBundle.getString("TXT_CMDOK"), 
                                        null, true, null, null);
                        // Case 1 switches to normal mode at once; the OK-only dialog has no
                        // listener and the action proceeds.
                        currentMode = "n";
                        VVMSettings.set("VVM_ROAMING_MODE", "n");
                        VVMSettings.saveSettings();
                        break;
                    case 2:
                        // Ask for confirmation
                        dialogAccessor.showQueryDialog(ResourceBundle.getString("TXT_ROAMING_TITLE"),
                                msg,
                                ResourceBundle.getString("TXT_CMDYES"), 
                                ResourceBundle.getString("TXT_CMDNO"), true, 
                                null, new EngineDialogAccessor.EngineDialogListener()
                        {
                            public void onResult(int result)
                            {
                                // Result 0 is the first button; accepting switches to "n" and
                                // resumes the action, anything else reports it refused.
                                if (result == 0)
                                {
                                    currentMode = "n";
                                    VVMSettings.set("VVM_ROAMING_MODE", "n");
                                    VVMSettings.saveSettings();
                                    callback.roamingAction(action);
                                }
                                else
                                    callback.roamingLateError(action);  
                            }
                        });
                        return VVMEngine.ERROR_ROAMING_SKIP;
                    }
                }
                // Reached when "active" is not 1 or the UI setting is not 2.
                return 0;
            case 7:
                // In mode "d" the action follows the phone's roaming-data setting alone.
                if (currentMode.equals("d")) // Data follows roaming mode
                {
                    if (!UtilsOS.isRoamingDataOn())
                        return VVMEngine.ERROR_ROAMING_SKIP;
                    return 0;
                }

                // Allow NUT in roaming? and we're in NUT
                if (VVMSettings.get(VVM_ALLOW_NUT_IN_ROAMING, 1) == 0)
                {
                    // Reject auto-action in roaming
                    return VVMEngine.ERROR_NO_OP_IN_ROAMING;
                }
                
                // Set it to normal mode
                currentMode = "n";
                VVMSettings.set("VVM_ROAMING_MODE", "n");
                VVMSettings.saveSettings();
                return 0;
            // Action 14 always passes while roaming, whatever the mode.
            case 14:
                return 0;
            case 13:
            	// Action 13 in roaming always goes through the confirmation logic.
            	return roamingSettingsDialog(action);
            }
            
            // Remaining actions are judged by mode; a letter matched by none of these branches
            // falls through to return 0.
            if (currentMode.equals("d"))
            {
                if (!UtilsOS.isRoamingDataOn())
                    return VVMEngine.ERROR_ROAMING_SKIP;
                return 0;
            }
            
            if (currentMode.equals("c"))
            {
                // The pair is <new mode>,<old mode>
                if (VVMSettings.get(VVM_ROAMING_ASK_ONCE_ASKED, 0) == 0)
                {
                    // If this is a new message, show dialog, otherwise don't show
                    // anything
                    if (action.actionReason != 2)
                        return VVMEngine.ERROR_NO_OP_IN_ROAMING;

                    // Both settings are read now and captured for the listener, so changes made
                    // while the dialog is open are ignored.
                    final String dataPlanUrl = VVMSettings.get(VVM_ROAMING_DATA_PLAN_URL, "");
                    final String askOnceChangeMode = VVMSettings.get(VVM_ROAMING_ASK_ONCE_CHANGE_MODE, "");
                    
                    dialogAccessor.showQueryDialog(ResourceBundle.getString("TXT_ROAMING_TITLE"),
                            ResourceBundle.getString("TXT_ROAMING_NEWMSG_ASKONCE"),
                            ResourceBundle.getString("TXT_ROAMING_NEWMSG_ASKONCE_OK"),
                            ResourceBundle.getString("TXT_ROAMING_NEWMSG_ASKONCE_CANCEL"), true, 
                            null, new EngineDialogAccessor.EngineDialogListener()
                    {
                        public void onResult(int result)
                        {
                            switch (result)
                            {
                            case 0:
                                // Sync, 2nd time ask always
                                VVMSettings.set(VVM_ROAMING_ASK_ONCE_ASKED, 1);
                                // TEMPORARY_NORMAL only matters while the mode stays "c"; if the
                                // pair switches mode, that mode's branch decides later actions.
                                VVMSettings.set(VVM_ROAMING_TEMPORARY_NORMAL, 1);
                                if (askOnceChangeMode.length() > 0)
                                {
                                    // Switch to the first mode of the pair
                                    currentMode = askOnceChangeMode.substring(0, 1);
                                    VVMSettings.set("VVM_ROAMING_MODE", currentMode);
                                }
                                // Saved before the data plan dialog, so the choice persists even
                                // if that dialog is never answered.
                                VVMSettings.saveSettings();
                                // Ask for data plan URL and then synchronize
                                if (dataPlanUrl.length() > 0)
                                {
                                  // The action resumes whichever button is pressed; only the first
                                  // button also opens the URL in the browser.
                                  dialogAccessor.showQueryDialog(ResourceBundle.getString("TXT_ROAMING_TITLE"),
                                                  ResourceBundle.getString("TXT_ROAMING_NEWMSG_DATAPLAN"), 
                                                  ResourceBundle.getString("TXT_ROAMING_NEWMSG_DATAPLAN_OPEN"), 
                                                  ResourceBundle.getString("TXT_ROAMING_NEWMSG_DATAPLAN_OK"), 
                                                  true, null, new EngineDialogAccessor.EngineDialogListener()
                                {
                                    public void onResult(int result)
                                    {
                                        switch (result)
                                        {
                                        case 0:
                                            // Open options
                                            UtilsOS.invokeNativeBrowser(dataPlanUrl);
                                            break;
                                        }
                                        // Handle callback
                                        callback.roamingAction(action);
                                    }
                                });
                                }
                                else
                                    callback.roamingAction(action);
                                break;
                            case 1:
                                // Don't sync, always ask
                                VVMSettings.set(VVM_ROAMING_ASK_ONCE_ASKED, 1);
                                VVMSettings.set(VVM_ROAMING_TEMPORARY_NORMAL, 0);
                                // Needs at least two letters for the decline mode; with a
                                // one-letter pair the mode stays "c".
                                if (askOnceChangeMode.length() > 1)
                                {
                                    currentMode = askOnceChangeMode.substring(1, 2);
                                    VVMSettings.set("VVM_ROAMING_MODE", currentMode);
                                }
                                VVMSettings.saveSettings();
                                // Redo this action, we're no longer in ask once mode
                                int redoResult = checkAction(action);
                                if (redoResult == 0)
                                    callback.roamingAction(action);
                                else if (redoResult == VVMEngine.ERROR_NO_OP_IN_ROAMING)
                                    callback.roamingLateError(action);
                                break;
                            default:
                                // Any result other than the two buttons refuses the action without
                                // touching the flags, so the dialog can appear again.
                                callback.roamingLateError(action);
                                break;
                            }
                        }
                    });
                    return VVMEngine.ERROR_ROAMING_SKIP;
                }
                else
                {
                    // Do we need to ask always?
                    if (VVMSettings.get(VVM_ROAMING_TEMPORARY_NORMAL, 0) == 1)
                        return 0;
                    // Is TUI entry available?
                    if (VVMSettings.get("VVM_ROAMING_AVAILABLE_MODES", "").indexOf("t") >= 0)
                    {
                        tuiDialog(action);
                        return VVMEngine.ERROR_ROAMING_SKIP;
                    }
                    
                    return VVMEngine.ERROR_NO_OP_IN_ROAMING;
                }
            }
            //Ask always
            else if (currentMode.equals("a"))
            {
                // Mode "a" asks for every remaining action, whatever its reason.
                dialogAccessor.showQueryDialog(ResourceBundle.getString("TXT_ROAMING_TITLE"),
                        ResourceBundle.getString("TXT_ROAMING_NEWMSG_ASKALWAYS"),
                        ResourceBundle.getString("TXT_CMDOK"), 
                        ResourceBundle.getString("TXT_CBACANCEL"), true, 
                        null, new EngineDialogAccessor.EngineDialogListener()
                {
                    public void onResult(int result)
                    {
                        if (result == 0)
                            callback.roamingAction(action);
                        else
                            callback.roamingLateError(action);
                    }
                });
                return VVMEngine.ERROR_ROAMING_SKIP;
            }
            // Normal mode
            else if (currentMode.equals("n"))
            {
                // Normal mode lets the action run but may show the per-trip warning; deactivation
                // inside that call only applies to mode "o".
                handleUserInteractionInRoaming(action);
                return 0;
            }
            // Legacy mode
            else if (currentMode.equals("o"))
            {
                // Legacy mode shows the per-trip warning, turns an active protocol off, and
                // refuses the action.
                handleUserInteractionInRoaming(action);
                return VVMEngine.ERROR_NO_OP_IN_ROAMING;
            }
            // TUI fallback mode
            else if (currentMode.equals("t"))
            {
                // Mode "t" offers the TUI call only for reason 2 actions and refuses all others.
                if (action.actionReason == 2)
                {
                    tuiDialog(action);
                    return VVMEngine.ERROR_ROAMING_SKIP;
                }

                return VVMEngine.ERROR_NO_OP_IN_ROAMING;
            }
        }
        else
        {
            // Reached when not roaming, or when roaming but exempted because the action allows
            // wi-fi and wi-fi is present.
            int state = telephony.getNetworkStatus();
            // Roaming over wi-fi: keep the action off the cellular network
            if ((state & 2) != 0 &&
                (state & 4) != 0)
            {
                FactoryLogger.getLogger().write(3, LOG_TAG, "Roaming, blocking cell access");
                // Clears bit 1 of networkMode; for example status 6 with networkMode 3 passes
                // isInRoaming and leaves with networkMode 2.
                action.networkMode &= ~1;
            }
            
            if (action.action == 13)
            {
            	// If mode to mode trigger is on
            	if (VVMSettings.get(VVM_ROAMING_SETTINGS_CONFIRM_ALWAYS, 0) == 1)
            	    return roamingSettingsDialog(action);
                // Without confirmation the stored mode is reloaded and adopted directly.
                VVMSettings.loadSettings();
                currentMode = VVMSettings.get("VVM_ROAMING_MODE", "n");
            }
        }        
        
        return 0;
    }

    /**
     * A mode stored by someone else shows up as a difference between the reloaded setting and
     * currentMode. Modes listed in VVM_ROAMING_SETTINGS_TO_MODE_CONFIRM and among "o", "n", "t"
     * and "c" need the user's OK, and meanwhile the stored value is reverted. Returns SKIP while
     * the dialog is open, else 0.
     */
    private int roamingSettingsDialog(final Action action)
    {
        int toReturn = 0;
    	// Reloaded so that a mode just saved to storage is compared, not only the in-memory value.
    	VVMSettings.loadSettings();
        final String newMode = VVMSettings.get("VVM_ROAMING_MODE", "n");

        // Only continue if mode to mode changed
        if (!manuallyDeactivated() && !newMode.equals(currentMode))
        {
            // Only the listed modes need a confirmation
            final String settingsToModeConfirm = VVMSettings.get("VVM_ROAMING_SETTINGS_TO_MODE_CONFIRM", "");
            // indexOf matches single letters in the list; an empty list adopts any new mode
            // without asking, and list "ot" with new mode "n" also adopts it.
            if (settingsToModeConfirm.indexOf(newMode) < 0)
            {
               currentMode = newMode;
               return toReturn;
            }
            
            // We first change back its mode while waiting for confirmation
            VVMSettings.set("VVM_ROAMING_MODE", currentMode);
            // If the user cancels or never answers, storage keeps the old mode.
            VVMSettings.saveSettings();
            
            // Ask the user to confirm the new mode
            String text;
            // Only the legacy query includes the old mode name and the TUI number.
            if (newMode.equals("o"))
            {
                text = CommonUtils.format(
                        ResourceBundle.getString("TXT_ROAMING_OFF_QUERY"), 
                        new String[] { getModeName(currentMode), getTUINumber() }
                        );
            }
            else if (newMode.equals("n"))
                text = ResourceBundle.getString("TXT_ROAMING_NORMAL_QUERY");
            else 
            if (newMode.equals("t"))
                text = ResourceBundle.getString("TXT_ROAMING_TUI_ONLY_QUERY"); 
            else
            if (newMode.equals("c"))
                text = ResourceBundle.getString("TXT_ROAMING_ASK_ONCE_QUERY");
            else
            {
                currentMode = newMode;
                return toReturn;
            }
            
            dialogAccessor.showQueryDialog(ResourceBundle.getString("TXT_ROAMING_TITLE"),
                                          text,
                                          ResourceBundle.getString("TXT_CMDOK"),
                                          ResourceBundle.getString("TXT_CBACANCEL"),
                                          true, null,
                                          new EngineDialogAccessor.EngineDialogListener()
            {
                public void onResult(int result)
                {
                    switch (result)
                    {
                    // On OK the new mode is stored, then acted on: "o" deactivates, "n"
                    // reactivates an inactive protocol or resumes the action and retries, "c"
                    // restarts ask-once.
                    case 0:
                        currentMode = newMode;
                        VVMSettings.set("VVM_ROAMING_MODE", currentMode);
                        VVMSettings.saveSettings();
                        
                        // Now the mode changed, usually start an synchronization
                        if (currentMode.equals("o"))
                            callback.roamingActivate(0, action);
                        else if (currentMode.equals("n"))
                        {
                            if (VVMSettings.get("PROTO_ACTIVE", 1, 
                                    ProtocolManager.getInstance().getCurrentProtocol()) == 0)
                                // Reactivate
                                callback.roamingActivate(1, action);
                            else
                            {
                                callback.roamingAction(action);
                                callback.processRetryQueue();
                            }
                        }
                        else if (currentMode.equals("c"))
                        {
                            // Clearing both flags makes the next reason 2 action open the ask-once
                            // dialog again.
                            VVMSettings.set(VVM_ROAMING_ASK_ONCE_ASKED, 0);
                            VVMSettings.set(VVM_ROAMING_TEMPORARY_NORMAL, 0);
                            VVMSettings.saveSettings();
                            
                            callback.roamingAction(action);
                        }
                        else
                            callback.roamingAction(action);                         
                        break;
                    // Canceled
                    case 1:
                        // On cancel storage already holds the reverted mode; other results send no
                        // callback.
                        callback.roamingLateError(action);
                        break;
                    }
                }
            });
            toReturn = VVMEngine.ERROR_ROAMING_SKIP;
        }
        else
            currentMode = newMode;
        
    	return toReturn;
    }
    
    /**
     * Every answer ends in roamingLateError, so the action itself never runs; the first button
     * also dials the TUI number.
     */
    private void tuiDialog(final Action action)
    {
        dialogAccessor.showQueryDialog(ResourceBundle.getString("TXT_ROAMING_TITLE"), 
                        ResourceBundle.getString("TXT_ROAMING_NEWMSG_CALLIVR"), 
                        ResourceBundle.getString("TXT_CALL_TUI"), 
                        ResourceBundle.getString("TXT_CBACANCEL"), 
                        true, null, new EngineDialogAccessor.EngineDialogListener()
        {
            public void onResult(int result)
            {
                if (result == 0)
                {
                    UtilsOS.callNumber(getTUINumber(), 0);
                }
                
                callback.roamingLateError(action);
            }
        });
    }
    
    /**
     * A null action disables the wi-fi exemption, so roaming status alone decides whether the
     * warning is shown.
     */
    void onUIShown()
    {
        FactoryLogger.getLogger().write(
                3, LOG_TAG, "onUIShown()");
        handleUserInteractionInRoaming(null);
    }
    
    /**
     * Runs only when the raw status differs from the stored value; a status with neither bit 2 nor
     * bit 1, such as 0 or 4, changes nothing. For example stored 2 and status 1: flags reset, home
     * mode restored, 1 stored, and the protocol reactivated if this manager deactivated it.
     */
    void onNetworkChange(int state)
    {
        // Defaults to 1, so a first status of 1 does nothing.
        int oldGoodNetwork = VVMSettings.get(VVM_LAST_GOOD_NETWORK, 1);
        // Only continue if networks differ
        if (oldGoodNetwork != state)
        {
            // If currently in roaming
            if ((state & 2) != 0)
            {
                // Handled before storing 2, so warnings and deactivation run once per transition.
                handleRoamingEvent();

                // Save that we're in roaming
                FactoryLogger.getLogger().write(3, LOG_TAG, "Setting last good network to roaming");
                VVMSettings.set(VVM_LAST_GOOD_NETWORK, 2);
                VVMSettings.saveSettings();
            }
            // If currently in home
            else if ((state & 1) != 0)
            {
                // Reset first time warning, let the user access it again
                VVMSettings.set(VVM_ROAMING_FIRST_TIME_WARNING_SHOWN, 0);

                // Reset ask once
                VVMSettings.set(VVM_ROAMING_ASK_ONCE_ASKED, 0);
                
                // Are we coming from roaming?
                if ((oldGoodNetwork & 2) != 0)
                {
                    // Restore default mode if applicable
                    String mode = VVMSettings.get(
                            VVM_AUTO_ROAMING_MODE_WHEN_HOME, "");
                    
                    // An empty value keeps the current mode; the restored mode is saved with the
                    // other changes at the end.
                    if (mode.length() > 0)
                    {
                        FactoryLogger.getLogger().write(3, LOG_TAG, "Restoring default roaming mode: "+mode);
                        currentMode = mode;
                        VVMSettings.set("VVM_ROAMING_MODE", currentMode);
                    }
                }
                
                // Save that we're in home
                FactoryLogger.getLogger().write(3, LOG_TAG, "Setting last good network to home");
                VVMSettings.set(VVM_LAST_GOOD_NETWORK, 1);

                // Auto-activate if roaming auto-deactivate
                if (VVMSettings.get(VVM_ROAMING_AUTO_DEACTIVATION, 0) == 1)
                    callback.roamingActivate(1, null);
                VVMSettings.set(VVM_ROAMING_AUTO_DEACTIVATION, 0);
                VVMSettings.saveSettings();
            }
        }
    }
    
    /**
     * Warns with the per-trip flag, which is cleared on each home arrival, while
     * handleRoamingEvent uses the once-only flag; deactivation follows either way.
     */
    private void handleUserInteractionInRoaming(Action action)
    {
        // Is account manually deactivated?
        if (!manuallyDeactivated())
        {
            if (isInRoaming(action))
            {
                // If enabled show message
                int firstTimeWarning = VVMSettings.get("VVM_ROAMING_FIRST_TIME_WARNING", 0);
                
                if (firstTimeWarning == 1)
                {
                    // See if we already showed an warning message
                    int shown = VVMSettings.get(VVM_ROAMING_FIRST_TIME_WARNING_SHOWN, 0);
                    
                    if (shown == 0)
                    {
                        String templateMsg = 
                                ResourceBundle.getString("TXT_VERY_FIRST_TIME_ROAMING_MSG");
                        String msg = CommonUtils.format(templateMsg, new String[] {getModeName(currentMode), getTUINumber()});
                        
                        // Show message and save it so don't see it again
                        // (it will refresh when changing networks)
                        dialogAccessor.showQueryDialog(ResourceBundle.getString("TXT_ROAMING_TITLE"),
                                                    msg, 
                                                    ResourceBundle.getString("TXT_CMDOK"), 
                                                    null, true, 
                                                    null, null);
                        VVMSettings.set(VVM_ROAMING_FIRST_TIME_WARNING_SHOWN, 1);
                        VVMSettings.saveSettings();
                    }
                }
                
                deactivateIfNeeded();
            }
        }
    }
    
    /**
     * True only when the protocol is inactive and this manager did not deactivate it: PROTO_ACTIVE
     * 0 with flag 0 gives true, flag 1 or PROTO_ACTIVE 1 gives false.
     */
    private boolean manuallyDeactivated()
    {
        return VVMSettings.get("PROTO_ACTIVE", 1, 
            ProtocolManager.getInstance().getCurrentProtocol()) == 0 && 
            VVMSettings.get(VVM_ROAMING_AUTO_DEACTIVATION, 0) == 0;        
    }
    
    /**
     * Only mode "o" with an active protocol deactivates; the flag records it so the next home
     * arrival reactivates.
     */
    private void deactivateIfNeeded()
    {
        if (currentMode.equals("o") && 
            VVMSettings.get("PROTO_ACTIVE", 1, 
                    ProtocolManager.getInstance().getCurrentProtocol()) == 1)
        {
            callback.roamingActivate(0, null);
            VVMSettings.set(VVM_ROAMING_AUTO_DEACTIVATION, 1);
            VVMSettings.saveSettings();
        }
    }
    
    /**
     * Runs on entering roaming; setting both shown flags keeps handleUserInteractionInRoaming from
     * warning again on the same trip.
     */
    private void handleRoamingEvent()
    {
        // Is account manually deactivated?
        if (!manuallyDeactivated())
        {
            if (isInRoaming(null))
            {
                // If enabled show message
                int firstTimeWarning = VVMSettings.get("VVM_ROAMING_VERY_FIRST_TIME_WARNING", 0);
                
                if (firstTimeWarning == 1)
                {
                    // See if we already showed an warning message
                    int shown = VVMSettings.get(VVM_ROAMING_VERY_FIRST_TIME_WARNING_SHOWN, 0);
                    
                    if (shown == 0)
                    {
                        String templateMsg = 
                                ResourceBundle.getString("TXT_VERY_FIRST_TIME_ROAMING_MSG");
                        String msg = CommonUtils.format(templateMsg, new String[] {getModeName(currentMode), getTUINumber()});
                        
                        // Show message and save it so don't see it again
                        dialogAccessor.showQueryDialog(ResourceBundle.getString("TXT_ROAMING_TITLE"),
                                                    msg, 
                                                    ResourceBundle.getString("TXT_CMDOK"), 
                                                    null, true, 
                                                    null, null);
                        VVMSettings.set(VVM_ROAMING_VERY_FIRST_TIME_WARNING_SHOWN, 1);
                        VVMSettings.set(VVM_ROAMING_FIRST_TIME_WARNING_SHOWN, 1);
                        VVMSettings.saveSettings();
                    }
                }
                
                deactivateIfNeeded();
            }
        }
    }
    
    /**
     * Letters with no name, such as "d", give an empty string in the formatted message.
     */
    private String getModeName(String value)
    {
        return (value.equals("c"))?ResourceBundle.getString("TXT_ROAMING_ASK_ONCE"):
           (value.equals("a"))?
                 ResourceBundle.getString("TXT_ROAMING_ALWASY_ASK"):
           (value.equals("n"))?
                 ResourceBundle.getString("TXT_ROAMING_NORMAL"):
           (value.equals("o"))?
                 ResourceBundle.getString("TXT_ROAMING_LEGACY"):
           (value.equals("t"))?
                 ResourceBundle.getString("TXT_ROAMING_CALL_TUI"):"";
    }
    
    /**
     * The number comes from the current protocol's settings and is empty when unset.
     */
    private String getTUINumber()
    {
        return VVMSettings.get("PROTO_TUI_NUMBER", "", 
                ProtocolManager.getInstance().getCurrentProtocol());
    }
    
    /**
     * Roaming means status bit 2, unless the action allows wi-fi (networkMode bit 2) and status
     * bit 4 is set; for example status 6 gives false for networkMode 2, true for networkMode 1 and
     * true for a null action.
     */
    private boolean isInRoaming(Action action)
    {
        int state = telephony.getNetworkStatus();
        // If currently in roaming
        boolean toReturn = false;
        if ((state & 2) != 0)
        {
            if (action != null &&
                (action.networkMode & 2) != 0 &&
                ((state & 4) != 0))
            {
                FactoryLogger.getLogger().write(3, LOG_TAG, "Have wi-fi, ignoring roaming");
            }
            else            
                toReturn = true;
        }
        
        return toReturn;
    }
}
