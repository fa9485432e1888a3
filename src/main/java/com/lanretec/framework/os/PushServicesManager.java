/*
 * Serializes push registration requests and fans incoming notifications out to per-port listeners.
 * Platform subclasses implement doRegister, doUnregister and allListenersSet, and report back
 * through onRegistrationSuccess, onRegistrationFailed and onNotification. register queues a
 * RegRequest, and only the head of the queue is handed to doRegister; each result callback pops
 * the head and starts the next one. Results and notifications are posted to this object as an
 * Event, and onEvent reposts them to per-listener dispatchers. The listeners vector is guarded by
 * this object's monitor, and the requests queue by its own monitor.
 */
package com.lanretec.framework.os;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.framework.utils.EventDispatcher;

import java.util.Hashtable;
import java.util.Vector;

/**
 * OS push services manager, defines the interface of push notification
 * that should be implemented per operating system when extending this class.
 *
 */
public abstract class PushServicesManager extends EventDispatcher.EventListener {

	protected static final String LOG_TAG = "FW_RM_NOT";
	
	/**
	 * Environment id appended to the address when the config parameter is absent or not an
	 * integer.
	 */
	private static final int ENVIRONMENT_DEFAULT = 0;
	private static final int ENVIRONMENT_SANDBOX = 1;
	private static final int ENVIRONMENT_PRODUCTION = 2;
	private static final String PUSH_NOTOFICATION_ENVIRONMENT = "PUSH_NOTOFICATION_ENVIRONMENT";
	
	public interface PushServicesNotificationListener{
		public void pushOnNotification(int port,String userData);
	}

	
	public interface PushServicesRegistrationListener{
		public void pushOnRegistrationSuccess(String address);
		public void pushOnRegistrationFailure();
	}
	
	/**
	 * Carries a registration result through EventDispatcher, so the client listener is called from
	 * this dispatcher's onEvent; the Hashtable holds "is_success" and, only on success, "address".
	 */
	private static class PushServicesRegistratorDispatcher extends EventDispatcher.EventListener{
		PushServicesRegistrationListener listener;
	
		public PushServicesRegistratorDispatcher(PushServicesRegistrationListener listener ){
			this.listener = listener;
		}
		
		public void sendRegistrationResult(boolean isSuccess, String address)
		{
			Hashtable params=new Hashtable();
			params.put("is_success",new Boolean(isSuccess));
			if (isSuccess){
				params.put("address",address);
			}
			EventDispatcher.postMessage(this, params);
		}

		public void onEvent(Object data) {
			Hashtable params=(Hashtable)data;
			boolean isSuccess=(Boolean)params.get("is_success");
			if (isSuccess){
				String address=(String)params.get("address");
				this.listener.pushOnRegistrationSuccess(address);
			}else{
				this.listener.pushOnRegistrationFailure();
			}
		}

		public void destroy() {
			EventDispatcher.cleanListenerQueue(this);
		}
	}
	
	/**
	 * Posts notifications the same way; one dispatcher is created per listener and port added by
	 * startListen.
	 */
	private static class PushServicesListenerDispatcher extends EventDispatcher.EventListener{
		PushServicesNotificationListener listener;
	
		public PushServicesListenerDispatcher(PushServicesNotificationListener listener ){
			this.listener = listener;
		}
		
		public void sendNotification(int port, String message)
		{
			Hashtable params=new Hashtable();
			params.put("port", new Integer(port));
			params.put("message", message);
			EventDispatcher.postMessage(this, params);
		}

		public void onEvent(Object data) {
			Hashtable params=(Hashtable)data;
			int port=(Integer)params.get("port");
			String message=(String)params.get("message");
			listener.pushOnNotification(port, message);
		}

		public void destroy() {
			EventDispatcher.cleanListenerQueue(this);
		}
		
	}

	/**
	 * A queued registration; busy records that doRegister was already called for it, so
	 * invokeNextRequest does not start it twice.
	 */
	private static class RegRequest{
		String sound;
		int port;
		boolean busy;
		PushServicesRegistratorDispatcher listener;
	
		RegRequest(int port,String sound,PushServicesRegistratorDispatcher listener){
			this.sound = sound;
			this.port = port;
			this.listener = listener;
		}
	}
	
	private static class ListenerWrapper{
		PushServicesListenerDispatcher listener;
		int port;
	
		ListenerWrapper(PushServicesListenerDispatcher listener, int port){
			this.listener = listener;
			this.port = port;
		}
	}

