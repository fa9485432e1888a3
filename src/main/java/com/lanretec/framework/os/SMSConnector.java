package com.lanretec.framework.os;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.utils.EventDispatcher;

/**
 * Platform callbacks are wrapped in EventData and posted, so SMSListener methods always run from
 * onEvent on the dispatcher.
 */
public abstract class SMSConnector extends EventDispatcher.EventListener {
	
	protected static final String LOG_TAG = "FW_SMS";
	
	public static interface SMSListener{
		
		/**
		 * result of successful start.
		 */
		public static final int ERROR_SUCCESS = 0;
		/**
		 * general error occurred.
		 */
		public static final int ERROR_GENERAL = 1;
		/**
		 * start request was canceled
		 */
		public static final int ERROR_CANCEL = 2;
		
		/**
		 * Gets called on result of the initial SMS registration. If OK then
		 * the implementation is ready for use.
		 * @param state error state.
		 */
		public void smsOnStartListening(int state);
		
		/**
		 * Gets called on result of sending SMS.
		 * 
		 * @param state error state.
		 */
		public void smsOnSend(int state);
		
		/**
		 * Gets called when an incoming SMS is received.
		 * 
		 * @param aPayload
		 *            SMS body.
		 * @param aPort
		 *            SMS port.
		 * @param aPrefix
		 *            SMS prefix.
		 * @param aFrom
		 *            address From.
		 */
		public void smsOnIncomingMessage(byte[] aPayload, int aPort,
				String aPrefix, String aFrom);
	}
	
	// notification types
	private static final int SMS_SEND = 0;
	private static final int START_LISTEN = 1; 
	private static final int SMS_RECV = 2; 

	private SMSListener listener;

	protected SMSConnector() { }

	/**
	 * Register a listener for incoming SMS events
	 * @param listener The callback object that will handle the incoming event
	 */	
	public void startListen(SMSListener listener) {
		// The listener is stored before doStartListen, so a start result posted during that call
		// already carries it.
		this.listener = listener;
		doStartListen();
	}

	/**
	 * Unregisters current listener, stopping incoming events
	 */	
	public void stopListen() {
		// Cleared first, so events posted after this carry a null listener and onEvent drops them.
		// Events already queued keep the old listener.
		listener = null;
		doStopListen();
	}
	
	protected abstract void doStartListen();
	protected abstract void doStopListen();

	/**
	 * Sends the requested SMS
	 * @param number The phone number to send the SMS to
	 * @param body The SMS message body
	 * @param binary Flag indicating whether the message should be handled as binary data
	 * @param listener The callback object that will handle the sending result
	 */
	public void sendSms(String number, byte[] body, boolean binary, SMSListener listener) {
		// Port 0 is passed for a plain SMS without a port.
		doSendSms(number, body, binary, 0, listener);
	}

	/**
	 * Sends an extended SMS
	 * @param number The phone number to send the SMS to
	 * @param body The SMS message body
	 * @param binary Flag indicating whether the message should be handled as binary data
	 * @param port The SMS port
	 * @param listener The callback object that will handle the sending result
	 */
	public void sendSms(String number, byte[] body, boolean binary, int port, SMSListener listener) {
		doSendSms(number, body, binary, port, listener);
	}
	
	protected abstract void doSendSms(String number, byte[] body,
			boolean binary, int port, SMSListener listener);

	/**
	 * The listener is captured when the event is posted, not when it is handled.
	 */
	private static class EventData{

		public EventData(int Id, int st, byte[] aData, int port, String prefix,
				String from, SMSListener smsListener) {
			eventId = Id;
			state = st;
			aPayload = aData;
			smsPort = port;
			smsPref = prefix;
			smsFrom = from;
			listener = smsListener;
		}

		public int eventId;
		public int state;
		public byte[] aPayload;
		public int smsPort;
		public String smsPref;
		public String smsFrom;
		public SMSListener listener;
	}
	
	public void onEvent(Object data) {
		EventData eventData = (EventData)data;
		// With no listener the event is logged and discarded.
		if (eventData.listener == null) {
			FactoryLogger.getLogger().write(3,LOG_TAG,"onEvent: no listener");
			return;
		}
		FactoryLogger.getLogger().write(3,LOG_TAG,"onEvent: "+eventData.eventId);
		switch (eventData.eventId) {
		case SMS_SEND:
			eventData.listener.smsOnSend(eventData.state);
			break;
		case START_LISTEN:
			eventData.listener.smsOnStartListening(eventData.state);
			break;
		case SMS_RECV:
			// smsOnIncomingMessage always posts state 0, so any other state is ignored here.
			if (eventData.state == 0) eventData.listener.smsOnIncomingMessage(eventData.aPayload, eventData.smsPort, eventData.smsPref, eventData.smsFrom);
			break;			
		}
	}

	public void destroy() {
		// Stops listening before clearing the queue, so no new events are posted for the listener
		// afterwards.
		stopListen();
		EventDispatcher.cleanListenerQueue(this);
	}
	
	/////////////////////////////////////////////////////////
	// utilities
	/////////////////////////////////////////////////////////	    

	// Generated when an incoming SMS is received.
	protected void smsOnIncomingMessage(byte[] aPayload, int aPort,
			String aPrefix, String from) {
		FactoryLogger.getLogger().write(3,LOG_TAG,"[smsOnIncomingMessage "+" port "+aPort+" prefix "+aPrefix);
		EventDispatcher.postMessage(this, new EventData(SMS_RECV, 0, aPayload, aPort, aPrefix, from, listener));
		FactoryLogger.getLogger().write(3,LOG_TAG,"posted");
	}

	// Generated on result of SMS registration.
	protected void smsOnStartListening(int aCode) {
		EventDispatcher.postMessage(this, new EventData(START_LISTEN, aCode, null, 0, null,
				null, listener));
	}

	// Generated on result of SMS sending
	protected void smsOnSent(int aCode, SMSListener listener) {
		// The send result goes to the listener given for this send, not to the one set by
		// startListen.
		postEvent(new EventData(SMS_SEND, aCode, null, 0, null, null, listener));
	}

	private void postEvent(EventData event) {
		EventDispatcher.postMessage(this, event);
	}

	/**
	 * Registers the specific phone number and sound settings
	 * to receive SMS notifications.
	 * @param number The number to register
	 * @param sound The sound to play upon notification
	 */	
	public abstract void register(String number,String sound);
	
	/**
	 * Unregisters the specified phone number.
	 * @param number The phone number to unregister
	 */	
	public abstract void unregister(String number);

	/**
	 * Registers the specific port and sound settings
	 * to receive SMS notifications.
	 * @param port The port to register
	 * @param sound The sound to play upon notification
	 */	
	public abstract void register(int port,String sound); 
	
	/**
	 * Unregisters the specified port
	 * @param port The port to unregister
	 */	
	public abstract void unregister(int port);
	
	/**
	 * Removes all previously registered addresses/ports
	 */	
	public abstract void unregisterAll();
	
	/**
	 * Called when all needed registrations are complete
	 */	
	public abstract void allRegistered();
}
