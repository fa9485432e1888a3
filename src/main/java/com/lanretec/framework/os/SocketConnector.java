package com.lanretec.framework.os;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryTelephony;
import com.lanretec.framework.utils.EventDispatcher;
import com.lanretec.framework.utils.SCThread;

/**
 * the class provides an abstraction for connecting to socket via network. <br>
 * The class needs a telephony observer instance for getting general info about the network state.
 * 
 */
public abstract class SocketConnector extends EventDispatcher.EventListener{

	protected static final String LOG_TAG = "FW_SOCK";
	
	/**
	 * socket default flags.
	 */
	public static final int SOCKET_FLAG_NONE = 0;
	/**
	 * secure socket flag.
	 */
	public static final int SOCKET_FLAG_SECURE = 1;
	
	public interface SocketListener{
		
		/**
		 * Indicates the operation was successful 
		 */		
		public static final int ERROR_SUCCESS = 0;
		/** Operation error - connect error */
		public static final int ERROR_CONNECT = -1;
		/** Operation error - general connection problem */
		public static final int ERROR_NETWORK = -2;
		/** Operation error - no network */
		public static final int ERROR_NO_NETWORK = -3;
		/** Operation error - WiFi not allowed by client */
		public static final int ERROR_WIFI_NOT_ALLOWED = -4;
		/** Operation error - cell network not allowed by client */		
		public static final int ERROR_CELL_NOT_ALLOWED = -5;
		/** Operation error - some network operation already active */
		public static final int ERROR_BUSY_NETWORK = -6;
		
		/**
		 * the method is called on result of connect operation
		 */
		public void socketOnConnect();
		/**
		 * Called when data has been received
		 * @param data the data buffer
		 * @param length number of bytes received
		 */
		public void socketOnRecv(byte[] data,int length);
		/**
		 * Called when a socket operation failed 
		 * @param error error code, one of the SocketListener ERROR_XXXX values
		 * @see SocketListener#ERROR_CONNECT
		 * @see SocketListener#ERROR_NETWORK
		 */
		public void socketOnError(int error);
		/**
		 * the method is called when sending data is done successfully
		 */
		public void socketOnSend();		
	}
	
	// requests
	private static final int REQUEST_NONE = 0;
	private static final int REQUEST_CONNECT = 1;
	private static final int REQUEST_WRITE = 2;
	// events
	private static final int EVENT_CONNECT = 0;
	private static final int EVENT_ERROR = 1;
	private static final int EVENT_RECV = 2;
	private static final int EVENT_SENT = 3;
	
	/**
	 * 5 * 1024 = 5120 bytes, the largest chunk passed to one socketOnRecv.
	 */
	private static final int READ_CHUNK = 5 * 1024;

	/**
	 * The read thread reuses one instance and waits after each post until onEvent has handled the
	 * previous chunk; the connect/write thread posts a new instance each time.
	 */
	private static class EventData{
		public int eventId;
		public int data; // error code or length depending on event
		private byte[] readBuffer;
	}
	
	protected Telephony telephony;
	private EventData readEvent;
	private EventData writeEvent;
	private SocketListener listener;
	private int request; // request id
	SocketParams socketParams;
	private int networkMode = 259;
	// managed by thread
	private SocketThread readThread;
	private Object readLock;
	// managed by thread
	private SocketThread writeConnThread;
	private boolean started;
	// write params
	WriteParams writeParams;
	private Object writeConnLock;
	
	private int apnType;
	
	/**
	 * Starts the connect/write thread and blocks until it is inside its wait loop, so the first
	 * makeRequest notify cannot be lost.
	 */
	protected SocketConnector(){
		FactoryLogger.getLogger().write(3,LOG_TAG,"SocketConnector get telephony obj before");
		telephony = FactoryTelephony.getTelephonyObserver();
		FactoryLogger.getLogger().write(3,LOG_TAG,"SocketConnector get telephony obj after");
		readEvent = new EventData();
		writeEvent = new EventData();
		request = REQUEST_NONE;
		socketParams = new SocketParams();
		writeParams = new WriteParams();
		this.writeConnLock = new Object();
		this.readLock = new Object();
		writeConnThread = new SocketThread(false);
		started = false;
		writeConnThread.start();
		// started may already be true if the thread signalled first; then waiting here would never
		// end.
		synchronized (this) {
			if (!started)
				try {
					wait();
				} catch (Exception e) {}				
		}
		
	}
	
	/**
	 * The method sets the socket listener, the listener is notified on socket data
	 * @param listener the listener
	 */
	public void setListener(SocketListener listener){
		FactoryLogger.getLogger().write(3,LOG_TAG,"setListener");
		this.listener = listener;
	}
	
