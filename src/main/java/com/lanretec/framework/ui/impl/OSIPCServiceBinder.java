package com.lanretec.framework.ui.impl;

import android.os.IBinder;
import android.os.RemoteException;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.OSEngineProcess;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The service end of the IPC sessions. The engine service makes a new instance for each bind, so
 * the peers of every session are kept in one static registry: a peer registers under its name
 * (THEAPP, THEENGINE), hears of the others, and its messages are passed to the peer they name.
 */
public class OSIPCServiceBinder implements OSEngineProcess.IBindable
{
	static final String LOG_TAG = "ENG_IPC";

	/**
	 * Session key -> (peer name -> the peer's callback).
	 */
	private static Hashtable<String, Hashtable<String, IOSIPCClientInterface>> sessions = new Hashtable<String, Hashtable<String, IOSIPCClientInterface>>();

	private final IOSIPCServiceInterface.Stub binder = new IOSIPCServiceInterface.Stub() {

		public void register(IOSIPCClientInterface callback, String sessionKey, String peerName)
		{
			FactoryLogger.getLogger().write(3, LOG_TAG, "register " + peerName + " in " + sessionKey);
			Hashtable<String, IOSIPCClientInterface> others;
			synchronized (sessions)
			{
				Hashtable<String, IOSIPCClientInterface> peers = sessions.get(sessionKey);
				if (peers == null)
				{
					peers = new Hashtable<String, IOSIPCClientInterface>();
					sessions.put(sessionKey, peers);
				}
				peers.remove(peerName);
				others = new Hashtable<String, IOSIPCClientInterface>(peers);
				peers.put(peerName, callback);
			}
			// The peers are told outside the lock, since their listeners may send at once.
			for (Enumeration<String> en = others.keys(); en.hasMoreElements(); )
			{
				String other = en.nextElement();
				try
				{
					others.get(other).onPeerConnected(peerName);
					callback.onPeerConnected(other);
				}
				catch (RemoteException ex)
				{
					FactoryLogger.getLogger().write(1, LOG_TAG, ex);
				}
			}
		}

		public void unRegister(String sessionKey, String peerName)
		{
			FactoryLogger.getLogger().write(3, LOG_TAG, "unRegister " + peerName + " from " + sessionKey);
			Hashtable<String, IOSIPCClientInterface> others;
			synchronized (sessions)
			{
				Hashtable<String, IOSIPCClientInterface> peers = sessions.get(sessionKey);
				if (peers == null || peers.remove(peerName) == null)
					return;
				others = new Hashtable<String, IOSIPCClientInterface>(peers);
			}
			for (Enumeration<IOSIPCClientInterface> en = others.elements(); en.hasMoreElements(); )
			{
				try
				{
					en.nextElement().onPeerDisconnected(peerName);
				}
				catch (RemoteException ex)
				{
					FactoryLogger.getLogger().write(1, LOG_TAG, ex);
				}
			}
		}

		/**
		 * Passes the request to the peer it names (with no name, to a peer other than its
		 * sender). Returns that peer's result, or -1 when there is no such peer.
		 */
		public int sendMessage(OSIPCMessage request, OSIPCMessage response, String sessionKey) throws RemoteException
		{
			IOSIPCClientInterface target = null;
			synchronized (sessions)
			{
				Hashtable<String, IOSIPCClientInterface> peers = sessions.get(sessionKey);
				if (peers != null)
				{
					for (Enumeration<String> en = peers.keys(); en.hasMoreElements() && target == null; )
					{
						String name = en.nextElement();
						if (request.getTargetPeer() != null ? name.equals(request.getTargetPeer()) : !name.equals(request.getSourcePeer()))
							target = peers.get(name);
					}
				}
			}
			if (target == null)
			{
				FactoryLogger.getLogger().write(2, LOG_TAG, "no peer " + request.getTargetPeer() + " in " + sessionKey);
				return -1;
			}
			return target.sendMessage(request, response);
		}
	};

	public IBinder getBinder()
	{
		return binder;
	}
}
