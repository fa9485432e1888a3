package com.lanretec.framework.os.impl;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;

import com.lanretec.framework.os.HTTPConnector;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.utils.SCTimer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Enumeration;
import java.util.concurrent.ExecutionException;

class OSHTTPConnector extends HTTPConnector implements Telephony.NetworkListener {

	private static final String		HTTP_USE_GZIP		= "HTTP_USE_GZIP";
	private static final int		HTTP_USE_GZIP_DEFAULT = 0;
	
	static final String CONTENT_LENGTH = "Content-Length";

	HttpURLConnection urlConnection;

	private static final int DEFAULT_TIMEOUT = 180000;

	private static final long WIFI_DELAY_TIMEOUT = 20000; /* 20 seconds */

	private boolean					waitingWiFiByPass;
	private final int				RETRY_LIMIT		= 10;

	@Override
	public int getChunkSize() 
	{
		return 102400;
	}
	
	// Network status has changed
	// if we are waiting for Wi-Fi we check if it's already on
	@Override
	public void onNetworkStatusChange(int status) 
	{
		FactoryLogger.getLogger().write(3, "FW_HTTP", "onNetworkStatusChange " + status);
		if (status != 0
				&& ((status & 1) != 0 || (status & 2) != 0)) 
		{
			synchronized (this) 
			{
				if (this.waitingWiFiByPass) 
				{
					FactoryLogger.getLogger().write(3, "FW_HTTP", "onNetworkStatusChange: notify");
					notify();
					// The listener is removed after wait() in openConnection()
				}
			}
		}
	}

	@Override
	protected synchronized void closeConnection() 
	{
		FactoryLogger.getLogger().write(3, "FW_HTTP", "Closing connection...");
		if (waitingWiFiByPass) 
		{
			// this may notify immediately and avoid the holding for timeout of
			// the forced secondary APN
			// if we get closed while we are waiting
			// IMPORTANT: we don't remove the listener since we are not waiting
			// anymore
			// if the caller will reuse this object without notice the result
			// may be unexpected
			FactoryLogger.getLogger().write(3, "FW_HTTP", "closeConnection: notify");
			waitingWiFiByPass = false;
			notify();
		}
		if ( urlConnection != null )
		{
			if (Looper.myLooper() == Looper.getMainLooper()) 
			{
				final DisconnectTask dt = new DisconnectTask();
				dt.execute(urlConnection);
				// Disconnect on another thread to avoid android.os.NetworkOnMainThreadException
				try {
					dt.get();
				} catch (InterruptedException e) {
					FactoryLogger.getLogger().write(3, "FW_HTTP", e);
				} catch (ExecutionException e) {
					FactoryLogger.getLogger().write(3, "FW_HTTP", e);
				}
			}
			else
			{	
				//close it here since we are not running in the UI thread
				urlConnection.disconnect();
			}
		}
		FactoryLogger.getLogger().write(3, "FW_HTTP", "Closed");
	}

	private class DisconnectTask extends AsyncTask<HttpURLConnection,Integer,Long> 
	{
	     @Override
	     protected Long doInBackground(HttpURLConnection... urlConnections) 
	     {
	         int count = urlConnections.length;
	         for (int i = 0; i < count; i++) 
	         {
	         	urlConnections[i].disconnect();
	             // Escape early if cancel() is called
	             if (isCancelled())
	            	 break;
	         }
	         return null;
	     }
	}

