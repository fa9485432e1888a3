package com.lanretec.vvm.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanretec.framework.os.impl.OSEngineProcess;
import com.lanretec.framework.utils.EventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProtocolManagerTest {
	/** Waits until the engine's message loop has handled what was queued on it. */
	private static void drain(VVMEngine engine) throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			final CountDownLatch done = new CountDownLatch(1);
			EventDispatcher.EventListener marker = new EventDispatcher.EventListener() {
				public void onEvent(Object data) { done.countDown(); }
				public void destroy() { }
			};
			marker.setMessageLoopId(engine.getMessageLoopId());
			EventDispatcher.postMessage(marker, null);
			assertTrue(done.await(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void protocolsLoadFromAssetsAndEngineCreatesTheNamedAdapter() throws Exception {
		ProtocolManager pm = ProtocolManager.getInstance();
		int[] types = {0, 1, 2, 4, 5, 7};
		String[] adapters = {"HTTPAdapter", "IMAPAdapter", "ComverseAdapter", "UnisysAdapter", "EricssonAdapter", "OMTPAdapter"};
		assertEquals(types.length, pm.getProtocols().length);

		// what the engine and the screens read from a protocol's entry
		ProtocolManager.Protocol comverse = pm.getProtocolByType(2);
		assertEquals("Comverse", comverse.getName());
		assertArrayEquals(new int[] {1, 3}, comverse.getCustomCommands());
		assertArrayEquals(new int[] {1, 2}, comverse.getGreetingTypes());
		assertEquals(0, pm.getProtocolByType(0).getCustomCommands().length);
		ProtocolManager.StorageProps[] storages = comverse.getSupportedStorages();
		assertEquals("INBOX", storages[0].storageName);
		assertEquals(4 | 8, storages[0].storageFlags);
		assertEquals("GREETINGS", storages[1].storageName);
		assertEquals(4 | 2 | 0x20, storages[1].storageFlags);
		ProtocolManager.SettingsField host = comverse.getFields()[2];
		assertEquals(2, host.getFieldType());
		host.saveValue("imap.example");
		assertEquals("imap.example", VVMSettings.get("PROTO_HOST", "", 2));

		// the engine creates the adapter of the protocol the setting names
		OSEngineProcess service = Robolectric.buildService(OSEngineProcess.class).get();
		for (int i = 0; i < types.length; i++) {
			VVMSettings.set("VVM_PROTOCOL", types[i]);
			VVMSettings.saveSettings();
			VVMEngine engine = new VVMEngine(new EngineMain(service));
			assertEquals("com.lanretec.vvm.engine." + adapters[i], engine.getVvmAdapter().getClass().getName());
			assertEquals(types[i], engine.getVvmAdapter().getProtocol());
			drain(engine);
			engine.destroy();
		}
		VVMSettings.set("VVM_PROTOCOL", 0);
		VVMSettings.saveSettings();
	}
}
