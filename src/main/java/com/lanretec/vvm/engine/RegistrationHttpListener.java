/*
 * Handles the HTTP reply to a push registration request and reports the outcome to the listener
 * carried in the event given at construction. Only HTTP 200 stores the event's address in settings
 * under the registrator's protocol and persists it before reporting 0. Any other status, or a
 * connection error, reports -2 and leaves settings untouched.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.HTTPConnector;
import com.lanretec.framework.os.impl.FactoryLogger;

import java.util.Hashtable;

class RegistrationHttpListener implements HTTPConnector.HTTPListener{
	
	private final VVMAdapter.PushServicesRegistrator.Event e;
	final VVMAdapter.PushServicesRegistrator registrator;
	
	RegistrationHttpListener(VVMAdapter.PushServicesRegistrator registrator, VVMAdapter.PushServicesRegistrator.Event e){
		this.registrator=registrator;
		this.e=e;
	}

	/**
	 * 
	 * @see com.lanretec.framework.os.HTTPConnector.HTTPListener#httpOnResponse(int, byte[], int, java.util.Hashtable)
	 */
	public void httpOnResponse(int httpCode, byte[] payload, int size, Hashtable headers) {
		FactoryLogger.getLogger().write(3, "ENG_ADP", "Push service: httpOnResponse "+httpCode);
		if(httpCode==200){
			//we are done, save the registration token
			VVMSettings.set("PROTO_PUSH_REGISTRATION_ADDRESS", e.address, registrator.protocol);
			// The address is saved and persisted before the listener is told, so it is already
			// stored when onRegistration(0) runs. It is saved even when the listener is null.
			VVMSettings.saveSettings();
			if(e.listener!=null)
				e.listener.onRegistration(0);
		}else
			if(e.listener!=null)
				e.listener.onRegistration(-2);
	}

	/**
	 * 
	 * @see com.lanretec.framework.os.HTTPConnector.HTTPListener#httpOnError(int)
	 */
	public void httpOnError(int httpErrorCode) {
		FactoryLogger.getLogger().write(3, "ENG_ADP", "Push service: httpOnError "+httpErrorCode);
		if(e.listener!=null)
			e.listener.onRegistration(-2);
	}

}