	@Override
	protected synchronized void openConnection(HTTPAction httpa, HTTPResponse res) {
		if (Integer.parseInt(Build.VERSION.SDK) < 8) {
			// Disable keep-alive on API levels below 8
			System.setProperty("http.keepAlive", "false");
		}

		URL url;
		try {
			url = new URL(httpa.url);
		} catch (Exception e) {
			FactoryLogger.getLogger().write(1, "FW_HTTP", e);
			res.error = -1;
			return;
		}

		int networkStatus;
		boolean wifiOn = false;
		boolean homeOn = false;
		boolean roamingOn = false;
		boolean proxyAllowed = true;
		boolean networkAllowed = true;
		boolean wifiAllowed = true;
		boolean wifiLowPriorityAllowed = false;
		Proxy proxy = null;

		Telephony telephonyObserver = FactoryTelephony.getTelephonyObserver();

		networkStatus = telephonyObserver.getNetworkStatus();

		int nm = getNetworkMode();
		wifiOn = ((networkStatus & 4) != 0);
		homeOn = ((networkStatus & 1) != 0);
		roamingOn = ((networkStatus & 2) != 0);
		wifiAllowed = ((nm & 2) != 0);
		wifiLowPriorityAllowed = ((nm & 0x400) != 0);
		networkAllowed = ((nm & 1) != 0);
		proxyAllowed = ((nm & 0x200) == 0);

		FactoryLogger.getLogger().write(3, "LOG_TAG", "WifiOn=" + wifiOn + ", HomeNetworkOn=" + homeOn + ", RoamingOn=" + roamingOn);
		FactoryLogger.getLogger().write(3, "FW_HTTP", "WifiAllowed=" + wifiAllowed + ", NetworkAllowed=" + networkAllowed
				+ ", ProxyAllowed=" + proxyAllowed);

		boolean hasRoute = false;
		InetAddress ia = null;

		try {
			ia = InetAddress.getByName(url.getHost());
		} catch (Exception e) {
			FactoryLogger.getLogger().write(3, "FW_HTTP", e);
			FactoryLogger.getLogger().write(3, "FW_HTTP", "url was:" + httpa.url);
		}
				
		boolean isSecondaryAPNAvailable = OSTelephonyObserver.isSecondaryAPNAvailable(getBypassWiFiAPNType());
		boolean isMobileDataEnabled = OSTelephonyObserver.isMobileDataEnabled();

		FactoryLogger.getLogger().write(3, "FW_HTTP", "isSecondaryAPNAvailable=" + isSecondaryAPNAvailable + ", isMobileDataEnabled=" + isMobileDataEnabled);

		// without Wi-Fi the mobile network must be allowed.
		// with Wi-Fi on but not preferred, try to reach the host through the
		// secondary APN; if there is no route yet, launch the secondary APN
		// and wait for it
		if (!wifiOn) {
			if (!networkAllowed)
			{
				res.error = -5;
				return;
			}
		} 
		else if (((!wifiAllowed) || wifiLowPriorityAllowed) && (isSecondaryAPNAvailable && isMobileDataEnabled)) {
			FactoryLogger.getLogger().write(3, "FW_HTTP", "Wi-Fi");

			if (ia != null) {
				try {
					hasRoute = telephonyObserver.requestRouteToHost(getBypassWiFiAPNType(), OSTelephonyObserver.lookupHost(ia.getHostAddress()));
				} catch (Exception e) {
					FactoryLogger.getLogger().write(3, "FW_HTTP", e);
				}
			}

			if (!hasRoute) {
				FactoryLogger.getLogger().write(3, "FW_HTTP", "launch secondary APN");

				// register to get the connection status CONNECT or DISCONNECT
				// while waiting
				waitingWiFiByPass = true;
				telephonyObserver.addNetworkListener(this);

				final boolean llp = wifiLowPriorityAllowed;
				SCTimer wifiTimer = new SCTimer(new SCTimer.SCTimerListener() {
					@Override
					public void scTimerOnTimer(Object o) 
					{
						synchronized (OSHTTPConnector.this) {
							if (waitingWiFiByPass) {
								FactoryLogger.getLogger().write(3, "FW_HTTP", "timeout waiting secondary APN");
								// with low priority Wi-Fi we continue after the
								// timeout, otherwise it is an error
								if (!llp) 
									waitingWiFiByPass = false;
								OSHTTPConnector.this.notify();
							}
						}
					}
				});
				wifiTimer.setTimer(WIFI_DELAY_TIMEOUT);

				telephonyObserver.bypassWiFi(getBypassWiFiAPNType());

				FactoryLogger.getLogger().write(3, "FW_HTTP", "before wait");
				try {
					// either the timeout or onNetworkStatusChange() must call
					// notify() to get out of here
					wait();
				} catch (Exception e) {
					FactoryLogger.getLogger().write(3, "FW_HTTP", e);
					wifiTimer.destroy();
					telephonyObserver.removeNetworkListener(this);
					waitingWiFiByPass = false;
					res.error = -2;
					return;
				}
				networkStatus = telephonyObserver.getNetworkStatus();
				FactoryLogger.getLogger().write(3, "FW_HTTP", "after wait " + networkStatus);

				// timer is now useless
				wifiTimer.destroy();

				// cancelled by closeConnection() or timed out
				if (!waitingWiFiByPass) {
					FactoryLogger.getLogger().write(3, "FW_HTTP", "ERROR_NETWORK");
					telephonyObserver.removeNetworkListener(this);
					res.error = -4;
					return;
				}
				// exit point and way to take for correctly make a Wi-Fi wait
				telephonyObserver.removeNetworkListener(this);

				waitingWiFiByPass = false;
			}
		}

		// Wi-Fi is on but not allowed: there must be a route to the host
		// through the secondary APN
		if ((networkStatus & 4) != 0 && !wifiAllowed && !wifiLowPriorityAllowed && ia != null) {
			if (!hasRoute) {
				try {
					hasRoute = telephonyObserver.requestRouteToHost(getBypassWiFiAPNType(), OSTelephonyObserver.lookupHost(ia.getHostAddress()));
				} catch (Exception e) {
					FactoryLogger.getLogger().write(3, "FW_HTTP", e);
				}
			}
			FactoryLogger.getLogger().write(3, "FW_HTTP", "hasRoute: " + hasRoute);
			if (!hasRoute) {
				res.error = -4;
				return;
			}
		}

		// get proxy when required
		if (((networkStatus & 2) == 0 && (networkStatus & 1) == 0) || (networkStatus & 4) != 0 || !proxyAllowed) {
			FactoryLogger.getLogger().write(3, "FW_HTTP", "Working without PROXY");
		} else {
			String host = android.net.Proxy.getDefaultHost();
			int port = android.net.Proxy.getDefaultPort();

			if (host == null || host.equals("") || port == -1) {
				FactoryLogger.getLogger().write(3, "FW_HTTP", "Have no PROXY");
			} else { // analyze host
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
				FactoryLogger.getLogger().write(3, "FW_HTTP", "Using PROXY host="+host + " port="+port);
			}
		}

		try {
			if (proxy != null) {
				urlConnection = (HttpURLConnection) url.openConnection(proxy);
			} else {
				urlConnection = (HttpURLConnection) url.openConnection();
			}

			int timeoutConnection = DEFAULT_TIMEOUT;
			urlConnection.setConnectTimeout(timeoutConnection);
			int timeoutSocket = DEFAULT_TIMEOUT;
			urlConnection.setReadTimeout(timeoutSocket);

			urlConnection.setRequestProperty("User-Agent", userAgent);

			setHeaders(httpa);
			// GZIP support is disabled unless enabled in the configuration
			int zip = HTTP_USE_GZIP_DEFAULT;
			String tmp = UtilsOS.getConfigParameter(HTTP_USE_GZIP);
			if (tmp != null) {
				zip = Integer.valueOf(tmp);
			}
			if (zip == 0) {
				// ask the server for an uncompressed response
				urlConnection.setRequestProperty("Accept-Encoding", "identity");
			}
		} catch (Exception e) {
			FactoryLogger.getLogger().write(1, "FW_HTTP",  e);
			res.error = -2;
			return;
		}

		res.error = 0;
	}

