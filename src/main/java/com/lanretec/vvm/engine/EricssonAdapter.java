/*
 * IMAP adapter whose destroy also removes its pending dispatcher messages.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.utils.EventDispatcher;

class EricssonAdapter extends IMAPAdapter {
	public void destroy() {
		super.destroy();
		EventDispatcher.cleanListenerQueue(this);
	}
}