	private static final int EVENT_REGISTER_SUCCESS = 0;
	private static final int EVENT_REGISTER_FAILURE = 1;
	private static final int EVENT_PUSH_NOTIFY = 2;
	
	/**
	 * Message posted to this manager: data is the encoded address for a registration success or
	 * the payload for a push, and listener is set only for registration events.
	 */
	private static class Event{
		int eventId;
		String data;
		PushServicesRegistratorDispatcher listener;
		int port;
	}
	
	public abstract boolean isSupported();
	
	public boolean isRegistrationValid(){
		return true;
	}
	
	/**
	 * starts listening to push notifications for specific port
	 * Note: the push notification service must be registered using {@link #register(int, String, com.lanretec.framework.os.PushServicesManager.PushServicesRegistrationListener)}
	 * @param port the port
	 * @param listener the notification listener
	 */
	public synchronized void startListen(int port,PushServicesNotificationListener listener){
		// Matches on the port and on the wrapped client listener by identity, so one listener may
		// listen on several ports but is added only once per port.
		boolean found = false;
		for (int i = 0; i < this.listeners.size(); i++){
			ListenerWrapper lw = (ListenerWrapper)this.listeners.elementAt(i);
			if (lw.port == port && lw.listener.listener == listener){
				found = true;
				break;
			}
		}
		if (!found){
			ListenerWrapper lw = new ListenerWrapper(new PushServicesListenerDispatcher(listener), port);
			this.listeners.addElement(lw);
		}
	}
	/**
	 * stops listening push notifications for a specific port
	 * @param port the port
	 * @param listener the notification listener
	 */
	public synchronized void stopListen(int port,PushServicesNotificationListener listener){
		for (int i = 0; i < this.listeners.size(); i++){
			ListenerWrapper lw = (ListenerWrapper)this.listeners.elementAt(i);
			if (lw.port == port && lw.listener.listener == listener){
				// The i-- makes the loop re-examine the element that shifted into slot i after the
				// removal.
				this.listeners.removeElementAt(i--);
			}
		}
	}
	/**
	 * stops listening to all push notification services
	 */
	public synchronized void stopListen(){
		this.listeners.removeAllElements();
	}
	/**
	 * register for push notification service
	 * @param port the port
	 * @param sound the sound to play on incoming request
	 * @param listener reference to registration result listener
	 */
	public void register(int port,String sound,PushServicesRegistrationListener listener){
		// A register call made while another request is pending only waits in the queue until a
		// result callback pops the head.
		synchronized (this.requests) {		
			this.requests.addElement(new RegRequest(port,sound,new PushServicesRegistratorDispatcher(listener)));
		}
		this.invokeNextRequest();
	}
	
	/**
	 * unregister all push notifications
	 */
	public void unregisterAll(){
		// Queued requests are discarded, so their listeners receive no result event.
		synchronized (this.requests) {		
			this.requests.removeAllElements();
		}
	   	this.doUnregister();
	}
	
	private Vector listeners = new Vector();
	private Vector requests =  new Vector();
	
	/**
	 * Runs when EventDispatcher delivers a message posted here, and ignores data that is not an
	 * Event. A registration result goes to that request's own dispatcher. A push goes to every
	 * listener whose port equals the event port and is dropped if none match.
	 */
	public synchronized void onEvent(Object data) {
		if (data != null && data instanceof Event){
			Event e = (Event)data;
			switch (e.eventId){
				case EVENT_REGISTER_SUCCESS:
					if (e.listener != null) e.listener.sendRegistrationResult(true, e.data);
					break;
				case EVENT_REGISTER_FAILURE:
					if (e.listener != null) e.listener.sendRegistrationResult(false, null);
					break;
				case EVENT_PUSH_NOTIFY:
					for (int i=0 ;i < this.listeners.size(); i++){
						ListenerWrapper listener = (ListenerWrapper)this.listeners.elementAt(i);
						if (listener.port == e.port){
							listener.listener.sendNotification(e.port, e.data);
						}
					}
					break;
			}
		}
	}

	public void destroy() {
		EventDispatcher.cleanListenerQueue(this);
	}
	
	public void onNotification(int port, String userData){
		Event e = new Event();
		e.port = port;
		e.data = userData;
		e.eventId = EVENT_PUSH_NOTIFY;
		FactoryLogger.getLogger().write(2, LOG_TAG, "Received push message: '{0}' to port {1}", new Object[]{userData, new Integer(port)});
		EventDispatcher.postMessage(this, e);
	}
	
