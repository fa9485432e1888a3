/*
 * Receives incoming SMS broadcasts and matches each message against a stored registry of port,
 * prefix and sender registrations. Every listener is told about each match. The registry is a
 * static Vector that is read lazily from stream storage and rewritten in full after each change.
 * Messages that match nothing before allRegistered runs are queued and replayed once by it.
 * Sending is handed to OSSMSManager.
 */
package com.lanretec.framework.os.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretec.framework.os.SMSConnector;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class OSSMSServices extends BroadcastReceiver {
	/**
	 * One registration. Storage has no null for strings, so an empty string stands for a missing
	 * prefix or sender.
	 */
	static class SMSRegistrationDatabaseEntry{
		int port;
		String prefix;
		String from;
		/**
		 * Writes port, prefix and sender in that order, with null stored as an empty string.
		 * Closing the DataOutputStream also closes os.
		 */
		void write(StorageOutputStream os) throws IOException{
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeInt(port);
			dos.writeUTF(prefix==null?"":prefix);
			dos.writeUTF(from==null?"":from);
			dos.close();
		}
		/**
		 * Reads the fields in the order write uses and turns empty strings back into null.
		 */
		void read(StorageInputStream in) throws IOException{
			DataInputStream dis = new DataInputStream(in);
			port = dis.readInt();
			prefix = dis.readUTF();
			if(prefix!=null && prefix.length()==0)
				prefix = null;
			from = dis.readUTF();
			if(from!=null && from.length()==0)
				from = null;
			dis.close();
		}		
	}
	/**
	 * Config key. If its value is non-empty, it replaces port 0 on an incoming message before
	 * matching.
	 */
	private static final String VVM_TRANSLATE_SMS_ZERO_PORT_TO = "VVM_TRANSLATE_SMS_ZERO_PORT_TO";
	private static final String LOG_TAG = "FW_SMS";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		FactoryLogger.getLogger().write(3,LOG_TAG, "OSSMSServices:onReceive "+intent.getAction());
		OSContext.setContext(context);
		// readSMS may return null, and then the broadcast is ignored.
		OSSMSManager.OSSMSMessage message = OSSMSManager.getDefault().readSMS(intent);
		if(message!=null){
			if(processSMS(message)){
				FactoryLogger.getLogger().write(3,LOG_TAG, "SMS accepted");
				// Accepted messages are withheld from later receivers, except in legacy mode.
				if(!OSSMSManager.isLegacy())
					abortBroadcast();
			}else if(!startupFinished){
				// keep messages arriving before all ports are registered
				FactoryLogger.getLogger().write(3,LOG_TAG, "SMS put in queue");
				messagesBeforeStartup.add(message);
			}
		}
	}	
	/**
	 * Returns true and notifies every listener when an entry matches; the first matching entry in
	 * registry order wins. If smsRegistry was never loaded it is null, nothing matches, and the
	 * message is queued by onReceive. Example: a message on port 0 with the config value "5499"
	 * becomes port 5499 and then matches an entry for port 5499 whose sender is null.
	 */
	private static synchronized boolean processSMS(OSSMSManager.OSSMSMessage message){
		SMSRegistrationDatabaseEntry foundEntry = null;
		String port0TranslateTo = null;
		if(message.port==0 && (port0TranslateTo=UtilsOS.getConfigParameter(VVM_TRANSLATE_SMS_ZERO_PORT_TO))!=null && port0TranslateTo.length()>0 )
			message.port = Integer.parseInt(port0TranslateTo);
		for(int i=0; smsRegistry!=null && i<smsRegistry.size(); i++){ 
			SMSRegistrationDatabaseEntry entry = smsRegistry.elementAt(i);
			// First rule: the entry accepts any sender or this exact one, and either a nonzero
			// port is equal or the body starts with the entry's prefix.
			if( (entry.from==null || entry.from.length()==0 || entry.from.equals(message.from)) && ((message.port!=0 && entry.port==message.port) || (entry.prefix!=null && message.body.startsWith(entry.prefix))) ){
				foundEntry = entry;
				break;}
			// Second rule: the sender and port are both equal. This also catches port 0 entries,
			// which the first rule never matches by port.
			if(entry.from!=null && entry.from.equals(message.from) && entry.port==message.port){
				foundEntry = entry;
				break;}
		}
		if(foundEntry!=null){
			// Listeners get the body bytes in the default charset, with the port and prefix of the
			// matched entry rather than those of the message.
			for(int i=0; i<listeners.size(); i++)
				listeners.elementAt(i).osSmsOnIncomingMessage(message.body.getBytes(), foundEntry.port, foundEntry.prefix, message.from);
			return true;
		}		
		return false;
	}

	/**
	 * Messages that matched nothing before startupFinished was set. allRegistered replays them.
	 */
	private static Vector<OSSMSManager.OSSMSMessage> messagesBeforeStartup = new Vector<OSSMSManager.OSSMSMessage>();
	/**
	 * Stays null until loadRegistry runs from register, unregister or unregisterAll.
	 */
	private static Vector<SMSRegistrationDatabaseEntry> smsRegistry;
	private static final String SMS_REGISTRY = "SMS_REGISTRY"; 
	private static Vector<OSSMSConnector> listeners = new Vector<OSSMSConnector>();
	/**
	 * Once true, messages that match nothing are dropped instead of queued.
	 */
	private static boolean startupFinished;
	
	/**
	 * Registers by port with no prefix.
	 */
	synchronized static void register(int port, String from){
		register(port, null, from);
	}
	/**
	 * Registers by prefix with port 0.
	 */
	synchronized static void register(String prefix, String from){
		register(0, prefix, from);
	}

	synchronized static void unregister(int port){
		unregister(port, null);
	}
	synchronized static void unregister(String prefix){
		unregister(0, prefix);
	}
	/**
	 * Loads the registry first, so the saved records are emptied too.
	 */
	synchronized static void unregisterAll(){
		loadRegistry();
		smsRegistry.removeAllElements();
		saveRegistry();
	}
	/**
	 * Replays the queued messages in arrival order. Any that still match nothing are lost when the
	 * queue is cleared.
	 */
	synchronized static void allRegistered(){
		FactoryLogger.getLogger().write(3,LOG_TAG, "all registered");
		startupFinished = true;
		for(OSSMSManager.OSSMSMessage m: messagesBeforeStartup)
			processSMS(m);
		messagesBeforeStartup.clear();
			
	}
	synchronized static void addListener(OSSMSConnector l){
		if(!listeners.contains(l))
			listeners.add(l);
	}
	synchronized static void removeListener(OSSMSConnector l){
		if(listeners.contains(l))
			listeners.remove(l);
	}
	
	/**
	 * Removes only the first entry with the same nonzero port or an equal prefix, and writes
	 * storage only if one was removed.
	 */
	private static void unregister(int port, String prefix){
		loadRegistry();
		boolean unregistered = false;
		for(int i=0; smsRegistry!=null && i<smsRegistry.size(); i++){ 
			SMSRegistrationDatabaseEntry registeredItem = smsRegistry.elementAt(i);
			if(
					(port!=0 && registeredItem.port==port) ||
					(prefix!=null && prefix.equals(registeredItem.prefix))
					){
				smsRegistry.removeElementAt(i);
				unregistered = true;
				break;
			}
		}
		if(unregistered)
			saveRegistry();
	}
	/**
	 * Updates the sender of the first entry with the same nonzero port or an equal prefix;
	 * otherwise it appends a new entry. Example: register(5499, "a") then register(5499, "b")
	 * leaves one entry whose sender is "b".
	 */
	private static void register(int port, String prefix, String from){
		loadRegistry();
		boolean registered = false;
		for(int i=0; smsRegistry!=null && i<smsRegistry.size(); i++){ 
			SMSRegistrationDatabaseEntry registeredItem = smsRegistry.elementAt(i);
			if(
					(port!=0 && registeredItem.port==port) ||
					(prefix!=null && prefix.equals(registeredItem.prefix))
				){
				registeredItem.from = from;
				registered = true;
				break;
			}
		}
		if(!registered){
			SMSRegistrationDatabaseEntry entry = new SMSRegistrationDatabaseEntry();
			entry.port = port;
			entry.from = from;
			entry.prefix = prefix;
			smsRegistry.addElement(entry);
		}
		saveRegistry();
	}
	/**
	 * Reads storage only on the first call. Record ids come back as Integer objects. A record that
	 * fails to read is logged and skipped.
	 */
	static void loadRegistry(){
		if(smsRegistry==null){
			smsRegistry = new Vector<SMSRegistrationDatabaseEntry>();
			StreamStorage store = FactoryStreamStorage.getStreamStorage(SMS_REGISTRY, 0);
			Vector<?> idx = store.enumerate();
			for(int i=0; idx!=null && i<idx.size(); i++){
				int id = ((Integer)idx.elementAt(i)).intValue();
				StorageInputStream in = store.getRecord(id);
				if(in!=null){
					SMSRegistrationDatabaseEntry entry = new SMSRegistrationDatabaseEntry();
					try{
						entry.read(in);
						smsRegistry.addElement(entry);
					}catch (Exception e) {
						FactoryLogger.getLogger().write(2,LOG_TAG, e);
					}finally{
						try{
							in.close();
						}catch (Exception e) {
							FactoryLogger.getLogger().write(2,LOG_TAG, e);
						}
					}
				}
			}
		}
	}
	/**
	 * Deletes every record and then adds one record per entry, in order. An entry that fails to
	 * write is logged, and the loop goes on.
	 */
	private static void saveRegistry(){
		StreamStorage store = FactoryStreamStorage.getStreamStorage(SMS_REGISTRY, 0);
		store.deleteAllRecords();
		for(int i=0; smsRegistry!=null && i<smsRegistry.size(); i++){
			int idx = store.addRecord();
			StorageOutputStream out = store.openOutputStream(idx);
			try{
				SMSRegistrationDatabaseEntry registeredItem = smsRegistry.elementAt(i);
				registeredItem.write(out);
			}catch (Exception e) {
				FactoryLogger.getLogger().write(2,LOG_TAG, e);
			}finally{
				try{
					out.close();
				}catch (Exception e) {
					FactoryLogger.getLogger().write(2,LOG_TAG, e);
				}
			}
		}
	}
	static void sendSms(String smsTo, byte[] smsBody, boolean binary,
			int port, OSSMSListener userdata, SMSConnector.SMSListener listener) {
		OSSMSManager.getDefault().sendSms(smsTo, smsBody, binary, port, userdata, listener);
	}
	/**
	 * Callbacks for incoming messages and send results. The port and prefix passed in are those of
	 * the matched registration.
	 */
	public interface OSSMSListener{
		public void osSmsOnIncomingMessage(byte[] payload, int port, String prefix, String from);
		public void osSmsOnSent(int errorCode, SMSConnector.SMSListener listener);
	}
}
