package com.lanretec.framework.ui.impl;

import com.lanretec.framework.ui.impl.OSIPCMessage;

/**
 * Callback of one peer (OSIPC), called by OSIPCServiceBinder.
 */
interface IOSIPCClientInterface {
	void onPeerConnected(String peer);
	void onPeerDisconnected(String peer);
	int sendMessage(in OSIPCMessage request, out OSIPCMessage response);
}