	/**
	 * starts connection to a given host, the connection is asynchronous
	 * @param host the host
	 * @param port the port
	 * @param flags connection flags
	 * @see SocketConnector#SOCKET_FLAG_SECURE
	 */
	public void connect(String host,int port,int flags){
		FactoryLogger.getLogger().write(3,LOG_TAG,"socket connect");
		// Any existing connection is closed and its read thread ended before the new parameters
		// are stored.
		this.disconnect(); 
		this.socketParams.host = host;
		this.socketParams.port = port;
		this.socketParams.flags = flags;
		this.makeRequest(REQUEST_CONNECT);
		FactoryLogger.getLogger().write(3,LOG_TAG,"socket connect end");
	}
	/**
	 * closes the current connection 
	 */
	public void disconnect(){
		this.closeSocket();
		// The reader checks readThread after each wakeup; null plus the notify makes it return.
		this.readThread = null;
		synchronized (this.readLock) {
			this.readLock.notify();
		}
		// Drops events still queued from the previous connection.
		EventDispatcher.cleanListenerQueue(this);
	}
	
	/**
	 * the method sends data in the specified byte array
	 * @param buffer the buffer
	 */
	public void send(byte[] buffer){
		this.send(buffer,0,buffer.length);
	}
	
	/**
	 * the method sends number of bytes from a given array starting at a given position
	 * @param buffer the buffer
	 * @param off start offset
	 * @param len number of bytes to send
	 */
	public void send(byte[] buffer,int off,int len){
		// The buffer is stored by reference; its contents are read on the socket thread after this
		// returns.
		this.writeParams.buffer = buffer;
		this.writeParams.offset = off;
		this.writeParams.length = len;
		this.makeRequest(REQUEST_WRITE);
	}
	
	/**
	 * the method switches an existing connection to secure mode, does nothing by default.
	 */
	public void switchToSecure(){
	}
	
	/**
	 * the method returns whether the connection can switch to secure connection, if the connection is already secure then the method returns false
	 * @return true if the connection can switch to secure
	 */
	public abstract boolean canSwitchToSecure();
	
	/**
	 * Runs on the dispatcher. The read thread is started only after a successful connect; listener
	 * must be set before connect.
	 */
	public void onEvent(Object data) {
		EventData eventData = (EventData)data;
		switch (eventData.eventId){
			case EVENT_CONNECT: 
				this.readThread = new SocketThread(true);
				this.readThread.start();
				this.listener.socketOnConnect();
				break;
			case EVENT_ERROR:
				this.listener.socketOnError(eventData.data);
				break;
			case EVENT_RECV: 
				this.listener.socketOnRecv(eventData.readBuffer, eventData.data);
				// Lets the reader fill the same buffer again, so the listener must use the data
				// inside socketOnRecv.
				synchronized (this.readLock) {
					this.readLock.notify();
				}
				break;
			case EVENT_SENT: 
				this.listener.socketOnSend();
				break;
		}
		
	}
	
	public void destroy() {
		this.disconnect();
		// Null plus notify makes the connect/write thread return at its next wakeup.
		this.writeConnThread = null;
		synchronized (this.writeConnLock) {
			this.writeConnLock.notify();
		}
		EventDispatcher.cleanListenerQueue(this);
	}
	/**
	 * the method sets required network mode for this connection
	 * @param modeId one of Telephony.NETWORK_MODE_XXXX
	 */
	public void setNetworkMode(int modeId){
		this.networkMode = modeId;
	}

	protected int getNetworkMode() {
		return this.networkMode;
	}
	
	class SocketThread extends SCThread{
		
		boolean forRead;
		
		public SocketThread(boolean bRead) {
			super("SocketThread "+bRead);
			forRead = bRead;
		}

		public void run() {
			if (forRead){
				runSocketRead();
			} else {
				runSocketConnectWrite();
			}
		}

	}

	public void setBypassWiFiAPNType(int type) {
		apnType = type;
	}

	public int getBypassWiFiAPNType() {
		return apnType;
	}

