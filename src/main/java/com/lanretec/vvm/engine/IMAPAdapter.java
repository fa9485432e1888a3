/*
 * Runs an IMAP session over a callback-driven socket as a state machine. Each command sets
 * imapState and sends one tagged line. socketOnRecv buffers the reply, checkResponse classifies
 * it, and parseResponse passes it to the handler for that state, which usually sends the next
 * command. A session checks capabilities, logs in with LOGIN or DIGEST-MD5, and may query quota
 * before the caller's action. Actions are: selecting a folder and fetching headers into tempMsgs,
 * downloading a message part by part from its body structure, appending a message in chunks, or
 * changing flags and deleting by UID. endSession sends LOGOUT, and the superclass only learns the
 * result when that reply or a socket error arrives.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.SocketConnector;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactorySocketConnector;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.EventDispatcher;
import com.lanretec.framework.utils.StandardDateParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* Common routines for IMAP based protocols.
*/
class IMAPAdapter extends VVMAdapter implements SocketConnector.SocketListener
{
  /**
   * Compared by checkResponse after removeTag has stripped the command tag, so tagged status words
   * keep their leading space: "vvmqw OK done" is tested as " OK done".
   */
  protected static final String BYE_RESPOND = "* BYE";
  protected static final String NO_RESPOND = " NO";
  protected static final String BAD_RESPOND =  " BAD";
  /**
   * An untagged BAD line starts with '*', which removeTag leaves in place, so it needs its own
   * prefix besides BAD_RESPOND.
   */
  protected static final String BAD_RESPOND2 =  "* BAD";

  protected static final String OK_RESPOND = " OK";

  /**
   * Meanings of checkResponse's result, which returns the literal values 0, 1 and 2 that equal
   * these constants.
   */
  protected static final int RESP_WAITING = 0;
  protected static final int RESP_OK = 1;
  protected static final int RESP_ERROR = 2;

  /**
   * The reply is searched by plain substring for CAPA_MD5_AUTH and CAPA_QUOTA in
   * processCapabilities.
   */
  protected static final String CAPA_COMMAND = "vvmqw CAPABILITY\r\n";
  protected static final String CAPA_MD5_AUTH = "AUTH=DIGEST-MD5";
  protected static final String CAPA_QUOTA = "QUOTA";

  /**
   * parseHeaders looks for this in upper-cased lines, while parseUID looks for it in the line as
   * received.
   */
  protected static final String HEADER_UID = "UID";

  protected static final String APPENDUID = "APPENDUID";

  protected static final String HEADER_FLAGS = "FLAGS";
  protected static final String CONTENT_TYPE_HEADER = "Content-Type";
  protected static final String MSG_ID_HEADER = "Message-Id";
  protected static final String MSG_CONTEXT_HEADER = "Message-Context";
  protected static final String CONTENT_DURATION_HEADER = "Content-Duration";
  protected static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";
  protected static final String CONTENT_TRANSFER_ENCODING_HEADER = "Content-Transfer-Encoding";
  protected static final String MIME_HEADER = "MIME-Version";
  protected static final String MIME_VERSION = "1.0";
  protected static final String DATE_HEADER = "Date";
  protected static final String FROM_HEADER = "From";
  protected static final String TO_HEADER = "To";
  protected static final String SUBJECT_HEADER = "Subject";

  protected static final String FLAG_DELETED = "\\Deleted";
  protected static final String FLAG_SEEN = "\\Seen";

  protected static final String BASE64 = "base64";

  /**
   * Made-up keys under which parseFlags and parseUID store the FLAGS list and UID in a message's
   * header table, so that headerToEntryList handles them like mail header fields.
   */
  protected static final String QUASY_UID_HEADER = "QUASY_UID_HEADER";
  protected static final String QUASY_FLAGS_HEADER = "QUASY_FLAGS_HEADER";

  /**
   * socketOnRecv tests a partial line once it exceeds this many bytes even without a newline;
   * during an attachment fetch, buffers larger than this are treated as literal data and not
   * tested as a status line.
   */
  private static final int MAX_TAGGED_RESPONSE_FOR_TEST = 96;

  /**
   * {0}:{1} is the sequence range 1 to the EXISTS count, and {2} is the space-joined field list
   * from addFetchHeaders; the EX variant also asks for BODYSTRUCTURE so that parseHeaders can
   * record a missing part's address.
   */
  protected static final String FETCH_ALL_HEADERS_COMMAND
    = "vvmqw FETCH {0}:{1} (BODY.PEEK[HEADER.FIELDS ({2})] FLAGS UID)\r\n";
  protected static final String FETCH_ALL_HEADERS_EX_COMMAND
    = "vvmqw FETCH {0}:{1} (BODY.PEEK[HEADER.FIELDS ({2})] FLAGS UID BODYSTRUCTURE)\r\n";

  protected static final String SELECT_MSG_COUNT = "EXISTS";
  /**
   * {1} is '+' to add flags or '-' to remove them; {0} is one UID or a comma-joined UID list such
   * as "7,9,12".
   */
  protected static final String FLAGS_COMMAND = "vvmqw UID STORE {0} {1}FLAGS ({2})\r\n";
  protected static final String SELECT_COMMAND = "vvmqw SELECT {0}\r\n";
  protected static final String FETCH_BODY = "vvmqw UID FETCH {0} BODYSTRUCTURE\r\n";
  protected static final String FETCH_SECTION_HEADER = "vvmqw UID FETCH {0} (UID BODY.PEEK[{1}.HEADER])\r\n";
  protected static final String FETCH_SECTION_BODY = "vvmqw UID FETCH {0} (UID BODY.PEEK[{1}])\r\n";
  protected static final String LOGIN_COMMAND = "vvmqw LOGIN {0} {1}\r\n";
  protected static final String QUOTA_COMMAND = "vvmqw GETQUOTAROOT {0}\r\n";
  protected static final String LOGOUT_COMMAND = "vvmqw LOGOUT\r\n";
  protected static final String EXPUNGE_COMMAND = "vvmqw EXPUNGE\r\n";
  protected static final String MD5_AUTH_COMMAND = "vvmqw AUTHENTICATE DIGEST-MD5\r\n";
  /**
   * {2} is the literal length in braces, such as "{1234}"; the server's '+' continuation reply
   * moves the state to UPLOAD_2, after which the body is streamed.
   */
  protected static final String UPLOAD_COMMAND = "vvmqw APPEND {0} ({1}) {2}\r\n";

  private static final String VIDEO = "VIDEO";
  private static final String AUDIO = "AUDIO";
  private static final String IMAGE = "IMAGE";
  private static final String STORAGE = "STORAGE";
  protected static final String MULTIPART = "MULTIPART";

  private static final String FILENAME = "filename";
  private static final String ATTACHMENT = "attachment";
  
  private static final String NIL = "NIL";

  protected static final String BODY = "BODY";
  protected static final String BODYSTRUCTURE = "BODYSTRUCTURE";

  protected static final String FETCH = "FETCH";

  private static final String PROTO_FORCE_AUTH_LOGIN = "PROTO_FORCE_AUTH_LOGIN";

  private static final String PROTO_INBOX_FOLDER_NAME = "PROTO_INBOX_FOLDER_NAME";
  private static final String PROTO_GREETINGS_FOLDER_NAME = "PROTO_GREETINGS_FOLDER_NAME";

  protected static final int IMAP_EVENT_RECV = 100;
  protected static final int IMAP_EVENT_ON_DELETE = 101;

  /**
   * States of the line accumulator in socketOnRecv. START copies bytes into lastLineStream so they
   * can be tested as a response. SKIP ignores the rest of an untagged or over-long line up to its
   * newline. WAIT_EOL waits for the newline that ends the final status line before parsing the
   * whole buffer.
   */
  private static final int INC_BUF_START = 0;
  private static final int INC_BUF_SKIP = 1;
  private static final int INC_BUF_WAIT_EOL = 2;

  /**
   * The most bytes socketOnSend reads from upData and sends per send callback.
   */
  private static final int UPLOAD_BUFFER_SIZE = 1024;

  protected SocketConnector socketEngine;

  /**
   * Created by login only when DIGEST-MD5 is chosen; processMD5 and handleMD5Response use it for
   * the two challenge steps.
   */
  private MD5Auth md5;

  /**
   * The entry being downloaded, uploaded or having its flags updated; curRemoteEntry is the server
   * copy that updateFlagsPlus and updateFlagsMinus compare against, and the latter clears it.
   */
  protected VVMEntry curEntry;
  protected VVMEntry curRemoteEntry;
  /**
   * The message stream for APPEND: uploadMessage sends its first byte, socketOnSend sends the rest
   * in chunks, and the field is set to null once the stream is drained.
   */
  protected InputStream upData;
  private byte[] upBuffer = new byte[UPLOAD_BUFFER_SIZE];

  /**
   * The caller's stream for the main part's bytes; parseMimeLevels attaches it to the chosen
   * section as downData.
   */
  protected OutputStream mainPart;

  /**
   * Body structure tree of the message being downloaded; curAttachment indexes its subsections, or
   * stays 0 for a single-part message.
   */
  protected MessageSection msgStructure;
  protected int curAttachment;

  protected int imapState = IMAPState.NONE;

  /**
   * Holds all bytes of the current reply until the final status line is complete, or until
   * attachment data is handed off.
   */
  private ByteArrayOutputStream incomingStream = new ByteArrayOutputStream();
  private boolean supportsMD5, supportsQuota;

  private int incBufState;

  /**
   * Holds only the start of the current line, and only while incBufState is START, so
   * checkResponse tests at most one line.
   */
  protected ByteArrayOutputStream lastLineStream = new ByteArrayOutputStream();

  /**
   * Both are recreated by select. toUndelete holds entries the server already has as \Deleted
   * (from fetched flags) or that updateFlagsPlus flagged; toDelete holds entries with a pending
   * delete.
   */
  private Vector toDelete, toUndelete;
  /**
   * Makes deleteEntry build the delete set only once per SELECT; later calls only post
   * IMAP_EVENT_ON_DELETE.
   */
  private boolean deleteProcessed;

  protected int smsRetryCount;

  /**
   * Bytes in incomingStream before the attachment literal starts, as returned by
   * setAttachmentLength.
   */
  private int tmpAttPrefixLen = 0;

  /**
   * State that handleSelect moves into after the SELECT reply; only FETCH_HEADER has an effect
   * there.
   */
  private int nextStatus;

  /**
   * Base64 decoder carrying state across chunks of one part; it is reset on connect, when a part's
   * literal starts, and after each part.
   */
  protected Base64Encoder encoder = new Base64Encoder();

  /**
   * Reason held by endSession during the LOGOUT round trip, then passed to the superclass and
   * cleared.
   */
  private int lastError = 0;

  /**
   * Values for imapState; each names the reply that checkResponse and parseResponse should read
   * next.
   */
  protected static final class IMAPState
  {
    protected static final int NONE = 1;
    protected static final int CONNECT = 2;
    protected static final int LOGIN = 3;
    protected static final int SELECT = 4;
    protected static final int FETCH_HEADER = 5;
    protected static final int FETCH_BODYPART = 6;
    protected static final int FETCH_ATTACHMENT = 7;
    protected static final int FLAGS = 8;
    protected static final int EXPUNGE = 9;
    protected static final int SWITCH_SECURE = 10;
    protected static final int DELETE = 12;
    protected static final int FETCH_GREETINGS = 13;
    protected static final int MIN_MAX_SETTINGS = 14;
    protected static final int SET_ACTIVE_GREETING = 16;
    protected static final int GET_GREETING_TYPES = 38; 
    protected static final int SET_EAG = 18;
    protected static final int SERVER_GREETING = 19;
    protected static final int CAPABILITIES = 20;
    protected static final int MD5_AUTH = 21;
    protected static final int MD5_AUTH_2 = 22;
    protected static final int QUOTA = 23;
    protected static final int UPLOAD = 26;
    protected static final int UPLOAD_2 = 27;
    protected static final int FLAGS_2 = 30;
    protected static final int REMOVE_DELETED_FLAGS = 31;
    protected static final int MARK_ALL_DELETED = 32;
    protected static final int INTERMEDIATE_EXPUNGE = 33;
    protected static final int RESTORE_DELETED_FLAGS = 34;

