/*
 * Checks over HTTP whether the application version needs an update and reports the outcome to a
 * listener. checkVersion first asks needToCheckVersion whether the configured period has passed
 * since the stored last-check time. If it has, it sends a GET to the configured test URL through a
 * connector that calls back into this object; otherwise it reports VERSION_OK at once. Response
 * chunks build up in tempReceived until the final chunk, and then parseResponse matches the
 * configured conditions, saves the check time and notifies the listener. The protocol field, set
 * by checkVersion, chooses which per-protocol settings the later steps read.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.HTTPConnector;
import com.lanretec.framework.os.impl.FactoryHTTPConnector;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
* Class checking over HTTP whether the application version is up to date
* 
*/
class VersionChecker implements HTTPConnector.HTTPListener {
    /*
     * attributes' constants
     */
	final static String PROTO_VERSION_LAST_CHECK = "PROTO_VERSION_LAST_CHECK";
    final static String PROTO_VERSION_TEST_URL = "PROTO_VERSION_TEST_URL";
    final static String PROTO_VERSION_DOWNLOAD_URL_PARAM = "PROTO_VERSION_DOWNLOAD_URL_PARAM";
    final static String PROTO_VERSION_DIALOG_TEXT_PARAM = "PROTO_VERSION_DIALOG_TEXT_PARAM";
    final static String PROTO_VERSION_CONDITION_OPTIONAL = "PROTO_VERSION_CONDITION_OPTIONAL";
    final static String PROTO_VERSION_CONDITION_MANDATORY = "PROTO_VERSION_CONDITION_MANDATORY";
    final static String PROTO_VERSION_CHECK_PERIOD = "PROTO_VERSION_CHECK_PERIOD";

    /*
     * listener
     */
    private final VersionCheckerListener listener;


    /*
     * class which does HTTP connection
     */
    private HTTPConnector httpEngine;

    /*
     * what has been received in this session
     */
    private ByteArrayOutputStream tempReceived;

    /*
     * other members
     */
    private int protocol;

    final static String LOG_TAG = "ENG";

    // by default check version every N days
    private static final long PROTO_VERSION_CHECK_PERIOD_DEFAULT_VALUE = 7;

    /**
     * constructor
     */
    public VersionChecker(VersionCheckerListener _listener) {
    	listener = _listener;
    }

    /**
     * check if the version is the latest
     * @param apn unused
     * @param apnUser unused
     * @param apnPwd unused
     * @param _protocol protocol whose settings are used
     * @param netMode required for HTTP
     */
    public void checkVersion(String apn, String apnUser, String apnPwd, int _protocol, int netMode) {
    	
    	// This must be stored before needToCheckVersion runs, because that method and the later
    	// parseResponse read their settings for this protocol.
    	protocol = _protocol;
    	
        if (needToCheckVersion()) {

            String strReq = buildRequest(protocol);
            // The connector is created once and reused until a response destroys it, so network
            // mode, Wi-Fi bypass and listener are applied only at creation.
            if (httpEngine == null) {
                httpEngine = FactoryHTTPConnector.getHTTPConnector();
                httpEngine.setNetworkMode(netMode);
                int bypassConn = VVMSettings.get("VVM_NETWORK_BYPASS_WIFI_APN_TYPE", 0);
                httpEngine.setBypassWiFiAPNType(bypassConn);
                httpEngine.setListener(this);
            }
            Hashtable requestHeaders = new Hashtable();

            httpEngine.makeRequest(strReq, "GET", requestHeaders, null, 0);
        }
        else {
        	listener.versionOnVersionCheck(VersionCheckerListener.VERSION_OK, "", "");
        }
        
    }

    /**
     * Discards any partly received body and reports an error; the connector is kept, so the next
     * checkVersion reuses it.
     */
    public void httpOnError(int nErrorCode) {
    	tempReceived = null;
    	listener.versionOnVersionCheck(VersionCheckerListener.VERSION_ERROR, "", "");
    }

    public void httpOnResponse(int nResultCode, byte[] aResponse, int nResponseLength, Hashtable headers) {
        // Any status other than 200 ends the exchange and destroys the connector, so the next
        // check builds a fresh one.
        if (nResultCode != 200) {
            httpEngine.destroy();
            httpEngine = null;
            listener.versionOnVersionCheck(VersionCheckerListener.VERSION_ERROR, "", "");
        }
        else {
            if (tempReceived == null) tempReceived = new ByteArrayOutputStream();
            // A length of -1 marks the end of the body; every earlier chunk appends the first
            // nResponseLength bytes of aResponse.
            if (nResponseLength == -1) {
                // this was the last chunk
                httpEngine.destroy();
                httpEngine = null;
                parseResponse(tempReceived.toByteArray());
                tempReceived = null;
            }
            else {
                // just append
                tempReceived.write(aResponse, 0, nResponseLength);
            }
        }
    }

