/*
 * Runs the voicemail engine on its own event loop: it takes work from the adapter, SMS and push
 * messages, alarms, the UI connection, the network observer, roaming checks and phonebook changes,
 * and turns it into Events or queued Actions. Actions wait in the shared `actions` vector, and
 * access to it is synchronized on the vector itself. invokeNextAction sends the head of the queue
 * to the current VVMAdapter. The adapter answers through actionCompleted, which removes the
 * action, reports the result through processActionResult (retry queue, dialogs, IPC reply) and
 * posts EVENT_ACTION to start the next one. The constructor posts EVENT_INIT, init posts
 * EVENT_POSTINIT, and postInit sets `initialized`; only after that does EVENT_ACTION actually run
 * anything. Settings, the retry queue and the back-off timer are persisted through VVMSettings and
 * a storage, so they survive a restart.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.AlarmManager;
import com.lanretec.framework.os.Phonebook;
import com.lanretec.framework.os.ProcessBase;
import com.lanretec.framework.os.PushServicesManager;
import com.lanretec.framework.os.SMSConnector;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryAlarmManager;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryPhonebook;
import com.lanretec.framework.os.impl.FactoryPushServicesManager;
import com.lanretec.framework.os.impl.FactorySMSConnector;
import com.lanretec.framework.os.impl.FactoryStreamStorage;
import com.lanretec.framework.os.impl.FactoryTelephony;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.NotificationManager;
import com.lanretec.framework.ui.impl.FactoryNotificationManager;
import com.lanretec.framework.utils.AES;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.EventDispatcher;
import com.lanretec.framework.utils.StandardDateParser;
import com.lanretec.framework.utils.UrlParamEncoder;
import com.lanretec.resource.ResourceBundle;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Several of the listener callbacks below only wrap their arguments in an Event and post it, so
 * the real work runs on the engine's own message loop. Others, such as the entry callbacks,
 * actionCompleted and the SMS handlers, act directly on the calling thread and touch the queue
 * only under its lock.
 */