    protected static final int CONTINUE_ATTACHMENT = 35;
    protected static final int FINISH_ATTACHMENT = 36;

    protected static final int SET_METADATA = 37;

    protected static final int ATTACHMENT_REMINDER = 40;

    protected static final int FETCH_ATTACHMENT_HEADER = 41;

    protected static final int LOGOUT = 42;
    protected static final int RECONNECT = 43;
    protected static final int RESEND_SMS = 44;
    
    protected static final int CUSTOM1 = 28;
    protected static final int CUSTOM2 = 29;
    
    protected static final int CUSTOM_LANGUAGE = 39;
  }

  /**
   * One node of the MIME tree built from a BODYSTRUCTURE reply: a leaf part with its type,
   * encoding, content id, file name and output stream, or a multipart node with subsections.
   */
  protected static class MessageSection
  {
    String attachmentName;
    /**
     * base64 selects decoding in readAttachment; main marks the part written to mainPart; useful
     * marks parts that fetchNextAttachment downloads.
     */
    boolean base64;
    boolean main;
    boolean useful;
    Hashtable headers;
    String contentId;
    String address;
    String type;
    String subtype;
    /**
     * attachmentLength is the {n} literal size of the part body, and attachmentRead counts how
     * many of those bytes have been consumed.
     */
    int attachmentLength;
    int attachmentRead;
    OutputStream downData;

    MessageSection subsections[];

    MessageSection()
    {
      headers = new Hashtable();
    }

    /**
     * Joins type and subtype in lower case: "AUDIO" and "WAV" give "audio/wav", a missing subtype
     * gives just the type, and a missing type gives "".
     */
    String getContentType()
    {
      String ret = "";
      if(type != null && type.length() > 0)
      {
        ret += type;
        if(subtype != null && subtype.length() > 0)
        {
          ret += '/';
          ret += subtype;
        }
      }
      return ret.toLowerCase();
    }
  }

  /**
   * Turns a socket failure into a session end reason that depends on the command in flight. In
   * CONNECT, socket codes -6 and -4 map to their own reasons. In RECONNECT and RESEND_SMS a failed
   * LOGOUT round trip does not stop the pending reconnect or SMS.
   */
  public void socketOnError(int errCode)
  {
    switch(imapState)
    {
      case IMAPState.CONNECT:
        if(errCode == -6)
          endSession(-40);
        else if(errCode == -4)
          endSession(-42);
        else
          endSession(-4);
        break;
      case IMAPState.LOGIN:
        endSession(-5);
        break;
      case IMAPState.RECONNECT:
        disconnect();
        resetConnectTimer();
        connect();
        break;
      case IMAPState.RESEND_SMS:
        disconnect();
        sendConfigSMS();
        break;
      case IMAPState.LOGOUT:
        // The superclass is called directly because this class's endSession would try to send
        // LOGOUT again.
        super.endSession(lastError);
        lastError = 0;
        break;
      default:
        endSession(-2);
    }
  }

  public void socketOnConnect()
  {
    // The next line received is the server greeting, which checkResponse accepts whatever it says.
    imapState = IMAPState.SERVER_GREETING;
  }
  
  /**
   * Called after each send completes. In UPLOAD_2 it sends the next chunk of up to
   * UPLOAD_BUFFER_SIZE bytes from upData, so the message goes out one chunk per callback. When
   * available() reports nothing left, the stream is closed and the CRLF that ends the APPEND
   * literal is sent; the tagged reply then reaches parseResponse.
   */
  public void socketOnSend()
  {
    FactoryLogger.getLogger().write(3,"ENG_ADP", "socketOnSend");
    if(imapState == IMAPState.UPLOAD_2 && upData != null)
    {
      try
      {
        int avail = upData.available();
        FactoryLogger.getLogger().write(3,"ENG_ADP", "upData.available() " + avail + " " + upData);
        if(avail > 0)
        {
          int rd = upData.read(upBuffer, 0, UPLOAD_BUFFER_SIZE);
          FactoryLogger.getLogger().write(3,"ENG_ADP", "upData.read " + rd);
          if(rd > 0)
          {
            socketEngine.send(upBuffer, 0, rd);
            FactoryLogger.getLogger().write(3,"ENG_ADP", "socketEngine.send");
            resetActionTimer();
          }
          else
          {
            FactoryLogger.getLogger().write(2,"ENG_ADP", "upload problem: cannot read data");
            // available() reported data but read returned none, which is treated as a session
            // error.
            endSession(-2);
          }
        }
        else
        {
          upData.close();
          FactoryLogger.getLogger().write(3,"ENG_ADP", "upData.close()");
          upData = null;
          // This CRLF ends the APPEND command line that the literal belongs to.
          socketEngine.send("\r\n".getBytes());
        }
      }
      catch(Exception e)
      {
        FactoryLogger.getLogger().write(2,"ENG_ADP", "upload exception");
        FactoryLogger.getLogger().write(2,"ENG_ADP", e);
      }
    }
  }

  /**
   * Buffers a reply until its final status line and then hands all of it to parseResponse.
   * Attachment fetches are passed on early, once the literal length is known, and after that
   * CONTINUE_ATTACHMENT sends each chunk straight to readAttachment.
   */
  public void socketOnRecv(byte[] data, int length)
  {
    FactoryLogger.getLogger().write(3,"ENG_ADP", "socketOnRecv " + length);
    // forward all data to body reader if in appropriate state
    if(imapState == IMAPState.CONTINUE_ATTACHMENT)
    {
      FactoryLogger.getLogger().write(3,"ENG_ADP", "socketOnRecv: attachment, before parseResponse " + length);
      parseResponse(data, 0, length);
      FactoryLogger.getLogger().write(3,"ENG_ADP", "socketOnRecv: attachment, after parseResponse " + length);
      return;
    }

    /* accumulate data until line end.
       Use lastLineStream as pre-accumulation buffer, to check if FETCH BODY
       data has begun */

    if(incomingStream.size() == 0)
    {
      // A new reply starts here, so the line tracker and attachment prefix from the previous reply
      // are cleared.
      incBufState = INC_BUF_START;
      lastLineStream.reset();
      tmpAttPrefixLen = 0;
    }

    for(int i = 0; i < length; i++)
    {
      incomingStream.write(data[i]);
      if(incBufState == INC_BUF_START)
          lastLineStream.write(data[i]);      
      if (data[i] == '\n' || lastLineStream.size() > MAX_TAGGED_RESPONSE_FOR_TEST)
      {
        if (incBufState == INC_BUF_START)
        {
          int r = RESP_WAITING; 
          // Once more than MAX_TAGGED_RESPONSE_FOR_TEST bytes of an attachment fetch are buffered,
          // the bytes are literal data and are not checked for a status word.
          if(imapState != IMAPState.FETCH_ATTACHMENT || incomingStream.size() <= MAX_TAGGED_RESPONSE_FOR_TEST) 
              r = checkResponse();
        
          if(r == RESP_OK)
              incBufState = INC_BUF_WAIT_EOL;
          else if(r == RESP_WAITING)
          {
            // attachment bulk data goes from here
            if(imapState == IMAPState.FETCH_ATTACHMENT)
            {
              FactoryLogger.getLogger().write(3,"ENG_ADP", "socketOnRecv: attachment " + lastLineStream.size());
              int incLen = incomingStream.size();
              // The first line of the FETCH reply holds {n}; it is parsed once so the test below
              // can tell whether the whole literal is already buffered.
              if(getCurrentMsgSection().attachmentLength == 0)
              {
                tmpAttPrefixLen = setAttachmentLength(incomingStream.toByteArray(), 0, incLen);
                FactoryLogger.getLogger().write(3,"ENG_ADP", "socketOnRecv: attachment prefix " + incLen);
              }

              // Hands off to readAttachment when the buffer is large or holds the whole literal.
              // For example, "* 3 FETCH (UID 7 BODY[2] {10}\r\n" gives a prefix of 31 bytes, so 41
              // buffered bytes complete a literal of 10. The rest of this chunk is appended first,
              // so nothing is lost.
              if(incomingStream.size() > MAX_TAGGED_RESPONSE_FOR_TEST || 
                 incomingStream.size() - tmpAttPrefixLen >= getCurrentMsgSection().attachmentLength)
              {
                lastLineStream.reset();
                FactoryLogger.getLogger().write(3,"ENG_ADP", "socketOnRecv: attachment 1 " + incLen);
                for(int j = i + 1; j < length; j++)
                  incomingStream.write(data[j]);

                incLen = incomingStream.size();
                FactoryLogger.getLogger().write(3,"ENG_ADP", "socketOnRecv: attachment before parse " + incLen);
                parseResponse(incomingStream.toByteArray(), 0, incLen);
                FactoryLogger.getLogger().write(3,"ENG_ADP", "socketOnRecv: attachment after parse " + incLen);
                incomingStream.reset();

                return;
              }
            }
            else
            {
              // An untagged or continuation line ends nothing, so the line is dropped; if the test
              // came from the length limit instead of a newline, the rest of the line is skipped.
              lastLineStream.reset();
              if(data[i] != '\n')
                  incBufState = INC_BUF_SKIP;
              resetActionTimer();
            }
          }
          else
          {
            imapHandleError();
            incomingStream.reset(); // discard everything in case of error
            return;
          }
        }
        else if(data[i] == '\n' && incBufState == INC_BUF_SKIP)
           incBufState = INC_BUF_START;

        // The final status line is complete. parseResponse returns true on every path. When the
        // chunk is longer than the buffered reply, its bytes from offset inc.length go to the
        // handler of the state the first call left behind.
        if (data[i] == '\n' && incBufState == INC_BUF_WAIT_EOL)
        {
          byte[] inc = incomingStream.toByteArray();
          if (parseResponse(inc, 0, inc.length) && inc.length < length)
              parseResponse(data, inc.length, length - inc.length);
          incomingStream.reset();
          return;
        }        
      }
    }
  }
  
  /**
   * IMAP_EVENT_RECV feeds bytes left over after an attachment literal back into socketOnRecv as if
   * just received. IMAP_EVENT_ON_DELETE runs adapterOnDelete later instead of inside deleteEntry.
   * Other events go to the superclass.
   */
  public void onEvent(Object event)
  {
    EventWrapper evt = (EventWrapper)event;
    switch(evt.type)
    {
      case IMAP_EVENT_RECV:
        byte[] received = (byte[])evt.data;
        socketOnRecv(received, received.length);
        break;
      case IMAP_EVENT_ON_DELETE:
        adapterOnDelete();
        break;
      default:
        super.onEvent(event);
    }
  }
  
  public void destroy()
  {
    super.destroy();
    if(socketEngine != null)
        socketEngine.destroy();
    // Clears this listener's queue in the dispatcher, which may still hold posted receive or
    // delete events.
    EventDispatcher.cleanListenerQueue(this);
  }

  /**
   * Strips the first word of a tagged line but keeps the space before the status word. Lines
   * starting with '*' or '+', empty lines, and lines with no space after position 0 come back
   * unchanged.
   */
  protected String removeTag(String in)
  {
    if(in.length() != 0 && in.charAt(0) != '*' && in.charAt(0) != '+')
    {
      int indx = in.indexOf(' ');
      if(indx > 0)
          in = in.substring(indx);
    }
    return in;
  }
  
