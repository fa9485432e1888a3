/*
 * Turns the platform push-service registration result into a
 * VVMAdapter.PushServicesRegistrator.Event and posts it through EventDispatcher to the registrator
 * given at construction, so the result is handled there rather than inside the push callback. The
 * mailbox and listener captured in the constructor travel on each event.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.PushServicesManager;
import com.lanretec.framework.utils.EventDispatcher;

class PushRegistrationCallback implements PushServicesManager.PushServicesRegistrationListener{

	private final String mailbox;
	private final VVMAdapter.PushServicesRegistratorListener listener;
	final VVMAdapter.PushServicesRegistrator registrator;

	PushRegistrationCallback(VVMAdapter.PushServicesRegistrator registrator, String mailbox, VVMAdapter.PushServicesRegistratorListener listener){
		this.registrator=registrator;
		this.mailbox=mailbox;
		this.listener=listener;
	}

	public void pushOnRegistrationSuccess(String address) {
		VVMAdapter.PushServicesRegistrator.Event e=new VVMAdapter.PushServicesRegistrator.Event();
		// Result 0 marks success, and only this path fills in address and mailbox.
		e.result=0;
		e.address=address;
		e.mailbox=mailbox;
		e.listener=listener;
		EventDispatcher.postMessage(registrator, e);
	}

	public void pushOnRegistrationFailure() {
		VVMAdapter.PushServicesRegistrator.Event e=new VVMAdapter.PushServicesRegistrator.Event();
		// Result -1 marks failure. Address and mailbox stay unset on this event, so a handler must
		// check result before reading them.
		e.result=-1;
		e.listener=listener;
		EventDispatcher.postMessage(registrator, e);
	}

}
