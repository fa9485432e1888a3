/*
 * Client end of a binder-based IPC session. openSession binds to a service in this package by
 * intent action. When the connection arrives, it registers a callback stub under sessionKey and
 * peerName. The service then calls the stub to report peers joining and leaving and to deliver
 * messages. The stub updates the peer list and forwards each event to the IPCListener. Call
 * setListener before openSession, and wait for onSessionOpened before sending, because sendMessage
 * returns -1 while no service is bound.
 */
package com.lanretec.framework.ui.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.ui.IPC;

import java.util.Vector;

public class OSIPC implements IPC {

	private String sessionKey;
	private String peerName;
	private IPCListener listener;
	private ServiceConnection connection;
	private IOSIPCServiceInterface service;
	private IPCClientCallback callback;
	/**
	 * Updated from binder threads and read by callers; Vector's own locking covers the single-call
	 * reads.
	 */
	private Vector<String> peers;
	
	/**
	 * Runs on binder threads. Listener exceptions are logged here and never propagate back to the
	 * service.
	 */
	private class IPCClientCallback extends IOSIPCClientInterface.Stub {

		public void onPeerConnected(String peer) throws RemoteException {
			FactoryLogger.getLogger().write(2,"ENG_IPC","Got onPeerConnected from "+peer);
			// The search and the add happen under one lock, so a peer reported twice is stored
			// once and the listener hears about it only the first time.
			boolean found=false;
			synchronized (peers) {
				for (int i=0;i<peers.size();i++) {
					String p = peers.elementAt(i);
					if (p.equals(peer)) {
						found = true;
						break;
					}
				}
				if (!found)
					peers.addElement(peer);
			}
			if (!found) {
				if (listener != null) {
					try {
						listener.IPCOnPeerConnected(peer);
					}
					catch(Throwable t) {
						FactoryLogger.getLogger().write(1, "ENG_IPC", "IPCOnPeerConnected failed throwable");
						FactoryLogger.getLogger().write(1, "ENG_IPC", t.toString());
						if (t instanceof Exception)
							FactoryLogger.getLogger().write(1, "ENG_IPC", (Exception)t);
					}
				}				
			}
		}

		public void onPeerDisconnected(String peer) throws RemoteException {
			FactoryLogger.getLogger().write(2,"ENG_IPC","Got onPeerDisconnected from "+peer);
			// Every duplicate entry is removed.
			while (peers.removeElement(peer));

			// The listener is notified even when the peer was never in the list.
			if (listener != null) {
				try {
					listener.IPCOnPeerDisconnected(peer);
				} 
				catch(Throwable t) {
					FactoryLogger.getLogger().write(1, "ENG_IPC", "IPCOnPeerDisconnected failed throwable");
					FactoryLogger.getLogger().write(1, "ENG_IPC", t.toString());
					if (t instanceof Exception)
						FactoryLogger.getLogger().write(1, "ENG_IPC", (Exception)t);
				}
			}
		}

		/**
		 * Returns 0 whenever a listener exists, even if it threw, and -1 when none is set. The
		 * listener fills response in place.
		 */
		public int sendMessage(OSIPCMessage request, OSIPCMessage response) throws RemoteException {
			int rv = -1;
			if (listener != null) {
				try {
					listener.IPCOnMessage(request,response);
				} 
				catch(Throwable t) {
					FactoryLogger.getLogger().write(1, "ENG_IPC", "IPCOnMessage failed throwable");
					FactoryLogger.getLogger().write(1, "ENG_IPC", t.toString());
					if (t instanceof Exception)
						FactoryLogger.getLogger().write(1, "ENG_IPC", (Exception)t);
				}
				rv = 0;
			}
			return rv;
		}
		
	}
	
	/**
	 * Only prepares state; no binding happens until openSession.
	 */
	public OSIPC(String sessionKey, String peerName) {
		this.sessionKey = sessionKey;
		this.peerName = peerName;
		this.peers = new Vector<String>();
		this.callback = new IPCClientCallback();		
	}
	
	/**
	 * Unregisters only once the service has connected, and releases the binding.
	 */
	public void closeSession() {
		// If the service never connected there is nothing to unregister, but the binding is still
		// released.
		try {
		if (service != null)
			service.unRegister(sessionKey,peerName);
		}
		catch (RemoteException ex) {
			FactoryLogger.getLogger().write(2, "ENG_IPC", ex);
		}
		unbind();
	}

	private void unbind() {
		if (connection != null && OSContext.getContext() != null)
			OSContext.getContext().unbindService(connection);
		// Cleared so a second unbind does not call unbindService again.
		connection = null;
	}

	public IPCMessage createMessage() {
		return createMessage(0,null,null);	
	}

	public IPCMessage createMessage(int intPayload, byte[] payload,	String targetPeer) {
		// Stamps this client's peerName as the sender.
		return new OSIPCMessage(intPayload,payload,targetPeer,peerName);
	}

	public int openSession(String id) {
		return this.doOpenSession(id);
	}

	/**
	 * Reflects only the connect and disconnect callbacks received so far.
	 */
	public boolean peerConnected() {
		return (peers.size() > 0);
	}

	public boolean peerConnected(String name) {
		return peers.contains(name);
	}

	/**
	 * The casts require messages made by createMessage. The method returns -1 before the service
	 * connects or on a RemoteException.
	 */
	public int sendMessage(IPCMessage request, IPCMessage response) {
		try {
			if (service != null)
				return service.sendMessage((OSIPCMessage)request,(OSIPCMessage)response,sessionKey);
		} catch (RemoteException ex) {
			FactoryLogger.getLogger().write(2, "ENG_IPC", ex);
		}
		return -1;
	}

	public void setListener(IPCListener listener) {
		this.listener = listener;
	}
	
	private int doOpenSession(String id) {
		FactoryLogger.getLogger().write(3, "ENG_IPC", "openSession "+sessionKey);
		// Drops any previous binding so that reopening does not leave two connections.
		unbind();
		connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				FactoryLogger.getLogger().write(3, "ENG_IPC", "onServiceConnected "+sessionKey);
				service = IOSIPCServiceInterface.Stub.asInterface(binder);
				try {
					service.register(callback,sessionKey,peerName);
					// Notify openSession() succeded
					if (listener != null)
						listener.onSessionOpened();
				}
				catch (RemoteException ex) {
					FactoryLogger.getLogger().write(3, "ENG_IPC", ex);
					// Notify openSession() failed
					if (listener != null)
						listener.IPCOnError(-1);
				}
			}
	
			public void onServiceDisconnected(ComponentName className) {
				FactoryLogger.getLogger().write(3, "ENG_IPC", "onServiceDisconnected "+sessionKey);
				// Clearing connection makes a later unbind skip unbindService for this connection.
				service = null;
				connection = null;
				if (listener != null) {
					// Iterates a snapshot so the listener cannot disturb the loop. The list is
					// emptied afterwards.
					for (String p : peers.toArray(new String[0]))
						listener.IPCOnPeerDisconnected(p);
				}
				peers.removeAllElements();
			}
		};
		
		
		if (OSContext.getContext() != null) {
			Intent intent = new Intent();
			intent.setAction(id);
			// a service intent must be explicit: it names this package
			intent.setPackage(OSContext.getContext().getPackageName());
			// true only means binding has started. Success or failure is reported later through
			// onSessionOpened or IPCOnError(-1).
			boolean ret = OSContext.getContext().bindService(intent,connection,Context.BIND_AUTO_CREATE);
			FactoryLogger.getLogger().write(3, "ENG_IPC", "bindService "+ret);
			if (ret)
				return 0;
		}
		return -1;
	}


}