  /**
   * Classifies the line in lastLineStream: 1 ends the command, 2 is an error, 0 means keep
   * waiting. In the default case an untagged "* OK" keeps its '*' and so does not match " OK"; "*
   * BAD" and "* BYE" do match and count as errors.
   */
  protected int checkResponse()
  {
    int state = 0;
    String resp = new String(lastLineStream.toByteArray());
    resp = removeTag(resp);

    switch(imapState)
    {
      case IMAPState.SERVER_GREETING:
      case IMAPState.LOGOUT:
      case IMAPState.RECONNECT:
      case IMAPState.RESEND_SMS:
        // The greeting and LOGOUT replies are accepted whatever they say; the three LOGOUT-based
        // states then continue from parseResponse.
        return 1;
      case IMAPState.DELETE:
      // DELETE and QUOTA treat NO and BAD as completion too, so a refused flag store or quota
      // query does not end the session; only BYE is an error here.
      case IMAPState.QUOTA:
        // any tagged completion ends the command here
        if(resp.startsWith(NO_RESPOND) || resp.startsWith(BAD_RESPOND)
            || resp.startsWith(BAD_RESPOND2) || resp.startsWith(OK_RESPOND))
          state = 1;
        else if(resp.startsWith(BYE_RESPOND))
          state = 2;
        break;
      case IMAPState.MD5_AUTH:
      case IMAPState.MD5_AUTH_2:
      case IMAPState.UPLOAD:
        // Authentication steps and APPEND wait for a '+' continuation; any other line, a tagged NO
        // included, counts as an error.
        if(resp.length() > 0 && resp.charAt(0) == '+')
          state = 1;
        else
          state = 2;
        break;
      default:
        if(resp.startsWith(OK_RESPOND))
          state = 1;
        else if(resp.startsWith(NO_RESPOND) || resp.startsWith(BAD_RESPOND)
            || resp.startsWith(BAD_RESPOND2) || resp.startsWith(BYE_RESPOND))
          state = 2;
    }
    return state;
  }

  /**
   * Failures during login or DIGEST-MD5 end the session with reason -5, the CUSTOM_LANGUAGE state
   * uses -32, and every other state uses -2.
   */
  protected void imapHandleError()
  {
    switch(imapState)
    {
      case IMAPState.LOGIN:
      case IMAPState.MD5_AUTH:
      case IMAPState.MD5_AUTH_2:
        endSession(-5);
        break;
      case IMAPState.CUSTOM_LANGUAGE:
        endSession(-32);
        break;
      default:
        endSession(-2);
    }
  }

  /**
   * Acts as the transition table: each case handles the complete reply for imapState, and most
   * handlers send the next command and set the next state. The delete chain runs
   * REMOVE_DELETED_FLAGS, MARK_ALL_DELETED, INTERMEDIATE_EXPUNGE and RESTORE_DELETED_FLAGS in that
   * order.
   */
  protected boolean parseResponse(byte[] response, int off, int len)
  {
    switch(imapState)
    {
      case IMAPState.SERVER_GREETING:
        sendCapabilities();
        break;
      case IMAPState.CAPABILITIES:
        processCapabilities(new String(response, off, len));
        break;
      case IMAPState.MD5_AUTH:
        if(!processMD5(new String(response, off, len)))
          imapHandleError();
        break;
      case IMAPState.MD5_AUTH_2:
        if(!handleMD5Response(new String(response, off, len)))
          imapHandleError();
        break;
      case IMAPState.LOGIN:
        // Quota is queried only when the server listed QUOTA and a storage name is set; otherwise
        // the connection is reported ready at once.
        if(supportsQuota && getStorageName().length() != 0)
            askQuota(getFolderName(getStorageName()));
        else
            adapterOnConnect();
        break;
      case IMAPState.QUOTA:
        // readQuota only logs its failures, so adapterOnConnect runs either way.
        readQuota(new String(response, off, len));
        adapterOnConnect();
        break;
      case IMAPState.UPLOAD:
        uploadMessage();
        break;
      case IMAPState.UPLOAD_2:
        // The tagged APPEND reply goes to updateUploadRef, which does nothing in this class, and
        // then the upload is reported.
        updateUploadRef(curEntry, new String(response, off, len));
        adapterOnUpload(curEntry, null);
        break;
      case IMAPState.SELECT:
        handleSelect(new String(response, off, len));
        break;
      case IMAPState.FETCH_HEADER:
        parseHeaders(response, off, len);
        break;
      case IMAPState.FETCH_BODYPART:
        parseBodypart(new String(response, off, len));
        break;
      case IMAPState.FETCH_ATTACHMENT_HEADER:
        parseAttachmentHeader(response, off, len);
        break;
      case IMAPState.FLAGS_2:
        adapterOnChange();
        break;
      case IMAPState.FETCH_ATTACHMENT:
      case IMAPState.CONTINUE_ATTACHMENT:
        readAttachment(response, off, len);
        break;
      case IMAPState.REMOVE_DELETED_FLAGS:
        markAllDeleted();
        break;
      case IMAPState.MARK_ALL_DELETED:
        intermediateExpunge();
        break;
      case IMAPState.INTERMEDIATE_EXPUNGE:
        restoreDeletedFlags();
        break;
      case IMAPState.RESTORE_DELETED_FLAGS:
        adapterOnDelete();
        break;
      case IMAPState.FINISH_ATTACHMENT:
        finishAttachments();
        break;
      case IMAPState.DELETE:
        adapterOnDelete();
        break;
      case IMAPState.SET_METADATA:
        // With no current action there is nothing left to fetch, so the session ends; otherwise
        // the storage folder is selected and headers are fetched.
        if(curAction == null)
          endSession(0);
        else
        {
          nextStatus = IMAPState.FETCH_HEADER;
          select(getFolderName(getStorageName()));
        }
        break;
      case IMAPState.FLAGS:
        updateFlagsMinus();
        break;
      case IMAPState.EXPUNGE:
        endSession(0);
        break;
      case IMAPState.ATTACHMENT_REMINDER:
        // The leftover reply after a part's literal, re-posted by readAttachment, ends here; the
        // decoder is reset and the next part is requested.
        encoder.reset();
        curAttachment++;
        fetchNextAttachment();
        break;
      case IMAPState.LOGOUT:
        super.endSession(lastError);
        lastError = 0;
        break;
      case IMAPState.RECONNECT:
        disconnect();
        resetConnectTimer();
        connect();
        break;
      case IMAPState.RESEND_SMS:
        disconnect();
        sendConfigSMS();
        break;
      default:
        FactoryLogger.getLogger().write(2,"ENG_ADP", "WARNING: unknown IMAP state " + imapState);
    }
    return true;
  }

  /**
   * Always starts from a new connector, because disconnect destroys the old one and sets
   * socketEngine to null. socketOnConnect later moves the state from CONNECT to SERVER_GREETING.
   */
  protected void connect()
  {
    lastError = 0;
    disconnect();
    if(socketEngine == null)
    {
      socketEngine = FactorySocketConnector.getSocketConnector();
      socketEngine.setListener(this);
      socketEngine.setNetworkMode(getNetworkMode());
      socketEngine.setBypassWiFiAPNType(getBypassWiFiAPNType());
    }
    socketEngine.connect(strHost, port, 0);
    imapState = IMAPState.CONNECT;
    encoder.reset();
  }

  /**
   * With a live socket, the reason is stored and LOGOUT is sent; the superclass hears of it only
   * when the LOGOUT reply or a socket error arrives. Without a socket it is told at once.
   */
  protected void endSession(int reason)
  {
    if(socketEngine != null)
    {
      lastError = reason;
      imapState = IMAPState.LOGOUT;
      socketEngine.send(LOGOUT_COMMAND.getBytes());
    }
    else
      super.endSession(reason);
  }
  
  protected void disconnect()
  {
    if(socketEngine != null)
    {
      socketEngine.destroy();
      socketEngine = null;
    }
    // Bytes buffered from the old connection are dropped so they cannot mix with the new one's
    // replies.
    incomingStream.reset();
  }

  /**
   * Starts a download by asking for the BODYSTRUCTURE of the entry's UID; parseBodypart continues
   * from the reply, and aData receives the main part's bytes.
   */
  protected void fetchAttachments(VVMEntry M, OutputStream aData)
  {
    imapState = IMAPState.FETCH_BODYPART;
    curEntry = M;
    mainPart = aData;

    String temp = CommonUtils.format(FETCH_BODY, new String[]
    {
      getUID(curEntry)
    });
    FactoryLogger.getLogger().write(3,"ENG_ADP", temp);
    socketEngine.send(temp.getBytes());
  }

  /**
   * With a virtual trash, the one entry is flagged \Deleted and the reply goes to adapterOnDelete.
   * Otherwise, the first call after a SELECT builds the whole delete set and starts carefulDelete.
   * Later calls post IMAP_EVENT_ON_DELETE.
   */
  protected void deleteEntry(VVMEntry M)
  {
    if(trashIsVirtual())
    {
      imapState = IMAPState.DELETE;

      String temp = CommonUtils.format(FLAGS_COMMAND, new String[]
      {
        getUID(M), "+", FLAG_DELETED
      });
      socketEngine.send(temp.getBytes());
    }
    else if(!deleteProcessed)
    {
      int sz = pendingChanges.size();
      for(int i = 0; i < sz; i++)
      {
        RemoteChange ch = ((RemoteChange)pendingChanges.elementAt(i));
        // A change of type 1 is a delete. If the server already has that ref id as \Deleted, it is
        // removed from toUndelete instead, so the later restore step does not flag it again and
        // the expunge removes it.
        if(ch.changeType == 1)
        {
          boolean notUndeleted = true;
          int usz = toUndelete.size();
          for(int j = 0; j < usz; j++)
          {
            VVMEntry und = (VVMEntry)toUndelete.elementAt(j);
            if(und.getRefId().equals(ch.entry.getRefId()))
            {
              toUndelete.removeElementAt(j);
              notUndeleted = false;
              break;
            }
          }

          if(notUndeleted)
              toDelete.addElement(ch.entry);
        }
      }

      // now handle cases when files deleted locally
      VVMEntry[] local = curAction.storage.getEntries();
      // Each toUndelete entry is replaced by the stored local entry with the same ref id, so the
      // storage updates in unmarkDeleted and expunge work on the local objects.
      for(int i = 0; i < local.length; i++)
      {
        int usz = toUndelete.size();
        for(int j = 0; j < usz; j++)
        {
          VVMEntry und = (VVMEntry)toUndelete.elementAt(j);
          if(und.getRefId().equals(local[i].getRefId()))
          {
            toUndelete.setElementAt(local[i], j);
            break;
          }
        }
      }
      deleteProcessed = true;
      carefulDelete();
    }
    else
      EventDispatcher.postMessage(this, new EventWrapper(IMAP_EVENT_ON_DELETE, null));
  }

  /**
   * Runs the final EXPUNGE or ends the session, and then drops the fetched header array.
   */
  protected void finalizeAction()
  {
    expunge();
    tempMsgs = null;
  }

  /**
   * Brings the server's flags in line with the local entry in two steps: updateFlagsPlus adds
   * flags, then updateFlagsMinus removes flags, and adapterOnChange follows.
   */
  protected void updateFlags(VVMEntry M, VVMEntry remote)
  {
    curEntry = M;
    curRemoteEntry = remote;
    updateFlagsPlus();
  }

  protected void getHeaders()
  {
    handleMetadata();
  }
  
  /**
   * Maps INBOX and GREETINGS, in any case, to names from per-protocol settings, using the given
   * name as the default; other names pass through unchanged.
   */
  protected String getFolderName(String aStorage)
  {
    if(aStorage.equalsIgnoreCase("INBOX"))
      aStorage = VVMSettings.get(PROTO_INBOX_FOLDER_NAME, aStorage, protocol);
    else if(aStorage.equalsIgnoreCase("GREETINGS"))
      aStorage = VVMSettings.get(PROTO_GREETINGS_FOLDER_NAME, aStorage, protocol);
    return aStorage;
  }

  /**
   * In this class every upload type goes to the current storage folder.
   */
  protected String getUploadFolderName(int aType)
  {
    return getFolderName(getStorageName());
  }