	/**
	 * Acts on the request at the head of the queue; with an empty queue, for example after
	 * unregisterAll, the callback does nothing. If makeAddress returns null, the request is
	 * reported as a failure.
	 */
	public void onRegistrationSuccess(String registrationId){
		synchronized (requests) {
			if (requests.size() > 0){
				RegRequest request = (RegRequest)this.requests.elementAt(0);
				Event e = new Event();
				e.data = makeAddress(request.port, request.sound, registrationId);
				if (e.data == null){
					e.eventId = EVENT_REGISTER_FAILURE;					
				} else {
					e.eventId = EVENT_REGISTER_SUCCESS;
					FactoryLogger.getLogger().write(3,LOG_TAG,"registration successful " + e.data);
				}
				e.port = request.port;
				e.listener = request.listener;
				// The head is removed before invokeNextRequest; otherwise that call would find the
				// same busy request and start nothing.
				this.requests.removeElementAt(0);
				EventDispatcher.postMessage(this, e);
				this.invokeNextRequest();
			}			
		}
	}
		
	public void onRegistrationFailed(){
		synchronized (this.requests) {
			if (this.requests.size() > 0){
				RegRequest request = (RegRequest)this.requests.elementAt(0);
				Event e = new Event();
				e.eventId = EVENT_REGISTER_FAILURE;
				e.port = request.port;
				e.listener = request.listener;
				this.requests.removeElementAt(0);
				FactoryLogger.getLogger().write(3,LOG_TAG,"registration failed");
				EventDispatcher.postMessage(this, e);
				this.invokeNextRequest();
			}
		}
	}
	
	/**
	 * Builds platformIndex|port|sound|registrationID|lang|envId and returns it Base64-encoded from
	 * UTF-8 bytes, or null if encoding throws. For port 5, sound "ding", id "abc", locale en/US
	 * and no config value, the text is P|5|ding|abc|en_US|0, where P is the platform index.
	 */
	private static String makeAddress(int port,String sound, String registrationID){
		StringBuffer res = new StringBuffer();
		res.append(UtilsOS.getPlatformIndex());
		res.append('|');
		res.append(port);
		res.append('|');
		if (UtilsOS.getManufacturer() == 11){
			// this manufacturer gets the sound as a resource path
			res.append("res/");			
		}
		res.append(sound);
		res.append('|');
		res.append(registrationID);
		// lang is language_country, or just the language when the country is null or empty, or
		// empty when the language is.
		String lang = "";
		String language = UtilsOS.getCurrentLocaleLanguage();
		String country = UtilsOS.getCurrentLocaleCountry();
		if (language != null && language.length() > 0){
			if (country != null && country.length() > 0){
				lang = language + '_' + country;
			} else {
				lang = language;
			}
		}
		res.append('|');
		res.append(lang);
		int envId = ENVIRONMENT_DEFAULT;
		String strEnv = UtilsOS.getConfigParameter(PUSH_NOTOFICATION_ENVIRONMENT);
		if (strEnv != null){
			// A value that is not an integer leaves envId at its default of 0.
			try {
				envId = Integer.valueOf(strEnv).intValue();
			} catch (Exception ex){
				
			}
		}
		res.append('|');
		res.append(envId);		
		String text = res.toString();
		Base64Encoder enc = new Base64Encoder();
		String encoded = null;
		try {
			encoded = new String(enc.encode(text.getBytes("UTF-8"),false));
		} catch (Exception ex){
			FactoryLogger.getLogger().write(1, LOG_TAG, ex);
			encoded = null;
		}
		return encoded;
	}
	
	/**
	 * Calls doRegister only for the head request, and only once per request; register and both
	 * result callbacks call this method.
	 */
	private void invokeNextRequest(){
		synchronized (this.requests) {
			if (this.requests.size() > 0){
				RegRequest request = (RegRequest)this.requests.elementAt(0);
				if (!request.busy){
					request.busy = true;					
					this.doRegister();
				}
			}			
		}
	}
	
	/**
	 * Implementations register the head request; the queue advances only when
	 * onRegistrationSuccess or onRegistrationFailed is called.
	 */
	protected abstract void doRegister();
	protected abstract void doUnregister();
	
	/**
	 * the method is called when all listeners are set,
	 * the method must start services if needed
	 */
	public abstract void allListenersSet();
	
}
