package com.lanretec.framework.os.impl;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.gsm.SmsManager;
import android.telephony.gsm.SmsMessage;

import java.util.ArrayList;

class OSSMSManagerLegacy extends OSSMSManager {
    private final SmsManager mManager = SmsManager.getDefault();

    public OSSMSManagerLegacy() {
    }




    @Override
    OSSMSMessage readSMS(Intent intent) {
    // Retrieve the message in PDU format
        OSSMSMessage message = null;

        Bundle bundle = intent.getExtras();
        if ( bundle != null )
        {
            Object[] pdusObj = (Object[]) bundle.get("pdus");
            if ( pdusObj != null )
            {
                message = new OSSMSMessage();

                StringBuilder sb = new StringBuilder();
                for(int i=0; pdusObj != null  &&  i<pdusObj.length; i++)
                {
                    SmsMessage msg = SmsMessage.createFromPdu((byte[])pdusObj[i]);
                    String body = msg.getMessageBody();

                    if (body == null)
                        body = new String(msg.getUserData());

                    if(message.from == null) {
                        //Read sender
                        message.from = msg.getOriginatingAddress();
                    }

                    if ( intent.getData() != null && message.port == 0 )
                    {
                        String intentData = intent.getData().getAuthority();
                        int startInd = intentData.indexOf(":") + 1;
                        if (startInd > 0) {
                            Integer integer = new Integer(intentData.substring(startInd)).intValue();
                            message.port = integer.intValue();
                        }
                    }

                    sb.append(body);
                }

                message.body = sb.toString();

                FactoryLogger.getLogger().write(3, LOG_TAG, "[SMS_RECV] [LEGACY] from " + message.from + " port " + message.port + " " + message.body);
            }
        }

        if ( message == null )
        {
            FactoryLogger.getLogger().write(3, LOG_TAG, "[SMS_RECV] [LEGACY} FAIL (failed to read SMS)");
        }

        return message;
    }

    @Override
    void sendDataMessage(String destinationAddress, String scAddress, short destinationPort, byte[] data, PendingIntent sentIntent, PendingIntent deliveryIntent)
    {
        mManager.sendDataMessage(destinationAddress, scAddress, destinationPort, data, sentIntent, deliveryIntent);
        FactoryLogger.getLogger().write(3, LOG_TAG, "[SMS_SENT] [LEGACY] VVM SMSServices.sendSms SMSTO=" + destinationAddress + " Is binary=true Body=" + new String(data));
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
        FactoryLogger.getLogger().write(3, LOG_TAG, "[SMS_SENT] [LEGACY] VVM SMSServices.sendSms SMSTO=" + destinationAddress + " Is binary=false Body=" + smsText);
    }
}