    public void destroy() {
        tempReceived = null;
        if (httpEngine != null) {
            httpEngine.destroy();
            httpEngine = null;
        }
    }



    String buildRequest(int protocol) {

        String s = VVMSettings.get(PROTO_VERSION_TEST_URL, "", protocol);
        return VVMEngine.setCommonFieldsInUrl(s);
    }

    boolean needToCheckVersion() {

        boolean res = false;

        // The period is set in days and converted to milliseconds; with the default of 7 this
        // gives 7*24*60*60*1000 = 604800000. A period of 0 turns checking off.
        long periodCheckMillis = VVMSettings.get(PROTO_VERSION_CHECK_PERIOD, PROTO_VERSION_CHECK_PERIOD_DEFAULT_VALUE, protocol) * 24 * 60 * 60 * 1000;
        if (VVMSettings.get(PROTO_VERSION_TEST_URL,"", protocol).length() != 0 &&
                periodCheckMillis != 0) {
	        long ct = System.currentTimeMillis();
	        long prev = VVMSettings.get(PROTO_VERSION_LAST_CHECK, 0L, protocol);
	        // A stored time of 0, meaning never checked or reset after a required update, makes
	        // the elapsed time exceed any positive period, so the check runs.
	        if ((ct - prev) > periodCheckMillis ||
	        	prev > ct /* modified device clock */
	           )
	        	res = true;
        }

        return res;

    }

    /**
     * checks the condition taking into account values in response
     * the condition is a comma separated list of name=value pairs, all of which must match
     * @param strCondition
     * @return whether matched
     */
    boolean checkCondition(String strCondition, CommonUtils.ResponseContainer res) {
        boolean matched = true;
        // For example, "a=1,b=2" matches only if the response has both a and b, with values 1 and
        // 2 compared ignoring case; a missing name fails the match.
        String[] aConditions = CommonUtils.split(strCondition, ',');
        for (int i = 0; i < aConditions.length;++i) {
            String[] cond = CommonUtils.split(aConditions[i], '=');
            // compare
            String value = res.getValue(cond[0]);
            if (value == null || !value.equalsIgnoreCase(cond[1])) {
                matched = false;
                break;
            }
        }

        return matched;

    }

    void parseResponse(byte[] aData) {
    	
    	try {
            CommonUtils.ResponseContainer res = new CommonUtils.ResponseContainer(aData);

            int result = 0;
            String strOptionalCondition = VVMSettings.get(PROTO_VERSION_CONDITION_OPTIONAL, "", protocol);

            // The optional condition is tried first, and the mandatory one only when it fails, so
            // a response that matches both yields VERSION_UPDATE_RECOMMENDED.
            if (strOptionalCondition.length() > 0 && checkCondition(strOptionalCondition, res)) {
                result = VersionCheckerListener.VERSION_UPDATE_RECOMMENDED;
            }
            String strMandatoryCondition = VVMSettings.get(PROTO_VERSION_CONDITION_MANDATORY, "", protocol);
            if (result == 0 && strMandatoryCondition.length() > 0 && checkCondition(strMandatoryCondition, res)) {
                result = VersionCheckerListener.VERSION_UPDATE_REQUIRED;
            }

            // Storing 0 makes needToCheckVersion return true on the next call, whatever the
            // period.
            if (result == VersionCheckerListener.VERSION_UPDATE_REQUIRED) {
                // reset so that the version is checked again next time
                VVMSettings.set(PROTO_VERSION_LAST_CHECK, (long)0, protocol);
            }
            else {
                VVMSettings.set(PROTO_VERSION_LAST_CHECK, System.currentTimeMillis(), protocol);
            }
            VVMSettings.saveSettings();

            String url = "", strText = "";
            // The download URL and dialog text are read from response fields whose names come from
            // settings; for VERSION_OK both stay empty.
            if (result != VersionCheckerListener.VERSION_OK) {
            	url = res.getValue(VVMSettings.get(PROTO_VERSION_DOWNLOAD_URL_PARAM, "", protocol));
            	strText = res.getValue(VVMSettings.get(PROTO_VERSION_DIALOG_TEXT_PARAM, "", protocol));
            }
            listener.versionOnVersionCheck(result, url, strText);

        }
        catch (Exception e) {
            FactoryLogger.getLogger().write(2, LOG_TAG, "WARNING: parsing of version server response failed");
            FactoryLogger.getLogger().write(2, LOG_TAG, e);
            listener.versionOnVersionCheck(VersionCheckerListener.VERSION_ERROR, "", "");
        }
    }
}
