/*
 * Counts usage events of the voicemail app in a settings-storage entry and periodically sends the
 * totals as a report, by SMS or HTTP POST, or forwards each event to a ReportCollectorGA tracker
 * when that is switched on. The static methods change counters in the entry whose ref id is
 * CURRENT_REF_ID. A collect timer renames that entry to READY_REF_ID, and a report timer renames
 * the ready entry to QUEUED_REF_ID and hands it to sendQueued, which formats it with buildReport.
 * Next collect and report times come from getNextStatisticsTime and are saved in the TIMES_REF_ID
 * entry, so init can run any step whose time passed while no timer was running. A retry timer
 * resends the queued entry after an HTTP failure or while HTTP sending is throttled.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.HTTPConnector;
import com.lanretec.framework.os.SMSConnector;
import com.lanretec.framework.os.impl.FactoryHTTPConnector;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactorySMSConnector;
import com.lanretec.framework.os.impl.FactoryTelephony;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.AES;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.ReportCollectorGA;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.StandardDateParser;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;

/**
 * Instances drive the schedule: init, or applyStatistcisParams which ends by calling init, arms
 * the timers, and every timer callback arrives in scTimerOnTimer, which tells the timers apart by
 * the Integer context each was armed with.
 */
public class ReportCollector implements SCTimer.SCTimerListener {
	private static final String LOG_TAG = "ENG_STATS";
	/**
	 * The counter record moves through three ref ids, CURRENT then READY then QUEUED, by renaming
	 * one entry; each rename first deletes any entry already holding the target id, so there is at
	 * most one of each.
	 */
	private static final String READY_REF_ID = "READY_REF_ID";
	private static final String CURRENT_REF_ID = "CURRENT_REF_ID";
	private static final String QUEUED_REF_ID = "QUEUED_REF_ID";
	/**
	 * Holds the scheduled collect and report times in epoch milliseconds; init compares them with
	 * the clock to catch steps missed while the app was not running.
	 */
	private static final String TIMES_REF_ID = "TIMES_REF_ID";
	/**
	 * Stored on the queued entry as the time of the last HTTP attempt, so HTTP sends are at least
	 * RETRY_OFFSET apart.
	 */
	private static final String SEND_TIME_FIELD = "SEND_TIME_FIELD";
	private static final String COLLECT_TIME_FIELD = "COLLECT_TIME_FIELD";
	private static final String REPORT_TIME_FIELD = "REPORT_TIME_FIELD";
	/**
	 * Parameter-list keys that buildReport fills from device, settings or inbox data instead of
	 * from the stored counters.
	 */
	private static final String STATS_VERSION = "VERSION";
	private static final String STATS_VARIANT_ID = "VARIANT_ID";
	private static final String STATS_VARIANT_VERSION = "VARIANT_VERSION";
	private static final String STATS_PLATFORM_NAME = "PLATFORM_NAME";
	private static final String STATS_PLATFORM_MANUFACTURER = "PLATFORM_MANUFACTURER";
	private static final String STATS_PLATFORM_INDEX = "PLATFORM_INDEX";
	private static final String STATS_IMSI = "IMSI";
	private static final String STATS_IMEI = "IMEI";
	private static final String STATS_MAIBOX = "MAILBOX";
	private static final String STATS_MESSAGES_STORED_TOTAL = "MESSAGES_STORED_TOTAL";
	private static final String STATS_MESSAGES_NEVER_LISTENED_TO = "MESSAGES_NEVER_LISTENED";
	private static final String STATS_MESSAGES_LISTENED_TO_ONCE = "MESSAGES_LISTENED_TO_ONCE";
	private static final String STATS_MESSAGES_LISTENED_TO_MORE_THAN_ONCE = "MESSAGES_LISTENED_TO_MORE_THAN_ONCE";
	private static final String STATS_PROTOCOL = "PROTOCOL";
	private static final String STATS_ACTIVATION_DATE = "ACTIVATION_DATE";
	private static final String STATS_ACTIVATION_STATE = "ACTIVATION_STATE";

	/**
	 * Values of the collect and report mode settings; NONE and any unlisted value make
	 * getNextStatisticsTime return 0, so no timer is armed.
	 */
	private static final int STATISTICS_MODE_NONE = 0;
	private static final int STATISTICS_MODE_DAILY = 1;
	private static final int STATISTICS_MODE_WEEKLY = 2;
	private static final int STATISTICS_MODE_MONTHLY = 3;
	
	/**
	 * 1800 seconds, that is 30 minutes: both the minimum gap between HTTP attempts and the retry
	 * delay after an HTTP error.
	 */
	private static final long RETRY_OFFSET = 1800 * 1000L;
	
	/**
	 * Passed as the Integer context when a timer is armed and switched on in scTimerOnTimer.
	 */
	private static final int COLLECT_TIMER = 0;
	private static final int REPORT_TIMER = 1;
	private static final int RETRY_TIMER = 2;
	/**
	 * Indexed by Calendar.MONTH, which counts January as 0; February is fixed at 28, so clamping a
	 * day never picks the 29th of February.
	 */
	private static final int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

