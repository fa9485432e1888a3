package com.lanretec.vvm.engine;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.IPC;
import com.lanretec.framework.ui.impl.FactoryIPC;
import com.lanretec.framework.utils.ValuesCollection;

import java.util.Hashtable;

/**
 * The UI <-> engine protocol. Both processes open the same session; a request becomes a message
 * to the other peer whose int payload is the command and whose payload carries the parameters as
 * a serialized ValuesCollection. The answer comes back in the response's int payload.
 */
public class VVMIPCWrapper implements IPC.IPCListener
{
	static final String LOG_TAG = "ENG_IPC";
	static final String SESSION_ID = "com.lanretec.vvm.engine.VVMIPCBinder";
	static final String ENGINE_PEER = "THEENGINE";
	static final String UI_PEER = "THEAPP";

	// UI -> engine
	private static final int CMD_SYNC = 1;
	private static final int CMD_DEPOSIT = 2;
	private static final int CMD_PIN_CHANGE = 3;
	private static final int CMD_LANGUAGE_CHANGE = 4;
	private static final int CMD_SETUP = 5;
	private static final int CMD_ACTIVE_STATE = 6;
	private static final int CMD_SETTINGS_CHANGE = 7;
	private static final int CMD_PROTOCOL_SETTINGS_CHANGE = 8;
	private static final int CMD_CLOSE_WIZARD = 9;
	private static final int CMD_VERSION_CHECK = 10;
	private static final int CMD_LICENSE_DAYS_LEFT = 11;
	private static final int CMD_IS_BUSY = 12;
	private static final int CMD_IS_SYNCHRONIZING = 13;
	private static final int CMD_CANCEL = 14;

	// engine -> UI
	private static final int EVT_ACTION_COMPLETED = 101;
	private static final int EVT_ACTION_START_OVER = 102;
	private static final int EVT_ENTRY_ADDED = 103;
	private static final int EVT_ENTRY_UPDATED = 104;
	private static final int EVT_ENTRY_DELETED = 105;
	private static final int EVT_FORCE_WIZARD = 106;
	private static final int EVT_FORCE_EXIT = 107;
	private static final int EVT_ENGINE_BUSY = 108;
	private static final int EVT_ENGINE_IDLE = 109;

	public interface IPCWrapperEngineListener
	{
		public int addAction(Action action);

		public void cancelAction(int reqId);

		public int getLicenseDaysLeft();

		public int isBusy();

		public int isSynchronizing(String storage);

		public void IPCOnPeerConnected();

		public void IPCOnPeerDisconnected();
	}

	public interface IPCWrapperUIListener
	{
		public void onIPCSessionConnected();

		public void actionCompleted(int requestId, int error);

		public void actionStartOver(int requestId);

		public void entryAdded(String storageName, int id);

		public void entryUpdated(String storageName, int id);

		public void entryDeleted(String storageName, int id);

		public void forceWizard(String stages);

		public void forceExit();

		public void onEngineBusy();

		public void onEngineIdle();
	}

	private IPC ipc;
	private String peer;
	private IPCWrapperEngineListener engineListener;
	private IPCWrapperUIListener uiListener;

	/**
	 * name is the process identifier: THEENGINE for the engine, THEAPP for the UI.
	 */
	public VVMIPCWrapper(String name)
	{
		peer = ENGINE_PEER.equals(name) ? UI_PEER : ENGINE_PEER;
		ipc = FactoryIPC.getIPC(SESSION_ID, name);
		ipc.setListener(this);
	}

	public void setEngineListener(IPCWrapperEngineListener listener)
	{
		engineListener = listener;
	}

	public void setUIListener(IPCWrapperUIListener listener)
	{
		uiListener = listener;
	}

	public int openSession()
	{
		return ipc.openSession(SESSION_ID);
	}

	public void closeSession()
	{
		ipc.closeSession();
	}

	public boolean peerConnected()
	{
		return ipc.peerConnected(peer);
	}

	// UI -> engine requests; each returns the engine's request id, or -1 when it was not delivered

	public int startSync(String storage, int flags)
	{
		ValuesCollection vc = new ValuesCollection();
		vc.setValue("storage", storage);
		vc.setValue("flags", flags);
		return send(CMD_SYNC, vc);
	}

	public int depositMessage(String storage, int entryId)
	{
		ValuesCollection vc = new ValuesCollection();
		vc.setValue("storage", storage);
		vc.setValue("id", entryId);
		return send(CMD_DEPOSIT, vc);
	}

	public int startPINChange(String oldPIN, String newPIN)
	{
		ValuesCollection vc = new ValuesCollection();
		vc.setValue("old", oldPIN);
		vc.setValue("new", newPIN);
		return send(CMD_PIN_CHANGE, vc);
	}