  /**
   * Builds the MIME message and sends APPEND with its length as a literal; the '+' continuation
   * then leads to uploadMessage. The length comes from available(), and stays 0 if that call
   * throws.
   */
  protected void upload(int aType, VVMEntry M, InputStream aData)
  {
    FactoryLogger.getLogger().write(3,"ENG_ADP", "IMAP:upload()");

    imapState = IMAPState.UPLOAD;
    curEntry = M;

    String folder = getUploadFolderName(aType);
    FactoryLogger.getLogger().write(3,"ENG_ADP", "IMAP:upload() folder " + folder);

    upData = makeMessage(aType, M, aData);
    FactoryLogger.getLogger().write(3,"ENG_ADP", "IMAP:upload() massage made");

    int len = 0;
    try
    {
      len = upData.available();
    }
    catch(Exception e)
    {
      FactoryLogger.getLogger().write(3,"ENG_ADP", "IMAP:upload() available exception " + e);
    }

    FactoryLogger.getLogger().write(3,"ENG_ADP", "uploading message, length " + len);

    String flag = "";
    if(M != null)
    {
      // \Seen is set on the appended message when flag bit 1 or 0x100 is set; for example flags
      // 0x101 give "(\Seen)" and 0 gives "()".
      if((M.getFlags() & 1) > 0 ||
          (M.getFlags() & 0x100) > 0)
          flag = FLAG_SEEN;
    }

    String cmd = CommonUtils.format(UPLOAD_COMMAND, new String[]
    {
      folder, flag, '{' + new Integer(len).toString() + '}'
    });
    socketEngine.send(cmd.getBytes());
  }

  /**
   * Builds the top-level headers (standard, then the custom hook) and the attachment part headers
   * (standard, then the hook), and wraps them with the text body and aData in a StandardMessage.
   */
  protected InputStream makeMessage(int aType, VVMEntry M, InputStream aData)
  {
    Hashtable headers = new Hashtable();
    headers = makeStandardHeaderFields(headers, M, aData);
    headers = makeCustomHeaderFields(headers, aType, M, aData);

    Hashtable attHeaders = new Hashtable();
    attHeaders = makeStandardAttachmentHeaderFields(attHeaders, M);
    attHeaders = makeCustomAttachmentHeaderFields(attHeaders, M);

    String body = makeTextBody();

    return new StandardMessage(headers, body, attHeaders, aData);
  }

  protected String makeTextBody()
  {
    return "";
  }

  protected Hashtable makeCustomHeaderFields(Hashtable aHeaders, int aType, VVMEntry M, InputStream aData)
  {
    return aHeaders;
  }

  protected Hashtable makeCustomAttachmentHeaderFields(Hashtable aHeaders, VVMEntry M)
  {
    return aHeaders;
  }

  /**
   * Builds tempMsgs[aFetchID] from one message's header table, matching names regardless of case.
   * \Seen sets bits 1 and 0x100. \Deleted sets 0x200 and queues the entry in toUndelete. A date
   * that does not parse becomes the current time. A duration that does not parse is skipped.
   */
  protected void headerToEntryList(Hashtable headers, int aFetchID)
  {
    tempMsgs[aFetchID] = new VVMEntry();
    tempMsgs[aFetchID].setValue("MULTIPART", 0);

    // With VVM_GREETINGS_UID_SYNC_PATCH set to 1 and destination type 2, Message-Id is ignored and
    // the UID becomes the ref id.
    boolean syncByUIDPatch = (VVMSettings.get("VVM_GREETINGS_UID_SYNC_PATCH", 0) == 1) &&
                              (getDestinationType() == 2);

    Enumeration h = headers.keys();
    while(h.hasMoreElements())
    {
      String header = (String)h.nextElement();
      String tempVal = (String)headers.get(header);

      if(header.equalsIgnoreCase(FROM_HEADER))
      {
        tempMsgs[aFetchID].setValue("FROM", parseAddress(tempVal));
      }
      else if(header.equalsIgnoreCase(DATE_HEADER))
      {
        Date dt;
        try
        {
          dt = new Date(StandardDateParser.parse(tempVal));
        }
        catch(Exception ex)
        {
          FactoryLogger.getLogger().write(3,"ENG_ADP", "cannot parse date, using current");
          dt = new Date();
        }

        tempMsgs[aFetchID].setValue("DATE", dt.getTime());
      }
      else if(header.equalsIgnoreCase(CONTENT_DURATION_HEADER))
      {
        try
        {
          int duration = Integer.parseInt(tempVal);
          tempMsgs[aFetchID].setValue("DURATION", duration);
        }
        catch(NumberFormatException ex)
        {
          FactoryLogger.getLogger().write(3,"ENG_ADP", ex);
        }
      }
      else if(header.equalsIgnoreCase(MSG_ID_HEADER))
      {
        if(!syncByUIDPatch)
            tempMsgs[aFetchID].setRefId(tempVal);
        else
            tempMsgs[aFetchID].setRefId("");
      }
      else if(header.equalsIgnoreCase(QUASY_UID_HEADER))
      {
        tempMsgs[aFetchID].setValue("UID", tempVal);
      }
      else if(header.equalsIgnoreCase(QUASY_FLAGS_HEADER))
      {
        int flg = 0;
        if(tempVal.indexOf(FLAG_SEEN) >= 0)
          flg |= 1 | 0x100;

        if(tempVal.indexOf(FLAG_DELETED) >= 0)
        {
          flg |= 0x200;
          toUndelete.addElement(tempMsgs[aFetchID]);
        }
        tempMsgs[aFetchID].setFlags(flg);
      }
      else if(header.equalsIgnoreCase(CONTENT_TYPE_HEADER))
      {
        if(tempVal.toUpperCase().indexOf(MULTIPART) >= 0)
            tempMsgs[aFetchID].setValue("MULTIPART", 1);
      }
    }
    // An empty ref id falls back to the UID: no Message-Id and UID "42" give ref id "42".
    if(tempMsgs[aFetchID].getRefId() == null ||
       tempMsgs[aFetchID].getRefId().length() == 0)
        tempMsgs[aFetchID].setRefId(tempMsgs[aFetchID].getValue("UID", ""));
  }

  /**
   * Copies a non-empty server UID that differs from the local one and returns 1, or returns 0; an
   * empty remote UID never clears the local one.
   */
  protected int updateLocal(VVMEntry local, VVMEntry remote)
  {
    int res = 0;

    String localUID = local.getValue("UID", "");
    String remoteUID = remote.getValue("UID", "");

    if(remoteUID.length() > 0 && !remoteUID.equals(localUID))
    {
      FactoryLogger.getLogger().write(3,"ENG_ADP", "UID change from " + localUID + " to " + remoteUID + " refid " + remote.getRefId());
      local.setValue("UID", remoteUID);
      res = 1;
    }
    return res;
  }

  /**
   * Returns "" when the entry has no UID, so a command built from it carries an empty UID set;
   * this is only logged.
   */
  protected String getUID(VVMEntry M)
  {
    String res = M.getValue("UID", "");
    if(res.length() == 0)
    {
      FactoryLogger.getLogger().write(2,"ENG_ADP", "WARNING: no UID\n");
    }
    return res;
  }

  protected void updateUploadRef(VVMEntry entry, String resp)
  {
  }

  /**
   * handleSelect joins these names with spaces into the HEADER.FIELDS list of the header fetch.
   */
  protected Vector addFetchHeaders(Vector v)
  {
    v.addElement(MSG_ID_HEADER);
    v.addElement(FROM_HEADER);
    v.addElement(DATE_HEADER);
    v.addElement(MSG_CONTEXT_HEADER);
    v.addElement(CONTENT_DURATION_HEADER);
    v.addElement(CONTENT_TYPE_HEADER);
    return v;
  }

  /**
   * DIGEST-MD5 is used only when the server lists it and PROTO_FORCE_AUTH_LOGIN is 0; QUOTA
   * support decides whether the quota query follows login, which starts right away.
   */
  protected void processCapabilities(String strCapa)
  {
    if(strCapa.indexOf(CAPA_MD5_AUTH) >= 0 && VVMSettings.get(PROTO_FORCE_AUTH_LOGIN, 0, protocol) == 0)
      supportsMD5 = true;
    else
      supportsMD5 = false;

    if(strCapa.indexOf(CAPA_QUOTA) >= 0)
      supportsQuota = true;
    else
      supportsQuota = false;

    login();
  }

  /**
   * Returns the subsection at curAttachment for a multipart tree, the root for a single part, or
   * null before any structure is parsed; fetchNextAttachment checks the index range before the
   * per-part steps call this.
   */
  protected MessageSection getCurrentMsgSection()
  {
    if(msgStructure != null)
    {
      if(msgStructure.subsections != null && msgStructure.subsections.length > 0)
          return msgStructure.subsections[curAttachment];
      else
          return msgStructure;
    }
    else
        return null;
  }

  /**
   * When the first pending change has type 5 (the single-part download from fetchPart),
   * adapterOnDownloadPart reports it and msgStructure is kept. Otherwise the main part's stream,
   * or null if no part is main, goes to adapterOnDownload and the tree is dropped.
   */
  protected void finishAttachments()
  {
    if(pendingChanges.size() > 0)
    {
      RemoteChange change = (RemoteChange)pendingChanges.elementAt(0);
      if(change.changeType == 5)
      {
        adapterOnDownloadPart();
        return;
      }
    }

    OutputStream data = null;
    if(msgStructure != null)
    {
      if(msgStructure.subsections != null && msgStructure.subsections.length > 0)
      {
        for(int i = 0; i < msgStructure.subsections.length; i++)
        {
          if(msgStructure.subsections[i].main)
          {
            data = msgStructure.subsections[i].downData;
            break;
          }
        }
      }
      else
      {
        data = msgStructure.downData;
      }
      msgStructure = null;
    }

    adapterOnDownload(data);
  }

  /**
   * Selects the storage folder; handleSelect then fetches all headers because nextStatus is
   * FETCH_HEADER.
   */
  protected void handleMetadata()
  {
    nextStatus = IMAPState.FETCH_HEADER;
    select(getFolderName(getStorageName()));
  }  
  
  protected String appendDomain(String to)
  {
    String ret = to;
    if(ret.indexOf('@') == -1)
    {
      int i = strUser.indexOf('@');
      if(i >= 0)
      {
        String domain = strUser.substring(i);
        ret += domain;
      }
    }
    return ret;
  }

  /**
   * Reports no missing part in this class.
   */
  protected boolean partMissing(VVMEntry local, VVMEntry remote)
  {
    return false;
  }

  /**
   * Downloads one part by address: the one-section tree has a non-base64, non-main subsection, so
   * its bytes go raw into a new ByteArrayOutputStream. The address comes from
   * FIELD_MISSING_PART_FLAG, which parseHeaders sets.
   */
  protected void fetchPart(VVMEntry local, VVMEntry remote)
  {
    imapState = IMAPState.FETCH_ATTACHMENT;
    curEntry = local;
    String address = remote.getValue("FIELD_MISSING_PART_FLAG", "");

    fillMissingPartMsgStructure();
    msgStructure.subsections[0].address = address;

    curAttachment = 0;
    fetchNextAttachment();
  }

  protected void fillMissingPartMsgStructure()
  {
    msgStructure = new MessageSection();
    msgStructure.subsections = new MessageSection[1];
    msgStructure.subsections[0] = new MessageSection();
    msgStructure.subsections[0].main = false;
    msgStructure.subsections[0].base64 = false;
    msgStructure.subsections[0].useful = true;
    msgStructure.subsections[0].downData = new ByteArrayOutputStream();
  }

  /**
   * Counts the retry and logs out first; the LOGOUT reply or socket error in RESEND_SMS then
   * disconnects and sends the configuration SMS. Without a socket the SMS is sent at once.
   */
  protected void resendSMS()
  {
    imapState = IMAPState.RESEND_SMS;
    smsRetryCount++;
    if(socketEngine != null)
      socketEngine.send(LOGOUT_COMMAND.getBytes());
    else
      sendConfigSMS();
  }

  /**
   * Logs out first; the reply or socket error in RECONNECT then disconnects and connects again.
   * Without a socket it connects at once.
   */
  protected void reconnect()
  {
    imapState = IMAPState.RECONNECT;
    if(socketEngine != null)
      socketEngine.send(LOGOUT_COMMAND.getBytes());
    else
    {
      resetConnectTimer();
      connect();
    }
  }