	/** VVM settings used for statistics */
	static final String VVM_STATISTICS_ON = "VVM_STATISTICS_ON";
	static final String VVM_STATISTICS_ENCRYPT = "VVM_STATISTICS_ENCRYPT";
	static final String VVM_STATISTICS_PARAMETERS_LIST = "VVM_STATISTICS_PARAMETERS_LIST";
	static final String VVM_STATISTICS_SMS_PREFIX = "VVM_STATISTICS_SMS_PREFIX";
	static final String VVM_STATISTICS_SMS_NUMBER = "VVM_STATISTICS_SMS_NUMBER";
	static final String VVM_STATISTICS_URL = "VVM_STATISTICS_URL";
	static final String VVM_STATISTICS_COLLECT_MODE = "VVM_STATISTICS_COLLECT_MODE";
	static final String VVM_STATISTICS_COLLECT_DAY = "VVM_STATISTICS_COLLECT_DAY";
	static final String VVM_STATISTICS_COLLECT_TIME_MIN = "VVM_STATISTICS_COLLECT_TIME_MIN";
	static final String VVM_STATISTICS_COLLECT_USE_GMT = "VVM_STATISTICS_COLLECT_USE_GMT";
	static final String VVM_STATISTICS_REPORT_MODE = "VVM_STATISTICS_REPORT_MODE";
	static final String VVM_STATISTICS_REPORT_DAY = "VVM_STATISTICS_REPORT_DAY";
	static final String VVM_STATISTICS_REPORT_TIME_MIN = "VVM_STATISTICS_REPORT_TIME_MIN";
	static final String VVM_STATISTICS_REPORT_TIME_MIN_SPAN = "VVM_STATISTICS_REPORT_TIME_MIN_SPAN";
	static final String VVM_STATISTICS_REPORT_USE_GMT = "VVM_STATISTICS_REPORT_USE_GMT";
	static final String VVM_STATISTICS_GA_ON = "VVM_STATISTICS_GA_ON";
	static final String VVM_STATISTICS_GA_APP_ID = "VVM_STATISTICS_GA_APP_ID";
	
	/**
	 * Epoch milliseconds read by buildReport for ACTIVATION_DATE; 0 is treated as unset and
	 * reported as "000000".
	 */
	static final String VVM_ACTIVATION_DATE = "VVM_ACTIVATION_DATE";
	
	/**
	 * Counter names accepted by increment, decrement and setValue; with GA on, increment maps each
	 * to a category and action instead of counting it.
	 */
	static public final String STATS_MESSAGES_RECEIVED = "MESSAGES_RECEIVED";
	static public final String STATS_MESSAGES_DELETED_WITHOUT_LISTENING = "MESSAGES_DELETED_WITHOUT_LISTENING";
	
	static public final String STATS_MESSAGES_CALLED_BACK = "MESSAGES_CALLED_BACK";
	static public final String STATS_MESSAGES_REPLIED_SMS = "MESSAGES_REPLIED_SMS";
	static public final String STATS_MESSAGES_REPLIED_MMS = "MESSAGES_REPLIED_MMS";
	static public final String STATS_MESSAGES_REPLIED_EMAIL = "MESSAGES_REPLIED_EMAIL";
	static public final String STATS_MESSAGES_REPLIED_VVM = "MESSAGES_REPLIED_VVM";
	
	static public final String STATS_MESSAGES_FORWARDED_SMS = "MESSAGES_FORWARDED_SMS";
	static public final String STATS_MESSAGES_FORWARDED_MMS = "MESSAGES_FORWARDED_MMS";
	static public final String STATS_MESSAGES_FORWARDED_EMAIL = "MESSAGES_FORWARDED_EMAIL";
	static public final String STATS_MESSAGES_FORWARDED_VVM = "MESSAGES_FORWARDED_VVM";
	
	static public final String STATS_GREETING_CHANGED = "GREETING_CHANGED";
	
	static public final String STATS_APP_ACTIVATED = "APP_ACTIVATED";
	static public final String STATS_APP_OPENED = "APP_OPENED";
	static public final String STATS_MESSAGES_OPENED = "MESSAGES_OPENED";
	static public final String STATS_SETUP_ERROR = "SETUP_ERROR";
	static public final String STATS_APP_ERROR = "ERROR";
	static public final String STATS_IMSI_CHECK_FAILED = "IMSI_CHECK_FAILED";
	
	/**
	 * useGAStats caches VVM_STATISTICS_GA_ON; both fields are static and shared by every caller of
	 * increment.
	 */
	private static int useGAStats;
	private static ReportCollectorGA collectorGA;
	
	/**
	 * Reads one counter of the period still being collected, giving 0 when no CURRENT entry exists
	 * yet or the counter was never set.
	 */
	public static int getValue(String name) {
		VVMEntry curEntry = VVMStorageFactory.createSettingsStorage().findEntry(CURRENT_REF_ID);
		if (curEntry != null) {
			return curEntry.getValue(name, 0);
		}
		return 0;
	}
	
	/**
	 * Re-reads the settings on each call until a tracker is created, so switching GA on later
	 * takes effect; when GA is on but no tracking id is stored, collectorGA stays null and
	 * counting falls back to local storage.
	 */
	private static void initGA() {
		if(collectorGA == null) {
			useGAStats = VVMSettings.get(VVM_STATISTICS_GA_ON, 0);
			if (useGAStats == 1) {
				String appTrackingId = VVMSettings.get(VVM_STATISTICS_GA_APP_ID, null);
				if (appTrackingId == null) {
					FactoryLogger.getLogger().write(3, LOG_TAG, "GA application tracking id is null");
				} else {
					collectorGA = new ReportCollectorGA(appTrackingId);
				}
			} 
		}
	}
	