public class VVMEngine extends  EventDispatcher.EventListener implements VVMAdapter.AdapterListener, SMSConnector.SMSListener, AlarmManager.AlarmListener, VVMIPCWrapper.IPCWrapperEngineListener,
                                                        Telephony.NetworkListener, RoamingManager.RoamingEngineCallback, EventDispatcher.ErrorListener,
                                                        Phonebook.ContactsChangeObserver, PushServicesManager.PushServicesNotificationListener
{
    /**
     * Action result codes. Zero is success, negative values are failures, and the small positive
     * WARNING_ values further down travel through the same `error` parameter. For that reason code
     * such as actionCompleted treats `error >= 0` as "not failed"; a cancelled action
     * (WARNING_REQUEST_CANCELED, 2) counts as not failed.
     */
    static final int     ERROR_SUCCESS = 0;
    static final int     ERROR_GENERIC = -1;
    static final int     ERROR_SYNC_FAILED = -2;
    static final int     ERROR_TIMEOUT = -3;
    static final int     ERROR_CONNECT_FAILED = -4;
    static final int     ERROR_LOGIN_FAILED = -5;
    static final int     ERROR_NO_LICENSE = -6;
    static final int     ERROR_LICENSE_SERVER_CONNECT = -7;
    static final int     ERROR_ADD_FAILED = -8;
    static final int     ERROR_NO_NETWORK = -9;
    static final int     ERROR_BLOCKED = -10;
    static final int     ERROR_PIN_INCORRECT = -11;
    static final int     ERROR_PIN_TOO_LONG = -12;
    static final int     ERROR_PIN_TOO_SHORT = -13;
    static final int     ERROR_PIN_NOT_SECURE = -14;
    static final int     ERROR_NO_MAILBOX = -15;
    static final int     ERROR_LOGIN_NO_PROVISION = -16;
    static final int     ERROR_SERVER_NOT_ACTIVE = -17;
    static final int     ERROR_MAILBOX_NOT_INITIALIZED = -18;
    static final int     ERROR_WRONG_BUNDLE = -19;
    static final int     ERROR_UNSUPPORTED_MAILBOX = -20;
    static final int     ERROR_BAD_MAILING_LIST = -21;
    static final int     ERROR_NOT_SUPPORTED = -22;
    static final int     ERROR_NOT_IMPLEMENTED = -23;
    static final int     ERROR_WRONG_CLIENT = -24;
    static final int     ERROR_NOT_ACTIVE = -25;
    static final int     ERROR_NOT_CONFIGURED = -26;
    static final int     ERROR_SMS_FAILURE = -27;
    static final int     ERROR_SERVER_ERROR = -28;
    static final int     ERROR_NETWORK_ERROR = -29;
    static final int     ERROR_UPGRADE_REQUIRED = -30;
    static final int     ERROR_TUI_LANGUAGE = -32;
    static final int     ERROR_NO_OP_IN_ROAMING = -33;
    static final int     ERROR_LICENSE_TAMPERING = -34;
    static final int     ERROR_LICENSE_EXPIRED = -35;
    static final int     ERROR_MAX_RETRY = -36;
    static final int     ERROR_ROAMING_SKIP = -37;
    static final int     ERROR_PASSWORD_CHANGE_REQUIRED = -38;
    static final int     ERROR_CONNECT_BUSY_NETWORK = -40;
    static final int     ERROR_NOT_PROVISIONED = -41;
    static final int     ERROR_NO_OP_WIFI = -42;

    static final String LOG_TAG = "ENG_CORE";
    /**
     * Retry delays used by addToRetryQueue. The no-network delay is doubled before each use and
     * capped. Starting from 60000 ms, successive offline failures wait 120000, 240000, 480000,
     * 960000 and then 1800000 ms, because 1920000 is clipped to the cap.
     */
    static final private long ERROR_RETRY_TIMEOUT_MS = 300000; // 5 minutes
    static final private long NO_NETWORK_RETRY_TIMEOUT_MS = 60000; //1 minute
    static final private long MAX_NO_NETWORK_RETRY_TIMEOUT_MS = 1800000; //30 minutes
    static final private long ROAMING_RETRY_TIMEOUT_MS = 86400000; //24 hours
    /**
     * Minimum free storage checked once in init by checkFreeSpace: 50*1024 = 51200 bytes. Below
     * this, an exit-only dialog is shown.
     */
    static final private long MIN_FREE_SPACE = 50*1024; //50 Kbytes
    /**
     * processActionResult turns a failure into ERROR_MAX_RETRY once retryCount exceeds this value,
     * and ERROR_MAX_RETRY is excluded from the retry queue. A sync that fails with a generic error
     * is therefore run with counts 0, 1, 2, 3 and 4; its failure at count 4 ends the retries.
     */
    static final private int MAX_RETRIES = 3;
    /**
     * Alarm type ids handed to AlarmManager and switched on in alarmManagerOnAlarm. They double as
     * indexes into ALRAM_TYPES for logging, so a new type needs a matching name at the same index;
     * index 0 is a placeholder.
     */
    static final private int ALARM_INTERVAL = 1;
    static final private int ALARM_RETRY = 2;
    static final private int ALARM_RETRY_NO_NETWORK = 3;
    static final private int ALARM_RETRY_ROAMING = 4;
    static final private int ALARM_ADAPTER_SPECIFIC = 5;
    static final private int ALARM_GREETING = 6;
    static private final String[] ALRAM_TYPES = {"ALARM_NONE", "ALARM_INTERVAL", "ALARM_RETRY", "ALARM_RETRY_NO_NETWORK", "ALARM_RETRY_ROAMING", "ALARM_ADAPTER_SPECIFIC",
                                                    "ALARM_GREETING"};

    /**
     * Current no-network back-off, shared by all engine instances because it is static. It is
     * persisted under VVM_RETRY_TIMER_VALUE so the doubling continues after a restart. Any failure
     * while the network is up resets it to NO_NETWORK_RETRY_TIMEOUT_MS, and so does a successful
     * sync.
     */
    static private long noNetworkRetryTimer = 0;


    private ProcessBase processBase;
    private VVMAdapter vvmAdapter;
    private VVMIPCWrapper ipcWrapper;
    private AlarmManager alarmManager;
    private SMSConnector smsConnector;
    private int maintenancePort;
    private String maintenancePrefix;
    private EngineDialogAccessor dialogAccessor;
    /**
     * Source of request ids. Each fresh enqueue takes the next value, while a replaced action
     * inherits the id of the action it replaces. This way an IPC caller that holds an id still
     * gets its completion after a merge.
     */
    private int nextRequest;
    /**
     * The action queue. Element 0 is the only one ever run. An element whose `busy` flag is set
     * has been handed to the adapter and must not be replaced or jumped by ordinary inserts. Every
     * read or write here is expected to hold the vector's monitor.
     */
    private Vector actions;
    /**
     * True from the moment invokeNextAction dispatches an action until it finds the queue empty.
     * Exposed to IPC as 0/1 by isBusy().
     */
    private boolean isBusy;
    private RoamingManager roamingManager;
    /**
     * Protocol type of the current adapter. It is also the key for per-protocol settings such as
     * PROTO_ACTIVE, so it must change together with `vvmAdapter`.
     */
    private int currentProtocol;
    private TranscriptionAdapter transcriptionAdapter;
    private ReportCollector reportCollector;
    /**
     * The quota message key shown last. checkQuotas shows a quota dialog only when the new key
     * differs, which stops the same warning from appearing after every sync.
     */
    private String lastQuotaText;
    /**
     * Becomes true once processChangeGreeting finds both scheduled greetings, and false when
     * scheduling is paused. A successful GREETINGS sync reruns the scheduling only while this is
     * false.
     */
    private boolean greetingSchedulingEnable = false;
    private PushServicesManager pushServicesManager;

    /**
     * Gate for EVENT_ACTION. Until postInit sets it, posted action events are ignored, and
     * postInit posts one itself so that actions queued during init are not lost.
     */
    private boolean initialized = false;
    /**
     * Set by isIMSIValid when the IMSI matches none of the configured prefixes. Incoming SMS are
     * then dropped, and init skips phonebook observation and EVENT_POSTINIT, so `initialized`
     * stays false and the queue never runs.
     */
    private boolean isEngineBlocked = false;
    private boolean initFailed;

    /**
     * Cached adapter state, refreshed in settingsChange and after adapter reloads. The values the
     * code tests are these: 0 and 1 make invokeNextAction skip automatic syncs and make
     * checkStartConditions force the wizard; 2 makes settingsChange force the wizard; 3 makes
     * validateAction reject every action as blocked. Leaving state 0 records the activation date.
     */
    private int currProtoState;

    /**
     * Event type ids. Each is also an index into Event.EVENT_NAMES, which onEvent uses for
     * logging, so the two lists must stay in the same order.
     */
    private static final int        EVENT_ACTION = 0;
    private static final int        EVENT_CANCEL = 1;
    private static final int        EVENT_INIT = 2;
    private static final int        EVENT_POSTINIT = 3;
    private static final int        EVENT_IPC_CONNECTED = 4;
    private static final int        EVENT_ACTION_NO_NETWORK = 5;
    private static final int        EVENT_ACTION_NO_OP_IN_ROAMING = 6;
    private static final int        EVENT_ACTION_BLOCKED = 7;
    private static final int        EVENT_ACTION_NOT_ACTIVE = 8;
    private static final int        EVENT_CONTACT_ADDED = 9;
    private static final int        EVENT_CONTACT_UPDATED = 10;
    private static final int        EVENT_CONTACT_DELETED = 11;
    private static final int        EVENT_FORCE_WIZARD = 12;


    static final int        WARNING_WEAK_PIN = 1;
    static final int        WARNING_REQUEST_CANCELED = 2;
    static final int        WARNING_LICENSE_GRACE_PERIOD = 3;
    static final int        WARNING_UPGRADE_RECOMMENDED = 4;

    /**
     * Default quota thresholds. Each one can be overridden by the matching VVM_*_QUOTA_* setting.
     * Percentages are compared with the adapter's getQuotaPercentage.
     */
    private static final int QUOTA_REACHED = 95; // 95%
    private static final int QUOTA_NEAR = 80;

    /**
     * Absolute limits, 5,000,000 and 20,000,000. They are compared with the adapter's
     * getFreeSpace() and must also be passed before a client-side quota warning is shown.
     */
    private static final int QUOTA_REACHED_NUM = 5*1000*1000;
    private static final int QUOTA_NEAR_NUM = 20*1000*1000;

    static final String UI_PROC_NAME = "SilentVVM";

	/**
	 * Name of the storage that holds failed syncs and the field keys of its entries.
	 * addToRetryQueue writes them and processRetryQueue reads them back. Changing any of these
	 * strings would leave already persisted entries unreadable.
	 */
	final static public String RETRY_QUEUE_STORAGE = "RETRY_QUEUE_STORAGE";
	final static public String RETRY_FIELD_STORAGE = "RETRY_FIELD_STORAGE";
	final static public String RETRY_FIELD_FLAGS = "RETRY_FIELD_FLAGS";
	final static public String RETRY_FIELD_COUNT = "RETRY_FIELD_COUNT";
	final static public String RETRY_FIELD_ERROR = "RETRY_FIELD_ERROR";
    final static public String RETRY_FIELD_ACTION_REASON = "RETRY_FIELD_EXTERNAL";

    /**
     * Set to 1 when a mailbox setup (action 7) fails because there is no network or an SMS failed.
     * onNetworkStatusChange reopens the wizard once the network is back, then clears the flag.
     */
    final static private String VVM_WIZARD_PENDING = "VVM_WIZARD_PENDING";


    /**
     * Last accepted IMSI. checkSIM compares it with the current one to detect a SIM change.
     */
    final static private String VVM_IMSI = "VVM_IMSI";

    /**
     * Maintenance SMS routing values. initSMS loads them into maintenancePort and
     * maintenancePrefix, and smsOnIncomingMessage uses them to tell maintenance SMS apart from
     * protocol SMS.
     */
    final static private String VVM_MAINTENANCE_SMS_PREFIX = "VVM_MAINTENANCE_SMS_PREFIX";
    final static private String VVM_MAINTENANCE_SMS_PORT = "VVM_MAINTENANCE_SMS_PORT";
    /**
     * Silent reactivation bookkeeping. The trial counter is increased by doReactivationTrial and
     * checked against VVM_SIM_SILENT_REACTIVATE_MAX_TRIALS. The in-progress flag is set by
     * checkSIM mode 3 and cleared by settingsChange, an activation SMS or reactivationFailed;
     * while it is set, doSync drops every sync request.
     */
    final static private String VVM_SIM_SILENT_REACTIVATE_TRIALS = "VVM_SIM_SILENT_REACTIVATE_TRIALS";
    final static private String VVM_REACTIVATION_IN_PROGRESS = "VVM_REACTIVATION_IN_PROGRESS";
    /**
     * With the default of 1, errors from actions not started by the UI get no dialog in the last
     * message pass of processActionResult.
     */
    final static private String VVM_HIDE_AUTO_ACTION_ERRORS = "VVM_HIDE_AUTO_ACTION_ERRORS";
    /**
     * Unread count at the last notification update, stored under the key "VVM_LAST_NOTIF_COUNT".
     * updateNotification compares it with the new count to decide between a sound, a silent update
     * or no update.
     */
    final static private String VVM_PREV_NOTIF_COUNT = "VVM_LAST_NOTIF_COUNT";
    /**
     * When set to 1, failed syncs started from the UI (actionReason 1) also go to the retry queue;
     * otherwise only non-UI syncs are retried.
     */
    final static private String VVM_RETRY_UI_ACTIONS = "VVM_RETRY_UI_ACTIONS";

    /**
     * Settings that override the default quota thresholds read by checkQuotas.
     */
    final static private String VVM_CLIENT_QUOTA_REACHED = "VVM_CLIENT_QUOTA_REACHED";
    final static private String VVM_CLIENT_QUOTA_NEAR = "VVM_CLIENT_QUOTA_NEAR";
    final static private String VVM_SERVER_QUOTA_REACHED = "VVM_SERVER_QUOTA_REACHED";
    final static private String VVM_SERVER_QUOTA_NEAR = "VVM_SERVER_QUOTA_NEAR";
    final static private String VVM_CLIENT_QUOTA_REACHED_NUM = "VVM_CLIENT_QUOTA_REACHED_NUM";
    final static private String VVM_CLIENT_QUOTA_NEAR_NUM = "VVM_CLIENT_QUOTA_NEAR_NUM";

    /**
     * Persisted copy of noNetworkRetryTimer.
     */
    private static final String VVM_RETRY_TIMER_VALUE = "VVM_RETRY_TIMER_VALUE";

    /**
     * Greeting scheduling settings. ENABLED switches the feature on, STARTED pauses or resumes it,
     * TYPES holds the two greeting types as "first,second", and the working hours and days drive
     * the two timer calculations at the end of the class.
     */
    final static private String VVM_GREETING_SCHEDULING_ENABLED = "VVM_GREETING_SCHEDULING_ENABLED";
    final static private String VVM_GREETING_SCHEDULING_STARTED = "VVM_GREETING_SCHEDULING_STARTED";
    final static private String VVM_GREETING_SCHEDULING_TYPES = "VVM_GREETING_SCHEDULING_TYPES";
    final static String VVM_GREETING_WORKING_START_HOUR = "VVM_GREETING_WORKING_START_HOUR";
    final static String VVM_GREETING_WORKING_END_HOUR = "VVM_GREETING_WORKING_END_HOUR";
    final static String VVM_GREETING_WORKING_DAYS = "VVM_GREETING_WORKING_DAYS";
    final static String NOTIF_SMALL_ICON = "notif_small_icon";
    final static String NOTIF_LARGE_ICON = "notif_large_icon";
    final static String NORMAL_APP_ICON = "app_icon";
    final static String NOTIF_APP_ICON = "app_icon_unread";

    /**
     * Message posted to the engine's loop. `type` is an EVENT_ id. `data` depends on it: an
     * Integer request id for EVENT_CANCEL, the Action for the four EVENT_ACTION_* error events, a
     * contact id String for the contact events, and the wizard stage String for
     * EVENT_FORCE_WIZARD.
     */
    private static class Event
    {
        public static final String EVENT_NAMES[] = {"EVENT_ACTION", "EVENT_CANCEL", "EVENT_INIT", "EVENT_POSTINIT", "EVENT_IPC_CONNECTED", "EVENT_ACTION_NO_NETWORK",
                "EVENT_ACTION_NO_OP_IN_ROAMING", "EVENT_ACTION_BLOCKED", "EVENT_ACTION_NOT_ACTIVE", "EVENT_CONTACT_ADDED", "EVENT_CONTACT_UPDATED", "EVENT_CONTACT_DELETED", "EVENT_FORCE_WIZARD" };

        public int    type;
        public Object data;

        public Event(int iType, Object iData)
        {
            type = iType;
            data = iData;
        }

    }

    /**
     * Fills the placeholders of a URL template in sequence, each replacement working on the result
     * of the one before. Values come from the Variants table (indexes 0, 1, 2), the locale
     * language and the platform, and each is URL-encoded before it is inserted, so characters such
     * as spaces or '&' in them cannot break the query string.
     */
    static String setCommonFieldsInUrl(String url)
    {
        String new_url = CommonUtils.replace(url, "<VERSION>", UrlParamEncoder.encode(Variants.getVariant(0)));
        new_url = CommonUtils.replace(new_url, "<LANG_CODE>", UrlParamEncoder.encode(UtilsOS.getCurrentLocaleLanguage()));
        new_url = CommonUtils.replace(new_url, "<VVM_VARIANT>", UrlParamEncoder.encode(Variants.getVariant(1)));
        new_url = CommonUtils.replace(new_url, "<VVM_VARIANT_VER>", UrlParamEncoder.encode(Variants.getVariant(2)));
        new_url = CommonUtils.replace(new_url, "<PLATFORM_NAME>", UrlParamEncoder.encode(UtilsOS.getPlatform()));
        new_url = CommonUtils.replace(new_url, "<PLATFORM_CODE>", UrlParamEncoder.encode(UtilsOS.getPlatformIndex()));
        return  new_url;
    }

    /**
     * The order matters. The message loop is created first so the adapter can share its id, the
     * adapter is created before its state is read, and the back-off timer is restored from
     * settings. The rest of setup is posted as EVENT_INIT, so it runs on the engine's loop rather
     * than on the caller's thread.
     */
    VVMEngine(ProcessBase processBase)
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "VVMEngine enter");
        this.processBase = processBase;
        nextRequest = 0;
        actions = new Vector();
        String strThread = EventDispatcher.createMessageLoop(this);
        setMessageLoopId(strThread);
        currentProtocol = VVMSettings.get("VVM_PROTOCOL", 0);
        vvmAdapter = createAdapter(currentProtocol);
        vvmAdapter.setMessageLoopId(strThread);
        currProtoState = getVvmAdapter().getState();
        // Restores the persisted back-off so it keeps doubling from where it was; without a stored
        // value it starts at NO_NETWORK_RETRY_TIMEOUT_MS.
        noNetworkRetryTimer = VVMSettings.get(VVM_RETRY_TIMER_VALUE, NO_NETWORK_RETRY_TIMEOUT_MS); //USE default value
        FactoryLogger.getLogger().write(3, LOG_TAG, "2 noNetworkRetryTimer=" + noNetworkRetryTimer);
        EventDispatcher.postMessage(this, new Event(EVENT_INIT, null));
        FactoryLogger.getLogger().write(3, LOG_TAG, "VVMEngine exit");
    }


    /**
     * Single completion path for every action, whether it comes from the adapter, a posted error
     * event, a cancel, onError, maintenance handling or the skip in invokeNextAction. It
     * post-processes by action code (which may rewrite `error` or swap `action`), removes the
     * action from the queue, hands it to processActionResult for retry and user feedback, stops
     * the adapter if the action was running, and posts EVENT_ACTION so the queue moves on. A null
     * action is ignored.
     */
    public void actionCompleted(int error, Action action)
    {
        if(action != null)
        {
            // Only results that are not failures, including the positive warnings, can trigger a
            // quota warning; checkQuotas itself further limits this to storage syncs.
            if(error >= 0)
                checkQuotas(action);
            FactoryLogger.getLogger().write(3, LOG_TAG, "Action " + action + " is completed with code " + error);

            switch (action.action)
            {
                case 1:
                    FactoryLogger.getLogger().write(2, LOG_TAG, "sync finished for " + action.storage.getStorageName() + " flags " + action.flags +  " error " + error);
                    // The first completed GREETINGS sync, whatever its result, records that the
                    // initial greeting sync happened; later ones skip the write.
                    if (action.storage.getStorageName().equals("GREETINGS") && VVMSettings.get("VVM_GREETING_INITIAL_SYNC", 0) != 1)
                    {
                        VVMSettings.set("VVM_GREETING_INITIAL_SYNC", 1);
                        VVMSettings.saveSettings();
                    }
                    break;
                case 2:
                    FactoryLogger.getLogger().write(2, LOG_TAG, "deposit finished, error " + error);
                    break;
                case 4:
                    FactoryLogger.getLogger().write(2, LOG_TAG, "custom command finished, error " + error);
                    break;
                // Activation change. The "active" parameter is always an Integer put in by
                // roamingActivate or handleMaintenanceSMS. Deactivating (0) clears the whole
                // queue, and every cleared action is reported to IPC as cancelled. In both cases
                // the new state is persisted per protocol and initialSync queues fresh work, which
                // validateAction will reject if the state is now inactive.
                case 6:
                    if (error >= 0)
                    {
                        int active = (Integer) action.params.get("active");
                        if (active == 0)
                            removeAllActions();
                        VVMSettings.set("PROTO_ACTIVE", active, currentProtocol);
                        VVMSettings.saveSettings();
                        initialSync();
                    }
                    // roamingActivate attaches the action that caused the activation change. The
                    // activation entry is removed here, and from this point on the method
                    // completes `reasonAction` instead, so its IPC caller receives this result
                    // under its own request id.
                    Action reasonAction = (Action) action.params.get("reasonAction");
                    if (reasonAction != null)
                    {
                        discardAction(action.requestId);
                        action = reasonAction;
                    }
                    FactoryLogger.getLogger().write(2, LOG_TAG, "active state change finished, error " + error);
                    break;
                case 7:
                    FactoryLogger.getLogger().write(2, LOG_TAG, "mailbox setup finished, error " + error);
                    // Flag 2 marks a setup whose success should reopen the wizard with the
                    // adapter's new stages. Flag 4 marks a silent reactivation trial from
                    // doReactivationTrial: failing with any error other than the two mailbox ones
                    // starts the next trial, up to the configured maximum.
                    if ((action.flags & 2) != 0)
                    {
                        if (error >= 0 && error != WARNING_REQUEST_CANCELED)
                        {
                            String newWizard = getVvmAdapter().getWizardStages();
                            forceWizard(newWizard);
                        }
                    }
                    else if ((action.flags & 4) != 0)
                    {
                        if (error < 0 && error!= ERROR_MAILBOX_NOT_INITIALIZED && error != ERROR_NO_MAILBOX) //for those options just leave empty mailbox
                            doReactivationTrial();
                    }
                    break;
                // License check. On failure, stopActionProcessing drops the syncs, deposits and
                // checks queued right behind it. If one of them was started from the UI, it has
                // already been handed the error, so the license action itself is reported as 0 to
                // avoid a second message.
                case 9:
                    // license check
                    if (error < 0 && stopActionProcessing(error))
                        error = 0;
                    break;
                // Version check. Only ERROR_UPGRADE_REQUIRED counts; any other failure is reported
                // as 0 so a version server problem never blocks work. An upgrade-required result
                // that was already passed to a UI action becomes 0 so that processActionResult
                // does not open the version dialog a second time.
                case 10:
                    // version check
                    if (error == ERROR_UPGRADE_REQUIRED)
                    {
                        if (stopActionProcessing(error))
                            error = 0;
                    }
                    else if (error < 0)
                        error = 0; //ignore other errors
                    break;
                case 12:
                    FactoryLogger.getLogger().write(2, LOG_TAG, "close wizard, error " + error);
                    // Only a clean close (0) starts the first syncs; warnings such as a cancel do
                    // not.
                    if (error == 0)
                        initialSync();
                    break;
                case 14:
                    FactoryLogger.getLogger().write(2, LOG_TAG, "protocol settings change, error " + error);
                    // Sync settings may have changed, so the interval alarm is rebuilt from the
                    // adapter's current interval before syncs are queued.
                    if (error == 0)
                    {
                        setIntervalAlarm();
                        initialSync();
                    }
                    break;
                case 15:
                    FactoryLogger.getLogger().write(2, LOG_TAG, "check push notification finished, error " + error);
                    break;
            }

            // remove action

            discardAction(action.requestId);

            // notify IPC user
            processActionResult(error, action);
            // A dispatched action is still running in the adapter, so it is stopped before the
            // next action is posted; invokeNextAction also calls stop before each dispatch.
            if (action != null && action.busy)
            {
                getVvmAdapter().stop();
            }
            // invoke next action
            EventDispatcher.postMessage(this, new Event(EVENT_ACTION, null));
        }
    }

    /**
     * Called while the failed license or version action is still at the head. It keeps removing
     * the element at index 1 for as long as that element is a sync (1), deposit (2), license check
     * (9) or version check (10), and stops at the first other action or at the end of the queue.
     * Example: a queue of [license, UI sync, deposit, setup] becomes [license, setup]; the UI sync
     * is given the error at once and true is returned. Non-UI actions are dropped silently.
     */
    private boolean stopActionProcessing(int error)
    {
        boolean sendError = false;
        while (true)
        {
            Action nextAction = getSecondAction();
            if (nextAction != null && (nextAction.action == 1 || nextAction.action == 2
                                        || nextAction.action == 9 || nextAction.action == 10))
            {
                FactoryLogger.getLogger().write(2, LOG_TAG, "license/version action failed, discarding next " + nextAction.requestId);
                discardAction(nextAction.requestId);
                if (nextAction.actionReason == 1)
                {
                    // invoke synchroniously instead of adding to queue
                    processActionResult(error, nextAction);
                    sendError = true;
                }
            }
            else
            {
                break;
            }
        }
        return sendError;
    }

    /**
     * Forwards the new entry to the UI first. For INBOX it counts the message, and for unread
     * entries (flag bit 1 clear) it refreshes the notification. On every manufacturer except id 12
     * it also queues a transcription for type-0 entries that arrive without TEXT.
     */
    public void entryAdded(VVMEntry entry, String storage)
    {
        FactoryLogger.getLogger().write(2, LOG_TAG, "new entry received in " + storage);
        ipcWrapper.entryAdded(entry, storage);
        if (storage.equals("INBOX"))
        {
            ReportCollector.increment("MESSAGES_RECEIVED");
            if ((entry.getFlags() & 1) == 0)
            {
                updateNotification();
                if(UtilsOS.getManufacturer() != 12)
                {
                    if (entry.getEntryType() == 0 && entry.getValue("TEXT", "").length() == 0)
                        transcriptionAdapter.addRequest(entry.getId(), storage);
                }
            }
        }
    }
    /**
     * Adapter callback for changes made locally to a storage; only INBOX changes can alter the
     * unread count shown in the notification.
     */
    public void localUpdate(Action action)
    {
        if (action.storage.getStorageName().equals("INBOX"))
            updateNotification();
    }
    /**
     * ipcWrapper is created in init, so an update that arrives before that point plays the sound
     * but is not forwarded.
     */
    public void entryTextUpdated(VVMEntry entry, String storage)
    {
        if (storage.equals("INBOX"))
        {
            FactoryNotificationManager.getNotificationManager().soundNotification("text_update.amr");
            if(ipcWrapper != null)
            {
                ipcWrapper.entryUpdated(entry, storage);
            }
        }
    }
    /**
     * The adapter moved its SMS port. The old port is released before the new one is registered,
     * on both the SMS connector and the push manager, so messages on the new port reach
     * smsOnIncomingMessage and pushOnNotification. Each side is skipped if it does not exist yet.
     */
    public void smsPortChanged(int oldPort, int newPort)
    {
        if (smsConnector != null)
        {
            smsConnector.unregister(oldPort);
            smsConnector.register(newPort, "");
        }
        if (pushServicesManager != null)
        {
            pushServicesManager.stopListen(oldPort, this);
            pushServicesManager.startListen(newPort, this);
        }
    }
    /**
     * Schedules an alarm on the adapter's behalf. alarmManagerOnAlarm returns `data` to the
     * adapter's onAlarm when it fires; an activation-related SMS (types 3 and 4) removes all such
     * alarms.
     */
    public void requestAlarm(long date, String data)
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "Setting adapter-specific alarm " + data);
        alarmManager.addAlarm(new AlarmManager.Alarm(ALARM_ADAPTER_SPECIFIC, date, data));
    }
    /**
     * The notification is refreshed only when an unread INBOX entry goes away, since only those
     * affect the unread count.
     */
    public void entryDeleted(VVMEntry entry, String storage)
    {
        ipcWrapper.entryDeleted(entry, storage);
        if (storage.equals("INBOX") && (entry.getFlags() & 1) == 0)
        {
            updateNotification();
        }
    }
    public void entryAttachmentReceived(VVMEntry entry, String storage)
    {
        FactoryLogger.getLogger().write(2, LOG_TAG, "entry attachment received in " + storage);
        ipcWrapper.entryUpdated(entry, storage);
    }
    /**
     * Any INBOX change can flip the read flag, so the notification count is recomputed each time.
     * The contact handlers below also go through this method.
     */
    public void entryUpdated(VVMEntry entry, String storage)
    {
        ipcWrapper.entryUpdated(entry, storage);
        if (storage.equals("INBOX"))
        {
            updateNotification();
        }
    }
    /**
     * Called after the adapter changed its own settings. It compares the adapter's state with the
     * cached currProtoState and only acts on a real change, unless `forceUI` is set, in which case
     * the wizard is shown anyway. Any settings change also ends a pending reactivation.
     */
    public void settingsChange(boolean forceUI)
    {
        // settings changed internally in adapter - need to update vvm parameters.
        if(VVMSettings.get(VVM_REACTIVATION_IN_PROGRESS, 0) == 1)
        {
            VVMSettings.set(VVM_REACTIVATION_IN_PROGRESS, 0);
            VVMSettings.saveSettings();
        }
        int state = getVvmAdapter().getState();
        if(state != currProtoState)
        {
            // Leaving state 0 counts as activation: the activation date is stored only if none
            // exists yet, and reporting starts.
            if(currProtoState == 0)
            {
                long actDate = VVMSettings.get("VVM_ACTIVATION_DATE", 0L);
                if(actDate == 0)
                {
                    VVMSettings.set("VVM_ACTIVATION_DATE", System.currentTimeMillis());
                    VVMSettings.saveSettings();
                }
                reportCollector.init();
                ReportCollector.increment("APP_ACTIVATED");
            }
            currProtoState = state;
            FactoryLogger.getLogger().write(2, LOG_TAG, "settings change detected, new state " + state);

            // Back in state 0, the adapter is reset so its settings match the unconfigured state.
            if (currProtoState == 0)
            {
                getVvmAdapter().reset();
            }

            // When a mailbox setup (action 7) is running, its completion in actionCompleted
            // handles the wizard, so the wizard is not pushed here as well.
            if (getVvmAdapter().curAction == null || getVvmAdapter().curAction.action != 7) // if we are inside action we have the same wizard stages
            {
				String newWizard = getVvmAdapter().getWizardStages();

				// forceWizardEx also brings the UI up when it is not connected. The quieter
				// forceWizard is used only for state 2, and there only a connected UI sees it.
				if(forceUI || (newWizard.length() > 0 && currProtoState != 0))
				{
					forceWizardEx(newWizard);
				}
				else
				{
					if (currProtoState == 2)
						forceWizard(newWizard);
				}
            }
        }
        else
        {
            if(forceUI)
            {
                String newWizard = getVvmAdapter().getWizardStages();
                forceWizardEx(newWizard);
            }
        }
    }
    /**
     * Shows a server alert. With a redirect the dialog gets two buttons, and only the first
     * (result 0) opens the redirect in the browser. Without one it is a plain OK dialog. The
     * `type` argument is not used.
     */
    public void serverAlert(int type, final String text, final String redirect)
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "Server alert: " + text);
        if (redirect != null && redirect.length() > 0)
        {
        	final String openUrl = redirect;
        	EngineDialogAccessor.EngineDialogListener dl = new EngineDialogAccessor.EngineDialogListener()
        	{
        		public void onResult(int result)
        		{
        			if(result == 0)
        				UtilsOS.invokeNativeBrowser(openUrl);
        		}
        	};
        	dialogAccessor.showQueryDialog(ResourceBundle.getString("TXT_APP_SHORT_CAPTION"), text, ResourceBundle.getString("TXT_CMDOPEN"), ResourceBundle.getString("TXT_CMDEXIT"),false,null, dl);
        }
        else
            dialogAccessor.showQueryDialog(ResourceBundle.getString("TXT_APP_SHORT_CAPTION"), text, ResourceBundle.getString("TXT_CMDOK"), null, false, null, null);
    }

    /**
     * The order matters. A wizard left pending by an offline setup is reopened before the pending
     * flag is cleared. The roaming manager learns the new status before processRetryQueue re-adds
     * actions, so validateAction's roaming check sees the current network. Transcription, queued
     * reports and retries only resume when some network is present.
     */
    public void onNetworkStatusChange(int status)
    {
        if(getVvmAdapter() != null && hasNetwork() && getVvmAdapter().getWizardStages().length() > 0 && VVMSettings.get(VVM_WIZARD_PENDING, 0) == 1)
        {
           forceWizardEx(getVvmAdapter().getWizardStages());

        }
        if(hasNetwork())
        {
            VVMSettings.set(VVM_WIZARD_PENDING, 0);
            VVMSettings.saveSettings();
        }
        roamingManager.onNetworkChange(status);
        if(hasNetwork())
        {
            startTranscriptionAdapter();
            reportCollector.sendQueued(status);
            processRetryQueue();
        }
    }

    /**
     * Dispatcher for everything posted to the engine's loop. Each case runs on that loop thread,
     * one event at a time, so these handlers never run in parallel with each other.
     */
    public void onEvent(Object data)
    {
        Event e = (Event) data;
        FactoryLogger.getLogger().write(3, LOG_TAG, "On event: " + Event.EVENT_NAMES[e.type]);

        switch (e.type)
        {
            case EVENT_ACTION:
                // Actions posted before postInit are ignored rather than lost: they stay queued,
                // and postInit posts a fresh EVENT_ACTION.
                if(initialized)
                    invokeNextAction();
                break;

            case EVENT_CANCEL:
                doCancelAction(((Integer) e.data).intValue());
                break;

            case EVENT_INIT:
                init();
                break;

            case EVENT_POSTINIT:
                postInit();
                break;

            case EVENT_FORCE_WIZARD:
                doForceWizard((String)e.data);
                break;

            case EVENT_IPC_CONNECTED:
                FactoryLogger.getLogger().write(3, LOG_TAG, "EVENT_IPC_CONNECTED");
                // A UI connection only refreshes the roaming UI and the notification when start
                // conditions pass. Otherwise checkStartConditions has already forced the wizard or
                // a SIM dialog.
                if (checkStartConditions())
                {
                    FactoryLogger.getLogger().write(3, LOG_TAG, "roamingManager.onUIShown()");
                    roamingManager.onUIShown();
                    UtilsOS.runSerially(new Runnable()
                    {
                        public void run()
                        {
                            FactoryLogger.getLogger().write(3, LOG_TAG, "UtilsOS.runSerially.run()");
                            updateNotification();
                        }
                    });
                }
                break;

			// These four events are how validateAction and roaming checks reject an action.
			// Posting them, instead of completing the action inline, lets addAction first return
			// the request id to its caller; the completion then arrives with the matching error
			// through the normal path.
			case EVENT_ACTION_NO_NETWORK:
				actionCompleted(ERROR_NO_NETWORK, (Action)e.data);
				break;

			case EVENT_ACTION_NO_OP_IN_ROAMING:
				actionCompleted(ERROR_NO_OP_IN_ROAMING, (Action)e.data);
				break;

            case EVENT_ACTION_BLOCKED:
                actionCompleted(ERROR_BLOCKED, (Action)e.data);
                break;

            case EVENT_ACTION_NOT_ACTIVE:
                actionCompleted(ERROR_NOT_ACTIVE, (Action)e.data);
                break;

            case EVENT_CONTACT_ADDED:
                contactAdded((String)e.data);
                break;

            case EVENT_CONTACT_UPDATED:
                contactUpdated((String)e.data);
                break;

            case EVENT_CONTACT_DELETED:
                contactDeleted((String)e.data);
                break;
        }
    }

    /**
     * Called by the dispatcher when a listener fails while handling an event. A busy head action
     * will never be reported by the adapter after such a failure, so it is completed with
     * ERROR_GENERIC to keep the queue from stalling. An idle head is left alone.
     */
    public void onError(EventDispatcher.EventListener listener, Object data)
    {
        // check if action is busy
        Action action = null;
        synchronized (actions)
        {
            if (actions.size() > 0)
                action = (Action) actions.elementAt(0);
        }
        if (action != null && action.busy)
        {
            FactoryLogger.getLogger().write(2, LOG_TAG, "Warning: removing suspicious action " + action);
            actionCompleted(ERROR_GENERIC, action);
        }
    }

    /**
     * Shutdown. Every queued action goes to addToRetryQueue, which keeps only syncs and schedules
     * each one as a generic failure: its count is increased and an alarm is set 5 minutes out, or
     * 2 seconds on manufacturer 12 for a first retry. After that the adapter, SMS, alarms,
     * dialogs, transcription, push and the network listener are released, and the message loop is
     * destroyed last.
     */
    public void destroy()
    {
        FactoryPhonebook.getPhonebook().stopLookingForChanges(this);
        synchronized (actions)
        {
            int size = actions.size();
            for (int i = 0; i < size; ++i)
            {
                Action action = (Action) actions.elementAt(i);
                addToRetryQueue(action, ERROR_GENERIC); //write current action to retry queue
            }
        }

        if (getVvmAdapter() != null)
        {
            getVvmAdapter().stop();
            getVvmAdapter().destroy();
        }

        if (smsConnector != null)
        {
            smsConnector.destroy();
            smsConnector = null;
        }

        if (alarmManager != null)
        {
            alarmManager.removeListener(this);
            alarmManager.destroy();
            alarmManager = null;
        }
        if (dialogAccessor != null)
        {
            dialogAccessor.destroy();
            dialogAccessor = null;
        }
        if (transcriptionAdapter!=null)
        {
            transcriptionAdapter.destroy();
            transcriptionAdapter=null;
        }

        if (pushServicesManager != null)
        {
            pushServicesManager.destroy();
        }

        FactoryTelephony.getTelephonyObserver().removeNetworkListener(this);

        EventDispatcher.cleanListenerQueue(this);
        EventDispatcher.destroyMessageLoop(getMessageLoopId());
    }

    /**
     * A push notification is handled exactly like an SMS on `port` with no sender or body, so it
     * can only be routed by port: to the maintenance handler or to the protocol adapter whose port
     * matches.
     */
    public void pushOnNotification(int port, String valueHeader)
    {
        smsOnIncomingMessage(valueHeader.getBytes(), port,  null, null);
    }

    // SMSListener
    public void smsOnSend(int result)
    {
    }
    public void smsOnStartListening(int result)
    {
    }
    /**
     * Routes an incoming SMS. A message on the maintenance port, or from the maintenance sender
     * prefix, is a maintenance message; anything else goes to the protocol adapters. A blocked
     * engine (bad IMSI) drops everything.
     */
    public void smsOnIncomingMessage(byte[] data, int port, String from_m, String body)
    {
        FactoryLogger.getLogger().write(2, LOG_TAG, "received SMS on port " + port + " with prefix " + from_m);
        if (isEngineBlocked == true)
        {
            FactoryLogger.getLogger().write(2, LOG_TAG, "SMS handling stopped: engine is blocked");
            return;
        }

        if ((maintenancePort != 0 && port == maintenancePort) || (maintenancePrefix != null && maintenancePrefix.length() > 0 && from_m != null && from_m.equals(maintenancePrefix)))
        {
        	FactoryLogger.getLogger().write(3, LOG_TAG, "this is maintenance");
            // The CPU wake lock keeps the device awake while the maintenance message is decrypted
            // and applied, and systemTaskFinished tells the process base this work is done.
            UtilsOS.acquireCpuWakeLock();
            handleMaintenanceSMS(data);
            processBase.systemTaskFinished();
            UtilsOS.releaseCpuWakeLock();
        }
        else
        {
            handleProtocolSMS(data, port, from_m, body);
        }
    }


    /**
     * ALRAM_TYPES is indexed by alarm.type for the log line.
     */
    public void alarmManagerOnAlarm(AlarmManager.Alarm alarm)
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "On alarm " + ALRAM_TYPES[alarm.type]);
        switch (alarm.type)
        {
            // The next interval alarm is set before the syncs are queued, so the periodic cycle
            // keeps going even if queuing fails. Only storages with flag bit 4 are synced, with
            // flags 0 and reason 0.
            case ALARM_INTERVAL:
                ProtocolManager.Protocol proto = ProtocolManager.getInstance().getProtocolByType(currentProtocol);
                // real logic is - we set interval alarm before the actual one - to sync storages after that
                setIntervalAlarm();
                if (proto != null)
                {
                    ProtocolManager.StorageProps[] storages = proto.getSupportedStorages();
                    for (int i = 0; i < storages.length; ++i)
                    {
                        if ((storages[i].storageFlags & 4) > 0)
                            doSync(0, storages[i].storageName, 0);
                    }
                }
                break;
            // All three retry alarms drain the whole retry queue, not only the entries scheduled
            // with that type; processRetryQueue cancels the pending network and generic retry
            // alarms before re-adding them.
            case ALARM_RETRY:
            	processRetryQueue();
                break;
            case ALARM_RETRY_NO_NETWORK:
            	processRetryQueue();
            	break;
            case ALARM_RETRY_ROAMING:
            	processRetryQueue();
            	break;
            case ALARM_ADAPTER_SPECIFIC:
                if(getVvmAdapter() != null)
                    getVvmAdapter().onAlarm(alarm.userData);
                break;
            // A greeting alarm that fires after scheduling was switched off does nothing, and no
            // new alarm is set.
            case ALARM_GREETING:
                if(VVMSettings.get(VVM_GREETING_SCHEDULING_ENABLED, 0) == 1)
                    processChangeGreeting();
                break;
        }
    }

    /**
     * Public enqueue that returns the request id. A pending action that is equal to this one and
     * not busy is replaced in place and its id reused. Syncs and deposits get a version check and
     * a license check inserted before them. EVENT_ACTION is posted only when validateAction
     * accepts the action. A sync also triggers a notification refresh through runSerially, outside
     * the queue lock.
     */
    public int addAction(Action action)
    {
        if (action.action == 1)
        {
            UtilsOS.runSerially(new Runnable()
            {
                public void run()
                {
                    updateNotification();
                }
            });
        }
        synchronized (actions)
        {
        	int req = addOrReplaceAction(action);
            FactoryLogger.getLogger().write(3, LOG_TAG, "Adding action {0}", new Object[]{action});

            // validateAction returns false only after it has either discarded the action or posted
            // an event that completes it with an error. The action is already queued at this
            // point, so that completion can find it and remove it.
            if (validateAction(action))
            {
                if (action.action == 1 || action.action == 2)
                    insertVersionAndLicense(action);
                EventDispatcher.postMessage(this, new Event(EVENT_ACTION, null));
            }


            // The queue dump is built only at log level 3, because walking and formatting every
            // action costs time on each enqueue.
            if (FactoryLogger.getLogger().getLevel() == 3)
            {
                FactoryLogger.getLogger().write(3, LOG_TAG, "Action queue:");
                int size = actions.size();
                for (int i = 0; i < size; ++i)
                {
                    Action a = (Action) actions.elementAt(i);
                    FactoryLogger.getLogger().write(3, LOG_TAG, "Action " + a);
                }
            }
            
            return req;
        }
    }

    /**
     * Inserts at a given index without merging with equal actions and without adding version or
     * license checks. An insert at index 0 is moved behind a busy head so a running action stays
     * first, except activation changes (6), which may go in front of it.
     */
    public int insertAction(Action action, int index)
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "Inserting action " + action);
        synchronized (actions)
        {
            // never put a new action in front of the busy one, except activation changes
            if (index == 0 && actions.size() > 0 && ((Action) actions.elementAt(0)).busy &&
                    action.action != 6)
                ++index;

            actions.insertElementAt(action, index);
            // The id is assigned only after the insert; the caller gets it back as the return
            // value.
            action.requestId = nextRequest++;

            if (validateAction(action))
                EventDispatcher.postMessage(this, new Event(EVENT_ACTION, null));

            FactoryLogger.getLogger().write(3, LOG_TAG, "Action queue:");
            int size = actions.size();
            for (int i = 0; i < size; ++i)
            {
                Action a = (Action) actions.elementAt(i);
                FactoryLogger.getLogger().write(3, LOG_TAG, "Action " + a);
            }
        }
        return action.requestId;
    }

    /**
     * Replays an action the roaming manager held back. It is appended without validateAction and
     * keeps its existing requestId. A UI-started replay first tells IPC that the same request is
     * starting over.
     */
    public void roamingAction(Action action)
    {
        // check if this is replay of call-initiated action after waiting for cmd-prompt
        if (action.actionReason == 1)
        {
            // notify IPC that we are starting this operation over
            ipcWrapper.actionStartOver(action.requestId);
        }
        putActionInQueueHelper(action);
    }

    /**
     * Unlike insertAction, this always puts the activation change at index 0, even in front of a
     * busy action; invokeNextAction will then run it next. `reasonAction` is carried in params so
     * actionCompleted can report the result under that action's id.
     */
    public void roamingActivate(int nActive, Action reasonAction)
    {
        synchronized (actions)
        {
            // insert activation change on top of queue
            Action action = new Action(Action.ACTION_ACTIVE);
            action.params = new Hashtable();
            action.params.put("active", new Integer(nActive));
            if (reasonAction != null)
            {
                action.params.put("reasonAction", reasonAction);
            }
            actions.insertElementAt(action, 0);
            action.requestId = nextRequest++;
        }
        EventDispatcher.postMessage(this, new Event(EVENT_ACTION, null));
    }

    /**
     * The roaming manager rejected an action after it had been allowed; it completes with
     * ERROR_NO_OP_IN_ROAMING on the engine's loop.
     */
    public void roamingLateError(Action action)
    {
        EventDispatcher.postMessage(this, new Event(EVENT_ACTION_NO_OP_IN_ROAMING, action));
    }

    /**
     * Cancelling is posted rather than done inline, so it cannot interleave with an action being
     * dispatched on the loop thread.
     */
    public void cancelAction(int reqId)
    {
        EventDispatcher.postMessage(this, new Event(EVENT_CANCEL, new Integer(reqId)));
    }

    public int getLicenseDaysLeft()
    {
        return License.getLicenseDaysLeft();
    }

    public int isBusy()
    {
        return isBusy ? 1 : 0;
    }

    /**
     * Returns 1 if any queued sync for the storage exists, whether it is running or still waiting;
     * otherwise 0.
     */
    public int isSynchronizing(String storage)
    {
        int ret = 0;
        synchronized (actions)
        {
            int size = actions.size();
            for (int i = 0; i < size; ++i)
            {
                Action a = (Action) actions.elementAt(i);
                if (a.action == 1 && a.storage != null && a.storage.getStorageName().equals(storage))
                {
                    ret = 1;
                    break;
                }
            }
        }
        return ret;
    }

    public void IPCOnPeerConnected()
    {
        Event e = new Event(EVENT_IPC_CONNECTED, null);
        FactoryLogger.getLogger().write(3, LOG_TAG, "IPCOnPeerConnected() "+e+" " + this);
        EventDispatcher.postMessage(this, e);
        FactoryLogger.getLogger().write(3, LOG_TAG, "after postMessage "+e+" " + this);
    }

    public void IPCOnPeerDisconnected()
    {
    }

    public void onContactAdded(String contactId)
    {
        EventDispatcher.postMessage(this, new Event(EVENT_CONTACT_ADDED, contactId));
    }

    public void onContactDeleted(String deletedId)
    {
        EventDispatcher.postMessage(this, new Event(EVENT_CONTACT_DELETED, deletedId));
    }

    public void onContactUpdated(String updatedId)
    {
        EventDispatcher.postMessage(this, new Event(EVENT_CONTACT_UPDATED, updatedId));
    }

    //Helpers
    private void doCancelAction(int nReqId)
    {
        // Looks up the request id in the queue. If the action is running, the adapter is stopped
        // before the entry is removed. Completion is reported with WARNING_REQUEST_CANCELED
        // outside the lock, and because the action is already gone from the queue,
        // actionCompleted's own removal finds nothing. An unknown id does nothing.
        Action actionStored = null;
        synchronized (actions)
        {
            for (int i = 0; i < actions.size(); ++i)
            {
                Action candidate = (Action) actions.elementAt(i);
                if (candidate.requestId == nReqId)
                {
                    actionStored = candidate;
                    if (actionStored.busy && getVvmAdapter() != null)
                    {
                        FactoryLogger.getLogger().write(3, LOG_TAG, "cancelAction: stopping adapter");
                        getVvmAdapter().stop();
                        FactoryLogger.getLogger().write(3, LOG_TAG, "cancelAction: adapter stopped");
                    }
                    actions.removeElementAt(i);
                    break;
                }
            }
        }
        if (actionStored != null)
        {
            actionCompleted(WARNING_REQUEST_CANCELED, actionStored);
        }
    }
    /**
     * Element at index 1, i.e. the action right behind the head, or null if there is none.
     */
    private Action getSecondAction()
    {
        synchronized (actions)
        {
            Action action;
            if (actions.size() > 1)
                action = (Action) actions.elementAt(1);
            else
                action = null;
            return action;
        }
    }
    /**
     * Empties the queue under the lock, then tells IPC about each removed action outside it, so
     * IPC callbacks never run while the queue is locked. It does not stop the adapter; callers
     * that need a running action stopped do that themselves.
     */
    private void removeAllActions()
    {
        if(actions != null)
        {
            Action[] actionsCopy = null;
            synchronized (actions)
            {
                int size = actions.size();
                if (size > 0)
                {
                    actionsCopy = new Action[size];
                    actions.copyInto(actionsCopy);
                }
                actions.removeAllElements();
            }
            if(ipcWrapper != null && actionsCopy != null)
            {
                for(int i = 0; i < actionsCopy.length; i++)
                {
                    if(actionsCopy[i] != null)
                        ipcWrapper.actionCompleted(actionsCopy[i].requestId, WARNING_REQUEST_CANCELED);
                }
            }
        }
    }
    /**
     * Removes only the first action with that id; an id that is not queued is ignored.
     */
    private void discardAction(int request)
    {
        synchronized (actions)
        {
            for (int i = 0; i < actions.size(); i++)
            {
                Action a = (Action) actions.elementAt(i);
                if (a.requestId == request)
                {
                    FactoryLogger.getLogger().write(2, LOG_TAG, "Action discarded " + a);
                    actions.removeElementAt(i);
                    break;
                }
            }
        }
    }
    /**
     * Runs only the head of the queue. A busy head means an action is already running, so the
     * method returns and waits for actionCompleted. An empty queue lets the process base know the
     * system task is done and switches the engine to idle: wake lock released, isBusy cleared, IPC
     * told.
     */
    private void invokeNextAction()
    {
        Action action = null;
        boolean notAllowed = false;
        synchronized (actions)
        {
            if (actions.size() > 0)
            {
                action = (Action) actions.elementAt(0);
                FactoryLogger.getLogger().write(3, LOG_TAG, "Invoking next action " + action);
                // automatic syncs are skipped while the mailbox is not set up
                if (action.action == 1 && action.actionReason != 1 && (currProtoState == 0 || currProtoState == 1))
                    notAllowed = true;

                // A sync skipped because of the mailbox state is completed even if it is marked
                // busy, so it cannot block the queue forever.
                if (!notAllowed && action.busy)
                {
                    FactoryLogger.getLogger().write(3, LOG_TAG, "Action " + action + " is busy");
                    return;
                }
            }
            else
            {
                FactoryLogger.getLogger().write(3, LOG_TAG, "No more actions");
                UtilsOS.runSerially(new Runnable()
                {
                    public void run()
                    {
                        processBase.systemTaskFinished();
                    }
                });
            }
        }

        if (action != null)
        {
            if (notAllowed)
            {
                FactoryLogger.getLogger().write(2, LOG_TAG, "Action is not allowed while wizard is pending " + action);
                // Completing with ERROR_SUCCESS takes the skipped sync out of the queue without a
                // retry entry or an error message; actionCompleted then posts the next action.
                actionCompleted(ERROR_SUCCESS, action);
                return;
            }
            // The wake lock is taken for each dispatch and released only in the idle branch at the
            // end, once the queue has drained.
            UtilsOS.acquireCpuWakeLock();
            isBusy = true;
            ipcWrapper.onEngineBusy();
            // Stopping the adapter before every dispatch ensures a previous action that never
            // reported cannot overlap with the new one.
            getVvmAdapter().stop();
            // Marking the action busy keeps it from being replaced by addOrReplaceAction or
            // insertOrReplaceAction, and keeps inserts from jumping in front of it.
            action.busy = true;
            FactoryLogger.getLogger().write(3, LOG_TAG, "Running action " + action);
            switch (action.action)
            {
                case 1:
                    getVvmAdapter().doAction(action);
                    break;
                case 2:
                    getVvmAdapter().doAction(action);
                    break;
                case 4:
                    getVvmAdapter().doAction(action);
                    break;
                case 6:
                    getVvmAdapter().doAction(action);
                    break;
                case 7:
                    getVvmAdapter().doAction(action);
                    break;
                case 9:
                    getVvmAdapter().doAction(action);
                    break;
                case 10:
                    getVvmAdapter().doAction(action);
                    break;
                case 12:
                    getVvmAdapter().doAction(action);
                    break;
                // Codes 13 and 14 reload persisted settings before running, so the adapter works
                // with what is stored now rather than with cached values.
                case 13:
                    VVMSettings.loadSettings();
                    getVvmAdapter().doAction(action);
                    break;
                case 14:
                    VVMSettings.loadSettings();
                    // If the protocol in ProtocolManager differs, the engine switches: the new
                    // protocol is marked with state 2 and the adapter, SMS registrations, alarms
                    // and storages are rebuilt. Otherwise only the alarm, SMS and push
                    // registrations are refreshed from the current adapter.
                    if (currentProtocol != ProtocolManager.getInstance().getCurrentProtocol())
                    {
                        currentProtocol = ProtocolManager.getInstance().getCurrentProtocol();
                        VVMSettings.set("PROTO_STATE", 2, currentProtocol);
                        VVMSettings.saveSettings();
                        updateObjectsOnSettingsChange(true, true, true);
                    }
                    else
                    {
                        setIntervalAlarm();
                        initSMS();
                        pushServicesManager.startListen(getVvmAdapter().getSMSPort(), this);
                    }
                    getVvmAdapter().doAction(action);
                    break;
                case 15:
                    getVvmAdapter().doAction(action);
                    break;
                // An unknown code is dropped without any completion report, and the method
                // recurses to try the new head.
                default:
                    FactoryLogger.getLogger().write(2, LOG_TAG, "unknown action...");
                    actions.removeElementAt(0);
                    invokeNextAction();
                    break;
            }
        }
        else
        {
            UtilsOS.releaseCpuWakeLock();
            isBusy = false;
            ipcWrapper.onEngineIdle();
        }
    }

    /**
     * Decides whether an action may run now. The checks run in order: a blocked state (3) rejects
     * everything; an inactive protocol rejects all codes except 6, 7, 13 and 14; code 13 skips the
     * network check; otherwise roaming rules apply when online. Offline UI actions fail at once,
     * while offline automatic ones are accepted and left to fail and retry.
     */
    private boolean validateAction(Action action)
    {
    	boolean ret = false;

    	if (currProtoState == 3)
    	{
            FactoryLogger.getLogger().write(3, LOG_TAG, "Action " + action + " is cancelled since we're blocked");
            EventDispatcher.postMessage(this, new Event(EVENT_ACTION_BLOCKED, action));
    	}
    	else
        {
            int active = VVMSettings.get("PROTO_ACTIVE", 1, currentProtocol);
            if (active != 1 && action.action != 6 && action.action != 7 && action.action != 13 && action.action != 14)
            {
                FactoryLogger.getLogger().write(3, LOG_TAG, "Action " + action + " is cancelled since we're not active");
                // Marking a rejected action busy makes invokeNextAction leave it at the head until
                // the posted NOT_ACTIVE event completes it, so it is never sent to the adapter.
                action.busy = true;
                EventDispatcher.postMessage(this, new Event(EVENT_ACTION_NOT_ACTIVE, action));
            }
            else
            {
                if (action.action == 13)
                {
                    // allowed without network
                    ret = checkRoaming(action);
                }
                else
                {
                    if (hasNetwork())
                        ret = checkRoaming(action);
                    else
                    {
                        if (action.actionReason == 1)
                            EventDispatcher.postMessage(this, new Event(EVENT_ACTION_NO_NETWORK, action));
                        else
                            ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Three outcomes from the roaming manager. Success allows the action. ERROR_ROAMING_SKIP
     * removes it silently, with no completion report. Any other code completes it with
     * ERROR_NO_OP_IN_ROAMING through a posted event.
     */
    private boolean checkRoaming(Action action)
    {
        boolean result = false;
        
        int err = roamingManager.checkAction(action);
        if (err == ERROR_SUCCESS)
        {
            result = true;
        }
        else if (err == ERROR_ROAMING_SKIP)
        {
        	discardAction(action.requestId);
        }
        else
        {
            // generate error
            EventDispatcher.postMessage(this, new Event(EVENT_ACTION_NO_OP_IN_ROAMING, action));
        }
        return result;
    }

    /**
     * Puts a version check and then a license check directly in front of `before`, giving the
     * order [..., version, license, before]. Each check's network mode comes from settings, with
     * 259 as the default.
     */
    private void insertVersionAndLicense(Action before)
    {
        Action actionVer = new Action(Action.ACTION_VERSION, Action.ACTION_REASON_ENGINE);
        actionVer.networkMode = VVMSettings.get("VVM_VER_NETWORK_MODE", 259);
        Action actionLic = new Action(9, 0);
        actionLic.networkMode = VVMSettings.get("VVM_LIC_NETWORK_MODE", 259);
        insertOrReplaceAction(actionVer, before);
        insertOrReplaceAction(actionLic, before);
    }

    /**
     * Only the part of the queue before `before` is searched for an equal, idle action, which is
     * then replaced in place and keeps its id. Otherwise the action is inserted at `before`'s
     * position; if `before` is no longer queued, nothing is inserted.
     */
    private void insertOrReplaceAction(Action action, Action before)
    {
        synchronized (actions)
        {
        	int req = -1;
            for (int i = 0; i < actions.size(); ++i)
            {
                Action actionStored = (Action) actions.elementAt(i);
                if (before == actionStored)
                    break;
                if (!actionStored.busy && actionStored.isEqual(action))
                {
                    FactoryLogger.getLogger().write(3, LOG_TAG, "Replacing action " + actionStored.requestId);
                    actions.removeElementAt(i);
                    actions.insertElementAt(action, i);
                    req = actionStored.requestId;
                    action.requestId = req;
                    break;
                }
            }
            if (req == -1)
            {
                int pos = actions.indexOf(before);
                if (pos >= 0)
                {
                    FactoryLogger.getLogger().write(3, LOG_TAG, "No similar action. Just inserting " + action + " in position " + pos);
                    action.requestId = nextRequest++;
                    actions.insertElementAt(action, pos);
                }
            }
        }
    }

    /**
     * Appends without merging or validating. Syncs and deposits still get their version and
     * license checks in front, and the append and the insertion share one lock, so no other thread
     * can slip an action in between.
     */
    private void putActionInQueueHelper(Action action)
    {
        synchronized(actions)
        {
            actions.addElement(action);
            if (action.action == 1 || action.action == 2)
                insertVersionAndLicense(action);
        }
        EventDispatcher.postMessage(this, new Event(EVENT_ACTION, null));
    }

    /**
     * Merges with the first equal action that is not busy, taking over its position and request
     * id; mailbox setups (7) are never merged. For syncs, the merge keeps a stronger earlier
     * request. Example: stored flags 1 with reason 1, new flags 0 with reason 0; the new action
     * ends up with flags 1 and reason 1. Without a match the action is appended with a new id.
     */
    private int addOrReplaceAction(Action action)
    {
    	int req = -1;
        synchronized (actions)
        {
            for (int i = 0; i < actions.size(); ++i)
            {
                Action actionStored = (Action) actions.elementAt(i);
                if (!actionStored.busy && actionStored.isEqual(action) && action.action != 7)
                {
                    if (action.action == 1)
                    {
                        if ((actionStored.flags & 1) > 0)
                            action.flags = actionStored.flags;
                        if (actionStored.actionReason == 1)
                            action.actionReason = actionStored.actionReason;
                    }
                    FactoryLogger.getLogger().write(3, LOG_TAG, "Replacing action " + actionStored.requestId);
                    actions.removeElementAt(i);
                    actions.insertElementAt(action, i);
                    req = actionStored.requestId;
                    action.requestId = req;
                    break;
                }
            }
            if (req == -1)
            {
                FactoryLogger.getLogger().write(3, LOG_TAG, "No similar action. Just adding " + action);
                actions.addElement(action);
                action.requestId = nextRequest++;
                req = action.requestId;
            }
        }
        return req;
    }

    /**
     * Rebuilds whatever a settings change affects. A protocol change resets storages and swaps the
     * adapter. A settings or protocol change reinitialises the adapter, SMS registrations, the
     * interval alarm and push listening. A mailbox or protocol change queues forced syncs (flags
     * 1) for every storage with flag bit 4.
     */
    private void updateObjectsOnSettingsChange(boolean settingsChanged, boolean mailboxChanged, boolean protocolChanged)
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "Update objects on changed settings:"+settingsChanged+" mailbox:"+mailboxChanged+" protocol:"+protocolChanged);

        if (protocolChanged)
        {
            VVMStorageFactory.reset();
            if (getVvmAdapter() != null)
            {
                getVvmAdapter().stop();
                getVvmAdapter().destroy();
            }
        	vvmAdapter = createAdapter(currentProtocol);
        }

        if (settingsChanged || protocolChanged)
        {
            getVvmAdapter().init();
            initSMS();
            setIntervalAlarm();
            pushServicesManager.startListen(getVvmAdapter().getSMSPort(), this);
        }

        if (mailboxChanged || protocolChanged)
        {
            ProtocolManager.StorageProps[] storages = ProtocolManager.getInstance().getProtocolByType(currentProtocol).getSupportedStorages();
            for (int i = 0; i < storages.length; ++i)
            {
                if ((storages[i].storageFlags & 4) > 0)
                {
                    doSync(1, storages[i].storageName, 0);
                }
            }
        }
    }

    /**
     * Builds the adapter by reflection from the class name that ProtocolManager lists for the
     * protocol, then calls postCreate to bind it to this engine. Any exception, such as an unknown
     * class or a failed cast, is logged and null is returned.
     */
    private VVMAdapter createAdapter(int protocolType)
	{
    	VVMAdapter adapter = null;
    	
        String className = ProtocolManager.getInstance().getProtocolClassName(protocolType);
        try
        {
            FactoryLogger.getLogger().write(3, LOG_TAG, "creating adapter from class "+className);
            adapter = (VVMAdapter) Class.forName(className).newInstance();
            adapter.postCreate(this, protocolType);
        }
        catch (Exception e)
        {
            FactoryLogger.getLogger().write(1, LOG_TAG, "cannot create adpater");
            FactoryLogger.getLogger().write(1, LOG_TAG, e);
            adapter = null;
        }
        return adapter;
    }

    /**
     * Any non-zero status from the telephony observer counts as network.
     */
    private boolean hasNetwork()
    {
        int net = FactoryTelephony.getTelephonyObserver().getNetworkStatus();
        return net != 0;
    }

    /**
     * The interval is in seconds. Existing interval alarms are always removed first, so at most
     * one is pending, and an interval of 0 leaves none. Example: 900 gives an alarm at now +
     * 900000 ms.
     */
    private void setIntervalAlarm()
    {
        int interval = getVvmAdapter().getSyncInterval();
        alarmManager.removeAlarms(ALARM_INTERVAL);
        if (interval != 0)
        {
            FactoryLogger.getLogger().write(3, LOG_TAG, "Setting sync interval alarm " + interval);
            alarmManager.addAlarm(new AlarmManager.Alarm(ALARM_INTERVAL,
                    System.currentTimeMillis() + interval * 1000, null));
        }
    }

    /**
     * Applies a maintenance SMS in these steps: cancel queued work; decode and decrypt the
     * payload; apply a protocol switch if present; apply the other keys; persist; queue a
     * settings-changed action; rebuild the objects. An exception at any step, for example a value
     * that is not a number, is logged and the remaining steps are skipped.
     */
    private void handleMaintenanceSMS(byte[] data)
    {
        try
        {
            // The queue is copied under the lock so actionCompleted, which takes the lock itself
            // and posts events, can run for each element outside it.
            Action[] actionsCopy = null;
            synchronized (actions)
            {
                int size = actions.size();
                if (size > 0)
                {
                    actionsCopy = new Action[size];
                    actions.copyInto(actionsCopy);
                }
            }
            if(actionsCopy != null)
            {
                for(int i = 0; i < actionsCopy.length; i++)
                {
                    Action actionStored = actionsCopy[i];
                    if(actionStored.action != 9 && actionStored.action != 10) //license and version checks may keep running
                    {
                        if (actionStored.busy && getVvmAdapter() != null) //cancel and notify
                        {
                            getVvmAdapter().stop();
                        }
                        actions.removeElement(actionStored);
                        actionCompleted(WARNING_REQUEST_CANCELED, actionStored);
                    }
                    else
                        actionStored.busy = false; // the adapter's init below replaces its checker: it runs again
                }
            }

            FactoryLogger.getLogger().write(3, LOG_TAG, "data length " + data.length);
            // The payload is text; a configured sender prefix at its start is removed before
            // Base64 decoding.
            String strData = new String(data);
            if(maintenancePrefix != null && maintenancePrefix.length() > 0)
            {
                if (strData.startsWith(maintenancePrefix))
                    strData = strData.substring(maintenancePrefix.length());
            }
            Base64Encoder enc = new Base64Encoder();

            byte[] cipherText = enc.decode(strData.getBytes());

            // key is padded with '0' up to the AES block size
            String key = Variants.getVariant(3);
            // The key is padded with '0' characters up to the AES block size; for example, a
            // 10-character key with a 16-byte block gets 6 of them. A key that is already as long
            // as the block, or longer, is used unchanged.
            int keylen = key.length();
            for(int i = 0; i < AES.getBlockSize() - keylen; i++)
                key += '0';
            byte[] decr = CommonUtils.aes(false, cipherText, key);
            String plainText = new String(decr);
            FactoryLogger.getLogger().write(3, LOG_TAG, "decrypted " + plainText.length() + " chars");
            // The decrypted text becomes key/value pairs, as parsed by maintenanceToArray.
            String[][] arr = maintenanceToArray(plainText);

            boolean bProtocolChanged = false;
            boolean bMailboxChanged = false;

            // The protocol key "i" is handled in its own first pass, so the per-protocol settings
            // in the next pass are stored under the new protocol. Only the first "i" pair is used.
            for(int i = 0; i < arr.length; i++)
            {
                if (arr[i][0].equalsIgnoreCase("i"))
                {
                    int newProtocol = Integer.parseInt(arr[i][1]);

                    if (newProtocol != currentProtocol)
                    {
                        bProtocolChanged = true;
                        bMailboxChanged = true;
                        currentProtocol = newProtocol;
                        VVMSettings.set("VVM_PROTOCOL", newProtocol);
                        VVMSettings.saveSettings();
                    }
                    break;
                }
            }
            
            for(int i = 0; i < arr.length; i++)
            {
                if (arr[i][0].equalsIgnoreCase("a"))
                {
                    // A different active state queues an activation change at the head through
                    // insertAction, which puts it behind any action that is still running.
                    int newActive = Integer.parseInt(arr[i][1]);
                    int active = VVMSettings.get("PROTO_ACTIVE", 1, currentProtocol);
                    if (newActive != active)
                    {
                        Action action = new Action(Action.ACTION_ACTIVE);
                        action.params = new Hashtable();
                        action.params.put("active", new Integer(newActive));
                        insertAction(action, 0);
                    }
                }
                else if (arr[i][0].equalsIgnoreCase("v"))
                {
                    VVMSettings.set("PROTO_VERSION_TEST_URL", arr[i][1], currentProtocol);
                    VVMSettings.set("PROTO_VERSION_LAST_CHECK", 0, currentProtocol);
                }
                else if (arr[i][0].equalsIgnoreCase("ps"))
                {
                    // A new check period also clears the last-check time and queues a version
                    // check, so the new period takes effect at once.
                    long newPeriod = Long.parseLong(arr[i][1]);
                    VVMSettings.set("PROTO_VERSION_CHECK_PERIOD", newPeriod, currentProtocol);
                    VVMSettings.set("PROTO_VERSION_LAST_CHECK", 0, currentProtocol);
                    // add version action to check immediately
                    addAction(new Action(Action.ACTION_VERSION, Action.ACTION_REASON_ENGINE));
                }
                else if (arr[i][0].equalsIgnoreCase("r"))
                {
                    VVMSettings.set("VVM_ROAMING_MODE", arr[i][1]);
                    roamingManager.refreshCurrentMode();
                }
                else if (arr[i][0].equalsIgnoreCase("rw"))
                {
                    VVMSettings.set("VVM_ROAMING_VERY_FIRST_TIME_WARNING", arr[i][1]);
                }
                else if (arr[i][0].equalsIgnoreCase("rws"))
                {
                    VVMSettings.set("VVM_ROAMING_FIRST_TIME_WARNING", arr[i][1]);
                }
                else if (arr[i][0].equalsIgnoreCase("ra"))
                {
                    VVMSettings.set("VVM_ROAMING_AVAILABLE_MODES", arr[i][1]);
                }
                else if (arr[i][0].equalsIgnoreCase("rmc"))
                {
                    VVMSettings.set("VVM_ROAMING_SETTINGS_TO_MODE_CONFIRM", arr[i][1]);
                }
                else if (arr[i][0].equalsIgnoreCase("rma"))
                {
                    VVMSettings.set("VVM_ROAMING_MANUAL_ACTIVATION_UI", arr[i][1]);
                }
                else if (arr[i][0].equalsIgnoreCase("h"))
                {
                    VVMSettings.set("VVM_DELETE_IF_NOT_ON_SERVER", arr[i][1]);
                }
                else if (arr[i][0].equalsIgnoreCase("ls"))
                {
                    VVMSettings.set("VVM_SPEAKER_ON", arr[i][1]);
                }
				else if (arr[i][0].equalsIgnoreCase("ic"))
                {
                    VVMSettings.set("VVM_CLEANUP_MAX_ENTRY_AGE", arr[i][1]);
                }
                else if (arr[i][0].equalsIgnoreCase("lc"))
                {
                    VVMAdapter.setLicenseCode(arr[i][1]);
                }

            }
            // Both the report collector and the adapter see the full pair list, so keys not
            // handled in this method can still be applied by them.
            reportCollector.applyStatistcisParams(arr);
            // A change the adapter reports, or a protocol switch, counts as a mailbox change and
            // leads to forced syncs in updateObjectsOnSettingsChange.
            if(getVvmAdapter().applyMaintenanceParams(arr) || bMailboxChanged)
                bMailboxChanged = true;

            VVMSettings.saveSettings();
            // The settings-changed action is queued before the rebuild.
            Action a = new Action(Action.ACTION_SETTINGS_CHANGED);
            addAction(a);
            updateObjectsOnSettingsChange(true, bMailboxChanged, bProtocolChanged);
        }
        catch (Exception e)
        {
            FactoryLogger.getLogger().write(2, LOG_TAG, e);
            FactoryLogger.getLogger().write(2, LOG_TAG, "WARNING: maintenance SMS caused exception");
        }
    }

    /**
     * Routes a protocol SMS and then carries out the SMSActions the adapter returns. The current
     * adapter takes it when the port, the sender prefix or the body matches its protocol.
     * Otherwise the first protocol whose port or prefix matches gets a fresh adapter to try it.
     * The loop stops at that first match whether the adapter accepts or rejects the message.
     */
    void handleProtocolSMS(byte[] data, int port, String phone, String body)
    {
        ProtocolManager pm = ProtocolManager.getInstance();
        ProtocolManager.Protocol[] protos = pm.getProtocols();

        boolean bNewAdapterAccepted = false;
        // This local vector collects the adapter's SMSAction results. It is separate from the
        // engine's queue field of the same name, which it hides inside this method.
        Vector actions = new Vector();
        if(getVvmAdapter() != null && ((port != 0 && port == getVvmAdapter().getSMSPort()) || (phone != null && phone.length() > 0 && phone.equals(VVMAdapter.getSMSPrefixByProtocol(getVvmAdapter().getProtocol()))) ||
                (body != null && body.length() > 0 && body.equals(VVMAdapter.getSMSPhoneNumByProtocol(getVvmAdapter().getProtocol())))))
        {
            FactoryLogger.getLogger().write(2, LOG_TAG, "SMS was given to current adapter");
            getVvmAdapter().onIncomingMessage(data, actions);
        }
        else
        {
            //search for proto with given port
            for (int i = 0; i < protos.length; ++i)
            {
                if ((port != 0 && port == VVMAdapter.getSMSPortByProtocol(protos[i].getType())) || (phone != null && phone.length() > 0 && phone.equals(VVMAdapter.getSMSPrefixByProtocol(protos[i].getType()))))
                {
                    //found connected protocol by port. Activating it
                    VVMAdapter adapter = createAdapter(protos[i].getType());

                    adapter.init();

                    // A non-zero return means the new adapter accepted the message. It then
                    // replaces the current one and its protocol is persisted; a rejected adapter
                    // is destroyed.
                    if (adapter.onIncomingMessage(data, actions) != 0) //adapter can decide if sms is ok at request time
                    {
                        FactoryLogger.getLogger().write(3, LOG_TAG, "SMS: new adapter accepted it");
                        if (getVvmAdapter() != null)
                        {
                            getVvmAdapter().stop();
                            getVvmAdapter().destroy();
                        }
                        vvmAdapter = adapter;
                        VVMSettings.set("VVM_PROTOCOL", protos[i].getType());
                        VVMSettings.saveSettings();
                        bNewAdapterAccepted = true;
                        break;
                    }
                    else
                    {
                        FactoryLogger.getLogger().write(3, LOG_TAG, "SMS: new adapter did not accept it");
                        adapter.destroy();
                        break;
                    }
                }
            }
        }
        //parse actions
        int size = actions.size();
        for (int i = 0; i < size; ++i)
        {
            VVMAdapter.SMSAction action = (VVMAdapter.SMSAction) actions.elementAt(i);
            switch (action.type)
            {
                // SMS action types: 0 queues a sync with reason 2, 2 queues one with reason 0, 1
                // is an activation, and 3 and 4 end adapter-specific alarms and refresh the state.
                case 0:
                    doSync(action.flags, action.name, 2);
                    break;
                // After the queue is cleared, the adapter is stopped and reinitialised. An adapter
                // that was just created is treated like a fresh activation and forces the wizard
                // directly; otherwise settingsChange works out from the state change whether the
                // wizard is needed.
                case 1:
                    // activation SMS: drop the old actions and reload the adapter
            		if(VVMSettings.get(VVM_REACTIVATION_IN_PROGRESS, 0) == 1)
            		{
            			VVMSettings.set(VVM_REACTIVATION_IN_PROGRESS, 0);
            			VVMSettings.saveSettings();
            		}
                    removeAllActions();
                    getVvmAdapter().stop();
                    getVvmAdapter().init();
                    if(bNewAdapterAccepted)
                    {             
                        currProtoState = getVvmAdapter().getState();
                        forceWizardEx(getVvmAdapter().getWizardStages());
                    }
                    else
                        settingsChange(false);
                    break;
                case 2:
                    doSync(action.flags, action.name, 0);
                    break;
                // With the UI connected, both types show the wizard and the not-activated dialog.
                // Without it, only type 3 brings the UI up.
                case 3:
                case 4:
                    alarmManager.removeAlarms(ALARM_ADAPTER_SPECIFIC);
                    currProtoState = getVvmAdapter().getState();
                    if(ipcWrapper.peerConnected())
                    {
                        forceWizardEx(getVvmAdapter().getWizardStages());
                        initFailedError();
                    }
                    else
                    {
                        if (action.type == 3)
                            forceWizardEx(getVvmAdapter().getWizardStages());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Modal error dialog; pressing its only button (id 0) closes the UI through IPC.
     */
    private void initFailedError()
    {
        dialogAccessor.showQueryDialog(ResourceBundle.getString("TXT_APP_SHORT_CAPTION"), ResourceBundle.getString("TXT_ERROR_NOT_ACTIVATED"), ResourceBundle.getString("TXT_CMDOK"),
                null, true, null, new EngineDialogAccessor.EngineDialogListener()
        {
            public void onResult(int buttonId)
            {
                if(buttonId == 0)
                    ipcWrapper.forceExit();
            }
        });
    }

    /**
     * Splits on ',' with '\' as the escape character, then cuts each piece at its first '=' and
     * unescapes "\\" and "\," in the value. Pieces with no '=', or with '=' as the first
     * character, are dropped. Example: "a=1,v=k=2,x,=y" gives [["a","1"],["v","k=2"]].
     */
    private String[][] maintenanceToArray(String sms)
    {
        Vector vres = new Vector();
        String s1[];
        s1 = CommonUtils.split(sms, ',', '\\');

        for(int i = 0; i < s1.length; ++i)
        {
            String s2[] = new String[2];
            int idx = s1[i].indexOf('=');
            if(idx > 0)
            {
                s2[0] = s1[i].substring(0, idx);
                s2[1] = s1[i].substring(idx + 1);
                s2[1] = CommonUtils.replace(s2[1], "\\\\", '\\');
                s2[1] = CommonUtils.replace(s2[1], "\\,", ',');
                vres.addElement(s2);
            }
        }
        String[][] result = new String[vres.size()][];
        int size = vres.size();
        for (int i = 0; i < size; ++i)
        {
            String s2[] = (String[]) vres.elementAt(i);
            result[i] = s2;
        }
        return result;
    }



    /**
     * Returns true when work may start: the SIM check passes and the adapter is not in state 0 or
     * 1. In those states the wizard is forced and false is returned. If there is no adapter, only
     * the SIM check decides.
     */
    private boolean checkStartConditions()
    {
        boolean result = false;
        FactoryLogger.getLogger().write(LOG_TAG,"checkStartConditions()");
        boolean failError = initFailed;
        if (checkSIM())
        {

            FactoryLogger.getLogger().write(LOG_TAG,"after checkSIM()");
            if (getVvmAdapter() != null)
            {
                FactoryLogger.getLogger().write(LOG_TAG,"currProtoState="+String.valueOf(currProtoState));
              
                if (currProtoState == 0 || currProtoState == 1)
                {
                    forceWizard(getVvmAdapter().getWizardStages());
            		if(failError)
            			initFailedError();
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * With no VVM_IMSI_PREFIXES setting every IMSI is valid. Otherwise the IMSI must start with
     * one of the '|'-separated prefixes; for example, the list "p1|p2" accepts any IMSI beginning
     * with p1 or p2. A mismatch is counted and blocks the engine for the rest of this instance.
     */
    private boolean isIMSIValid(String imsi)
    {
        boolean valid = true;
        String values = VVMSettings.get("VVM_IMSI_PREFIXES", null);
        if(values != null && values.length() > 0)
        {
            String[] imsiPrefixes = CommonUtils.split(values, '|');
            for(int i = 0; i < imsiPrefixes.length; i++)
            {
                if(imsi.startsWith(imsiPrefixes[i]))
                    return valid;
            }
            ReportCollector.increment("IMSI_CHECK_FAILED");
            isEngineBlocked = true;
            valid = false;
        }
        return valid;
    }

    /**
     * Returns false when a SIM problem must stop normal start-up. No readable IMSI means no check.
     * The first IMSI seen is stored once it is valid. A different IMSI is simply stored while the
     * adapter is in state 0; otherwise it is handled by the configured mode. An unchanged IMSI
     * ends a pending reactivation as failed once the trials are used up and the UI is connected.
     */
    private boolean checkSIM()
    {
        boolean result = true;
        int simSwitchState = VVMSettings.get("VVM_CHECK_SIM_SWITCH", 1); //0 - don't check, 1 - ask user, 2 - reset now, 3 - trial reactivation
        if(simSwitchState != 0) //if switch not disabled
        {

            String oldIMSI = VVMSettings.get(VVM_IMSI, "");
            String imsi = UtilsOS.getIMSI();
            FactoryLogger.getLogger().write(LOG_TAG,"Old IMSI " + oldIMSI + " Current IMSI " + imsi);
            if(imsi != null && imsi.length() > 0)
            {
                if(oldIMSI != null && oldIMSI.length() == 0)
                {
                    if(isIMSIValid(imsi))
                    {
                        VVMSettings.set(VVM_IMSI, imsi);
                        VVMSettings.saveSettings();
                    }
                    else
                        result = false;
                }
                else if (!imsi.equals(oldIMSI))
                {
                	if(isIMSIValid(imsi))
                	{
	                    //SIM is changed - act according to settings with some excpetions
	                    int state = getVvmAdapter().getState();
	                    if (state == 0)
	                    {
	                        VVMSettings.set(VVM_IMSI, imsi); //just update IMSI
	                        VVMSettings.saveSettings();
	                    }
	                    else
	                    {
	                        switch (simSwitchState)
	                        {
	                            // Mode 1 asks the user. `oldimsi` holds the current IMSI for the
	                            // listener. Yes (0) stores it, resets the adapter and opens the
	                            // wizard; No (1) closes the UI. Start-up stops either way.
	                            case 1:
	                                final String oldimsi = imsi;
	                                dialogAccessor.showQueryDialog(ResourceBundle.getString("TXT_APP_SHORT_CAPTION"), ResourceBundle.getString("TXT_SIM_SWITCH_QUERY"), ResourceBundle.getString("TXT_CMDYES"),
	                                        ResourceBundle.getString("TXT_CMDNO"), false, null, new EngineDialogAccessor.EngineDialogListener()
	                                {

	                                    public void onResult(int buttonId)
	                                    {
	                                        switch (buttonId)
	                                        {
	                                            case 0:
	                                                VVMSettings.set(VVM_IMSI, oldimsi);
	                                                VVMSettings.saveSettings();
	                                                getVvmAdapter().reset();
	                                                forceWizardEx(getVvmAdapter().getWizardStages());
	                                                break;
	                                            case 1:
	                                                ipcWrapper.forceExit();
	                                                break;
	                                        }
	                                    }
	                                });
	                                result = false;
	                                break;
	                            // Mode 2 accepts the new SIM at once and resets the adapter; the
	                            // wizard opens only if a UI is connected to show it.
	                            case 2:
	                                VVMSettings.set(VVM_IMSI, imsi);
	                                VVMSettings.saveSettings();
	                                getVvmAdapter().reset();
	                                if(ipcWrapper.peerConnected())
	                                    forceWizardEx(getVvmAdapter().getWizardStages());
	                                result = false;
	                                break;
	                            // Mode 3 only arms silent reactivation. The trial itself starts
	                            // later in postInit, which sees the in-progress flag.
	                            case 3:
	                                // start reactivation trials
	                                VVMSettings.set(VVM_IMSI, imsi);
	                                VVMSettings.set(VVM_SIM_SILENT_REACTIVATE_TRIALS, 0);
	                                VVMSettings.set(VVM_REACTIVATION_IN_PROGRESS, 1);
	                                VVMSettings.saveSettings();
	                                result = false;
	                                break;
	                        }
	                    }
                	}
                	else
                	    result = false;
                }
                else //IMSI are equal
                {
                    if(ipcWrapper.peerConnected() && VVMSettings.get(VVM_REACTIVATION_IN_PROGRESS, 0) == 1)
                    {
                        int maxReactivationTrials = VVMSettings.get("VVM_SIM_SILENT_REACTIVATE_MAX_TRIALS", 3);
                        int reactivationTrials = VVMSettings.get(VVM_SIM_SILENT_REACTIVATE_TRIALS, 0);
                        // The counter exceeds the maximum only after doReactivationTrial was
                        // called with no trials left and no UI connected; this is where that
                        // failure is finally reported to a connected UI.
                        if(reactivationTrials > maxReactivationTrials)
                        {
                            reactivationFailed();
                            result = false;
                        }
                    }
                }
            }
        }
        return result;
    }
    /**
     * Runs once, on the loop. Objects are created in dependency order: the dialog accessor first,
     * because checkFreeSpace and the roaming manager use it; SMS listening and the IPC session
     * before the adapter starts. Start conditions are checked after SMS registration, and
     * EVENT_POSTINIT is posted only for an engine that is not blocked.
     */
    private void init()
    {    	
    	FactoryLogger.getLogger().write(3, LOG_TAG, "engine: init() start");
        reportCollector = new ReportCollector();
        dialogAccessor = new EngineDialogAccessor(processBase);
        checkFreeSpace();
        roamingManager = new RoamingManager(dialogAccessor, this);
        FactoryTelephony.getTelephonyObserver().addNetworkListener(this);


        smsConnector = FactorySMSConnector.getSMSConnector();
        smsConnector.startListen(this);

        FactoryLogger.getLogger().write(3, LOG_TAG, "initialize IPC");
        ipcWrapper = new VVMIPCWrapper(processBase.getProcessIdentifier());
        ipcWrapper.setEngineListener(this);
        ipcWrapper.openSession();
        transcriptionAdapter=new TranscriptionAdapter(this);
        pushServicesManager = FactoryPushServicesManager.getPushServicesManager();
        if (getVvmAdapter()!=null)
        {
            FactoryLogger.getLogger().write(3, LOG_TAG, "getVvmAdapter().init()");
            getVvmAdapter().init();
            // The listener is removed before it is added, so a second init cannot register the
            // engine twice.
            alarmManager = FactoryAlarmManager.getAlarmManager();
            alarmManager.removeListener(this); // just in case
            alarmManager.addListener(this);
            // process alarms which could be raised before, but not processed
            while (true)
            {
                // Alarms that fired while no listener was registered are drained and handled now;
                // getFiredAlarm returns null when none are left.
                AlarmManager.Alarm alarm = alarmManager.getFiredAlarm(true);
                if (alarm != null)
                    alarmManagerOnAlarm(alarm);
                else
                    break;
            }
            setIntervalAlarm();
            if (getVvmAdapter().getState() != 0)
            {
                reportCollector.init();
            }

            // start listen to push notifications
            pushServicesManager.startListen(getVvmAdapter().getSMSPort(), this);
            // in case push notifications were added between this and previous calls
            pushServicesManager.allListenersSet();
        }
        else
        {
        	FactoryLogger.getLogger().write(1, LOG_TAG, "FATAL: no adapter");
        }

        initSMS();

        // Only with valid start conditions are retried syncs re-added, the notification refreshed
        // and the first syncs queued; otherwise the system task is reported finished right away.
        if (checkStartConditions())
        {
            FactoryLogger.getLogger().write(3, LOG_TAG, "engine: queueing sync");
            processRetryQueue(); // sync queued retry actions
            updateNotification();
            // start adding actions - only when sms and IPC are in place
            initialSync();
        }
        else
        {
            FactoryLogger.getLogger().write(3, LOG_TAG, "engine: state does not allow work");
        	processBase.systemTaskFinished();
        }
        // allRegistered is called after initSMS has registered every port, prefix and number.
        smsConnector.allRegistered();
        if(!isEngineBlocked)
        {
            FactoryPhonebook.getPhonebook().startLookingForChanges(this);
            FactoryLogger.getLogger().write(3, LOG_TAG, "engine: init() end");
            EventDispatcher.postMessage(this, new Event(EVENT_POSTINIT, null));
        }
    }

    /**
     * A reactivation that was still in progress when the process stopped is resumed before
     * `initialized` opens the queue, so its setup action goes in first.
     */
    private void postInit()
    {
        if(VVMSettings.get(VVM_REACTIVATION_IN_PROGRESS, 0) == 1) //we stoped in the middle of reactivation
            doReactivationTrial();
        initialized = true;
        EventDispatcher.postMessage(this, new Event(EVENT_ACTION, null));
        if (VVMSettings.get(VVM_GREETING_SCHEDULING_ENABLED, 0) == 1)
            processChangeGreeting();
    }

    /**
     * Each trial clears the queue, persists an increased counter and puts a setup action with flag
     * 4 at the head. With the default maximum of 3, calls 1 to 3 start trials. Call 4 fails the
     * reactivation at once if a UI is connected; otherwise checkSIM reports it when the UI next
     * connects.
     */
    private void doReactivationTrial()
    {
        removeAllActions();
        int maxReactivationTrials = VVMSettings.get("VVM_SIM_SILENT_REACTIVATE_MAX_TRIALS", 3);
        int reactivationTrials = VVMSettings.get(VVM_SIM_SILENT_REACTIVATE_TRIALS, 0);
        reactivationTrials++;
        VVMSettings.set(VVM_SIM_SILENT_REACTIVATE_TRIALS, reactivationTrials);
        VVMSettings.saveSettings();
        if (reactivationTrials <= maxReactivationTrials)
        {
            FactoryLogger.getLogger().write(2, LOG_TAG, "Reactivation trial #" + reactivationTrials);
            // do new reactivation trial
            Action actionSetup = new Action(Action.ACTION_SETUP, ipcWrapper.peerConnected() ? Action.ACTION_REASON_UI : Action.ACTION_REASON_ENGINE);
            actionSetup.flags = 4;
            insertAction(actionSetup, 0);
        }
        else
        {
            if(ipcWrapper.peerConnected())
                reactivationFailed();
        }
    }

    /**
     * Gives up on reactivation: the queue is cleared, the flag dropped and the adapter reset, and
     * the cached state is refreshed before the wizard and the not-activated dialog are shown.
     */
    private void reactivationFailed()
    {
        FactoryLogger.getLogger().write(2, LOG_TAG, "Reactivation failed");
        removeAllActions();
        VVMSettings.set(VVM_REACTIVATION_IN_PROGRESS, 0);
        VVMSettings.saveSettings();
        getVvmAdapter().reset();
        currProtoState = getVvmAdapter().getState();
        forceWizardEx(getVvmAdapter().getWizardStages());
        initFailedError();
    }

	/**
	 * Transcription starts when status bit 2 is clear, when bit 4 is set, or when the roaming mode
	 * setting is "n".
	 */
	private void startTranscriptionAdapter()
	{
		int netStatus = FactoryTelephony.getTelephonyObserver().getNetworkStatus();
	    if ((netStatus & 2) == 0 || (netStatus & 4) != 0 
	        || VVMSettings.get("VVM_ROAMING_MODE", "").equals("n"))
	    {
	        transcriptionAdapter.start();
	    }        
	}
	
    /**
     * Registers the maintenance port and prefix, then the port, prefix and phone number of every
     * known protocol, not just the current one. This lets handleProtocolSMS switch to another
     * protocol when its SMS arrives. Zero ports and empty strings are skipped.
     */
    private void initSMS()
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "initSMS()");
        maintenancePrefix = VVMSettings.get(VVM_MAINTENANCE_SMS_PREFIX, "");
        maintenancePort = VVMSettings.get(VVM_MAINTENANCE_SMS_PORT, 0);
        if (maintenancePort != 0)
            smsConnector.register(maintenancePort, "");
        if (maintenancePrefix.length() > 0)
            smsConnector.register(maintenancePrefix, "");

        // get ports from protocols
        ProtocolManager.Protocol[] protos = ProtocolManager.getInstance().getProtocols();
        for (int i = 0; i < protos.length; ++i)
        {
            int port = VVMAdapter.getSMSPortByProtocol(protos[i].getType());
            if (port != 0)
            {
                FactoryLogger.getLogger().write(3, LOG_TAG, "Registering SMS port " + port);
                smsConnector.register(port, "");
            }
            String prefix = VVMAdapter.getSMSPrefixByProtocol(protos[i].getType());
            if (prefix != null && !prefix.equals(""))
            {
                FactoryLogger.getLogger().write(3, LOG_TAG, "Registering SMS prefix " + prefix);
                smsConnector.register(prefix, "");
            }
            String phoneNum = VVMAdapter.getSMSPhoneNumByProtocol(protos[i].getType());
            if (phoneNum != null && !phoneNum.equals(""))
            {
                FactoryLogger.getLogger().write(3, LOG_TAG, "Registering SMS phone num " + phoneNum);
                smsConnector.register("", phoneNum);
            }
        }
    }

    /**
     * Cancels the pending no-network and generic retry alarms; roaming retry alarms are left in
     * place. Every stored entry then becomes a sync Action with its flags, count and reason, goes
     * through addAction (so duplicates for one storage merge) and is deleted. A sync that fails
     * again is written back as a new entry.
     */
    public void processRetryQueue()
    {
    	alarmManager.removeAlarms(ALARM_RETRY_NO_NETWORK);
    	alarmManager.removeAlarms(ALARM_RETRY);
        VVMStorage st = VVMStorageFactory.createStorage(RETRY_QUEUE_STORAGE);
        VVMEntry[] entries = st.getEntries();
        for (int i = 0; i < entries.length; ++i)
        {
            String storage = entries[i].getValue(RETRY_FIELD_STORAGE, "");
            int flags = entries[i].getValue(RETRY_FIELD_FLAGS, 0);
            int count = entries[i].getValue(RETRY_FIELD_COUNT, 0);
            int actionReason = entries[i].getValue(RETRY_FIELD_ACTION_REASON, 0);

            VVMStorage actionStorage = VVMStorageFactory.createStorage(storage);
            Action action = new Action(Action.ACTION_SYNC, flags, actionStorage, null);
            action.retryCount = count;
            action.actionReason = actionReason;
            addAction(action);
            st.deleteEntry(entries[i]);
        }
    }
    
    /**
     * Only syncs (code 1) are stored. The delay depends on the error: no network doubles the
     * back-off; a busy network waits 5 minutes; roaming waits 24 hours; a Wi-Fi error waits 5
     * minutes; anything else waits 5 minutes with a higher count. Roaming and Wi-Fi errors reset
     * the count to 0 and change reason 2 to 0. Because the TUI notification needs reason 2 with
     * count 0, the retried action does not raise it again.
     */
    private void addToRetryQueue(Action action, int error)
    {
        if (action.action == 1)
        { // added to queue
            VVMStorage st = VVMStorageFactory.createStorage(RETRY_QUEUE_STORAGE);
            VVMEntry entry = new VVMEntry();
            int type;
            long time;
            int reason = action.actionReason;
            time = System.currentTimeMillis();
            if (error == ERROR_NO_NETWORK)
            {
                type = ALARM_RETRY_NO_NETWORK;
    	       
				// Example: a stored back-off of 60000 doubles to 120000, so the retry fires in 2
				// minutes; the value is persisted at once so the next failure doubles from there.
				noNetworkRetryTimer *= 2;
				if (noNetworkRetryTimer > MAX_NO_NETWORK_RETRY_TIMEOUT_MS) noNetworkRetryTimer = MAX_NO_NETWORK_RETRY_TIMEOUT_MS;
    	        VVMSettings.set(VVM_RETRY_TIMER_VALUE, noNetworkRetryTimer);
    	        VVMSettings.saveSettings();
                FactoryLogger.getLogger().write(3, LOG_TAG, "3 noNetworkRetryTimer=" + noNetworkRetryTimer);
                
                time += noNetworkRetryTimer;
                // Count 2 puts offline failures close to the limit, but processActionResult checks
                // the limit only while online, so syncs keep retrying for as long as the device
                // stays offline.
                action.retryCount = 2;
            }
            else if (error == ERROR_CONNECT_BUSY_NETWORK)
            {
                type = ALARM_RETRY;
                time += ERROR_RETRY_TIMEOUT_MS;
                action.retryCount = 2;
            }
            else if (error == ERROR_NO_OP_IN_ROAMING) // ignore count, just retry later
            {
            	type = ALARM_RETRY_ROAMING;
            	time += ROAMING_RETRY_TIMEOUT_MS;
                action.retryCount = 0;
                if (reason == 2)
                    reason = 0;
            }
            else if (error == ERROR_NO_OP_WIFI) // ignore count, just retry later
            {
                type = ALARM_RETRY;
                action.retryCount = 0;
                if (reason == 2)
                    reason = 0;
                if (UtilsOS.getManufacturer() == 12)
                    time += 2000;
                else
                    time += ERROR_RETRY_TIMEOUT_MS;
            }
            else
            {
                // Generic failures count toward MAX_RETRIES. On manufacturer 12, only the first
                // retry fires after 2 seconds; later ones wait the usual 5 minutes.
                action.retryCount++;

                type = ALARM_RETRY;

                if (UtilsOS.getManufacturer() == 12 && action.retryCount == 1)
                    time += 2000;
                else
                    time += ERROR_RETRY_TIMEOUT_MS;
            }
            
            // write storage action
            entry.setValue(RETRY_FIELD_STORAGE, action.storage.getStorageName());
            entry.setValue(RETRY_FIELD_FLAGS, action.flags);
            entry.setValue(RETRY_FIELD_COUNT, action.retryCount);
            entry.setValue(RETRY_FIELD_ERROR, error);
            entry.setValue(RETRY_FIELD_ACTION_REASON, reason);
            st.addNewEntry(entry);
            
            // Each entry gets its own alarm; processRetryQueue handles all entries whenever any of
            // them fires.
            AlarmManager.Alarm alarm = new AlarmManager.Alarm(type, time, null);
            FactoryLogger.getLogger().write(3, LOG_TAG, "Setting retry alarm");
            alarmManager.addAlarm(alarm);
        }
    }
    /**
     * Turns a completion into side effects and user feedback. Failures are first normalised:
     * offline becomes ERROR_NO_NETWORK, and online the retry limit is applied and the back-off
     * reset. Syncs then update notifications, greeting scheduling or the retry queue. A message
     * key is chosen in three passes, and the IPC reply is sent either right away or when the
     * dialog's OK is pressed.
     */
    private void processActionResult(int error, Action action)
    {
    	// When this per-protocol setting is on, login failures use a different message key in the
    	// last pass.
    	boolean bKludged = (VVMSettings.get("PROTO_NO_GET_SMS_KLUDGE", 0, currentProtocol) == 1);
    
        if(error < 0)
        {
        	if (!hasNetwork())
            {
                FactoryLogger.getLogger().write(3, LOG_TAG, "no Network error");
                error = ERROR_NO_NETWORK;
            }
            else //retry for retry-able errors
            {
                // Example: a sync at retryCount 4 fails while online and becomes ERROR_MAX_RETRY,
                // which the filter below keeps out of the retry queue.
                if(action.retryCount > MAX_RETRIES)
                    error = ERROR_MAX_RETRY;                
                noNetworkRetryTimer = NO_NETWORK_RETRY_TIMEOUT_MS; //RESET network retry timer
                FactoryLogger.getLogger().write(3, LOG_TAG, "reset noNetworkRetryTimer=" + noNetworkRetryTimer);
    	        VVMSettings.set(VVM_RETRY_TIMER_VALUE, NO_NETWORK_RETRY_TIMEOUT_MS);
    	        VVMSettings.saveSettings();
            }
        }

        if(action.action == 1)
        {
            if (error == ERROR_SUCCESS)
            {
                noNetworkRetryTimer = NO_NETWORK_RETRY_TIMEOUT_MS; //RESET network retry timer
                FactoryLogger.getLogger().write(3, LOG_TAG, "reset noNetworkRetryTimer=" + noNetworkRetryTimer);
    	        VVMSettings.set(VVM_RETRY_TIMER_VALUE, NO_NETWORK_RETRY_TIMEOUT_MS);
    	        VVMSettings.saveSettings();
    	        
                if (VVMSettings.get("VVM_CALL_TUI_NOTIFICATION", 0) == 1 && action.storage.getStorageName().equals("INBOX"))
                    updateNotification();
                if (action.storage.getStorageName().equals("GREETINGS"))
                {
                    // A successful GREETINGS sync reruns scheduling only while scheduling has not
                    // found both greetings, so the current greeting alarm is not reset on every
                    // sync.
                    if (VVMSettings.get(VVM_GREETING_SCHEDULING_ENABLED, 0) == 1 && greetingSchedulingEnable==false)
                        processChangeGreeting();
                }
            }
            else
            {
                if(VVMSettings.get("VVM_CALL_TUI_NOTIFICATION", 0) == 1 && action.storage.getStorageName().equals("INBOX"))
                {
                    // The TUI notification is raised only for the first failure of a reason-2
                    // sync; retries carry a higher count or reason 0.
                    if(action.actionReason == 2 && action.retryCount == 0)
                        callTUINotification();
                }
                // put it to the retry queue
                if ((error < 0 && error != ERROR_BLOCKED && error != ERROR_NO_LICENSE && error != ERROR_NO_LICENSE && error!=ERROR_LICENSE_SERVER_CONNECT
                    && error != ERROR_LICENSE_EXPIRED && error != ERROR_LOGIN_FAILED && error !=ERROR_BLOCKED && error != ERROR_MAX_RETRY && error != ERROR_NOT_ACTIVE) &&
                    (action.actionReason != 1 || VVMSettings.get(VVM_RETRY_UI_ACTIONS, 0) == 1))
                {
                    // Retryable failures exclude blocked, license, login, max-retry and not-active
                    // errors; UI syncs are included only when VVM_RETRY_UI_ACTIONS is 1.
                    addToRetryQueue(action, error);
                }
            }
            
        }
        // repackage error into something with text representation and show indirectly
        String err = null;

        // First pass: messages shown no matter who started the action. The upgrade cases open the
        // version dialog and return early, because that dialog sends the IPC reply itself.
        switch (error)
        {
            case ERROR_NO_OP_WIFI:
            {
                String key = "TXT_E7_WIFI_ERROR";
                String tmp = ResourceBundle.getString(key);
                // The Wi-Fi message is used only if the resource exists (a lookup that returns the
                // key itself counts as missing) and only for reason-2 actions.
                if(tmp != null && tmp.length() > 0 && !tmp.equals(key) && action.actionReason == 2)
                    err = tmp;
                break;
            }
            case ERROR_LICENSE_EXPIRED:
            {
                err = "TXT_TIMEBOMP_EXPIRED";
                break;
            }
            case ERROR_LICENSE_TAMPERING:
            {
                err = "TXT_LICENSE_TAMPERING";
                break;
            }
            case ERROR_NO_LICENSE:
            {
                err = "TXT_INVALID_LICENSE";
                break;
            }
            case ERROR_LICENSE_SERVER_CONNECT:
            {
                err = "TXT_ERROR_LICENSE_SERVER";
                break;
            }
            case ERROR_UPGRADE_REQUIRED:
            {
                showVersionDialog(true, action);
                return;
            }
            // The adapter is always reset. The message and the wizard need a connected UI here;
            // otherwise the same key can still be chosen in the last pass.
            case ERROR_LOGIN_NO_PROVISION:
            {
                getVvmAdapter().reset();
                if(ipcWrapper.peerConnected())
                {
                    err = "TXT_ERROR_LOGIN_NOTPROVISIONED";
                    String newWizard = getVvmAdapter().getWizardStages();
                    forceWizard(newWizard);
                }
                break;
            }
            case WARNING_UPGRADE_RECOMMENDED:
                showVersionDialog(false, action);
                return;
        }
        // convert status codes in user friendly messages
		if (err == null && action!=null && action.actionReason == 1)
		{
			// Second pass, only for actions started from the UI: success messages after a retried
			// sync, deposit partial failures, PIN or language changes, and wording tied to
			// specific errors.
			switch (error)
        	{
                case ERROR_NO_OP_IN_ROAMING:
                    if(action.action == 7)
                        err = "TXT_ERROR_INSTALL_WHILE_ROAMING";
                    else if (action.action != 13)
                        err = "TXT_ROAMING_BLOCKED_MESSAGE";
                    break;

        		case ERROR_SUCCESS:
                    switch (action.action)
                    {
                        case 1:
                            if (action.retryCount > 0)
                            {
                                if (action.storage.getStorageName().equalsIgnoreCase("GREETINGS"))
                                    err = "TXT_GREETING_CHANGE_SUCCESS";
                                else if (action.storage.getStorageName().equalsIgnoreCase("INBOX"))
                                    err = "TXT_INBOX_CHANGE_SUCCESS";
                            }
                            break;
                        case 2:
                            // A deposit that succeeded overall can still have failed for some
                            // recipients. TO_RESULTS and TO_RECIPIENTS are parallel ';' lists, and
                            // unparseable results are skipped. Example: results "0;-3;-1" with
                            // recipients "A;B;C" give "B, C" in the formatted message.
                            VVMEntry entry = (VVMEntry) action.params.get("entry");
                            if (entry != null)
                            {
                                String toResults = entry.getValue("TO_RESULTS", "");
                                String recipients = entry.getValue("TO_RECIPIENTS", "");
                                String[] errs = CommonUtils.split(toResults, ';');
                                String[] tos = CommonUtils.split(recipients, ';');
                                StringBuffer failedTos = new StringBuffer();
                                for (int i = 0; i < errs.length && i < tos.length; i++)
                                {
                                    try
                                    {
                                        int e = Integer.parseInt(errs[i]);
                                        if (e < 0)
                                        {
                                            failedTos.append(tos[i]);
                                            if (i + 1 != errs.length)
                                            {
                                                failedTos.append(',');
                                                failedTos.append(' ');
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                                if (failedTos.length() > 0)
                                {
                                    String fmt = ResourceBundle.getString("TXT_FAILEDTO_MSG");
                                    err = CommonUtils.format(fmt, new String[]{failedTos.toString()});
                                }
                            }
                            break;
                        case 4:
                            // notify password/language changed
                            if (action.flags == 3)
                                err = "TXT_LANGUAGE_CHANGE_SUCCESS";
                            else if (action.flags == 1)
                                err = "TXT_PIN_CHANGE_SUCCESS";
                            break;
                    }
	        		break;
	        		
        		// An offline mailbox setup also sets VVM_WIZARD_PENDING, so onNetworkStatusChange
        		// reopens the wizard once the network returns.
        		case ERROR_NO_NETWORK:
        			if(action.action == 7)
                    {
                        err = "TXT_SMS_SEND_INFO_BODY_FAILURE";
                        VVMSettings.set(VVM_WIZARD_PENDING, 1);
                        VVMSettings.saveSettings();
                    }
                    else
                        err = "TXT_OFFLINE_MSG";
        			break;
        			
        		case ERROR_PIN_INCORRECT:
                    err = "TXT_ERROR_CODE_MISMATCH";
        			break;

        		case ERROR_PIN_TOO_LONG:
                    err = "TXT_ERROR_CODE_TOO_LONG";
        			break;

        		case ERROR_PIN_TOO_SHORT:
                    err = "TXT_ERROR_CODE_TOO_SHORT";
        			break;

        		case ERROR_PIN_NOT_SECURE:
                    err = "TXT_ERROR_CODE_TOO_WEAK";
        			break;

        		case ERROR_NOT_ACTIVE:
        			err = "TXT_ERROR_VVM_NOT_ACTIVE";
        			break;

                case ERROR_SERVER_NOT_ACTIVE:
                    err = "TXT_ERROR_PENDING_ACTIVATION";
                    break;

                case ERROR_TIMEOUT:
                    if(action.action == 7)
                        err = "TXT_ERROR_ACTIVATION_TIMEOUT";
                    else
                        err = "TXT_ERROR_ACTION_TIMEOUT";
                    break;
					
        		case ERROR_SMS_FAILURE:
                    if(action.action == 7)
                    {
                        err = "TXT_SMS_SEND_INFO_BODY_FAILURE";
                        VVMSettings.set(VVM_WIZARD_PENDING, 1);
                        VVMSettings.saveSettings();
                    }
                    else
                    {
                        err = "TXT_SMS_SEND_INFO_BODY_FAILURE";
                    }
        			break;
        			
        		default:
        			// Generic failures get a message chosen by action code. Setup (7) gets none
        			// here, and code 14 gets none for ERROR_NOT_PROVISIONED.
        			if (error < 0) 
        			{
                        switch (action.action)
                        {
                            case 1:
                                if (action.storage.getStorageName().equalsIgnoreCase("GREETINGS"))
                                    err = "TXT_ERROR_GREETING_SYNC";
                                break;
                            case 2:
                                err="TXT_ERROR_DEPOSITFAILED";
                                break;
                            case 4:
                                // notify password/language changed
                                if (action.flags == 3)
                                    err = "TXT_ERROR_LANGUAGE_CHANGE";
                                else if (action.flags == 1)
                                    err = "TXT_ERROR_PIN_CHANGE";
                                break;
                            case 7:
                                break;
                            case 12:
                                err = "TXT_ERROR_PROTOCOL_STATE";
                                break;
                            case 14:
                                if(error != ERROR_NOT_PROVISIONED)
                                    err = "TXT_ERROR_WRONG_SETTINGS";
                                break;
                            default:
                                err = "TXT_ERROR_SYSTEM";
                                break;
						}
        			
        			}
        			break;
        	}
		}
		
		// Third pass: login, mailbox and blocked messages. They are shown for UI actions always,
		// and for other actions only when hiding is turned off (the default hides them).
		boolean bHideAutoErrors = (VVMSettings.get(VVM_HIDE_AUTO_ACTION_ERRORS, 1) == 1);
		if (err == null && (!bHideAutoErrors || (action != null && action.actionReason == 1)))
		{
			switch (error)
        	{
        		case ERROR_LOGIN_FAILED:
        			if(bKludged)
        			    err = "TXT_ERROR_LOGIN_GET_SMS_KLUDGE";
        			else
        				err = "TXT_ERROR_LOGIN";
        			break;
        			
        		case ERROR_LOGIN_NO_PROVISION:
        			err = "TXT_ERROR_LOGIN_NOTPROVISIONED";
        			break;
        		case ERROR_NO_MAILBOX:
        			err = "TXT_ERROR_MAILBOX_UNKNOWN";
        			break;
        		case ERROR_MAILBOX_NOT_INITIALIZED:
        		case ERROR_UNSUPPORTED_MAILBOX:
                    err = "TXT_ERROR_MAILBOX_UNINITIALIZED";
        			break;
                case ERROR_PASSWORD_CHANGE_REQUIRED:
                    err = "TXT_ERROR_PASSWORD_CHANGE_REQUIRED";
                    break;
                case ERROR_BLOCKED:
                    err = "TXT_ERROR_USER_IS_BLOCKED";
                    break;
                case ERROR_MAX_RETRY:
                    if (action != null && (action.actionReason == 1 || action.actionReason == 2))
                        err = "TXT_ERROR_CANT_SYNC";
        			break;
        	}
		}
		
        // A setup action with flag 8 never shows a dialog; it gets the plain IPC reply instead.
        if (err != null && (action.action != 7 || (action.flags & 8) == 0))
        {

            final int    nErrorCode = error;
            final Action nextAction = action;
            String errorText = ResourceBundle.getString(err);
            // If the message key resolves to empty text, no dialog is shown and IPC gets the
            // result directly.
            if (errorText.length() > 0)
            {
                dialogAccessor.showQueryDialog(ResourceBundle.getString("TXT_ERROR_CAPTION"), errorText, ResourceBundle.getString("TXT_CMDOK"), null, true, null,
                        new EngineDialogAccessor.EngineDialogListener()
                {
                    public void onResult(int nButtonId)
                    {
                        // With a dialog, IPC hears about the completion only when OK (0) is
                        // pressed, so the UI's waiting state lasts until the user dismisses the
                        // message.
                        if(nButtonId == 0)
                            ipcWrapper.actionCompleted(nextAction.requestId, nErrorCode);
                    }
                });
            }
            else
            {
                ipcWrapper.actionCompleted(action.requestId, error);
            }
        }
        else
        {
            ipcWrapper.actionCompleted(action.requestId, error);
        }
    }

    /**
     * Offers an upgrade. Yes opens the adapter's download URL in the browser and exits both UI and
     * process. No reports success for an optional upgrade and ERROR_UPGRADE_REQUIRED for a
     * mandatory one. A mandatory dialog exits whichever button is pressed. Without adapter text, a
     * default resource text is used.
     */
    private void showVersionDialog(boolean mandatory, final Action action)
    {
        // notify frontend of event
        String text = getVvmAdapter().getVersionDialogText();
        if(text == null || text.length() == 0)
            text = ResourceBundle.getString("TXT_UPGRADE_AVAILABLE");
        dialogAccessor.showQueryDialog(ResourceBundle.getString("TXT_APP_SHORT_CAPTION"), text, ResourceBundle.getString("TXT_CMDYES"), ResourceBundle.getString("TXT_CMDNO"), !mandatory, null, new EngineDialogAccessor.EngineDialogListener()
        {
            public void onResult(int nButtonId)
            {
                switch(nButtonId)
                {
                    case 0:

                        UtilsOS.invokeNativeBrowser(getVvmAdapter().getVersionDownloadURL());
                        ipcWrapper.forceExit();
                        processBase.exitProcess();
                        break;
                    case 1:
                        if (!mandatory)
                        {
                            ipcWrapper.actionCompleted(action.requestId, ERROR_SUCCESS);
                        }
                        else
                        {
                            ipcWrapper.actionCompleted(action.requestId, ERROR_UPGRADE_REQUIRED);
                        }
                        break;
                }
                if (mandatory)
                {
                    ipcWrapper.forceExit();
                    processBase.exitProcess();
                }
            }
        });
    }
    /**
     * While a reactivation is in progress, sync requests are dropped rather than queued.
     */
    private void doSync(int flags, String storage, int reason)
    {
        if(VVMSettings.get(VVM_REACTIVATION_IN_PROGRESS, 0) == 0)
        {
            Action actionSync = new Action(Action.ACTION_SYNC, reason);
            actionSync.flags = flags;

            actionSync.storage = VVMStorageFactory.createStorage(storage);
            addAction(actionSync);
        }
    }

    /**
     * Standalone alert using the user's chosen notification sound. Its user data "VMS" sets it
     * apart from unread-message alerts, whose user data is an entry id or empty.
     */
    public void callTUINotification()
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "callTuiNotification()");
        NotificationManager notifMan = FactoryNotificationManager.getNotificationManager();
        NotificationManager.AlertNotification alert = new NotificationManager.AlertNotification();

        alert.iconApp = NOTIF_APP_ICON;
        alert.iconSmall = NOTIF_SMALL_ICON;
        alert.iconLarge = NOTIF_LARGE_ICON;
        alert.uiProcName = UI_PROC_NAME;
        alert.timestamp = System.currentTimeMillis();
        alert.title = ResourceBundle.getString("TXT_APP_SHORT_CAPTION");
        alert.text = ResourceBundle.getString("TXT_CALL_TUI_NOTIFICATION");
        String playType = VVMSettings.get("VVM_NOTIFICATION_ID", ResourceBundle.getString("TXT_SOUNDS_DEFAULT"));
        alert.sound = CommonUtils.format(ResourceBundle.getString("TXT_SOUND_FILE_PATTERN"), new String[]{playType});
            
        alert.userData = "VMS";
        notifMan.setNotification(alert);
    }

    /**
     * Synchronized because it runs both on the engine loop and through runSerially. INBOX entries
     * with flag 512 are skipped. Unread entries (bit 1 clear) are counted as archived when bit
     * 0x40 is set and as normal otherwise, and the newest unread entry by DATE is remembered. The
     * stored count decides whether to update with sound, update silently, skip, or remove the
     * notification.
     */
    public synchronized void updateNotification()
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "updateNotification()");
        VVMEntry unreadEntry = null;
        long lastTime = 0;
        VVMStorage storage = VVMStorageFactory.createStorage("INBOX");
        VVMEntry[] entries = storage.getEntriesExcluding(512);
        
        int number = 0;
        int archivedNumber = 0;
        for (int i = 0; i < entries.length; ++i)
        {
            // count unread entries, archived ones separately
            if ((entries[i].getFlags() & 1) == 0)
            {
            	if ((entries[i].getFlags() & 0x40) != 0)
            	    archivedNumber++;
            	else
                    number++;
                long time = entries[i].getValue("DATE", (long) 0);
                if (unreadEntry == null || lastTime < time)
                {
                    unreadEntry = entries[i];
                    lastTime = time;
                }
            }
        }

        int prevNotifCount = VVMSettings.get(VVM_PREV_NOTIF_COUNT, 0);
        NotificationManager notifMan = FactoryNotificationManager.getNotificationManager();
        boolean wasCleared = notifMan.getWasNotificationCleared();
        FactoryLogger.getLogger().write(3, LOG_TAG, "prevNotifCount " + prevNotifCount + " cleared " + wasCleared);

        // A notification the user cleared stays cleared until the unread count grows. Example:
        // stored 2, now 3 and cleared, so it updates with a sound and the cleared flag is reset.
        // Stored 3 and now 2, not cleared, so it updates silently. Equal counts skip the update.
        if(!wasCleared || number > prevNotifCount) // if notification was cleared leave it like this, otherwise update
        {
            FactoryLogger.getLogger().write(3, LOG_TAG, "Updating notification - unread count is " + number);
            if ((number > 0 || archivedNumber > 0) && number != prevNotifCount) //additional check for double-call case
            {
                NotificationManager.AlertNotification alert = new NotificationManager.AlertNotification();

                alert.iconApp = NOTIF_APP_ICON;
                alert.iconSmall = NOTIF_SMALL_ICON;
                alert.iconLarge = NOTIF_LARGE_ICON;
                alert.positive = ResourceBundle.getString("TXT_CMDSHOW");
                alert.negative = ResourceBundle.getString("TXT_CMDEXIT");
                // Archived unread messages are added to both numbers, but only normal unread ones
                // decide whether it counts as an increase.
                alert.number = number + archivedNumber;
                alert.prevNumber = prevNotifCount + archivedNumber;
                alert.uiProcName = UI_PROC_NAME;
                alert.timestamp = lastTime;
                
                if (prevNotifCount < number) // increased number of messages
                {
                    // set cleared to false and notify
                    if(wasCleared)
                        notifMan.setWasNotificationCleared(false);
                	alert.sound = CommonUtils.format(ResourceBundle.getString("TXT_SOUND_FILE_PATTERN"), new String[]{VVMSettings.get("VVM_NOTIFICATION_ID", ResourceBundle.getString("TXT_SOUNDS_DEFAULT"))});
                }		                													
                else // decreased
                {
                    alert.sound = null;
                }
                alert.title = ResourceBundle.getString("TXT_APP_SHORT_CAPTION");
                // With more than one message the text carries the count and userData is empty.
                // With exactly one, userData holds that entry's id, so the UI can open it
                // directly.
                if (alert.number > 1)
                {
                    alert.text = CommonUtils.format(ResourceBundle.getString("TXT_MANY_NEW_MSGS"), new String[]{alert.number+""});

                    alert.userData = "";
                }
                else
                {
                    alert.text = ResourceBundle.getString("TXT_ONE_NEW_MSG");
                    alert.userData = Integer.toString(unreadEntry.getId());
                }
                notifMan.setNotification(alert);
            }
        }
        // With no unread entries of either kind, the notification is removed and the normal app
        // icon restored. The stored count is updated in every case.
        if (number == 0 && archivedNumber == 0)
        {
            NotificationManager.AlertNotification alert = new NotificationManager.AlertNotification();
            alert.iconApp = NORMAL_APP_ICON;
            alert.uiProcName = UI_PROC_NAME;
            notifMan.removeNotification(alert); //restore app icon and remove notification
        }
        VVMSettings.set(VVM_PREV_NOTIF_COUNT, number);
        VVMSettings.saveSettings();
    }

    /**
     * Posted so the wizard is sent from the loop after the current event finishes. doForceWizard
     * ignores null stages.
     */
    private void forceWizard(String stages)
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "forceWizard (sending message)");
        EventDispatcher.postMessage(this, new Event(EVENT_FORCE_WIZARD, stages));
    }

    private void doForceWizard(String stages)
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "forceWizard");
        if (stages != null)
        {
            FactoryLogger.getLogger().write(3, LOG_TAG, "forceWizard stages: " + stages);
            ipcWrapper.forceWizard(stages);
        }
    }

    /**
     * With a UI connected, the wizard is sent, and on manufacturers 9 and 12 the process is first
     * brought to the foreground. Without one, the UI is only launched (manufacturer 1) or brought
     * forward, and the stages are not sent. checkStartConditions forces the wizard again on the
     * next UI connection when the state is still 0 or 1.
     */
    private void forceWizardEx(String stages)
    {
        if (ipcWrapper.peerConnected())
        {
            if(UtilsOS.getManufacturer() == 9 || UtilsOS.getManufacturer() == 12)
            {
                processBase.showForeground(true);
            }
            forceWizard(stages);
        }
        else
        {
            if (UtilsOS.getManufacturer() == 1)
            {
                UtilsOS.runApplication(UI_PROC_NAME, null, true);
            }
            else
            {
                processBase.showForeground(true);
            }
        }
    }

    /**
     * Server quota uses only percentages: reached takes priority over near. A client warning needs
     * both the percentage and free space below the absolute limit, and it replaces any server
     * text. A negative free-space value skips the client check. Example: server 85% gives "near";
     * client 96% with 4,000,000 free then gives "client reached".
     */
    private void checkQuotas(Action action)
    {
        if(action != null && action.action == 1 && getVvmAdapter() != null && action.storage != null)
        {
            int prc = getVvmAdapter().getQuotaPercentage(action.storage.getStorageName(), true);
            int prcClient = getVvmAdapter().getQuotaPercentage(action.storage.getStorageName(), false);
            long free = getVvmAdapter().getFreeSpace();
            String text = null;
            if(prc >= VVMSettings.get(VVM_SERVER_QUOTA_REACHED, QUOTA_REACHED))
                text = "TXT_SERVER_QUOTA_REACHED";
            else if(prc >= VVMSettings.get(VVM_SERVER_QUOTA_NEAR, QUOTA_NEAR))
                text = "TXT_SERVER_QUOTA_NEAR";
            if(free >= 0)
            {
                if (prcClient >= VVMSettings.get(VVM_CLIENT_QUOTA_REACHED, QUOTA_REACHED) && free < VVMSettings.get(VVM_CLIENT_QUOTA_REACHED_NUM, QUOTA_REACHED_NUM))
                    text = "TXT_CLIENT_QUOTA_REACHED";
                else if (prcClient >= VVMSettings.get(VVM_CLIENT_QUOTA_NEAR, QUOTA_NEAR) && free < VVMSettings.get(VVM_CLIENT_QUOTA_NEAR_NUM, QUOTA_NEAR_NUM))
                    text = "TXT_CLIENT_QUOTA_NEAR";
            }
            // A dialog appears only when the message key differs from the last one shown, so a
            // repeated warning stays quiet until a different one has been shown in between.
            if(text != null && (lastQuotaText == null || !lastQuotaText.equals(text)))
            {
                lastQuotaText = text;
                dialogAccessor.showQueryDialog(ResourceBundle.getString("TXT_APP_SHORT_CAPTION"),ResourceBundle.getString(text), ResourceBundle.getString("TXT_CMDOK"), null, true, null, null);
            }
        }
    }

    private void checkFreeSpace()
    {
        long freeSpace = FactoryStreamStorage.getFreeSpace();
        // Checked once in init. Below 51200 free bytes, an exit-only dialog closes the UI and the
        // process.
        if(freeSpace < MIN_FREE_SPACE)
        {
            dialogAccessor.showQueryDialog(ResourceBundle.getString("TXT_APP_SHORT_CAPTION"),ResourceBundle.getString("TXT_WARNING_NO_SPACE_AVAILABLE"), ResourceBundle.getString("TXT_CMDEXIT"), null, false, null, new EngineDialogAccessor.EngineDialogListener()
            {
                public void onResult(int buttonId)
                {
                    ipcWrapper.forceExit();
                    processBase.exitProcess();
                }
            });
        }
    }

    /**
     * Queues a push-notification check first, then a sync for each storage with flag bit 4 that
     * does not have bit 2. A GREETINGS storage is also synced when VVM_APP_TYPE is 2, even with
     * bit 2 set.
     */
    private void initialSync()
    {
        startTranscriptionAdapter();
        // queue push notification check
        addAction(new Action(Action.ACTION_CHECK_PUSH_NOTIFICATION, Action.ACTION_REASON_ENGINE));
        ProtocolManager.StorageProps[] storages = ProtocolManager.getInstance().getProtocolByType(currentProtocol).getSupportedStorages();
        for (int i = 0; i < storages.length; ++i)
        {
            if ((storages[i].storageFlags & 4) > 0)
            {
                if ((storages[i].storageFlags & 2) == 0 || (VVMSettings.get("VVM_APP_TYPE", 0) == 2 && storages[i].storageName.equalsIgnoreCase("GREETINGS")))
                    doSync(0, storages[i].storageName, 0);
            }
        }
    }

    /**
     * Links INBOX entries to a new contact: each entry whose FROM_DISPLAY_NAME matches one of the
     * contact's phones according to comparePhones gets the name and id. entryUpdated tells the UI
     * and refreshes the notification. A contact without a display name changes nothing. An entry
     * matching several phones is written once per match.
     */
    private void contactAdded(String contactId)
    {
        FactoryLogger.getLogger().write(LOG_TAG,"contact added " + contactId);
        VVMStorageImpl storage = (VVMStorageImpl) VVMStorageFactory.createStorage("INBOX");
        VVMEntry[] entries = storage.getAllEntries();
        Phonebook ph = FactoryPhonebook.getPhonebook();
        String contactName = ph.getDisplayName(contactId);
        if(contactName != null)
        {
            Vector phones = ph.getPhones(contactId);
            for(int j = 0; phones != null && j < phones.size(); j++)
            {
                Phonebook.Field f = (Phonebook.Field) phones.elementAt(j);
                for(int i = 0; entries != null && f.value != null && f.value.length() > 0 && i < entries.length; i++)
                {
                    VVMEntry entry = entries[i];
                    String phone = entry.getValue("FROM_DISPLAY_NAME", "");
                    if(ph.comparePhones(phone, f.value))
                    {
                        entry.setValue("CONTACT_NAME", contactName);
                        entry.setValue("CONTACT_ID", contactId);
                        storage.updateEntryUnconditional(entry);
                        entryUpdated(entry, storage.getStorageName());
                    }
                }
            }
        }
        FactoryLogger.getLogger().write(LOG_TAG,"contact added: end");
    }

    /**
     * Removes the link from every INBOX entry that points to the deleted contact id; entries with
     * an empty CONTACT_ID never match.
     */
    private void contactDeleted(String deletedId)
    {
        FactoryLogger.getLogger().write(LOG_TAG,"contact deleted " + deletedId);
        VVMStorageImpl storage = (VVMStorageImpl) VVMStorageFactory.createStorage("INBOX");
        VVMEntry[] entries = storage.getAllEntries();
        for(int i = 0; entries != null && i < entries.length; i++)
        {
            VVMEntry entry = entries[i];
            String contactId = entry.getValue("CONTACT_ID", "");
            if(contactId.length() > 0 && contactId.equals(deletedId))
            {
                entry.setValue("CONTACT_NAME", "");
                entry.setValue("CONTACT_ID", "");
                storage.updateEntryUnconditional(entry);
                entryUpdated(entry, storage.getStorageName());
            }
        }
        FactoryLogger.getLogger().write(LOG_TAG,"contact deleted: end");
    }

    /**
     * Rebuilds links for one contact. Entries linked to it are cleared first, then relinked if
     * their number matches any of its current phones (the first match wins). Each changed entry is
     * reported once. A contact whose name is now null is only unlinked.
     */
    private void contactUpdated(String updatedId)
    {
        FactoryLogger.getLogger().write(LOG_TAG,"contact updated " + updatedId);
        VVMStorageImpl storage = (VVMStorageImpl) VVMStorageFactory.createStorage("INBOX");
        VVMEntry[] entries = storage.getAllEntries();
        Phonebook ph = FactoryPhonebook.getPhonebook();
        String contactName = ph.getDisplayName(updatedId);
        Vector phones = ph.getPhones(updatedId);
        boolean entryUpdated;
        for(int i = 0; entries != null && i < entries.length; i++)
        {
            entryUpdated = false;
            VVMEntry entry = entries[i];
            String phone = entry.getValue("FROM_DISPLAY_NAME", "");
            String contactId = entry.getValue("CONTACT_ID", "");
            if(contactId.length() > 0 && contactId.equals(updatedId))
            {
                entry.setValue("CONTACT_NAME", "");
                entry.setValue("CONTACT_ID", "");
                storage.updateEntryUnconditional(entry);
                entryUpdated = true;
            }
            if(contactName != null)
            {
                for(int j = 0; phones != null && j < phones.size(); j++)
                {
                    Phonebook.Field f = (Phonebook.Field) phones.elementAt(j);
                    if(f.value != null && f.value.length() > 0 && ph.comparePhones(phone, f.value))
                    {
                        entry.setValue("CONTACT_NAME", contactName);
                        entry.setValue("CONTACT_ID", updatedId);
                        storage.updateEntryUnconditional(entry);
                        entryUpdated = true;
                        break;
                    }
                }
            }
            if(entryUpdated)
                entryUpdated(entry, storage.getStorageName());
        }
        FactoryLogger.getLogger().write(LOG_TAG,"contact updated end");
    }
    
    /**
     * Can return null if createAdapter failed, which is why many callers check for it.
     */
    public VVMAdapter getVvmAdapter()
    {
    	return vvmAdapter;
    }

    /**
     * Schedules the switch between the two greeting types given in VVM_GREETING_SCHEDULING_TYPES
     * (the first for working hours, the second for after hours); the active greeting is the one
     * with flag bit 2. Both greetings must exist. The pending greeting alarm is always removed
     * first. A paused schedule sets no new alarm.
     */
    private void processChangeGreeting()
    {
        alarmManager.removeAlarms(ALARM_GREETING);
        if (VVMSettings.get(VVM_GREETING_SCHEDULING_STARTED, 0) == 0) // scheduling is in pause
        {
            greetingSchedulingEnable = false;
        }
        else
        {
            VVMStorage storage = VVMStorageFactory.createStorage("GREETINGS");
            VVMEntry[] entries = storage.getEntriesExcluding(512);
            int size = entries.length;
            VVMEntry greeting;
            VVMEntry buisness_greeting = null;
            VVMEntry after_hours_greeting = null;
            VVMEntry active_greeting = null;
            boolean needSync = false;
            String greetingsType = VVMSettings.get(VVM_GREETING_SCHEDULING_TYPES, "8,7");
            String[] temp = CommonUtils.split(greetingsType, ',');
            if (temp.length == 2)
            {
                int buisnessType = Integer.parseInt(temp[0]);
                int afterHoursType = Integer.parseInt(temp[1]);
                for (int i = 0; i < size; i++)
                {
                    greeting = entries[i];
                    if (greeting.getValue("GREETING_TYPE", 0) == afterHoursType)
                        after_hours_greeting = greeting;
                    else if (greeting.getValue("GREETING_TYPE", 0) == buisnessType)
                        buisness_greeting = greeting;
                    if ((greeting.getFlags() & 2) > 0)
                        active_greeting = greeting;
                }
                if (buisness_greeting != null && after_hours_greeting != null)
                {

                    greetingSchedulingEnable = true;

                    long nextoutTimer = getNextGreetingOutworkChangeTimer();
                    long nextBuisnessTimer = getNextGreetingWorkChangeTimer();
                    long alarmTime;
                    // The two timers return 0 exactly when their period is the current one: out is
                    // 0 in off-hours on a working day, work is 0 during working hours. Example
                    // with the defaults on Tuesday at 20:00: out is 0, so the after-hours greeting
                    // is activated and the alarm is set for Wednesday 08:00.
                    if (nextoutTimer == 0)
                    {
                        if (after_hours_greeting != active_greeting) //we must change it now
                        {
                            if (active_greeting != null)
                            {
                                active_greeting.setFlags(active_greeting.getFlags() & (~2));
                                storage.updateEntry(active_greeting);
                            }
                            after_hours_greeting.setFlags(after_hours_greeting.getFlags() | 2);
                            storage.updateEntry(after_hours_greeting);
                            //start sync
                            needSync = true;
                        }
                        alarmTime = nextBuisnessTimer;
                    }
                    else if (nextBuisnessTimer == 0)
                    {
                        if (buisness_greeting != active_greeting) //we must change it now
                        {
                            if (active_greeting != null)
                            {
                                active_greeting.setFlags(active_greeting.getFlags() & (~2));
                                storage.updateEntry(active_greeting);
                            }
                            buisness_greeting.setFlags(buisness_greeting.getFlags() | 2);
                            storage.updateEntry(buisness_greeting);
                            //start sync
                            needSync = true;
                        }
                        // During working hours the working-hours greeting is activated and the
                        // alarm goes to today's end hour.
                        alarmTime = nextoutTimer;
                    }
                    else
                    {
                        // When neither timer is 0, as on a non-working day, no greeting is
                        // switched and the alarm is set for the earlier boundary.
                        if (nextoutTimer > nextBuisnessTimer)
                            alarmTime = nextBuisnessTimer;
                        else
                            alarmTime = nextoutTimer;
                    }

                    // A local flag change is pushed to the server by a GREETINGS sync.
                    if (needSync)
                        doSync(0, "GREETINGS", 0);
                    AlarmManager.Alarm alarm = new AlarmManager.Alarm(ALARM_GREETING, alarmTime, null);
                    FactoryLogger.getLogger().write(3, LOG_TAG, "Setting greetings alarm");
                    alarmManager.addAlarm(alarm);
                }
            }
        }
    }

    /**
     * Returns 0 in off-hours on a working day. Otherwise it returns the end-hour time of today, or
     * of the next working day when today is not a working day. Only whole hours are compared, so
     * 17:30 with an end hour of 17 already counts as off-hours. Working days are Calendar
     * DAY_OF_WEEK digits found with indexOf in the comma list.
     */
    private long getNextGreetingOutworkChangeTimer()
    {
        //calculating time of next greeting schedule timer change
        Calendar cal = Calendar.getInstance();
        long now = System.currentTimeMillis();
        Date dt = new Date(now);
        cal.setTime(dt);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);

        String workingDays = VVMSettings.get(VVM_GREETING_WORKING_DAYS, "2,3,4,5,6");
        int startHour = VVMSettings.get(VVM_GREETING_WORKING_START_HOUR, 8);
        int endHour = VVMSettings.get(VVM_GREETING_WORKING_END_HOUR, 17);

        long outhoursTimer = 0;
        if ((currentHour >= startHour && currentHour < endHour) || workingDays.indexOf(String.valueOf(dow)) == -1) //we must know nearest time only if we are not during outhours now
        {
            try
            {
                if (workingDays.indexOf(String.valueOf(dow)) == -1)
                {
                    // dow % 7 + 1 is tomorrow in Calendar numbering (1 to 7), and the next two
                    // branches look two and three days ahead. Example for Friday (6): 7, then 1,
                    // then 2. If none of the three is a working day, today is kept.
                    if (workingDays.indexOf(String.valueOf(dow % 7 + 1)) != -1)
                    {
                        // Whole days are added as 86400000 ms each.
                        dt.setTime(86400000 + now);
                    }
                    else if (workingDays.indexOf(String.valueOf((dow + 1) % 7 + 1)) != -1)
                    {
                        dt.setTime(86400000 * 2 + now);
                    }
                    else if (workingDays.indexOf(String.valueOf((dow + 2) % 7 + 1)) != -1)
                    {
                        dt.setTime(86400000 * 3 + now);
                    }
                }
                cal.setTime(dt);
                int year = cal.get(Calendar.YEAR);
                int mon = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, mon);
                cal.set(Calendar.DAY_OF_MONTH, day);
                // Only hour, minute and second are set, so the milliseconds of the current time
                // remain in the result.
                cal.set(Calendar.HOUR_OF_DAY, endHour);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                Date time = cal.getTime();
                outhoursTimer = time.getTime();
            }
            catch (Exception e)
            {
                FactoryLogger.getLogger().write(3, LOG_TAG, "getNextGreetingOutworkChangeTimer exception");
                FactoryLogger.getLogger().write(3, LOG_TAG, e);
            }
            FactoryLogger.getLogger().write(3, LOG_TAG, "getNextGreetingOutworkChangeTimer returned " + outhoursTimer + " " + StandardDateParser.getRFC822Date(outhoursTimer));
        }
        return outhoursTimer;
    }

    /**
     * Returns 0 during working hours on a working day. Otherwise it returns the start-hour time of
     * the next working-hours period: today's start if it is before the start hour on a working
     * day, or the start of the next working day within three days.
     */
    private long getNextGreetingWorkChangeTimer()
    {
        //calculating time of next greeting schedule timer change
        Calendar cal = Calendar.getInstance();
        long now = System.currentTimeMillis();
        Date dt = new Date(now);
        cal.setTime(dt);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);

        String workingDays = VVMSettings.get(VVM_GREETING_WORKING_DAYS, "2,3,4,5,6");
        int startHour = VVMSettings.get(VVM_GREETING_WORKING_START_HOUR, 8);
        int endHour = VVMSettings.get(VVM_GREETING_WORKING_END_HOUR, 17);

        long inhoursTimer = 0;

        if ((currentHour < startHour) || (currentHour >= endHour) || (workingDays.indexOf(String.valueOf(dow)) == -1)) //we must know nearest time only if we are outside working hours now
        {
            try
            {
                // Before the start hour on a working day the date stays today; example: Wednesday
                // 06:00 gives Wednesday 08:00. At or after the start hour, or on a non-working
                // day, it moves to the next working day.
                if (currentHour >= startHour || workingDays.indexOf(String.valueOf(dow)) == -1)
                {
                    if (workingDays.indexOf(String.valueOf(dow % 7 + 1)) != -1)
                    {
                        dt.setTime(86400000 + now);
                    }
                    else if (workingDays.indexOf(String.valueOf((dow + 1) % 7 + 1)) != -1)
                    {
                        dt.setTime(86400000 * 2 + now);
                    }
                    else if (workingDays.indexOf(String.valueOf((dow + 2) % 7 + 1)) != -1)
                    {
                        dt.setTime(86400000 * 3 + now);
                    }
                }
                cal.setTime(dt);
                int year = cal.get(Calendar.YEAR);
                int mon = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, mon);
                cal.set(Calendar.DAY_OF_MONTH, day);
                cal.set(Calendar.HOUR_OF_DAY, startHour);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                Date time = cal.getTime();
                inhoursTimer = time.getTime();
            }
            catch (Exception e)
            {
                FactoryLogger.getLogger().write(3, LOG_TAG, "getNextGreetingWorkChangeTimer exception");
                FactoryLogger.getLogger().write(3, LOG_TAG, e);
            }
            FactoryLogger.getLogger().write(3, LOG_TAG, "getNextGreetingWorkChangeTimer returned " + inhoursTimer + " " + StandardDateParser.getRFC822Date(inhoursTimer));
        }
        return inhoursTimer;
    }
}
