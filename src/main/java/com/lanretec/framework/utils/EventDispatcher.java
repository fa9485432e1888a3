package com.lanretec.framework.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lanretec.framework.os.impl.FactoryLogger;

import java.util.Hashtable;

/**
 * Delivers posted messages to listeners, one at a time, on message loops. A message loop is a named
 * thread, and its id is the thread name. A listener belongs to the loop named by its message loop id,
 * which is the name of the thread that created it unless set otherwise. Messages for a listener
 * whose id names no message loop are delivered on the main looper.
 */
public class EventDispatcher
{
	static final String LOG_TAG = "FW_EVENT";

	public static interface ErrorListener
	{
		/**
		 * Called on the message loop when a listener of that loop failed while handling data.
		 */
		public void onError(EventListener listener, Object data);
	}

	public static abstract class EventListener
	{
		private String messageLoopId = Thread.currentThread().getName();

		public String getMessageLoopId()
		{
			return messageLoopId;
		}

		public void setMessageLoopId(String id)
		{
			messageLoopId = id;
		}

		public abstract void onEvent(Object data);

		public abstract void destroy();
	}

	private static class MessageLoop
	{
		HandlerThread thread;
		Handler handler;
		ErrorListener errorListener;
	}

	private static Hashtable<String, MessageLoop> loops = new Hashtable<String, MessageLoop>();
	private static int loopCount;

	private EventDispatcher() { }

	/**
	 * Starts a new message loop on its own thread and returns its id. A listener that is an
	 * ErrorListener is told about the failures of the loop's listeners.
	 */
	public static String createMessageLoop(EventListener listener)
	{
		MessageLoop loop = new MessageLoop();
		synchronized (loops)
		{
			loop.thread = new HandlerThread("MessageLoop_" + (++loopCount));
		}
		loop.thread.start();
		loop.handler = new Handler(loop.thread.getLooper());
		if (listener instanceof ErrorListener)
			loop.errorListener = (ErrorListener)listener;
		loops.put(loop.thread.getName(), loop);
		FactoryLogger.getLogger().write(3, LOG_TAG, "message loop created " + loop.thread.getName());
		return loop.thread.getName();
	}

	/**
	 * Stops the message loop; messages still queued on it are dropped.
	 */
	public static void destroyMessageLoop(String id)
	{
		MessageLoop loop = (id == null) ? null : loops.remove(id);
		if (loop != null)
		{
			loop.handler.removeCallbacksAndMessages(null);
			loop.thread.quit();
			FactoryLogger.getLogger().write(3, LOG_TAG, "message loop destroyed " + id);
		}
	}

	/**
	 * Queues data for the listener; its onEvent receives it later on the listener's message loop.
	 */
	public static void postMessage(final EventListener listener, final Object data)
	{
		final MessageLoop loop = getLoop(listener);
		Handler handler = (loop == null) ? getMainHandler() : loop.handler;
		Message msg = Message.obtain(handler, new Runnable()
		{
			public void run()
			{
				try
				{
					listener.onEvent(data);
				}
				catch (Exception e)
				{
					FactoryLogger.getLogger().write(1, LOG_TAG, e, "onEvent failed");
					if (loop != null && loop.errorListener != null)
						loop.errorListener.onError(listener, data);
				}
			}
		});
		// The listener marks its messages, so cleanListenerQueue can find them.
		msg.obj = listener;
		handler.sendMessage(msg);
	}

	/**
	 * Drops the messages queued for the listener that have not been delivered yet.
	 */
	public static void cleanListenerQueue(EventListener listener)
	{
		MessageLoop loop = getLoop(listener);
		Handler handler = (loop == null) ? getMainHandler() : loop.handler;
		handler.removeCallbacksAndMessages(listener);
	}

	private static MessageLoop getLoop(EventListener listener)
	{
		String id = listener.getMessageLoopId();
		return (id == null) ? null : loops.get(id);
	}

	private static Handler mainHandler;

	private static synchronized Handler getMainHandler()
	{
		if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper())
			mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}
}
