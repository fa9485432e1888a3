/*
 * Base class for system alert notifications. setNotification, removeNotification and
 * removeAllNotifications forward to abstract methods a platform subclass implements, and the
 * subclass reaches the app's AlertNotificationListener through getListener. AlertNotification
 * holds one notification's content and converts it to and from bytes with serialize and assign,
 * which must read fields in the order they are written. A "cleared" flag is kept in persistent
 * settings under NOTIF_REGISTRY and is loaded fresh on each get and set.
 */
package com.lanretec.framework.ui;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.PersistentSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public abstract class NotificationManager 
{
    private static final String NOTIF_REGISTRY = "NOTIF_REGISTRY";
    private static final String WAS_NOTIFICATION_CLEARED = "WAS_NOTIFICATION_CLEARED";
    
    /**
     * Int form of the cleared flag, as stored in PersistentSettings.
     */
    static final int NOTIFICATION_CLEARED = 0;
    static final int NOTIFICATION_NOT_CLEARED = 1;
    
    public interface AlertNotificationListener
    {
        void onNotificationOpened(String notifId);
        void onNotificationDismissed(boolean cleared, String notifId);
    }
    
    public static class AlertNotification
    {
        public String id;
        public String title;
        public String text;
        public String iconSmall;
        public String iconLarge;
        public String iconApp;
        public String uiProcName;
        public String sound;
        public String positive;
        public String negative;
        public String userData;
        public boolean showAlways;
        public int number;
        public int prevNumber;
        public long timestamp;
        
        /**
         * Writes fields in a fixed order: eight strings, number, prevNumber, three more strings,
         * timestamp, then showAlways. Returns null if writing fails. Any change here must be
         * mirrored in assign.
         */
        public byte[] serialize()
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);        
            byte[] result = null;
            try
            {
                CommonUtils.safeWriteString(dos,id);
                CommonUtils.safeWriteString(dos,title);
                CommonUtils.safeWriteString(dos,text);
                CommonUtils.safeWriteString(dos,iconSmall);
                CommonUtils.safeWriteString(dos,iconLarge);
                CommonUtils.safeWriteString(dos,iconApp);
                CommonUtils.safeWriteString(dos,uiProcName);
                CommonUtils.safeWriteString(dos,sound);
                dos.writeInt(number);
                dos.writeInt(prevNumber);
                CommonUtils.safeWriteString(dos,positive);
                CommonUtils.safeWriteString(dos,negative);
                CommonUtils.safeWriteString(dos,userData);
                dos.writeLong(timestamp);
                dos.writeBoolean(showAlways);
                // The array is taken before closing; closing a ByteArrayOutputStream leaves its
                // contents intact.
                result = baos.toByteArray();
                dos.close();
                baos.close();
            }
            catch(Exception e)
            {
                FactoryLogger.getLogger().write(1, LOG_TAG, e);
            }
            return result;
        }
        
        public boolean assign(byte[] data)
        {
            // data must be non-null, since its length is read.
            return assign(data, 0, data.length);
        }
        
        /**
         * Reads in the same order serialize writes. On failure it returns false, and fields read
         * before the error keep their new values, so the object may be partly overwritten.
         */
        public boolean assign(byte[] data, int offset, int len)
        {
            boolean result = true;
            ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, len);
            DataInputStream dis = new DataInputStream(bais);
            try
            {
                id = CommonUtils.safeReadString(dis);
                title = CommonUtils.safeReadString(dis);
                text = CommonUtils.safeReadString(dis);
                iconSmall = CommonUtils.safeReadString(dis);
                iconLarge = CommonUtils.safeReadString(dis);
                iconApp = CommonUtils.safeReadString(dis);
                uiProcName = CommonUtils.safeReadString(dis);
                sound = CommonUtils.safeReadString(dis);
                number = dis.readInt();
                prevNumber = dis.readInt();
                positive = CommonUtils.safeReadString(dis);
                negative = CommonUtils.safeReadString(dis);
                userData = CommonUtils.safeReadString(dis);
                timestamp = dis.readLong();
                showAlways = dis.readBoolean();
                dis.close();
                bais.close();
            }
            catch(Exception e)
            {
                FactoryLogger.getLogger().write(1, LOG_TAG, e);
                result = false;
            }
            return result;
        }
    }
    
    private AlertNotificationListener listener;
    
    protected static final String LOG_TAG = "FW_NOT";
    
    public void setListener(AlertNotificationListener listener)
    {
        this.listener = listener;
    }
    
    public void setNotification(AlertNotification not)
    {
        // A null notification is logged and ignored.
        if(not == null)
        {
            FactoryLogger.getLogger().write(1, LOG_TAG, "setNotification: bad input");
            return;
        }

        showNotification(not);
    }
    
    public void removeNotification(AlertNotification not)
    {
        hideNotification(not);
    }
    
    public void removeAllNotifications()
    {
        hideAllNotifications();
    }
    
    /**
     * When no value was ever stored, the default NOTIFICATION_NOT_CLEARED makes this false.
     */
    public boolean getWasNotificationCleared()
    {
        PersistentSettings notifSettings = new PersistentSettings();
        notifSettings.load(NOTIF_REGISTRY);
        return notifSettings.getValue(WAS_NOTIFICATION_CLEARED, NOTIFICATION_NOT_CLEARED) == NOTIFICATION_CLEARED;
    }
    
    /**
     * Loads the registry, sets the value, then saves it; true stores 0 and false stores 1.
     */
    public void setWasNotificationCleared(boolean wasCleared)
    {
        PersistentSettings notifSettings = new PersistentSettings();
        notifSettings.load(NOTIF_REGISTRY);
        notifSettings.setValue(WAS_NOTIFICATION_CLEARED, wasCleared ? NOTIFICATION_CLEARED : NOTIFICATION_NOT_CLEARED);
        notifSettings.save();
    }
    
    /**
     * Subclasses use this to report opens and dismissals; it is null if setListener was never
     * called.
     */
    protected AlertNotificationListener getListener()
    {
        return listener;
    }
    protected abstract void showNotification(AlertNotification not);
    protected abstract void hideNotification(AlertNotification not);
    protected abstract void hideAllNotifications();
    public abstract void soundNotification(String alias);
}
