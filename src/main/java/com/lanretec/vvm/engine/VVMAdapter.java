package com.lanretec.vvm.engine;

import com.lanretec.framework.os.HTTPConnector;
import com.lanretec.framework.os.PushServicesManager;
import com.lanretec.framework.os.SMSConnector;
import com.lanretec.framework.os.impl.FactoryHTTPConnector;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryPhonebook;
import com.lanretec.framework.os.impl.FactoryPushServicesManager;
import com.lanretec.framework.os.impl.FactorySMSConnector;
import com.lanretec.framework.os.impl.FactoryStreamStorage;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.EventDispatcher;
import com.lanretec.framework.utils.JSONParser;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.UrlParamEncoder;
import com.lanretec.resource.ResourceBundle;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

abstract class VVMAdapter extends EventDispatcher.EventListener implements SCTimer.SCTimerListener, License.LicenseListener, VersionCheckerListener, SMSConnector.SMSListener {
    /**
     * Fallback in milliseconds (30 s) for both the connect and the action timeout when the
     * VVM_CONNECT_TIMEOUT or VVM_ACTION_TIMEOUT settings are absent.
     */
    private static final int DEFAULT_TIMEOUT = 30 * 1000;
    private static final String PROTO_DEBUG_FAKE_SETUP_SMS = "PROTO_DEBUG_FAKE_SETUP_SMS";
    private static final String PROTO_LOCAL_SEEN_MANAGEMENT = "PROTO_LOCAL_SEEN_MANAGEMENT";
    private static final String VVM_ACTION_TIMEOUT = "VVM_ACTION_TIMEOUT";
    private static final String VVM_APN = "VVM_APN";
    private static final String VVM_APN_PASSWORD = "VVM_APN_PASSWORD";
    private static final String VVM_APN_USERNAME = "VVM_APN_USERNAME";
    private static final String VVM_ARCHIVED_TRASH = "VVM_ARCHIVED_TRASH";
    private static final String VVM_CONNECT_TIMEOUT = "VVM_CONNECT_TIMEOUT";
    private static final String VVM_DONT_ADD_PLUS_TO_NUMBER = "VVM_DONT_ADD_PLUS_TO_NUMBER";
    protected static final String VVM_GREETINGS_UID_SYNC_PATCH = "VVM_GREETINGS_UID_SYNC_PATCH";
    protected static final String PROTO_WIZARD_STAGES_DEFAULT = "setup:SETUP(EXIT)|settings:SETTINGS(EXIT)";
    static final String LOG_TAG = "ENG_ADP";
    private static final int EVENT_DOWNLOAD = 0;
    public static final long DEBUG_SMS_TIMEOUT = 10 * 1000;
    public static final String INBOX = "INBOX";
    public static final String GREETINGS = "GREETINGS";
    /**
     * Keys of maintenance parameters, matched by index with fieldNames: "n" updates PROTO_STATE,
     * "u" PROTO_USERNAME, "p" PROTO_PASSWORD and so on up to "sr" for PROTO_SMTP_PORT, so both
     * arrays must keep the same order and length.
     */
    private static final String[] maintenanceNames = new String[]{"n", "u", "p", "s", "pr", "su", "sp", "ss", "sr"};
    /**
     * Settings keys written by applyMaintenanceParams; index j here belongs to
     * maintenanceNames[j].
     */
    private static final String[] fieldNames = new String[]{"PROTO_STATE", "PROTO_USERNAME", "PROTO_PASSWORD", "PROTO_HOST", "PROTO_PORT", "PROTO_SMTP_USERNAME", "PROTO_SMTP_PASSWORD", "PROTO_SMTP_HOST", "PROTO_SMTP_PORT"};
    protected static final String PROTO_PASSWORD = "PROTO_PASSWORD";
    protected static final String PROTO_HOST = "PROTO_HOST";
    protected static final String PROTO_PORT = "PROTO_PORT";
    protected static final String PROTO_USERNAME = "PROTO_USERNAME";
    protected static final String PROTO_SERVER_NO = "PROTO_SERVER_NO";
    protected static final String PROTO_REG_USERNAME = "PROTO_REG_USERNAME";
    protected static final String PROTO_SMS_PORT = "PROTO_SMS_PORT";
    protected static final String PROTO_SMS_PREFIX = "PROTO_SMS_PREFIX";
    protected static final String PROTO_SMS_PHONENUM = "PROTO_SMS_PHONENUM";
    protected static final String PROTO_SMTP_HOST = "PROTO_SMTP_HOST";
    protected static final String PROTO_SMTP_PORT = "PROTO_SMTP_PORT";
    protected static final String PROTO_SMTP_USERNAME = "PROTO_SMTP_USERNAME";
    protected static final String PROTO_SMTP_PASSWORD = "PROTO_SMTP_PASSWORD";
    protected static final String PROTO_WIZARD_STAGES = "PROTO_WIZARD_STAGES";
    protected static final String PROTO_CHANGE_MANDATORY = "PROTO_CHANGE_MANDATORY";
    protected static final String PROTO_CHANGE_MANDATORY_OVERRIDE = "PROTO_CHANGE_MANDATORY_OVERRIDE";
    public static final int SMS_ACTION_SYNC = 0;
    public static final int SMS_ACTION_INIT = 1;
    public static final int SMS_ACTION_UPDATE = 2;
    public static final int SMS_ACTION_INIT_FAIL_SHOW_WIZARD = 3;
    public static final int SMS_ACTION_INIT_FAIL = 4;
    public static final int SMS_SKIP = 0;
    public static final int SMS_SYNC = 1;
    public static final int SMS_SETUP = 2;
    /**
     * Bit values combined in the PROTO_CHANGE_MANDATORY setting; prepareWizardStages tests each
     * stage family against its bit, e.g. a value of 6 makes the PIN and normal-greeting stages
     * mandatory.
     */
    protected static final int MANDATORY_FLAG_NONE = 0;
    protected static final int MANDATORY_FLAG_LANGUAGE = 1;
    protected static final int MANDATORY_FLAG_PIN = 2;
    protected static final int MANDATORY_FLAG_GREETING_NORMAL = 4;
    protected static final int MANDATORY_FLAG_GREETING_VS = 8;
    protected static final int MANDATORY_FLAG_GREETING_ANY = 16;
    protected static final int DESTINATION_TYPE_NONE = 0;
    protected static final int DESTINATION_TYPE_INBOX = 1;
    protected static final int DESTINATION_TYPE_GREETINGS = 2;
    protected static final int LOCAL_UPDATE_NONE = 0;
    protected static final int LOCAL_UPDATE_UID = 1;
    protected static final int LOCAL_UPDATE_TEXT = 2;
    /**
     * Step kinds passed to the abstract upload(); regular uploads come from the pending queue,
     * deposit uploads from action 2 in adapterOnConnect.
     */
    protected static final int UPLOAD_REGULAR = 0;
    protected static final int UPLOAD_EVENT = 1;
    protected static final int UPLOAD_SETTINGS = 2;
    protected static final int UPLOAD_DEPOSIT = 3;
    /**
     * Results delivered to PushServicesRegistratorListener callbacks; callers map PSR_ERROR_NET to
     * error -29 and any other failure to -28.
     */
    static final int PSR_ERROR_REG = -1;
    static final int PSR_ERROR_NET = -2;
    static final int PSR_ERROR_SUCCESS = 0;
    protected static final String PROTO_SYNC_INTERVAL = "PROTO_SYNC_INTERVAL";
    protected static final String PROTO_LOCAL_STATE_MANAGEMENT = "PROTO_LOCAL_STATE_MANAGEMENT";
    protected static final String PROTO_TRASH_IS_VIRTUAL = "PROTO_TRASH_IS_VIRTUAL";
    /**
     * Action in progress; set by doAction and cleared by stop(), so callbacks that arrive after
     * completion see null and several of them check for that.
     */
    protected Action curAction;
    protected VVMEntry[] tempMsgs;
    protected String strUser;
    protected String strHost;
    protected String strPwd;
    protected String strPwdEncrypted;
    protected String smtpUser;
    protected String smtpPwd;
    protected String smtpHost;
    protected String apn;
    protected String apnUser;
    protected String apnPwd;
    private AdapterListener adapterListener;
    protected int port;
    protected int smtpPort;
    public boolean localSeenManagement;
    protected Hashtable storageQuotas;
    /**
     * FIFO of RemoteChange items built by findChanges and drained by processNextPendingChange; the
     * head stays in place while its operation runs and is removed by the matching adapterOn*
     * callback.
     */
    protected Vector pendingChanges;
    protected String serverNo;
    protected SMSConnector smsConnector;
    private PushServicesRegistrator pushServicesRegistrator;
    /**
     * Set by setup() so that prepareWizardStages resumes its scan from setupPos instead of index
     * 0; cleared when the state reaches 2 or 3.
     */
    private boolean setupSeen;
    /**
     * Index in the parsed stage list where the next wizard pass begins, written when a prov_break,
     * setup or settings stage ends a pass.
     */
    private int setupPos;
    private VersionChecker versionMgr;
    private License licenseMgr;
    private String versionDownloadUrl = "";
    private String versionDialogText = "";
    /**
     * Timer that replays PROTO_DEBUG_FAKE_SETUP_SMS as if it had arrived; it fires with the SMS
     * text as user data, which scTimerOnTimer tells apart from a timeout.
     */
    private SCTimer debugTimer;
    /**
     * Single timer for both connect and action timeouts, created by reload(); firing with null
     * user data leads to error -3.
     */
    private SCTimer timeoutTimer;
    private long CONNECT_TIMEOUT;
    private long ACTION_TIMEOUT;
    private int syncInterval;
    protected int protocol;

    /**
     * Only the quota table and the change queue are built here; timers, managers and settings need
     * postCreate and init before actions can run.
     */
    public VVMAdapter() {
        storageQuotas = new Hashtable();
        pendingChanges = new Vector();
    }

    /**
     * Must run before any action: it stores the listener and protocol that every settings lookup
     * is keyed by, then loads settings so strUser is non-null for the check below.
     */
    public void postCreate(AdapterListener listener, int proto) {
        adapterListener = listener;
        protocol = proto;
        loadSettings();
        // A stored state of 3 with no username cannot be used, so the state falls back to 0 and is
        // saved at once.
        if (getState() == 3 && strUser.length() == 0) {
            VVMSettings.set("PROTO_STATE", 0, protocol);
            VVMSettings.saveSettings();
        }
        setupPos = 0;
        setupSeen = false;
    }

    /**
     * Static lookup so callers can find a protocol's SMS port without an adapter instance; 0 when
     * unset.
     */
    public static int getSMSPortByProtocol(int proto) {
        return VVMSettings.get("PROTO_SMS_PORT", 0, proto);
    }

    public int getSMSPort() {
        return VVMSettings.get(PROTO_SMS_PORT, 0, protocol);
    }

    public static String getSMSPrefixByProtocol(int proto) {
        return VVMSettings.get("PROTO_SMS_PREFIX", "", proto);
    }

    public static String getSMSPhoneNumByProtocol(int proto) {
        return VVMSettings.get("PROTO_SMS_PHONENUM", "", proto);
    }

    public int getProtocol() {
        return protocol;
    }

    /**
     * Reads PROTO_STATE; when states 1 and 2 are managed locally, the local flag decides which of
     * the two is reported.
     */
    public int getState() {
        int state = VVMSettings.get("PROTO_STATE", 0, protocol);
        // Only states 1 and 2 are overridden; 0 and 3 are returned as stored whatever the local
        // setting says.
        if ((state == 2 || state == 1) && (VVMSettings.get("VVM_MANAGE_NUT_STATE_LOCALLY", 0) == 1)) {
            state = 2;

            // VVM_NUT_LOCAL_STATE defaults to 1, so with local management on and nothing stored
            // the state reads as 1; closeWizard writes 0 to make it 2 and reset writes 1.
            if (VVMSettings.get("VVM_NUT_LOCAL_STATE", 1) == 1) {
                state = 1;
            }
        }

        return state;
    }