	@Override
	protected void receiveData(HTTPResponse res) {

		try {
			if (urlConnection != null) {
		
				readResponse(res);
				InputStream is = urlConnection.getInputStream();
				
				res.dataLength = is.read(res.responseData);

				if (res.dataLength > 0) {
					FactoryLogger.getLogger().write(3, "FW_HTTP",  "[RECV] ", res.responseData, 0, res.dataLength);
				}

				res.error = 0;
				return;
			} 
			
		} catch (Exception e) {
			FactoryLogger.getLogger().write(2, "FW_HTTP", "receiveData exception " + e);
			res.error = -2;
		}
		res.error = -2;
	}

	@Override
	protected void httpDelete(HTTPAction httpa, HTTPResponse res) {
		setHeaders(httpa);
		try {
			urlConnection.setRequestMethod("DELETE");
			urlConnection.connect();
			readResponse(res);
		} catch (Exception e) {
			FactoryLogger.getLogger().write(2, "FW_HTTP", "delete exception " + e);
			res.error = -2;
		}
	}

	@Override
	protected void httpGet(HTTPAction httpa, HTTPResponse res) {
		setHeaders(httpa);
		for (int failcnt = 0; failcnt < RETRY_LIMIT; failcnt++) {
			try {
				res.httpCode = urlConnection.getResponseCode();
				urlConnection.connect();
				readResponse(res);
				break;
			} catch (Exception e) {
				// sometimes happens one EOF extecption reading the InputStream
				// don't know why sometimes
				// the easiest fix is just retry
				if (e instanceof EOFException && failcnt < (RETRY_LIMIT - 1)) {
					FactoryLogger.getLogger().write(3, "FW_HTTP", "EOF get exception, will retry " + failcnt);
					urlConnection.disconnect();
					openConnection(httpa, res);
					if (res.error == 0 && urlConnection != null) {
						urlConnection.setRequestProperty("Connection", "close");
						continue;
					}
					// fall down to error
				}
				FactoryLogger.getLogger().write(2, "FW_HTTP",  "get exception " + e);
				res.error = -2;
				break;
			}
		}
	}

