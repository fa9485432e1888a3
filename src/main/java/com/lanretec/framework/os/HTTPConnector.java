package com.lanretec.framework.os;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryTelephony;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.EventDispatcher;
import com.lanretec.framework.utils.MD5Digest;
import com.lanretec.framework.utils.SCThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * HttpConnector class is responsible for the communication with remote servers via HTTP protocol.
 */
public abstract class HTTPConnector extends EventDispatcher.EventListener implements Runnable {

    /** Http GET method */
    public static final String GET = "GET";
    /** Http POST method */
    public static final String POST = "POST";
	/** Http DELETE method */
	public static final String DELETE = "DELETE";
	/** Http OK */
	public static final int HTTP_OK = 200;
	/** Minimum success http code */
	public static final int HTTP_MIN_SUCCESS = 200;
	/** Maximum success http code */
	public static final int HTTP_MAX_SUCCESS = 299;
	
    public static final int HTTP_UNAUTHORIZED = 401;
	
    /**
     * Filled by CommonUtils.format with username, realm, nonce, uri, qop, nc, cnonce and the
     * response hash, in that order.
     */
    static final String AUTH_RESPONSE_HEADER =
    	"Digest username=\"{0}\",realm=\"{1}\",nonce=\"{2}\",uri=\"{3}\",qop={4},nc={5},cnonce=\"{6}\",response=\"{7}\"";
    /**
     * Filled by CommonUtils.format with username, realm, nonce, uri and the response hash, in
     * that order; used when the challenge carries no qop.
     */
    static final String AUTH_RESPONSE_HEADER_NO_QOP =
    	"Digest username=\"{0}\",realm=\"{1}\",nonce=\"{2}\",uri=\"{3}\",response=\"{4}\"";
    static final String AUTH_RESPONSE_HEADER_OPAQUE =
    	",opaque=\"{0}\"";
    static final String AUTH_RESPONSE_HEADER_ALGORITHM =
    	",algorithm={0}";
    
    protected static String userAgent = UtilsOS.getPlatform();
    
	protected static final String LOG_TAG = "FW_HTTP";
	
	/** Basic authentication scheme */
	public static final int AUTHSCHEME_BASIC = 0;

	/** Digest authentication scheme */
	public static final int AUTHSCHEME_DIGEST = 1;

    private String httpAuth = null;
    private String username;
    private String password;
    private int authScheme = AUTHSCHEME_BASIC;
    private int nonceCount;
    
    // ------------------------------------------------------------------

    /**
     * Listener interface - the listener will be called on success or error
     */
    public interface HTTPListener {
    	/** Successful execution */
    	public static final int ERROR_SUCCESS = 0;

    	/** Task failed execution - try again later */
    	public static final int ERROR_GENRAL = -1;

    	/** Task failed execution - try again later */
    	public static final int ERROR_NETWORK = -2;

    	/** Task failed execution - no network connection */
    	public static final int ERROR_NO_NETWORK = -3;

    	/** Task failed execution - trying to use wifi */
    	public static final int ERROR_WIFI_NOT_ALLOWED = -4;

    	/** Task failed execution - trying to use cellular */
    	public static final int ERROR_CELL_NOT_ALLOWED = -5;
    	
    	/** Task failed execution - operation timeout*/
    	public static final int ERROR_TIMEOUT = -6;
    	
    	/**
    	 * On HTTP response callback
    	 */
        public void httpOnResponse(int httpCode, byte[] data, int size, Hashtable headers);

        /**
         * On HTTP error callback:<br/>
         * ERROR_SUCCESS - No error<br/>
         * ERROR_GENRAL = -1;
         * ERROR_NETWORK = -2;<br/>
         * ERROR_NO_NETWORK = -3;<br/>
         * ERROR_WIFI_NOT_ALLOWED = -4;<br/>
         * ERROR_CELL_NOT_ALLOWED = -5;<br/>
         */
        public void httpOnError(int reason);
	}
    
    // ------------------------------------------------------------------

    /**
     * Helper class to store parameters for the http request 
     */
    public static class HTTPAction {
    	/** url for Get and Post */
    	public String url;

    	/** request method */
    	public String method;
    	
    	/** hash table of headers to send */
    	public Hashtable headers;

