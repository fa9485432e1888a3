package com.lanretec.framework.ui;

/**
 * A session between named peers (the UI and the engine) that exchange messages. Each request is
 * answered synchronously by the receiving peer filling in the response message.
 */
public interface IPC
{
	/**
	 * Opens the session through the service that id names.
	 * @return 0 if the request was accepted, -1 otherwise; the listener hears the outcome later
	 */
	int openSession(String id);

	void closeSession();

	void setListener(IPCListener listener);

	IPCMessage createMessage();

	IPCMessage createMessage(int intPayload, byte[] payload, String targetPeer);

	/**
	 * @return 0 if the target peer got the request, -1 otherwise
	 */
	int sendMessage(IPCMessage request, IPCMessage response);

	boolean peerConnected();

	boolean peerConnected(String name);

	public interface IPCMessage
	{
		int getIntPayload();

		void setIntPayload(int intPayload);

		byte[] getPayload();

		void setPayload(byte[] payload);
	}

	public interface IPCListener
	{
		void onSessionOpened();

		void IPCOnError(int error);

		void IPCOnPeerConnected(String peer);

		void IPCOnPeerDisconnected(String peer);

		/**
		 * Handles a request from a peer; the answer is written into response.
		 */
		void IPCOnMessage(IPCMessage request, IPCMessage response);
	}
}
