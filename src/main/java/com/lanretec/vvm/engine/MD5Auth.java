/*
 * Implements the client side of SASL DIGEST-MD5 for IMAP or SMTP login. parseChallenge decodes the
 * base64 server challenge, keeps its nonce, realm, qop and authzid in fields, adds a random client
 * nonce, and returns the base64 reply carrying the computed response digest. checkMD5Response must
 * run afterwards on the same object. It recomputes the digest from those stored fields with the
 * server-side A2 and compares it with the rspauth value the server sent. One Base64Encoder is
 * shared by both steps.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.HexEncoder;
import com.lanretec.framework.utils.MD5Digest;

class MD5Auth
{
  // protocols
  public static final int PROTO_IMAP = 0;
  /**
   * Values for proto; any other value leaves the service name empty, giving a digest-uri of
   * "/host".
   */
  public static final int PROTO_SMTP = 1;

  // constants
  private static final String MD5_NONCE = "nonce=";
  private static final String MD5_REALM = "realm=";
  private static final String MD5_QOP = "qop=";
  private static final String MD5_AUTHZID = "authzid=";
  private static final String MD5_RSP_AUTH = "rspauth=";
  /**
   * Only this qop value leaves the 32-zero suffix out of A2.
   */
  private static final String MD5_AUTH = "auth";

  // -- MD5 Auth 'static' values
  private String strMD5ServerNonce = "";
  /**
   * Set by parseChallenge and reused by checkMD5Response, so both work from the same challenge.
   */
  private String strMD5RealmValue = "";
  private String strMD5QopValue = "";
  private String strMD5Authzid = "";
  private String strMD5Nonce = "";
  private String strMD5URI = "";
  /**
   * Shared by both base64 helpers, which reset it after each successful call.
   */
  private Base64Encoder encoder = new Base64Encoder();
  private String user;
  private String password;
  private String protocol;
  private String host;

  public MD5Auth(String _user, String _password, String _host, int proto)
  {
    user = _user;
    password = _password;
    host = _host;
    switch (proto) {
      case PROTO_IMAP:
        protocol = "imap";
        break;
      case PROTO_SMTP:
        protocol = "smtp";
        break;
      default:
        protocol = "";
        break;
    }
  }

  /**
   * Finds name case-insensitively. A quoted value runs to the next quote; an unquoted value runs
   * to the next comma or the end. The result is empty when name is absent: with
   * realm="mx",qop=auth and qop= it returns auth.
   */
  private String getMD5Val(String challenge, String name)
  {
    int start = challenge.toLowerCase().indexOf(name);
    String s;
    if(start >= 0)
    {
      String ret = challenge.substring(start + name.length());
      int idx = ret.indexOf('\"');
      if(idx == 0)
      {
        ret = ret.substring(1);
        s = ret.substring(0, ret.indexOf('\"'));
      }
      else
      {
        int idx1 = ret.indexOf(',');
        if(idx1 >= 0)
          s = ret.substring(0, idx1);
        else
          s = ret;
      }
    }
    else
    {
      s = "";
    }
    return s;
  }

  /**
   * @return empty string in case of parsing error
   */
  public String parseChallenge(String strResp)
  {
    String strServerData = new String(base64Decode(strResp.getBytes()));
    // A base64 failure decodes to an empty string, which has no nonce, so it also yields an empty
    // reply.
    strMD5ServerNonce = getMD5Val(strServerData, MD5_NONCE);
    // is this '+' response really a md5-challenge response ?
    if(strMD5ServerNonce.length() == 0)
    {
      return "";
    }
    else
    {
      // chek for realm in server challenge
      strMD5RealmValue = getMD5Val(strServerData, MD5_REALM);

      // check for realm in server challenge, if not set, just use host as realm
      if(strMD5RealmValue.length() == 0)
      {
        strMD5RealmValue = host;
      }
      // Check if in server response there was contained 'qop=' directive
      strMD5QopValue = getMD5Val(strServerData, MD5_QOP);
      if(strMD5QopValue.length() == 0)
      {
        // if not, just set default auth
        strMD5QopValue = "auth";
      }
      else if(strMD5QopValue.indexOf(',') >= 0)
      {
        // several options offered: pick plain auth when listed, else the first one
        String[] opts = strMD5QopValue.split(",");
        // When several qop values are offered: auth-int,auth picks auth, while auth-int,auth-conf
        // keeps auth-int.
        strMD5QopValue = opts[0].trim();
        for(int i = 0; i < opts.length; i++)
        {
          if(opts[i].trim().equals(MD5_AUTH))
            strMD5QopValue = MD5_AUTH;
        }
      }

      // check for authzid in server challenge
      strMD5Authzid = getMD5Val(strServerData, MD5_AUTHZID);

      // A fresh 16-character client nonce for each challenge; checkMD5Response reuses it.
      strMD5Nonce = CommonUtils.generateNonce(16);
      // The digest-uri is service/host, for example imap/host.
      strMD5URI = new StringBuilder(protocol).append('/').append(host).toString();

      String strDigest = makeMD5Digest(true,    // used in client-server communication ?
        strMD5RealmValue,       // realm
        user,
        password,
        strMD5ServerNonce,      // nonce
        strMD5Nonce,            // client nonce
        strMD5URI,
        strMD5Authzid,
        strMD5QopValue);

      // generate client response to server md5challenge
      StringBuffer stringBuffer = new StringBuffer();
      stringBuffer.append("username=\"");
      stringBuffer.append(user);
      stringBuffer.append("\",");
      stringBuffer.append("realm=\"");
      stringBuffer.append(strMD5RealmValue);
      stringBuffer.append("\",");
      stringBuffer.append("nonce=\"");
      stringBuffer.append(strMD5ServerNonce);// this is servers nonce
      stringBuffer.append("\",");
      // nc stays 00000001 because makeMD5Digest hashes that same fixed value.
      stringBuffer.append("nc=00000001,");
      stringBuffer.append("cnonce=\"");
      stringBuffer.append(strMD5Nonce);
      stringBuffer.append("\",");
      stringBuffer.append("digest-uri=\"");
      stringBuffer.append(strMD5URI);
      stringBuffer.append("\",");
      stringBuffer.append("response=");
      stringBuffer.append(strDigest);
      stringBuffer.append(',');
      stringBuffer.append("qop=");
      stringBuffer.append(strMD5QopValue);

      return new String(base64Encode(stringBuffer.toString().getBytes()));
    }
  }

  /**
   * Returns true only when rspauth in the decoded server message equals the recomputed digest. A
   * missing rspauth gives an empty value, which never equals the 32-character hex.
   */
  public boolean checkMD5Response(String strResp)
  {
    boolean res = false;

    String decResp = new String(base64Decode(strResp.getBytes()));

    String hexResp = getMD5Val(decResp, MD5_RSP_AUTH);
    String myHex = makeMD5Digest(
      false,
      strMD5RealmValue, // the same 'realm' as above
      user,
      password,
      strMD5ServerNonce,
      strMD5Nonce,
      strMD5URI,
      strMD5Authzid,
      strMD5QopValue);

    if(myHex.equals(hexResp))
      res = true;
    else
      FactoryLogger.getLogger().write(2, "ENG-CORE", "MD5: server auth response validation failed");
    return res;
  }

  // DIGEST-MD5 response value; nc-value and qop-value are always
  // part of the client & server responses.
  //
  private String makeMD5Digest(boolean client_server, String realm, String userName, String password, String nonce, String cnonce, String digest_uri, String strAuthzid, String strQopValue)
  {
    String nc = "00000001";
    String source;

    // Make: MD5( { username ":" realm ":" passwd } )
    source = new StringBuilder(userName).append(':').append(realm).append(':').append(password).toString();
    // A1 starts with the raw 16 MD5 bytes of user:realm:password, not their hex. It continues with
    // :nonce:cnonce, and with :authzid only when one was given.
    byte[] a11 = makeMD5(source.getBytes());
    String strFormat = new StringBuilder(":").append(nonce).append(':').append(cnonce).append(strAuthzid.length() > 0 ? new StringBuilder(":").append(strAuthzid).toString() : "").toString();
    byte[] a1 = new byte[a11.length + strFormat.length()];
    System.arraycopy(a11, 0, a1, 0, a11.length);
    System.arraycopy(strFormat.getBytes(), 0, a1, a11.length, strFormat.length());

    String a2;
    // The client response hashes AUTHENTICATE:uri, while the expected rspauth hashes :uri, which
    // is why checkMD5Response passes false.
    if(client_server)
    {
      a2 = "AUTHENTICATE:" + digest_uri;
    }
    else
    {
      a2 = new StringBuilder(":").append(digest_uri).toString();
    }

    if(!strQopValue.equals(MD5_AUTH))
    {
      // For any qop other than auth, A2 gains this 32-zero suffix, as DIGEST-MD5 defines for
      // auth-int and auth-conf.
      a2 += ":00000000000000000000000000000000";
    }

    // Now, make: request-digest = <"> < KD ( H(A1), unq(nonce-value) ":" nc-value ":" unq(cnonce-value) ":" unq(qop-value) ":" H(A2)) >
    // <">;
    StringBuffer strResp = new StringBuffer();
    // H(A1) and H(A2) go in as lower-case hex, and the final MD5 is returned as lower-case hex,
    // the form compared with rspauth.
    strResp.append(makeHex(makeMD5(a1)));
    strResp.append(':');
    strResp.append(nonce);
    strResp.append(':');
    strResp.append(nc);
    strResp.append(':');
    strResp.append(cnonce);
    strResp.append(':');
    strResp.append(strQopValue);
    strResp.append(':');
    strResp.append(makeHex(makeMD5(a2.getBytes())));

    return makeHex(makeMD5(strResp.toString().getBytes()));
  }

  private byte[] makeMD5(byte[] aDigestSource)
  {
    final MD5Digest MD5 = new MD5Digest();
    for(int i = 0; i < aDigestSource.length; i++)
    {
      MD5.update(aDigestSource[i]);
    }
    byte[] aDigest = new byte[MD5.getDigestSize()];
    MD5.doFinal(aDigest, 0);
    return aDigest;
  }

  // lower-case hex string of the given bytes
  //
  private String makeHex(byte[] in)
  {
    HexEncoder hex = new HexEncoder();
    byte[] aEnc = hex.encode(in);
    return (new String(aEnc).toLowerCase());
  }

  // decodes strings/bytes that have been b64-encoded
  //
  private byte[] base64Decode(byte[] aData)
  {
    // On failure the empty array becomes an empty string, so parseChallenge returns "" and
    // checkMD5Response finds no rspauth.
    byte[] res = new byte[0];
    try
    {
      res = encoder.decode(aData, 0, aData.length);
      // Reset so the shared encoder starts clean for the next call.
      encoder.reset();
    }
    catch(Exception e)
    {
      FactoryLogger.getLogger().write(2, "ENG-CORE", "base64Decode exception");
      FactoryLogger.getLogger().write(2, "ENG-CORE", e);
    }

    return res;
  }

  // encodes strings/bytes (into b64-stuff) to be sent to the server
  //
  private byte[] base64Encode(byte[] aData)
  {
    // On failure the empty array makes parseChallenge return an empty reply.
    byte[] res = new byte[0];
    try
    {
      res = encoder.encode(aData, false);
      encoder.reset();
    }
    catch(Exception e)
    {
      FactoryLogger.getLogger().write(2, "ENG-CORE", "base 64 encoder failure " + e.toString());
    }
    return res;
  }

}