    	/** data to send */
    	public InputStream data;
    	
    	/** lenght of data to send */
    	public int size;
    	
    	protected HTTPAction() {
    	}
    }
    
    /**
     * Helper class with details of current request 
     */
    public static class HTTPResponse {
		/**
		 * Initial size of the response buffer: 5 * 1024 = 5120 bytes.
		 */
		private static final int READ_CHUNK = 5 * 1024;
    	
		/** Status returned from http body read operation */
    	public int error;

    	/** HTTP error code */
    	public int httpCode;

    	/** Hash table of headers */
    	public Hashtable headerData;

		/** Buffer for data */
    	public byte[] responseData;

    	/** Response data length */
		public int dataLength;
    	
    	/** Constructor */
    	public HTTPResponse() {
    		// This response object is reused for every request and every chunk, so a listener must
    		// copy what it needs before httpOnResponse returns.
    		responseData = new byte[READ_CHUNK];
    		headerData = new Hashtable();
    	}
    }
    
    // ------------------------------------------------------------------

    protected static final int NO_MORE_DATA = -1;
    /** Listener */
    private HTTPListener listener;
    /**
     * Set only by destroy; once true the worker leaves its loop and does not come back.
     */
    private boolean stopThread;
    private boolean aborted;
    /** Action */
    private HTTPAction action = new HTTPAction();
    /** Response */
    private HTTPResponse response = new HTTPResponse();
	private boolean started;
    /**
     * The worker holds threadLock for its whole life except during its idle wait. Code that
     * synchronises on it (makeRequest, abort, destroy) therefore runs only while the worker is
     * between requests.
     */
    private Object threadLock = new Object();
    /**
     * Paces the chunk loop. The worker waits on it after posting each chunk, and onEvent or abort
     * wakes it.
     */
    private Object readLock = new Object();
    /**
     * Raised by each makeRequest, so that onEvent can tell whether its listener started another
     * request while it had the chunk.
     */
    private int requestCount;

    /** Network operation mode */
    private int networkMode = 259;
    
    /**
     * Obtained once at construction; its network status is checked before every request.
     */
    private Telephony telephony = FactoryTelephony.getTelephonyObserver();
	private int apnType;
	
    private SCThread connThread;
    