  /**
   * With DIGEST-MD5 the exchange goes through MD5_AUTH and MD5_AUTH_2 and ends in LOGIN; otherwise
   * a plain LOGIN with the user and password is sent.
   */
  protected void login()
  {
    if(supportsMD5)
    {
      md5 = new MD5Auth(strUser, strPwd, strHost, 0);
      imapState = IMAPState.MD5_AUTH;
      socketEngine.send(MD5_AUTH_COMMAND.getBytes());
    }
    else
    {
      imapState = IMAPState.LOGIN;
      String temp = CommonUtils.format(LOGIN_COMMAND, new String[]
      {
        strUser, strPwd
      });
      socketEngine.send(temp.getBytes());
    }
  }

  private void sendCapabilities()
  {
    imapState = IMAPState.CAPABILITIES;
    socketEngine.send(CAPA_COMMAND.getBytes());
  }

  /**
   * Parses "STORAGE used limit" and stores used*100/limit as an integer percentage under the
   * storage name; "(STORAGE 512 2048 MESSAGE 3 100)" stores 25. The limit ends at the next space,
   * or at ')' when that comes first. Bad numbers, a zero limit or bounds errors throw and are only
   * logged.
   */
  private void readQuota(String aQuota)
  {
    try
    {
      int start = aQuota.indexOf(STORAGE);
      if(start > 0)
      {
        String q = aQuota.substring(start + STORAGE.length());
        q = q.trim();
        int nxt = q.indexOf(' ');
        if(nxt > 0)
        {
          long used = Long.parseLong(q.substring(0, nxt));
          nxt++;
          start = nxt;
          int comma = q.indexOf(' ', nxt);
          int idx = q.indexOf(')', nxt);
          if(idx < comma)
              comma = idx;
          long limit = Long.parseLong(q.substring(start, comma));

          long quotaPerc = 100 * used / limit;
          storageQuotas.put(getStorageName(), new Integer((int)quotaPerc));
        }
      }
    }
    catch(Exception e)
    {
      FactoryLogger.getLogger().write(3,"ENG_ADP", "exception reading quota (not fatal)");
      FactoryLogger.getLogger().write(3,"ENG_ADP", e);
    }
  }

  /**
   * Tells nestedParenStringLexer whether the '"' at pos opens or closes a quoted string. Any other
   * character gives false. At startPos a quote always counts. Elsewhere a quote after one
   * backslash is escaped and gives false. A quote after two backslashes still counts, because the
   * backslash before it is itself escaped.
   */
  private static boolean isQuoteChar(String rawText, int pos, int startPos)
  {
    boolean extractString = true;

    if (pos == startPos)
    {
      if (rawText.charAt(pos) != '"')
      {
        extractString = false;
      }
    }
    else
    {
      if (rawText.charAt(pos) == '"')
      {
        // This one should be a quoting prefix.
        // We need to check that a previous character was not also a quote char
        // (since that prev one acts as a prefix instead, because it is prepended by backslash).
        if ((rawText.charAt(pos - 1) == '\\') &&
          (pos - 2 >= startPos) &&
          (rawText.charAt(pos - 2) != '\\'))
        {
          extractString = false;
        }
      }
      else
      {
        extractString = false;
      }
    }
    return extractString;
  }

  /**
   * Splits a parenthesised IMAP list into a Vector of Strings and nested Vectors. "(UID 7 BODY
   * ("AUDIO" "WAV" NIL))" gives [UID, 7, BODY, [AUDIO, WAV, NIL]]. It returns null unless the text
   * starts with '(' and ends with ')', and when a sublist cannot be parsed.
   */
  private static Vector nestedParenStringLexer(String rawText)
  {
    Vector parsedText = new Vector();
    String tmpText;

    if (rawText.charAt(0) != '(' || rawText.charAt(rawText.length() - 1) != ')')
    {
      return null;
    }

    char pChar, qChar;
    boolean inQuote = false;
    int maxLen = rawText.length();

    int prevChar, prevQuote;
    boolean inSubElem;

    // The index to start parsing    
    prevChar = 1;

    for (int q = prevChar; q < maxLen; q++)
    {
      qChar = rawText.charAt(q);

      if (qChar == '\"' && isQuoteChar(rawText, q, prevChar))
      {
        if (!inQuote)
        {
          inQuote = true;
          prevChar = q;
        }
        else
        {
          // The quoted text is stored without its quotes, and parsing resumes after the closing
          // quote.
          parsedText.addElement(rawText.substring(prevChar + 1, q));
          prevChar = q + 1;
          inQuote = false;
        }
      }
      else if (!inQuote && qChar == '{')
      {
        // Greedy matching
        prevQuote = rawText.indexOf('}', q);

        // A {n} literal counts n characters, read from after any CR or LF that follows the '}'.
        int len = Integer.parseInt(rawText.substring(q + 1, prevQuote));

        prevChar = prevQuote + 1;
        pChar = rawText.charAt(prevChar);

        // Handle case when data starts with CRLF
        while (pChar == '\r' || pChar == '\n')
        {
          prevChar++;
          pChar = rawText.charAt(prevChar);
        }

        // Leave a trailing NIL (or a piece of it) that falls inside the
        // literal length out of the extracted string.
        tmpText = rawText.substring(prevChar, prevChar + len);
        if (tmpText.endsWith(" NIL"))
        {
          // For example, with n of 10 and the last four characters " NIL", only the first 6
          // characters are kept.
          len -= 4;
        }
        else if (tmpText.endsWith(" NI"))
        {
          len -= 3;
        }
        else if (tmpText.endsWith(" N"))
        {
          len -= 2;
        }
        else if (tmpText.endsWith(" "))
        {
          len -= 1;
        }

        tmpText = rawText.substring(prevChar, prevChar + len);
        parsedText.addElement(tmpText);
        // q is moved to the character after the literal, which the loop increment then skips, and
        // prevChar starts past it.
        prevChar = prevChar + len;
        q = prevChar;
        prevChar++;
      }
      else if ((!inQuote && qChar == ' ') || (q == rawText.length() - 1))
      {
        // Emits the atom between prevChar and q; a run of spaces only advances prevChar. At the
        // final ')', that bracket is left out of the atom.
        if (q - prevChar > 0)
        {
          tmpText = rawText.substring(prevChar, q).trim();
          parsedText.addElement(tmpText);
          prevChar = q;
        }
        else
        {
          prevChar++;
        }
      }
      else if (qChar == '(' && !inQuote)
      {
        prevChar = q;
        // Counts parens opened inside this sublist, so only the ')' at level 0 closes it.
        int level = 0;

        inSubElem = false;

        // Find the matching closing parenthesis, skipping literals
        // and quoted strings.
        int sub = q + 1;
        while (sub < rawText.length())
        {
          if (!inSubElem && rawText.charAt(sub) == '{')
          {
            int prevQuote2 = rawText.indexOf('}', sub);

            // '{n}' followed by a space is not taken as a literal length
            if (prevQuote2 > sub + 1)
            {
              char nextCh = rawText.charAt(prevQuote2 + 1);
              if (nextCh != ' ')
              {
                // Skipping the literal's bytes keeps parens or quotes inside the data from being
                // counted.
                int len = Integer.parseInt(rawText.substring(sub + 1, prevQuote2));

                prevQuote2++;

                while (rawText.charAt(prevQuote2) == '\r' || rawText.charAt(prevQuote2) == '\n')
                {
                  prevQuote2++;
                }
                sub = prevQuote2 + len;
              }
            }
          }

          if (!inSubElem && isQuoteChar(rawText, sub, q + 1))
          {
            inSubElem = true;
          }
          else if (inSubElem && isQuoteChar(rawText, sub, q + 1))
          {
            inSubElem = false;
          }

          if (!inSubElem)
          {
            if (rawText.charAt(sub) == '(')
            {
              level++;
              sub++;
            }
            else if (rawText.charAt(sub) == ')')
            {
              if (level == 0)
              {
                q = sub;
                break;
              }
              else
              {
                level--;
                sub++;
              }
            }
            else
            {
              sub++;
            }
          }
          else
          {
            sub++;
          }
        }

        if (q != 1 && q >= prevChar)
        {
          // The text from the '(' to its matching ')' is lexed recursively and added as one
          // element.
          tmpText = rawText.substring(prevChar, q + 1);
          Vector tmpVec = nestedParenStringLexer(tmpText);

          parsedText.addElement(tmpVec);
          prevChar = q + 1;
        }
        else
        {
          return null;// Not really possible to parse                
        }
      }
    }

    return parsedText;
  }

  // Lexes a FETCH response and builds the message section tree from its BODY/BODYSTRUCTURE part
  private MessageSection parseMessageSection(String rawText)
  {
    // Lexes from the first '(' to the last ')' and takes the Vector after the last BODY or
    // BODYSTRUCTURE label. Returns null when lexing fails or throws, or when no such label is
    // found.
    MessageSection ms = null;
    Vector parsedText = null;

    try
    {
      String bs = rawText.substring(rawText.indexOf('(') , rawText.lastIndexOf(')') + 1 );            

      parsedText = nestedParenStringLexer(bs);

      if (parsedText == null)
      {
        return ms;
      }
    }
    catch (Exception exp)
    {
      FactoryLogger.getLogger().write(2,"ENG_ADP", "parseMimeLevels: Caught exception when parsing input");
      FactoryLogger.getLogger().write(2,"ENG_ADP", exp);            
      return ms;
    }

    // Get the Vector with the info about the MIME structure
    Vector parsedStruct = null;
    int size = parsedText.size();
    for (int i = 0; i < size; i++)
    {
      if (parsedText.elementAt(i) instanceof String)
      {
        String label = ((String)parsedText.elementAt(i));

        // The structure follows the BODY or BODYSTRUCTURE label
        if ((label.equalsIgnoreCase(IMAPAdapter.BODYSTRUCTURE) || label.equalsIgnoreCase(IMAPAdapter.BODY)) && i < size - 1)
        {
          if (parsedText.elementAt(i + 1) instanceof Vector)
          {
            parsedStruct = (Vector)parsedText.elementAt(i + 1);
          }
        }
      }
    }

    if (parsedStruct == null)
    {
      FactoryLogger.getLogger().write(3,"ENG_ADP", "parseMimeLevels: Sanity check failed");
      return ms;
    }
    else
    {
      ms = parseMessageStructureHelper(null, 1, parsedStruct);

      fixMessageStructure(ms);
    }
    return ms;
  }

  /**
   * Parses the body structure into msgStructure and picks the main part.
   *
   * @return true if the structure was parsed
   */
  private boolean parseMimeLevels(String rawText)
  {
    boolean parsed = false;

    msgStructure = parseMessageSection(rawText);

    int main;

    if(msgStructure == null)
    {
      FactoryLogger.getLogger().write(2,"ENG_ADP", "WARNING: parseMimeLevels: msgStructure == null");
    }
    else
    {
      if(msgStructure.subsections == null || msgStructure.subsections.length == 0)
      {
        // A single-part message is its own main part and is written straight to mainPart.
        curEntry.setValue("MIME_TYPE", msgStructure.getContentType());
        msgStructure.downData = mainPart;
        msgStructure.main = true;
      }
      else
      {
        main = findMainPart();
        if(main < 0)
        {
          // resolve the mime types from the attachment file names and retry
          for(int i = 0; i < msgStructure.subsections.length; i++)
          {
            if(msgStructure.subsections[i].attachmentName != null)
            {
              String mime = CommonUtils.mimeTypeResolve(msgStructure.subsections[i].attachmentName);
              if(mime != null)
              {
                FactoryLogger.getLogger().write(3,"ENG_ADP", "replacing mime " + msgStructure.subsections[i].type +
                          '/' + msgStructure.subsections[i].subtype + " -> " + mime);
                String t[] = CommonUtils.split(mime, '/');
                if(t.length > 0)
                    msgStructure.subsections[i].type = t[0];
                if(t.length > 1)
                    msgStructure.subsections[i].subtype = t[1];
              }
            }
          }
          main = findMainPart();
          if(main < 0)
          {
            FactoryLogger.getLogger().write(3,"ENG_ADP", "last fall back: finding main part by transfer-encoding");
            // As a last resort, the first base64 part with no content id is taken as main.
            for(int i=0; i < msgStructure.subsections.length; i++)
                if(msgStructure.subsections[i].base64 && msgStructure.subsections[i].contentId == null)
                {
                  msgStructure.subsections[i].main = true;
                  main = i;
                  break;
                }
          }
        } 

        if(main >= 0)
        {
          // The main part streams into the caller's mainPart instead of a buffer of its own.
          msgStructure.subsections[main].main = true;
          curEntry.setValue("MIME_TYPE", msgStructure.subsections[main].getContentType());
          msgStructure.subsections[main].downData = mainPart;

          fixMessageByAtachmentHeader(curEntry, msgStructure.subsections[main]);
          FactoryLogger.getLogger().write(3,"ENG_ADP", "main part found " + msgStructure.subsections[main].address);
        }
        else
        {
          FactoryLogger.getLogger().write(3,"ENG_ADP", "main part not found");
        }
      }

      selectAttachments(msgStructure);
      parsed = true;
    }

    return parsed;
  }

