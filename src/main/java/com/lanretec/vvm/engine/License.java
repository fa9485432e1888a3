/*
 * Decides whether the app's license must be confirmed, asks a license server over HTTP, and turns
 * the outcome into a result code for a LicenseListener. checkLicense first consults
 * needToCheckLicense. If a check is due, it either applies local grace and expiration rules in
 * noLicenseServer, or sends a signed request whose answer arrives through the HTTPConnector
 * callbacks and is verified in parseResponse. State that must last between runs lives in
 * VVMSecureSettings, keyed by the protocol number: last check time, expiration, grace start, and a
 * time stamp used to spot a clock set backwards. The static methods let an offline license code,
 * checked against a stored nonce, set an expiration date, and report the days left.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.HTTPConnector;
import com.lanretec.framework.os.impl.FactoryHTTPConnector;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.HexEncoder;
import com.lanretec.framework.utils.MD5Digest;
import com.lanretec.framework.utils.UrlParamEncoder;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

public class License implements HTTPConnector.HTTPListener
{
  /**
   * Receives the result of a check: 0 for valid, 3 while in grace, -6 for a rejected or
   * unverifiable server reply, -7 for the server-only demo mode without a server, -34 when the
   * clock is behind the saved stamp, and -35 once license or grace has run out.
   */
  interface LicenseListener
  {
    public void licenseOnLicenseCheck(int nResult);
  }

  // keys
  private static final String VVM_LICENSE_USE_SSL = "VVM_LICENSE_USE_SSL";
  private static final String VVM_LICENSE_PRIVACY = "VVM_LICENSE_PRIVACY";
  private static final String VVM_USE_DEMO_LICENSE = "VVM_USE_DEMO_LICENSE";
  /**
   * Values of VVM_USE_DEMO_LICENSE: 1 never contacts the server, 2 reports -7 when the server
   * can't be reached, and the default 3 applies neither rule.
   */
  private static final int DEMO_LICENSE_LOCAL_ONLY = 1;
  private static final int DEMO_LICENSE_SERVER_ONLY = 2;
  private static final int DEMO_LICENSE_BOTH = 3;

  static final String PROTO_LICENSE_URL = "PROTO_LICENSE_URL";
  private static final String PROTO_LICENSE_URL_VALUE = "http://license.example/licenses/";

  static final String PROTO_LICENSE_SSL_URL = "PROTO_LICENSE_SSL_URL";
  private static final String PROTO_LICENSE_SSL_URL_VALUE = "https://license.example/licenses/";

  static final String PROTO_LAST_LICENSE_CHECK = "PROTO_LAST_LICENSE_CHECK";
  private static final String PROTO_LICENSE_FEED = "PROTO_LICENSE_FEED";
  private static final String PROTO_LICENSE_FEED_DATE = "PROTO_LICENSE_FEED_DATE";
  private static final String PROTO_LICENSE_TS = "PROTO_LICENSE_TS";
  private static final String PROTO_LICENSE_GRACE_PERIOD_START = "PROTO_LICENSE_GRACE_PERIOD_START";
  private static final String PROTO_LICENSE_GRACE_PERIOD_DAYS = "PROTO_LICENSE_GRACE_PERIOD_DAYS";
  /**
   * Grace length used when no PROTO_LICENSE_GRACE_PERIOD_DAYS setting is stored.
   */
  private static final int PROTO_LICENSE_GRACE_PERIOD_DAYS_VALUE = 3;
  private static final String PROTO_LICENSE_EXPIRATION = "PROTO_LICENSE_EXPIRATION";
  private static final String PROTO_LICENSE_CHECK_PERIOD = "PROTO_LICENSE_CHECK_PERIOD";
  /**
   * Default gap between server checks once license and grace have lapsed: 30 days, or
   * 2,592,000,000 ms.
   */
  private static final long PROTO_LICENSE_CHECK_PERIOD_VALUE = 30l * 24l * 60l * 60l * 1000l;
  private static final long DAY_IN_MILLIS = 24l * 60l * 60l * 1000l;
  /**
   * Layout of an offline license code: 2 hex characters of expiration, then the hex of the first 4
   * digest bytes.
   */
  private static final int EXPIRATION_LENGTH = 2;
  private static final int DIGEST_LENGTH = 4;
  private static final int NONCE_LENGTH = 4;

  // -- members
  private String m_strNonce;
  /**
   * Set together with m_strNonce by buildRequest and read back by parseResponse to rebuild the
   * digest the reply must carry, so both belong to the request in flight.
   */
  private String m_strSearch;
  /**
   * Created on the first server check and released after each finished response or error, so a
   * later check gets a fresh connector.
   */
  private HTTPConnector m_httpEngine;
  private LicenseListener m_licenseListener;
  /**
   * Collects body chunks until the end marker; it is null between responses.
   */
  private StringBuffer m_tempReceived;
  /**
   * Read once here and passed with every secure setting read and write.
   */
  private int m_nProtocol;

  public License(LicenseListener l)
  {
    m_licenseListener = l;
    m_nProtocol = VVMSettings.get("VVM_PROTOCOL", 0);
  }

  /**
   * Either reports 0 at once when no check is due, applies the offline rules, or starts an
   * asynchronous request whose answer comes back through httpOnResponse or httpOnError.
   */
  public void checkLicense(String strAPN, String strAPNUser, String strAPNPassword, String strMailBox, int nNetMode)
  {
    if(needToCheckLicense())
    {
      // local-only demo license skips the server
      if(VVMSettings.get(VVM_USE_DEMO_LICENSE, DEMO_LICENSE_BOTH) == DEMO_LICENSE_LOCAL_ONLY)
      {
        noLicenseServer();
      }
      else
      {
        String strReq = buildRequest(strMailBox);
        if(m_httpEngine == null)
        {
          // The connector is kept between checks, so the listener is registered only when it is
          // created.
          m_httpEngine = FactoryHTTPConnector.getHTTPConnector();
          m_httpEngine.setListener(License.this);
        }
        m_httpEngine.setNetworkMode(nNetMode);
        m_httpEngine.setBypassWiFiAPNType(VVMSettings.get("VVM_NETWORK_BYPASS_WIFI_APN_TYPE", 0));
        m_httpEngine.makeRequest(strReq);
      }
    }
    else
    {
      // Stamping the current time lets later calls treat a clock earlier than this stamp as set
      // backwards: needToCheckLicense then forces a check and noLicenseServer reports -34.
      long ts = System.currentTimeMillis();
      VVMSecureSettings.set(PROTO_LICENSE_TS, ts, m_nProtocol);
      VVMSecureSettings.saveSettings();
      m_licenseListener.licenseOnLicenseCheck(0);
    }
  }

  /**
   * A transport error counts as an unreachable server, so the stored expiration or grace period
   * decides the result.
   */
  @Override public void httpOnError(int nError)
  {
    m_httpEngine.destroy();
    m_httpEngine = null;
    noLicenseServer();
  }

  /**
   * Called repeatedly for one request: each call with a byte count appends that chunk, and a call
   * with nLen of -1 ends the body and triggers parsing. A non-200 code falls back to the offline
   * rules.
   */
  @Override public void httpOnResponse(int nCode, byte[] received, int nLen, Hashtable headers)
  {
    if(nCode != 200)
    {
      m_httpEngine.destroy();
      m_httpEngine = null;
      noLicenseServer();
    }
    else
    {
      if(m_tempReceived == null)
        m_tempReceived = new StringBuffer();

      if(nLen == -1)
      {
        m_httpEngine.destroy();
        m_httpEngine = null;
        // Trimming leaves only the payload for the True/False prefix test and for the digest cut
        // from the end.
        parseResponse(m_tempReceived.toString().trim());
        m_tempReceived = null;
      }
      else
      {
        // Bytes become text with the platform default charset, one chunk at a time.
        m_tempReceived.append(new String(received, 0, nLen));
      }
    }
  }

  public void destroy()
  {
    if(m_httpEngine != null)
    {
      m_httpEngine.destroy();
      m_httpEngine = null;
    }
  }

  /**
   * Must run before setLicenseCode: it stores a fresh nonce and the time it was made. A code is
   * accepted only against that stored nonce, and its expiration is counted from that time.
   */
  public static String generateNonce()
  {
    long curTS = System.currentTimeMillis();
    int nProtocol = VVMSettings.get("VVM_PROTOCOL", 0);
    VVMSecureSettings.set(PROTO_LICENSE_FEED_DATE, curTS, nProtocol);
    String strNonce = CommonUtils.generateNonce(NONCE_LENGTH);
    VVMSecureSettings.set(PROTO_LICENSE_FEED, strNonce, nProtocol);
    VVMSecureSettings.saveSettings();
    return strNonce;
  }

  /**
   * On a match the expiration is stored and true is returned. A mismatch, a code shorter than 2
   * characters or any exception returns false.
   */
  public static boolean setLicenseCode(String licenseCode)
  {
    try
    {
      int nProtocol = VVMSettings.get("VVM_PROTOCOL", 0);
      final MD5Digest MD5 = new MD5Digest();
      long nLastDate = VVMSecureSettings.get(PROTO_LICENSE_FEED_DATE, 0l, nProtocol);
      String strNonce = VVMSecureSettings.get(PROTO_LICENSE_FEED, "", nProtocol);

      String strExpiration = licenseCode.substring(0, EXPIRATION_LENGTH).toUpperCase();
      HexEncoder hex = new HexEncoder();
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      hex.decode(strExpiration, os);
      byte[] aBytes = os.toByteArray();
      os.close();
      int i;
      long nExpiration = 0;
      // Each decoded byte is inverted before being merged: for the single byte 0xFE, ~0xFE & 0xFF
      // gives 1, so nExpiration is 1.
      for(i = aBytes.length - 1; i >= 0; i--)
      {
        nExpiration <<= 1;
        nExpiration |= (long)(~(aBytes[i]) & 0xFF);
      }

      StringBuffer sbDigestSource = new StringBuffer();
      sbDigestSource.append('[');
      sbDigestSource.append("Example App");
      sbDigestSource.append('(');
      sbDigestSource.append(strExpiration);
      sbDigestSource.append(',');
      sbDigestSource.append(' ');
      sbDigestSource.append(strNonce);
      sbDigestSource.append(')');
      sbDigestSource.append(']');

      String strComparisonDigestSource = sbDigestSource.toString();

      // Each char is cut to its low byte, so the digest covers 8-bit text.
      for(i = 0; i < strComparisonDigestSource.length(); i++)
        MD5.update((byte)(strComparisonDigestSource.charAt(i)));
      byte[] aDigest = new byte[MD5.getDigestSize()];
      MD5.doFinal(aDigest, 0);

      byte[] aEnc = hex.encode(aDigest, 0, DIGEST_LENGTH);
      // The comparison ignores case, so upper- or lower-case hex both match.
      if(new String(aEnc).equalsIgnoreCase(licenseCode.substring(EXPIRATION_LENGTH)))
      {
        // Expiration is counted from the nonce time, not from now: with nExpiration 1 it lands 2
        // days, 172,800,000 ms, after generateNonce ran.
        VVMSecureSettings.set(PROTO_LICENSE_EXPIRATION, nLastDate + (1 + nExpiration) * DAY_IN_MILLIS, nProtocol);
        VVMSecureSettings.saveSettings();
        return true;
      }
    }
    catch(Exception e)
    {
      FactoryLogger.getLogger().write(2, "ENG", e);
    }
    return false;
  }

  /**
   * Returns the days left on the stored license, rounded up, or on the grace period. Returns -1
   * when there is neither an expiration nor a started grace period, and also once grace has run
   * out. Returns 0 for an expired license.
   */
  public static int getLicenseDaysLeft()
  {
    int nProtocol = VVMSettings.get("VVM_PROTOCOL", 0);
    int nDaysLeft = -1;
    long curTS = System.currentTimeMillis();
    long nExpiration = VVMSecureSettings.get(PROTO_LICENSE_EXPIRATION, 0l, nProtocol);
    if(nExpiration == 0l) //grace
    {
      long nGraceStart = VVMSecureSettings.get(PROTO_LICENSE_GRACE_PERIOD_START, 0l, nProtocol);
      if(nGraceStart > 0)
      {
        // Elapsed time is cut to whole days: 3 grace days started 1.5 days ago gives 3 - 1 = 2.
        long nDaysLeft2 = VVMSecureSettings.get(PROTO_LICENSE_GRACE_PERIOD_DAYS, PROTO_LICENSE_GRACE_PERIOD_DAYS_VALUE, nProtocol) - (curTS - nGraceStart) / DAY_IN_MILLIS;
        if(nDaysLeft2 < 0)
         nDaysLeft2 = -1;
        nDaysLeft = (int)(nDaysLeft2);
      }
    }
    else
    {
      if(curTS < nExpiration)
        nDaysLeft = (int)((nExpiration - curTS) / DAY_IN_MILLIS + 1l);
      else
        nDaysLeft = 0;
    }
    return nDaysLeft;
  }

  /**
   * Builds the query URL and, as a side effect, the m_strSearch and m_strNonce that parseResponse
   * needs. A new nonce per request ties each reply to the request it answers.
   */
  private String buildRequest(String strMailBox)
  {
    UrlParamEncoder enc = new UrlParamEncoder();

    String strIMEI = UtilsOS.getIMEI();
    if(strIMEI == null)
      strIMEI = "";

    String strIMSI = UtilsOS.getIMSI();
    if(strIMSI == null)
      strIMSI = "";

    // With the privacy flag on, both identifiers are blanked in the query and in the signed text
    // alike.
    if(VVMSettings.get(VVM_LICENSE_PRIVACY, 0) == 1)
    {
      strIMEI = "";
      strIMSI = "";
    }

    enc.addParam("imei", strIMEI);
    enc.addParam("imsi", strIMSI);

    String strVersion = Variants.getVariant(0);
    enc.addParam("version", strVersion);

    String strDevice = UtilsOS.getPlatform();
    if(strDevice == null)
      strDevice = "";
    enc.addParam("device", strDevice);
    enc.addParam("mailbox", strMailBox);

    String strPlatform = UtilsOS.getPlatformIndex();
    enc.addParam("platform", strPlatform);

    String strVarianId = Variants.getVariant(1);
    enc.addParam("variantid", strVarianId);

    String strVarianVer = Variants.getVariant(2);
    enc.addParam("variantver", strVarianVer);

    String strNonce = CommonUtils.generateNonce(NONCE_LENGTH);
    enc.addParam("nonce", strNonce);

    // Comma-joined copy of the parameter values in query order. It is signed here and signed again
    // inside the expected server reply.
    StringBuffer strSearch = new StringBuffer();
    strSearch.append(strIMEI);
    strSearch.append(',');
    strSearch.append(strIMSI);
    strSearch.append(',');
    strSearch.append(strVersion);
    strSearch.append(',');
    strSearch.append(strDevice);
    strSearch.append(',');
    strSearch.append(strMailBox);
    strSearch.append(',');
    strSearch.append(strPlatform);
    strSearch.append(',');
    strSearch.append(strVarianId);
    strSearch.append(',');
    strSearch.append(strVarianVer);

    m_strSearch = strSearch.toString();

    StringBuffer strDigestSource = new StringBuffer();
    strDigestSource.append("ExampleLicenses[").append(m_strSearch);
    strDigestSource.append(':');
    strDigestSource.append(strNonce);
    strDigestSource.append(']');

    m_strNonce = strNonce;
    // The check parameter is getCheckString of the bracketed search text plus the nonce.
    String strCheck = getCheckString(strDigestSource.toString());

    enc.addParam("check", strCheck);

    return getBaseUrl() + enc.toString();
  }

  /**
   * The SSL flag swaps to the HTTPS setting. Either URL can come from secure settings, and an
   * empty result turns off server checks in needToCheckLicense.
   */
  private String getBaseUrl()
  {
    String url;
    url = VVMSecureSettings.get(PROTO_LICENSE_URL, PROTO_LICENSE_URL_VALUE, m_nProtocol);
    if(VVMSettings.get(VVM_LICENSE_USE_SSL, 0) == 1)
      url = VVMSecureSettings.get(PROTO_LICENSE_SSL_URL, PROTO_LICENSE_SSL_URL_VALUE, m_nProtocol);
    return url;
  }

  /**
   * Hashes each byte followed by a zero byte, which for ASCII text equals hashing its UTF-16LE
   * form. Returns the 16-byte MD5 as 32 upper-case hex characters, the exact form a server digest
   * must match.
   */
  private String getCheckString(String strDigestSource)
  {
    final MD5Digest MD5 = new MD5Digest();
    byte[] aDigestSource = strDigestSource.getBytes();
    for(int i = 0; i < strDigestSource.length(); i++)
    {
      MD5.update(aDigestSource[i]);
      MD5.update((byte)0);
    }
    byte[] aDigest = new byte[MD5.getDigestSize()];
    MD5.doFinal(aDigest, 0);
    HexEncoder hex = new HexEncoder();
    byte[] aEnc = hex.encode(aDigest);
    return new String(aEnc).toUpperCase();
  }

  /**
   * The order matters: no URL means no check; a clock behind the saved stamp forces one; a live
   * license or grace period skips it; otherwise the last successful check time decides.
   */
  private boolean needToCheckLicense()
  {
    if(getBaseUrl().length() == 0)
    {
      return false;
    }

    long curTS = System.currentTimeMillis();
    if(curTS < VVMSecureSettings.get(PROTO_LICENSE_TS, 0l, m_nProtocol))
    {
      return true;
    }

    long nExpiration = VVMSecureSettings.get(PROTO_LICENSE_EXPIRATION, 0l, m_nProtocol);
    if(nExpiration == 0)
    {
      long nGraceStart = VVMSecureSettings.get(PROTO_LICENSE_GRACE_PERIOD_START, 0l, m_nProtocol);
      // With no grace start saved this is only 3 days after time zero, 259,200,000 ms, long past,
      // so a fresh install falls through to the check-period test.
      nExpiration = nGraceStart + VVMSecureSettings.get(PROTO_LICENSE_GRACE_PERIOD_DAYS, PROTO_LICENSE_GRACE_PERIOD_DAYS_VALUE, m_nProtocol) * DAY_IN_MILLIS;
    }

    if(nExpiration > curTS) //license or grace period still valid, no need to check
    {
      return false;
    }

    // A last-check time in the future also forces a check. parseResponse resets it to 0 after any
    // failure, which makes the gap exceed the period at once.
    if((curTS - VVMSecureSettings.get(PROTO_LAST_LICENSE_CHECK, 0l, m_nProtocol) > VVMSecureSettings.get(PROTO_LICENSE_CHECK_PERIOD, PROTO_LICENSE_CHECK_PERIOD_VALUE, m_nProtocol))
    || VVMSecureSettings.get(PROTO_LAST_LICENSE_CHECK, 0l, m_nProtocol) > curTS)
      return true;

    return false;
  }

  /**
   * Expects "True,serverNonce,digest", where the digest must equal getCheckString over a reply
   * string built from this request's m_strSearch and m_strNonce plus the server nonce.
   */
  private void parseResponse(String strData)
  {
    if(strData.startsWith("True"))
    {
      // Any True or False reply shows the server is reachable, so the offline state is cleared
      // before the reply is judged.
      serverFoundReset();
      StringBuffer buf;
      int nPos = strData.indexOf(',');
      int nPos2 = strData.indexOf(',', nPos + 1);
      // nPos > 0 also requires text before the first comma.
      if(nPos > 0 && nPos2 > 0)
      {
        String strServerNonce = strData.substring(nPos + 1, nPos2);
        String strServerDigest = strData.substring(nPos2 + 1);

        buf = new StringBuffer();
        buf.append("ExampleLicenses");
        buf.append("Response[");
        buf.append("True");
        buf.append(':');
        buf.append(m_strSearch);
        buf.append(':');
        buf.append(m_strNonce);
        buf.append(':');
        buf.append(strServerNonce);
        buf.append(']');
        String strDigest = getCheckString(buf.toString());

        if(strDigest.equals(strServerDigest))
        {
          long curTS = System.currentTimeMillis();
          VVMSecureSettings.set(PROTO_LAST_LICENSE_CHECK, curTS, m_nProtocol);
          VVMSecureSettings.saveSettings();
          m_licenseListener.licenseOnLicenseCheck(0);
          // Returns early so the success time just saved isn't reset below.
          return;
        }
        else
        {
          m_licenseListener.licenseOnLicenseCheck(-6);
        }
      }
    }
    else
    {
      if(strData.startsWith("False"))
      {
        serverFoundReset();
        m_licenseListener.licenseOnLicenseCheck(-6);
      }
      else
        noLicenseServer();
    }
    //if data is empty, or False, or something is wrong, keep checking license on next run
    VVMSecureSettings.set(PROTO_LAST_LICENSE_CHECK, 0, m_nProtocol);
    VVMSecureSettings.saveSettings();
  }

  /**
   * Offline decision, used for the local-only demo mode, transport errors, non-200 codes and
   * replies that start with neither True nor False. It saves the current time as the rollback
   * stamp, then applies the stored expiration or the grace period.
   */
  private void noLicenseServer()
  {
    // server-only demo license reports the missing server
    if(VVMSettings.get(VVM_USE_DEMO_LICENSE, DEMO_LICENSE_BOTH) == DEMO_LICENSE_SERVER_ONLY)
      m_licenseListener.licenseOnLicenseCheck(-7);
    long curTS = System.currentTimeMillis();
    if(curTS < VVMSecureSettings.get(PROTO_LICENSE_TS, 0l, m_nProtocol))
      m_licenseListener.licenseOnLicenseCheck(-34);
    else
    {
      VVMSecureSettings.set(PROTO_LICENSE_TS, curTS, m_nProtocol);
      VVMSecureSettings.saveSettings();

      long nExpiration = VVMSecureSettings.get(PROTO_LICENSE_EXPIRATION, 0l, m_nProtocol);
      if(nExpiration == 0) //grace
      {
        long nGraceStart = VVMSecureSettings.get(PROTO_LICENSE_GRACE_PERIOD_START, 0l, m_nProtocol);
        // The first offline decision without a license starts the grace clock; later ones keep
        // that start.
        if(nGraceStart == 0)
        {
          nGraceStart = curTS;
          VVMSecureSettings.set(PROTO_LICENSE_GRACE_PERIOD_START, nGraceStart, m_nProtocol);
          VVMSecureSettings.saveSettings();
        }

        // With 3 grace days, 4 elapsed days gives -1 and reports -35, while 3 elapsed days gives 0
        // and still reports 3.
        long nDaysLeft = VVMSecureSettings.get(PROTO_LICENSE_GRACE_PERIOD_DAYS, PROTO_LICENSE_GRACE_PERIOD_DAYS_VALUE, m_nProtocol)
                         - (curTS - nGraceStart) / DAY_IN_MILLIS;

        if(nDaysLeft < 0)
          m_licenseListener.licenseOnLicenseCheck(-35);
        else
          m_licenseListener.licenseOnLicenseCheck(3);
      }
      else
      {
        if(curTS < nExpiration)
          m_licenseListener.licenseOnLicenseCheck(0);
        else
          m_licenseListener.licenseOnLicenseCheck(-35);
      }
    }
  }

  /**
   * Zeroes the saved stamp, expiration, grace start, and the stored code nonce with its time.
   * Offline rules then start fresh, and a license code needs a new generateNonce.
   */
  private void serverFoundReset()
  {
    VVMSecureSettings.set(PROTO_LICENSE_TS, 0, m_nProtocol);
    VVMSecureSettings.set(PROTO_LICENSE_EXPIRATION, 0, m_nProtocol);
    VVMSecureSettings.set(PROTO_LICENSE_FEED, "", m_nProtocol);
    VVMSecureSettings.set(PROTO_LICENSE_FEED_DATE, 0, m_nProtocol);
    VVMSecureSettings.set(PROTO_LICENSE_GRACE_PERIOD_START, 0, m_nProtocol);
    VVMSecureSettings.saveSettings();
  }
}