	////////////////////////////////
	// helper methods 
	////////////////////////////////
	private void makeRequest(int req){
		// Only one request is held. A second request made before the thread wakes replaces the
		// first.
		synchronized (this.writeConnLock) {
			this.request = req;
			this.writeConnLock.notify();
		}
	}
	////////////////////////////////
	// socket methods 
	////////////////////////////////
	private void runSocketConnectWrite(){
		FactoryLogger.getLogger().write(3,LOG_TAG,"runSocketConnectWrite");
		/* SOCKET thread */
		synchronized (this.writeConnLock) {
			while (this.writeConnThread != null){
				synchronized (this) {
					if (!this.started) {
						this.started = true;
						this.notify();
					}
				}
				try{
					this.writeConnLock.wait();
				} catch (InterruptedException e){
					return;
				}
				if (this.writeConnThread == null) return;
				// network status 0 reports a no network error and waits for the next request
				if (telephony.getNetworkStatus() == 0){
					this.writeEvent = new EventData();
					this.writeEvent.eventId = EVENT_ERROR;
					this.writeEvent.data = SocketListener.ERROR_NO_NETWORK;
					EventDispatcher.postMessage(this, this.writeEvent);
					continue;
				}
				int error = 0;
				switch (this.request){
					case REQUEST_CONNECT:
						FactoryLogger.getLogger().write(3,LOG_TAG,"Connecting to " + this.socketParams.host + ":" + this.socketParams.port);
						error = this.connectSocket(this.socketParams.host, this.socketParams.port, this.socketParams.flags);
						FactoryLogger.getLogger().write(3,LOG_TAG,"socket connect "+error);
						if (error == 0){
							this.writeEvent = new EventData();
							this.writeEvent.eventId = EVENT_CONNECT;
							EventDispatcher.postMessage(this, this.writeEvent);
						} else {
							FactoryLogger.getLogger().write(3,LOG_TAG,"socket connect error "+error);
						}
						break;
					case REQUEST_WRITE:
						error = this.writeSocket(this.writeParams.buffer, this.writeParams.offset, this.writeParams.length);
						if (error == 0){
							FactoryLogger.getLogger().write(3,LOG_TAG,"[SEND] ", this.writeParams.buffer,this.writeParams.offset,this.writeParams.length);
							this.writeEvent = new EventData();
							this.writeEvent.eventId = EVENT_SENT;
							EventDispatcher.postMessage(this, this.writeEvent);							
						} else {
							FactoryLogger.getLogger().write(3,LOG_TAG,"socket error "+error);
						}
						break;
				}
				// Connect and write failures are reported together with the platform's error code.
				if (error != 0){
					this.writeEvent = new EventData();
					this.writeEvent.eventId = EVENT_ERROR;
					this.writeEvent.data = error;
					EventDispatcher.postMessage(this, this.writeEvent);
				}
			}
			this.writeEvent = new EventData();
			this.writeEvent.eventId = EVENT_ERROR;
			this.writeEvent.data = SocketListener.ERROR_NO_NETWORK;
			EventDispatcher.postMessage(this, this.writeEvent);
		}
	}
	
	private void runSocketRead(){	
		FactoryLogger.getLogger().write(3,LOG_TAG,"runSocketRead");
			/* SOCKET thread */
			this.readEvent.readBuffer = new byte[READ_CHUNK];
			SocketThread self = this.readThread;
			while (true){
				// A result of 0 or less ends the read thread with ERROR_NETWORK.
				int size = this.readSocket(this.readEvent.readBuffer,0, this.readEvent.readBuffer.length);
				if (size <= 0){
					FactoryLogger.getLogger().write(3,LOG_TAG,"socket error");
					synchronized (this.readLock) {
						if (self == null || this.readThread != self) return;
						this.readEvent.eventId = EVENT_ERROR;
						this.readEvent.data = SocketListener.ERROR_NETWORK;
						EventDispatcher.postMessage(this, this.readEvent);
					}
					return;
				} else {
					// Posting while holding readLock and then waiting means onEvent's notify,
					// which also needs readLock, cannot come before the wait.
					synchronized (this.readLock) {
						FactoryLogger.getLogger().write(3,LOG_TAG,"[RECV] ",this.readEvent.readBuffer,0,size);
						this.readEvent.eventId = EVENT_RECV;
						this.readEvent.data = size;
						EventDispatcher.postMessage(this, this.readEvent);
						try {
							this.readLock.wait();							
						} catch (InterruptedException e) {
							return;
						}
						if (this.readThread == null) return; 
					}					
				}
			}
	}
	////////////////////////////////////////
	// platform specific
	////////////////////////////////////////
	/**
	 * the method reads a given number of bytes into the given array starting from a specified offset
	 * @param buffer the buffer to read into
	 * @param off offset
	 * @param len number of bytes to read
	 * @return number of bytes read >0 <= len or <= 0 if error occurred
	 */
	protected abstract int readSocket(byte buffer[],int off,int len);
	/**
	 * the method writes a given number of bytes from the specified array, starting at a given positions
	 * @param buffer the buffer (cannot be null)
	 * @param off offset
	 * @param len number of bytes to write from the buffer
	 * @return 0 on success or < 0 if error occurred
	 */
	protected abstract int writeSocket(byte buffer[],int off,int len);
	/**
	 * the method closes the current socket
	 */
	protected abstract void closeSocket();
	/**
	 * the method connects to a specified host a specified port 
	 * @param host the host to connect to
	 * @param port port to connect to
	 * @param flags flags, possible values are {@link #SOCKET_FLAG_NONE}, {@link #SOCKET_FLAG_SECURE}
	 * @return 0 on success or < 0 if error occurred
	 */
	protected abstract int connectSocket(String host, int port, int flags);

	private static class WriteParams{
		public byte[] buffer;
		public int offset;
		public int length; 
	}
	
	private static class SocketParams{
		public String host;
		public int port;
		public int flags;
	}
	

}