  /**
   * Does nothing in this class; it gets the chosen main section after it is attached to mainPart.
   */
  protected void fixMessageByAtachmentHeader(VVMEntry curEntry, MessageSection partSection)
  {
  }

  /**
   * Handles one header line of a fetched part: Content-Duration sets DURATION when it parses as an
   * int, a bad number is logged, and other headers are ignored here.
   */
  protected void attachmentHeaderToEntry(String header, String tempVal)
  {
    if(header.equalsIgnoreCase(CONTENT_DURATION_HEADER))
    {
      try
      {
        int duration = Integer.parseInt(tempVal);
        curEntry.setValue("DURATION", duration);
      }
      catch(NumberFormatException ex)
      {
        FactoryLogger.getLogger().write(3,"ENG_ADP", ex);
      }
    }
  }

  /**
   * A single-part tree is downloaded whole; in a multipart tree only subsections marked main are
   * downloaded, and nested levels are not visited.
   */
  protected void selectAttachments(MessageSection m)
  {
    if(m.subsections == null || m.subsections.length == 0)
    {
      m.useful = true;
    }
    else
    {
      for(int i=0; i < m.subsections.length; i++)
          if(m.subsections[i].main)
              m.subsections[i].useful = true;
          else
              m.subsections[i].useful = false;
    }
  }

  /**
   * Drops the first address component on every node, so "1.2" becomes "2" and "1.2.1" becomes
   * "2.1", which is the section number that FETCH BODY[...] takes; a root address of "1" has no
   * dot and stays "1".
   */
  private static void fixMessageStructure(MessageSection msgStructure)
  {
    if(msgStructure != null)
    {
      // Strip the unused level, to get the address of the parts

      int p = msgStructure.address.indexOf('.');
      if(p != -1 && p + 1 < msgStructure.address.length())
          msgStructure.address = msgStructure.address.substring(p + 1);

      if(msgStructure.subsections != null && msgStructure.subsections.length > 0)
      {
        for(int i = 0; i < msgStructure.subsections.length; i++)
            fixMessageStructure(msgStructure.subsections[i]);
      }
    }
  }

  /**
   * Recursive method parsing the tree
   */
  private static MessageSection parseMessageStructureHelper(String parentAddress, int addIndex, Vector parsedStruct)
  {
    MessageSection section = null;

    String address;
    if(parentAddress == null)
      address = Integer.toString(addIndex);
    else
      address = parentAddress + '.' + Integer.toString(addIndex);

    if(parsedStruct.elementAt(0) instanceof String)
    {
      section = parseMessageStructureSection(parsedStruct);
      section.address = address;
    }
    else if(parsedStruct.elementAt(0) instanceof Vector)
    {
      Vector subSectionsVector = new Vector();

      int size = parsedStruct.size();
      for(int i = 0; i < size; i++)
      {
        if(parsedStruct.elementAt(i) instanceof Vector)
        {
          subSectionsVector.addElement(parseMessageStructureHelper(address, i + 1, (Vector)parsedStruct.elementAt(i)));
        }
        else if(parsedStruct.elementAt(i) instanceof String) // Can be used for MULTIPART/ALTERNATIVE or MULTIPART/MIXED
        {
          section = new MessageSection();
          section.type = MULTIPART;
          section.subtype = ((String)parsedStruct.elementAt(i)).toLowerCase();

          section.subsections = new MessageSection[subSectionsVector.size()];
          subSectionsVector.copyInto(section.subsections);

          section.address = address;
          break;
        }
      }
    }
    return section;
  }

  /**
   * Builds a single (non multipart) section from its body structure fields.
   */
  private static MessageSection parseMessageStructureSection(Vector sectionList)
  {
    MessageSection sec = new MessageSection();

    if(sectionList.elementAt(0) instanceof String)
    {
      sec.type = ((String)sectionList.elementAt(0)).toLowerCase();
      if(sec.type.equalsIgnoreCase(IMAPAdapter.NIL))
        sec.type = null;
    }

    if(sectionList.elementAt(1) instanceof String)
    {
      sec.subtype = ((String)sectionList.elementAt(1)).toLowerCase();
      if(sec.subtype.equalsIgnoreCase(IMAPAdapter.NIL))
        sec.subtype = null;
    }

    if(sectionList.elementAt(2) instanceof Vector)
    {
      Vector tmpVec = (Vector)sectionList.elementAt(2);
      int size = tmpVec.size();
      for(int i = 0; i < size - 1; i += 2)
      {
        if(tmpVec.elementAt(i) instanceof String && tmpVec.elementAt(i + 1) instanceof String)
        {
          String key = (String)tmpVec.elementAt(i);
          String value = (String)tmpVec.elementAt(i + 1);

          sec.headers.put(key, value);
        }
      }
    }

    if(sectionList.elementAt(4) instanceof String)
    {
      String encoding = (String)sectionList.elementAt(4);
      if(encoding != null && encoding.equalsIgnoreCase(BASE64))
          sec.base64 = true;
    }
    
    if(sectionList.elementAt(5) instanceof String)
    {
      String encoding = (String)sectionList.elementAt(5);
      if(encoding != null && encoding.equalsIgnoreCase(BASE64))
          sec.base64 = true;
    }

    if(sectionList.elementAt(3) instanceof String)
    {
      sec.contentId = ((String)sectionList.elementAt(3)).toLowerCase();
      if(sec.contentId.equalsIgnoreCase(NIL))
          sec.contentId = null;
    }

    if(sectionList.size() > 8 && sectionList.elementAt(8) instanceof Vector)
    {
      Vector extension = (Vector)sectionList.elementAt(8);
      if(extension.size() > 1 && extension.elementAt(0) instanceof String && extension.elementAt(1) instanceof Vector)
      {
        String disposition = (String)extension.elementAt(0);
        Vector dispParams = (Vector)extension.elementAt(1);
        // The file name is kept only for an "attachment" disposition whose first parameter is
        // named filename.
        if(disposition.equalsIgnoreCase(IMAPAdapter.ATTACHMENT) && dispParams.size() > 1 &&
           dispParams.elementAt(0) instanceof String && dispParams.elementAt(1) instanceof String)
        {
          String name = (String)dispParams.elementAt(0);
          String value = (String)dispParams.elementAt(1);
          if(name.equalsIgnoreCase(IMAPAdapter.FILENAME))
              sec.attachmentName = value;
        }
      }
    }
    return sec;
  }

  /**
   * With storage and a virtual trash, EXPUNGE is sent and its reply ends the session. Otherwise
   * every entry left in toUndelete is passed to storage.applyDirtyFlag and the session ends with
   * 0. Without a current action nothing happens.
   */
  private void expunge()
  {
    if(curAction != null)
    {
      if(curAction.storage != null && trashIsVirtual())
      {
        imapState = IMAPState.EXPUNGE;
        socketEngine.send(IMAPAdapter.EXPUNGE_COMMAND.getBytes());
      }
      else
      {
        if(curAction.storage != null)
        {
          int usz = toUndelete.size();
          for(int j = 0; j < usz; j++)
          {
            VVMEntry und = (VVMEntry)toUndelete.elementAt(j);
            curAction.storage.applyDirtyFlag(und);
          }
        }
        endSession(0);
      }
    }
  }

  /**
   * Resets the delete bookkeeping, since toDelete, toUndelete and deleteProcessed describe one
   * SELECT of one folder; handleSelect reads the reply.
   */
  private void select(String aStorage)
  {
    imapState = IMAPState.SELECT;

    toDelete = new Vector();
    toUndelete = new Vector();
    deleteProcessed = false;

    String temp = CommonUtils.format(SELECT_COMMAND, new String[]
    {
      aStorage
    });
    socketEngine.send(temp.getBytes());
  }

  private void askQuota(String aFolder)
  {
    imapState = IMAPState.QUOTA;

    String temp = CommonUtils.format(QUOTA_COMMAND, new String[]
    {
      aFolder
    });
    socketEngine.send(temp.getBytes());
  }

  /**
   * Once the structure is parsed, parts are fetched from the first; if parsing fails,
   * adapterOnDownload gets null.
   */
  private void parseBodypart(String aTree)
  {
    if(parseMimeLevels(aTree))
    {
      curAttachment = 0;
      fetchNextAttachment();
    }
    else
        adapterOnDownload(null);
  }

  /**
   * Goes through subsections from curAttachment, skipping those not marked useful, and for each
   * useful one fetches its MIME header and then its body. Past the last subsection, or past 0 for
   * a single part, downloading is finished.
   */
  private void fetchNextAttachment()
  {
    if(((msgStructure.subsections != null && msgStructure.subsections.length > 0 && curAttachment >= msgStructure.subsections.length) ||
       ((msgStructure.subsections == null || msgStructure.subsections.length == 0) && curAttachment > 0))  )
    {
      imapState = IMAPState.FINISH_ATTACHMENT;
      // No command is sent; parseResponse is called directly to reach finishAttachments.
      parseResponse(null, 0, 0);
    }
    else
    {
      if(getCurrentMsgSection().useful)
      {
        imapState = IMAPState.FETCH_ATTACHMENT_HEADER;
        String temp = CommonUtils.format(FETCH_SECTION_HEADER, new String[]
        {
          getUID(curEntry), getCurrentMsgSection().address
        });
        socketEngine.send(temp.getBytes());
      }
      else
      {
        curAttachment++;
        fetchNextAttachment();
      }
    }
  }

  private void fetchAttachmentBody()
  {
    imapState = IMAPState.FETCH_ATTACHMENT;
    // Non-main parts get a new in-memory buffer; the main part already writes to the caller's
    // mainPart.
    if(!getCurrentMsgSection().main)
      getCurrentMsgSection().downData = new ByteArrayOutputStream();

    String temp = CommonUtils.format(FETCH_SECTION_BODY, new String[]{getUID(curEntry), getCurrentMsgSection().address});
    socketEngine.send(temp.getBytes());
  }

  /**
   * Takes the text up to the paren that balances the first '(', splits it into lines, and passes
   * each "Name: value" line to attachmentHeaderToEntry. The body fetch follows whether or not any
   * header was found.
   */
  private void parseAttachmentHeader(byte[] response, int off, int len)
  {
    int next = off, unmatch = -1;
    String resp = null;

    for(int i = next; i < len; i++)
    {
      if(response[i] == '(')
      {
        if(unmatch == -1)
            unmatch = 0;
        unmatch++;
      }
      
      if(response[i] == ')')
          unmatch--;
      
      if(unmatch == 0)
      {
        i++;
        resp = new String(response, next, i - next);
        next = i + "\r\n".length();
        break;
      }
    }

    if(unmatch != -1)
    {
      String[] fields = CommonUtils.split(CommonUtils.replace(resp, "\r\n", '\n'), '\n');
      for(int idx = 0; fields != null && idx < fields.length; idx++)
      {
        String line = fields[idx];

        int pos = line.indexOf(':');
        if(pos > 0)
        {
          String header = line.substring(0, pos);
          String tempVal = line.substring(pos + 1).trim();

          attachmentHeaderToEntry(header, tempVal);
        }
      }
    }

    fetchAttachmentBody();
  }

