package com.lanretec.framework.ui.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.os.impl.OSEngineProcess;
import com.lanretec.framework.ui.IPC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
// the manifest's Application starts the engine; this test binds only its IPC service
@Config(application = android.app.Application.class)
public class OSIPCServiceBinderTest {
	static final String SESSION = "com.lanretec.vvm.engine.VVMIPCBinder";

	/** Records the peer events; answers a request with its int plus one and its bytes. */
	static class Peer implements IPC.IPCListener {
		Vector<String> events = new Vector<String>();
		public void onSessionOpened() { events.add("opened"); }
		public void IPCOnError(int error) { events.add("error"); }
		public void IPCOnPeerConnected(String peer) { events.add("+" + peer); }
		public void IPCOnPeerDisconnected(String peer) { events.add("-" + peer); }
		public void IPCOnMessage(IPC.IPCMessage request, IPC.IPCMessage response) {
			response.setIntPayload(request.getIntPayload() + 1);
			response.setPayload(request.getPayload());
		}
	}

	@Test
	public void sessionDeliversMessagesBetweenPeers() {
		OSContext.setContext(RuntimeEnvironment.getApplication());
		// the engine service gives the binder that the session's action names
		IBinder binder = Robolectric.buildService(OSEngineProcess.class).get().onBind(new Intent(SESSION));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), OSEngineProcess.class), binder);
		IPC app = FactoryIPC.getIPC(SESSION, "THEAPP");
		IPC engine = FactoryIPC.getIPC(SESSION, "THEENGINE");
		Peer appPeer = new Peer(), enginePeer = new Peer();
		app.setListener(appPeer);
		engine.setListener(enginePeer);
		assertEquals(0, engine.openSession(SESSION));
		assertEquals(0, app.openSession(SESSION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.peerConnected("THEENGINE"));
		assertTrue(engine.peerConnected("THEAPP"));
		assertEquals("[opened, +THEAPP]", enginePeer.events.toString());
		assertEquals("[+THEENGINE, opened]", appPeer.events.toString());

		// the request reaches the peer it names, whose answer comes back in the response
		IPC.IPCMessage response = app.createMessage();
		assertEquals(0, app.sendMessage(app.createMessage(7, new byte[] {1, 2}, "THEENGINE"), response));
		assertEquals(8, response.getIntPayload());
		assertArrayEquals(new byte[] {1, 2}, response.getPayload());
		response = engine.createMessage();
		assertEquals(0, engine.sendMessage(engine.createMessage(1, null, "THEAPP"), response));
		assertEquals(2, response.getIntPayload());
		// no such peer in the session
		assertEquals(-1, app.sendMessage(app.createMessage(7, null, "OTHER"), app.createMessage()));

		// a peer that leaves is reported to the other, which can no longer reach it
		FactoryIPC.destroyInstance(SESSION, "THEENGINE");
		assertFalse(app.peerConnected("THEENGINE"));
		assertEquals("-THEENGINE", appPeer.events.lastElement());
		assertEquals(-1, app.sendMessage(app.createMessage(7, null, "THEENGINE"), app.createMessage()));
		FactoryIPC.destroyAll();
	}
}
