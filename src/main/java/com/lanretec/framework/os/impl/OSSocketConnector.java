/*
 * Opens a plain or TLS TCP connection and controls which network carries it. When Wi-Fi is up but
 * the network mode does not allow it, it asks telephony for a host route on the bypass APN type.
 * Failing that, it requests a Wi-Fi bypass and blocks until a network change, a timer or
 * closeSocket wakes it. The waitingWiFiByPass flag, guarded by this object's monitor, tells the
 * waiter which of these woke it. Reads and writes go straight to the socket streams. Every method
 * returns 0 or a byte count, or a negative code on error.
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.SocketConnector;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.utils.SCTimer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class OSSocketConnector extends SocketConnector implements Telephony.NetworkListener {
	/**
	 * How long, in milliseconds, to wait for the Wi-Fi bypass before giving up.
	 */
	private static final long WIFI_DELAY_TIMEOUT = 20000;
	private Socket socketConnection;
	/**
	 * True only while connectSocket waits. The timer and closeSocket clear it to signal failure; a
	 * network change leaves it set.
	 */
	private boolean waitingWiFiByPass;

	@Override
	public boolean canSwitchToSecure() {
		return false;
	}

	@Override
	public void onNetworkStatusChange(int status) {
		FactoryLogger.getLogger().write(3, "FW_SOCK", "onNetworkStatusChange " + status);
		if (status != 0 && ((status & 1) != 0 || (status & 2) != 0))
			synchronized (this) {
				if (waitingWiFiByPass) {
					FactoryLogger.getLogger().write(3, "FW_SOCK", "onNetworkStatusChange: notify");
					notify();
				}
			}
	}

	@Override
	protected int connectSocket(String host, int port, int flags) {
		try {
			// A failed lookup throws, and the catch returns -1.
			InetAddress address = InetAddress.getByName(host);
			int networkStatus = telephony.getNetworkStatus();
			boolean haveRoute = false;
			// Without status bit 4, mode bit 1 is required, else -5.
			if ((networkStatus & 4) == 0) {
				if ((getNetworkMode() & 1) == 0)
					return -5;
			} else {
				if ((getNetworkMode() & 2) == 0) {
					// Wi-Fi is active but not allowed: route through the mobile network instead
					FactoryLogger.getLogger().write(3, "FW_SOCK", "Wi-Fi");
					if (address != null) {
						String ip = address.getHostAddress();
						// Converts the dotted address to the int form that requestRouteToHost
						// takes.
						int ipint = OSTelephonyObserver.lookupHost(ip);
						haveRoute = telephony.requestRouteToHost(getBypassWiFiAPNType(), ipint);
					}
					if (!haveRoute)
						synchronized (this) {
							waitingWiFiByPass = true;
							telephony.addNetworkListener(this);
							SCTimer t = new SCTimer(new SCTimer.SCTimerListener() {
								@Override
								public void scTimerOnTimer(Object userData) {
									synchronized (OSSocketConnector.this) {
										if (OSSocketConnector.this.waitingWiFiByPass) {
											FactoryLogger.getLogger().write(3, "FW_SOCK", "timeout waiting MMS");
											OSSocketConnector.this.waitingWiFiByPass = false;
											OSSocketConnector.this.notify();
										}
									}
								}
							});
							t.setTimer(WIFI_DELAY_TIMEOUT);							
							telephony.bypassWiFi(getBypassWiFiAPNType());
							FactoryLogger.getLogger().write(3, "FW_SOCK", "before wait");
							// wait releases the monitor, so the timer, the listener and
							// closeSocket can enter and notify.
							wait();
							networkStatus = telephony.getNetworkStatus();
							FactoryLogger.getLogger().write(3, "FW_SOCK", "after wait " + networkStatus);
							t.destroy();
							// If the flag is still set, a network change caused the wake and the
							// connect continues. If it was cleared, a timeout or close happened
							// and the result is -4.
							if (waitingWiFiByPass) {
								telephony.removeNetworkListener(this);
								waitingWiFiByPass = false;
							} else {
								telephony.removeNetworkListener(this);
								FactoryLogger.getLogger().write(3, "FW_SOCK", "ERROR_CONNECT");
								return -4;
							}
						}
				}
			}
			// Uses the status read after any wait. If Wi-Fi is still active, a host route must
			// exist, else -4; if Wi-Fi has dropped, the plain connect goes ahead.
			if ((networkStatus & 4) != 0 && (getNetworkMode() & 2) == 0) {
				if (!haveRoute) {
					String ip = address.getHostAddress();
					int ipint = OSTelephonyObserver.lookupHost(ip);
					haveRoute = telephony.requestRouteToHost(getBypassWiFiAPNType(), ipint);
				}
				FactoryLogger.getLogger().write(3, "FW_SOCK", "hasRoute: " + haveRoute);
				if (!haveRoute) {
					return -4;
				}
			}
			// Flag bit 1 selects TLS through the default SSLSocketFactory.
			if ((flags & 1) == 0)
				socketConnection = new Socket();
			else {
				SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				socketConnection = factory.createSocket();
			}
			socketConnection.connect(new InetSocketAddress(host, port));
			if (socketConnection instanceof SSLSocket) {
				SSLSocket sslSocket = (SSLSocket) socketConnection;
				sslSocket.startHandshake();
				// SSLSocket does not check the host name itself, so the default verifier checks it
				// against the session. A mismatch closes the socket and throws, which gives -1.
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
					try {
						sslSocket.close();
					} catch (IOException e1) {
					}
					socketConnection = null;
					throw new SSLPeerUnverifiedException("Host name does not match certificate: " + host);
				}
			}
			socketIn = socketConnection.getInputStream();
			socketOut = socketConnection.getOutputStream();
			return 0;
		} catch (Exception e) {
			FactoryLogger.getLogger().write(3, "FW_SOCK", "Connect error: {0}", new Object[] { e.getMessage() });
			return -1;
		}
	}
	
	private OutputStream socketOut;
	private InputStream socketIn;

	@Override
	protected int writeSocket(byte[] data, int start, int length) {
		try {
			socketOut.write(data, start, length);
			socketOut.flush();
			return 0;
		} catch (Exception e) {
			FactoryLogger.getLogger().write(3, "FW_SOCK", "Write error: {0}", new Object[] { e.getMessage() });
			return -2;
		}
	}

	@Override
	protected int readSocket(byte[] data, int start, int length) {
		try {
			return socketIn.read(data, start, length);
		} catch (Exception e) {
			FactoryLogger.getLogger().write(3, "FW_SOCK", "Read error: {0}", new Object[] { e.getMessage() });
			return -1;
		}
	}
	
	@Override
	protected void closeSocket() {
		FactoryLogger.getLogger().write(3, "FW_SOCK", "closeSocket: start");
		synchronized (this) {
			if (waitingWiFiByPass) {
				FactoryLogger.getLogger().write(3, "FW_SOCK", "closeSocket: notify");
				waitingWiFiByPass = false;
				notify();
			}
		}
		if (socketConnection != null) {
			// An SSL socket may not support the half-closes and throws an unchecked exception.
			try {
				socketConnection.shutdownInput();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				socketConnection.shutdownOutput();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				socketConnection.close();
			} catch (IOException e1) {				
			}
			socketConnection = null;
		}
		// The cached streams are closed separately from the socket.
		if (socketIn != null) {
			try {
				socketIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socketIn = null;
		}
		if (socketOut != null) {
			try {
				socketOut.close();
			} catch (IOException e1) {				
			}
			socketOut = null;
		}
		FactoryLogger.getLogger().write(3, "FW_SOCK", "closeSocket: finished");
	}
}