	/**
	 * With GA on and a tracker built, the event goes only to GA and the local counter is not
	 * touched, so the periodic report does not include it; otherwise the counter in the CURRENT
	 * entry is raised by one, creating the entry with value 1 on first use.
	 */
	public static void increment(String name) {
		FactoryLogger.getLogger().write(3, LOG_TAG, "increment for " + name);
		initGA();
		if (useGAStats == 1 && collectorGA!=null){
			int protocol = ProtocolManager.getInstance().getCurrentProtocol();
			// The mailbox username of the current protocol is sent as the event label, so events
			// can be grouped per mailbox.
			String mailbox = VVMSettings.get("PROTO_USERNAME", "", protocol);
			
			if(name.equals(STATS_MESSAGES_RECEIVED)) {
				collectorGA.trackEvent("Message", "New", mailbox, 1);
			} else
			if(name.equals(STATS_MESSAGES_DELETED_WITHOUT_LISTENING)) {
				collectorGA.trackEvent("Message", "Deleted without listening", mailbox, 1);
			} else
			if(name.equals(STATS_MESSAGES_CALLED_BACK)) {
				collectorGA.trackEvent("Message", "Called Back", mailbox, 1);
			} else
			if(name.equals(STATS_MESSAGES_REPLIED_SMS)) {
				collectorGA.trackEvent("Message", "Replied by sms", mailbox, 1);
			} else
			if(name.equals(STATS_MESSAGES_REPLIED_MMS)) {
				collectorGA.trackEvent("Message", "Replied by mms", mailbox, 1);
			} else
			if(name.equals(STATS_MESSAGES_REPLIED_EMAIL)) {
				collectorGA.trackEvent("Message", "Replied by email", mailbox, 1);
			} else
			if(name.equals(STATS_MESSAGES_REPLIED_VVM)) {
				collectorGA.trackEvent("Message", "Replied by vvm", mailbox, 1);
			} else
			if(name.equals(STATS_MESSAGES_FORWARDED_SMS)) {
				collectorGA.trackEvent("Message", "Froward by sms", mailbox, 1);
			} else
			if(name.equals(STATS_MESSAGES_FORWARDED_MMS)) {
				collectorGA.trackEvent("Message", "Froward by mms", mailbox, 1);
			} else
			if(name.equals(STATS_MESSAGES_FORWARDED_EMAIL)) {
				collectorGA.trackEvent("Message", "Froward by email", mailbox, 1);
			} else
			if(name.equals(STATS_MESSAGES_FORWARDED_VVM)) {
				collectorGA.trackEvent("Message", "Froward by vvm", mailbox, 1);
			} else
			if(name.equals(STATS_GREETING_CHANGED)) {
				collectorGA.trackEvent("Message", "Greeting changed", mailbox, 1);
			} else
			if(name.equals(STATS_APP_ACTIVATED)) {
				collectorGA.trackEvent("Application", "Activated", mailbox, 1);
			} else
			if(name.equals(STATS_APP_OPENED)) {
				collectorGA.trackEvent("Application", "Opened", mailbox, 1);
			} else
			if(name.equals(STATS_MESSAGES_OPENED)) {
				collectorGA.trackEvent("Message", "Opened", mailbox, 1);
			} else
			if(name.equals(STATS_SETUP_ERROR)) {
				collectorGA.trackEvent("Error", "Setup error", mailbox, 1);
			} else
			if(name.equals(STATS_IMSI_CHECK_FAILED)) {
				collectorGA.trackEvent("Error", "IMSI Check failed", mailbox, 1);
			}  else
			if(name.startsWith(STATS_APP_ERROR)) {
				String[] params = CommonUtils.split(name, ',');
				collectorGA.trackEvent("Error", params[1], mailbox, 1);
			} else {
				FactoryLogger.getLogger().write(3, LOG_TAG, "increment ga not supported" + name);
			}
		} else {
			// A missing CURRENT entry means no counter has been set since the last collect renamed
			// it away, so a fresh entry is added.
			VVMStorage stUS = VVMStorageFactory.createSettingsStorage();
			VVMEntry curEntry = stUS.findEntry(CURRENT_REF_ID);
			if (curEntry == null) {
				curEntry = new VVMEntry();
				curEntry.setRefId(CURRENT_REF_ID);
				curEntry.setValue(name, 1);
				stUS.addNewEntry(curEntry);
			} else {
				int val = curEntry.getValue(name, 0);
				curEntry.setValue(name, val + 1);
				stUS.updateEntry(curEntry);
			}
		}
	}
	/**
	 * Lowers a local counter but never below 0; it has no GA branch, and with no CURRENT entry it
	 * creates one holding 0 for this name.
	 */
	public static void decrement(String name) {
		FactoryLogger.getLogger().write(3, LOG_TAG, "decrement for " + name);
		VVMStorage stUS = VVMStorageFactory.createSettingsStorage();
		VVMEntry curEntry = stUS.findEntry(CURRENT_REF_ID);
		if (curEntry == null) {
			curEntry = new VVMEntry();
			curEntry.setRefId(CURRENT_REF_ID);
			curEntry.setValue(name, 0);
			stUS.addNewEntry(curEntry);
		} else {
			int val = curEntry.getValue(name, 0);
			if (val > 0)
				val--;
			curEntry.setValue(name, val);
			stUS.updateEntry(curEntry);
		}
	}
	/**
	 * Overwrites one local counter with an absolute value, creating the CURRENT entry if needed;
	 * like decrement, it ignores GA.
	 */
	public static void setValue(String name, int value) {
		FactoryLogger.getLogger().write(3, LOG_TAG, "set for " + name + " " + value);
		VVMStorage stUS = VVMStorageFactory.createSettingsStorage();
		VVMEntry curEntry = stUS.findEntry(CURRENT_REF_ID);
		if (curEntry == null) {
			curEntry = new VVMEntry();
			curEntry.setRefId(CURRENT_REF_ID);
			curEntry.setValue(name, value);
			stUS.addNewEntry(curEntry);
		} else {
			curEntry.setValue(name, value);
			stUS.updateEntry(curEntry);
		}
	}

	/**
	 * Created lazily on first use; each has this instance as listener.
	 */
	private SCTimer statsCollectTimer;
	private SCTimer statsReportTimer;
	private SCTimer statsRetryTimer;
	/**
	 * Seeded from the clock and used only for the random minute span and second added to scheduled
	 * times.
	 */
	private Random random = new Random(System.currentTimeMillis());
	