	public int startLanguageChange(String language)
	{
		return send(CMD_LANGUAGE_CHANGE, "language", language);
	}

	public int startSetup(int flags)
	{
		return send(CMD_SETUP, "flags", flags);
	}

	public int startActiveStateChange(int active)
	{
		return send(CMD_ACTIVE_STATE, "active", active);
	}

	public int startSettingsChange()
	{
		return send(CMD_SETTINGS_CHANGE, null);
	}

	public int startProtocolSettingsChange(int flag)
	{
		return send(CMD_PROTOCOL_SETTINGS_CHANGE, "flag", flag);
	}

	public int startCloseWizard()
	{
		return send(CMD_CLOSE_WIZARD, null);
	}

	public int startVersionCheck()
	{
		return send(CMD_VERSION_CHECK, null);
	}

	public int getLicenseDaysLeft()
	{
		return send(CMD_LICENSE_DAYS_LEFT, null);
	}

	public boolean isEngineBusy()
	{
		return send(CMD_IS_BUSY, null) == 1;
	}

	public boolean isSynchronizing(String storage)
	{
		return send(CMD_IS_SYNCHRONIZING, "storage", storage) == 1;
	}

	public void cancelAction(int requestId)
	{
		send(CMD_CANCEL, "id", requestId);
	}

	// engine -> UI events

	public void actionCompleted(int requestId, int error)
	{
		ValuesCollection vc = new ValuesCollection();
		vc.setValue("id", requestId);
		vc.setValue("error", error);
		send(EVT_ACTION_COMPLETED, vc);
	}

	public void actionStartOver(int requestId)
	{
		send(EVT_ACTION_START_OVER, "id", requestId);
	}

	public void entryAdded(VVMEntry entry, String storage)
	{
		sendEntry(EVT_ENTRY_ADDED, entry, storage);
	}

	public void entryUpdated(VVMEntry entry, String storage)
	{
		sendEntry(EVT_ENTRY_UPDATED, entry, storage);
	}

	public void entryDeleted(VVMEntry entry, String storage)
	{
		sendEntry(EVT_ENTRY_DELETED, entry, storage);
	}

	public void forceWizard(String stages)
	{
		send(EVT_FORCE_WIZARD, "stages", stages);
	}

	public void forceExit()
	{
		send(EVT_FORCE_EXIT, null);
	}

	public void onEngineBusy()
	{
		send(EVT_ENGINE_BUSY, null);
	}

	public void onEngineIdle()
	{
		send(EVT_ENGINE_IDLE, null);
	}

	private void sendEntry(int event, VVMEntry entry, String storage)
	{
		ValuesCollection vc = new ValuesCollection();
		vc.setValue("storage", storage);
		vc.setValue("id", entry.getId());
		send(event, vc);
	}

	// a message whose one parameter is the given value
	private int send(int command, String name, int value)
	{
		ValuesCollection vc = new ValuesCollection();
		vc.setValue(name, value);
		return send(command, vc);
	}

	private int send(int command, String name, String value)
	{
		ValuesCollection vc = new ValuesCollection();
		vc.setValue(name, value);
		return send(command, vc);
	}

	private int send(int command, ValuesCollection params)
	{
		IPC.IPCMessage request = ipc.createMessage(command, params != null ? params.serialize() : null, peer);
		IPC.IPCMessage response = ipc.createMessage();
		if (ipc.sendMessage(request, response) != 0)
		{
			FactoryLogger.getLogger().write(2, LOG_TAG, "message {0} to {1} not delivered", new Object[]{new Integer(command), peer});
			return -1;
		}
		return response.getIntPayload();
	}

	// IPCListener

	public void onSessionOpened()
	{
		if (uiListener != null)
			uiListener.onIPCSessionConnected();
	}

	public void IPCOnError(int error)
	{
		FactoryLogger.getLogger().write(1, LOG_TAG, "IPC error " + error);
	}

	public void IPCOnPeerConnected(String name)
	{
		if (engineListener != null && name.equals(peer))
			engineListener.IPCOnPeerConnected();
	}

	public void IPCOnPeerDisconnected(String name)
	{
		if (engineListener != null && name.equals(peer))
			engineListener.IPCOnPeerDisconnected();
	}

	public void IPCOnMessage(IPC.IPCMessage request, IPC.IPCMessage response)
	{
		ValuesCollection vc = new ValuesCollection();
		vc.assign(request.getPayload());
		int command = request.getIntPayload();
		int result = 0;
		if (engineListener != null && command < EVT_ACTION_COMPLETED)
			result = onRequest(command, vc);
		else if (uiListener != null)
		{
			final int event = command;
			final ValuesCollection params = vc;
			// the engine calls from its own thread; the UI hears it on the UI thread
			UtilsOS.runSerially(new Runnable()
			{
				public void run()
				{
					onEvent(event, params);
				}
			});
		}
		response.setIntPayload(result);
	}

