package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.SMSConnector;

/**
 * SMS connector on OSSMSServices: while listening it receives the registered SMS the receiver
 * accepts, and it sends through the platform SMS manager.
 */
class OSSMSConnector extends SMSConnector implements OSSMSServices.OSSMSListener {

	protected void doStartListen() {
		OSSMSServices.addListener(this);
		smsOnStartListening(SMSListener.ERROR_SUCCESS);
	}

	protected void doStopListen() {
		OSSMSServices.removeListener(this);
	}

	protected void doSendSms(String number, byte[] body, boolean binary, int port, SMSListener listener) {
		OSSMSServices.sendSms(number, body, binary, port, this, listener);
	}

	public void osSmsOnIncomingMessage(byte[] payload, int port, String prefix, String from) {
		smsOnIncomingMessage(payload, port, prefix, from);
	}

	public void osSmsOnSent(int errorCode, SMSListener listener) {
		smsOnSent(errorCode, listener);
	}

	/**
	 * Registers SMS that start with the prefix; a non-empty from accepts only that sender.
	 */
	public void register(String prefix, String from) {
		OSSMSServices.register(prefix, from);
	}

	public void unregister(String prefix) {
		OSSMSServices.unregister(prefix);
	}

	/**
	 * Registers SMS to the port; a non-empty from accepts only that sender.
	 */
	public void register(int port, String from) {
		OSSMSServices.register(port, from);
	}

	public void unregister(int port) {
		OSSMSServices.unregister(port);
	}

	public void unregisterAll() {
		OSSMSServices.unregisterAll();
	}

	public void allRegistered() {
		OSSMSServices.allRegistered();
	}
}