    /**
     * Returns only after the worker is running and holds threadLock. This way the first
     * makeRequest cannot notify before the worker is waiting.
     */
    protected HTTPConnector() {
    	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "creating HTTP {0}", new Object[]{getMessageLoopId()});
        connThread = new SCThread("HTTPConnector_" + hashCode(), this);
        connThread.start();
        // wait until thread is started
        synchronized (this) {
	        if (!started) {
	        	try {
	        		// The worker sets started under this same lock, so checking it first avoids
	        		// waiting for a notify that already happened.
	        		this.wait();
	        	} catch (Exception ex) {
	        	}
	        }
        }
    }
 
    /**
     * Sets the HTTPListener of this connection. 
     */
    public void setListener(HTTPListener e) {
    	listener = e;
    }
    
    /**
     * Initiates the HTTP GET operation. This method is asynchronous all
     * the communication with the server is done in an internal thread.
     */
    public void makeRequest(String url) {
    	makeRequest(url, GET, null, null, 0);
    }    
    
    /**
     * Initiates the HTTP GET, POST or DELETE operation. This method is asynchronous, all
     * the communication with the server is done in an internal thread.
     * 
     * @param url Url to send the request to.
     * @param method Method to execute 'GET', 'POST' or 'DELETE'.
     * @param headers The headers to be sent to server.
     * @param data The data to be sent to server.
     * @param dataSize Size of the data to send.
     */
    public void makeRequest(String url, String method, Hashtable headers, InputStream data, int dataSize) {
    	// abort returns only after it gets threadLock, that is, once the worker is idle. The
    	// fields below are therefore written while the worker is not reading them.
    	abort();
    	
    	// Cleared after abort so this request's results get posted; abort leaves it true.
    	aborted = false;
    	requestCount++;
		
		action.url = url;
		action.method = method;
		// The caller's table is used as is. The worker adds a Connection entry to it and, when
		// authenticating, an Authorization entry.
		action.headers = headers;
		// For a digest POST the stream must support reset, because a 401 answer makes the body be
		// sent again from the start.
		action.data = data;
		action.size = dataSize;
		
        try {
        	synchronized (threadLock) {
        		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "make request - before notify");
        		// Wakes the worker from its idle wait; it can only read action after this lock is
        		// released.
        		threadLock.notify();
        	}
        } catch (IllegalMonitorStateException e) {
            FactoryLogger.getLogger().write(e);
        }
    }

    /**
     * Aborts current operation.
     */
    public void abort() {
        try {
        	// Set first so that the woken worker neither posts anything more nor waits for another
        	// chunk.
        	aborted = true;
        	
        	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "abort");
        	
            // The worker calls closeConnection again after leaving its loop, so implementations
            // must tolerate a second call.
            closeConnection();

            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "abort: connection closed");

        	synchronized (readLock) {
        		// Wakes a worker that is waiting for the listener to consume a chunk.
        		readLock.notify();
        	}

        	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "abort: readLock notified");
        	
            synchronized (threadLock) {
                // Runs only once the worker is idle, then clears this listener's queued events so
                // no stale response is delivered after the abort.
                EventDispatcher.cleanListenerQueue(this);
            }
        	
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "abort: end");
            
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Allows to specify mode of operation.
     */
    public void setNetworkMode(int networkMode) {
    	this.networkMode = networkMode;
    }
    
    /**
     * Allows to specify if and which APN should be used when WiFi is Online.
     */
    public void setBypassWiFiAPNType(int apnType) {
    	this.apnType = apnType;
    }
    
    /**
     * @return Current apn type for bypassing WiFi. 
     */
    public int getBypassWiFiAPNType() {
    	return apnType;
    }
    
    
    /**
     * Sets authentication parameters.
     */
    public void setAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
        // Clearing the cached header makes the next request build a new one from these
        // credentials.
        httpAuth = null;
    }
    
    /**
     * Sets authentication schema.
     */
    public void setAuthenticationScheme(int authScheme) {
        this.authScheme = authScheme;
        httpAuth = null;
    }

    /**
     * Parses either a server's WWW-Authenticate challenge or a previously built Authorization
     * header; both start with "Digest". Later requests therefore reuse realm, nonce, qop, opaque
     * and cnonce from the last header sent.
     */
    private String buildDigestHeader(String wwAuthenticateHeader) {
    	String s = wwAuthenticateHeader.substring("Digest".length()).trim();
    	String realm = "";
    	String qop = "";
    	String nonce = "";
    	String opaque = "";
    	String algorithm = "MD5";
    	String cnonce = "";
    	String[] aAuth = CommonUtils.split(s, ',');
    	for (int i = 0; i < aAuth.length; i++) {
    		s = aAuth[i].trim();
    		// Quotes are removed before splitting on '=' so values come out bare.
    		s = CommonUtils.replace(s, "\"", "");
    		int nEq = s.indexOf('=');
    		String[] aPair = (nEq == -1) ? new String[] {s}
    				: new String[] {s.substring(0, nEq), s.substring(nEq + 1)};
    		if (aPair.length > 1) {
    			if (aPair[0].equals("realm")) {
    				realm = aPair[1];
    			} else if (aPair[0].equals("qop")) {
    				qop = aPair[1];
    			} else if (aPair[0].equals("nonce")) {
    				nonce = aPair[1];
    			} else if (aPair[0].equals("opaque")) {
    				opaque = aPair[1];
    			} else if (aPair[0].equals("algorithm")) {
    				algorithm = aPair[1];
    			} else if (aPair[0].equals("cnonce")) {
    				cnonce = aPair[1];
    			}
    		}
    	}
    	
		// A fresh client nonce is made only when the count restarts at 1. Later requests keep the
		// cnonce read back from the previous header.
		if (nonceCount == 1) {
    		cnonce = CommonUtils.generateNonce(16).toLowerCase();
    	}

    	String nc = Integer.toHexString(nonceCount);
    	// Left-padded to 8 hex digits; for example a count of 26 gives "0000001a".
    	nc = CommonUtils.repeat("0", 8 - nc.length()) + nc;
    	
    	String uri = action.url.substring(action.url.indexOf("//") + 2);
        int nParamsPos = uri.indexOf('?');
    	if (nParamsPos != -1) {
    		uri = uri.substring(0, nParamsPos);
    	}
        nParamsPos = uri.indexOf('/');
        if (nParamsPos == -1) {
        	uri = "/";
        } else {
        	uri = uri.substring(nParamsPos);
        }
		
		String md5Response = digestMd5(action.method, realm, username, password, nonce, cnonce, uri, algorithm, qop, nc);

		String header = (qop.length() == 0)
				? CommonUtils.format(AUTH_RESPONSE_HEADER_NO_QOP,
						new Object[] {username, realm, nonce, uri, md5Response})
				: CommonUtils.format(AUTH_RESPONSE_HEADER,
						new Object[] {username, realm, nonce, uri, qop, nc, cnonce, md5Response});
		if (opaque.length() > 0) {
			header += CommonUtils.format(AUTH_RESPONSE_HEADER_OPAQUE,
					new Object[] {opaque});
		}
		// The algorithm field is added only when it is not the default MD5.
		if ((algorithm.length() > 0) && (!algorithm.equals("MD5"))) {
			header += CommonUtils.format(AUTH_RESPONSE_HEADER_ALGORITHM,
					new Object[] {algorithm});
		}
		
		return header;
	}

    /**
     * Lower-case hex of the MD5 of the string's bytes, using the platform default charset.
     */
    private String Md5(String DataIn) {
		MD5Digest oMd5 = new MD5Digest();
		byte[] btBuffer = DataIn.getBytes();
		oMd5.update(btBuffer, 0, btBuffer.length);
		byte[] btRes = new byte[16];
		oMd5.doFinal(btRes, 0);
		return Hex(btRes);
	}
	
	private String Hex(byte[] DataIn) {
		StringBuffer s = new StringBuffer();
		int i, nValue;
		for (i = 0; i < DataIn.length; i++) {
			// Adding 0x100 forces three hex digits so the substring keeps a leading zero: 0x0A
			// becomes "10a", giving "0a".
			nValue = (DataIn[i] & 0x00FF) + 0x0100;
			s.append(Integer.toHexString(nValue).substring(1, 3).toLowerCase());
		}
		return s.toString();
	}
	
	/**
	 * The result is MD5(HA1:nonce:nc:cnonce:qop:HA2), or MD5(HA1:nonce:HA2) when qop is empty,
	 * where HA2 = MD5(method:uri). HA1 hashes
	 * user:realm:password; for MD5-sess, that hash is first joined with nonce and cnonce and
	 * hashed again.
	 */
	private String digestMd5(String httpMethod, String realm,
			String userName, String password, String nonce, String cnonce, String digest_uri,
			String algorithm, String qop, String nc) {
		String A1 =
			userName + ":" + realm + ":" + password;
		if (algorithm.equals("MD5-sess")) {
			A1 = Md5(A1) + ":" + nonce + ":" + cnonce;
		}
		String A2 = httpMethod + ":" + digest_uri;
		String sHA1 = Md5(A1);
		String sHA2 = Md5(A2);
		String sRes = (qop.length() == 0) ? sHA1 + ":" + nonce + ":" + sHA2 :
			sHA1 +
			":" + nonce + ":" + 
			nc + ":" + 
			cnonce + ":" +
			 qop + ":" +
			 sHA2;
		return Md5(sRes);
	}

    /*
     * Response from URL request.
     */ 
    public void onEvent(Object data) {
        // Without a listener the result is dropped, but readLock is still notified so the worker
        // carries on.
        int request = requestCount;
        if (listener != null) {
        	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "onEvent " + response.error + " " + response.httpCode);
            if (response.error == HTTPListener.ERROR_SUCCESS) {
            	listener.httpOnResponse(response.httpCode, response.responseData, response.dataLength, response.headerData);
            } else {
                listener.httpOnError(response.error);
            }
        }
        // The worker may read the next chunk only after the listener has seen this one, because
        // the same response object gets overwritten. When the listener has started another
        // request, the worker waits on that one's chunk, which no listener has seen yet.
        if (request == requestCount) {
            synchronized(readLock) {
                readLock.notify();
            }
        }
    }
    
    /** 
     * Destory / kill the thread. 
     */
    public void destroy() {
    	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "destroy");
    	// Set before abort so the woken worker leaves the loop instead of returning to its idle
    	// wait.
    	stopThread = true;
    	abort();
    	synchronized (threadLock) {
    		// Wakes a worker that is sitting in its idle wait.
    		threadLock.notify();
    	}
    	EventDispatcher.cleanListenerQueue(this);
    }
    
    /**
     * Thread.run()
     */
    public void run() {
    	// The worker holds threadLock from here on and releases it only inside the wait below.
    	synchronized (threadLock) {
    		threadLoop:
    		while (!stopThread) {
    			// notify start
    			synchronized (this) {
    				// Startup is signalled only once; later iterations skip this.
    				if (!started) {
    					started = true;
    					this.notify();
    				}
    			}
    			try {
		        	threadLock.wait();
    			} catch (InterruptedException ex) {
    				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, "http thread break");
    				break;
    			}
	            if (stopThread) {
	            	break;
	            }
		        // A status of 0 skips the connection entirely; ERROR_NO_NETWORK is then reported
		        // by the final post.
		        if (telephony.getNetworkStatus() == 0) {
		        	response.error = HTTPListener.ERROR_NO_NETWORK;
		        } else {
		        	openConnection(action, response);
		            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Connection opened " + action.url + " " + response.error);
		        }
		        if (response.error == HTTPListener.ERROR_SUCCESS) {
					if (action.headers == null) {
						action.headers = new Hashtable();
			        }
					// The Basic header is built once from the credentials and cached until
					// setAuthentication or setAuthenticationScheme clears it.
					if ((httpAuth == null) &&
						(authScheme == AUTHSCHEME_BASIC) &&
						(username != null) &&
						(username.length() > 0)) {
				        String auth = username + ":" + password;
				        httpAuth = "Basic " + new String(new Base64Encoder().encode(auth.getBytes(), false));
					}
					
					// For digest, a cached header means there was an earlier exchange. The count
					// is raised and the header is rebuilt from the old one.
					if (httpAuth != null) {
						if (authScheme == AUTHSCHEME_DIGEST) {
							nonceCount++;
							httpAuth = buildDigestHeader(httpAuth);
						}
						action.headers.put("Authorization", httpAuth);
					}
					
			        // clear data
			        response.headerData.clear();
			        response.dataLength = 0;
		
			        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Before " + action.method + " " + response.error);

			        // True when the digest path below has already read the first chunk; the loop
			        // then posts that chunk instead of reading again.
			        boolean dataReceived = false;
		            // add keep alive header
			        action.headers.put("Connection", "keep-alive");

			        if (action.method.equals(POST)) {
			        	// With digest credentials, the first reply is read to catch a 401. The
			        	// challenge resets the count to 1 and the request is sent once more. Other
			        	// requests are sent only once.
			        	if ((authScheme == AUTHSCHEME_DIGEST) &&
			        		(username != null) &&
			        		(username.length() > 0)) {
			        		httpPost(action, response);
			        		if (response.error == HTTPListener.ERROR_SUCCESS) {
					        	receiveData(response);
					        	if (response.httpCode == HTTP_UNAUTHORIZED) {
									nonceCount = 1;
									httpAuth = buildDigestHeader((String) response.headerData.get("WWW-Authenticate"));
									action.headers.put("Authorization", httpAuth);
									try {
										// The first attempt consumed the body. If reset fails,
										// ERROR_GENRAL is reported and nothing is resent.
										action.data.reset();
									} catch (IOException ioe) {
										FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, "Error while reseting POST data");
										FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, ioe);
										response.error = HTTPListener.ERROR_GENRAL;
									}
									if (response.error == HTTPListener.ERROR_SUCCESS) {
										httpPost(action, response);
									}
								} else {
									dataReceived = true;
								}
					        }
			        	} else {
			        		httpPost(action, response);
			        	}
			        } else if (action.method.equals(DELETE)) {
			        	if ((authScheme == AUTHSCHEME_DIGEST) &&
				        		(username != null) &&
				        		(username.length() > 0)) {
			        		httpDelete(action, response);
			        		if (response.error == HTTPListener.ERROR_SUCCESS) {
			        			receiveData(response);
					        	if (response.httpCode == HTTP_UNAUTHORIZED) {
									nonceCount = 1;
									httpAuth = buildDigestHeader((String) response.headerData.get("WWW-Authenticate"));
									action.headers.put("Authorization", httpAuth);
									httpDelete(action, response);
								} else {
									dataReceived = true;
								}
			        		}
			        	} else {
				        	httpDelete(action, response);
			        	}
			        } else {
			        	if ((authScheme == AUTHSCHEME_DIGEST) &&
				        		(username != null) &&
				        		(username.length() > 0)) {
				        	httpGet(action, response);			        		
			        		if (response.error == HTTPListener.ERROR_SUCCESS) {
			        			receiveData(response);
					        	if (response.httpCode == HTTP_UNAUTHORIZED) {
									nonceCount = 1;
									httpAuth = buildDigestHeader((String) response.headerData.get("WWW-Authenticate"));
									action.headers.put("Authorization", httpAuth);
									httpGet(action, response);
								} else {
									dataReceived = true;
								}
			        		}
			        	} else {
				        	httpGet(action, response);
			        	}
			        }
			        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "After " + action.method + " " + response.error);
			        // Each chunk is posted, and the worker waits until onEvent or abort wakes it;
			        // a dataLength of NO_MORE_DATA ends the loop.
			        for (;;) {
			            if (response.error == HTTPListener.ERROR_SUCCESS) {
			            	if (dataReceived) {
			            		dataReceived = false;
			            	} else {
				            	receiveData(response);
			            	}
			                if (response.dataLength == NO_MORE_DATA) {
					            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "no more data");
			                    break;
			                }
			            } else {
			                break;
			            }

			            synchronized (readLock) {
			            	// Once aborted, nothing more is posted.
			            	if (!aborted) {
			            		EventDispatcher.postMessage(this, response);
			            	}
			                if (!stopThread && !aborted) {
			                	try {
			                		readLock.wait();
				                } catch (InterruptedException ex) {
				    				FactoryLogger.getLogger().write(ex);
				                	break threadLoop;
				                }
			                }
			                // stopping the thread leaves without posting or closing again
			                if (stopThread) {
			                	break threadLoop;
			                }
			                if (aborted) {
				    			break;
			                }
			            }
			        }
		        }
		        // The final post carries either the error or, on success, a dataLength of
		        // NO_MORE_DATA, so the listener receives size -1 as end of data.
		        if (!aborted) {
		        	EventDispatcher.postMessage(this, response);
		        }
		        // Reached on every pass, including after errors and aborts.
		        closeConnection();
    		}
    	}
    	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, "http thread end");
    }


    /*
     * Returns preferred mode of comunication
     */
    protected int getNetworkMode() {
    	return networkMode;
    }
    
    // Platform specific methods 
    
	/**
	 * Send http post. 
	 * 
	 * @param action all details to send
	 * @param response information about operation
	 */
	protected abstract void httpPost(HTTPAction action, HTTPResponse response);
	
	/**
	 * Send http delete.
	 * 
	 * @param action all details to send
	 * @param response information about operation
	 */
	protected abstract void httpDelete(HTTPAction action, HTTPResponse response);

	/**
	 * Send http get.
	 * 
	 * @param action all details to send
	 * @param response information about operation
	 */
	protected abstract void httpGet(HTTPAction action, HTTPResponse response);

	/**
	 * Open connection to the server.
	 * 
	 * @param action all details to send
	 * @param response information about operation
	 */
	protected abstract void openConnection(HTTPAction action, HTTPResponse response);

	/**
	 * Should close connection after operation.
	 */
	protected abstract void closeConnection();

	/**
	 * Reads the next chunk of data into the response. The response data length
	 * should be NO_MORE_DATA when there is no more data to read.
	 */
	protected abstract void receiveData(HTTPResponse response);

	/** 
	 * Retrieve how much chunk size is used by this connnector.
	 */
	public abstract int getChunkSize();

	protected Telephony getTelephony() {
		return telephony;
	}

	/**
	 * Sets user agent
	 */
	public static void setUserAgent(String pUserAgent) {
		userAgent = pUserAgent;
	}
}