	ReportCollector() {
	}
	/**
	 * Runs in three steps: retry any report left queued, run a collect or report whose saved time
	 * has already passed, then arm fresh timers from the current settings.
	 */
	void init() {
		int netStatus = FactoryTelephony.getTelephonyObserver().getNetworkStatus();
		sendQueued(netStatus);
		long now = System.currentTimeMillis();
		VVMStorage stUS = VVMStorageFactory.createSettingsStorage();
		VVMEntry timesEntry = stUS.findEntry(TIMES_REF_ID);
		if (timesEntry != null) {
			long oldCollect = timesEntry.getValue(COLLECT_TIME_FIELD, 0L);
			// Collect runs before report, so data collected late moves straight into the queue in
			// the same pass; a saved time of 0 means nothing was scheduled.
			if (oldCollect != 0 && oldCollect < now) {
				collect();
			}
			long oldReport = timesEntry.getValue(REPORT_TIME_FIELD, 0L);
			if (oldReport != 0 && oldReport < now) {
				report();
			}
			// Both saved times are cleared so a step is not repeated on the next init;
			// setCollectTimer and setReportTimer write new ones when statistics are on.
			timesEntry.setValue(REPORT_TIME_FIELD, 0L);
			timesEntry.setValue(COLLECT_TIME_FIELD, 0L);
			stUS.updateEntry(timesEntry);
		}
		setCollectTimer();
		setReportTimer();
	}

	/**
	 * Each row is a code and a value, so params[i] needs at least two elements; codes are matched
	 * ignoring case and unknown codes are skipped.
	 */
	void applyStatistcisParams(String[][] params) {
		for (int i = 0; i < params.length; i++) {
			if (params[i][0].equalsIgnoreCase("st")) {
				// switch statistics on or off
				VVMSettings.set(VVM_STATISTICS_ON, params[i][1]);
			} else
			if (params[i][0].equalsIgnoreCase("se")) {
				// set encryption
				VVMSettings.set(VVM_STATISTICS_ENCRYPT, params[i][1]);
			} else
			if (params[i][0].equalsIgnoreCase("sl")) {
				// set list of parameters
				VVMSettings.set(VVM_STATISTICS_PARAMETERS_LIST, params[i][1]);
			} else
			if (params[i][0].equalsIgnoreCase("sx")) {
				// set sms prefix
				VVMSettings.set(VVM_STATISTICS_SMS_PREFIX, params[i][1]);
			} else
			if (params[i][0].equalsIgnoreCase("su")) {
				// set statistics url
				VVMSettings.set(VVM_STATISTICS_URL, params[i][1]);
			} else
			if (params[i][0].equalsIgnoreCase("sn")) {
				// set sms number
				VVMSettings.set(VVM_STATISTICS_SMS_NUMBER, params[i][1]);
			} else
			if (params[i][0].equalsIgnoreCase("scp")) {
				// set collect period
				String[] scpParts = CommonUtils.split(params[i][1], '|');
				// The collect period needs exactly four '|' fields: mode, day, time as HHMM, and a
				// GMT flag; any other count leaves every collect setting unchanged.
				if (scpParts.length == 4) {
					VVMSettings.set(VVM_STATISTICS_COLLECT_MODE, scpParts[0]);
					VVMSettings.set(VVM_STATISTICS_COLLECT_DAY, scpParts[1]);
					if (scpParts[2].length() == 4) {
						String hh = scpParts[2].substring(0, 2);
						String mm = scpParts[2].substring(2);
						// The time is stored as minutes after midnight, so "0830" becomes 8 * 60 +
						// 30 = 510; a time not four characters long keeps the previous value.
						VVMSettings.set(VVM_STATISTICS_COLLECT_TIME_MIN, Integer.parseInt(hh) * 60  + Integer.parseInt(mm));
					}
					VVMSettings.set(VVM_STATISTICS_COLLECT_USE_GMT, scpParts[3]);
				}
			} else
			if (params[i][0].equalsIgnoreCase("ssp")) {
				// set send period
				String[] scpParts = CommonUtils.split(params[i][1], '|');
				// The send period takes the same four fields plus an optional fifth, the width in
				// minutes of the random window added to the report time.
				if (scpParts.length >= 4) {
					VVMSettings.set(VVM_STATISTICS_REPORT_MODE, scpParts[0]);
					VVMSettings.set(VVM_STATISTICS_REPORT_DAY, scpParts[1]);
					if (scpParts[2].length() == 4) {
						String hh = scpParts[2].substring(0, 2);
						String mm = scpParts[2].substring(2);
						VVMSettings.set(VVM_STATISTICS_REPORT_TIME_MIN, Integer.parseInt(hh) * 60  + Integer.parseInt(mm));
					}
					VVMSettings.set(VVM_STATISTICS_REPORT_USE_GMT, scpParts[3]);
					if (scpParts.length > 4) 
						VVMSettings.set(VVM_STATISTICS_REPORT_TIME_MIN_SPAN, scpParts[4]);
				}
			}
		}
		// Settings are saved before init so the rescheduled timers read the new values.
		VVMSettings.saveSettings();
		init();
	}
	
