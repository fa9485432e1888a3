/*
 * Talks to a voicemail server over HTTP and reacts to setup SMS messages that change the stored
 * client code or server host. Each protocol step (connect, getHeaders, fetchAttachments,
 * updateFlags, deleteEntry, upload) sets `state` and then issues a request through httpEngine. The
 * connector calls back httpOnResponse or httpOnError, and these branch on `state` to report to the
 * base class's adapterOn* callbacks or to endSession. Header listings and downloads arrive in
 * pieces, and a piece with length -1 marks the end. Uploads go out in chunks no larger than the
 * connector's chunk size; uploadCmd, uploadHeaders, uploadSessionId and the marked upData stream
 * are kept between callbacks for this. reload creates httpEngine and tempReceived, which the
 * request and response paths use.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.HTTPConnector;
import com.lanretec.framework.os.impl.FactoryHTTPConnector;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.EventDispatcher;
import com.lanretec.framework.utils.StandardDateParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

class HTTPAdapter extends VVMAdapter implements HTTPConnector.HTTPListener 
{
    private HTTPConnector httpEngine;

    /**
     * Holds one of the STATE_* values and decides how httpOnResponse and reportError treat the
     * next reply from the connector.
     */
    private int state;
    
    private static final int STATE_CONNECT = 1; 
    private static final int STATE_FETCH_HEADERS = 2; 
    private static final int STATE_FETCH_BODY = 3; 
    private static final int STATE_UPDATE = 4; 
    private static final int STATE_DELETE = 5; 
    private static final int STATE_UPLOAD = 6; 
    private static final int STATE_UPLOAD_CHUNKS = 7; 
    private static final int STATE_NONE = 0; 
    
    /**
     * Query templates appended to strHost; CommonUtils.format fills {0}, {1}, {2} in order from
     * its String array, e.g. URI_CMD_DELETE takes {strUser, refId}.
     */
    private static final String URI_CMD_MAX = "?com=max&code={0}";
    private static final String URI_CMD_HEADERS = "?com=getheadersv2&code={0}";
    private static final String URI_CMD_FLAGS = "?com=flags&code={0}&msgId={1}&flags={2}";
    private static final String URI_CMD_UPLOAD = "?code={0}&flags={1}";
    private static final String URI_CMD_UPLOAD_MSG = "?code={0}&sendsms=true";
    private static final String URI_CMD_DOWNLOAD_MSG = "?com=load&code={0}&msgId={1}";
    private static final String URI_CMD_DELETE = "?com=del&code={0}&msgId={1}";
    
    private static final String PHONE_NUMNER = "PhoneNumber";
    private static final String DURATION = "Duration";
    private static final String NEXT_ID = "MsgId";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_ENCODING = "Content-Encoding";
    private static final String BASE64 = "base64";
    /**
     * Header names sent with every upload chunk, with YES or NO as values.
     */
    private static final String IS_CHUNK_START= "IsChunkStart"; 
    private static final String IS_CHUNK_FINISHED= "IsChunkFinished"; 
    private static final String SESSION_ID= "ChunkSessionId"; 

    private static final String YES = "1"; 
    private static final String NO = "0"; 

    /**
     * Set after an upload and on a flag update for destination type 2; cleared by reload and
     * disconnect.
     */
    private boolean bDirty;

    /**
     * Recipients of a send (action 2) and the index of the next one; connect resets both, and
     * upload keeps toList across recipients so the list is split once.
     */
    private String[] toList;
    private int curTo;
    private VVMEntry upEntry;
    /**
     * Collects the text of a header listing across response pieces until the terminating length -1
     * piece.
     */
    private StringBuffer tempReceived;
    private OutputStream downData;
    private InputStream upData;

    private String uploadCmd;
    private Hashtable uploadHeaders;
    private String uploadSessionId;
    
    /**
     * Upload trims the recipient to the last strUser.length() characters only when that length is
     * between 1 and this value.
     */
    private static final int MAX_DEMO_LEN = 5;

    private static final String GREETING_SMS_PREFIX = "VMGreetings";
    private static final String SERVER_SMS_PREFIX = "VMSMS";
    private static final String VVM_SILENT_COM_SMS_PREFIX = "VVM_SILENT_COM_SMS_PREFIX";
    private static final String VVM_SILENT_COM_SMS_PREFIX_VALUE = "VMConfigSMS";
    private static final String GREETING_TYPE = "grt";

    protected boolean supportsAdvancedFlags() {
        return true;
    }

    /**
     * Takes the text between the prefix and the first ';', or up to the end when there is none:
     * "VMSMS1234;host" gives "1234". Returns true when it differs from the current strUser.
     */
    private boolean saveClientCode(String msgReceived) {
        
        int idx = msgReceived.indexOf(";");
        int length = SERVER_SMS_PREFIX.length();
        if (idx == -1) {
            idx = msgReceived.length();
        }
        String tmp = msgReceived.substring(length, idx);
        VVMSettings.set("PROTO_USERNAME", tmp, protocol);
        VVMSettings.saveSettings();
        return !tmp.equals(strUser);
    }
    
    /**
     * Stores everything after the first ';' as PROTO_HOST and reports a change whenever a ';'
     * exists, even if the host is the same as before.
     */
    private boolean saveServerURL (String msgReceived) {
        
        boolean changed;
        if (msgReceived.indexOf(";") != -1) {
            String tmp = msgReceived.substring(msgReceived.indexOf(";") + 1);
            VVMSettings.set("PROTO_HOST", tmp, protocol); 
            VVMSettings.saveSettings();
            changed = true;
        }   
        else {
            changed = false;
        }
        return changed;
    }
    
    /**
     * Returns 0 for an SMS without the server prefix, and also when a change arrives during action
     * 7. Returns 1 when neither value changed, after queuing one INBOX action. Returns 2 when a
     * change queued a full resync.
     */
    public int onIncomingMessage(byte[] data, Vector smsActions) {
        
        int result = 1;
        String sms = new String(data);
        if (sms.startsWith(SERVER_SMS_PREFIX)) {
            
            boolean clientCodeChanged = saveClientCode (sms);
            boolean hostChanged = saveServerURL(sms);
            
            FactoryLogger.getLogger().write(3, "ENG_ADP", "setup SMS: " + clientCodeChanged + " " +hostChanged);
            if (!clientCodeChanged && !hostChanged) {
                
                SMSAction smsAction = new SMSAction(0, 0, "INBOX");
                smsActions.addElement(smsAction);
            }
            else
            {
                // Runs only after at least one setting was written by the two calls above.
                init();
                int actionFlags = 1;

                if (curAction != null && curAction.action == 7) {
                    FactoryLogger.getLogger().write(3, "ENG_ADP", "setup SMS\n");
                    if ((curAction.flags & 4) != 0) {
                    }
                    setWizardStateNew();
                    result = 0;
                }
                else
                {
                    // Queued in this order: SMSAction(1), then INBOX, then GREETINGS, each of the
                    // last two with flags 1.
                    SMSAction smsAction = new SMSAction(1);
                    smsActions.addElement(smsAction);

                    smsAction = new SMSAction(0, actionFlags, "INBOX");
                    smsActions.addElement(smsAction);

                    smsAction = new SMSAction(0, actionFlags, "GREETINGS");
                    smsActions.addElement(smsAction);
                    result = 2;
                }
            }
        }
        else {
            result = 0;
        }
        return result;
    }
    
    public HTTPAdapter() 
    {
        super();
        FactoryLogger.getLogger().write(3,"ENG_ADP","VVMHTTPAdapter");
        
        state = STATE_NONE;
    }
    
    protected void sendConfigSMS() {        
        smsConnector.sendSms(serverNo, VVMSettings.get(VVM_SILENT_COM_SMS_PREFIX, VVM_SILENT_COM_SMS_PREFIX_VALUE).getBytes(), false, this);
    }

    /**
     * Connector error -4 becomes session result -42; any other error code becomes -4.
     */
    public void httpOnError(int error) 
    {
        if (error == -4) {
            endSession(-42);
        } else {
            endSession(-4);
        } 
        
    }
    
    /**
     * A non-200 reply is ignored when no step is active, ends the session with -4 while
     * connecting, and with -2 during any other step.
     */
    private void reportError()
    {
        switch (state) 
        {
            case STATE_NONE:
                break;
            case STATE_CONNECT:
                endSession(-4);
                break;
            default:
                endSession(-2);
                break;
        }
    }

    /**
     * Any code other than 200 stops processing here, so data pieces of a failed reply never reach
     * the buffers below.
     */
    public void httpOnResponse(int nCode, byte[] received, int length, Hashtable headers) 
    {
        if (nCode != 200) 
        {
            reportError();
            return;
        }
        
        switch (state) 
        {
            case STATE_CONNECT:
                adapterOnConnect();
                break;

            case STATE_FETCH_HEADERS:
                // After the collected text is parsed, the buffer is emptied so the next listing
                // starts fresh.
                if (length == -1) 
                {
                    readHeaders(tempReceived.toString());
                    tempReceived.setLength(0);
                    adapterOnFetchHeaders(tempMsgs);
                return;
                }
                tempReceived.append(new String(received,0,length));
                break;
                
            case STATE_FETCH_BODY:
                try 
                {
                    if (length == -1) 
                    {
                        adapterOnDownload(downData);
                    return;
                    }
                    // Called for each data piece written, so the action timer is refreshed while
                    // the download keeps progressing.
                    resetActionTimer();
                    downData.write(received,0,length);
                } 
                catch (Exception e) 
                {
                    FactoryLogger.getLogger().write(2, "ENG_ADP","WARNING: httpOnResponse exception");
                    FactoryLogger.getLogger().write(2, "ENG_ADP", e);
                    // A write failure is reported as a download with a null stream.
                    adapterOnDownload(null);
                }   
                break;
                
            case STATE_UPDATE:
                adapterOnChange();
                break;
                
            case STATE_DELETE:
                adapterOnDelete();
                break;

            // Each 200 reply to a chunk sends the next one while bytes remain. Once the stream is
            // drained, it is reset to the mark set by the first chunk, so the same data can be
            // sent again to the next recipient.
            case STATE_UPLOAD_CHUNKS:
                try 
                {
                    // An exception from available or reset is swallowed, and control also falls
                    // through to finish the upload.
                    boolean bDone = (upData.available() == 0);
                    if (!bDone) 
                    {
                        resetActionTimer();
                        uploadChunk(false);
                        return;
                    }
                    upData.reset();
                }
                catch (Exception e) 
                {
                }
                // all chunks sent: falls through to finish the upload
                
            case STATE_UPLOAD:
                // Recipients remain, so the same entry and stream are uploaded again to
                // toList[curTo].
                if (toList != null && toList.length > curTo) 
                {
                    upload(0, upEntry, upData);
                } 
                else 
                {
                    if (upEntry != null && headers != null) 
                    {
                        // The server's MsgId response header becomes the entry's reference id; an
                        // empty id is stored when it is absent.
                        String refId = (String)headers.get(NEXT_ID);
                        if (refId == null) 
                        {
                            FactoryLogger.getLogger().write(2, "ENG_ADP","WARNING: no NEXT_ID in headers");
                            refId = "";
                        }
                        upEntry.setRefId(refId);
                    }
                    // upEntry and upData are cleared before adapterOnUpload runs; the callback
                    // receives the entry through the local copy.
                    VVMEntry tmp = upEntry;
                    upEntry = null;
                    upData = null;
                    adapterOnUpload(tmp,null);
                }   
                break;
                
            default:
                endSession(-1);
        }
    }
    
    /**
     * The first line is the server time. Each later line is ';'-separated: refId, sender or
     * greeting type, (unused), flags, date, duration, optional text, optional content type. The
     * array has one slot per line, so with n lines the last slot stays null.
     */
    private void readHeaders(String headersStr) 
    {
        String[] resArray = CommonUtils.split(headersStr, '\n');
        FactoryLogger.getLogger().write(3,"ENG_ADP","resArrayLen " + resArray.length);
        tempMsgs = new VVMEntry[resArray.length];
        if (resArray.length > 1) 
        {
            Date ServerTime = new Date(StandardDateParser.parse(resArray[0]));
            // Each entry's date is shifted by local time minus server time: if the server reports
            // 10:00:00 and the local clock reads 10:00:30, 30 s are added to every entry date.
            long nTimeDiff = System.currentTimeMillis() - ServerTime.getTime();
            for (int indx = 1; indx < resArray.length; indx++) 
            {
                String[] fields = CommonUtils.split(resArray[indx], ';');
                tempMsgs[indx - 1] = new VVMEntry();
                tempMsgs[indx - 1].setRefId(fields[0]);
                tempMsgs[indx - 1].setValue("MIME_TYPE", UtilsOS.getDefaultAudioMime());
                // Destination type 2 is also the case that appends type=grt to every request URL.
                if (getDestinationType() == 2) 
                {
                    int grType = VVMGreetingConverter.getInstance().mapGreetingType(fields[1]);
                    tempMsgs[indx - 1].setValue("GREETING_TYPE", grType);
                    tempMsgs[indx - 1].setFlags(Integer.parseInt(fields[3]));
                }
                else 
                {
                    tempMsgs[indx - 1].setValue("FROM", fields[1]);
                    tempMsgs[indx - 1].setFlags(Integer.parseInt(fields[3]));
                }
                
                long date = new Date(StandardDateParser.parse(fields[4])).getTime();
                tempMsgs[indx - 1].setValue("DATE", date + nTimeDiff);
                // Duration stays 0 when field 5 is missing or not numeric, because the exception
                // is caught.
                int duration = 0;
                try 
                {
                    duration = Integer.parseInt(fields[5]);
                }
                catch (Exception e) 
                {
                }
                 
                if (fields.length > 6) 
                {
                    tempMsgs[indx - 1].setValue("TEXT", fields[6]);
                }
                
                // Only these four content types change the entry type. Any other type keeps the
                // default audio MIME type and sets no duration.
                if (fields.length > 7) 
                {
                    String ct = fields[7];
                    // A wav listing becomes entry type 0 with MIME type audio/amr; for images the
                    // duration field is stored as the fax page count.
                    if (ct.equalsIgnoreCase("audio/wav")) 
                    {
                        tempMsgs[indx - 1].setEntryType(0);
                        tempMsgs[indx - 1].setValue("MIME_TYPE", "audio/amr");
                        tempMsgs[indx - 1].setValue("DURATION", duration);
                    }
                    else if (ct.equalsIgnoreCase("video/3gpp"))
                    {
                        tempMsgs[indx - 1].setEntryType(2);
                        tempMsgs[indx - 1].setValue("MIME_TYPE", ct);
                        tempMsgs[indx - 1].setValue("DURATION", duration);
                    }
                    else if (ct.equalsIgnoreCase("image/jpeg") || ct.equalsIgnoreCase("image/tiff"))
                    {
                        tempMsgs[indx - 1].setEntryType(1);
                        tempMsgs[indx - 1].setValue("MIME_TYPE", ct);
                        tempMsgs[indx - 1].setValue("FAX_PAGES_NO", duration);
                    }
                }                
            }
        } 
    }

    /**
     * Any existing connector is aborted and destroyed before a new one is taken from the factory.
     * Network mode and the Wi-Fi bypass setting are applied on each reload.
     */
    protected void reload() 
    {
        super.reload();
        bDirty = false;
        if (httpEngine != null) 
        {
            httpEngine.abort();
            httpEngine.destroy();
        }
        httpEngine = FactoryHTTPConnector.getHTTPConnector();
        httpEngine.setListener(this);
        httpEngine.setNetworkMode(getNetworkMode());
        httpEngine.setBypassWiFiAPNType(getBypassWiFiAPNType());
        tempReceived = new StringBuffer();
    }

    protected void setDirty() 
    {
        bDirty = true;
    }

    /**
     * With an empty stored PROTO_USERNAME the session ends with -4 and no request is sent;
     * otherwise the max command is requested for strUser.
     */
    protected void connect() 
    {
        toList = null;
        curTo = 0;
        state = STATE_CONNECT;
        if (VVMSettings.get("PROTO_USERNAME", "", protocol).length() == 0) 
        {
            FactoryLogger.getLogger().write(3,"ENG_ADP","Connect failed register");
            endSession(-4); // need register
        }
        else 
        {
            String cmd = CommonUtils.format(strHost + URI_CMD_MAX, new String[]{strUser});
            makeRequest(cmd, "GET");
        }
    }
    
    protected void deleteEntry(VVMEntry entry)
    {
        state = STATE_DELETE;
        String cmd = CommonUtils.format(strHost + URI_CMD_DELETE, new String[]{strUser, entry.getRefId()});
        makeRequest(cmd, "GET");
    }
    
    /**
     * Setting STATE_NONE first means a late non-200 reply is ignored by reportError.
     */
    protected void disconnect() 
    {
        state = STATE_NONE;
        if (httpEngine != null) 
        {
            httpEngine.abort();
        }
        bDirty = false;
    }

    /**
     * Body pieces are written into the caller's stream, and that same stream is handed to
     * adapterOnDownload at the end.
     */
    protected void fetchAttachments(VVMEntry entry, OutputStream attachment) 
    {
        state = STATE_FETCH_BODY;
        downData = attachment;
        String cmd = CommonUtils.format(strHost + URI_CMD_DOWNLOAD_MSG, new String[]{strUser, entry.getRefId()});
        makeRequest(cmd, "GET");
    }

    /**
     * Sends no request and reports completion at once.
     */
    protected void fetchPart(VVMEntry entry, VVMEntry remoteEntry) 
    {
        adapterOnDownloadPart();        
    }

    /**
     * tempMsgs is cleared and the connection aborted before the session ends with 0.
     */
    protected void finalizeAction()
    {
        tempMsgs = null;
        disconnect();
        endSession(0);
    }

    protected void getHeaders() 
    {
        state = STATE_FETCH_HEADERS;
        String cmd = CommonUtils.format(strHost + URI_CMD_HEADERS, new String[]{strUser});
        makeRequest(cmd, "GET");
    }
    
    /**
     * Flags are sent as their decimal value, e.g. flags 5 gives "&flags=5".
     */
    protected void updateFlags(VVMEntry entry, VVMEntry remoteEntry)
    {
        state = STATE_UPDATE;
        String param = String.valueOf(entry.getFlags());
        if (getDestinationType() == 2) 
        {
            bDirty = true;
        }

        String cmd = CommonUtils.format(strHost + URI_CMD_FLAGS, new String[]{strUser, entry.getRefId(), param});
        makeRequest(cmd, "GET");
    }

    /**
     * useBase64 is always true here, so the data is wrapped in a CombinedStream with empty strings
     * around it and sent with Content-Encoding base64. For action 2 each call handles one
     * recipient and advances curTo.
     */
    protected void upload(int flag, VVMEntry msg, InputStream data) 
    {
        boolean useBase64 = true;

        upEntry = msg;
        if (useBase64)
        {
            upData = new CombinedStream ("", data, "");
        }
        else
        {
            upData = data;
        }
        state = STATE_UPLOAD;
        long duration = msg.getValue("DURATION", 0);
        StringBuilder cmd;
        Hashtable headers = new Hashtable();
                
        if (useBase64) headers.put(CONTENT_ENCODING, BASE64);
        if (curAction.action == 2) 
        {
            if (toList == null) 
            {
                toList = CommonUtils.split(msg.getValue("TO_RECIPIENTS", ""), ';');
                // The session ends with -1 when TO_RECIPIENTS yields no recipients.
                if (toList.length == 0) 
                {
                    endSession(-1); // no recipients
                return;
                }
            }

            String ct = msg.getValue("MIME_TYPE", "");
            // With no stored MIME type it follows the entry type; for fax entries the page count
            // goes into the Duration header. An unknown entry type leaves the type empty.
            if (ct.length() == 0) 
            {
                switch (msg.getEntryType()) 
                {
                    case 0:
                        ct = "audio/wav";
                        break;
                        
                    case 1:
                        ct = "image/jpeg";
                        duration = msg.getValue("FAX_PAGES_NO", 0);
                        break;
                        
                    case 2:
                        ct = "video/3gpp";
                        break;
                }
            }
                
            headers.put(PHONE_NUMNER, strUser);
            headers.put(CONTENT_TYPE, ct);
            headers.put(DURATION, new Long(duration).toString());
            String to = toList[curTo];
            int ownLen = strUser.length();
            // Example: strUser "1234" (length 4) and recipient "0541234567" give to = "4567".
            if (ownLen > 0 && ownLen <= MAX_DEMO_LEN && to.length() > ownLen) 
            {
                to = to.substring(to.length() - ownLen);
            }
            cmd = new StringBuilder(CommonUtils.format(strHost + URI_CMD_UPLOAD_MSG, new String[]{to}));
            curTo++;
        }
        else 
        {
            headers.put(CONTENT_TYPE, "audio/wav");
            headers.put(DURATION, new Long(duration).toString());
            
            if (getDestinationType() == 2) 
            {
                // For destination type 2 the PhoneNumber header carries the greeting type number,
                // defaulting to 1.
                headers.put(PHONE_NUMNER, new Long(msg.getValue("GREETING_TYPE", 1)).toString());
            }
            else 
            {
                String strFrom = msg.getValue("FROM", "");
                if (strFrom.length() == 0) 
                {
                    strFrom = "Private Number";
                }
                headers.put(PHONE_NUMNER, strFrom);
            }
            cmd = new StringBuilder(CommonUtils.format(strHost + URI_CMD_UPLOAD, new String[]{strUser, Integer.toString(msg.getFlags())}));
            
        }
        
        // A fresh 16-character nonce is made for each upload call and is sent with every chunk of
        // that upload.
        uploadSessionId = CommonUtils.generateNonce(16); 
        uploadCmd = cmd.toString();
        uploadHeaders = headers;
        // The state changes to chunk mode before the first chunk is sent, so its reply goes to the
        // chunk branch of httpOnResponse.
        state = STATE_UPLOAD_CHUNKS;

        uploadChunk(true);
        bDirty = true;
    }
    
    protected int updateLocal(VVMEntry local, VVMEntry remote)
    {
        String localText = local.getValue("TEXT", "");
        String remoteText = remote.getValue("TEXT", "");
        int result = 0;

        if (remoteText.length() > 0 && !remoteText.equals(localText)) 
        {   
            local.setValue("TEXT", remoteText);
            result = 2;
        }
        return result;
    }

    public void destroy()
    {
        super.destroy();
        httpEngine.destroy();
        EventDispatcher.cleanListenerQueue(this);
    }
    
    
    private void makeRequest(String strReq, String strVerb)
    {
        makeRequest(strReq, strVerb, null, null, 0);
    }
    
    private void makeRequest(String strReq, String strVerb, InputStream data, Hashtable headers, int size)
    {
        // For destination type 2, "&type=grt" is added to every request, uploads included.
        String url = (getDestinationType() == 2? strReq + "&type=" + GREETING_TYPE : strReq);
        httpEngine.makeRequest(url, strVerb, headers, data, size);
    }
    
    /**
     * uploadHeaders is reused and its chunk values are overwritten on each call. Example with
     * chunk size 1000 and 2500 bytes available: start=1 finished=0 size 1000, then start=0
     * finished=0 size 1000, then start=0 finished=1 size 500.
     */
    private void uploadChunk(boolean first)
    {
        int chunkSize = httpEngine.getChunkSize();
        try
        {
            if (first)
            {
                // Marks the start with the largest possible read limit so the reset after the last
                // chunk can return to the beginning.
                upData.mark(Integer.MAX_VALUE);
            } 
            int left = upData.available(); 
            String yn = first? YES : NO;
            FactoryLogger.getLogger().write(3, "ENG_ADP", IS_CHUNK_START + "=" + yn);
            uploadHeaders.put(IS_CHUNK_START, yn);
            uploadHeaders.put(SESSION_ID, uploadSessionId);

            yn = (left <= chunkSize)? YES : NO;
            FactoryLogger.getLogger().write(3, "ENG_ADP", IS_CHUNK_FINISHED + "=" + yn);
            uploadHeaders.put(IS_CHUNK_FINISHED, yn);
            if (left > chunkSize)
            {
                left = chunkSize;
            } 
            
            // Only `left` bytes are announced for this request; the rest of the stream stays for
            // the next chunk.
            makeRequest(uploadCmd, "POST", upData, uploadHeaders, left);
        } 
        catch (Exception e) 
        {
        }
    }
}