  /**
   * Reads the FETCH reply one parenthesised response at a time, each from next to the paren that
   * balances its first '('. The first and last lines of a response carry the sequence number,
   * FLAGS and UID; the lines between are "Name: value" fields. When no '(' remains, tempMsgs goes
   * to adapterOnFetchHeaders.
   */
  private void parseHeaders(byte[] response, int off, int len)
  {
    int next = off;
    while(true)
    {
      int unmatch = -1;
      String resp = null;
      for(int i = next; i < len; i++)
      {
        if(response[i] == '(')
        {
          if(unmatch == -1)
              unmatch = 0;
          unmatch++;
        }

        if(response[i] == ')')
            unmatch--;
        
        if(unmatch == 0)
        {
          i++;
          resp = new String(response, next, i - next);
          // Skips the CRLF after the closing paren so the next response starts at its '*'.
          next = i + "\r\n".length();
          break;
        }
      }
      if(unmatch == -1)
      {
        adapterOnFetchHeaders(tempMsgs);
        return;
      }

      String data = CommonUtils.replace(resp, "\r\n", '\n');
      String[] fields = CommonUtils.split(data, '\n');

      int aFetchID = -1;
      Hashtable headers = new Hashtable();
      int ofs = 0;
      for(int idx = 0; fields != null && idx < fields.length; idx++)
      {
        String line = fields[idx];
        String upperLine = line.toUpperCase();

        if((idx == ofs) || (idx == (fields.length - 1)))
        {
          if(line.length() > 0 && line.charAt(0) == '*')
          {
            int pos = upperLine.indexOf(IMAPAdapter.FETCH);
            if(pos > 0)
            {
              int p1, p2;
              p1 = line.indexOf(' ');
              p2 = line.indexOf(' ', p1 + 1);

              try
              {
                // The sequence number is the token between the first two spaces: "* 3 FETCH ("
                // gives 3, stored at index 2.
                aFetchID = Integer.parseInt(line.substring(p1+1, p2));
              }
              catch(Exception e)
              {
                FactoryLogger.getLogger().write(3,"ENG_ADP", e);
                break;
              }
              aFetchID--;

              if(aFetchID >= tempMsgs.length)
              {
                // If the server returns more messages than the EXISTS count, the array grows to
                // index plus half, or plus 2 when half is 0: index 1 grows to 3, index 10 to 15.
                VVMEntry hack[] = new VVMEntry[aFetchID + (aFetchID / 2 > 0 ? aFetchID / 2 : 2)];
                System.arraycopy(tempMsgs, 0, hack, 0, tempMsgs.length);
                tempMsgs = hack;
              }
            }
            else
                ofs++; // untagged response other than FETCH
          }
          if(upperLine.indexOf(HEADER_FLAGS) > -1)
            parseFlags(line, headers);

          if(upperLine.indexOf(HEADER_UID) > -1)
            parseUID(line, headers);
          continue;
        }

        int pos = line.indexOf(':');
        if(pos > 0)
        {
          String header = line.substring(0, pos);
          String tempVal = line.substring(pos + 1).trim();

          headers.put(header, tempVal);
        }
      }

      // store the parsed headers as an entry
      if(aFetchID >= 0)
      {
        headerToEntryList(headers, aFetchID);

        // The extended fetch also returns BODYSTRUCTURE; the address of the first subsection that
        // selectAttachments marks useful but not main is stored as FIELD_MISSING_PART_FLAG for
        // fetchPart.
        if(supportsV2T())
        {
          MessageSection m = parseMessageSection(resp);

          if(m != null)
          {
            selectAttachments(m);

            for(int i=0; m.subsections != null && i < m.subsections.length; i++)
                if(!m.subsections[i].main && m.subsections[i].useful)
                {
                  tempMsgs[aFetchID].setValue("FIELD_MISSING_PART_FLAG", m.subsections[i].address);
                  break;
                }
          }
        }
      }
    }
  }

  /**
   * Stores the text inside the parens after FLAGS, so "FLAGS (\Seen \Deleted)" gives "\Seen
   * \Deleted". An empty string is stored when no list is found, which makes headerToEntryList set
   * flags to 0.
   */
  private void parseFlags(String aLine, Hashtable headers)
  {
    String tempStr = "";
    int p1, p2;

    p1 = aLine.toUpperCase().indexOf(HEADER_FLAGS);
    if(p1 >= 0)
    {
      p1++;
      p1 = aLine.indexOf('(', p1);
      if(p1 > 0)
      {
        p2 = aLine.indexOf(')', p1);
        if(p2 > 0)
            tempStr = aLine.substring(p1 + 1, p2).trim();
      }
    }
    headers.put(IMAPAdapter.QUASY_FLAGS_HEADER, tempStr);
  }

  /**
   * Takes the token after "UID " up to the next space or ')', whichever comes first, so "UID 42)"
   * gives "42". The search is case sensitive, and a malformed line ends the session with -2.
   */
  private void parseUID(String aLine, Hashtable headers)
  {
    try
    {
      int p1, p2, p3, p4;
      p1 = aLine.indexOf(HEADER_UID);

      if(p1 != -1)
      {
        p1 = aLine.indexOf(' ', p1);
        p2 = aLine.indexOf(')', p1 + 1);
        p3 = aLine.indexOf(' ', p1 + 1);
        p4 = 0;

        if(p2 < p3 && p2 != -1)
            p4 = p2;
        if(p3 < p2 && p3 != -1)
            p4 = p3;
        if(p2 == -1)
            p4 = p3;
        if(p3 == -1)
            p4 = p2;

        headers.put(IMAPAdapter.QUASY_UID_HEADER, aLine.substring(p1 + 1, p4));
      }
    }
    catch(Exception ex)
    {
      FactoryLogger.getLogger().write(2,"ENG_ADP", ex);
      FactoryLogger.getLogger().write(2,"ENG_ADP", "Error fetching UID");
      endSession(-2);
    }
  }

  /**
   * Finds the first '}' from off and the '{' before it, and stores the number between as the
   * part's attachmentLength (0 if it does not parse). It returns the index after '}' and its CRLF,
   * so '}' at 28 returns 31. Without a '}' it returns 0 and leaves the length unchanged.
   */
  private int setAttachmentLength(byte[] data, int off, int len)
  {
    int start = 0, end = 0;

    for(int i = off; i < len; i++)
    {
      if(data[i] == '{')
          start = i + 1;

      if(data[i] == '}')
      {
        end = i;
        break;
      }
    }
    
    if(end > 0)
    {
      String tmp = new String(data, start, end - start);
      
      getCurrentMsgSection().attachmentLength = 0;
      try
      {
        getCurrentMsgSection().attachmentLength = Integer.parseInt(tmp);
      }
      catch(Exception ex)
      {
        FactoryLogger.getLogger().write(3,"ENG_ADP", ex);
      }

      end++;
      end += "\r\n".length();
    }
    return end;
  }

  /**
   * Takes in literal bytes for the current part. The first call reads {n}, resets the count and
   * decoder, and switches to CONTINUE_ATTACHMENT. When attachmentRead reaches attachmentLength,
   * the bytes after the literal are posted back in ATTACHMENT_REMINDER state.
   */
  private void readAttachment(byte[] data, int off, int len)
  {
    if(len > 0)
        resetActionTimer();
    int start = 0;
    if(imapState == IMAPState.FETCH_ATTACHMENT)
    {
      start = setAttachmentLength(data, off, len);
      getCurrentMsgSection().attachmentRead = 0;

      imapState = IMAPState.CONTINUE_ATTACHMENT;
      encoder.reset();
    }    

    int toRead = 0;
    try
    {
      toRead = len - start;
      // Never reads past the literal: with a length of 10, 6 bytes read and 8 in this chunk, only
      // 4 are taken.
      if(getCurrentMsgSection().attachmentLength < getCurrentMsgSection().attachmentRead + toRead)
          toRead = getCurrentMsgSection().attachmentLength - getCurrentMsgSection().attachmentRead;

      if(getCurrentMsgSection().base64)
      {
        for(int i = start + off; i < start + off + toRead; i++)
        {
          // In base64 data a ')' ends the literal early; the length is cut to what has been read,
          // so the part still counts as complete.
          if(data[i] == ')')
          {
            toRead = i - (start + off);
            getCurrentMsgSection().attachmentLength = getCurrentMsgSection().attachmentRead + toRead;
            FactoryLogger.getLogger().write(3,"ENG_ADP", "length fix, new length " + getCurrentMsgSection().attachmentLength);
            break;
          }
        }
        FactoryLogger.getLogger().write(3,"ENG_ADP", "readAttachment before decode " + len);
        encoder.decode(data, start + off, toRead, getCurrentMsgSection().downData);
        FactoryLogger.getLogger().write(3,"ENG_ADP", "readAttachment after decode " + toRead);
      }
      else
          getCurrentMsgSection().downData.write(data, start + off, toRead);
      getCurrentMsgSection().attachmentRead += toRead;
    }
    catch(Exception e)
    {
      FactoryLogger.getLogger().write(2,"ENG_ADP", "decoder failed");
      FactoryLogger.getLogger().write(2,"ENG_ADP", e);
      endSession(-2);
      return;
    }

    // prepare next message
    int left = len - start - toRead;

    FactoryLogger.getLogger().write(3,"ENG_ADP", "read attachment: left " + left + " read " + getCurrentMsgSection().attachmentRead + " length " + getCurrentMsgSection().attachmentLength);

    if(getCurrentMsgSection().attachmentRead >= getCurrentMsgSection().attachmentLength)
    {
      imapState = IMAPState.ATTACHMENT_REMINDER;
      byte[] leftData = new byte[left];
      System.arraycopy(data, start + off + toRead, leftData, 0, left);

      // The leftover bytes, usually the closing paren and the tagged OK, go back through
      // socketOnRecv so their status line is recognised in the new state.
      EventDispatcher.postMessage(this, new EventWrapper(IMAP_EVENT_RECV, leftData));
    }
  }

  /**
   * Searches back from EXISTS to the line's '*' and parses the count, so "* 5 EXISTS" gives 5; the
   * count stays 0 if EXISTS is absent. With FETCH_HEADER pending, tempMsgs is sized to the count
   * and headers 1 to n are fetched in one command, or an empty array is reported when n is 0.
   */
  private void handleSelect(String aTree)
  {
    int id = 0, p1, p2;

    p1 = aTree.indexOf(IMAPAdapter.SELECT_MSG_COUNT);
    if(p1 > 0)
    {
      // go back to the start of the untagged EXISTS line
      id = p1;
      while(true)
      {
        if(aTree.charAt(p1) == '*')
        {
          id = p1;
          break;
        }
        p1--;
        if(p1 < 0)
            break;
      }
      p1 = aTree.indexOf(' ', id);
      p2 = aTree.indexOf(' ', p1 + 1);

      id = Integer.parseInt(aTree.substring(p1 + 1, p2), 10);
    }
    if(nextStatus == IMAPState.FETCH_HEADER)
    {
      imapState = nextStatus;
      // prepare array to hold fetched headers
      tempMsgs = new VVMEntry[id];
      if(id > 0)
      {
        String headers = "";
        Vector v = new Vector();
        v = addFetchHeaders(v);
        int sz = v.size();
        for(int i = 0; i < sz; i++)
        {
          headers += v.elementAt(i);
          if(i + 1 < sz)
              headers += ' ';
        }
        String fetchcmd = supportsV2T() ? FETCH_ALL_HEADERS_EX_COMMAND : FETCH_ALL_HEADERS_COMMAND;
        String temp = CommonUtils.format(fetchcmd, new String[]{"1", Integer.toString(id), headers});
        socketEngine.send(temp.getBytes());
      }
      else if(id == 0)
          adapterOnFetchHeaders(tempMsgs);
    }
  }

