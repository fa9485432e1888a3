package com.lanretec.framework.ui.impl;

import com.lanretec.framework.ui.impl.IOSIPCClientInterface;
import com.lanretec.framework.ui.impl.OSIPCMessage;

/**
 * The service side of a session (OSIPCServiceBinder), called by each peer (OSIPC).
 */
interface IOSIPCServiceInterface {
	void register(IOSIPCClientInterface callback, String sessionKey, String peerName);
	void unRegister(String sessionKey, String peerName);
	int sendMessage(in OSIPCMessage request, out OSIPCMessage response, String sessionKey);
}
