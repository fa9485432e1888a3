package com.lanretec.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest {
	private final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
	private final CountDownLatch release = new CountDownLatch(1);

	/** Plays the engine: owns a message loop, handles its failures, and sets timers on its loop. */
	private class Engine extends EventDispatcher.EventListener implements EventDispatcher.ErrorListener, SCTimer.SCTimerListener {
		public void onEvent(Object data) {
			seen.add(Thread.currentThread().getName() + ":" + data);
			if ("fail".equals(data))
				throw new IllegalStateException("fail");
			if ("block".equals(data)) {
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			if ("timers".equals(data)) {
				new SCTimer(this).setTimer(100, "late");
				new SCTimer(this).setTimer(20, "early");
				SCTimer cancelled = new SCTimer(this);
				cancelled.setTimer(50, "cancelled");
				cancelled.resetTimer();
			}
		}

		public void destroy() {
		}

		public void onError(EventDispatcher.EventListener listener, Object data) {
			seen.add("error:" + data);
		}

		public void scTimerOnTimer(Object userData) {
			seen.add(Thread.currentThread().getName() + ":" + userData);
		}
	}

	private String next() throws InterruptedException {
		return seen.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void messageLoopDeliversInOrderOnItsThread() throws Exception {
		Engine engine = new Engine();
		String loop = EventDispatcher.createMessageLoop(engine);
		engine.setMessageLoopId(loop);

		EventDispatcher.postMessage(engine, "a");
		EventDispatcher.postMessage(engine, "fail");
		EventDispatcher.postMessage(engine, "b");
		assertEquals(loop + ":a", next());
		assertEquals(loop + ":fail", next());
		assertEquals("error:fail", next());
		assertEquals(loop + ":b", next());

		// timers set on the loop fire there, in time order; a reset timer does not fire
		EventDispatcher.postMessage(engine, "timers");
		assertEquals(loop + ":timers", next());
		assertEquals(loop + ":early", next());
		assertEquals(loop + ":late", next());

		// a cleaned queue drops what was not delivered yet
		EventDispatcher.postMessage(engine, "block");
		assertEquals(loop + ":block", next());
		EventDispatcher.postMessage(engine, "dropped");
		EventDispatcher.cleanListenerQueue(engine);
		EventDispatcher.postMessage(engine, "kept");
		release.countDown();
		assertEquals(loop + ":kept", next());

		EventDispatcher.destroyMessageLoop(loop);

		// a listener outside any message loop gets its messages on the main looper
		Engine ui = new Engine();
		EventDispatcher.postMessage(ui, "ui");
		assertNull(seen.poll());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Looper.getMainLooper().getThread().getName() + ":ui", next());
		assertNull(seen.poll(200, TimeUnit.MILLISECONDS));
	}
}