	/**
	 * SMS is chosen whenever a number is set and the lowest bit of netStatus is set; otherwise
	 * HTTP is used if a URL is set and netStatus is nonzero. In every other case the entry stays
	 * queued.
	 */
	void sendQueued(final int netStatus) {
		final VVMStorage stUS = VVMStorageFactory.createSettingsStorage();
		final VVMEntry queuedEntry = stUS.findEntry(QUEUED_REF_ID);
		if (queuedEntry != null) {
			String statsString = buildReport(queuedEntry);
			FactoryLogger.getLogger().write(3, LOG_TAG, "Sending report " + statsString);
			// An empty report, from an empty parameter list for example, sends nothing and leaves
			// the entry queued.
			if (statsString.length() > 0) {
				String phoneNo = VVMSettings.get(VVM_STATISTICS_SMS_NUMBER, "");
				if (phoneNo.length() > 0 && (netStatus & 1) != 0) {
					String idText = VVMSettings.get(VVM_STATISTICS_SMS_PREFIX, "");
					String sms = idText + statsString;
					SMSConnector sConn = FactorySMSConnector.getSMSConnector();
					sConn.sendSms(phoneNo, sms.getBytes(), false, new SMSConnector.SMSListener() {
						public void smsOnStartListening(int status) {}
						public void smsOnSend(int status) {
							FactoryLogger.getLogger().write(3, LOG_TAG, "stats sent by SMS, error " + status);
							// The entry is removed only on status 0; on any other status it stays
							// queued for the next call.
							if (status == 0) {
								stUS.deleteEntry(queuedEntry);
							}
						}
						public void smsOnIncomingMessage(byte[] sms, int port, String num, String spCode) {}
					});
				} else {
					String url = VVMSettings.get(VVM_STATISTICS_URL, "");
					if (url.length() > 0 && netStatus != 0) {
						// With no stored send time the default is Long.MIN_VALUE, and adding 30
						// minutes keeps it far in the past, so the first attempt goes out at once.
						long sendTime = queuedEntry.getValue(SEND_TIME_FIELD, Long.MIN_VALUE);
						sendTime += RETRY_OFFSET;
						long now = System.currentTimeMillis();
						if (sendTime < now) {
							// The new send time is set on the in-memory entry before it is deleted
							// from storage, so if the error handler re-adds that object, the next
							// attempt is held back by RETRY_OFFSET.
							queuedEntry.setValue(SEND_TIME_FIELD, now);
							stUS.deleteEntry(queuedEntry);
							FactoryLogger.getLogger().write(3, LOG_TAG, "stats url= " + url);
							HTTPConnector httpConn = FactoryHTTPConnector.getHTTPConnector();
							httpConn.setListener(new HTTPConnector.HTTPListener() {
								public void httpOnError(int error) {
									FactoryLogger.getLogger().write(3, LOG_TAG, "HTTP failed " + error);
									VVMEntry entryQueued = stUS.findEntry(QUEUED_REF_ID);
									// The entry is re-added only if no newer one has been queued
									// meanwhile, for example by a report() during the request, so
									// a newer report is never overwritten.
									if (entryQueued == null) {
										stUS.addNewEntry(queuedEntry);
										if (statsRetryTimer == null)
											statsRetryTimer = new SCTimer(ReportCollector.this);
										statsRetryTimer.resetTimer();
										statsRetryTimer.setTimer(RETRY_OFFSET, new Integer(RETRY_TIMER));
									}
								}
								// Any HTTP response code counts as delivered: the entry was
								// already deleted and is not restored here.
								public void httpOnResponse(int code, byte[] received, int length, Hashtable headers) {
									FactoryLogger.getLogger().write(3, LOG_TAG, "stats sent by HTTP, code " + code);
								}
							});
							httpConn.makeRequest(url, "POST", null, new ByteArrayInputStream(statsString.getBytes()), statsString.length());
						} else {
							// Throttled: the retry timer fires when the 30 minutes since the last
							// attempt have passed, for example after 10 more minutes if the last
							// attempt was 20 minutes ago.
							if (statsRetryTimer == null)
								statsRetryTimer = new SCTimer(ReportCollector.this);
							statsRetryTimer.resetTimer();
							statsRetryTimer.setTimer(sendTime - now, new Integer(RETRY_TIMER));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Produces "label=value;" pairs in the order of the configured list, optionally AES-encrypted
	 * and Base64-encoded; an empty list or null entry gives an empty string.
	 */
	private String buildReport(VVMEntry queuedEntry) {
		StringBuffer statsBuffer = new StringBuffer();
		String listString = VVMSettings.get(VVM_STATISTICS_PARAMETERS_LIST, "");
		FactoryLogger.getLogger().write(3, LOG_TAG, "buildReport() parameters list " + listString);
		if (listString.length() > 0 && queuedEntry != null) {
			int protocol = ProtocolManager.getInstance().getCurrentProtocol();
			VVMStorage inboxStorage = VVMStorageFactory.createStorage("INBOX");
			// The inbox counts describe the mailbox when the report is built, not the period being
			// reported.
			VVMEntry[] entries = inboxStorage.getEntriesExcluding(0);
			int mTotal = entries.length;
			int mNever = 0;
			int mOnce = 0;
			int mMany = 0;
			for (int i = 0; i < entries.length; i++) {
				// flag bit 1 marks a message that has been listened to
				if ((entries[i].getFlags() & 1) == 0)
					mNever++;
				else {
					// A listened message counts as "many" only with a listen count above 1; a
					// missing count reads as 0 and falls into "once".
					if (entries[i].getValue("ENTRY_LISTEN_COUNT", 0) > 1)
						mMany++;
					else
						mOnce++;
				}
			}
			// The list has the form "KEY=label;KEY=label": "IMEI=i;MESSAGES_RECEIVED=r" with 3
			// messages received yields "i=<IMEI>;r=3;", so the label chosen in the list is what
			// the receiver sees.
			String[] paramArray = CommonUtils.split(listString, ';');
			for (int i = 0; i < paramArray.length; i++) {
				String[] paramPair = CommonUtils.split(paramArray[i], '=');
				// Items without exactly one '=' are skipped silently.
				if (paramPair.length == 2) {
					if (paramPair[0].equals(STATS_IMEI)) {
						statsBuffer.append(paramPair[1]); statsBuffer.append('='); statsBuffer.append(UtilsOS.getIMEI()); statsBuffer.append(';');
					} else
					if (paramPair[0].equals(STATS_IMSI)) {
						statsBuffer.append(paramPair[1]); statsBuffer.append('='); statsBuffer.append(UtilsOS.getIMSI()); statsBuffer.append(';');
					} else 
					if (paramPair[0].equals(STATS_MAIBOX)) {
						statsBuffer.append(paramPair[1]); statsBuffer.append('='); statsBuffer.append(VVMSettings.get("PROTO_USERNAME", "", protocol)); statsBuffer.append(';');
					} else
					if (paramPair[0].equals(STATS_PLATFORM_NAME)) {
						statsBuffer.append(paramPair[1]); statsBuffer.append('='); statsBuffer.append(UtilsOS.getPlatform()); statsBuffer.append(';');
					} else
					if (paramPair[0].equals(STATS_PLATFORM_INDEX)) {
						statsBuffer.append(paramPair[1]); statsBuffer.append('='); statsBuffer.append(UtilsOS.getPlatformIndex()); statsBuffer.append(';');
					} else
					if (paramPair[0].equals(STATS_PLATFORM_MANUFACTURER)) {
						statsBuffer.append(paramPair[1]); statsBuffer.append('='); statsBuffer.append(UtilsOS.getManufacturerName()); statsBuffer.append(';');
					} else
					if (paramPair[0].equals(STATS_VERSION)) {
						statsBuffer.append(paramPair[1]); statsBuffer.append('='); statsBuffer.append(Variants.getVariant(0)); statsBuffer.append(';');
					} else
					if (paramPair[0].equals(STATS_VARIANT_ID)) {
						statsBuffer.append(paramPair[1]); statsBuffer.append('='); statsBuffer.append(Variants.getVariant(1)); statsBuffer.append(';');
					} else
					if (paramPair[0].equals(STATS_VARIANT_VERSION)) {
						statsBuffer.append(paramPair[1]); statsBuffer.append('='); statsBuffer.append(Variants.getVariant(2)); statsBuffer.append(';');
					} else
					if (paramPair[0].equals(STATS_PROTOCOL)) {
						statsBuffer.append(paramPair[1]); statsBuffer.append('='); statsBuffer.append(protocol); statsBuffer.append(';');
					} else
					if (paramPair[0].equals(STATS_ACTIVATION_DATE)) {
						statsBuffer.append(paramPair[1]); statsBuffer.append('=');
						long actDate = VVMSettings.get(VVM_ACTIVATION_DATE, 0L); 
						if (actDate == 0L)
							statsBuffer.append("000000");
						else {
							// Formatted as day, month and two-digit year, each two places;
							// Calendar.MONTH starts at 0, hence the +1.
							Calendar cl = Calendar.getInstance();
							cl.setTime(new Date(actDate));
							statsBuffer.append(CommonUtils.formatNo(cl.get(Calendar.DAY_OF_MONTH), 2));
							statsBuffer.append(CommonUtils.formatNo(cl.get(Calendar.MONTH) + 1, 2));
							statsBuffer.append(CommonUtils.formatNo(cl.get(Calendar.YEAR) % 100, 2));
						}
						statsBuffer.append(';');
					} else
					if (paramPair[0].equals(STATS_ACTIVATION_STATE)) {
						statsBuffer.append(paramPair[1]); statsBuffer.append('=');
						// Reports 1 when the protocol has no stored PROTO_ACTIVE value.
						int active = VVMSettings.get("PROTO_ACTIVE", 1, protocol);
						statsBuffer.append(active); statsBuffer.append(';');
					} else
					if (paramPair[0].equals(STATS_MESSAGES_STORED_TOTAL)) {
						statsBuffer.append(paramPair[1]); statsBuffer.append('='); statsBuffer.append(mTotal); statsBuffer.append(';');
					} else
					if (paramPair[0].equals(STATS_MESSAGES_NEVER_LISTENED_TO)) {
						statsBuffer.append(paramPair[1]); statsBuffer.append('='); statsBuffer.append(mNever); statsBuffer.append(';');
					} else
					if (paramPair[0].equals(STATS_MESSAGES_LISTENED_TO_ONCE)) {
						statsBuffer.append(paramPair[1]); statsBuffer.append('='); statsBuffer.append(mOnce); statsBuffer.append(';');
					} else
					if (paramPair[0].equals(STATS_MESSAGES_LISTENED_TO_MORE_THAN_ONCE)) {
						statsBuffer.append(paramPair[1]); statsBuffer.append('='); statsBuffer.append(mMany); statsBuffer.append(';');
					} else {
						// Any other key is read as a counter name from the queued entry, giving 0
						// when that counter was never incremented in the period.
						statsBuffer.append(paramPair[1]); statsBuffer.append('='); statsBuffer.append(queuedEntry.getValue(paramPair[0], 0)); statsBuffer.append(';');
					}
				}
			}
		}
		String statsString = statsBuffer.toString();
		FactoryLogger.getLogger().write(3, LOG_TAG, "buildReport() stats " + statsString);
		if (statsString.length() > 0) {
			try {
				// Encryption is applied only when the setting is exactly 1; otherwise the plain
				// text is returned.
				if (VVMSettings.get(VVM_STATISTICS_ENCRYPT, 0) == 1) {
					String key = Variants.getVariant(3);
					// A key shorter than the AES block size is padded with '0' characters up to
					// that size; a key that long or longer is used unchanged.
					int keylen = key.length();
					// pad the key with '0' up to the AES block size
					for (int i = 0; i < AES.getBlockSize() - keylen; i++)
						key += "0";
					byte[] statsAES = CommonUtils.aes(true, statsString.toString().getBytes(), key);
					Base64Encoder enc = new Base64Encoder();
					byte[] finalStats = enc.encode(statsAES, false);
					statsString = new String(finalStats);
					FactoryLogger.getLogger().write(3, LOG_TAG, "buildReport() encrypted stats " + statsString);
					return statsString;
				}
			} catch(Exception  e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "buildReport() exception");
				FactoryLogger.getLogger().write(3, LOG_TAG, e);
			}
		}
		return statsString;
	}
	
	/**
	 * The computed time is saved in the TIMES entry as well as armed, so init can detect a report
	 * missed while the app was not running.
	 */
	private void setReportTimer() {
		int useStats = VVMSettings.get(VVM_STATISTICS_ON, 0);
		if (useStats == 1) {
			if (statsReportTimer == null)
				statsReportTimer = new SCTimer(this);
			statsReportTimer.resetTimer();
			long nextReport = 0;
			nextReport = getNextStatisticsTime(VVMSettings.get(VVM_STATISTICS_REPORT_MODE, STATISTICS_MODE_NONE),
					VVMSettings.get(VVM_STATISTICS_REPORT_DAY, 1),
					VVMSettings.get(VVM_STATISTICS_REPORT_TIME_MIN, 0), 
					VVMSettings.get(VVM_STATISTICS_REPORT_TIME_MIN_SPAN, 0),
					VVMSettings.get(VVM_STATISTICS_REPORT_USE_GMT, 0));
			VVMStorage stUS = VVMStorageFactory.createSettingsStorage();
			VVMEntry timesEntry = stUS.findEntry(TIMES_REF_ID);
			if (timesEntry == null) {
				timesEntry = new VVMEntry();
				timesEntry.setRefId(TIMES_REF_ID);
				stUS.addNewEntry(timesEntry);
			}
			long now = System.currentTimeMillis();
			// A result of 0 arms no timer and leaves any saved report time unchanged.
			if (nextReport > 0) {
				timesEntry.setValue(REPORT_TIME_FIELD, nextReport);
				statsReportTimer.setTimer(nextReport - now, new Integer(REPORT_TIMER));
			}
			stUS.updateEntry(timesEntry);
		} else {
			if (statsReportTimer != null)
				statsReportTimer.resetTimer();
		}
	}
	
	/**
	 * Passes a span of 0, so collect times get a random second but no random minutes, unlike
	 * report times.
	 */
	private void setCollectTimer() {
		int useStats = VVMSettings.get(VVM_STATISTICS_ON, 0);
		if (useStats == 1) {
			long now = System.currentTimeMillis();
			if (statsCollectTimer == null)
				statsCollectTimer = new SCTimer(this);
			statsCollectTimer.resetTimer();
			long nextCollect = getNextStatisticsTime(VVMSettings.get(VVM_STATISTICS_COLLECT_MODE, STATISTICS_MODE_NONE),
					VVMSettings.get(VVM_STATISTICS_COLLECT_DAY, 1),
					VVMSettings.get(VVM_STATISTICS_COLLECT_TIME_MIN, 0), 
					0,
					VVMSettings.get(VVM_STATISTICS_COLLECT_USE_GMT, 0));
			VVMStorage stUS = VVMStorageFactory.createSettingsStorage();
			VVMEntry timesEntry = stUS.findEntry(TIMES_REF_ID);
			if (timesEntry == null) {
				timesEntry = new VVMEntry();
				timesEntry.setRefId(TIMES_REF_ID);
				stUS.addNewEntry(timesEntry);
			}
			if (nextCollect > 0) {
				timesEntry.setValue(COLLECT_TIME_FIELD, nextCollect);
				statsCollectTimer.setTimer(nextCollect - now, new Integer(COLLECT_TIMER));
			}
			stUS.updateEntry(timesEntry);
		} else {
			if (statsCollectTimer != null)
				statsCollectTimer.resetTimer();
		}
	}
	
	/**
	 * Builds today's target time from dayMins plus a random span and second, then moves it forward
	 * by the day, week or month rule of the mode; returns 0 for NONE or unknown modes.
	 */
	private long getNextStatisticsTime(int mode, int day, int dayMins, int spanMins, int useGMT) {
		FactoryLogger.getLogger().write(3, LOG_TAG, "getNextStatisticsTime, mode " + mode + " day " + day + " dayMins " + dayMins + " useGMT " + useGMT + " now " + StandardDateParser.getRFC822Date());
		Calendar cal = Calendar.getInstance();
		long offset = 0;
		// When useGMT is 1, the zone's raw offset, plus one hour if the zone uses daylight time at
		// all, is added to the result.
		if (useGMT == 1) {
			TimeZone timezone = TimeZone.getDefault();
			if(timezone.useDaylightTime()) {
				offset = timezone.getRawOffset() + (3600 * 1000);
			} else {
				offset = timezone.getRawOffset();
			}
		}
		long now = System.currentTimeMillis();
		Date dt = new Date(now);
		cal.setTime(dt);
		// The span is a random number of minutes in [0, spanMins), capped so the time of day does
		// not pass 1440 minutes; for example, dayMins 1430 with span 25 becomes span 10.
		int span = (int)(random.nextDouble() * spanMins);
		if (dayMins + span > 1440) 
			span = 1440 - dayMins;
		cal.set(Calendar.HOUR_OF_DAY, (dayMins + span) / 60);
		cal.set(Calendar.MINUTE, (dayMins + span) % 60);
		// A random second spreads devices that share the same scheduled minute.
		int sec = (int)(random.nextDouble() * 60);
		if (sec > 59)
			sec = 59;
		cal.set(Calendar.SECOND, sec);
		long ret = 0;
		try {
			switch (mode) {
				case STATISTICS_MODE_DAILY:
					{
						// If today's target has passed, a full day is added: at 09:00 with dayMins
						// 510, the result is 08:30 plus the random second tomorrow.
						long diff = cal.getTime().getTime() - now;
						if (diff <= 0)
							diff = 24 * 3600 * 1000;
						else
							diff = 0;
						ret = cal.getTime().getTime() + offset + diff;
					}
					break;
				case STATISTICS_MODE_WEEKLY:
					{
						// The day is compared with Calendar.DAY_OF_WEEK, where Sunday is 1: day 2
						// on a weekday of 4 gives diff -2, so 7 - 2 = 5 days are added.
						int dow = cal.get(Calendar.DAY_OF_WEEK);
						long diff = (long)day - (long)dow;
						if (diff < 0)
							diff = (7 + diff) * 1000 * 3600 * 24;
						else
							if (diff == 0) {
								diff = cal.getTime().getTime() - now;
								if (diff <= 0)
									diff = 7 * 24 * 3600 * 1000;
								else
									diff = 0;
							}
							else
								diff *= 1000 * 3600 * 24;
						ret = cal.getTime().getTime() + offset + diff;
					}
					break;
				case STATISTICS_MODE_MONTHLY:
					{
						// A day already passed this month moves to that day next month; today
						// moves to next month only if the target time has passed.
						int dom = cal.get(Calendar.DAY_OF_MONTH);
						long diff = (long)day - (long)dom;
						if (diff < 0) {
							setCalendarToNextMonth(cal, day);
							diff = 0;
						}
						else
							if (diff == 0) {
								if (cal.getTime().getTime() - now <= 0)
									setCalendarToNextMonth(cal, day);
								else
									diff = 0;
							}
							else {
									// A day past the month's end is clamped to the last day: day
									// 31 in April on the 10th gives 30 - 10 = 20 days ahead.
									int m = cal.get(Calendar.MONTH);
									int days = DAYS_IN_MONTH[m];
									if (day > days)
										days = DAYS_IN_MONTH[m];
									else
										days = day;
									diff = (long)days - (long)dom;
									diff *= 1000 * 3600 * 24;
								}
						ret = cal.getTime().getTime() + offset + diff;
					}
					break;
				// No mode matched, so ret stays 0 and the callers arm no timer.
				default:
					break;
			}
		} catch (Exception e) {
			FactoryLogger.getLogger().write(3, LOG_TAG, "getNextStatisticsTime exception");
			FactoryLogger.getLogger().write(3, LOG_TAG, e);
		}
		FactoryLogger.getLogger().write(3, LOG_TAG, "getNextStatisticsTime returned " + ret + " " + StandardDateParser.getRFC822Date(ret));
		return ret;
	}
	/**
	 * December rolls over to January of the next year, and the day is clamped to the target
	 * month's length, so day 31 in January becomes the 28th of February.
	 */
	private void setCalendarToNextMonth(Calendar cal, int day) {
		int m = cal.get(Calendar.MONTH);
		if (m == Calendar.DECEMBER) {
			m = 0;
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
		} else {
			m++;
		}
		int i = day;
		if (i > DAYS_IN_MONTH[m])
			i = DAYS_IN_MONTH[m];
		cal.set(Calendar.MONTH, m);
		cal.set(Calendar.DAY_OF_MONTH, i);
	}
	
	/**
	 * Ends the current period: any older ready entry is dropped and the current entry, created
	 * empty if missing, becomes the ready one.
	 */
	private void collect() {
		VVMStorage stUS = VVMStorageFactory.createSettingsStorage();
		VVMEntry curEntry = stUS.findEntry(CURRENT_REF_ID);
		if (curEntry == null) {
			curEntry = new VVMEntry();
			curEntry.setRefId(CURRENT_REF_ID);
			stUS.addNewEntry(curEntry);
		}
		FactoryLogger.getLogger().write(3, LOG_TAG, "collecting data");
		VVMEntry readyEntry = stUS.findEntry(READY_REF_ID);
		if (readyEntry != null) {
			stUS.deleteEntry(readyEntry);
		}
		// After the rename no CURRENT entry exists, so the next increment starts all counters from
		// zero.
		curEntry.setRefId(READY_REF_ID);
		stUS.updateEntry(curEntry);
	}
	
	/**
	 * Does nothing when no ready entry exists, so a report with no collect since the last report
	 * sends nothing new.
	 */
	private void report() {
		VVMStorage stUS = VVMStorageFactory.createSettingsStorage();
		VVMEntry readyEntry = stUS.findEntry(READY_REF_ID);
		if (readyEntry != null) {
			FactoryLogger.getLogger().write(3, LOG_TAG, "reporting data");
			VVMEntry queuedEntry = stUS.findEntry(QUEUED_REF_ID);
			if (queuedEntry != null) {
				stUS.deleteEntry(queuedEntry);
			}
			readyEntry.setRefId(QUEUED_REF_ID);
			stUS.updateEntry(readyEntry);
			
			int netStatus = FactoryTelephony.getTelephonyObserver().getNetworkStatus();
			sendQueued(netStatus);
		}
	}
	
	/**
	 * The collect and report branches rearm their timers for the next period after running; the
	 * retry branch does not rearm itself, because sendQueued arms it again when needed.
	 */
	public void scTimerOnTimer(Object context) {
		Integer timerId = (Integer)context;
		switch (timerId.intValue()) {
			case COLLECT_TIMER:
				collect();
				setCollectTimer();
				break;
			case REPORT_TIMER:
				// A pending retry is cancelled first, because report() queues newer data and sends
				// it at once.
				if (statsRetryTimer != null) {
					statsRetryTimer.resetTimer();
				}
				report();
				setReportTimer();
				break;
			case RETRY_TIMER:
				int netStatus = FactoryTelephony.getTelephonyObserver().getNetworkStatus();
				sendQueued(netStatus);
				break;
			default:
				break; 
		}
	}

}
