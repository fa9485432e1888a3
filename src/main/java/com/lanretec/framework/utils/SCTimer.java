/*
 * One-shot timers that deliver their expiry through EventDispatcher. Every SCTimer shares one
 * static TimerThread, which keeps pending tasks sorted by due time and posts the head task to its
 * timer once it is due. onEvent calls the listener only if the posted task is still the timer's
 * current one, so a cancelled or replaced task is ignored. A timer has at most one task queued,
 * because scheduling cancels the previous one.
 */
package com.lanretec.framework.utils;

import java.util.Vector;

public class SCTimer extends EventDispatcher.EventListener 
{	
	/**
	 * Task from the last setTimer; null when not set, reset or already fired.
	 */
	Object timerRef;
	Object userData;
	SCTimerListener timerListener;
	
	public static interface SCTimerListener {    
        public void scTimerOnTimer(Object userData);
	}	
	
	public SCTimer(SCTimerListener iListener)
	{
		timerListener = iListener;		
	}

	public void setListener(SCTimerListener iListener)
	{
		timerListener = iListener;
	}	
    
    @Override
	public void onEvent(Object data) 
    {    	
    	 //check if is relevant event
        if(timerRef==data){
        	// Cleared before the callback, so a setTimer made inside the callback stays in effect.
        	timerRef = null;
        	timerListener.scTimerOnTimer(userData);	        
        }
	}                    
 
    public void setTimer(long timeout) 
    { 
    	setTimer(timeout, null);
    }
    
    public void setTimer(long timeout,Object iUserData) 
    {    	
    	userData = iUserData;
    	// Replaces any pending task of this timer; the returned task is what onEvent later
    	// matches.
    	timerRef = timerThread.scheduleTask(this, timeout);    	
    } 
    
    public void resetTimer() 
    {
    	timerThread.cancelTask(this);
    	timerRef = null;    	
    }    
    
    public long getRemainingTime()
	{
		Object ref = timerRef;
		if (ref instanceof TimerThread.RunnableTask)
			return ((TimerThread.RunnableTask) ref).time - System.currentTimeMillis();
		// scheduledTime is shared by all timers, so when this timer is not set this reflects the
		// most recently scheduled task of any timer.
		return timerThread.getRemainingTime();
	}
    
    public boolean isSet() 
    {    	
    	return timerRef != null;
    }
    
    @Override
	public void destroy()
	{
		// Cancelling first stops the thread from posting new events for this timer after its queue
		// is cleaned.
		resetTimer();	
		EventDispatcher.cleanListenerQueue(this);
	}
	
    
    static TimerThread timerThread = new TimerThread();
	
	static class TimerThread {
		
		static class RunnableTask {
			
			private SCTimer timer;
			long time;
			
			public RunnableTask(SCTimer iTimer,long ischeduledTime) {				
				timer = iTimer;
				time = ischeduledTime;
			}
			
			public void trigger() 
			{
				EventDispatcher.postMessage(timer, this);
			}
		}
		
		protected Vector runnables = new Vector();

		protected Thread timerThread = new Thread("TimerThread") {
			public void run() {
				try {
					while (true) {
						RunnableTask task = null;
						// The thread waits until the head task is due, and a notify from
						// scheduleTask or cancelTask wakes it to recheck the head.
						synchronized (runnables) {
							if (runnables.size() > 0) {

								task = (RunnableTask) runnables.elementAt(0);

								long diff = task.time - System.currentTimeMillis();
								if (diff > 0) {

									task = null;
									runnables.wait(diff);
								}
							} else {
								runnables.wait();
							}
						}

						if (task != null) {
							// The task is triggered outside the lock, and removeElement matches by
							// identity, so a task cancelled meanwhile is simply not found.
							task.trigger();
							synchronized (runnables) {
								runnables.removeElement(task);
							}
						}
					}
				} catch (InterruptedException ie) {
					;
				}
			}
		};

		public TimerThread() {

			timerThread.start();
		}
		
		private long scheduledTime = 0;

		public long getRemainingTime()
		{
			return scheduledTime - System.currentTimeMillis();
		}
		
		public Object scheduleTask(SCTimer iTimer,long timeout) {

			synchronized(runnables) {
				
				cancelTask(iTimer);
				
				scheduledTime = (System.currentTimeMillis() + timeout);
				

				RunnableTask task = new RunnableTask(iTimer,scheduledTime);

				// Find sorted insertion position
				int pos = 0;
				int size = runnables.size();

				// Strict < places a task after others with the same time; for example, times 100
				// and 200 with a new 150 give position 1.
				while (pos < size
						&& ((RunnableTask) runnables.elementAt(pos)).time < task.time)
					pos++;

				runnables.insertElementAt(task, pos);

				runnables.notify();

				return task;
			}
		}	

		public void cancelTask(SCTimer iTimer)
		{
			synchronized (runnables) 
			{

				int size = runnables.size();

				for (int i = 0; i < size; i++) {

					RunnableTask task = (RunnableTask) runnables.elementAt(i);
					// Stops at the first match, since scheduleTask cancels before inserting.
					if (task.timer == iTimer ) {

						runnables.removeElementAt(i);

						runnables.notify();
						break;
					}
				}
			}
		}		
	}
}
