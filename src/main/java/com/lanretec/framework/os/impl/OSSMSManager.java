package com.lanretec.framework.os.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.lanretec.framework.os.SMSConnector;

import java.util.ArrayList;
import java.util.Hashtable;

abstract class OSSMSManager {
    protected static final String LOG_TAG = "FW_SMS";

    private static final String SMS_ID_EXTRA_NAME = "SmsId";
    private static final int IX_OS_SMSLISTENER = 0;
    private static final int IX_SMSLISTENER = 1;

    private static String SENT = "SMS_SENT";

    // share SDK version between OSSMSManager and its derivatives
    private static final int SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);
    private static final int DONUT = 4;

    private static Hashtable<Integer, ArrayList<Object> > contextHash = new Hashtable<Integer, ArrayList<Object> >();
    private static int sentIndex = 0;

    private static Object syncObj = new Object();

    static class OSSMSMessage
    {
            //Message source
            public String from;
            //Message
            public String body;
            //Push message tag
            public int port = 0;
    }

    public static BroadcastReceiver mSent = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (syncObj)
                {
                    int id = intent.getIntExtra(SMS_ID_EXTRA_NAME, 0);

                    ArrayList<Object> arr = contextHash.remove(id);
                    OSSMSServices.OSSMSListener oslistener = (OSSMSServices.OSSMSListener)arr.get(IX_OS_SMSLISTENER);
                    SMSConnector.SMSListener listener = (SMSConnector.SMSListener)arr.get(IX_SMSLISTENER);

                    int code = getResultCode();

                    FactoryLogger.getLogger().write(3, LOG_TAG, "SMS sent with result " + (code == Activity.RESULT_OK ? "OK" : code));

                    if ( oslistener != null )
                    {
                        switch ( code )
                        {
                            case Activity.RESULT_OK:
                                oslistener.osSmsOnSent(0, listener);
                                break;
                            default:
                                oslistener.osSmsOnSent(1, listener);
                                break;
                        }
                    }

                    //unregister the receiver once no sent result is pending
                    if (contextHash.isEmpty())
                        context.unregisterReceiver(this);
                }
            }
    };

    public static boolean isLegacy() {
        return (SDK_VERSION < DONUT);
    }

    public static OSSMSManager getDefault() {
        OSSMSManager manager = null;

        if (!isLegacy()) {
            FactoryLogger.getLogger().write(3, LOG_TAG, "Standard (Donut+) SMS manager chosen");
            manager = new OSSMSManagerStandard();
        }
        else {
            FactoryLogger.getLogger().write(3, LOG_TAG, "Legacy (pre-Donut) SMS manager chosen");
            manager = new OSSMSManagerLegacy();
        }
        return manager;
    }

    abstract OSSMSMessage readSMS(Intent intent);
    abstract void sendTextMessage(String destinationAddress, String scAddress, String smsText, PendingIntent sentIntent, PendingIntent deliveryIntent);
    abstract void sendDataMessage(String destinationAddress, String scAddress, short destinationPort, byte[] data, PendingIntent sentIntent, PendingIntent deliveryIntent);


    // same code to send binary and text
    void sendSms(String smsTo, byte[] smsBody, boolean binary, int port, OSSMSServices.OSSMSListener osListener, SMSConnector.SMSListener listener)
    {
        String scAddress;

        synchronized (syncObj)
        {
            PendingIntent pi = null;

        if ( listener != null )
        {
                Integer smsId = ++sentIndex;

                ArrayList<Object> arrlistener = new ArrayList<Object>();
                arrlistener.add(IX_OS_SMSLISTENER, osListener);
                arrlistener.add(IX_SMSLISTENER, listener);

                contextHash.put(smsId,arrlistener);

                //register a receiver for broadcast(SMS successfully sent)
                if (contextHash.size() == 1)
                    OSContext.getContext().registerReceiver(mSent, new IntentFilter(SENT));

                pi = PendingIntent.getBroadcast(OSContext.getContext(), smsId, new Intent(SENT).putExtra(SMS_ID_EXTRA_NAME, smsId), PendingIntent.FLAG_UPDATE_CURRENT);
        }

            try {
                // fetching the SMSC address to use
                scAddress = UtilsOS.getConfigParameter("SMSC_ADDRESS");


                // <SMSTO>;<SMSC>

                int i = smsTo.indexOf(';');

                if(i >= 0) {
                    scAddress = smsTo.substring(i+1);
                    smsTo = smsTo.substring(0, i);
                }



                if ( binary )
                {
                    sendDataMessage(smsTo, scAddress, (short)port, smsBody, pi, null);
                }
                else
                {
                    sendTextMessage(smsTo, scAddress, new String(smsBody), pi, null);
                }
            }
            catch(Exception ex) {
                FactoryLogger.getLogger().write(1, LOG_TAG, ex);
                if ( pi != null )
                {
                    contextHash.remove(sentIndex);
                    if (contextHash.isEmpty())
                        OSContext.getContext().unregisterReceiver(mSent);
                    if ( osListener != null )
                        osListener.osSmsOnSent(1, listener);
                }
            }
        }
    }
}
