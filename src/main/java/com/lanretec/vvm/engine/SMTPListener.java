/*
 * SMTPEngine reports its result code and per-recipient string here, and pings on traffic.
 */
package com.lanretec.vvm.engine;

public interface SMTPListener {
	public void smtpOnSend(int error, String description);
	public void smtpPing();
}
