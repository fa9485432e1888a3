/*
 * Sends each queued entry's attachment to a configured HTTP service and writes the text it returns
 * into the entry's TEXT field. Requests live in one Vector that is rewritten to a storage on every
 * add and remove and reloaded at construction, so pending work is kept across instances. onEvent,
 * run on posted events, keeps at most five requests in flight; each RequestWrapper posts its
 * attachment, collects the response chunks, and on completion updates the entry and removes
 * itself. Failed requests stay queued but are skipped until start clears their flag.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.HTTPConnector;
import com.lanretec.framework.os.impl.FactoryHTTPConnector;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.framework.utils.EventDispatcher;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public class TranscriptionAdapter extends EventDispatcher.EventListener {
    private static final String VVM_VTT_URL = "VVM_VTT_URL";

	private static final String TRANS_LOG_STORAGE_NAME = "TRANS_LOG_STORAGE"; 
    private static final String TRANS_ID_FIELD = "TRANS_ID_FIELD"; 
    private static final String TRANS_STORAGE_FIELD = "TRANS_STORAGE_FIELD";
    
    private static final int POOL_SIZE = 5;
    private VVMAdapter.AdapterListener adapterListener;
    private Vector requests;
    private String URL;
    private boolean enabled;
    
    /**
     * An empty VVM_VTT_URL disables the adapter, so nothing is loaded and addRequest ignores
     * calls; when enabled, the stored queue is loaded but only runs once addRequest or start posts
     * an event.
     */
    TranscriptionAdapter(VVMAdapter.AdapterListener listener) {
        adapterListener = listener;
        requests = new Vector();
        URL = VVMSettings.get(VVM_VTT_URL, "");

        String vttProtocol = VVMSettings.get("VVM_VTT_PROTOCOL", "");
        if (URL.length() == 0) {
            enabled = false;
        } else {
            if(vttProtocol.length() > 0) {
		        // One protocol value adds a PROTOCOL query parameter to the URL; any other value
		        // leaves it unchanged.
		        if(vttProtocol.equals("DITECH"))
		        	URL += "?PROTOCOL=DITECH";
            }
            enabled = true;
            load();
        }
    }
    
    /**
     * The queue is saved before the event is posted, so the request is persisted even if it never
     * runs.
     */
    void addRequest(int entryId, String storageName) {
        if (enabled) {
            requests.addElement(new RequestWrapper(entryId, storageName));        
            save();
            EventDispatcher.postMessage(this, null);
        }
    }
    
    /**
     * Makes failed requests eligible again and schedules a pass; busy requests keep running.
     */
    void start() {
        int size = requests.size();
        for (int i = 0; i < size; i++) {
            RequestWrapper request = (RequestWrapper)requests.elementAt(i);
            if (request.failed) request.failed = false;
        }
        EventDispatcher.postMessage(this, null);
    }
    
    /**
     * Rewrites the whole storage from the Vector: all entries are deleted, then one per request is
     * added with its storage name and entry id.
     */
    private void save() {
        VVMStorage st = VVMStorageFactory.createStorage(TRANS_LOG_STORAGE_NAME);
        st.deleteAllEntries();
        int size = requests.size();
        for (int i = 0; i < size; i++) {
            RequestWrapper request = (RequestWrapper)requests.elementAt(i);
            VVMEntry entry = new VVMEntry();
            entry.setValue(TRANS_STORAGE_FIELD, request.storageName);
            entry.setValue(TRANS_ID_FIELD, request.entryId);
            st.addNewEntry(entry);
        }
    }
    
    /**
     * A missing id reads as -1 and a missing storage name as "".
     */
    private void load() {
        VVMStorage st = VVMStorageFactory.createStorage(TRANS_LOG_STORAGE_NAME);
        VVMEntry[] entries = st.getEntries();
        for (int i = 0; entries!=null && i < entries.length; i++) {
            String storageName = entries[i].getValue(TRANS_STORAGE_FIELD, "");
            int id = entries[i].getValue(TRANS_ID_FIELD, -1);
            requests.addElement(new RequestWrapper(id, storageName));
        }        
    }
    
    public void destroy() {
        synchronized (requests) { 
            int size = requests.size();
            for (int i = 0; i < size; i++) {
                RequestWrapper request = (RequestWrapper)requests.elementAt(i);
                request.destroy();
            }
        }
    }
    
    /**
     * Counts running requests, then starts idle, non-failed ones in list order until five are in
     * flight, e.g. with two busy at most three more start.
     */
    public void onEvent(Object data) {
        int busyCount = 0;
        int size = requests.size();
        for (int i = 0; i < size; i++) {
            RequestWrapper request = (RequestWrapper)requests.elementAt(i);
            if (request.busy && !request.failed) busyCount++;
        }
        for (int i = 0; busyCount < POOL_SIZE && i < requests.size(); i++) {
            RequestWrapper request = (RequestWrapper)requests.elementAt(i);
            if (!request.busy && !request.failed) {
                request.execute();
                busyCount++;
            }
        }
    }
    
    /**
     * One queued request: busy while its HTTP call runs, failed after an HTTP error or non-200
     * status, which keeps it out of onEvent until start.
     */
    private class RequestWrapper extends EventDispatcher.EventListener implements HTTPConnector.HTTPListener {
        private static final String LOG_TAG = "ENG_TRANS";
        private static final String USERNAME = "SilentVVM";
        private static final String PASSWORD = "PLACEHOLDER_PASSWORD";
        private static final String KEEP_ALIVE = "----KEEP-ALIVE----";
        int entryId;
        String storageName;
        StringBuffer text;
        HTTPConnector httpConnector;
        boolean busy;
        boolean failed;
    
        RequestWrapper(int entryId, String storageName) {
            this.entryId = entryId;
            this.storageName = storageName;
        }
        
        /**
         * A missing entry or attachment drops the request at once; otherwise the attachment is
         * posted as the request body with its available() length.
         */
        void execute() {
            VVMStorage st = VVMStorageFactory.createStorage(storageName);
            VVMEntry entry = st.getEntry(entryId);
            InputStream data = null;
            if (entry!=null) data = st.getEntryAttahment(entry);
            if (entry==null || data==null) {
                removeRequest();
            } else {
                FactoryLogger.getLogger().write(3, LOG_TAG, "starting transcription for " + entryId);
                text = new StringBuffer();
                httpConnector = FactoryHTTPConnector.getHTTPConnector();
                httpConnector.setListener(this);
                // The account is provisioned like the URL; the built-in one is its default.
                httpConnector.setAuthentication(VVMSettings.get("VVM_VTT_USERNAME", USERNAME),
                        VVMSettings.get("VVM_VTT_PASSWORD", PASSWORD));
            
                Hashtable headers = new Hashtable();
                        
                String callingName = entry.getValue("CONTACT_NAME", "");
                // The contact name is preferred, falling back to the sender's display name.
                if (callingName==null || callingName.length()==0) {
                    callingName = entry.getValue("FROM_DISPLAY_NAME", "");
                }
                headers.put("callingName", callingName);
                String callingName1 = null;
                
                try {
                	// Each name is also sent as Base64 of its UTF-8 bytes under the header ending
                	// in 1, added only when that encoding isn't empty.
                	callingName1 = new String((new Base64Encoder()).encode(callingName.getBytes("UTF-8"), false));
                }
                catch (Exception e){
                
                }
                if(callingName1.length() != 0)
                	headers.put("callingName1", callingName1);
                String callingID = entry.getValue("FROM_DISPLAY_NAME", "");
                headers.put("callingID", callingID);
                String callingID1 = null;
                
                try {
                	callingID1 = new String((new Base64Encoder()).encode(callingID.getBytes("UTF-8"), false));
        		}
                catch (Exception e){
                
                }
                if(callingID1.length() != 0)
                	headers.put("callingID1", callingID1);
                
                String vttLanguage = VVMSettings.get("VVM_VTT_LANGUAGE", "");
                if(vttLanguage.length() > 0) {
                    headers.put("vttLanguage", vttLanguage);
                }               
                try {
                    FactoryLogger.getLogger().write(3, LOG_TAG, "TransriptURL " + URL);
                    httpConnector.makeRequest(URL, "POST", headers, data, data.available());
                    // busy is set only after makeRequest returns; any exception there drops the
                    // request instead of leaving it queued.
                    busy = true;
                } catch (Exception e) {
                    FactoryLogger.getLogger().write(2, LOG_TAG, e);
                    removeRequest();
                }
            }
        }
        
        /**
         * Frees the connector, removes this request, saves the queue and posts an event so onEvent
         * can fill the freed slot.
         */
        private void removeRequest() {
            destroy();
            requests.removeElement(this);
            save();
            EventDispatcher.postMessage(TranscriptionAdapter.this, null);
        }
        
        public void destroy() {
            if (httpConnector!=null) {
                httpConnector.destroy();
            }
        }
        
        public void onEvent(Object data) {                
        }
    
        /**
         * The request stays queued and persisted; no event is posted, so its slot is reused on the
         * next addRequest, start or removal.
         */
        public void httpOnError(int error) {
            FactoryLogger.getLogger().write(2, LOG_TAG, "HTTP error " + error);
            failed = true;
            busy = false;
        }
    
        /**
         * With status 200, each call whose length isn't -1 appends a UTF-8 chunk to text; length
         * -1 ends the response and triggers parsing.
         */
        public void httpOnResponse(int code, byte[] received, int length, Hashtable headers) {
            if (code == 200) {
                if (length == -1) {
                    busy = false;
                    String allData = text.toString();
                    FactoryLogger.getLogger().write(3, LOG_TAG, "[RECV] " + allData);
                    while (allData.startsWith(KEEP_ALIVE)) allData= allData.substring(KEEP_ALIVE.length());
                    int pos = allData.indexOf('\n');
                    // Any other first line, or a response starting with a newline, stores nothing,
                    // but the request is still removed below.
                    if (pos>0 && allData.substring(0, pos).trim().equals("0")) {
                        String transcribed = allData.substring(pos).trim();
                        VVMStorage st = VVMStorageFactory.createStorage(storageName);
                        VVMEntry entry = st.getEntry(entryId);
                        if (entry!=null) {
                            entry.setValue("TEXT", transcribed);
                            // The dirty flag is read before updateEntry; if it was 0,
                            // applyDirtyFlag is called after the update, and the listener hears of
                            // the new text unless it was 1.
                            int dirty = entry.getDirtyFlag();                            
                            st.updateEntry(entry);
                            if (dirty == 0) st.applyDirtyFlag(entry);
                            if (adapterListener!=null && dirty != 1) {
                                adapterListener.entryTextUpdated(entry, storageName);
                            }
                        }                    
                    }
                    busy = false;
                    removeRequest();
                } else {                
                    String chunk;
                    try {
                        chunk = new String(received, 0, length, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        FactoryLogger.getLogger().write(2, LOG_TAG, e);
                        chunk = new String(received, 0, length);
                    }
                    
                    text.append(chunk);
                }
            } else {
                // A non-200 status marks the request failed, as httpOnError does.
                failed = true;
                busy = false;
            }
        }
    }
}
