/*
 * Connects a voicemail engine to an OMTP server over IMAP and SMS. It builds and sends Activate,
 * Deactivate or STATUS SMS messages with timed retries, and reads the CAPABILITY reply to learn
 * whether STARTTLS and METADATA are offered. With METADATA it fetches the allowed greeting types
 * or sets the accepted formats; without it, default greeting types are stored. It also maps
 * greeting and transcription headers onto entries, turns STATUS SMS fields and login failure texts
 * into settings and session error codes, and picks the transcription part of a message. Before
 * sending a command, a method sets the shared imapState so that checkResponse and parseResponse
 * read the reply in that state.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.SMSConnector;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactorySMSConnector;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.EventDispatcher;
import com.lanretec.framework.utils.SCTimer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class OMTPAdapter extends ComverseAdapter {
    /**
     * The same path is used in the GETMETADATA command and is cut as a prefix from the reply list
     * in parseResponse, so both uses must match the server's echo.
     */
    private final static String GET_GREETING_TYPES_METADATA = "/private/VVM/GreetingTypesAllowed";
    // ----Constants----
    private final static String SOURCE_ID = "Source-ID=";
    private final static String X_TRANSCRIPTION_HEADER = "X-Transcription";
    private final static String STARTTLS = "STARTTLS";
    private final static String METADATA = "METADATA";
    /**
     * Sent by handleMetadata in the SET_METADATA state; a NO or BAD reply in that state clears
     * metadataSupported.
     */
    private final static String SET_METADATA = "vvmqw SETMETADATA \"\" (/private/VVM/Accept \"audio/amr,image/jpg,video/3gpp\")\r\n";
    private final static String GET_GREETING_TYPES = "vvmqw GETMETADATA \"\" " +
            GET_GREETING_TYPES_METADATA + "\r\n";
    // OMTP protocol keys and values
    private final static String OMTP_ACTIVATE = "Activate";
    private final static String OMTP_DEACTIVATE = "Deactivate";
    private final static String OMTP_CLIENT_TYPE = "ct";
    private final static String OMTP_SMS_PORT = "pt";
    private final static String OMTP_PROTOCOL_VERSION = "pv";
    /**
     * CommonUtils.format fills {0} with the new PIN and {1} with the old one; for example 1234 and
     * 0000 give "CNS1 XCHANGE_TUI_PWD PWD=1234 OLD_PWD=0000".
     */
    private final static String OMTP_PIN_CHANGE = "CNS1 XCHANGE_TUI_PWD PWD={0} OLD_PWD={1}\r\n";
    private final static String OMTP_LANGUAGE_CHANGE = "CNS2 XCHANGE_VM_LANG LANG={0}\r\n";
    private final static String OMTP_CLOSE_NUT = "CNS3 XCLOSE_NUT\r\n";

    /**
     * Default client type pattern; sendActiveSMSAttempt replaces $TAC$ with the first 8 IMEI
     * characters and cuts the result to MAX_CT_LENGTH.
     */
    private final static String PROTO_CLIENT_TYPE_VALUE =
            "Vendor.VVM." + Variants.getVariant(0) + ".$TAC$";
    private final static String DEFAULT_OMTP_VERSION = "12";

    private final static String TAC_PLACEHOLDER = "$TAC$";
    private final static String IMEI_PLACEHOLDER = "$IMEI$";

    /**
     * States of VVM_GREETINGS_NEED_SYNC: OFF is read when the setting is unset, the constructor
     * moves OFF to NEED, and a greeting type fetch or a fallback to the defaults moves it to
     * CHECKED.
     */
    private final static int GREATINGS_MODE_OFF = 0;
    private final static int GREATINGS_MODE_NEED = 1;
    private final static int GREATINGS_MODE_CHECKED = 2;

    /**
     * Holds "count,timeout" separated by a comma, parsed in loadSettings.
     */
    private final static String PROTO_SMS_ACTIVATE_RETRIES = "PROTO_SMS_ACTIVATE_RETRIES";

    private final static String VVM_GREETINGS_NEED_SYNC = "VVM_GREETINGS_NEED_SYNC";
    private final static String VVM_OMTP_VERSION = "VVM_OMTP_VERSION";
    private final static String VVM_OMTP_VVM_USE_PREFIX_IN_ACTIVATE_SMS = "VVM_OMTP_USE_PREFIX_IN_ACTIVATE_SMS";

    /**
     * Key put into curAction.params when an activate SMS goes out for action 7; adapterOnTimeout
     * removes it, so only one STATUS SMS follows each marked send.
     */
    private static final String ACTIVATE_SENT = "ACTIVATE_SENT";

    /**
     * Set from the capability string; also cleared when a metadata command gets NO or BAD, so
     * later calls fall back to the superclass path.
     */
    boolean metadataSupported;

    boolean startTLSSupported;

    /**
     * Retry state: the count and timeout come from loadSettings, retryLeft counts down per
     * attempt, and retryIsActive keeps the latest isActive value for the timer callback.
     */
    private SCTimer smsActivateRetryTimer;
    private int smsActivateRetryCount;
    private int smsActivateRetryTimeout;
    private int smsActivateRetryLeft;
    private boolean smsActivateRetryIsActive;

    /**
     * Upper bound on the length of the ct value after placeholder substitution.
     */
    private static int MAX_CT_LENGTH = 30;

    /**
     * Nonzero from PROTO_DONT_USE_ACTIVATE: activation sends a bare STATUS (deactivation a bare
     * Deactivate), with no parameters and no ACTIVATE_SENT marker.
     */
    private int dontUseActivate = 0;

    /**
     * Only an unset or OFF flag is raised to NEED; a stored NEED or CHECKED is kept across
     * restarts.
     */
    OMTPAdapter() {
        if(VVMSettings.get(VVM_GREETINGS_NEED_SYNC, GREATINGS_MODE_OFF) ==
                GREATINGS_MODE_OFF) {
            VVMSettings.set(VVM_GREETINGS_NEED_SYNC, GREATINGS_MODE_NEED);
            VVMSettings.saveSettings();
        }
    }

    /**
     * Drops queued events for this adapter and destroys the retry timer so that no retry fires
     * after destruction.
     */
    public void destroy() {
        super.destroy();
        EventDispatcher.cleanListenerQueue(this);
        if(smsActivateRetryTimer != null) {
            smsActivateRetryTimer.destroy();
            smsActivateRetryTimer = null;
        }
    }

    /**
     * Runs init before resetting the connect timer and opening the connection.
     */
    protected void finalizeSetup() {
        init();
        resetConnectTimer();
        connect();
    }

    // ----Functional----
    protected void getSetupMetadata() {
        // imapState is set before sending so that parseResponse parses the reply as a greeting
        // type list; without METADATA the defaults are stored and the superclass continues setup.
        if(metadataSupported) {
            imapState = IMAPState.GET_GREETING_TYPES;
            socketEngine.send(GET_GREETING_TYPES.getBytes());
        } else {
            saveDefaultGreetings();
            super.getSetupMetadata();
        }
    }

    private void saveDefaultGreetings() {
        // A new int array starts zeroed, so the stored list is {0, 1, 2}; the leading 0 matches
        // the leading 0 that parseResponse puts in a fetched list.
        int greetings[] = new int[3];
        greetings[1] = 1;
        greetings[2] = 2;
        ProtocolManager.getInstance().getProtocolByType(protocol).setGreetingTypes(greetings);
        ProtocolManager.getInstance().store();

        // Marks the sync as CHECKED whatever its previous value.
        VVMSettings.set(VVM_GREETINGS_NEED_SYNC, GREATINGS_MODE_CHECKED);
        VVMSettings.saveSettings();
    }

    protected void sendPINChange(String newPIN, String oldPIN) {
        String strReq = CommonUtils.format(OMTP_PIN_CHANGE,
                new String[]{newPIN, oldPIN});
        socketEngine.send(strReq.getBytes());
    }

    protected void sendLanguageChange(String lang) {
        String strReq = CommonUtils.format(OMTP_LANGUAGE_CHANGE, new String[]{lang});
        socketEngine.send(strReq.getBytes());
    }

    /**
     * Uses the same format pattern as sendPINChange, with the language as the only argument.
     */
    protected void uploadCloseWizard() {
        // CUSTOM2 is set before sending so the reply is checked in that state.
        imapState = IMAPState.CUSTOM2;
        socketEngine.send(OMTP_CLOSE_NUT.getBytes());
    }

    protected Hashtable makeCustomHeaderFields(
            Hashtable headers, int fetchId,
            VVMEntry msg, InputStream aData) {
        // For fetchId 0 the headers are built here without calling the superclass; only greeting
        // entries (type 3) get the greeting headers, with GREETING_TYPE defaulting to 1.
        if (fetchId == 0) {
            headers.put("From", strUser);
            if (msg != null) {
                if (msg.getEntryType() == 3) {
                    int greetingType = msg.getValue("GREETING_TYPE", 1);

                    String greetingTextType =
                            VVMGreetingConverter.getInstance().mapGreetingType(greetingType, 7);

                    headers.put("X-CNS-Greeting-Type", greetingTextType);

                    headers.put("MIME-Version", "1.0");
                    // From is put again with the same value as at the top of this branch; the
                    // greeting text also becomes the Subject.
                    headers.put("From", strUser);
                    headers.put("To", strUser);
                    headers.put("Subject", greetingTextType);
                }
            }
        } else {
            headers = super.makeCustomHeaderFields(headers, fetchId, msg, aData);
        }
        return headers;
    }

    protected void headerToEntry(String key, String value, int fetchId) {
        // Headers for an empty fetch slot are ignored, including the ones that would go to the
        // superclass.
        VVMEntry msg = tempMsgs[fetchId];
        if (msg != null) {
            if (key.equalsIgnoreCase("X-CNS-Greeting-Type")) {
                msg.setEntryType(3);

                // A greeting text that maps to 0 drops the whole entry by clearing its slot, so
                // unknown greeting kinds are not kept.
                int greetingType = VVMGreetingConverter.getInstance().mapGreetingType(value);
                if (greetingType == 0) {
                    tempMsgs[fetchId] = null;
                } else {
                    msg.setValue("GREETING_TYPE", greetingType);
                }
            } else if (key.equalsIgnoreCase(X_TRANSCRIPTION_HEADER)) {
                // Stored raw; getSourceID later falls back to this value when a part has no
                // X-Transcription header of its own.
                msg.setValue("ENTRY_X_TRANS", value);
            } else {
                super.headerToEntry(key, value, fetchId);
            }
        }
    }

    protected Vector addFetchHeaders(Vector headersList) {
        Vector result = super.addFetchHeaders(headersList);
        // Requests X-Transcription in each fetch so headerToEntry receives it.
        result.addElement(X_TRANSCRIPTION_HEADER);
        return result;
    }


    protected void processCapabilities(String strCapa) {
        // These are substring tests, so the token is found anywhere in the capability text, even
        // inside a longer word.
        if (strCapa.indexOf(STARTTLS) == -1) {
            startTLSSupported = false;
        } else {
            startTLSSupported = true;
        }

        if(strCapa.indexOf(METADATA) == -1) {
            metadataSupported = false;
            // Without METADATA the defaults are stored right away, because no GETMETADATA will be
            // sent.
            saveDefaultGreetings();
        } else {
            metadataSupported = true;
        }

        // The flags are set before the superclass runs, so anything it triggers already sees them.
        super.processCapabilities(strCapa);
    }

    protected int processSTATUSField(String key, String value, Vector sms) {
        // Returns 2 for fields handled here or ignored; only other keys take the superclass
        // result.
        int result = 2;
        if (!shouldIgnoreField(key)) {
            if(key.equalsIgnoreCase("SRV")) {
                // Keeps the text after the first colon unless the colon is at index 0; for example
                // "x:vvm" becomes "vvm", and the value sets both the IMAP and SMTP host.
                int index = value.indexOf(':');
                if(index > 0) {
                    value = value.substring(index + 1);
                }
                VVMSettings.set("PROTO_HOST", value, protocol);
                VVMSettings.set("PROTO_SMTP_HOST", value, protocol);
            } else if(key.equalsIgnoreCase("PM")) {
                int change = VVMSettings.get("PROTO_CHANGE_MANDATORY",
                        0, protocol);
                if(value.equals("Y")) {
                    change |= 2;
                } else if(value.equals("N")) {
                    change &= ~2;
                }
                VVMSettings.set("PROTO_CHANGE_MANDATORY", change, protocol);
            } else if(key.equalsIgnoreCase("GM")) {
                int change = VVMSettings.get("PROTO_CHANGE_MANDATORY",
                        0, protocol);
                // Starting from 0, GM=G gives 4, then GM=V gives 8 (bit 4 cleared), then GM=B
                // gives 12, and GM=N brings it back to 0 while bit 2 stays.
                if(value.equals("B")) {
                    change |= (4 | 8);
                } else if(value.equals("N")) {
                    change &= ~(4 | 8);
                } else if(value.equals("G")) {
                    change |= (4);
                    change &= ~(8);
                } else if(value.equals("V")) {
                    change |= (8);
                    change &= ~(4);
                }
                VVMSettings.set("PROTO_CHANGE_MANDATORY", change, protocol);
            } else {
                result = super.processSTATUSField(key, value, sms);
            }
        }
        return result;
    }

    protected void adapterOnTimeout() {
        // Applies only to action 7 with a server number and the ACTIVATE_SENT marker; removing the
        // marker sends the next timeout to the superclass.
        if(curAction != null && curAction.action == 7 && serverNo.length() > 0 &&
                curAction.params != null && curAction.params.get(ACTIVATE_SENT) != null) {
            resetActionTimer();
            curAction.params.remove(ACTIVATE_SENT);
            if (dontUseActivate == 0) {
                SMSConnector sc = FactorySMSConnector.getSMSConnector();
                FactoryLogger.getLogger().write(3, "ENG_ADP", "timeout, send status");
                previousStatusSmsText = ""; // we reset this variable because send STATUS again
                sc.sendSms(serverNo, "STATUS".getBytes(),
                        false, this);
            }

        } else {
            super.adapterOnTimeout();
        }
    }

    protected void sendActiveSMS(boolean isActive) {
        // Each new request restores the full retry budget before the first attempt.
        smsActivateRetryLeft = smsActivateRetryCount;

        sendActiveSMSAttempt(isActive);
    }

    private void sendActiveSMSAttempt(final boolean isActive) {
        // Without a server number nothing is sent and no retry is scheduled.
        if (serverNo.length() == 0) return;
        StringBuffer buf = new StringBuffer();
        if (!isActive) {
            buf.append(OMTP_DEACTIVATE);
        } else if (dontUseActivate == 0) {
            buf.append(OMTP_ACTIVATE);
        } else {
            buf.append("STATUS");
        }
        if (dontUseActivate == 0) {
            // Only action 7 is marked, so adapterOnTimeout sends its STATUS follow-up only for
            // that action.
            if(curAction != null && curAction.action == 7) {
                if(curAction.params == null) {
                    curAction.params = new Hashtable();
                }
                curAction.params.put(ACTIVATE_SENT, curAction);
            }
            // With defaults this appends ":pv=12;ct=" followed by the client type; the SMS port
            // default 0 later gives ";pt=0".
            buf.append(':');
            buf.append(OMTP_PROTOCOL_VERSION);
            buf.append('=');
            buf.append(VVMSettings.get(VVM_OMTP_VERSION, DEFAULT_OMTP_VERSION));
            buf.append(';');
            buf.append(OMTP_CLIENT_TYPE);
            buf.append('=');
            String strPattern = VVMSettings.get("PROTO_CLIENT_TYPE",
                    PROTO_CLIENT_TYPE_VALUE, protocol);
            String imei = UtilsOS.getIMEI();
            // A 15-digit all-zero fallback keeps substring(0,8) in range when the IMEI is
            // unavailable.
            if(imei == null || imei.length() == 0) {
                imei = "000000000000000";
            }
            if (strPattern.indexOf(TAC_PLACEHOLDER) >= 0) {
                strPattern = CommonUtils.replace(strPattern, TAC_PLACEHOLDER, imei.substring(0,8));
            }
            if (strPattern.indexOf(IMEI_PLACEHOLDER) >= 0) {
                strPattern = CommonUtils.replace(strPattern, IMEI_PLACEHOLDER, imei);
            }
            // Cuts after substitution, so a 35-character result keeps its first 30 characters.
            if (strPattern.length() > MAX_CT_LENGTH) {
                strPattern = strPattern.substring(0, MAX_CT_LENGTH);
            }
            buf.append(strPattern);

            if (isActive) {
                buf.append(';');
                buf.append(OMTP_SMS_PORT);
                buf.append('=');
                buf.append(VVMSettings.get("PROTO_SMS_PORT", 0, protocol));

                // On by default, the prefix ("//VVM" unless set) is the last field of an Activate
                // SMS.
                int usePrefix = VVMSettings.get(VVM_OMTP_VVM_USE_PREFIX_IN_ACTIVATE_SMS, 1);
                if(usePrefix == 1) {
                    buf.append(';');
                    buf.append(VVMSettings.get("VVM_OMTP_DEFAULT_SMS_PREFIX",
                          "//VVM"));
                }
            }
        } // if (dontUseActivate == 0)
        SMSConnector sc = FactorySMSConnector.getSMSConnector();
        FactoryLogger.getLogger().write(3,   "ENG_ADP", "activate SMS retry");
        previousStatusSmsText = ""; // we reset this variable because send STATUS again
        sc.sendSms(serverNo, buf.toString().getBytes(), false, this);
        // With a count of 3, retryLeft goes 3 to 2 and then 2 to 1 with a timer each time, so 3
        // SMS are sent; on the third, retryLeft is 1 and no timer is set.
        if(smsActivateRetryLeft > 1) {
            smsActivateRetryLeft--;
            smsActivateRetryIsActive = isActive;
            // The timer is built once and reused until an incoming reply clears it, so its
            // listener repeats the isActive value of the latest attempt.
            if(smsActivateRetryTimer == null) {
                smsActivateRetryTimer = new SCTimer(new SCTimer.SCTimerListener() {
                    public void scTimerOnTimer(Object data) {
                        FactoryLogger.getLogger().write(3,   "ENG_ADP", "Retry send sms activate");
                        resetActionTimer();
                        sendActiveSMSAttempt(smsActivateRetryIsActive);
                    }
                });
            }
            smsActivateRetryTimer.setTimer(smsActivateRetryTimeout);
        } else if(smsActivateRetryCount == 1) {
            FactoryLogger.getLogger().write(3,
                    "ENG_ADP", "Last retry has been sent, wait " + smsActivateRetryTimeout + " sec");
            resetActionTimer(smsActivateRetryTimeout);
        }

    }

    public int onIncomingMessage(byte[] aData, Vector sms) {
        // A result of 2 cancels and drops the retry timer, so the pending attempts stop; a later
        // sendActiveSMS builds a new one.
        int result = super.onIncomingMessage(aData, sms);
        if(result == 2 && smsActivateRetryTimer != null) {
            smsActivateRetryTimer.resetTimer();
            smsActivateRetryTimer = null;
        }
        return result;
    }

    public void stop() {
        super.stop();
        if(smsActivateRetryTimer != null) {
            // Cancels the pending retry but keeps the timer object, so a later attempt reuses it
            // with its latest isActive value.
            smsActivateRetryTimer.resetTimer();
        }
    }

    protected int checkResponse() {
        // The tag is removed first so that the reply status is tested at the start of the string.
        String s = new String(lastLineStream.toByteArray());
        s = removeTag(s);

        switch (imapState) {
            case IMAPState.LOGIN:
            case IMAPState.MD5_AUTH:
            case IMAPState.MD5_AUTH_2:
                // Returns 1 for a NO in the login states; the text of the failure is read in
                // parseResponse.
                if (s.startsWith(" NO")) {
                    return 1;
                }
                break;
            case IMAPState.SET_METADATA:
                if(s.startsWith(" NO") || s.startsWith(" BAD") || s.startsWith("* BAD")) {
                    metadataSupported = false;
                    return 1;
                }
                break;
            case IMAPState.GET_GREETING_TYPES:
                if(s.startsWith(" NO") || s.startsWith(" BAD") || s.startsWith("* BAD")) {
                    metadataSupported = false;
                    // A failed greeting type fetch stores the defaults, then continues the
                    // metadata step for action 1 or the setup step otherwise.
                    saveDefaultGreetings();
                    if(curAction != null && curAction.action == 1) {
                        super.handleMetadata();
                    } else {
                        super.getSetupMetadata();
                    }
                    return 1;
                }
                break;
        }


        return super.checkResponse();
    }

    protected void handleMetadata() {
        if(metadataSupported) {
            // Destination type 2 fetches the allowed greeting types; any other type sets the
            // accepted media formats.
            if(getDestinationType() == 2) {
                imapState = IMAPState.GET_GREETING_TYPES;
                socketEngine.send(GET_GREETING_TYPES.getBytes());
            } else {
                imapState = IMAPState.SET_METADATA;
                socketEngine.send(SET_METADATA.getBytes());
            }
        } else {
            super.handleMetadata();
        }
    }

    protected boolean parseResponse(byte[] aData, int off, int len) {
        boolean result;
        switch(imapState) {
            case IMAPState.MD5_AUTH:
            case IMAPState.MD5_AUTH_2:
            case IMAPState.LOGIN:
                String s = new String(aData, off, len);
                s = removeTag(s);

                // Each failure text maps to a session code; a text that matches none of them is
                // treated like an invalid password.
                if(s.startsWith(" NO")) {
                    if(s.indexOf("unknown user") >= 0) {
                        endSession(-16);
                    } else if(s.indexOf("unknown device") >= 0 || s.indexOf("unknown client") >= 0) {
                        badLoginResultRetryOnce(-24);
                    } else if(s.indexOf("invalid password") >= 0) {
                        badLoginResultRetryOnce(-5);
                    } else if(s.indexOf("mailbox not initialized") >= 0) {
                        endSession(-18);
                    } else if(s.indexOf("service is not provisioned") >= 0) {
                        endSession(-16);
                    } else if(s.indexOf("service is not activated") >= 0) {
                        // The activation SMS is sent before the session ends with -17.
                        sendActiveSMS(true);
                        endSession(-17);
                    } else if(s.indexOf("user is blocked") >= 0) { // login & password blocked!
                        // PROTO_STATE 3 is saved and announced before the session ends, so
                        // listeners see the blocked state.
                        VVMSettings.set("PROTO_STATE", 3, protocol);
                        VVMSettings.saveSettings();
                        adapterSettingsChange();
                        endSession(-10);
                    } else {
                        badLoginResultRetryOnce(-5);
                    }
                    result = false;
                    break;
                }
            // Responses in MD5_AUTH, MD5_AUTH_2 and LOGIN that do not start with " NO" fall through
            // into default on purpose, so default must stay right after that case; the
            // GET_GREETING_TYPES case sits after default and ends the switch.
            default:
                result = super.parseResponse(aData, off, len);
                break;
            case IMAPState.GET_GREETING_TYPES:
                // here we continue process the metadata
                String strResult = new String(aData, off, len);
                // Reads the text between the first '(' and the first ')'; a '(' at index 0 or a
                // missing bracket skips parsing, and the session still moves on below.
                int open = strResult.indexOf('(');
                int close = strResult.indexOf(')');
                if(open > 0 && close > 0) {
                    try {
                        String list = strResult.substring(open + 1, close);
                        // Cuts the metadata path echoed before the values; tokens are trimmed, so
                        // a space after the path or after commas is harmless.
                        list = list.substring(GET_GREETING_TYPES_METADATA.length());

                        String tokens[] = CommonUtils.split(list, ',');

                        Vector v = new Vector();
                        // The list always starts with 0, then one code per recognised token; two
                        // tokens that map to 1 and 2 give {0, 1, 2}, and tokens mapping to 0 are
                        // skipped.
                        v.addElement(new Integer(0));

                        for(int i = 0; i < tokens.length; i++) {
                            String token = tokens[i].trim();
                            int code = VVMGreetingConverter.getInstance().mapGreetingType(token);
                            if(code != 0) {
                                v.addElement(new Integer(code));
                            }
                        }

                        int result2[] = new int[v.size()];
                        for(int i = 0; i < v.size(); i++) {
                            result2[i] = ((Integer)v.elementAt(i)).intValue();
                        }

                        ProtocolManager.getInstance().getProtocolByType(protocol).setGreetingTypes(result2);
                        ProtocolManager.getInstance().store();

                        if(VVMSettings.get(VVM_GREETINGS_NEED_SYNC, GREATINGS_MODE_OFF) == GREATINGS_MODE_NEED) {
                            VVMSettings.set(VVM_GREETINGS_NEED_SYNC, GREATINGS_MODE_CHECKED);
                            VVMSettings.saveSettings();
                        }
                    } catch (Exception e) { /* do nothing */ }
                }

                // Action 1 continues with the superclass metadata step; any other action ends the
                // session with 0.
                if(curAction != null && curAction.action == 1) {
                    super.handleMetadata();
                } else {
                    endSession(0);
                }
                result = true;
        }
        return result;
    }

    /**
     * Sets PROTO_STATE to 0 and announces it; while smsRetryCount is 0 it resends the SMS instead
     * of failing, otherwise the session ends with the given code.
     */
    private void badLoginResultRetryOnce(int errorWrongClient) {
        VVMSettings.set("PROTO_STATE", 0, protocol);
        VVMSettings.saveSettings();
        adapterSettingsChange();
        if(smsRetryCount == 0) {
            resendSMS();
        } else {
            endSession(errorWrongClient);
        }
    }

    protected void selectAttachments(IMAPAdapter.MessageSection ms) {
        // A message without subsections is itself the useful part.
        if (ms.subsections == null || ms.subsections.length == 0) {
            ms.useful = true;
        } else {
            // mark parts before the main one as not useful, and the main one as useful
            for (int i = 0; i < ms.subsections.length; i++) {
                if (ms.subsections[i].main) {
                    ms.subsections[i].useful = true;
                    break;
                }
                ms.subsections[i].useful = false;
            }
            // then select the first transcription attachment
            for (int i = 0; i < ms.subsections.length; i++) {
                // At each index the Source-ID equal to the part's content ID (with the entry's
                // X-Transcription as fallback) is tested first, then any non-empty Source-ID in
                // the part's own header; the first match wins.
                if (!ms.subsections[i].main && ms.subsections[i].contentId != null &&
                        (getSourceID(ms.subsections[i], true)).equals(ms.subsections[i].contentId)) {
                    ms.subsections[i].useful = true;
                    return;
                }
                if (!ms.subsections[i].main && ((getSourceID(ms.subsections[i], false)).length() > 0)) {
                    ms.subsections[i].useful = true;
                    return;
                }
            }
        }
    }

    protected void finishAttachments() {
        if (msgStructure == null || msgStructure.subsections == null ||
                msgStructure.subsections.length == 0) {
            super.finishAttachments();
        } else {
            for (int i = 0; i < msgStructure.subsections.length; i++) {
                // Copies the first useful, downloaded, non-main part that has a Source-ID into the
                // entry's TEXT, decoded with the platform charset, before the superclass finishes.
                if (!msgStructure.subsections[i].main && msgStructure.subsections[i].useful &&
                        msgStructure.subsections[i].downData != null &&
                        getSourceID(msgStructure.subsections[i], true).length() > 0) {
                    String strText = new String(((ByteArrayOutputStream)(msgStructure.subsections[i].downData)).toByteArray());
                    curEntry.setValue("TEXT", strText);
                    break;
                }
            }
            super.finishAttachments();
        }
    }

    protected boolean partMissing(VVMEntry localEntry, VVMEntry remoteEntry) {
        String trans1 = localEntry.getValue("TEXT", "");
        String trans2 = remoteEntry.getValue("FIELD_MISSING_PART_FLAG", "");
        // True only when the remote entry carries the missing-part flag and the local entry has no
        // transcription text.
        return trans2.length() > 0 && trans1.length() == 0;
    }


    protected void fillMissingPartMsgStructure() {
        super.fillMissingPartMsgStructure();
        // Replaces the first subsection's headers so that getSourceID returns "dummy", which is
        // non-empty, and the part is treated as a transcription by selectAttachments and
        // finishAttachments.
        msgStructure.subsections[0].headers = new Hashtable();
        msgStructure.subsections[0].headers.put(X_TRANSCRIPTION_HEADER, SOURCE_ID + "dummy");
    }


    // --------- local utl. functions -----------------------------
    private String getSourceID(IMAPAdapter.MessageSection m, boolean checkXTransMark) {
        String res = "";
        // The header name is matched case-insensitively; with checkXTransMark, an entry-level
        // X-Transcription value stands in when the part has none.
        Object headerValue = CommonUtils.hashtableGetIgnoreCase(m.headers, X_TRANSCRIPTION_HEADER);
        if(headerValue == null && checkXTransMark && curEntry != null) {
            String tmp = curEntry.getValue("ENTRY_X_TRANS", "");
            if(tmp.length() > 0)
                headerValue = tmp;
        }
        if (headerValue != null) {
            String oVal = (String)headerValue;
            // "Source-ID=" is also found case-insensitively; "source-id=abc" returns "abc", and a
            // value without it returns an empty string.
            int pos = oVal.toUpperCase().indexOf(SOURCE_ID.toUpperCase());
            if (pos >= 0) {
                res = oVal.substring(pos + SOURCE_ID.length());
            }
        }
        return res;
    }


    /**
     * Empty override, so the superclass state update does not run for this adapter.
     */
    protected void updateState() {
        // do nothing
    }

    protected void loadSettings() {
        dontUseActivate = VVMSettings.get("PROTO_DONT_USE_ACTIVATE", 0, protocol);
        // "3,60" gives 3 attempts spaced by a timeout of 60; an unset or empty value sets the
        // count to 0, which turns retries off.
        String values = VVMSettings.get(PROTO_SMS_ACTIVATE_RETRIES, null, protocol);
        if(values != null && values.length() > 0) {
            String s[] = CommonUtils.split(values, ',');
            smsActivateRetryCount = Integer.parseInt(s[0]);
            smsActivateRetryTimeout = Integer.parseInt(s[1]);
        } else {
            smsActivateRetryCount = 0;
        }
        super.loadSettings();
    }
}
