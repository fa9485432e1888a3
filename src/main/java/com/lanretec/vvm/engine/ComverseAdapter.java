/*
 * Adapts the IMAP voicemail adapter to a server that is driven by SMS. Incoming SYNC and STATUS
 * texts become queued SMSAction requests and stored protocol settings, and outgoing ACTIVATE,
 * DEACTIVATE or STATUS texts request a fresh STATUS reply. Uploads for action 2 go through an SMTP
 * engine, while the other traffic goes through the base IMAP path. Fetched headers are mapped to
 * entry types, and the active greeting is marked with an IMAP keyword through UID STORE. PIN and
 * language changes are sent as raw tagged commands. The imapState value set before each send
 * decides how checkResponse and parseResponse read the reply.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.EventDispatcher;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ComverseAdapter extends IMAPAdapter implements SMTPListener {

	/**
	 * Setting key whose value, by default PROTO_CLIENT_TYPE_VALUE, is written after "dt=" in each
	 * ACTIVATE or DEACTIVATE text built by sendActiveSMS.
	 */
	protected static final String		PROTO_CLIENT_TYPE		= "PROTO_CLIENT_TYPE";
	private static final String			PROTO_CLIENT_TYPE_VALUE	= "1";
	protected static final String		CLIENT_TYPE				= "dt";

	/**
	 * Parameter names that processSTATUSField matches without regard to case; each one stores its
	 * value under a PROTO_ setting of the current protocol. SYNC, ACTIVATE and DEACTIVATE are
	 * command words rather than parameter names.
	 */
	protected static final String		SMTP_USER				= "SMTP_U";
	protected static final String		SMTP_PWD				= "SMTP_PW";
	protected static final String		IMAP_PORT				= "IPT";
	protected static final String		SMTP_PORT				= "SPT";
	protected static final String		DESTINATION_NO			= "DN";
	protected static final String		PASSWORD				= "PW";
	protected static final String		USERNAME				= "U";
	protected static final String		SYNC					= "SYNC";
	protected static final String		DEACTIVATE				= "DEACTIVATE";
	protected static final String		ACTIVATE				= "ACTIVATE";
	protected static final String		SERVER					= "SRV";
	protected static final String		TUI_NO					= "TUI";

	/**
	 * The EV parameter of a SYNC text and the values it can take; each value queues a different
	 * SMSAction.
	 */
	protected static final String		EVENT					= "EV";
	protected static final String		GREETINGS_CHANGE		= "GU";
	protected static final String		MAILBOX_UPDATE			= "MBU";
	protected static final String		NEW_MESSAGE				= "NM";

	/**
	 * Values of the "st" STATUS parameter, mapped to PROTO_STATE: B gives 3, U gives 0, R gives 2
	 * and N gives 1. P leaves the state at 2 if it was already 2 and otherwise sets it to 0.
	 */
	protected static final String		STATUS_BLOCKED			= "B";
	protected static final String		STATUS_UNKNOWN			= "U";
	protected static final String		STATUS_PROVISIONED		= "P";
	protected static final String		STATUS_READY			= "R";
	protected static final String		STATUS_NEW				= "N";

	protected static final String		TXT						= "TXT";
	protected static final String		STATUS					= "STATUS";
	protected static final String		PIN_MANDATORY			= "PM";
	protected static final String		PIN_LENGTH				= "PW_LEN";
	protected static final String		GREETING_MANDATORY		= "GM";
	protected static final String		STATUS_STATUS			= "st";
	protected static final String		STATUS_RC				= "RC";
	protected static final String		GREETING_LEN			= "G_LEN";
	protected static final String		GREETING_VS_LEN			= "VS_LEN";
	protected static final String		LANGUAGES				= "LANG";

	/**
	 * Raw tagged commands written straight to the socket; CommonUtils.format fills in {0} and {1},
	 * and the CNS1, CNS2 and CNS3 tags come back in the replies.
	 */
	private static final String			PIN_CHANGE				= "CNS1 CHANGE_TUI_PWD PWD={0} OLD_PWD={1}\r\n";
	private static final String			LANGUAGE_CHANGE			= "CNS2 CHANGE_VM_LANG LANG={0}\r\n";
	private static final String			CLOSE_NUT				= "CNS3 CLOSE_NUT\r\n";

	/**
	 * Message-Context header values; headerToEntry maps them to entry types and
	 * makeCustomHeaderFields writes them.
	 */
	private static final String			VOICE_MESSAGE			= "VOICE-MESSAGE";
	private static final String			VIDEO_MESSAGE			= "VIDEO-MESSAGE";
	private static final String			FAX_MESSAGE				= "FAX-MESSAGE";
	private static final String			DELIVERY_STATUS			= "delivery-status";
	private static final String			RECEIPT_DISPOSITION		= "reciept-disposition-notification";
	private static final String			ECC_MESSAGE				= "X-empty-call-capture-message";
	private static final String			NM_MESSAGE				= "X-number-message";
	private static final String			INFOTAINMENT_MESSAGE	= "X-voice-infotainment-message";

	protected static final String		GREETING_TYPE_HEADER	= "X-CNS-Greeting-Type";
	protected static final String		CONTENT_PAGES_HEADER	= "X-Content-Pages";

	private static final String			NORMAL_GREETING			= "normal-greeting";
	private static final String			VOICE_SIGNATURE			= "voice-signature";

	/**
	 * IMAP keyword that marks the active greeting on the server; it is added in
	 * setActiveGreetingIfNeeded and removed in updateFlags.
	 */
	protected static final String		CNC_GREETING_ON			= "$CNS-Greeting-On";

	/**
	 * Values of the RC parameter in a STATUS text; onIncomingMessage turns each non-zero code into
	 * a negative session error.
	 */
	private static final int			NO_ERROR				= 0;
	private static final int			SYSTEM_ERROR			= 1;
	private static final int			SUBSCRIBER_ERROR		= 2;

	/**
	 * First SMS field that onIncomingMessage treats as an optional prefix and skips when it
	 * matches.
	 */
	protected static final String		VVM_OMTP_DEFAULT_SMS_PREFIX			= "VVM_OMTP_DEFAULT_SMS_PREFIX";
	protected static final String		VVM_OMTP_DEFAULT_SMS_PREFIX_VALUE	= "//VVM";

	/**
	 * When this setting is 1, an activation sends a bare STATUS request in place of ACTIVATE.
	 */
	protected static final String		PROTO_DONT_USE_ACTIVATE	= "PROTO_DONT_USE_ACTIVATE";

	/**
	 * Created on the first SMTP upload and reused after that; destroy releases it and sets it to
	 * null.
	 */
	protected SMTPEngine				smtp;

	/**
	 * TXT value from the most recent SYNC text; stop and each new SYNC clear it.
	 */
	protected String					lastAlert				= "";

	/**
	 * Text and arrival time of the last STATUS text, used to drop a repeat that arrives within
	 * VVM_SKIP_REPEATED_SMS_IN_MIN minutes. sendActiveSMS clears the text so the reply to a new
	 * request is never dropped.
	 */
	protected String previousStatusSmsText = "";
	private long previousStatusSmsTimestamp = 0;

	/**
	 * When non-zero, closeWizard connects first and the base close runs only after the CUSTOM2
	 * reply; the second key holds a comma-separated list of STATUS parameter names to ignore.
	 */
	private static final String PROTO_SEND_CLOSE_NUT = "PROTO_SEND_CLOSE_NUT";
	private static final String PROTO_INIT_FIELDS_IGNORED = "PROTO_INIT_FIELDS_IGNORED";

	/**
	 * UIDs compared by setActiveGreetingIfNeeded, which sends a STORE only when they differ;
	 * reload and finalizeAction reset both to empty. currentLanguage holds the requested language
	 * until the server replies.
	 */
	private String	newActiveGreeting, activeGreeting, currentLanguage;
	private String ignoredFields;

	@Override
	public void postCreate(AdapterListener listener, int proto)
	{
		super.postCreate(listener, proto);
		// Read once here, so a change to the ignored-field list takes effect only on the next
		// postCreate.
		ignoredFields = VVMSettings.get(PROTO_INIT_FIELDS_IGNORED, "", protocol);
	}

	@Override
	protected void reload()
	{
		super.reload();
		newActiveGreeting = activeGreeting = "";
	}

	@Override
	protected void loadSettings()
	{
		super.loadSettings();
		// An empty SMTP host falls back to the IMAP host, because a STATUS SRV field sets both.
		if (smtpHost == null || smtpHost.length() == 0)
		{
			smtpHost = strHost;
		}
	}

	@Override
	public void stop()
	{
		lastAlert = "";
		super.stop();
	}

	@Override
	protected void disconnect()
	{
		// Closes the SMTP session together with the IMAP connection.
		if (smtp != null)
		{
			smtp.disconnect();
		}
		super.disconnect();
	}

	@Override
	public void destroy()
	{
		if (smtp != null)
		{
			smtp.destroy();
			smtp = null;
		}
		super.destroy();
		// Runs after the engines are released so that no queued event still reaches this adapter.
		EventDispatcher.cleanListenerQueue(this);
	}

	/**
	 * Callback from the SMTPEngine, which gets this object as its listener. The session is closed
	 * first in every case. On success the per-recipient results are stored in TO_RESULTS and the
	 * upload is reported; any other code ends the session with that code.
	 */
	public void smtpOnSend(int error, String rcptResults)
	{
		smtp.disconnect();
		if (error == NO_ERROR)
		{
			curEntry.setValue("TO_RESULTS", rcptResults);
			adapterOnUpload(curEntry, null);
		}
		else
		{
			endSession(error);
		}
	}

	/**
	 * Each progress ping from the SMTP engine restarts the action timer, so a long send is timed
	 * from its last progress.
	 */
	public void smtpPing()
	{
		resetActionTimer();
	}

	/**
	 * Splits the SMS on ':' and returns 0 when it is ignored, 1 for a SYNC or a short new-message
	 * notice, and 2 for a STATUS text that was applied. For example "//VVM:SYNC:ev=NM" splits to
	 * three fields; the prefix matches, so p is 1 and the parameters are "ev=NM".
	 */
	@Override
	public int onIncomingMessage(byte[] data, Vector smsActions)
	{
		int rv = 0;
		String smsText = new String(data);
		String[] smsFields = CommonUtils.split(smsText, ':');
		// A text without a ':' separator queues nothing.
		if (smsFields.length < 2)
		{
			return rv;
		}
		// Short form in which the second field is exactly NM: it queues an INBOX sync at once,
		// without parsing any parameters.
		if (smsFields[1].equalsIgnoreCase(NEW_MESSAGE))
		{
			SMSAction smsAction = new VVMAdapter.SMSAction(0, 0, "INBOX");
			smsActions.addElement(smsAction);
			return 1;
		}

		// skip the optional SMS prefix field
		int p = 0;
		if (smsFields[0].equalsIgnoreCase(VVMSettings.get(VVM_OMTP_DEFAULT_SMS_PREFIX, VVM_OMTP_DEFAULT_SMS_PREFIX_VALUE)))
		{
			p = 1;
		}

		// Joins the remaining fields again with ':' so that a parameter value containing a colon
		// stays whole before the split on ';'.
		String fields = "";
		for (int i = p + 1; i < smsFields.length; i++)
		{
			fields += smsFields[i];
			if (i + 1 < smsFields.length)
			{
				fields += ':';
			}
		}
		String[] params = CommonUtils.split(fields, ';');

		if (smsFields[p].equalsIgnoreCase(SYNC))
		{
			// While the protocol is inactive, a SYNC is answered with a DEACTIVATE text and
			// nothing is queued.
			if (VVMSettings.get("PROTO_ACTIVE", 1, protocol) == 0)
			{
				sendActiveSMS(false);
				return 0;
			}
			lastAlert = "";
			boolean newMessage = false;
			// Pairs without '=' are skipped and quotes are stripped. For example ev="GU" queues a
			// GREETINGS action, ev=NM an INBOX action of kind 0, and ev=MBU an INBOX action of
			// kind 2.
			for (int i = 0; i < params.length; i++)
			{
				String[] pair = CommonUtils.split(params[i], '=');
				if (pair.length <= 1)
				{
					continue;
				}
				String name = pair[0];
				String value = CommonUtils.replace(pair[1], '"', "");
				name = name.trim();
				value = value.trim();
				if (name.equalsIgnoreCase(EVENT))
				{
					if (value.equalsIgnoreCase(GREETINGS_CHANGE))
					{
						SMSAction smsAction = new SMSAction(2, 0, "GREETINGS");
						smsActions.addElement(smsAction);
					}
					else if (value.equalsIgnoreCase(NEW_MESSAGE))
					{
						newMessage = true;
						SMSAction smsAction = new SMSAction(0, 0, "INBOX");
						smsActions.addElement(smsAction);
					}
					else if (value.equalsIgnoreCase(MAILBOX_UPDATE))
					{
						SMSAction smsAction = new SMSAction(2, 0, "INBOX");
						smsActions.addElement(smsAction);
					}
				}
				else if (name.equalsIgnoreCase(TXT))
				{
					lastAlert = value;
				}
			}

			if (newMessage && lastAlert.length() > 0)
			{
			}
			rv = 1;
		}
		else if (smsFields[p].equalsIgnoreCase(STATUS))
		{
			// The gap is measured from the previous STATUS text. The first one compares against
			// time 0, so its gap is huge, and its text differs from the empty initial text, so it
			// is never skipped.
			long currentTimestamp = System.currentTimeMillis();
			long timeDiffMillis = currentTimestamp - previousStatusSmsTimestamp;

			int minutes = (int) ((timeDiffMillis) / (1000L * 60));
			previousStatusSmsTimestamp = currentTimestamp;

			FactoryLogger.getLogger().write(3, "ENG_ADP", "minutes: " + minutes);

			int skipRepeatedSmsInterval = VVMSettings.get("VVM_SKIP_REPEATED_SMS_IN_MIN", 0);
			// Example: with an interval of 5, the same text arriving 3 minutes after the last one
			// returns 0 and changes nothing.
			if (skipRepeatedSmsInterval > 0 && minutes < skipRepeatedSmsInterval)
			{
				if (previousStatusSmsText.equals(smsText))
				{
					FactoryLogger.getLogger().write(3, "ENG_ADP", "Same status sms received less then 5 minutes, skip it");
					previousStatusSmsText = smsText;
					return 0;
				}
			}
			previousStatusSmsText = smsText;

			int smsError = NO_ERROR;
			// Only the first RC parameter counts. RC 2 becomes -15, and RC 1 or any other non-zero
			// value becomes -28. An RC that cannot be parsed stays 0 and counts as success.
			for (int i = 0; i < params.length; i++)
			{
				String[] pair = CommonUtils.split(params[i], '=');
				if (pair.length <= 1)
				{
					continue;
				}
				String name = pair[0];
				String value = CommonUtils.replace(pair[1], '"', "");
				name = name.trim();
				value = value.trim();
				if (name.equalsIgnoreCase(STATUS_RC))
				{
					int rc = 0;
					try
					{
						rc = Integer.parseInt(value);
					}
					catch (Exception e)
					{
						FactoryLogger.getLogger().write(3, "ENG_ADP", "RC parse exception " + e);
					}

					if (rc == SUBSCRIBER_ERROR)
					{
						smsError = -15;
					}
					else if (rc == SYSTEM_ERROR)
					{
						smsError = -28;
					}
					else if (rc != 0)
					{
						smsError = -28;
					}
					break;
				}
			}

			// On an error no settings are stored: a running action is ended with the error, and
			// otherwise listeners are only told that settings changed.
			if (smsError != NO_ERROR)
			{
				if (curAction != null)
				{
					endSession(smsError);
				}
				else
				{
					adapterSettingsChange();
				}
				return 0;
			}

			// Parameters are applied from last to first. A 0 from processSTATUSField means a
			// blocked or unknown status that has already ended the session, so processing stops
			// there.
			for (int i = params.length - 1; i >= 0; i--)
			{
				String[] pair = CommonUtils.split(params[i], '=');
				if (pair.length <= 1)
				{
					continue;
				}
				String name = pair[0];
				String value = CommonUtils.replace(pair[1], '"', "");
				name = name.trim();
				value = value.trim();
				rv = processSTATUSField(name, value, smsActions);
				if (rv == 0)
				{
					return rv;
				}
			}

			// flag 1 marks the protocol as having SMTP support
			int smtpPort = VVMSettings.get("PROTO_SMTP_PORT", 0, protocol);
			// Bit 1 of the protocol flags follows whether an SMTP port is set; the protocol list
			// and the settings are then saved.
			ProtocolManager.Protocol p2 = ProtocolManager.getInstance().getProtocolByType(protocol);
			int flags = p2.getFlags();
			if (smtpPort == 0)
			{
				flags &= ~1;
			}
			else
			{
				flags |= 1;
			}
			p2.setFlags(flags);
			ProtocolManager.getInstance().store();
			VVMSettings.saveSettings();
			// Action 7 finishes setup and then queues INBOX and GREETINGS refreshes, with mode 1
			// or 2 chosen by bit 4 of the action flags. The flags are copied first because
			// finalizeSetup ends the session.
			if (curAction != null && curAction.action == 7)
			{
				int actionFlags = curAction.flags;
				finalizeSetup();
				adapterSettingsChange();
				SMSAction smsAction = new SMSAction(2,
						((actionFlags & 4) == 0) ? 1 : 2,
						"INBOX");
				smsActions.addElement(smsAction);
				smsAction = new SMSAction(2, ((actionFlags & 4) == 0) ? 1
						: 2, "GREETINGS");
				smsActions.addElement(smsAction);
			}
			else if (curAction != null && curAction.action == 6)
			{
				// Calls the base implementation directly, because this class's override would send
				// yet another activation SMS.
				super.setActiveState(VVMSettings.get("PROTO_ACTIVE", 1, protocol));
			}
			else if (smsRetryCount == 1)
			{
				// Otherwise, if smsRetryCount is 1, the adapter reconnects; in the remaining case
				// it queues SMSAction(1) and, while active, an INBOX sync.
				reconnect();
			}
			else
			{
				SMSAction smsAction = new SMSAction(1);
				smsActions.addElement(smsAction);
				if (VVMSettings.get("PROTO_ACTIVE", 1, protocol) == 1)
				{
					smsAction = new SMSAction(2, 0, "INBOX");
					smsActions.addElement(smsAction);
				}
			}
			rv = 2;
		}
		return rv;
	}

	/**
	 * Without a server number the base behaviour applies. Otherwise the new state is saved, the
	 * action timer restarts, and an ACTIVATE or DEACTIVATE text is sent; the STATUS reply is then
	 * handled in the action 6 branch of onIncomingMessage.
	 */
	@Override
	protected void setActiveState(int active)
	{
		if (serverNo.length() == 0)
		{
			super.setActiveState(active);
			return;
		}
		VVMSettings.set("PROTO_ACTIVE", active, protocol);
		VVMSettings.saveSettings();
		resetActionTimer();
		sendActiveSMS(active == 1);
	}

	@Override
	protected void sendConfigSMS()
	{
		sendActiveSMS(true);
	}

	/**
	 * When PROTO_SEND_CLOSE_NUT is set, the adapter connects instead of closing; parseResponse
	 * runs the base closeWizard once the CUSTOM2 reply arrives.
	 */
	@Override
	protected void closeWizard()
	{
		FactoryLogger.getLogger().write(3, "ENG_ADP", "closeWizard");
		if (VVMSettings.get(PROTO_SEND_CLOSE_NUT, 0, protocol) != 0)
		{
			resetConnectTimer();
			connect();
		}
		else
		{
			super.closeWizard();
		}
	}

	/**
	 * Only action 2 is sent over SMTP; every other upload takes the base IMAP path. Recipients
	 * come from TO_RECIPIENTS split on ';', each with appendDomain applied, and a split that
	 * yields none ends the session with -1.
	 */
	@Override
	protected void upload(int flag, VVMEntry msg, InputStream is)
	{
		FactoryLogger.getLogger().write(3, "ENG_ADP", "Comverse:upload()");
		curEntry = msg;
		if (curAction != null && curAction.action == 2)
		{
			FactoryLogger.getLogger().write(3, "ENG_ADP", "Comverse:upload() SMTP");
			if (smtp == null)
			{
				smtp = new SMTPEngine(apn, apnUser, apnPwd, smtpUser, smtpPwd, smtpHost, smtpPort, false, getNetworkMode(), this);
			}
			Vector to = new Vector();
			String[] toList = CommonUtils.split(msg.getValue("TO_RECIPIENTS", ""), ';');
			if (toList.length == 0)
			{
				endSession(-1);
				return;
			}
			for (int i = 0; i < toList.length; i++)
			{
				to.addElement(appendDomain(toList[i]));
			}
			InputStream msgToSend = makeMessage(flag, msg, is);
			// The result arrives asynchronously in smtpOnSend.
			smtp.send(msgToSend, strUser, to);
		}
		else
		{
			super.upload(flag, msg, is);
		}
	}

	/**
	 * Copies one fetched header into the pending entry at tempMsgs[fetchId]; a missing entry or an
	 * unknown header is ignored. An unknown Message-Context leaves the type at 0, and any greeting
	 * type other than voice-signature stores GREETING_TYPE 1.
	 */
	protected void headerToEntry(String header, String value, int fetchId)
	{
		VVMEntry entry = tempMsgs[fetchId];
		if (entry == null)
		{
			return;
		}
		if (header.equalsIgnoreCase("Message-Context"))
		{
			int type = 0;
			if (value.equalsIgnoreCase(VOICE_MESSAGE))
			{
				type = 0;
			}
			else if (value.equalsIgnoreCase(VIDEO_MESSAGE))
			{
				type = 2;
			}
			else if (value.equalsIgnoreCase(FAX_MESSAGE))
			{
				type = 1;
			}
			else if (value.equalsIgnoreCase(ECC_MESSAGE))
			{
				type = 7;
			}
			else if (value.equalsIgnoreCase(NM_MESSAGE))
			{
				type = 8;
			}
			else if (value.equalsIgnoreCase(INFOTAINMENT_MESSAGE))
			{
				type = 11;
			} 
			entry.setEntryType(type);
		}
		else if (header.equalsIgnoreCase(CONTENT_PAGES_HEADER))
		{
			int no = Integer.parseInt(value);
			entry.setValue("FAX_PAGES_NO", no);
		}
		else if (header.equalsIgnoreCase("Content-Type"))
		{
			// delivery status notification
			if (value.indexOf(DELIVERY_STATUS) != -1)
			{
				entry.setEntryType(10);
			}
			// read receipt
			else if (value.indexOf(RECEIPT_DISPOSITION) != -1)
			{
				entry.setEntryType(9);
			}
		}
		else if (header.equalsIgnoreCase("Content-Duration"))
		{
			try
			{
				int d = Integer.parseInt(value);
				entry.setValue("DURATION", d);
			}
			catch (NumberFormatException ex)
			{
				FactoryLogger.getLogger().write(3, "ENG_ADP", ex);
			}
		}
		else if (header.equalsIgnoreCase(GREETING_TYPE_HEADER))
		{
			if (value.equals(VOICE_SIGNATURE))
			{
				entry.setValue("GREETING_TYPE", 2);
			}
			else
			{
				entry.setValue("GREETING_TYPE", 1);
			}
			entry.setEntryType(3);
		}
		else if (header.equalsIgnoreCase("QUASY_FLAGS_HEADER"))
		{
			// The greeting-on keyword found in the flags sets bit 2 of the entry flags, which the
			// greetings code reads as the active greeting.
			if (value.indexOf(CNC_GREETING_ON) >= 0)
			{
				tempMsgs[fetchId].setFlags(tempMsgs[fetchId].getFlags() | 2);
			}
		}
	}

	/**
	 * Runs the base mapping first, then each header. Hashtable order is not fixed, so when several
	 * headers set the entry type, the one enumerated last decides it.
	 */
	protected void headerToEntryList(Hashtable headers, int fetchId)
	{
		super.headerToEntryList(headers, fetchId);
		Enumeration eKeys = headers.keys();
		while (eKeys.hasMoreElements())
		{
			String header = (String) eKeys.nextElement();
			String value = (String) headers.get(header);
			headerToEntry(header, value, fetchId);
		}
	}

	protected void attachmentHeaderToEntry(String name, String value)
	{
		// The duration from an attachment part is stored on curEntry before the base class handles
		// the header.
		if (name.equalsIgnoreCase("Content-Duration"))
		{
			try
			{
				int d = Integer.parseInt(value);
				curEntry.setValue("DURATION", d);
			}
			catch (NumberFormatException ex)
			{
				FactoryLogger.getLogger().write(3, "ENG_ADP", ex);
			}
		}
		super.attachmentHeaderToEntry(name, value);
	}

	/**
	 * Sets From to the IMAP user. The greeting-type header is added only for flag 0 on a type 3
	 * entry, and types 0, 1 and 2 get a context header. For example, a fax with FAX_PAGES_NO 3
	 * gets X-Content-Pages "3".
	 */
	protected Hashtable makeCustomHeaderFields(Hashtable headers, int flag, VVMEntry msg, InputStream aData)
	{
		headers.put("From", strUser);

		if (flag == 0 && msg != null && msg.getEntryType() == 3)
		{
			if (msg.getValue("GREETING_TYPE", 1) == 2)
			{
				headers.put(GREETING_TYPE_HEADER, VOICE_SIGNATURE);
			}
			else
			{
				headers.put(GREETING_TYPE_HEADER, NORMAL_GREETING);
			}
		}
		switch (msg.getEntryType())
		{
		case 1:
			headers.put("Message-Context", FAX_MESSAGE);
			headers.put(CONTENT_PAGES_HEADER, String.valueOf(msg.getValue("FAX_PAGES_NO", 0)));
			break;
		case 2:
			headers.put("Message-Context", VIDEO_MESSAGE);
			headers.put("Content-Duration", String.valueOf(msg.getValue("DURATION", 0)));
			break;
		case 0:
			headers.put("Message-Context", VOICE_MESSAGE);
			headers.put("Content-Duration", String.valueOf(msg.getValue("DURATION", 0)));
			break;
		}
		return headers;
	}

	/**
	 * Reads the UID from an APPENDUID response code. For "OK [APPENDUID 38505 3955]" the offset
	 * moves past "APPENDUID ", idx2 is the position after the next space, and the text up to ']'
	 * gives the UID "3955".
	 */
	protected void updateUploadRef(VVMEntry entry, String resp)
	{
		if (entry != null)
		{
			int idx = resp.toUpperCase().indexOf("APPENDUID");
			if (idx >= 0)
			{
				idx += "APPENDUID".length() + 1;
				int idx2 = resp.indexOf(' ', idx);
				if (idx2 > 0)
				{
					idx2++;
					idx = resp.indexOf(']', idx2);
					if (idx > 0)
					{
						String uid = resp.substring(idx2, idx).trim();
						entry.setValue("UID", uid);
						
						// An uploaded greeting with bit 2 set becomes the one that finalizeAction
						// marks as active.
						if (getDestinationType() == 2 && (entry.getFlags() & 2) > 0)
						{
							newActiveGreeting = uid;
						}

						boolean fixUidSyncOnGreetingsFolder = VVMSettings.get("VVM_GREETINGS_UID_SYNC_PATCH", 0) == 1 && getDestinationType() == 2;
						if (fixUidSyncOnGreetingsFolder)
						{
							entry.setRefId(uid);
						}
					}
				}
			}
		}
	}

	/**
	 * In the greetings folder an entry with bit 2 set is recorded as the new active greeting, and
	 * listeners are told of the change. Otherwise the greeting-on keyword is removed on the
	 * server. Other folders use the base logic.
	 */
	protected void updateFlags(VVMEntry entry, VVMEntry remoteEntry)
	{
		if (getDestinationType() == 2)
		{
			if ((entry.getFlags() & 2) > 0)
			{
				newActiveGreeting = getUID(entry);
				adapterOnChange();
			}
			else
			{
				imapState = IMAPState.FLAGS_2;
				String temp = CommonUtils.format("vvmqw UID STORE {0} {1}FLAGS ({2})\r\n", new String[]
				{
						getUID(entry), "-", CNC_GREETING_ON
				});
				socketEngine.send(temp.getBytes());
			}
		}
		else
		{
			super.updateFlags(entry, remoteEntry);
		}
	}

	/**
	 * Page count is requested for every folder, while the greeting type and Subject are requested
	 * only for the greetings folder.
	 */
	protected Vector addFetchHeaders(Vector map)
	{
		Vector vector = super.addFetchHeaders(map);
		vector.addElement(CONTENT_PAGES_HEADER);
		if (getDestinationType() == 2)
		{
			vector.addElement(GREETING_TYPE_HEADER);
			vector.addElement("Subject");
		}
		return vector;
	}

	/**
	 * Only flags 1 (PIN change) and 3 (language change) open a connection; any other value ends
	 * the session with -22.
	 */
	protected void customCommand()
	{
		if (curAction.flags == 1 || curAction.flags == 3)
		{
			resetConnectTimer();
			connect();
		}
		else
		{
			endSession(-22);
		}
	}

	/**
	 * In state CUSTOM1 a NO reply returns 1; any other line falls through to the base check.
	 */
	protected int checkResponse()
	{
		String line = new String(lastLineStream.toByteArray());
		line = removeTag(line);
		switch (imapState)
		{
		// PIN change
		case IMAPState.CUSTOM1:
			if (line.startsWith(" NO"))
			{
				return 1;
			}
		default:
			return super.checkResponse();
		}
	}

	/**
	 * Handles replies to this class's own commands, chosen by the imapState set before each send;
	 * every other state goes to the base parser.
	 */
	protected boolean parseResponse(byte[] aData, int off, int len)
	{
		switch (imapState)
		{
		// active greeting flag set
		case IMAPState.SET_ACTIVE_GREETING:
			// Uses the base finalizeAction because this class's override would try to set the
			// greeting flag again.
			super.finalizeAction();
			return true;
		// PIN change
		case IMAPState.CUSTOM1:
		{
			String line = new String(lastLineStream.toByteArray());
			line = removeTag(line);
			// OK ends the session with 0. NO is mapped from its text: too short gives -13, too
			// long -12, too weak -14, and anything else -11.
			if (line.startsWith(" OK"))
			{
				endSession(0);
			}
			else if (line.startsWith(" NO"))
			{
				if (line.indexOf("too short") > 0)
				{
					endSession(-13);
				}
				else if (line.indexOf("too long") > 0)
				{
					endSession(-12);
				}
				else if (line.indexOf("too weak") > 0)
				{
					endSession(-14);
				}
				else if (line.indexOf("mismatch") > 0)
				{
					endSession(-11);
				}
				else
				{
					endSession(-11);
				}
				return false;
			}
			return true;
		}
		// language change
		case IMAPState.CUSTOM_LANGUAGE:
			// The language is saved only once a reply arrives, and any reply in this state counts
			// as success.
			if (currentLanguage != null)
			{
				VVMSettings.set("PROTO_CURRENT_LANGUAGE", currentLanguage, protocol);
				VVMSettings.saveSettings();
				currentLanguage = null;
			}
			endSession(0);
			return true;
		// close wizard
		case IMAPState.CUSTOM2:
			super.closeWizard();
			return true;

		}
		return super.parseResponse(aData, off, len);
	}

	/**
	 * In the greetings folder the active-greeting keyword may be set first, and the base finalize
	 * then runs from the STORE reply. Both greeting UIDs are reset either way.
	 */
	protected void finalizeAction()
	{
		if (getDestinationType() == 2)
		{
			setActiveGreetingIfNeeded();
			tempMsgs = null;
		}
		else
		{
			super.finalizeAction();
		}
		newActiveGreeting = activeGreeting = "";
	}

	/**
	 * Example: new "1234" and old "0000" produce "CNS1 CHANGE_TUI_PWD PWD=1234 OLD_PWD=0000" ended
	 * by CRLF.
	 */
	protected void sendPINChange(String newPIN, String oldPIN)
	{
		String strReq = CommonUtils.format(PIN_CHANGE, new String[]
		{
				newPIN, oldPIN
		});
		socketEngine.send(strReq.getBytes());
	}

	protected void sendLanguageChange(String lang)
	{
		String strReq = CommonUtils.format(LANGUAGE_CHANGE, new String[]
		{
			lang
		});
		socketEngine.send(strReq.getBytes());
	}
	
	protected void uploadCloseWizard()
	{
		// The state is set before sending so that parseResponse routes the reply to the base
		// closeWizard.
		imapState = IMAPState.CUSTOM2;
		socketEngine.send(CLOSE_NUT.getBytes());
	}

	/**
	 * Flags 1 expects params "data" to be a Hashtable with "old" and "new"; flags 3 expects a
	 * language String. Missing data ends the session with -22. The state is set before each send
	 * so the reply can be routed.
	 */
	protected void uploadCustomCommand()
	{
		if (curAction.params != null)
		{
			if (curAction.flags == 1)
			{
				imapState = IMAPState.CUSTOM1;
				Hashtable hash = (Hashtable) curAction.params.get("data");
				if (hash != null)
				{
					String oldPIN = (String) hash.get("old");
					String newPIN = (String) hash.get("new");
					if (oldPIN == null || newPIN == null)
					{
						endSession(-22);
						return;
					}
					sendPINChange(newPIN, oldPIN);
					return;
				}
			}
			else if (curAction.flags == 3)
			{
				imapState = IMAPState.CUSTOM_LANGUAGE;
				String lang = (String) curAction.params.get("data");
				currentLanguage = lang;
				if (lang != null)
				{
					sendLanguageChange(lang);
					return;
				}
			}
		}
		endSession(-22);
	}

	private void setActiveGreetingIfNeeded()
	{
		// Example: newActiveGreeting "3955" against an empty activeGreeting sends "UID STORE 3955
		// +FLAGS". Two equal values, including two empty ones, finish through the base class.
		if (!newActiveGreeting.equals(activeGreeting))
		{
			imapState = IMAPState.SET_ACTIVE_GREETING;
			String temp = CommonUtils.format("vvmqw UID STORE {0} {1}FLAGS ({2})\r\n", new String[]
			{
					newActiveGreeting, "+", CNC_GREETING_ON
			});
			socketEngine.send(temp.getBytes());
		}
		else
		{
			super.finalizeAction();
		}
	}

	protected void finalizeSetup()
	{
		endSession(0);
	}

	/**
	 * The list is split on each call, and entries are trimmed and compared without regard to case,
	 * so "PW, U" ignores both PW and U.
	 */
	protected boolean shouldIgnoreField(String name)
	{
		if (ignoredFields != null && ignoredFields.length() > 0)
		{
			String[] ignoredFieldsArray = CommonUtils.split(ignoredFields, ',');
			for (int i = 0; i < ignoredFieldsArray.length; i++)
			{
				if (ignoredFieldsArray[i].trim().equalsIgnoreCase(name))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns 2 normally. It returns 0 only for a blocked or unknown status, after the session has
	 * already been ended with -10 or -18.
	 */
	protected int processSTATUSField(String name, String value, Vector smsActions)
	{
		int rv = 2;
		if (!shouldIgnoreField(name))
		{
			if (name.equalsIgnoreCase(SERVER))
			{
				VVMSettings.set("PROTO_HOST", value, protocol);
				VVMSettings.set("PROTO_SMTP_HOST", value, protocol);
			}
			else if (name.equalsIgnoreCase(IMAP_PORT))
			{
				VVMSettings.set("PROTO_PORT", Integer.parseInt(value), protocol);
			}
			else if (name.equalsIgnoreCase(USERNAME))
			{
				VVMSettings.set("PROTO_USERNAME", value, protocol);
			}
			else if (name.equalsIgnoreCase(PASSWORD))
			{
				VVMSettings.set("PROTO_PASSWORD", value, protocol);
			}
			else if (name.equalsIgnoreCase(GREETING_LEN))
			{
				try
				{
					int duration = Integer.parseInt(value);
					limitAllNormalGreetings(duration);
				}
				catch (Exception e)
				{
					FactoryLogger.getLogger().write(2, "ENG_ADP", "GREETING_LEN parse exception " + e);
				}
			}
			else if (name.equalsIgnoreCase(GREETING_VS_LEN))
			{
				try
				{
					int duration = Integer.parseInt(value);
					VVMSettings.set("PROTO_MAX_VS_GREETING", duration, protocol);
				}
				catch (Exception e)
				{
					FactoryLogger.getLogger().write(2, "ENG_ADP", "GREETING_VS_LEN parse exception " + e);
				}
			}
			else if (name.equalsIgnoreCase(STATUS_STATUS))
			{
				// Example: an old state of 1 and value R set active to 1 and the state to 2, then
				// notify listeners because the state changed.
				int oldStatus = VVMSettings.get("PROTO_STATE", 0, protocol);
				int newStatus = 0;
				if (value.equalsIgnoreCase(STATUS_BLOCKED))
				{
					FactoryLogger.getLogger().write(2, "ENG_ADP", "STATUS_BLOCKED");
					newStatus = 3;
					VVMSettings.set("PROTO_STATE", newStatus, protocol);
					VVMSettings.saveSettings();
					adapterSettingsChange();
					endSession(-10);
					return 0;
				}
				else if (value.equalsIgnoreCase(STATUS_UNKNOWN))
				{
					FactoryLogger.getLogger().write(2, "ENG_ADP", "STATUS_UNKNOWN");
					newStatus = 0;
					VVMSettings.set("PROTO_STATE", newStatus, protocol);
					VVMSettings.saveSettings();
					adapterSettingsChange();
					endSession(-18);
					return 0;
				}
				else if (value.equalsIgnoreCase(STATUS_PROVISIONED))
				{
					FactoryLogger.getLogger().write(2, "ENG_ADP", "STATUS_PROVISIONED");
					VVMSettings.set("PROTO_ACTIVE", 0, protocol);
					if (oldStatus != 2)
					{
						newStatus = 0;
						VVMSettings.set("PROTO_STATE", newStatus, protocol);
					}
				}
				else if (value.equalsIgnoreCase(STATUS_READY))
				{
					VVMSettings.set("PROTO_ACTIVE", 1, protocol);
					newStatus = 2;
					VVMSettings.set("PROTO_STATE", newStatus, protocol);
				}
				else if (value.equalsIgnoreCase(STATUS_NEW))
				{
					VVMSettings.set("PROTO_ACTIVE", 1, protocol);
					newStatus = 1;
					VVMSettings.set("PROTO_STATE", newStatus, protocol);
				}
				VVMSettings.saveSettings();
				if (newStatus != oldStatus)
				{
					adapterSettingsChange();
				}
			}
			else if (name.equalsIgnoreCase(PIN_LENGTH))
			{
				// A range such as "4-8" stores a minimum of 4 and a maximum of 8; a value without
				// '-' is ignored.
				String[] pls = CommonUtils.split(value, '-');
				if (pls.length > 1)
				{
					try
					{
						int min = Integer.parseInt(pls[0]);
						int max = Integer.parseInt(pls[1]);

						VVMSettings.set("PROTO_MIN_PIN_LENGTH", min, protocol);
						VVMSettings.set("PROTO_MAX_PIN_LENGTH", max, protocol);
					}
					catch (Exception e)
					{
						FactoryLogger.getLogger().write(2, "ENG_ADP", "PIN_LENGTH parse exception " + e);
					}
				}
			}
			else if (name.equalsIgnoreCase(TUI_NO))
			{
				VVMSettings.set("PROTO_TUI_NUMBER", value, protocol);
			}
			else if (name.equalsIgnoreCase(DESTINATION_NO))
			{
				VVMSettings.set("PROTO_SERVER_NO", value, protocol);
			}
			else if (name.equalsIgnoreCase(SMTP_PORT))
			{
				VVMSettings.set("PROTO_SMTP_PORT", value, protocol);
			}
			else if (name.equalsIgnoreCase(SMTP_USER))
			{
				VVMSettings.set("PROTO_SMTP_USERNAME", value, protocol);
			}
			else if (name.equalsIgnoreCase(SMTP_PWD))
			{
				VVMSettings.set("PROTO_SMTP_PASSWORD", value, protocol);
			}
			else if (name.equalsIgnoreCase(LANGUAGES))
			{
				VVMSettings.set("PROTO_SUPPORTED_LANGUAGES", value, protocol);
			}
		}
		return rv;
	}

	/**
	 * Removes everything up to and including the first '=' before the base normalization runs; an
	 * empty string is returned unchanged.
	 */
	protected String normalizeFrom(String str)
	{
		if (str.length() < 1)
		{
			return str;
		}
		int idx = str.indexOf('=');
		if (idx != -1)
		{
			str = str.substring(idx + 1);
		}
		return super.normalizeFrom(str);
	}

	/**
	 * Builds "ACTIVATE:dt=1" or "DEACTIVATE:dt=1" with the default client type, or just "STATUS"
	 * when PROTO_DONT_USE_ACTIVATE is 1. Nothing is sent without a server number.
	 */
	protected void sendActiveSMS(boolean active)
	{
		if (serverNo.length() == 0)
		{
			return;
		}

		StringBuffer buf = new StringBuffer();
		if (!active)
		{
			buf.append(DEACTIVATE);
		}
		else
		{
			buf.append(ACTIVATE);
		}
		buf.append(':');
		buf.append(CLIENT_TYPE);
		buf.append('=');
		buf.append(VVMSettings.get(PROTO_CLIENT_TYPE, PROTO_CLIENT_TYPE_VALUE, protocol));
		if (active)
		{
			if (VVMSettings.get(PROTO_DONT_USE_ACTIVATE, 0, protocol) == 1)
			{
				buf.setLength(0);
				buf.append(STATUS);
			}
		}
		// Clears the remembered STATUS text so that the reply to this request is not dropped as a
		// repeat.
		previousStatusSmsText = "";
		smsConnector.sendSms(serverNo, buf.toString().getBytes(), false, this);
	}

	/**
	 * Text of the TXT parameter from the latest SYNC text; it is empty after stop or after a SYNC
	 * without TXT.
	 */
	protected String getAlertText()
	{
		return lastAlert;
	}
}
