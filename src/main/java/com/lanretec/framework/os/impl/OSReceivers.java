package com.lanretec.framework.os.impl;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.lanretec.framework.ui.impl.FactoryNotificationManager;
import com.lanretec.framework.ui.impl.OSNotificationManager;
import com.lanretec.framework.ui.impl.OSUIApplication;

import java.util.Hashtable;

public class OSReceivers extends BroadcastReceiver {
    static final String LOG_TAG = "FW_OS";
    
    private static final String ACTION_UPDATE_LOG_LEVEL = "com.lanretec.osutils.ACTION_UPDATE_LOG_LEVEL";
    
    private static ReceiversCallback telListener;
    private static ReceiversCallback netListener;
    private static ReceiversCallback alarmListener;
    private static BluetoothCallback btListener;
    private static Hashtable<String,BluetoothDevice> connectedBluetooths = new Hashtable<String, BluetoothDevice> ();
  

    //Bluetooth devices broadcast receiver
    private static final BroadcastReceiver BTReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(device != null) {
              String name = device.getName();
              String address = device.getAddress();
              
              FactoryLogger.getLogger().write(3,LOG_TAG, "BTReceiver: {0} {1} {2}",new Object[]{action,name,address});
              
              if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                  //Device found
                  connectedBluetooths.put(address, device);
                  
                  //Update bluetooth listener
                  if(btListener != null)
                    btListener.bluetoothOnStateChanged();
              }
              else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                  //Device is no longer there
                  connectedBluetooths.remove(address);
                  //Update bluetooth listener
                  if(btListener != null)
                    btListener.bluetoothOnStateChanged();
              }
            }
        }
    };
 
    interface ReceiversCallback  {
        static final int EVENT_TYPE_NETWORK = 0;
        public static final int EVENT_TYPE_PHONE = 1;
        static final int EVENT_TYPE_ALARM = 2;
        void receiversOnEvent(int eventType);
    }

    public interface BluetoothCallback {
        void bluetoothOnStateChanged();
    }

    public OSReceivers() {
          super();
    }

    @Override
	public void onReceive(Context context, Intent intent) {
        Context con = OSContext.getContext();
        if (con == null) {
            OSContext.setContext(context);
        }

        if (intent != null)
        {
            final String action = intent.getAction();

            FactoryLogger.getLogger().write(3, LOG_TAG, "OSReceivers: action " + action);


            // push services intents are handled first, generic tasks below
            OSPushServicesManager psm = (OSPushServicesManager)FactoryPushServicesManager.getPushServicesManager();
            if (psm.isSupported() && psm.handleIntent(context, intent) ) {
                setResult(Activity.RESULT_OK, null, null);
            }
            else if (action.equals(ACTION_UPDATE_LOG_LEVEL)){
                ((OSLogger)FactoryLogger.getLogger()).loadLevel();
            }
            //Start by intent sender
            else if (action.equals("com.lanretec.osutils.ALARM_ALERT")) {
                FactoryLogger.getLogger().write(3, LOG_TAG, "****APPLICATION START BY INTERVAL****");
                if(alarmListener != null) {
                    alarmListener.receiversOnEvent(ReceiversCallback.EVENT_TYPE_ALARM);
                }
            }
            else if (action.startsWith("com.lanretec.notificationCallback")) {
                if (intent.getExtras() != null && intent.getExtras().containsKey("com.lanretec.notificationCallback")) {
                    String extra = intent.getExtras().getString("com.lanretec.notificationCallback");
                    FactoryLogger.getLogger().write(3, LOG_TAG, "OSNotificationActivity: extra is " + extra);

                    // we got a notification, check if we should just bring the app to the foreground, or we need to start it
                    if (OSUIApplication.getCurrentActivity() != null && OSUIApplication.getCurrentActivity().getActivityState() == 1) {
                        FactoryLogger.getLogger().write(3, LOG_TAG, "OSNotificationActivity: application has activity");
                        ((OSNotificationManager)FactoryNotificationManager.getNotificationManager()).triggerNotification(extra);
                    }
                    else {
                        FactoryLogger.getLogger().write(3, LOG_TAG, "OSNotificationActivity: application has no activity");
                        // set this flag so we could know if we started by the system
                        OSUIApplication.setStartedBySystem(true);

                        // start the main activity
                        Intent startActivityIntent = new Intent();
                        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityIntent.setComponent(OSUIApplication.getMainActivityUIComponent());
                        startActivityIntent.putExtra("com.lanretec.notificationCallback", extra);
                        context.startActivity(startActivityIntent);
                    }
                }
            }
            else if (action.equals("com.lanretec.notificationClearCallback")) {
                FactoryLogger.getLogger().write(3, LOG_TAG, "OSNotificationActivity: clear");
                FactoryNotificationManager.getNotificationManager().setWasNotificationCleared(true);
            }
            else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                FactoryLogger.getLogger().write(3, LOG_TAG, "****RECEIVER: BOOT****");
                Intent service=new Intent(context, OSEngineProcess.class);
                context.startService(service);
            }
            else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                FactoryLogger.getLogger().write(3, LOG_TAG, "****RECEIVER: CONNECTIVITY****");
                if (netListener != null) {
                    netListener.receiversOnEvent(ReceiversCallback.EVENT_TYPE_NETWORK);
                    FactoryLogger.getLogger().write(3, LOG_TAG, "net event posted");
                }
                else
                    FactoryLogger.getLogger().write(3, LOG_TAG, "nothing to send");
            }
            // catch the phone state changes
            else if (action.equals("android.intent.action.PHONE_STATE")) {
                FactoryLogger.getLogger().write(3, LOG_TAG, "****RECEIVER: PHONE****");
                if (telListener != null) {
                    telListener.receiversOnEvent(ReceiversCallback.EVENT_TYPE_PHONE);
                }
                else
                    FactoryLogger.getLogger().write(3, LOG_TAG, "nothing to send");
            }
            else if(action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
            	
            }
        }
    }

    static void setAlarmListener(ReceiversCallback listener) {
        alarmListener = listener;
    }

    public static void setPhoneListener(ReceiversCallback osTelephonyObserver) {
        telListener = osTelephonyObserver;
    }

    public static void setNetworkListener(ReceiversCallback osNetworkObserver) {
        netListener = osNetworkObserver;
    }

    public static void setBluetoothListener(BluetoothCallback osBTObserver) {
        btListener = osBTObserver;
    }

    /**
     * @return the connectedBluetooths
     */
    public static Hashtable<String, BluetoothDevice> getConnectedBluetooths() {
      return connectedBluetooths;
    }
    
    static void listenToBluetooth(){
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            //register the bluetooth connect listener
            Context ctx = OSContext.getContext();
            IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            ctx.registerReceiver(BTReceiver, filter1);
            ctx.registerReceiver(BTReceiver, filter2);
      }
    }
}
