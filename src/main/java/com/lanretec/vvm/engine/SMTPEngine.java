/*
 * Sends one message over SMTP as a callback-driven state machine. send stores the message, sender
 * and recipients, then opens the socket. Each reply reaches socketOnRecv, which buffers bytes
 * until parseResponse sees a complete reply, then acts on the current state, sends the next
 * command and clears the buffer. The path runs greeting, EHLO, DIGEST-MD5 or PLAIN login, MAIL
 * FROM, one RCPT TO per recipient, then DATA or BDAT, upload and QUIT. The body goes out in chunks
 * of up to 1024 bytes, one per socketOnSend callback in the upload state, and results reach
 * SMTPListener.smtpOnSend as a code plus the per-recipient string.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.SocketConnector;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactorySocketConnector;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.framework.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class SMTPEngine implements SocketConnector.SocketListener {
    /**
     * SMTP_INCOMPLETE is what parseResponse returns until a full reply line with a numeric code is
     * buffered; the other codes are the replies the states compare against.
     */
    private static final int SMTP_INCOMPLETE = -1;
    private static final int SMTP_OK = 250;
    private static final int SMTP_DATA = 354;
    private static final int SMTP_AUTH = 334;
    private static final int SMTP_AUTH_OK = 235;
    private static final String MAIL_FROM = "MAIL FROM:";
    private static final String RCPT_TO = "RCPT TO:";
    private static final String AUTH_PLAIN = "AUTH PLAIN\r\n";
    private static final String AUTH_DIGEST_MD5 = "AUTH DIGEST-MD5\r\n";
    private static final String EHLO = "EHLO 10.0.0.1\r\n";
    private static final String DIGEST_MD5 = "DIGEST-MD5";
    private static final String CHUNKING = "CHUNKING";
    private static final String PLAIN = "PLAIN";
    private static final String DATA = "DATA\r\n";
    private static final String QUIT = "QUIT\r\n";
    /**
     * {0} is filled by CommonUtils.format with the byte count from message.available(), and LAST
     * marks this single chunk as the final one, so the whole body follows without DATA or a dot
     * terminator.
     */
    private static final String BDAT_CMD = "BDAT {0} LAST\r\n";
    private static final int UPLOAD_BUFFER_SIZE = 1024;
    static final String LOG_TAG = "ENG_SMTP";
    private SMTPListener listener;
    private String apn;
    private String apnUser;
    private String apnPwd;
    private String username;
    private String password;
    private String server;
    private int port;
    /**
     * Passed to socket.connect: 0 when SSL was requested, 1 otherwise.
     */
    private int flags;
    private InputStream message;
    private int state;
    private String from;
    /**
     * Recipient address Strings; curTo indexes the one getNextTo returns next.
     */
    private Vector to;
    private byte[] upBuffer = new byte[UPLOAD_BUFFER_SIZE];
    /**
     * Holds the reply in progress and is cleared only after a complete reply has been handled, so
     * the lines of a multi-line reply accumulate here.
     */
    private StringBuffer received = new StringBuffer();
    private Base64Encoder encoder;
    /**
     * Per-recipient outcome, 0 for accepted and -28 for rejected, each normally followed by ';';
     * reset by send and passed with every smtpOnSend.
     */
    private String toResults;
    private int curTo;
    private SocketConnector socket;
    private MD5Auth md5;
    /**
     * Set when the EHLO reply mentions CHUNKING; it selects BDAT over DATA and skips the dot
     * terminator.
     */
    private boolean hasBDAT;

    /**
     * The numbering doesn't follow the protocol order, which is CONNECT, EHLO, MD5_AUTH then
     * MD5_AUTH_2 or PLAIN_AUTH, LOGIN_END, FROM, TO, DATA, UPLOAD, QUIT.
     */
    private static final class SMTPState {
        private static final int STATE_NONE = 0;
        private static final int STATE_CONNECT = 1;
        private static final int STATE_PLAIN_AUTH = 2;
        private static final int STATE_LOGIN_END = 3;
        private static final int STATE_FROM = 4;
        private static final int STATE_TO = 5;
        private static final int STATE_DATA = 6;
        private static final int STATE_MD5_AUTH = 7;
        private static final int STATE_MD5_AUTH_2 = 8;
        private static final int STATE_EHLO = 9;
        private static final int STATE_UPLOAD = 10;
        private static final int STATE_QUIT = 11;
    }
    
    /**
     * Only configures the connector, with the network mode and the bypass setting (default 0), and
     * registers this engine as its listener; nothing is sent until send is called.
     */
    public SMTPEngine(String _apn, String _apnUser, String _apnPwd, String _username, String _password,
            String _server, int _port, boolean _useSsl, int networkMode, SMTPListener _listener) {        
        apn = _apn;
        apnUser = _apnUser;
        apnPwd = _apnPwd;
        username = _username;
        password = _password;
        server = _server;
        port = _port;
        if (_useSsl) flags = 0;
        else flags = 1;
        listener = _listener;
        socket = FactorySocketConnector.getSocketConnector();
        socket.setListener(this);
        socket.setNetworkMode(networkMode);
        socket.setBypassWiFiAPNType(VVMSettings.get("VVM_NETWORK_BYPASS_WIFI_APN_TYPE", 0) );        
        state = SMTPState.STATE_NONE;
    }

    /**
     * message, from and to are shared with the running exchange, so calling send again during one
     * replaces them; the state itself is set on connect.
     */
    public void send (InputStream _message, String _from, Vector _to) {
        toResults = "";
        message = _message;
        from = _from;
        to = _to;
        socket.connect(server, port, flags);
    }
    
    /**
     * The server's greeting is the first reply, so the state only moves to CONNECT here and EHLO
     * goes out once that greeting arrives.
     */
    public void socketOnConnect() {        
        state = SMTPState.STATE_CONNECT;
    }
    /**
     * Maps connector codes to engine codes: -3 to -9, -2 to -29, -1 to -4 and any other to -1,
     * with the recipient results gathered so far.
     */
    public void socketOnError(int errCode) {
        if (listener!=null) {
            switch (errCode) {
                case -3:
                    listener.smtpOnSend(-9, toResults);
                break;
                case -2:
                    listener.smtpOnSend(-29, toResults);
                break;
                case -1:
                    listener.smtpOnSend(-4, toResults);
                break;
                default:                    
                    listener.smtpOnSend(-1, toResults);
                break;
            }
        }
    }
    public void socketOnRecv(byte[] buffer, int len) {
        if (len > 0) listener.smtpPing();        
        received.append(new String(buffer, 0, len));        
        String line = received.toString();
        // The text before the first space or CR of a continuation line, such as 250-AUTH or
        // 250-CHUNKING, isn't a number, so a multi-line EHLO reply stays incomplete until its
        // final line arrives.
        int res = parseResponse(line);
        if (res != SMTP_INCOMPLETE) {
            switch (state) {
                case SMTPState.STATE_CONNECT:
                    // The greeting's code isn't checked; any complete reply moves on to EHLO.
                    state = SMTPState.STATE_EHLO;
                    socket.send(EHLO.getBytes());
                break;
                case SMTPState.STATE_PLAIN_AUTH: 
                    if (res == SMTP_AUTH) {
                        encoder = new Base64Encoder(); 
                        try {
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            // PLAIN message: an empty authorization identity, NUL, username, NUL,
                            // password, Base64-encoded and ended by CRLF; a 235 reply is then
                            // expected in LOGIN_END.
                            os.write( 0x00 );
                            os.write( username.getBytes() );
                            os.write( 0x00 );
                            os.write( password.getBytes() );
                            String data = new String(encoder.encode(os.toByteArray(), false)) + "\r\n";                            
                            state = SMTPState.STATE_LOGIN_END;                            
                            socket.send(data.getBytes());
                            os.close();
                        } catch (Exception e) {
                            listener.smtpOnSend(-1, toResults);
                        }
                    } else {
                        listener.smtpOnSend(-28, toResults);
                    }
                break;
                case SMTPState.STATE_EHLO: 
                    if (res == SMTP_OK) {
                        // line holds the whole accumulated EHLO reply, so these searches cover
                        // every advertised extension, uppercased so case doesn't matter.
                        if (line.toUpperCase().indexOf(CHUNKING) >= 0) hasBDAT = true;
                        // DIGEST-MD5 is preferred when both mechanisms appear; with neither, the
                        // send ends with -23.
                        if (line.toUpperCase().indexOf(DIGEST_MD5)>=0) {
                            md5 = new MD5Auth(username, password, server, 1);
                            state = SMTPState.STATE_MD5_AUTH;                            
                            socket.send(AUTH_DIGEST_MD5.getBytes());
                        } else  if (line.toUpperCase().indexOf(PLAIN)>=0) {
                            state = SMTPState.STATE_PLAIN_AUTH;                            
                            socket.send(AUTH_PLAIN.getBytes());
                        } else {
                            listener.smtpOnSend(-23, toResults); 
                        }                       
                    } else {
                        listener.smtpOnSend(-5, toResults);
                    }
                break;
                case SMTPState.STATE_MD5_AUTH: 
                    if (res == SMTP_AUTH) {
                        // substring(4) drops the "334 " prefix and leaves the challenge text, with
                        // its trailing CRLF, for MD5Auth; its answer goes out as one
                        // CRLF-terminated line.
                        String response = md5.parseChallenge(line.substring(4)) + "\r\n";                       
                        state = SMTPState.STATE_MD5_AUTH_2;
                        socket.send(response.getBytes());
                    } else {
                        listener.smtpOnSend(-28, toResults);
                    }
                break;
                case SMTPState.STATE_MD5_AUTH_2:
                    // Only when checkMD5Response accepts the server's second 334 is the empty line
                    // sent that completes the exchange, after which LOGIN_END waits for 235.
                    if (res == SMTP_AUTH && md5.checkMD5Response(line.substring(4))) {
                        state = SMTPState.STATE_LOGIN_END;
                        socket.send("\r\n".getBytes());
                    } else {
                        listener.smtpOnSend(-5, toResults);
                    }
                break;
                case SMTPState.STATE_LOGIN_END:
                    if (res == SMTP_AUTH_OK) {
                        state = SMTPState.STATE_FROM;
                        String f = from;
                        // Bare addresses are wrapped in angle brackets, e.g. a@b becomes <a@b>; an
                        // empty sender stays empty and gives a bare MAIL FROM:.
                        if (f.length()>0 && f.charAt(0)!='<') f = '<' + f + '>';
                        String tmp = MAIL_FROM + f + "\r\n";
                        socket.send(tmp.getBytes());
                    } else {
                        listener.smtpOnSend(-5, toResults);
                    }
                break;
                case SMTPState.STATE_FROM:
                    if (res == SMTP_OK) {
                        // curTo restarts at 0 and getNextTo advances it, so after this send it
                        // points at the second recipient; with no recipients an empty address is
                        // sent.
                        curTo = 0;
                        state = SMTPState.STATE_TO;
                        String tmp = RCPT_TO + getNextTo() + "\r\n";
                        socket.send(tmp.getBytes());
                    } else {
                        listener.smtpOnSend(-28, toResults);
                    }
                break;
                case SMTPState.STATE_TO: 
                    if (res == SMTP_OK) {
                        // With recipients a and b both accepted: FROM sends <a> (curTo 1); the
                        // first 250 makes toResults "0", 2 > 1 sends <b> (curTo 2), giving "0;";
                        // the second 250 makes "0;0", 2 > 2 fails so the body starts, ending with
                        // "0;0;".
                        toResults += 0;
                        if (to.size() > curTo) {
                            String tmp = RCPT_TO + getNextTo() + "\r\n";
                            socket.send(tmp.getBytes());
                        } else {
                            if (hasBDAT) {
                                state = SMTPState.STATE_UPLOAD;
                                try {
                                    // The state is already UPLOAD, so the socketOnSend callbacks
                                    // from here on stream the body behind this command.
                                    String cmd = CommonUtils.format(BDAT_CMD, new String[]{String.valueOf(message.available())});
                                    socket.send(cmd.getBytes());
                                } catch (Exception e) {
                                    listener.smtpOnSend(-28, toResults);
                                }
                            } else {
                                state = SMTPState.STATE_DATA;
                                socket.send(DATA.getBytes());
                            }
                        }
                    } else {
                        // A rejection is recorded as -28 and the next recipient is tried; if it
                        // was the last one, smtpOnSend reports 0 with the results and no body is
                        // sent.
                        toResults += -28;
                        if (to.size() == curTo) listener.smtpOnSend(0, toResults);
                        else {
                            String tmp = RCPT_TO + getNextTo() + "\r\n";
                            socket.send(tmp.getBytes());
                        }
                    }
                    // Runs for every reply in this state, so each recipient's code gets its ';',
                    // in the last-rejected case only after the listener was called.
                    toResults += ';';
                break; 
                case SMTPState.STATE_DATA: 
                    if (res == SMTP_DATA) {
                        state = SMTPState.STATE_UPLOAD;
                        // The first chunk goes out here; socketOnSend sends the rest.
                        sendData();
                    } else {
                        listener.smtpOnSend(-28, toResults);
                    }
                break;
                case SMTPState.STATE_UPLOAD:
                    if (res == SMTP_OK) {
                        // 250 after the body means the message was accepted: QUIT is sent and 0
                        // reported at once, without waiting for the QUIT reply.
                        state = SMTPState.STATE_QUIT;
                        socket.send(QUIT.getBytes());
                        listener.smtpOnSend(0, toResults);
                    } else {
                        listener.smtpOnSend(-28, toResults);
                    }
                break;
                case SMTPState.STATE_QUIT:
                    // The reply to QUIT reports 0 again and closes the connection.
                    listener.smtpOnSend(0, toResults);
                    socket.disconnect();
                break;
                default: 
                    FactoryLogger.getLogger().write(3, LOG_TAG, "SMTP warning: unknown state " + state);
                    listener.smtpOnSend(-1, toResults);
            }
            received.setLength(0);
        }
    }
    public void socketOnSend() {
        listener.smtpPing();
        // Each completed send during upload pushes the next chunk; once sendData finds nothing
        // left, the stream is closed and set to null, which also keeps this branch from running on
        // the sends that follow.
        if (state == SMTPState.STATE_UPLOAD && message != null) {
            if (sendData()) {
                try {
                    message.close();
                    message = null;
                } catch (Exception e) {
                    FactoryLogger.getLogger().write(3, LOG_TAG, e);
                    listener.smtpOnSend(-1, toResults);
                }
                if (!hasBDAT) {
                    // DATA bodies end with a line holding only a dot; BDAT bodies were sized in
                    // advance and need no terminator.
                    String end = "\r\n.\r\n";
                    socket.send(end.getBytes());
                }
            }
        }
    }
    
    public void destroy() {        
        if (socket!=null) {
            socket.disconnect();
            socket.destroy();
        }
    }
    
    public void disconnect() {    	
        if (socket!=null) socket.disconnect();
    }
    
    /**
     * Sends at most one chunk of up to 1024 bytes and returns true only when available() is
     * already 0, so the last chunk and completion come on separate calls; on an exception it
     * reports -1 and returns false.
     */
    private boolean sendData() {
        boolean done = false;
        try {
            int available = message.available();
            if (available>0) {
                int read = message.read(upBuffer, 0, UPLOAD_BUFFER_SIZE);
                socket.send(upBuffer, 0, read);
            } else {
                done = true;
            }
        } catch (Exception e) {
            FactoryLogger.getLogger().write(3, LOG_TAG, e);
            listener.smtpOnSend(-1, toResults);
        }
        return done;
    }
    
    /**
     * Only the last complete line is examined: split keeps the (empty) piece after the final
     * '\n', so that line is the one before it, and a reply not yet ended by '\n' is incomplete.
     * "250 OK\r" yields 250, a line with no space is cut at '\r' so "235\r" yields 235, and a
     * leading space or CR leaves the reply incomplete.
     */
    private int parseResponse(String line) {
        int i = SMTP_INCOMPLETE;
        String tmp;
        String[] resArray = CommonUtils.split(line, '\n');
        if (resArray.length>1) {
            tmp = resArray[resArray.length - 2];
            int idx = tmp.indexOf(' ');
            if (idx==-1) {
                idx = tmp.indexOf("\r\n".charAt(0));
            }
            if (idx>0) {
                try {
                    i = Integer.parseInt(tmp.substring(0, idx)); 
                } catch (Exception e) {
                    // no numeric reply code yet: treated as incomplete
                }
            }
        }
        return i;
    }
    
    /**
     * Returns the address at curTo, wrapped in angle brackets unless empty or already starting
     * with '<', or "" once past the end; curTo advances either way, so callers compare it with
     * to.size() to see whether any remain.
     */
    private String getNextTo() {
        String ret = "";
        if (curTo < to.size()) {
            ret = (String)to.elementAt(curTo);
            if (ret.length()>0 && ret.charAt(0)!='<') ret = '<' + ret + '>';
        }
        curTo++;
        return ret;
    }
}