  /**
   * True only for destination type 1 when the protocol's flags have the bit with value 2 set.
   */
  private boolean supportsV2T()
  {
    return(getDestinationType() == 1 &&
           (ProtocolManager.getInstance().getProtocolByType(protocol).getFlags() & 2) > 0);
  }

  /**
   * Expects the "+ " continuation that carries the server challenge; the text after its first two
   * characters goes to md5.parseChallenge and the answer is sent. It returns false when no '+' is
   * present.
   */
  private boolean processMD5(String strChallenge)
  {
    boolean ok;

    if(strChallenge.indexOf('+') == -1)
      ok = false;
    else
    {
      String data = strChallenge.substring(2);
      String reply = md5.parseChallenge(data) + "\r\n";

      imapState = IMAPState.MD5_AUTH_2;
      socketEngine.send(reply.getBytes());
      ok = true;
    }
    return ok;
  }

  /**
   * Checks the server's response to the digest. On success an empty line ends the exchange and the
   * state becomes LOGIN, so the final tagged OK is handled as after a plain LOGIN.
   */
  private boolean handleMD5Response(String strResp)
  {
    boolean ok;

    String data = strResp.substring(2);
    if(md5.checkMD5Response(data))
    {
      imapState = IMAPState.LOGIN;
      socketEngine.send("\r\n".getBytes());
      ok = true;
    }
    else
        ok = false;

    return ok;
  }

  /**
   * Date is the current time in RFC 822 form. An entry with no ref id gets a nonce from
   * generateNonce(16), which is saved to storage before it is used as Message-Id, so the ref id
   * that headerToEntryList later reads back matches the stored one.
   */
  private Hashtable makeStandardHeaderFields(Hashtable aHeaders, VVMEntry M, InputStream aData)
  {
    aHeaders.put(DATE_HEADER, StandardDateParser.getRFC822Date());

    if(M != null)
    {
      if(M.getRefId().length() == 0)
      {
        M.setRefId(CommonUtils.generateNonce(16));
        if(curAction.storage != null)
            curAction.storage.updateEntry(M);
      }

      aHeaders.put(MSG_ID_HEADER, M.getRefId());
    }
    return aHeaders;
  }

  /**
   * Content-Type comes from MIME_TYPE or, when that is empty, the platform's default audio type;
   * the part is also marked as base64 and as an attachment.
   */
  private Hashtable makeStandardAttachmentHeaderFields(Hashtable aHeaders, VVMEntry M)
  {
    String ct = M.getValue("MIME_TYPE", "");
    if(ct.length() > 0)
        aHeaders.put(CONTENT_TYPE_HEADER, ct);
    else
    {
      aHeaders.put(CONTENT_TYPE_HEADER, UtilsOS.getDefaultAudioMime());
    }
    aHeaders.put(CONTENT_TRANSFER_ENCODING_HEADER, BASE64);
    aHeaders.put(CONTENT_DISPOSITION_HEADER, ATTACHMENT);

    return aHeaders;
  }

  /**
   * Called on the '+' continuation: sends the first byte by itself and enters UPLOAD_2, so
   * socketOnSend streams the rest from its send callbacks.
   */
  private void uploadMessage()
  {
    imapState = IMAPState.UPLOAD_2;
    try
    {
      byte data[] = new byte[1];
      upData.read(data);
      socketEngine.send(data);
    }
    catch(Exception e)
    {
    }
  }

  /**
   * Builds the flags to add. \Seen is added when local bit 1 is set and differs from the server
   * copy, or there is no copy, or, under localSeenManagement, the same test holds for bit 0x100.
   * \Deleted is added when bit 0x200 is set and differs; that entry is also queued in toUndelete.
   * Local 0x201 against remote 0 sends "+FLAGS (\Seen \Deleted)". With nothing to add it goes
   * straight to updateFlagsMinus.
   */
  private void updateFlagsPlus()
  {
    imapState = IMAPState.FLAGS;

    String flags = "";
    int localSeen = (curEntry.getFlags() & 0x100);
    int localRead = (curEntry.getFlags() & 1);

    int remoteSeen = 0, remoteRead = 0;

    if(curRemoteEntry != null)
    {
      remoteSeen = curRemoteEntry.getFlags() & 0x100;
      remoteRead = curRemoteEntry.getFlags() & 1;
    }

    if(localRead > 0)
    {
      if(curRemoteEntry == null || (localRead != remoteRead))
          flags = FLAG_SEEN;
    }

    if(flags.indexOf(FLAG_SEEN) == -1 && localSeenManagement)
    {
      if(localSeen > 0)
      {
        if(curRemoteEntry == null || (localSeen != remoteSeen))
            flags = FLAG_SEEN;
      }
    }

    if((curEntry.getFlags() & 0x200) > 0)
    {
      if(curRemoteEntry == null || (curEntry.getFlags() & 0x200) != (curRemoteEntry.getFlags() & 0x200))
      {
        if(flags.length() > 0)
            flags += ' ';
        flags += FLAG_DELETED;
        toUndelete.addElement(curEntry);
      }
    }

    if(flags.length() > 0)
    {
      String temp = CommonUtils.format(FLAGS_COMMAND, new String[]
      {
        getUID(curEntry), "+", flags
      });
      socketEngine.send(temp.getBytes());
    }
    else
        updateFlagsMinus();
  }

  /**
   * Builds the flags to remove. \Seen is removed when bit 1 is clear and differs, unless
   * localSeenManagement is on. \Deleted is removed when bit 0x200 is clear and differs. With no
   * server copy and local flags 0, "-FLAGS (\Seen \Deleted)" is sent. adapterOnChange follows the
   * reply, or is called at once when there is nothing to remove.
   */
  private void updateFlagsMinus()
  {
    imapState = IMAPState.FLAGS_2;

    String flags = "";
    if(!localSeenManagement)
    {
      if((curEntry.getFlags() & 1) == 0)
      {
        if(curRemoteEntry == null || (curEntry.getFlags() & 1) != (curRemoteEntry.getFlags() & 1))
            flags = FLAG_SEEN;
      }
    }

    if((curEntry.getFlags() & 0x200) == 0)
    {
      if(curRemoteEntry == null ||
          (curEntry.getFlags() & 0x200) != (curRemoteEntry.getFlags() & 0x200))
      {
        if(flags.length() > 0)
            flags += ' ';

        flags += FLAG_DELETED;
        // the entry no longer needs its deleted flag restored
        int usz = toUndelete.size();
        for(int i = 0; i < usz; i++)
        {
          VVMEntry del = (VVMEntry)toUndelete.elementAt(i);
          if(del.getRefId().equals(curEntry.getRefId()))
          {
            toUndelete.removeElementAt(i);
            break;
          }
        }
      }
    }
    curRemoteEntry = null;

    if(flags.length() > 0)
    {
      String temp = CommonUtils.format(FLAGS_COMMAND, new String[]
      {
        getUID(curEntry), "-", flags
      });
      socketEngine.send(temp.getBytes());
    }
    else
        adapterOnChange();
  }

  /**
   * Starts the delete chain. Since EXPUNGE removes every \Deleted message, messages that were
   * already \Deleted are unflagged first. Then the toDelete entries are flagged, EXPUNGE runs, and
   * \Deleted is put back on the first set, so only the intended messages are removed.
   */
  private void carefulDelete()
  {
    unmarkDeleted();
  }

  /**
   * Flags every toDelete UID in one STORE, with the UIDs joined by commas such as "7,9,12"; an
   * empty set goes straight to the expunge.
   */
  private void markAllDeleted()
  {
    if(toDelete.size() > 0)
    {
      imapState = IMAPState.MARK_ALL_DELETED;
      StringBuffer UIDs = new StringBuffer();
      int sz = toDelete.size();
      for(int i = 0; i < sz; i++)
      {
        if(UIDs.length() > 0)
            UIDs.append(',');
        VVMEntry und = (VVMEntry)toDelete.elementAt(i);
        UIDs.append(getUID(und));
      }

      String temp = CommonUtils.format(FLAGS_COMMAND, new String[]
      {
        UIDs.toString(), "+", FLAG_DELETED
      });
      socketEngine.send(temp.getBytes());
    }
    else
        intermediateExpunge();
  }

  /**
   * Puts \Deleted back on the messages unflagged by unmarkDeleted; with none, adapterOnDelete is
   * called directly.
   */
  private void restoreDeletedFlags()
  {
    int sz = toUndelete.size();

    if(sz > 0)
    {
      imapState = IMAPState.RESTORE_DELETED_FLAGS;
      StringBuffer UIDs = new StringBuffer();

      for(int i = 0; i < sz; i++)
      {
        if(UIDs.length() > 0)
            UIDs.append(',');
        VVMEntry und = (VVMEntry)toUndelete.elementAt(i);
        UIDs.append(getUID(und));
      }

      String temp = CommonUtils.format(FLAGS_COMMAND, new String[]
      {
        UIDs.toString(), "+", FLAG_DELETED
      });
      socketEngine.send(temp.getBytes());
    }
    else
        adapterOnDelete();
  }

  /**
   * Removes \Deleted from every toUndelete UID in one STORE; with none it goes straight to
   * markAllDeleted.
   */
  private void unmarkDeleted()
  {
    int sz = toUndelete.size();
    if(sz > 0)
    {
      imapState = IMAPState.REMOVE_DELETED_FLAGS;
      StringBuffer UIDs = new StringBuffer();

      for(int i = 0; i < sz; i++)
      {
        if(UIDs.length() > 0)
            UIDs.append(',');
        VVMEntry und = (VVMEntry)toUndelete.elementAt(i);
        UIDs.append(getUID(und));
        // store entries that have no local changes pending
        if(und.getDirtyFlag() == 0)
            curAction.storage.updateEntry(und);
      }

      String temp = CommonUtils.format(FLAGS_COMMAND, new String[]
      {
        UIDs.toString(), "-", FLAG_DELETED
      });
      socketEngine.send(temp.getBytes());
    }
    else
        markAllDeleted();
  }

  /**
   * By now the only messages flagged \Deleted are the toDelete entries, because the earlier ones
   * were unflagged.
   */
  private void intermediateExpunge()
  {
    imapState = IMAPState.INTERMEDIATE_EXPUNGE;
    socketEngine.send(EXPUNGE_COMMAND.getBytes());
  }

  /**
   * Returns the first subsection whose type fits the entry type, or -1. Entry type 1 takes image
   * or application, 2 takes video, and 0, 3 and 11 take audio. Any other entry type takes
   * subsection 0. For the chosen part, an invalid type and subtype pair gets its subtype from the
   * MIME type resolved from the file name, while its type is kept.
   */
  private int findMainPart()
  {
    int ret = -1;
    for(int i = 0; i < msgStructure.subsections.length; i++)
    {
      switch(curEntry.getEntryType())
      {
        case 1:
          if(msgStructure.subsections[i].type != null &&
             (msgStructure.subsections[i].type.equalsIgnoreCase(IMAGE) ||
              msgStructure.subsections[i].type.equalsIgnoreCase("application")))
              ret = i;
          break;
        case 2:
          if(msgStructure.subsections[i].type != null && msgStructure.subsections[i].type.equalsIgnoreCase(VIDEO))
              ret = i;
          break;
        case 0:
        case 3:
        case 11:
          if(msgStructure.subsections[i].type != null && msgStructure.subsections[i].type.equalsIgnoreCase(AUDIO))
              ret = i;
          break;
        default:
          ret = i;
          break;
      }
      if(ret >= 0)
      {
        if(!CommonUtils.mimeTypeValidate(msgStructure.subsections[i].type, msgStructure.subsections[i].subtype))
        {
          String mime = CommonUtils.mimeTypeResolve(msgStructure.subsections[i].attachmentName);
          if(mime != null)
          {
            FactoryLogger.getLogger().write(3,"ENG_ADP", "replacing mime " + msgStructure.subsections[i].type +
                      '/' + msgStructure.subsections[i].subtype + " -> " + mime);
            String t[] = CommonUtils.split(mime, '/');
            if(t.length > 1)
                msgStructure.subsections[i].subtype = t[1];
          }
        }
        break;
      }
    }
    return ret;
  }
}
