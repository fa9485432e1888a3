/*
 * Maps the HTTP reply to an unregistration request onto the listener's onUnregistration result: 0
 * for status 200, and -2 for any other status or a connection error. Nothing is stored, and with a
 * null listener both callbacks do nothing.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.HTTPConnector;

import java.util.Hashtable;

class UnregistrationHttpListener implements HTTPConnector.HTTPListener{

	private final VVMAdapter.PushServicesRegistratorListener listener;
	final VVMAdapter.PushServicesRegistrator registrator;

	UnregistrationHttpListener(VVMAdapter.PushServicesRegistrator registrator, VVMAdapter.PushServicesRegistratorListener listener){
		this.registrator=registrator;
		this.listener=listener;
	}

	/**
	 *
	 * @see com.lanretec.framework.os.HTTPConnector.HTTPListener#httpOnResponse(int, byte[], int, java.util.Hashtable)
	 */
	public void httpOnResponse(int httpCode, byte[] payload, int size, Hashtable headers) {
		if(listener!=null){
			// Any non-200 status counts as failure, including other 2xx codes such as 204.
			if(httpCode==200)
				listener.onUnregistration(0);
			else
				listener.onUnregistration(-2);
		}
	}

	/**
	 *
	 * @see com.lanretec.framework.os.HTTPConnector.HTTPListener#httpOnError(int)
	 */
	public void httpOnError(int httpErrorCode) {
		if(listener!=null)
			listener.onUnregistration(-2);
	}

}