	@Override
	protected void httpPost(HTTPAction httpa, HTTPResponse res) {
		byte[] pData = new byte[httpa.size];
		setHeaders(httpa);

		for (int failcnt = 0; failcnt < RETRY_LIMIT; failcnt++) {
			try {
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.setChunkedStreamingMode(0);
				// read data only once!!!
				if (failcnt == 0) {
					int off = 0;
					while (off < pData.length) {
						int n = httpa.data.read(pData, off, pData.length - off);
						if (n < 0)
							break;
						off += n;
					}
				}

				urlConnection.connect();

				urlConnection.getOutputStream().write(pData);
				if (FactoryLogger.getLogger().getLevel() == 3 && httpa.size < 20000) {
					FactoryLogger.getLogger().write(3, "FW_HTTP", "[SEND] ", pData, 0, httpa.size);
				} else
					FactoryLogger.getLogger().write(3, "FW_HTTP", "[SEND] <data is too long>");

					readResponse(res);
				break;
			} catch (Exception e) {
				// sometimes happens one EOF extecption reading the InputStream
				// don't know why sometimes
				// the easiest fix is just retry
				if (e instanceof EOFException && failcnt < (RETRY_LIMIT - 1)) {
					FactoryLogger.getLogger().write(3, "FW_HTTP",  "EOF post exception, will retry " + failcnt);

					urlConnection.disconnect();
					openConnection(httpa, res);
					if (res.error == 0 && urlConnection != null) {
						urlConnection.setRequestProperty("Connection", "close");
						continue;
					}
					// fall down to error
				}
				FactoryLogger.getLogger().write(2, "FW_HTTP",  "http post exception " + e);
				res.error = -2;
				break;
			}
		}
	}

	// copy all headers, also those the connector adds after the connection is opened
	private void setHeaders(HTTPAction httpa) {
		if (httpa.headers != null) {
			for (Enumeration<String> e = httpa.headers.keys(); e.hasMoreElements();) {
				String key = e.nextElement();
				String v = (String) httpa.headers.get(key);
				urlConnection.setRequestProperty(key, v);
			}
		}
	}

	private void readResponse(HTTPResponse res) throws IOException {
		res.httpCode = urlConnection.getResponseCode();

		if (res.headerData != null && res.headerData.size() == 0) {
			for (int i = 0;; i++) {
				String s = urlConnection.getHeaderField(i);
				if (s == null) {
					break;
				}

				String v = urlConnection.getHeaderFieldKey(i);
				if (v != null && s != null) {
					res.headerData.put(v, s);
				}
			}
		}
	}
}