    /**
     * Builds the raw stage string: configured stages, or the default setup/settings pair, preceded
     * by any still-valid temporary stages.
     */
    protected String wizardStages() {
        String stages = VVMSettings.get(PROTO_WIZARD_STAGES, PROTO_WIZARD_STAGES_DEFAULT, protocol);

        String tempStages = VVMSettings.get("PROTO_TEMP_WIZARD_STAGES", "", protocol);
        // PROTO_TEMP_WIZARD_STAGES holds a JSON array of objects with "stages" and an optional
        // "end_time" in epoch milliseconds; expired items are dropped and the trimmed array is
        // written back.
        if (tempStages != null && tempStages.length() > 0) {
            StringBuffer prependedStages = new StringBuffer();

            JSONParser.JSONArray tempStagesJSON = (JSONParser.JSONArray) JSONParser.parse(tempStages);
            long now = System.currentTimeMillis();
            // The index advances only when an item is kept, because remove(i) shifts the next item
            // into slot i.
            for (int i = 0; i < tempStagesJSON.itemCount();) {
                JSONParser.JSONObject temp = (JSONParser.JSONObject) tempStagesJSON.item(i);
                long endTime = temp.getLong("end_time", 0L);
                // An end_time of 0 means no expiry; otherwise an item whose time has been reached
                // is removed and contributes nothing.
                if (endTime != 0 && now >= endTime) {
                    tempStagesJSON.remove(i);
                } else {
                    prependedStages.append(temp.getString("stages"));
                    i++;
                }
            }
            // An emptied array is stored as "" so that the next call skips JSON parsing entirely.
            if (tempStagesJSON.itemCount() == 0)
                VVMSettings.set("PROTO_TEMP_WIZARD_STAGES", "", protocol);
            else
                VVMSettings.set("PROTO_TEMP_WIZARD_STAGES", tempStagesJSON.toString(), protocol);

            // Temporary stage strings are concatenated as stored with no separator added, then
            // placed before the regular stages.
            stages = prependedStages.toString() + stages;
        }

        return stages;
    }

    /**
     * Turns "name:value|name:value" into WizardStage objects; the default string gives stages
     * ("setup", "SETUP(EXIT)") and ("settings", "SETTINGS(EXIT)").
     */
    protected Vector parseWizardStages() {
        Vector stages = new Vector();

        String[] stagesArray = CommonUtils.split(wizardStages(), '|');
        FactoryLogger.getLogger().write(3, LOG_TAG, "Stages are:");
        for (int i = 0; i < stagesArray.length; i++) {
            FactoryLogger.getLogger().write(3, LOG_TAG, "*) {0}", new Object[]{stagesArray[i]});
            String[] stageParams = CommonUtils.split(stagesArray[i], ':');
            
            // A stage prefixed "iphone_" is kept, with the prefix removed, only when the
            // manufacturer code is 11; on any other manufacturer it is skipped.
            if(stageParams[0].startsWith("iphone_")) {
                if(UtilsOS.getManufacturer() == 11)
                    stageParams[0] = stageParams[0].substring("iphone_".length());
                else
                    continue;
            }
            // A stage without ':' gets an empty value; if there are several ':' only the text
            // between the first and second is used as the value.
            WizardStage stage = new WizardStage(stageParams[0], stageParams.length > 1 ? stageParams[1] : "");
            stages.addElement(stage);
        }

        return stages;
    }

    /**
     * Chooses which stages to show for the given state and joins their values, each followed by
     * '|'; getWizardStages strips the final separator.
     */
    protected String prepareWizardStages(Vector stages, int state) {
        StringBuffer buf = new StringBuffer();
        int mandatory = VVMSettings.get(PROTO_CHANGE_MANDATORY, 0, protocol);
        int override = VVMSettings.get(PROTO_CHANGE_MANDATORY_OVERRIDE, mandatory, protocol);
        // The override setting defaults to the mandatory value itself, so it can only clear bits:
        // mandatory 6 with override 2 leaves 2 (PIN only).
        mandatory &= override;

        // A fresh, unprovisioned state always starts scanning from the first stage again.
        if (state == 0) {
            setupPos = 0;
        }

        boolean hasNormal = false;
        boolean hasVS = false;
        int vs_active = -1;
        int normal_active = -1;
        int normal = -1;
        int vs = -1;
        int size = stages.size();
        boolean[] flags = new boolean[size];

        FactoryLogger.getLogger().write(3, LOG_TAG, "prepareWizardStages " + setupSeen + " " + setupPos);

        // First pass records the last mandatory-matching greeting stage of each kind, split into
        // plain and "_activate" variants, so that redundant ones can be flagged for skipping.
        for (int i = setupSeen ? setupPos : 0; i < size; i++) {
            flags[i] = false;
            WizardStage ws = (WizardStage) stages.elementAt(i);

            if (ws.name.startsWith("greeting_normal")) {
                if (((mandatory & MANDATORY_FLAG_GREETING_NORMAL) > 0 && ws.name.indexOf("_opt") == -1) || ((mandatory & MANDATORY_FLAG_GREETING_NORMAL) == 0 && ws.name.indexOf("_opt") > 0)) {
                    if (ws.name.endsWith("_activate"))
                        normal_active = i;
                    else
                        normal = i;
                }
            } else if (ws.name.startsWith("greeting_vs")) {
                if (((mandatory & MANDATORY_FLAG_GREETING_VS) > 0 && ws.name.indexOf("_opt") == -1) || ((mandatory & MANDATORY_FLAG_GREETING_VS) == 0 && ws.name.indexOf("_opt") > 0)) {
                    if (ws.name.endsWith("_activate"))
                        vs_active = i;
                    else
                        vs = i;
                }
            }
        }

        if ((vs_active >= 0) && (normal_active >= 0)) {
            //If there is both activate normal and activate vs, skip the vs activation
            flags[vs_active] = true;
            vs_active = -1;
        }

        if ((vs_active >= 0) && (vs >= 0)) {
            //If there is both activate vs and vs, skip the vs greeting
            flags[vs] = true;
        }

        if ((normal_active >= 0) && (normal >= 0)) {
            //If there is both activate normal and normal, skip the normal greeting
            flags[normal] = true;
        }

        // Setup needs state 0 and either a server number or an available push registrator;
        // settings are offered only in state 0 without a server number, so on manufacturer 11,
        // where loadSettings blanks serverNo, the settings stage is always allowed in state 0.
        boolean allowSetup = state == 0 && (serverNo.length() != 0 || pushServicesRegistrator.available());
        boolean allowSettings = state == 0 && serverNo.length() == 0;

        // Second pass appends stage values; a setup or settings stage ends the pass and records
        // setupPos, and prov_break in state 0 ends it before anything after it.
        for (int i = setupSeen ? setupPos : 0; i < size; i++) {
            if (flags[i])
                continue;

            WizardStage ws = (WizardStage) stages.elementAt(i);

            FactoryLogger.getLogger().write(3, LOG_TAG, "process '" + ws.name + "'");

            if (ws.name.startsWith("welcome_unknown")) {
                if (state == 0) {
                    buf.append(ws.value);
                    buf.append('|');
                }
            } else if (ws.name.startsWith("welcome_new")) {
                if (state == 1) {
                    buf.append(ws.value);
                    buf.append('|');
                }
            } else if (ws.name.equals("prov_break")) {
                if (state == 0) {
                    //next time show after 'prov_break'
                    setupPos = i + 1;
                    break;

                }
            } else if (ws.name.startsWith("setup")) {
                if (allowSetup) {
                    buf.append(ws.value);
                    buf.append('|');
                    //next time start from this stage
                    setupPos = i;
                    break;
                }
            } else if (ws.name.startsWith("settings")) {
                if (allowSettings) {
                    buf.append(ws.value);
                    buf.append('|');
                    //next time start from this stage
                    setupPos = i;
                    break;
                }
            } else if (ws.name.startsWith("language")) {
                // Mandatory matching rule shared by all optional families: with the family's bit
                // set only names without "_opt" qualify, with it clear only names containing
                // "_opt" (not at index 0) qualify.
                if (((mandatory & MANDATORY_FLAG_LANGUAGE) > 0 && ws.name.indexOf("_opt") == -1) || ((mandatory & MANDATORY_FLAG_LANGUAGE) == 0 && ws.name.indexOf("_opt") > 0)) {
                    String supportedLanguages = VVMSettings.get("PROTO_SUPPORTED_LANGUAGES", "", protocol);
                    String[] langs = CommonUtils.split(supportedLanguages, '|');
                    if (langs.length > 1) {//show language in wizard only in case of real choice
                        buf.append(ws.value);
                        buf.append('|');
                    }
                }
            } else if (ws.name.startsWith("pin")) {
                if (((mandatory & MANDATORY_FLAG_PIN) > 0 && ws.name.indexOf("_opt") == -1) || ((mandatory & MANDATORY_FLAG_PIN) == 0 && ws.name.indexOf("_opt") > 0)) {
                    buf.append(ws.value);
                    buf.append('|');
                }
            } else if (ws.name.startsWith("greeting_normal")) {
                if (!hasNormal) {
                    if (((mandatory & MANDATORY_FLAG_GREETING_NORMAL) > 0 && ws.name.indexOf("_opt") == -1) || ((mandatory & MANDATORY_FLAG_GREETING_NORMAL) == 0 && ws.name.indexOf("_opt") > 0)) {
                        buf.append(ws.value);
                        buf.append('|');
                    }
                }
            } else if (ws.name.startsWith("greeting_vs")) {
                if (!hasVS) {
                    if (((mandatory & MANDATORY_FLAG_GREETING_VS) > 0 && ws.name.indexOf("_opt") == -1) || ((mandatory & MANDATORY_FLAG_GREETING_VS) == 0 && ws.name.indexOf("_opt") > 0)) {
                        buf.append(ws.value);
                        buf.append('|');
                    }
                }
            } else if (ws.name.startsWith("greeting_any")) {
                if (!hasNormal && !hasVS) {
                    if (((mandatory & MANDATORY_FLAG_GREETING_ANY) > 0 && ws.name.indexOf("_opt") == -1) || ((mandatory & MANDATORY_FLAG_GREETING_ANY) == 0 && ws.name.indexOf("_opt") > 0)) {
                        buf.append(ws.value);
                        buf.append('|');
                    }
                }
            } else {
                buf.append(ws.value);
                buf.append('|');
            }
        }

        return buf.toString();
    }

    /**
     * Returns the final stage string, empty when the state is 2 or 3.
     */
    public String getWizardStages() {
        int state = getState();
        FactoryLogger.getLogger().write(3, LOG_TAG, "getWizardStages() State=" + state);
        String ret = "";

        // Executes at most once because of the break; stages are built only in states other than 2
        // and 3.
        while (state != 2 && state != 3) {
            Vector stages = parseWizardStages();
            ret = prepareWizardStages(stages, state);
            break;
        }

        // Once the state reaches 2 or 3, wizard progress is forgotten so a later reset begins at
        // the first stage.
        if (state == 2 || state == 3) {
            //reset setup pos
            setupPos = 0;
            setupSeen = false;
        }

        // Drops the trailing '|' added after the last stage value.
        if (ret.length() > 0) {
            // remove last |
            ret = ret.substring(0, ret.length() - 1);
        }

        FactoryLogger.getLogger().write(3, LOG_TAG, "Wizard stages " + ret);

        return ret;
    }

    /**
     * Entry point for every action; each path ends in actionCompleted either directly or through
     * later callbacks.
     */
    public void doAction(Action action) {
        FactoryLogger.getLogger().write(2, LOG_TAG, "Adapter: start action " + action);

        curAction = action;

        // Actions 7, 9, 10, 12, 13 and 14 can run without a configured username; any other action
        // fails with -26 before reaching the switch.
        if (curAction.action != 9 && curAction.action != 10 && curAction.action != 7 && curAction.action != 12 && curAction.action != 14 && curAction.action != 13 && strUser.length() == 0) {
            //not configured
            FactoryLogger.getLogger().write("adapter not configured\n");
            adapterOnError(-26);
            return;
        }

        // Actions 1 and 2 only start the connection; their real work is dispatched from
        // adapterOnConnect once connect() reports back.
        switch (curAction.action) {
            case 1: {
                synchronize();
                break;
            }

            case 2: {
                depositMessage();
                break;
            }

            case 4: {
                customCommand();
                break;
            }

            // Action 6 requires an Integer "active" parameter in params; it is unboxed without a
            // null check.
            case 6: {
                Integer active = (Integer) curAction.params.get("active");

                startActiveStateChange(active.intValue());

                break;
            }

            case 7: {
                setup();
                break;
            }

            case 9: {
                checkLicense();
                break;
            }

            case 10: {
                checkVersion();
                break;
            }

            case 12: {
                closeWizard();
                break;
            }

            case 13: {
                checkPushServiceUpdate();
                break;
            }

            // Action 14 with params "flag" equal to 1 and a usable push registrator reruns the
            // full setup; otherwise settings are reloaded and the adapter reconnects.
            case 14: {
                boolean fromWizard = false;

                if (curAction.params != null) {
                    Integer flag = (Integer) curAction.params.get("flag");
                    if (flag != null && (flag.intValue() == 1)) {
                        fromWizard = true;
                    }
                }

                if (fromWizard && pushServicesRegistrator.available()) {
                    //handling wizard - must do extra all setup actions
                    setup();
                } else {
                    validatePMChanges();
                }

                break;
            }

            // Action 15 completes at once when push is not available or the current registration
            // is still valid; only otherwise does it register again.
            case 15: {
                if (strUser == null || !pushServicesRegistrator.available() || pushServicesRegistrator.isRegistrationValid()) {
                    actionCompleted(0);
                    break;
                }

                checkPushServiceUpdate();

                break;
            }

            // An unsupported action is only logged, so no actionCompleted is reported for it.
            default: {
                //unsupported action
                FactoryLogger.getLogger().write(2, LOG_TAG, "action " + curAction.action + " is not supported\n");
                break;
            }
        }
    }