	private int onRequest(int command, ValuesCollection vc)
	{
		Action action = null;
		switch (command)
		{
			case CMD_SYNC:
				action = new Action(Action.ACTION_SYNC, Action.ACTION_REASON_UI);
				action.flags = vc.getValue("flags", 0);
				action.storage = VVMStorageFactory.createStorage(vc.getValue("storage", ""));
				break;
			case CMD_DEPOSIT:
				action = new Action(Action.ACTION_DEPOSIT, Action.ACTION_REASON_UI);
				action.storage = VVMStorageFactory.createStorage(vc.getValue("storage", ""));
				action.params = new Hashtable();
				VVMEntry entry = action.storage.getEntry(vc.getValue("id", -1));
				if (entry != null)
					action.params.put("entry", entry);
				break;
			case CMD_PIN_CHANGE:
				action = new Action(Action.ACTION_CUSTOM, Action.ACTION_REASON_UI);
				action.flags = ProtocolManager.Protocol.CUSTOM_COMMAND_PIN_CODE;
				Hashtable pins = new Hashtable();
				pins.put("old", vc.getValue("old", ""));
				pins.put("new", vc.getValue("new", ""));
				action.params = new Hashtable();
				action.params.put("data", pins);
				break;
			case CMD_LANGUAGE_CHANGE:
				action = new Action(Action.ACTION_CUSTOM, Action.ACTION_REASON_UI);
				action.flags = ProtocolManager.Protocol.CUSTOM_COMMAND_LANGUAGE;
				action.params = new Hashtable();
				action.params.put("data", vc.getValue("language", ""));
				break;
			case CMD_SETUP:
				action = new Action(Action.ACTION_SETUP, Action.ACTION_REASON_UI);
				action.flags = vc.getValue("flags", 0);
				break;
			case CMD_ACTIVE_STATE:
				action = new Action(Action.ACTION_ACTIVE, Action.ACTION_REASON_UI);
				action.params = new Hashtable();
				action.params.put("active", new Integer(vc.getValue("active", 1)));
				break;
			case CMD_SETTINGS_CHANGE:
				action = new Action(Action.ACTION_SETTINGS_CHANGED, Action.ACTION_REASON_UI);
				break;
			case CMD_PROTOCOL_SETTINGS_CHANGE:
				action = new Action(Action.ACTION_PROTOCOL_SETTINGS_CHANGED, Action.ACTION_REASON_UI);
				action.params = new Hashtable();
				action.params.put("flag", new Integer(vc.getValue("flag", 0)));
				break;
			case CMD_CLOSE_WIZARD:
				action = new Action(Action.ACTION_CLOSE_WIZARD, Action.ACTION_REASON_UI);
				break;
			case CMD_VERSION_CHECK:
				action = new Action(Action.ACTION_VERSION, Action.ACTION_REASON_UI);
				break;
			case CMD_LICENSE_DAYS_LEFT:
				return engineListener.getLicenseDaysLeft();
			case CMD_IS_BUSY:
				return engineListener.isBusy();
			case CMD_IS_SYNCHRONIZING:
				return engineListener.isSynchronizing(vc.getValue("storage", ""));
			case CMD_CANCEL:
				engineListener.cancelAction(vc.getValue("id", -1));
				return 0;
			default:
				return -1;
		}
		return engineListener.addAction(action);
	}

	private void onEvent(int event, ValuesCollection vc)
	{
		switch (event)
		{
			case EVT_ACTION_COMPLETED:
				uiListener.actionCompleted(vc.getValue("id", -1), vc.getValue("error", 0));
				break;
			case EVT_ACTION_START_OVER:
				uiListener.actionStartOver(vc.getValue("id", -1));
				break;
			case EVT_ENTRY_ADDED:
				uiListener.entryAdded(vc.getValue("storage", ""), vc.getValue("id", -1));
				break;
			case EVT_ENTRY_UPDATED:
				uiListener.entryUpdated(vc.getValue("storage", ""), vc.getValue("id", -1));
				break;
			case EVT_ENTRY_DELETED:
				uiListener.entryDeleted(vc.getValue("storage", ""), vc.getValue("id", -1));
				break;
			case EVT_FORCE_WIZARD:
				uiListener.forceWizard(vc.getValue("stages", (String) null));
				break;
			case EVT_FORCE_EXIT:
				uiListener.forceExit();
				break;
			case EVT_ENGINE_BUSY:
				uiListener.onEngineBusy();
				break;
			case EVT_ENGINE_IDLE:
				uiListener.onEngineIdle();
				break;
		}
	}
}
