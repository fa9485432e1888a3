/*
 * Queues analytics events in persistent storage and sends them as HTTP GET requests to a tracking
 * endpoint. trackEvent appends a record to the data storage and then sends either that event or
 * the head record, depending on queue size and the last known network status. Each send builds its
 * URL from the visitor session in the settings storage, advancing and saving that session first. A
 * successful response deletes the head record and sends the next, so the queue drains in a chain.
 * With no network, the sender registers for network changes and resumes from the head once one
 * arrives.
 */
package com.lanretec.framework.utils;

import com.lanretec.framework.os.HTTPConnector;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryHTTPConnector;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryStreamStorage;
import com.lanretec.framework.os.impl.FactoryTelephony;
import com.lanretec.framework.os.impl.UtilsOS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class ReportCollectorGA implements Telephony.NetworkListener {
		
	static final String LOG_TAG = "GA_STATS";
	private static final String GA_STATS_GA_DATA_STORAGE = "GA_STATS_DATA";
	private static final String GA_STATS_SETTINGS_STORAGE = "GA_STATS_SETTINGS";  
	
	private static final long RETRY_OFFSET = 1000 * 60 * 30;
	private static final String TRACKING_URL_Prefix = "http://www.google-analytics.com/__utm.gif";	
	
	/**
	 * Source of the visitor id and of the random utmn value added to each URL.
	 */
	private final Random random = new Random();
	private StatisticTrackerHTTPListener httpListener = new StatisticTrackerHTTPListener();
	private StreamStorage statisticDataStorage;	
	private StreamStorage statsSettingsStorage;	
	private HTTPConnector httpConnector;
	/**
	 * Request headers, holding only the User-Agent built in the constructor; the same table is
	 * passed to every request.
	 */
	private Hashtable httpHeader;
		
	private String appTrackingId;	
	private String resolution;
	private String locale;
	private int gaUserId;
	/**
	 * Visitor session kept in the settings record. Timestamps are in seconds since the epoch, and
	 * visits grows on every URL built by buildBaseURL, not once per app launch.
	 */
	private long timestampFirst;
	private long timestampPrevious;
	private long timestampCurrent;
	private int visits;
	
	/**
	 * Last network status seen by sendTrackData or the network callback, where 0 means no network.
	 * httpOnError also sets it to 0, so the next trackEvent resends the head record.
	 */
	private int prevNetStatus;

	public ReportCollectorGA(final String applicationTrackingId)
	{		
		appTrackingId =applicationTrackingId;
		
		// Both storages must exist before loadExistingSession reads the settings record below.
		statisticDataStorage = FactoryStreamStorage.getStreamStorage(GA_STATS_GA_DATA_STORAGE, 0);
		statsSettingsStorage = FactoryStreamStorage.getStreamStorage(GA_STATS_SETTINGS_STORAGE, 0);
		
		httpConnector=FactoryHTTPConnector.getHTTPConnector();					
		// The listener is attached before any request can be made, since draining the queue
		// depends on its responses.
		httpConnector.setListener(httpListener);
		
		loadExistingSession();		
		
		// screen resolution is not reported
		resolution="";		
		
			//get language
		locale=UtilsOS.getCurrentLocaleLanguage();
		// A non-empty country is appended to the language; for example, language en and country GB
		// give en-GB.
		String cntr=UtilsOS.getCurrentLocaleCountry();
	
		if(cntr!=null && cntr.length()>0)
		{
			locale+="-"+cntr;
		}	 
		
		// The version goes into the User-Agent, whose seven placeholders get a fixed product
		// token, the version, brand, OS version, locale, platform and an empty string.
		String userAppVerion = UtilsOS.getAppVersion();
		
			//get useragent		
		String userAgent =CommonUtils.format("{0}/{1} ({2}; U; {3}; {4}; {5} {6})", new Object[]{"VVM",userAppVerion,UtilsOS.getDeviceBrand(),UtilsOS.getOSVersion(),locale,UtilsOS.getPlatform(),""});		
		
		httpHeader=new Hashtable();			
		httpHeader.put("User-Agent", userAgent);		
	}
		
	
	void loadExistingSession()
	{
		try
		{
			// Load prev session data
			Vector records=statsSettingsStorage.enumerate();
			// Only the record at index 0 is read. The layout is three longs then two ints, in the
			// order storeUpdatedSession writes them.
			if(records!=null && records.size()>0)
			{
				int recId=((Integer)records.elementAt(0)).intValue();            
		        StorageInputStream sis = statsSettingsStorage.getRecord(recId);
		        DataInputStream dis = new DataInputStream(sis);
		        
		        timestampFirst=dis.readLong();
		        timestampPrevious=dis.readLong();
				timestampCurrent=dis.readLong();
				visits=dis.readInt();
				// The visitor id follows; a record stored without it draws a new one.
				gaUserId = dis.available() >= 4 ? dis.readInt() : random.nextInt() & 0x7fffffff;
			}
			else
			{// Create new ga session
				// The mask clears the sign bit, so the id written into the cookie is never
				// negative.
				gaUserId = random.nextInt() & 0x7fffffff;
				// A zero first timestamp makes updatedSession start a fresh session with visits 1,
				// which is then saved at once.
				timestampFirst=0;
				updatedSession();
		        storeUpdatedSession();
			}				
		}
		catch(Exception ex)
		{
			// If reading fails partway, the fields keep what was read so far, or their defaults of
			// 0.
			FactoryLogger.getLogger().write(3,LOG_TAG, ex);
		}
	}
	
	void storeUpdatedSession()
	{
		try
		{
			// The session lives in one record: the one at index 0 is overwritten if present,
			// otherwise a new record is created.
			int id=0;
			Vector records=statsSettingsStorage.enumerate();
			if(records!=null && records.size()>0)            
				id=((Integer)records.elementAt(0)).intValue();
			else
				id=statsSettingsStorage.addRecord();
		
			StorageOutputStream sos=statsSettingsStorage.openOutputStream(id);
			DataOutputStream dos=new DataOutputStream(sos);
			// Three longs then two ints, 32 bytes, in the exact order loadExistingSession reads
			// them; reordering breaks reading of saved sessions.
			dos.writeLong(timestampFirst);
			dos.writeLong(timestampPrevious);
			dos.writeLong(timestampCurrent);
			dos.writeInt(visits);
			dos.writeInt(gaUserId);
			dos.close();
			sos.close();
		}
		catch(Exception ex)
		{
			FactoryLogger.getLogger().write(3,LOG_TAG, ex);
		}
	}
	
	/**
	 * The event is persisted before any send is tried, so it survives a failed or delayed request;
	 * only the response handler removes it.
	 */
	public void trackEvent(final String category,final String action,final String label,int value)
	{
		StatisticTrackData data = new StatisticTrackData(category, action, label, value);
		
		try
		{		
			int id=statisticDataStorage.addRecord();   
			StorageOutputStream sos=statisticDataStorage.openOutputStream(id);
			DataOutputStream dos=new DataOutputStream(sos);
			
			data.write(dos);
			dos.close();			
			sos.close();
			
			// When neither branch below applies, older records are queued and the network was up,
			// so this record waits for the response handler's chain to reach it.
			Vector records=statisticDataStorage.enumerate();
			// One record means the queue was empty before this event, so it goes out at once.
			// Otherwise the head record is sent if the last send was held back or failed.
			if(records.size() == 1)
			{
				// The record just written is the only one, so the in-memory copy is sent instead
				// of reading it back.
				sendTrackData(data);
			}
			else if (prevNetStatus == 0)
			{
				sendNextTrackData();					
			}
		}
		catch(Exception ex)
		{
			FactoryLogger.getLogger().write(3,LOG_TAG, ex);
		}
	}
	
	/**
	 * The first call, marked by timestampFirst == 0, sets all three timestamps to now and visits
	 * to 1. Later calls shift current into previous and take a new current, bumping it when both
	 * fall in the same second, so previous and current never match: for example, previous 1000 and
	 * now 1000 give current 1001.
	 */
	private void updatedSession()
	{
		if (timestampFirst == 0)
		{
			long curTimestamp = System.currentTimeMillis() / 1000;
			timestampFirst = curTimestamp;
			timestampPrevious = curTimestamp;
			timestampCurrent = curTimestamp;
			visits = 1;
		}
		else
		{
			timestampPrevious = timestampCurrent;
			timestampCurrent = System.currentTimeMillis() / 1000;
	
			if (timestampCurrent == timestampPrevious)
			{
				timestampCurrent++;
			}
	
			visits++;
		}
	}
	
	/**
	 * Every URL built here counts as a new visit: the session is advanced and saved before the
	 * request exists, whether or not it later succeeds.
	 */
	private StringBuffer buildBaseURL()
	{
		updatedSession();
		storeUpdatedSession();
		
		StringBuffer url = new StringBuffer(TRACKING_URL_Prefix);
	
		url.append("?utmwv=4.8.1ma"); // analytics version
		// A new random value from 0 to Integer.MAX_VALUE - 1 for each request.
		url.append("&utmn=" + random.nextInt(Integer.MAX_VALUE));
		url.append("&utmcs=UTF-8");
	
		// resolution is set to empty in the constructor, so this parameter is left out.
		if (resolution.length() > 0)
		{
			url.append("&utmsr=");
			url.append(resolution);
		}
	
		url.append("&utmul=");
		url.append(locale);
		url.append("&utmac=" + appTrackingId);
	
		url.append(buildCookies());
	
		return url;
	}
	
	/**
	 * Only the __utma= prefix is URL-encoded; the dots and numbers follow as they are. For
	 * example, id 42, all timestamps 1000 and visits 1 give 1.42.1000.1000.1000.1; after the
	 * encoded prefix.
	 */
	private String buildCookies()
	{
		StringBuffer cookies = new StringBuffer("&utmcc=");
	
		cookies.append(UrlParamEncoder.encode("__utma="));
		cookies.append("1").append(".");
	
		cookies.append(gaUserId).append(".");
		cookies.append(timestampFirst).append(".");
		cookies.append(timestampPrevious).append(".");
		cookies.append(timestampCurrent).append(".");		
		cookies.append(visits).append(";");
	
		return cookies.toString();
	}
	
	/**
	 * Page-view variant of the event send: the same base URL plus the URL-encoded page in utmp,
	 * without a network check.
	 */
	private void sendTrackPageView(final String page)
	{
		StringBuffer url = buildBaseURL();
		url.append("&utmp=");
		url.append(UrlParamEncoder.encode(page));	
		
		httpConnector.makeRequest(url.toString(),"GET", httpHeader, null,0);
	}
	
	private void sendTrackData(final StatisticTrackData trackingData)
	{
		FactoryLogger.getLogger().write(3,LOG_TAG, "sendTrackData");
		
		Telephony telephony=FactoryTelephony.getTelephonyObserver();
		// The status is read on every call. With 0, the method only registers for network changes
		// and the record stays queued; otherwise it unregisters and sends.
		prevNetStatus=telephony.getNetworkStatus();

		if (prevNetStatus == 0)
		{// No network
			telephony.addNetworkListener(this);
			
			FactoryLogger.getLogger().write(3,LOG_TAG, "sendTrackData no network");
		}
		else
		{
			telephony.removeNetworkListener(this);

			StringBuffer url = buildBaseURL();
			// Event parameters take the form 5(category*action*label)(value) with each text part
			// URL-encoded; for example, play, start, intro and 3 give 5(play*start*intro)(3).
			url.append("&utmt=event");
			url.append("&utme=");
			url.append("5(");
			url.append(UrlParamEncoder.encode(trackingData.category));
			url.append("*");
			url.append(UrlParamEncoder.encode(trackingData.action));
			url.append("*");
			url.append(UrlParamEncoder.encode(trackingData.label));
			url.append(")(");
			url.append(trackingData.value);
			url.append(")");
		
			httpConnector.makeRequest(url.toString(),"GET", httpHeader, null,0);	
		}
	}
	
	/**
	 * Reads the record at index 0 and hands it to sendTrackData without deleting it, so the same
	 * record is read again until a 200 response removes it; an empty queue ends the chain.
	 */
	private void sendNextTrackData()
	{
		try
		{
			Vector records=statisticDataStorage.enumerate();
			if(records.size()>0)
			{
				int recId=((Integer)records.elementAt(0)).intValue();            
		        StorageInputStream sis = statisticDataStorage.getRecord(recId);
		        DataInputStream dis = new DataInputStream(sis);
		        
		        StatisticTrackData data = new StatisticTrackData();
		        data.read(dis);
		        
		        sendTrackData(data);				
			}
		}
		catch(Exception ex)
		{
			FactoryLogger.getLogger().write(3,LOG_TAG,ex);
		}
	}
	
	
	/**
	 * One queued event. read and write use the same field order, and write needs non-null
	 * category, action and label, as writeUTF does not accept null.
	 */
	private class StatisticTrackData {
		
		String category;
		String action;
		String label;
		
		int value;
		
		/**
		 * Empty instance for read to fill from storage.
		 */
		public StatisticTrackData() 
		{
		}
		
		public StatisticTrackData(final String category,final String action, final String label, int value) 
		{
			this.category = category;
			this.action = action;
			this.label = label;
			this.value = value;
		}
	
		void read(DataInputStream dis) throws IOException
		{				
			category=dis.readUTF();
			action=dis.readUTF();
			label=dis.readUTF();
			value=dis.readInt();
		}
		
		void write(DataOutputStream dos) throws IOException
		{				
			dos.writeUTF(category);
			dos.writeUTF(action);
			dos.writeUTF(label);
			dos.writeInt(value);
		}
	}


	/**
	 * Only a non-zero status restarts sending. The listener is removed so later changes trigger no
	 * more sends until sendTrackData registers it again.
	 */
	@Override
	public void onNetworkStatusChange(int newState) 
	{	
		if (newState != 0)
		{
			prevNetStatus = newState;

			Telephony telephony = FactoryTelephony.getTelephonyObserver();
			telephony.removeNetworkListener(this);

			sendNextTrackData();
		}
	}	
	
	private class StatisticTrackerHTTPListener implements HTTPConnector.HTTPListener
	{

		@Override
		public void httpOnResponse(int code, byte[] received, int length,Hashtable headers)
		{
			FactoryLogger.getLogger().write(3, LOG_TAG,"httpOnResponse code " + code + " length " + length);			
			
			// Only code 200 with length -1 deletes the head record and chains the next send; any
			// other response leaves the record queued without a resend.
			if ((code==200 
				|| code==206) && length==-1)
			{				
				if(code==200)
				{						
					Vector records = statisticDataStorage.enumerate();
					if (records.size() > 0)
					{
						// Delete data
						int recId = ((Integer) records.elementAt(0)).intValue();
						statisticDataStorage.deleteRecord(recId);
					}
	
					sendNextTrackData();
				}
			}				
		}

		@Override
		public void httpOnError(int error) 
		{
			FactoryLogger.getLogger().write(3, LOG_TAG,"httpOnError error " + error);
			// No resend happens here; marking the network as down makes the next trackEvent send
			// the head record again.
			prevNetStatus = 0;
		}
	}	
}