    /**
     * Changes the service's active flag; with push available, the push registration is changed
     * first and the flag is stored only on a successful callback.
     */
    private void startActiveStateChange(final int active) {
        PushServicesRegistratorListener listener = new PushServicesRegistratorListener() {
            public void onRegistration(int result) {
                FactoryLogger.getLogger().write(3, LOG_TAG, "Push service: startActiveStateChange " + result);
                switch (result) {
                    case PSR_ERROR_SUCCESS: {
                        setActiveState(active);
                        break;
                    }

                    case PSR_ERROR_NET: {
                        adapterOnError(-29);
                        break;
                    }

                    default: {
                        adapterOnError(-28);
                        break;
                    }
                }
            }

            // After a successful unregistration every push registration of the application is also
            // dropped before the new state is stored.
            public void onUnregistration(int result) {
                FactoryLogger.getLogger().write(3, LOG_TAG, "Push service (onUnregistration): startActiveStateChange " + result);
                switch (result) {
                    case PSR_ERROR_SUCCESS: {
                        pushServicesRegistrator.unregisterWholeApp();
                        setActiveState(active);
                        break;
                    }

                    case PSR_ERROR_NET: {
                        adapterOnError(-29);
                        break;
                    }

                    default: {
                        adapterOnError(-28);
                        break;
                    }
                }
            }
        };

        // An active value of 0 unregisters the mailbox; any other value registers it with the
        // current SMS port.
        if (pushServicesRegistrator.available()) {
            if (active == 0) {
                // unregister reports 0 only when the server answers 200, -2 otherwise.
                pushServicesRegistrator.unregister(strUser, listener);
            } else {
                pushServicesRegistrator.register(strUser, getSMSPort(), listener);
            }
        } else {
            // Without push, VVM_RESET_ADAPTER_ON_DEACTIVATE decides: 0 just stores the flag,
            // anything else resets credentials and local entries and completes with success,
            // whatever the requested value.
            if (VVMSettings.get("VVM_RESET_ADAPTER_ON_DEACTIVATE", 0) == 0) {
                setActiveState(active);
            } else {
                reset();
                actionCompleted(0);
            }
        }
    }

    /**
     * Prefers the loaded mailbox username and falls back to PROTO_REG_USERNAME, which lets
     * registration work before a mailbox is configured.
     */
    private String getUserForRegistration() {
        String user;

        if (strUser != null && strUser.length() > 0) {
            user = strUser;
        } else {
            user = VVMSettings.get(PROTO_REG_USERNAME, "", protocol);
        }
        return user;
    }

    /**
     * Re-registers with the push service; any non-success result, network or not, is reported as
     * -28.
     */
    private void checkPushServiceUpdate() {
        if (pushServicesRegistrator.available()) {
            pushServicesRegistrator.register(getUserForRegistration(), getSMSPort(), new PushServicesRegistratorListener() {
                public void onRegistration(int result) {
                    FactoryLogger.getLogger().write(3, LOG_TAG, "Push service: checkPushServiceUpdate " + result);
                    switch (result) {
                        case PSR_ERROR_SUCCESS: {
                            actionCompleted(0);
                            break;
                        }

                        default: {
                            adapterOnError(-28);
                            break;
                        }
                    }
                }

                public void onUnregistration(int result) {
                    //ignore
                }
            });
        } else {
            actionCompleted(0);
        }

    }

    /**
     * Cancels both timers, drops all pending changes, disconnects and forgets the current action;
     * also destroys the license and version managers, which reload() recreates.
     */
    public void stop() {
        if (debugTimer != null) {
            debugTimer.resetTimer();
        }
        if (timeoutTimer != null) {
            timeoutTimer.resetTimer();
        }
        pendingChanges.removeAllElements();
        disconnect();
        curAction = null;

        if (licenseMgr != null) {
            licenseMgr.destroy();
        }

        if (versionMgr != null) {
            versionMgr.destroy();
        }
    }

    public int getSyncInterval() {
        return syncInterval;
    }

    /**
     * Returns a usage percentage: the server figure comes from storageQuotas, the local one from
     * device storage; -1 means unknown.
     */
    public int getQuotaPercentage(String strStorageName, boolean server) {
        int nRet;
        if (server) {
            nRet = getServerQuotaPercentage(strStorageName);
        } else {

            long nUsed = FactoryStreamStorage.getUsedSpace();
            long nFree = FactoryStreamStorage.getFreeSpace();
            if (nFree > 0) {
                // Integer percentage of total space, e.g. 300 used and 700 free gives 100*300/1000
                // = 30; the multiplication is done in long, so large byte counts do not overflow.
                nRet = (int) (100 * nUsed / (nFree + nUsed));
            } else {
                nRet = -1;
            }
        }

        return nRet;
    }

    public long getFreeSpace() {
        return FactoryStreamStorage.getFreeSpace();
    }

    /**
     * Order matters: reload creates the timer and the push registrator, loadSettings fills strUser
     * and the timeouts, and only then can updateState test the username and promote the state.
     */
    public void init() {
        reload();
        loadSettings();
        updateState();
    }

    /**
     * Clears credentials, returns the state to 0, and removes every local entry of each storage
     * the protocol supports, notifying the listener for each one.
     */
    public void reset() {
        VVMSettings.set(PROTO_USERNAME, "", protocol);
        VVMSettings.set(PROTO_PASSWORD, "", protocol);
        VVMSettings.set(PROTO_SMTP_USERNAME, "", protocol);
        VVMSettings.set(PROTO_SMTP_PASSWORD, "", protocol);

        VVMSettings.set("PROTO_STATE", 0, protocol);
        if (VVMSettings.get("VVM_MANAGE_NUT_STATE_LOCALLY", 0) == 1) {
            VVMSettings.set("VVM_NUT_LOCAL_STATE", 1);
        }
        VVMSettings.saveSettings();

        // Storages are rebuilt from the protocol's list, so entries are removed even for storages
        // no action is currently using.
        ProtocolManager.StorageProps[] storages = ProtocolManager.getInstance().getProtocolByType(protocol).getSupportedStorages();

        for (int i = 0; i < storages.length; i++) {
            VVMStorage storage = VVMStorageFactory.createStorage(storages[i].storageName);

            VVMEntry[] locals = storage.getEntries();

            // Entries are deleted one by one so that the listener gets an entryDeleted for each
            // before the bulk deleteAllEntries call.
            for (int k = 0; k < locals.length; k++) {
                storage.deleteEntry(locals[k]);
                adapterListener.entryDeleted(locals[k], storage.getStorageName());
            }

            storage.deleteAllEntries();
        }

        // Reloads the in-memory fields from the cleared settings, so strUser becomes empty and
        // doAction will refuse actions that need a mailbox.
        adapterSettingsChange();

        FactoryLogger.getLogger().write(3, LOG_TAG, "adapter reset");
    }

    public void updateServiceState(boolean active) {
    }

    public void onAlarm(String userData) {
    }

    /**
     * Applies name/value pairs, where sms[k][0] is a key from maintenanceNames and sms[k][1] the
     * value; returns true only if the username or host changed.
     */
    public boolean applyMaintenanceParams(String[][] sms) {
        boolean mailboxChanged = false;
        boolean wasChange = false;

        for (int j = 0; j < maintenanceNames.length && j < fieldNames.length; j++) {
            for (int k = 0; k < sms.length; k++) {
                // Names match case-insensitively and only the first pair with a given name counts,
                // e.g. pairs {"U","12345"} and {"u","678"} set PROTO_USERNAME to "12345".
                if (fieldNames[j].length() > 0 && maintenanceNames[j].equalsIgnoreCase(sms[k][0])) {
                    String settVal = VVMSettings.get(fieldNames[j], "", protocol);

                    if (!settVal.equals(sms[k][1])) {
                        VVMSettings.set(fieldNames[j], sms[k][1], protocol);
                        wasChange = true;

                        // A username or host change means a different mailbox, which the caller
                        // must treat differently from a password or port change.
                        if (fieldNames[j].equals(PROTO_USERNAME) || fieldNames[j].equals(PROTO_HOST)) {
                            mailboxChanged = true;
                        }
                    }
                    break;
                }
            }
        }

        // Settings are saved once after all pairs are applied, and only if at least one value
        // differed.
        if (wasChange) {
            VVMSettings.saveSettings();
        }

        return mailboxChanged;
    }

    /**
     * Compares the stored username and host with the values last loaded into memory; true until
     * loadSettings picks up a change.
     */
    public boolean wasMailboxChanged() {
        String settingsStrUser = VVMSettings.get(PROTO_USERNAME, "", protocol);
        String settingsHost = VVMSettings.get(PROTO_HOST, "", protocol);

        FactoryLogger.getLogger().write("Mailbox: curr=" + strUser + " settings=" + settingsStrUser);
        FactoryLogger.getLogger().write("Host: curr=" + strHost + " settings=" + settingsHost);

        return (!settingsStrUser.equals(strUser)) || (!settingsHost.equals(strHost));
    }

    public int onIncomingMessage(byte[] data, Vector smsActions) {
        return 0;
    }

    protected abstract void connect();

    protected abstract void disconnect();

    protected abstract void getHeaders();

    protected abstract void fetchAttachments(VVMEntry newMsg, OutputStream os);

    protected abstract void fetchPart(VVMEntry local, VVMEntry remote);

    protected abstract void upload(int step, VVMEntry entry, InputStream is);

    protected abstract void updateFlags(VVMEntry oldEntry, VVMEntry newEntry);

    protected abstract void deleteEntry(VVMEntry oldEntry);

    protected abstract void finalizeAction();

    /**
     * Handles queued events; EVENT_DOWNLOAD is treated as a finished download without an
     * attachment.
     */
    @Override
    public void onEvent(Object data) {
        EventWrapper event = (EventWrapper) data;

        switch (event.type) {
            case EVENT_DOWNLOAD: {
                adapterOnDownload(null);
                break;
            }
        }
    }

    /**
     * Full teardown: stop() ends the action, then every helper is destroyed and nulled and queued
     * events for this listener are discarded, so the adapter cannot be reused without reload().
     */
    @Override
    public void destroy() {
        stop();
        if (debugTimer != null) {
            debugTimer.destroy();
            debugTimer = null;
        }
        if (timeoutTimer != null) {
            timeoutTimer.destroy();
            timeoutTimer = null;
        }
        if (licenseMgr != null) {
            licenseMgr.destroy();
            licenseMgr = null;
        }
        if (versionMgr != null) {
            versionMgr.destroy();
            versionMgr = null;
        }
        if (smsConnector != null) {
            smsConnector.destroy();
            smsConnector = null;
        }
        if (pushServicesRegistrator != null) {
            pushServicesRegistrator.destroy();
            pushServicesRegistrator = null;
        }

        EventDispatcher.cleanListenerQueue(this);

        FactoryLogger.getLogger().write(2, LOG_TAG, "adapter destroyed");
    }

    public void licenseOnLicenseCheck(int result) {
        FactoryLogger.getLogger().write(3, LOG_TAG, "licenseOnLicenseCheck " + result);
        actionCompleted(result);
    }

    /**
     * Stores the download URL and dialog text for the getters, then maps result 1 to completion
     * code 4, 2 to -30 and anything else to success.
     */
    public void versionOnVersionCheck(int result, String URL, String dialogText) {
        FactoryLogger.getLogger().write(3, LOG_TAG, "versionOnVersionCheck " + result);
        versionDownloadUrl = URL;
        versionDialogText = dialogText;

        switch (result) {
            case 1: {
                actionCompleted(4);
                break;
            }

            case 2: {
                actionCompleted(-30);
                break;
            }

            default: {
                actionCompleted(0);
                break;
            }
        }
    }

    public String getVersionDownloadURL() {
        return versionDownloadUrl;
    }

    public String getVersionDialogText() {
        return versionDialogText;
    }

    /**
     * Non-null user data comes only from the debug timer and carries the fake setup SMS, which is
     * handed to the engine as if received on this protocol's port; null user data means the action
     * timeout fired.
     */
    public void scTimerOnTimer(Object UserData) {
        if (UserData != null) {
            // Requires the listener to be a VVMEngine; the cast fails for any other
            // AdapterListener.
            String sms = (String) UserData;
            ((VVMEngine) adapterListener).handleProtocolSMS(sms.getBytes(), getSMSPort(), getSMSPrefixByProtocol(protocol), getSMSPhoneNumByProtocol(protocol));
            return;
        }

        adapterOnTimeout();
    }

