/*
 * IMAP adapter variant that answers every incoming notification with one fixed INBOX action,
 * ignoring its bytes, and on destroy also clears its EventDispatcher listener queue.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.utils.EventDispatcher;

import java.util.Vector;

class UnisysAdapter extends IMAPAdapter {    
    public int onIncomingMessage(byte[] data, Vector smsActions) {
        VVMAdapter.SMSAction action = new VVMAdapter.SMSAction(0, 0, "INBOX");
        smsActions.addElement(action);
        return 1;
    }
    
    public void destroy() {
         super.destroy();
         EventDispatcher.cleanListenerQueue(this);
    }
}
