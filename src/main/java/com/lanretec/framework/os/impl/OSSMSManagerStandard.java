package com.lanretec.framework.os.impl;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;

class OSSMSManagerStandard extends OSSMSManager {
    private final SmsManager mManager = SmsManager.getDefault();

    public OSSMSManagerStandard() {
    }
    
    @Override
    OSSMSMessage readSMS(Intent intent) {
        OSSMSMessage outMessage = null;
        
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Object[] pdusObj = (Object[])bundle.get("pdus");
            if (pdusObj != null) {
                outMessage = new OSSMSMessage();

                String body = null;
                StringBuilder sb = new StringBuilder();
                for(int i=0; pdusObj != null  &&  i<pdusObj.length; i++)
                {
                    if ( intent.getData() != null && outMessage.port == 0 )
                    {
                        String intentData = intent.getData().getAuthority();
                        FactoryLogger.getLogger().write(3, LOG_TAG, "[SMS_RECV] [STANDARD] intentData " + intent.getData().getAuthority());
                        int startInd = intentData.indexOf(":") + 1;
                        if (startInd > 0) {
                            Integer integer = new Integer(intentData.substring(startInd)).intValue();
                            outMessage.port = integer.intValue();
                        }
                    }

                    // if we are listening to binary SMSs, and this is a CDMA device, we need to treat this SMS as binary - i.e use PDUs
                    if ( outMessage.port != 0 && OSTelephonyObserver.isCDMAFamily() )
                    {
                        try
                        {
                            FactoryLogger.getLogger().write(3, LOG_TAG, "[SMS_RECV] [STANDARD] using PDU, length " + ((byte[])pdusObj[i]).length);
                            body = new String((byte[])pdusObj[i]);
                        }
                        catch (Throwable th)
                        {
                            FactoryLogger.getLogger().write(3, LOG_TAG, "[SMS_RECV] [STANDARD] error (2) " + th.getMessage());
                        }
                    }
                    else
                    {
                        FactoryLogger.getLogger().write(3, LOG_TAG, "[SMS_RECV] [STANDARD] using createFromPdu");

                        try
                        {
                            SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                            body = msg.getMessageBody();
                            if (body == null)
                                body = new String(msg.getUserData());
                            if (outMessage.from == null)
                                outMessage.from = msg.getOriginatingAddress();
                        }
                        catch (Throwable th)
                        {
                            FactoryLogger.getLogger().write(3, LOG_TAG, "[SMS_RECV] [STANDARD] error " + th.getMessage());
                        }
                    }

                    if ( body != null )
                        sb.append(body);
                }

                outMessage.body = sb.toString();
                FactoryLogger.getLogger().write(3, LOG_TAG, "[SMS_RECV] [STANDARD] from " + outMessage.from + " port " + outMessage.port + " " + outMessage.body);
            }
        }

        if ( outMessage == null )
        {
            FactoryLogger.getLogger().write(3, LOG_TAG, "[SMS_RECV] [STANDARD] FAIL (failed to read SMS)");
        }

        return outMessage;
    }

    @Override
    void sendDataMessage(String destinationAddress, String scAddress, short destinationPort, byte[] data, PendingIntent sentIntent, PendingIntent deliveryIntent)
    {
        mManager.sendDataMessage(destinationAddress, scAddress, destinationPort, data, sentIntent, deliveryIntent);
        FactoryLogger.getLogger().write(3, LOG_TAG, "[SMS_SENT] [STANDARD] SMSServices.sendSms binary SMSC={0} SMSTO={1} Body={2}", new Object[]{ scAddress, destinationAddress, new String(data) });
    }

    @Override
    void sendTextMessage(String destinationAddress, String scAddress, String smsText, PendingIntent sentIntent, PendingIntent deliveryIntent)
    {
        ArrayList<String> parts = mManager.divideMessage(smsText);

        ArrayList<PendingIntent> intents = new ArrayList<PendingIntent>();

        for ( int i = 0; i < parts.size(); i++ )
        {
            if ( i == parts.size() - 1 )
            {
                intents.add(sentIntent);
            }
            else
            {
                intents.add(null);
            }
        }

        mManager.sendMultipartTextMessage(destinationAddress, scAddress, parts, intents, null);

        FactoryLogger.getLogger().write(3, LOG_TAG, "[SMS_SENT] [STANDARD] SMSServices.sendSms text SMSC={0} SMSTO={1} Body={2}", new Object[]{ scAddress, destinationAddress, smsText });
    }
}