    public void smsOnStartListening(int error) {
    }

    public void smsOnIncomingMessage(byte[] data, int port, String phoneNum, String number) {

    }

    /**
     * A failed send aborts only a running action with -27; a successful send completes action 7
     * when bit 1 of its flags is set.
     */
    public void smsOnSend(int error) {
        if (error != 0) {
            FactoryLogger.getLogger().write(2, LOG_TAG, "WARNING: SMS send failed error=" + error);

            if (curAction != null) {
                adapterOnError(-27);
            }
        } else {
            if (curAction != null && curAction.action == 7 && ((curAction.flags & 1) != 0)) {
                adapterOnFinalize();
            }
        }
    }

    public static int getLicenseDaysLeft() {
        return License.getLicenseDaysLeft();
    }

    public static boolean setLicenseCode(String license) {
        return License.setLicenseCode(license);
    }

    public static String generateNonce() {
        return License.generateNonce();
    }

    /**
     * Called by the subclass once connected; the action timer is rearmed and the step for the
     * current action is started.
     */
    protected void adapterOnConnect() {
        // A null action means it was completed or stopped while connecting, so the session is
        // closed as a success with nothing left to do.
        if (curAction == null) {
            //action was cancelled
            endSession(0);
            return;
        }

        FactoryLogger.getLogger().write(3, LOG_TAG, "adapter connected");

        resetActionTimer();

        switch (curAction.action) {
            case 1: {
                getHeaders();
                break;
            }

            // Action 2 needs an "entry" parameter whose stored attachment is streamed to the
            // server; adapterOnUpload closes the stream afterwards.
            case 2: {
                if (curAction.params != null) {
                    VVMEntry entry = (VVMEntry) curAction.params.get("entry");
                    InputStream attachment = curAction.storage.getEntryAttahment(entry);
                    upload(UPLOAD_DEPOSIT, entry, attachment);
                } else {
                    actionCompleted(-1);
                }
                break;
            }

            case 4: {
                uploadCustomCommand();
                break;
            }

            case 12: {
                uploadCloseWizard();
                break;
            }

            case 7: {
                getSetupMetadata();
                break;
            }

            case 6: {
                uploadActiveState();
                break;
            }

            case 14: {
                checkPushServiceUpdate();
                break;
            }

            default: {
                FactoryLogger.getLogger().write(2, LOG_TAG, "unknown action");
                actionCompleted(-22);
                break;
            }
        }
    }

    protected void getSetupMetadata() {
        actionCompleted(0);
    }

    /**
     * Null entries mean the header fetch failed, which ends the action with -2; otherwise the sync
     * comparison starts.
     */
    protected void adapterOnFetchHeaders(VVMEntry[] entries) {
        FactoryLogger.getLogger().write(3, LOG_TAG, "adapter: headers fetched");
        if (entries != null) {
            findChanges(entries);
        } else {
            //force stop action
            adapterOnError(-2);
        }
    }

    /**
     * A zero error finalises as a success (queue cleared, completion 0); any other value
     * disconnects and reports that error.
     */
    protected void endSession(int error) {
        if (error == 0) {
            adapterOnFinalize();
        } else {
            adapterOnError(error);
        }
    }

    private void adapterOnFinalize() {
        FactoryLogger.getLogger().write(3, LOG_TAG, "adapter: finalize");
        removeChanges();
        actionCompleted(0);
    }

    /**
     * Disconnects before completing so no further protocol callbacks act on the finished action.
     */
    private void adapterOnError(int nError) {
        FactoryLogger.getLogger().write(3, LOG_TAG, "adapterOnError " + nError);
        disconnect();
        actionCompleted(nError);
    }

    /**
     * Completion of an UPDATE change: the head entry's dirty state is applied in storage, the head
     * is popped and the queue continues.
     */
    protected void adapterOnChange() {
        RemoteChange change = (RemoteChange) pendingChanges.elementAt(0);
        curAction.storage.applyDirtyFlag(change.entry);
        pendingChanges.removeElementAt(0);
        FactoryLogger.getLogger().write(3, LOG_TAG, "adapter: change processed");
        processNextPendingChange();
    }

    /**
     * Completion of a DELETE change; an entry carrying flag 0x40 first has its dirty flag cleared
     * to 0 and saved before the dirty state is applied.
     */
    protected void adapterOnDelete() {
        RemoteChange change = (RemoteChange) pendingChanges.elementAt(0);

        if ((change.entry.getFlags() & 0x40) != 0) {
            change.entry.setDirtyFlag(0);
            curAction.storage.updateEntry(change.entry);
        }

        curAction.storage.applyDirtyFlag(change.entry);

        pendingChanges.removeElementAt(0);
        FactoryLogger.getLogger().write(3, LOG_TAG, "adapter: delete processed");
        processNextPendingChange();
    }

    protected void adapterOnTimeout() {
        FactoryLogger.getLogger().write(3, LOG_TAG, "adapter: timeout");
        adapterOnError(-3);
    }

    /**
     * Completion of an upload; the attachment stream is closed here whatever the outcome, ignoring
     * close errors.
     */
    protected void adapterOnUpload(VVMEntry entry, InputStream attachment) {
        if(attachment != null)
            try{attachment.close();}catch(Exception e){};

        // A deposit (action 2) has no queue to drain and finishes the action directly.
        if (curAction.action == 2) {
            FactoryLogger.getLogger().write(3, LOG_TAG, "adapter: deposit complete");
            adapterOnFinalize();
        } else {
            // The subclass may return a new entry after upload; it replaces the queued one so
            // applyDirtyFlag works on the server's version. The head is popped even when entry is
            // null.
            if (pendingChanges.size() > 0) {
                RemoteChange r = (RemoteChange) pendingChanges.elementAt(0);
                if (entry != null) {
                    r.entry = entry;
                    //mark message as not dirty
                    curAction.storage.applyDirtyFlag(r.entry);
                    FactoryLogger.getLogger().write(3, LOG_TAG, "adapter: upload complete");
                } else {
                    FactoryLogger.getLogger().write(1, LOG_TAG, "adapterOnUpload: entry is null");
                }
                pendingChanges.removeElementAt(0);
            }
            processNextPendingChange();
        }
    }

    /**
     * Completion of a NEW or DOWNLOAD change, also reached through EVENT_DOWNLOAD with a null
     * stream; the stream is closed first and a close failure ends the action with -8.
     */
    protected void adapterOnDownload(OutputStream attachment) {
        boolean hasAttachment = attachment != null;

        if (hasAttachment) {
            try {
                attachment.close();
            } catch (Exception e) {
                FactoryLogger.getLogger().write(1, LOG_TAG, "adapterOnDownload: attachment.close() exception");
                FactoryLogger.getLogger().write(1, LOG_TAG, e);
                adapterOnError(-8);
                processNextPendingChange();
                return;
            }
        }

        if (pendingChanges.size() > 0) {
            resetActionTimer();
            RemoteChange r = (RemoteChange) pendingChanges.elementAt(0);
            VVMEntry newMsg = r.entry;

            // DOWNLOAD refetches a local entry's attachment: a missing stream sends the entry to
            // validateEmptyMessage, a received one is saved when the dirty flag is 4 and announced
            // to the listener.
            if (r.changeType == RemoteChange.DOWNLOAD) {
                if (!hasAttachment) {
                    validateEmptyMessage(newMsg);
                } else {
                    // Dirty flag 4 is what findChanges sets when an entry's attachment id is -1,
                    // so only those entries need their storage record updated after the refetch.
                    if (newMsg.getDirtyFlag() == 4) {
                        curAction.storage.updateEntry(newMsg);
                        curAction.storage.applyDirtyFlag(newMsg);
                    }
                    adapterListener.entryAttachmentReceived(newMsg, curAction.storage.getStorageName());
                }
            } else if ((r.changeType == RemoteChange.NEW) && !hasAttachment) {
                validateEmptyMessage(newMsg);
            } else {
                // For inbox entries the sender is normalised and looked up in the phonebook to
                // attach the contact name and id.
                if (getDestinationType() == DESTINATION_TYPE_INBOX) {
                    String strFrom = newMsg.getValue("FROM", "");

                    strFrom = normalizeFrom(strFrom);

                    // The timer is cancelled during the phonebook lookup and rearmed by
                    // resetActionTimer afterwards, so a slow lookup does not count as a protocol
                    // timeout.
                    if (timeoutTimer != null)
                        timeoutTimer.resetTimer();

                    String contactId = FactoryPhonebook.getPhonebook().findByNumber(strFrom);

                    if (contactId != null) {
                        String contactName = FactoryPhonebook.getPhonebook().getDisplayName(contactId);
                        if (contactName != null) {
                            newMsg.setValue("CONTACT_NAME", contactName);
                            newMsg.setValue("CONTACT_ID", contactId);
                        }
                    }

                    // FROM_DISPLAY_NAME is set to the sender only when it is a phone number,
                    // otherwise to an empty string.
                    if (FactoryPhonebook.getPhonebook().isPhoneNumber(strFrom))
                        newMsg.setValue("FROM_DISPLAY_NAME", strFrom);
                    else
                        newMsg.setValue("FROM_DISPLAY_NAME", "");

                    resetActionTimer();
                }

                curAction.storage.applyDirtyFlag(newMsg);

                // With local seen management, a new inbox entry lacking flag 0x100 gets it set
                // locally and the server must be told: the head change becomes an UPDATE whose
                // remoteEntry is the stored entry as it was, and it is processed again instead of
                // being popped.
                if (getDestinationType() == DESTINATION_TYPE_INBOX && (newMsg.getFlags() & 0x100) == 0 && localSeenManagement) {
                    VVMEntry oldEntryOrig = curAction.storage.getEntry(newMsg.getId());
                    // The snapshot is cloned before the flag is changed; getEntry must find the
                    // entry, since applyDirtyFlag already ran and the result is dereferenced
                    // without a check.
                    VVMEntry oldEntry = oldEntryOrig.cloneEntry();

                    newMsg.setFlags(newMsg.getFlags() | 0x100);
                    curAction.storage.updateEntry(newMsg);
                    adapterListener.entryAdded(newMsg, curAction.storage.getStorageName());

                    r.remoteEntry = oldEntry;
                    r.changeType = RemoteChange.UPDATE;
                    processNextPendingChange();
                    return;
                } else {
                    adapterListener.entryAdded(newMsg, curAction.storage.getStorageName());
                }
            }

            FactoryLogger.getLogger().write(3, LOG_TAG, "adapter: download complete");
            pendingChanges.removeElementAt(0);
        }

        processNextPendingChange();
    }

    /**
     * Completion of a DOWNLOAD_PART change; the listener gets entryUpdated and, when the entry now
     * has non-empty TEXT, entryTextUpdated too.
     */
    protected void adapterOnDownloadPart() {
        RemoteChange change = (RemoteChange) pendingChanges.elementAt(0);

        curAction.storage.updateEntry(change.entry);
        curAction.storage.applyDirtyFlag(change.entry);
        adapterListener.entryUpdated(change.entry, curAction.storage.getStorageName());

        if (change.entry.getValue("TEXT", "").length() > 0) {
            adapterListener.entryTextUpdated(change.entry, curAction.storage.getStorageName());
        }

        pendingChanges.removeElementAt(0);
        FactoryLogger.getLogger().write(3, LOG_TAG, "adapter: missing part fetched");
        processNextPendingChange();
    }

    /**
     * Notifies the listener before persisting the new port, so listeners see the old value still
     * stored.
     */
    private void smsPortChangeSuccess(int oldPort, int newPort) {
        if (adapterListener != null) {
            adapterListener.smsPortChanged(oldPort, newPort);
        }
        VVMSettings.set(VVMAdapter.PROTO_SMS_PORT, newPort, protocol);
        VVMSettings.saveSettings();
    }

    /**
     * Only with push available: the mailbox is re-registered on the new port and, on success
     * alone, the port is stored and r runs; without push or on failure nothing is stored and r
     * never runs.
     */
    protected void smsPortChanged(final int oldPort, final int newPort, final Runnable r) {
        if (pushServicesRegistrator.available()) {
            pushServicesRegistrator.register(strUser, newPort, new PushServicesRegistratorListener() {
                public void onRegistration(int result) {
                    FactoryLogger.getLogger().write(3, LOG_TAG, "Push service: smsPortChanged " + result);
                    switch (result) {
                        case PSR_ERROR_SUCCESS: {
                            smsPortChangeSuccess(oldPort, newPort);
                            r.run();
                            break;
                        }
                    }
                }

                public void onUnregistration(int result) {
                    //ignore
                }
            });
        }
    }

    /**
     * Requests an alarm through the listener; onAlarm here ignores it, so acting on it is left to
     * subclasses.
     */
    protected void requestAlarm(long time, String userData) {
        if (adapterListener != null) {
            adapterListener.requestAlarm(time, userData);
        }
    }

    /**
     * The running action's network mode wins; otherwise the VVM_NETWORK_MODE setting, defaulting
     * to 259.
     */
    protected int getNetworkMode() {
        return curAction != null ? curAction.networkMode : VVMSettings.get("VVM_NETWORK_MODE", 259);
    }

    protected int getBypassWiFiAPNType() {
        return VVMSettings.get("VVM_NETWORK_BYPASS_WIFI_APN_TYPE", 0);
    }

    protected void adapterSettingsChange() {
        adapterSettingsChange(false);
    }

    /**
     * Reloads in-memory fields from settings before notifying, so listeners reading the adapter
     * see the new values.
     */
    protected void adapterSettingsChange(boolean forceUI) {
        loadSettings();
        adapterListener.settingsChange(forceUI);
    }


    protected void finalizeSetup() {
        resetConnectTimer();
        connect();
    }

    /**
     * Ends the wizard by setting state 2 (and local state 0 when managed locally, which getState
     * also reports as 2), then completes the action with success.
     */
    protected void closeWizard() {
        if (VVMSettings.get("VVM_MANAGE_NUT_STATE_LOCALLY", 0) == 1) {
            VVMSettings.set("VVM_NUT_LOCAL_STATE", 0);
        }
        VVMSettings.set("PROTO_STATE", 2, protocol);
        VVMSettings.saveSettings();

        adapterSettingsChange();
        adapterOnFinalize();
    }

    /**
     * Moves to state 1, reloads settings and completes the current action with success.
     */
    protected void setWizardStateNew() {
        VVMSettings.set("PROTO_STATE", 1, protocol);
        VVMSettings.saveSettings();
        adapterSettingsChange();
        adapterOnFinalize();
    }

    protected void setDirty() {
    }

    protected int updateLocal(VVMEntry local, VVMEntry remote) {
        return 0;
    }

    protected String getAlertText() {
        return "";
    }

    protected void uploadActiveState() {
        actionCompleted(0);
    }

    protected void uploadCustomCommand() {
        actionCompleted(0);
    }

    protected void uploadCloseWizard() {
        actionCompleted(0);
    }

    /**
     * Settings changed outside the adapter: reload values and recreate all helpers before
     * reconnecting, so the new host, credentials and push URL are used.
     */
    protected void validatePMChanges() {
        loadSettings();
        reload();
        resetConnectTimer();
        connect();
    }

    /**
     * Loads timeouts, server addresses, credentials and APN values into fields; any change to
     * stored settings is visible to the adapter only after this runs.
     */
    protected void loadSettings() {
        CONNECT_TIMEOUT = VVMSettings.get(VVM_CONNECT_TIMEOUT, DEFAULT_TIMEOUT);
        ACTION_TIMEOUT = VVMSettings.get(VVM_ACTION_TIMEOUT, DEFAULT_TIMEOUT);
        strHost = VVMSettings.get(PROTO_HOST, "", protocol);
        smtpHost = VVMSettings.get(PROTO_SMTP_HOST, "", protocol);
        port = VVMSettings.get(PROTO_PORT, 0, protocol);
        smtpPort = VVMSettings.get(PROTO_SMTP_PORT, 0, protocol);

        strUser = VVMSettings.get(PROTO_USERNAME, "", protocol);
        strPwd = VVMSettings.get(PROTO_PASSWORD, "", protocol);
        smtpUser = VVMSettings.get(PROTO_SMTP_USERNAME, "", protocol);
        smtpPwd = VVMSettings.get(PROTO_SMTP_PASSWORD, "", protocol);
        syncInterval = VVMSettings.get(PROTO_SYNC_INTERVAL, 0, protocol);

        // On manufacturer code 11 the server number is always treated as empty, which affects
        // which wizard stages prepareWizardStages allows.
        if (UtilsOS.getManufacturer() != 11)
            serverNo = VVMSettings.get(PROTO_SERVER_NO, "", protocol);
        else
            serverNo = "";

        apn = VVMSettings.get(VVM_APN, "");
        apnUser = VVMSettings.get(VVM_APN_USERNAME, "");
        apnPwd = VVMSettings.get(VVM_APN_PASSWORD, "");

        // A host written as "name:port" without a scheme is split, e.g. "mail.example.com:993"
        // gives host "mail.example.com" and port 993, both written back to settings but not saved
        // here; a non-numeric port throws NumberFormatException.
        if (!strHost.toUpperCase().startsWith("HTTP")) {
            if (strHost.indexOf(':') >= 0) {
                int index = strHost.indexOf(':');
                port = Integer.parseInt(strHost.substring(index + 1));
                strHost = strHost.substring(0, index);
                VVMSettings.set(PROTO_HOST, strHost, protocol);
                VVMSettings.set(PROTO_PORT, port, protocol);
            }
        }

        localSeenManagement = VVMSettings.get(PROTO_LOCAL_SEEN_MANAGEMENT, 0, protocol) == 1;
    }

    /**
     * Recreates the timeout timer, license and version managers, SMS connector and push
     * registrator, destroying any existing ones first; the push URL is read again from settings
     * here.
     */
    protected void reload() {
        if (timeoutTimer != null) {
            timeoutTimer.destroy();
        }
        timeoutTimer = new SCTimer(this);

        if (licenseMgr != null) {
            licenseMgr.destroy();
        }
        licenseMgr = new License(this);
        if (versionMgr != null) {
            versionMgr.destroy();
        }
        versionMgr = new VersionChecker(this);

        if (smsConnector != null) {
            smsConnector.destroy();
        }
        smsConnector = FactorySMSConnector.getSMSConnector();

        if (pushServicesRegistrator != null) {
            pushServicesRegistrator.destroy();
        }
        pushServicesRegistrator = new PushServicesRegistrator(protocol);
    }

    /**
     * Cancels any pending timeout and arms ACTION_TIMEOUT afresh; a no-op until reload() has
     * created the timer.
     */
    protected void resetActionTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.resetTimer();
            timeoutTimer.setTimer(ACTION_TIMEOUT);
        }
    }

    protected void resetActionTimer(long timeout) {
        if (timeoutTimer != null) {
            timeoutTimer.resetTimer();
            timeoutTimer.setTimer(timeout);
        }
    }

    /**
     * Same as resetActionTimer but with CONNECT_TIMEOUT, used before each connect().
     */
    protected void resetConnectTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.resetTimer();
            timeoutTimer.setTimer(CONNECT_TIMEOUT);
        }
    }

    /**
     * Hook for subclasses to reshape a sender address before the phonebook lookup; unchanged here.
     */
    protected String normalizeFrom(String from) {
        return from;
    }

    protected String getStorageName() {
        return (curAction != null && curAction.storage != null) ? curAction.storage.getStorageName() : "";
    }

    protected boolean supportsAdvancedFlags() {
        return false;
    }

    protected boolean trashIsVirtual() {
        return VVMSettings.get(PROTO_TRASH_IS_VIRTUAL, 0, protocol) == 1;
    }

    /**
     * Moves the wizard to state 1, which also completes the current action, and then reloads
     * settings and notifies the listener a second time.
     */
    protected void sendConfigSMS() {
        setWizardStateNew();
        adapterSettingsChange();
    }

    /**
     * Stores PROTO_ACTIVE, which updateState reads (default 1) when deciding whether state 0 may
     * move to 1.
     */
    protected void setActiveState(int active) {
        resetActionTimer();

        VVMSettings.set("PROTO_ACTIVE", active, protocol);
        VVMSettings.saveSettings();
        actionCompleted(0);
    }

    protected void customCommand() {
        actionCompleted(0);
    }

    /**
     * Quotas are filled by subclasses into storageQuotas; -1 when no figure was stored for that
     * storage.
     */
    protected int getServerQuotaPercentage(String strStorageName) {
        Integer quota = (Integer) storageQuotas.get(strStorageName);
        return quota != null ? quota.intValue() : -1;
    }

    public void adapterOnAlert(int code, String text, String url) {
        adapterListener.serverAlert(code, text, url);
    }

    private void synchronize() {
        resetConnectTimer();
        connect();
    }

    private void depositMessage() {
        resetConnectTimer();
        connect();
    }

    /**
     * Starts provisioning via the fake debug SMS, push registration or sendConfigSMS, in that
     * order of preference.
     */
    protected void setup() {
        setupSeen = true;
        resetActionTimer();

        // The registration username is read before reset(), which empties strUser through
        // adapterSettingsChange and would otherwise leave only the PROTO_REG_USERNAME fallback.
        final String username = getUserForRegistration();

        // Credentials and local entries are wiped unless this is action 14 or action 7 with flag
        // bit 4 set.
        if (curAction == null || (curAction.action != 7 && curAction.action != 14)
                || (curAction.action == 7 && (curAction.flags & 4) == 0)) {
            reset();
        }

        String debugSMS = VVMSettings.get(PROTO_DEBUG_FAKE_SETUP_SMS, "", protocol);
        if (debugSMS.length() > 0) {
            //FOR TESTING WITHOUT SETUP SMS
            FactoryLogger.getLogger().write(3, LOG_TAG, "adapter: using fake SMS");

            if (debugTimer == null) {
                debugTimer = new SCTimer(this);
            }
            // After DEBUG_SMS_TIMEOUT (10 s) the timer hands the configured SMS text to
            // scTimerOnTimer, which feeds it to the engine.
            debugTimer.setTimer(DEBUG_SMS_TIMEOUT, debugSMS);
        } else if (pushServicesRegistrator.available()) {
            pushServicesRegistrator.register(username, getSMSPort(), new PushServicesRegistratorListener() {
                public void onRegistration(int result) {
                    FactoryLogger.getLogger().write(3, LOG_TAG, "Push service: setup() " + result + " " + username);
                    switch (result) {
                        case PSR_ERROR_SUCCESS: {
                            // Only on manufacturer 11 running in an emulator with a non-empty
                            // username is that name stored as the mailbox and the action completed
                            // here; on any other success the action is not completed in this
                            // callback.
                            if (UtilsOS.getManufacturer() == 11 && UtilsOS.isAnEmulator() && username.length() > 0) {
                                //on the emulator take the registration username as the mailbox
                                strUser = username;
                                VVMSettings.set("PROTO_USERNAME", username, protocol);
                                VVMSettings.saveSettings();
                                actionCompleted(0);
                            }

                            break;
                        }

                        case PSR_ERROR_NET: {
                            adapterOnError(-29);
                            break;
                        }

                        default: {
                            adapterOnError(-28);
                            break;
                        }
                    }
                }

                public void onUnregistration(int result) {
                    //ignore it
                }
            });
        } else {
            sendConfigSMS();
        }
    }

    /**
     * Result comes back through licenseOnLicenseCheck, which completes the action with the license
     * result.
     */
    private void checkLicense() {
        resetActionTimer();
        licenseMgr.checkLicense(apn, apnUser, apnPwd, strUser, getNetworkMode());
    }

    private void checkVersion() {
        resetActionTimer();
        versionMgr.checkVersion(apn, apnUser, apnPwd, protocol, getNetworkMode());
    }

    protected void addChange(VVMEntry entry, boolean bLocal) {
        addChange(entry, bLocal, null);
    }

    /**
     * Maps a local entry's dirty flag to a change type: 1 DELETE, 2 UPDATE, 3 UPLOAD, 4 DOWNLOAD;
     * any other flag queues nothing. A remote-only entry always becomes NEW.
     */
    protected void addChange(VVMEntry entry, boolean bLocal, VVMEntry remoteEntry) {
        FactoryLogger.getLogger().write(3, LOG_TAG, "adding change " + bLocal + " dirty " + entry.getDirtyFlag() + " refid " + entry.getRefId());
        int type;

        if (bLocal) {
            switch (entry.getDirtyFlag()) {
                case 1: {
                    type = RemoteChange.DELETE;
                    break;
                }

                case 2: {
                    type = RemoteChange.UPDATE;
                    break;
                }

                case 3: {
                    type = RemoteChange.UPLOAD;
                    break;
                }

                case 4: {
                    type = RemoteChange.DOWNLOAD;
                    break;
                }

                default: {
                    return;
                }
            }
        } else {
            type = RemoteChange.NEW;
        }

        addChange(entry, type, remoteEntry);
    }

    protected boolean partMissing(VVMEntry local, VVMEntry remote) {
        return false;
    }

    /**
     * Compares server headers with local entries of the action's storage, applies local-only
     * outcomes at once and queues server work, then starts the queue; any exception ends the
     * action with -2.
     */
    private void findChanges(VVMEntry[] remoteEntries) {
        try {
            // Behaviour settings: VVM_DELETE_IF_NOT_ON_SERVER defaults to 1 (delete), the others
            // to 0; trash handling needs both VVM_USE_TRASH and storage flag 8.
            boolean deleteIfNotOnServer = VVMSettings.get("VVM_DELETE_IF_NOT_ON_SERVER", 1) == 1;
            boolean archivedTrash = (VVMSettings.get(VVM_ARCHIVED_TRASH, 0) == 1);
            boolean trashSupported = (VVMSettings.get("VVM_USE_TRASH", 0) == 1) && (curAction.storage.getFlags() & 8) != 0;
            boolean saveDeletesFromServer = VVMSettings.get("VVM_SAVE_DELETES_FROM_SERVER", 0) == 1;
            int destinationType = getDestinationType();
            VVMStorageImpl localStorageImpl = (VVMStorageImpl) curAction.storage;
            VVMEntry[] locals = localStorageImpl.getAllEntries();

            // Flag bit 1 requests a mirror: every local entry is deleted with notifications and
            // the comparison proceeds as if the storage were empty.
            if ((curAction.flags & 1) > 0) {
                FactoryLogger.getLogger().write(3, LOG_TAG, "adapter: mirror requested");
                for (int k = 0; k < locals.length; k++) {
                    curAction.storage.deleteEntry(locals[k]);
                    adapterListener.entryDeleted(locals[k], curAction.storage.getStorageName());
                }

                curAction.storage.deleteAllEntries();
                locals = new VVMEntry[0];
            }

            // Long.MIN_VALUE means no age limit, so every unmatched server entry passes the date
            // test below.
            long minEntryDate = Long.MIN_VALUE;
            if (destinationType == DESTINATION_TYPE_INBOX) {
                long maxEntryAge = VVMSettings.get("VVM_CLEANUP_MAX_ENTRY_AGE", 0L);

                if (maxEntryAge != 0) {
                    // Age limit in days converted to milliseconds, e.g. 30 days gives now -
                    // 2,592,000,000; local inbox entries dated at or before that and without flag
                    // 0x80 are deleted, and their slots are nulled so they are ignored later.
                    minEntryDate = System.currentTimeMillis() - maxEntryAge * (1000 * 60) * 60 * 24;

                    for (int i = 0; i < locals.length; i++) {
                        VVMEntry localMsg = locals[i];
                        long entryDate = localMsg.getValue("DATE", 0L);
                        if (entryDate <= minEntryDate) {
                            if ((localMsg.getFlags() & 0x80) == 0) {
                                curAction.storage.deleteEntry(localMsg);
                                curAction.storage.applyDirtyFlag(localMsg);
                                adapterListener.entryDeleted(localMsg, curAction.storage.getStorageName());
                                locals[i] = null;
                            }
                        }
                    }
                }
            }

            // Optional comma-separated list of allowed entry types, e.g. "0,1,11"; server entries
            // of other types are skipped, and a non-numeric item throws and ends the action with
            // -2.
            String allowedEntryTypesStr = VVMSettings.get("VVM_ALLOWED_MESSAGE_TYPES", "");
            VVMEntry localMsg = null;
            int allowedEntryTypes[] = null;
            int allowedEntryTypesLen = 0;
            int k = 0;

            if (!allowedEntryTypesStr.equals("")) {
                String[] tmp = CommonUtils.split(allowedEntryTypesStr, ',');
                allowedEntryTypesLen = tmp.length;
                allowedEntryTypes = new int[allowedEntryTypesLen];

                for (k = 0; k < allowedEntryTypesLen; k++) {
                    allowedEntryTypes[k] = Integer.valueOf(tmp[k]).intValue();
                }
            }

            // Each server entry is matched against all local entries by refId; a matched local
            // slot is nulled so it is not treated as local-only afterwards.
            for (int i = 0; i < remoteEntries.length; i++) {
                if (remoteEntries[i] == null) {
                    continue;
                }

                if (allowedEntryTypesLen > 0) {
                    boolean typeFound = false;

                    for (k = 0; k < allowedEntryTypesLen; k++) {
                        if (allowedEntryTypes[k] == remoteEntries[i].getEntryType()) {
                            typeFound = true;
                            break;
                        }
                    }

                    if (!typeFound) {
                        FactoryLogger.getLogger().write(LOG_TAG, "Entry type {0} not allowed. Skipping (allowed types {1}", new Object[]{String.valueOf(remoteEntries[i].getEntryType()), allowedEntryTypesStr});
                        continue;
                    }
                }

                boolean bFound = false;

                for (int j = 0; j < locals.length; j++) {
                    localMsg = locals[j];
                    if (localMsg == null) {
                        continue;
                    }

                    if (localMsg.getRefId().equals(remoteEntries[i].getRefId())) {
                        // A local entry pending upload that already exists on the server gets its
                        // dirty state applied and the setDirty hook runs.
                        if (localMsg.getDirtyFlag() == 3) {
                            curAction.storage.applyDirtyFlag(localMsg);
                            setDirty();
                        }

                        // updateLocal returns one of the LOCAL_UPDATE_ values; 2 later triggers
                        // entryTextUpdated when the entry has text.
                        int updateLocal = updateLocal(localMsg, remoteEntries[i]);

                        if (localMsg.getDirtyFlag() != 0) {
                            // A local flag change (dirty 2) is skipped when local and server flags
                            // already agree under flagsChanged.
                            if (localMsg.getDirtyFlag() == 2 && !flagsChanged(localMsg, remoteEntries[i])) {
                                //do nothing
                            } else {
                                // A local entry with dirty flag 2 and flag 0x200 set, when trash
                                // is not supported, is removed from local storage before its
                                // change is queued.
                                if ((localMsg.getDirtyFlag() == 2) && (localMsg.getFlags() & 0x200) != 0) {
                                    if (!trashSupported) {
                                        // With VVM_SAVE_DELETES_FROM_SERVER and flag 0x80, a copy
                                        // without attachment is added and the original is marked
                                        // 0x40; after the swap the delete and the queued change
                                        // apply to the copy, while the original stays stored.
                                        if ((localMsg.getFlags() & 0x80) != 0 && saveDeletesFromServer) {
                                            VVMEntry newEntry = localMsg.cloneEntry();
                                            newEntry.setAttachmentId(-1);
                                            curAction.storage.addNewEntry(newEntry);
                                            localMsg.setFlags(localMsg.getFlags() | 0x40);
                                            curAction.storage.updateEntry(localMsg);
                                            localMsg = newEntry;
                                        }
                                        curAction.storage.deleteEntry(localMsg);
                                    } else {
                                        if (archivedTrash) {
                                            localMsg.setFlags(localMsg.getFlags() | 0x40);
                                            curAction.storage.updateEntry(localMsg);
                                        }
                                    }
                                }
                                adapterListener.localUpdate(curAction);
                                addChange(localMsg, true, remoteEntries[i]);
                            }
                        } else if (flagsChanged(localMsg, remoteEntries[i]) || updateLocal != 0) {
                            // Clean local entry whose server state differs: with local seen
                            // management and no 0x100 on the server, the local entry gets 0x100
                            // and is passed to addChange so the server can be updated; otherwise
                            // the server's flags are copied locally.
                            if ((destinationType == DESTINATION_TYPE_INBOX) && localSeenManagement && (remoteEntries[i].getFlags() & 0x100) == 0) {
                                localMsg.setFlags(localMsg.getFlags() | 0x100);
                                curAction.storage.updateEntry(localMsg);
                                addChange(localMsg, true, remoteEntries[i]);
                            } else {
                                // Breaking here leaves bFound false and the local slot unconsumed,
                                // so the server entry goes through the not-found path and the
                                // local one through the local-only pass.
                                if ((remoteEntries[i].getFlags() & 0x200) != 0 && !trashSupported) {
                                    break;
                                }

                                setFlags(localMsg, remoteEntries[i]);

                                curAction.storage.updateEntry(localMsg);
                                curAction.storage.applyDirtyFlag(localMsg);
                                adapterListener.entryUpdated(localMsg, curAction.storage.getStorageName());
                            }
                            if ((updateLocal == 2) && (localMsg.getValue("TEXT", "").length() > 0)) {
                                adapterListener.entryTextUpdated(localMsg, curAction.storage.getStorageName());
                            }
                        }
                        bFound = true;
                        // Attachment id -1 marks a missing attachment; unless the entry is pending
                        // deletion it is marked dirty 4 and queued as a DOWNLOAD.
                        if (localMsg.getAttachmentId() == -1 && localMsg.getDirtyFlag() != 1) {
                            //attachment missing: download it again
                            localMsg.setDirtyFlag(4);
                            addChange(localMsg, true);
                        }
                        if (partMissing(localMsg, remoteEntries[i])) {
                            addChange(localMsg, RemoteChange.DOWNLOAD_PART, remoteEntries[i]);
                        }
                        locals[j] = null;
                    }
                }

                // A server entry with no local match is queued as NEW only if newer than
                // minEntryDate; entries without DATE count as 0.
                if (!bFound) {
                    long entryDate = remoteEntries[i].getValue("DATE", 0L);

                    FactoryLogger.getLogger().write(3, LOG_TAG, "compare: server date " + entryDate + " min date " + minEntryDate);
                    if (entryDate > minEntryDate) {
                        FactoryLogger.getLogger().write(3, LOG_TAG, "adding change");
                        addChange(remoteEntries[i], false, null);
                    }
                }
            }

            // Local entries left unmatched: pending uploads are queued, and the rest are deleted,
            // archived or kept according to trash and cleanup settings.
            for (k = 0; k < locals.length; k++) {
                localMsg = locals[k];
                if (localMsg == null) {
                    continue;
                }

                if (localMsg.getDirtyFlag() == 3) {
                    addChange(localMsg, true, null);
                } else {
                    // With virtual trash, an inbox entry with a local flag change but without
                    // 0x200 is still sent to the server as an UPDATE.
                    if ((trashIsVirtual()) && ((getDestinationType() == DESTINATION_TYPE_INBOX))
                        && ((localMsg.getFlags() & 0x200) == 0)
                        && (localMsg.getDirtyFlag() == 2)) {
                        addChange(localMsg, true, null);
                    } else {
                        if (localMsg.getDirtyFlag() != 1 && getDestinationType() == DESTINATION_TYPE_INBOX) {
                            if (deleteIfNotOnServer) {
                                // The entry is deleted unless it has flag 0x80, or it has both
                                // 0x40 and 0x200 while archived trash is on.
                                if ((localMsg.getFlags() & 0x80) == 0 && ((localMsg.getFlags() & 0x40) == 0 || (localMsg.getFlags() & 0x200) == 0 || !archivedTrash)) {
                                    curAction.storage.deleteEntry(localMsg);
                                    curAction.storage.applyDirtyFlag(localMsg);
                                    adapterListener.entryDeleted(localMsg, curAction.storage.getStorageName());
                                }
                            } else {
                                // With VVM_DELETE_IF_NOT_ON_SERVER off, entries missing from the
                                // server are kept and marked 0x40 once instead of deleted.
                                if ((localMsg.getFlags() & 0x40) == 0) {
                                    FactoryLogger.getLogger().write(3, LOG_TAG, "adapter: marking entry as archived");
                                    localMsg.setFlags(localMsg.getFlags() | 0x40);
                                    curAction.storage.updateEntry(localMsg);
                                    curAction.storage.applyDirtyFlag(localMsg);
                                    adapterListener.entryUpdated(localMsg, curAction.storage.getStorageName());
                                }
                            }
                        } else {
                            // Entries already pending deletion, and local-only entries of
                            // non-inbox storages, are simply removed locally.
                            curAction.storage.deleteEntry(localMsg);
                            curAction.storage.applyDirtyFlag(localMsg);
                            adapterListener.entryDeleted(localMsg, curAction.storage.getStorageName());
                        }
                    }
                }
            }

            // Greeting storages get duplicate and active-greeting rules applied to the queue
            // before processing begins.
            if (getDestinationType() == DESTINATION_TYPE_GREETINGS) {
                validateGreetings(remoteEntries);
            }

            processNextPendingChange();
        } catch (Exception e) {
            // Any exception during comparison, including parse errors from settings, ends the
            // action with -2.
            FactoryLogger.getLogger().write(1, LOG_TAG, "findChanges exception: " + e);
            FactoryLogger.getLogger().write(1, LOG_TAG, e);
            adapterOnError(-2);
        }
    }

    /**
     * Starts the operation for the head change without removing it; the matching adapterOn*
     * callback pops it and calls this again, and finalizeAction runs once the queue is empty.
     */
    protected void processNextPendingChange() {
        if (pendingChanges.size() > 0) {
            RemoteChange change = (RemoteChange) pendingChanges.elementAt(0);

            FactoryLogger.getLogger().write(3, LOG_TAG, "processNextPendingChange " + change.changeType);

            switch (change.changeType) {
                case RemoteChange.UPDATE: {
                    updateFlags(change.entry, change.remoteEntry);
                    break;
                }

                case RemoteChange.DELETE: {
                    deleteEntry(change.entry);
                    break;
                }

                // A NEW entry is first stored locally and then given an attachment stream to
                // download into; failure of either step ends the action with -8.
                case RemoteChange.NEW: {
                    if (curAction.storage.addNewEntry(change.entry)) {
                        OutputStream os = curAction.storage.createEntryAttahment(change.entry);
                        if (os != null) {
                            fetchAttachments(change.entry, os);
                            break;
                        }
                    }
                    FactoryLogger.getLogger().write(2, LOG_TAG, "WARNING: could not download attachment");
                    adapterOnError(-8);
                    break;
                }

                // Uploads carry the stored attachment when the entry has one (id not -1); a
                // missing stream or a read exception drops the change and moves on instead of
                // failing the action.
                case RemoteChange.UPLOAD: {
                    if (change.entry.getAttachmentId() != -1) {
                        try {
                            FactoryLogger.getLogger().write(3, LOG_TAG, "fetching attachment...");
                            InputStream is = this.curAction.storage.getEntryAttahment(change.entry);
                            if (is == null) {
                                FactoryLogger.getLogger().write(2, LOG_TAG, "WARNING: getEntryAttahment == null");
                                pendingChanges.removeElementAt(0);
                                processNextPendingChange();
                                break;
                            }
                            upload(UPLOAD_REGULAR, change.entry, is);
                        } catch (Exception e) {
                            FactoryLogger.getLogger().write(2, LOG_TAG, "exception reading attachment");
                            FactoryLogger.getLogger().write(2, LOG_TAG, e);
                            pendingChanges.removeElementAt(0);
                            processNextPendingChange();
                        }
                    } else {
                        //no attachment for this entry
                        this.upload(UPLOAD_REGULAR, change.entry, null);
                    }

                    break;
                }

                case RemoteChange.DOWNLOAD: {
                    OutputStream os = this.curAction.storage.createEntryAttahment(change.entry);
                    if (os != null) {
                        fetchAttachments(change.entry, os);
                    } else {
                        FactoryLogger.getLogger().write(2, LOG_TAG, "WARNING: could not download attachment (2)");
                        adapterOnError(-8);
                    }
                    break;
                }

                case RemoteChange.DOWNLOAD_PART: {
                    fetchPart(change.entry, change.remoteEntry);
                    break;
                }

                // An unknown change type is dropped so the queue can still finish.
                default: {
                    FactoryLogger.getLogger().write(1, LOG_TAG, "WARNING: bad header");
                    pendingChanges.removeElementAt(0);
                    processNextPendingChange();
                    break;
                }
            }
        } else {
            finalizeAction();
        }
    }

    /**
     * Applies one maximum duration to all six standard greeting kinds and saves once.
     */
    protected void limitAllNormalGreetings(int duration) {
        VVMSettings.set("PROTO_MAX_NORMAL_GREETING", duration, protocol);
        VVMSettings.set("PROTO_MAX_AFTER_HOURS_GREETING", duration, protocol);
        VVMSettings.set("PROTO_MAX_BUSY_GREETING", duration, protocol);
        VVMSettings.set("PROTO_MAX_NO_ANSWER_GREETING", duration, protocol);
        VVMSettings.set("PROTO_MAX_NO_MSG_GREETING", duration, protocol);
        VVMSettings.set("PROTO_MAX_TEMP_GREETING", duration, protocol);
        VVMSettings.saveSettings();
    }

    private void removeChanges() {
        pendingChanges.removeAllElements();
    }

    /**
     * Extracts a display name or number from a mail-style address, e.g. "\"Name\" <123@host>"
     * gives "Name" and "<5551234@host>" gives "+5551234".
     */
    protected String parseAddress(String line) {
        try {
            line = line.trim();
            String s;
            int nTest = line.indexOf('<');

            // Text before '<' is the display name; double quotes become spaces and the result is
            // trimmed.
            if (nTest > 0) {
                // getting name
                s = line.substring(0, nTest);
                s = CommonUtils.replace(s, '\"', ' ');
                s = s.trim();
            } else {
                // With '<' first, the part between '<' and '@' is the number; an address without
                // '@', such as "<123>", throws and the trimmed line is returned by the catch.
                if (nTest != -1) {
                    // getting number
                    int beginPos = line.indexOf('<') + 1;
                    int endPos = line.indexOf('@');
                    s = line.substring(beginPos, endPos);
                } else {
                    // getting number
                    int beginPos = 0;
                    int endPos = line.indexOf('@');

                    if (endPos < 0) {
                        //all is a number
                        s = line;
                    } else {
                        s = line.substring(beginPos, endPos);
                    }
                }
            }

            // A result starting with a digit other than '0' gets a leading '+' unless
            // VVM_DONT_ADD_PLUS_TO_NUMBER is 1; "0551234" and names starting with letters are left
            // unchanged.
            if (s.length() > 0) {
                //try to fix number 
                if (s.charAt(0) != '0') {
                    if (Character.isDigit(s.charAt(0))) {
                        //number without prefix

                        if (VVMSettings.get(VVM_DONT_ADD_PLUS_TO_NUMBER, 0) != 1) {
                            s = '+' + s;
                        }
                    }
                }
            }

            return s;
        } catch (Exception e) {
            FactoryLogger.getLogger().write(3, LOG_TAG, e);
            return line;
        }
    }

    /**
     * Classifies the action's storage by name; NONE when there is no action or storage, or for any
     * other storage.
     */
    protected int getDestinationType() {
        if (curAction != null && curAction.storage != null) {
            if (curAction.storage.getStorageName().equals(INBOX)) {
                return DESTINATION_TYPE_INBOX;
            }
            if (curAction.storage.getStorageName().equals(GREETINGS)) {
                return DESTINATION_TYPE_GREETINGS;
            }
        }

        return DESTINATION_TYPE_NONE;
    }

    /**
     * Copies server flags to the local entry; without advanced flags, a local value kept from bit
     * 8 is added on top, e.g. local flags 8 give keep 8 and local flags 0 give keep 0.
     */
    private void setFlags(VVMEntry local, VVMEntry remote) {
        if (supportsAdvancedFlags()) {
            local.setFlags(remote.getFlags());
        } else {
            int flags = local.getFlags();

            int keep = (flags + 16) & flags & (flags + 4) & (flags + 4) & 8;

            local.setFlags(remote.getFlags() + keep);
        }
    }

    /**
     * Single exit for every action: timers stop, the queue and current action are cleared, error
     * or success follow-ups run, and the listener gets the result with the action that finished.
     */
    private void actionCompleted(int err) {
        FactoryLogger.getLogger().write(2, LOG_TAG, "Adapter: finish action " + curAction + " status: " + err);

        // Called without a null check, so the timer must exist, i.e. reload() must have run before
        // any action completes.
        timeoutTimer.resetTimer();

        // The action is saved before stop() nulls curAction, because the follow-ups below and the
        // listener still need it.
        Action tmp = curAction;
        stop();

        if (err < 0) {
            String alert = getAlertText();
            if (alert.length() > 0) {
                adapterListener.serverAlert(-1, alert, "");
            }

            // A failed action 7 without flag bit 4, or a failed action 14, wipes credentials and
            // local entries via reset().
            if (tmp != null && ((tmp.action == 7 && ((tmp.flags & 4) == 0)) || tmp.action == 14)) {
                //we cancelled setup in a bad manner -> reset settings;
                reset();
            }
        } else {
            // A successful action 14 with params either marks setup as seen and re-evaluates the
            // state when "flag" is non-zero, or sets state 2 directly.
            if (tmp != null && tmp.params != null && tmp.action == 14) {
                Integer flag = (Integer) tmp.params.get("flag");
                FactoryLogger.getLogger().write(3, LOG_TAG, "ACTION_PROTOCOL_SETTINGS_CHANGED flag " + flag);
                if (flag != null && (flag.intValue() != 0)) {
                    setupSeen = true;
                    updateState();
                } else {
                    //no flag: set state to activated
                    VVMSettings.set("PROTO_STATE", 2, protocol);
                    VVMSettings.saveSettings();
                    adapterSettingsChange();
                }
            }
        }

        adapterListener.actionCompleted(err, tmp);
    }

    /**
     * Decides whether local and server flags differ in the bits this adapter tracks, which depend
     * on advanced flag support, the storage and local seen management.
     */
    private boolean flagsChanged(VVMEntry local, VVMEntry remote) {
        if (supportsAdvancedFlags()) {
            return local.getFlags() != remote.getFlags();
        } else if (getDestinationType() == DESTINATION_TYPE_GREETINGS) {
            return (local.getFlags() & 2) != (remote.getFlags() & 2);
        } else if (localSeenManagement) {
            // Differs when bit 0x200 differs or when exactly one side is "seen": the local side
            // counts with 0x100 or 1, the server side only with 0x100.
            return (local.getFlags() & 0x200) != (remote.getFlags() & 0x200) || (local.getFlags() & (0x100 | 1)) != 0 ^ (remote.getFlags() & 0x100) != 0;
        }
        // Default rule compares only bits 1 and 0x200.
        return (local.getFlags() & 1) != (remote.getFlags() & 1) || (local.getFlags() & 0x200) != (remote.getFlags() & 0x200);
    }

    /**
     * Deletes go to the front of the queue and run before anything else, the most recently added
     * one first; every other type is appended.
     */
    private void addChange(VVMEntry entry, int type, VVMEntry remoteEntry) {
        RemoteChange change = new RemoteChange();

        change.entry = entry;
        change.remoteEntry = remoteEntry;
        change.changeType = type;

        if (type == RemoteChange.DELETE) {
            pendingChanges.insertElementAt(change, 0);
        } else {
            pendingChanges.addElement(change);
        }
    }

    /**
     * Promotes state 0 to 1 once a username exists and PROTO_ACTIVE (default 1) is 1, saving and
     * notifying listeners.
     */
    private void updateState() {
        int state = getState();

        if (state == 0 && strUser.length() > 0 && VVMSettings.get("PROTO_ACTIVE", 1, protocol) == 1) {
            state = 1;
            VVMSettings.set("PROTO_STATE", state, protocol);
            VVMSettings.saveSettings();
            adapterSettingsChange();
        }
    }

    /**
     * Handles an entry that arrived without attachment: greetings are always removed, inbox
     * entries of types 0, 1, 2, 3 and 11 are removed, and others are kept.
     */
    private void validateEmptyMessage(VVMEntry newMsg) {
        if (getDestinationType() == DESTINATION_TYPE_GREETINGS) {
            //remove greeting without attachment
            FactoryLogger.getLogger().write(2, LOG_TAG, "warning: greeting without attachment removed");
            curAction.storage.deleteEntry(newMsg);
            curAction.storage.applyDirtyFlag(newMsg);
            adapterListener.entryDeleted(newMsg, curAction.storage.getStorageName());
        } else if (getDestinationType() == DESTINATION_TYPE_INBOX) {
            switch (newMsg.getEntryType()) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 11: {
                    //remove entry here - entry doesn't have any attachment -> its corrupted
                    FactoryLogger.getLogger().write(3, LOG_TAG, "removing corrupted entry");

                    curAction.storage.deleteEntry(newMsg);
                    curAction.storage.applyDirtyFlag(newMsg);
                    adapterListener.entryDeleted(newMsg, curAction.storage.getStorageName());

                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    /**
     * A greeting type listed by the protocol as multiple may appear several times and is exempt
     * from the duplicate rules.
     */
    private boolean isMultiple(int greetingType) {
        int[] multipleGreetings = ProtocolManager.getInstance().getProtocolByType(protocol).getMultipleGreetingTypes();
        return CommonUtils.findIndex(multipleGreetings, greetingType) != -1;
    }

    /**
     * Removes every queued change whose entry has the same id or refId; the index steps back after
     * a removal because the next item shifts into its slot.
     */
    private void removeFromChanges(VVMEntry entry) {

        for (int i = 0; i < pendingChanges.size(); i++) {
            RemoteChange change = (RemoteChange) pendingChanges.elementAt(i);

            if (change.entry != null && entry != null) {
                if ((change.entry.getId() == entry.getId()) || (change.entry.getRefId().equals(entry.getRefId()))) {
                    pendingChanges.removeElementAt(i--);
                }
            }
        }
    }

    /**
     * Enforces one greeting per non-multiple type and one active non-conditional greeting, giving
     * incoming NEW greetings priority over local ones.
     */
    private void validateGreetings(VVMEntry[] remoteEntries) {
        VVMEntry[] locals = curAction.storage.getEntries();

        Integer t;
        Hashtable types = new Hashtable();

        //validate so there are no 2 greetings with same type
        if (pendingChanges != null) {
            // Among queued NEW greetings only the first of each type survives; later ones are
            // removed from the queue.
            for (int i = 0; i < pendingChanges.size(); i++) {
                RemoteChange change = (RemoteChange) pendingChanges.elementAt(i);
                if (change.changeType == RemoteChange.NEW && change.entry != null) {
                    int type = change.entry.getValue("GREETING_TYPE", 0);
                    if (!isMultiple(type)) {
                        t = new Integer(type);
                        if (types.containsKey(t)) {
                            pendingChanges.removeElementAt(i--);
                        } else {
                            types.put(t, change);
                        }
                    }
                }

            }
        }

        // A local greeting whose type is already present, from a NEW change or an earlier local
        // entry, is deleted and any queued work on it is dropped, so the incoming greeting
        // replaces it.
        for (int j = 0; j < locals.length; j++) {
            int type = locals[j].getValue("GREETING_TYPE", 0);
            if (!isMultiple(type)) {
                t = new Integer(type);
                if (types.containsKey(t)) {
                    curAction.storage.deleteEntry(locals[j]);
                    curAction.storage.applyDirtyFlag(locals[j]);
                    removeFromChanges(locals[j]);
                } else {
                    types.put(t, locals[j]);
                }
            }

        }
        //validate so that there is only one active greeting
        int activeType = 0;

        if (pendingChanges != null) {
            for (int i = 0; i < pendingChanges.size(); i++) {
                RemoteChange change = (RemoteChange) pendingChanges.elementAt(i);
                if (change.changeType == RemoteChange.NEW && change.entry != null) {
                    // Only the first queued NEW greeting with flag 2 of a non-conditional type is
                    // kept; later active NEW greetings are removed from the queue entirely.
                    if ((change.entry.getFlags() & 2) != 0) {
                        int type = change.entry.getValue("GREETING_TYPE", 0);
                        if (!ProtocolManager.isGreetingConditional(type)) {
                            if (activeType != 0) {
                                pendingChanges.removeElementAt(i--);
                            } else {
                                //check so that there is only one active greeting
                                activeType = type;
                            }
                        }
                    }
                }
            }
        }
        // If an active type is already chosen, local active greetings have flag 2 cleared and
        // their change is requeued; otherwise the first one found becomes the active type.
        for (int j = 0; j < locals.length; j++) {
            int type = locals[j].getValue("GREETING_TYPE", 0);
            if (!ProtocolManager.isGreetingConditional(type) && (locals[j].getFlags() & 2) != 0) {
                if (activeType != 0) {
                    //only one active greeting
                    locals[j].setFlags(locals[j].getFlags() & ~2);
                    curAction.storage.updateEntry(locals[j]);
                    adapterListener.localUpdate(curAction);
                    removeFromChanges(locals[j]);
                    // A local greeting pending upload is queued by its dirty flag; any other needs
                    // its server counterpart found by refId, and if none exists nothing is queued.
                    if (locals[j].getDirtyFlag() == 3) {
                        addChange(locals[j], true);
                    } else {
                        for (int k = 0; k < remoteEntries.length; k++) {
                            if (remoteEntries[k] != null) {
                                if (remoteEntries[k].getRefId().equals(locals[j].getRefId())) {
                                    addChange(locals[j], true, remoteEntries[k]);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    activeType = type;
                }
            }
        }
    }

    /**
     * Describes an SMS-triggered action: its type, flags and the storage name it targets.
     */
    class SMSAction {
        public int type;
        public int flags;
        public String name;

        public SMSAction(int actionType) {
            type = actionType;
        }

        public SMSAction(int actionType, int actionFlags, String storageName) {
            type = actionType;
            flags = actionFlags;
            name = storageName;
        }
    }

    /**
     * One queued unit of sync work: entry is the local or new entry, remoteEntry the server's
     * version when needed for flag updates or part fetches.
     */
    protected static class RemoteChange {
        public static final int NONE = -1;
        public static final int UPDATE = 0;
        public static final int DELETE = 1;
        public static final int NEW = 2;
        public static final int UPLOAD = 3;
        public static final int DOWNLOAD = 4;
        public static final int DOWNLOAD_PART = 5;
        public int changeType;
        public VVMEntry entry;
        public VVMEntry remoteEntry;

        public RemoteChange() {
        }
    }

    /**
     * Payload for events handled by onEvent; only EVENT_DOWNLOAD is acted on and data is not read
     * there.
     */
    protected static class EventWrapper {
        public int type;
        public Object data;

        public EventWrapper(int eventType, Object eventData) {
            type = eventType;
            data = eventData;
        }
    }

    /**
     * Registers a mailbox with the platform push service and reports the resulting address to the
     * configured registration URL over HTTP.
     */
    static class PushServicesRegistrator extends EventDispatcher.EventListener {
        private static final String VVM_PUSH_SERVICE_REG_NETWORK_MODE = "VVM_PUSH_SERVICE_REG_NETWORK_MODE";
        private static final String PROTO_PUSH_REGISTRATION_URL = "PROTO_PUSH_REGISTRATION_URL";
        private static final String PROTO_PUSH_REGISTRATION_ADDRESS = "PROTO_PUSH_REGISTRATION_ADDRESS";
        int protocol;
        private String url;
        private PushServicesManager psm;
        private HTTPConnector regHttpEngine;

        PushServicesRegistrator(int protocol) {
            FactoryLogger.getLogger().write(3, LOG_TAG, "creating PushServicesRegistrator {0}", new Object[]{getMessageLoopId()});
            this.protocol = protocol;
            url = VVMSettings.get(PROTO_PUSH_REGISTRATION_URL, "", protocol);
            psm = FactoryPushServicesManager.getPushServicesManager();
        }

        /**
         * Usable only when the platform supports push and PROTO_PUSH_REGISTRATION_URL is
         * non-empty.
         */
        boolean available() {
            return psm.isSupported() && url.length() > 0;
        }

        boolean isRegistrationValid() {
            return psm.isRegistrationValid();
        }

        /**
         * An empty or null mailbox fails immediately with PSR_ERROR_REG; otherwise the platform
         * registration runs with the SMS port and a notification sound name.
         */
        void register(final String mailbox, int smsPort, final PushServicesRegistratorListener listener) {
            FactoryLogger.getLogger().write(3, LOG_TAG, "Push service: register, mailbox " + mailbox);

            if (mailbox == null || mailbox.length() == 0) {
                if (listener != null) {
                    listener.onRegistration(PSR_ERROR_REG);
                }
                return;
            }

            // The sound name fills TXT_SOUND_FILE_PATTERN with VVM_NOTIFICATION_ID, falling back
            // to TXT_SOUNDS_DEFAULT.
            String sound = CommonUtils.format(ResourceBundle.getString("TXT_SOUND_FILE_PATTERN"), new String[]{VVMSettings.get("VVM_NOTIFICATION_ID", ResourceBundle.getString("TXT_SOUNDS_DEFAULT"))});

            psm.register(smsPort, sound, new PushRegistrationCallback(this, mailbox, listener));
        }

        void unregisterWholeApp() {
            FactoryLogger.getLogger().write(3, LOG_TAG, "Push service: unregisterWholeApp");

            psm.unregisterAll();
        }

        /**
         * Tells the registration URL to drop the stored push address, sending an empty new address
         * and the old one.
         */
        void unregister(String mailbox, final PushServicesRegistratorListener listener) {
            FactoryLogger.getLogger().write(3, LOG_TAG, "Push service: unregister");

            String oldAddress = VVMSettings.get(PROTO_PUSH_REGISTRATION_ADDRESS, "", protocol);

            // The stored address is cleared and saved before the request is made, so it is gone
            // even if the request fails.
            VVMSettings.set(PROTO_PUSH_REGISTRATION_ADDRESS, "", protocol);
            VVMSettings.saveSettings();

            String request = VVMEngine.setCommonFieldsInUrl(url);
            request = CommonUtils.replace(request, "<VVM_MAILBOX>", UrlParamEncoder.encode(mailbox));
            request = CommonUtils.replace(request, "<NEW_ADDRESS>", "");
            request = CommonUtils.replace(request, "<OLD_ADDRESS>", UrlParamEncoder.encode(oldAddress));

            checkHttpEngine();
            regHttpEngine.setListener(new UnregistrationHttpListener(this, listener));

            Hashtable headers = new Hashtable();
            FactoryLogger.getLogger().write(3, LOG_TAG, "Push service: connecting to " + request);
            regHttpEngine.makeRequest(request, "GET", headers, null, 0);
        }

        public void destroy() {
            if (regHttpEngine != null) {
                regHttpEngine.destroy();
                regHttpEngine = null;
            }
            if (psm != null) {
                psm.destroy();
            }
        }

        /**
         * Creates the HTTP connector once, with VVM_PUSH_SERVICE_REG_NETWORK_MODE (default 259)
         * and the Wi-Fi bypass APN type; later requests reuse it with a new listener.
         */
        private void checkHttpEngine() {
            if (regHttpEngine == null) {
                regHttpEngine = FactoryHTTPConnector.getHTTPConnector();
                int netMode = VVMSettings.get(VVM_PUSH_SERVICE_REG_NETWORK_MODE, 259);
                regHttpEngine.setNetworkMode(netMode);
                int apnType = VVMSettings.get("VVM_NETWORK_BYPASS_WIFI_APN_TYPE", 0);
                regHttpEngine.setBypassWiFiAPNType(apnType);
            }
        }

        /**
         * Events reaching this listener are registration results, handled as Event objects.
         */
        public void onEvent(Object data) {
            onRegistration((Event) data);
        }

        /**
         * A non-zero result reports PSR_ERROR_REG; on success the new address is sent to the
         * registration URL together with the previously stored one.
         */
        private void onRegistration(final Event e) {
            if (e.result != 0) {
                FactoryLogger.getLogger().write(3, LOG_TAG, "Push service: pushOnRegistrationFailure()");
                if (e.listener != null) {
                    e.listener.onRegistration(PSR_ERROR_REG);
                }
            } else {
                String oldAddress = VVMSettings.get(PROTO_PUSH_REGISTRATION_ADDRESS, "", protocol);

                FactoryLogger.getLogger().write(3, LOG_TAG, "Push service: new address " + e.address + " old address " + oldAddress);

                // The URL template's placeholders <VVM_MAILBOX>, <NEW_ADDRESS> and <OLD_ADDRESS>
                // are replaced with URL-encoded values after the common engine fields are filled
                // in.
                String s = VVMEngine.setCommonFieldsInUrl(url);
                s = CommonUtils.replace(s, "<VVM_MAILBOX>", UrlParamEncoder.encode(e.mailbox));
                s = CommonUtils.replace(s, "<NEW_ADDRESS>", UrlParamEncoder.encode(e.address));
                s = CommonUtils.replace(s, "<OLD_ADDRESS>", UrlParamEncoder.encode(oldAddress));

                checkHttpEngine();

                FactoryLogger.getLogger().write(3, LOG_TAG, "Push service: httpEngine " + regHttpEngine);

                regHttpEngine.setListener(new RegistrationHttpListener(this, e));

                Hashtable headers = new Hashtable();

                FactoryLogger.getLogger().write(3, LOG_TAG, "Push service: connecting to " + s);

                regHttpEngine.makeRequest(s, "GET", headers, null, 0);
            }
        }

        /**
         * Result of one platform registration: mailbox, listener to notify, the address the
         * platform issued and a result code, 0 meaning success.
         */
        static class Event {
            String mailbox;
            PushServicesRegistratorListener listener;
            String address;
            int result;
        }

    }

    /**
     * One parsed wizard stage: name drives selection in prepareWizardStages, value is the text
     * appended to the stage string.
     */
    class WizardStage {
        final String name;
        final String value;

        WizardStage(String _name, String _value) {
            name = _name;
            value = _value;
        }
    }

    /**
     * Callbacks for push registration and unregistration, given a PSR_ code.
     */
    interface PushServicesRegistratorListener {
        void onRegistration(int result);

        void onUnregistration(int result);
    }

    /**
     * Notifications from the adapter to its owner about entry changes, action results, settings,
     * alarms, server alerts and SMS port changes.
     */
    interface AdapterListener {
        public void entryAdded(VVMEntry entry, String storageName);

        public void entryDeleted(VVMEntry entry, String storageName);

        public void entryAttachmentReceived(VVMEntry entry, String storageName);

        public void entryUpdated(VVMEntry newEntry, String storageName);

        public void entryTextUpdated(VVMEntry entry, String storageName);

        public void actionCompleted(int error, Action action);

        public void settingsChange(boolean forceUI);

        public void requestAlarm(long time, String userData);

        public void localUpdate(Action action);

        public void serverAlert(int code, String text, String url);

        public void smsPortChanged(int oldPort, int newPort);
    }
}
