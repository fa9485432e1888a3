/*
 * Abstract base for a single audio/video player and recorder. Public calls check that the caller
 * owns the current listener and that no phone call is active, then forward to the do* methods a
 * platform subclass implements. The one listenerHandler field marks the owner: the caller owns it
 * when its thread name equals the handler's message loop id. Starting play or record replaces the
 * handler, and passing forceIfBusy lets any caller take over. Subclasses report progress through
 * notifyListener, which updates the play/record state and posts the event to the handler, which
 * passes it on only while it is still current.
 */
package com.lanretec.framework.ui;

import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryTelephony;
import com.lanretec.framework.utils.EventDispatcher;

import java.io.OutputStream;

public abstract class MediaManager 
{
    private boolean isVideoOnBackground;
    /**
     * Returned by setupCamera to describe the chosen camera: whether it has flash, its zoom limit,
     * its effect names and its frame size.
     */
    public static class VideoRecorderSettings
    {
        public boolean isFlashSupported;
        public int maxZoomFactor;
        public String[] effects;
        public int width,height;
    };
    /**
     * Events arrive as one of the int codes below, and each code equals its position in PM_STATES,
     * which notifyListener uses to log the event name.
     */
    public interface MediaManagerListener
    {
        public static final int PM_STARTED = 0;
        public static final int PM_STOPPED = PM_STARTED+1;
        public static final int PM_END_OF_MEDIA = PM_STOPPED+1;
        public static final int PM_DEVICE_UNAVAILABLE = PM_END_OF_MEDIA+1;
        public static final int PM_ERROR = PM_DEVICE_UNAVAILABLE+1;
        public static final int PM_RECORD_STARTED = PM_ERROR+1;
        public static final int PM_RECORD_STOPPED = PM_RECORD_STARTED+1;
        public static final int PM_RECORD_ERROR = PM_RECORD_STOPPED+1;
        public static final int PM_BUFFERING_STARTED = PM_RECORD_ERROR+1;
        public static final int PM_BUFFERING_STOPPED = PM_BUFFERING_STARTED+1;
        public static final int PM_DEVICE_INTERRUPTED = PM_BUFFERING_STOPPED+1;
        public static final int PM_DEVICE_IN_CALL = PM_DEVICE_INTERRUPTED+1;
        public static final int PM_NOTIFY = PM_DEVICE_IN_CALL+1;
        public static final int PM_SPEAKER_SATE_CHANGE = PM_NOTIFY+1;

        /**
         * Must keep the same order as the codes above, since a code indexes this array directly;
         * e.g. PM_ERROR is 4 and PM_STATES[4] is "PM_ERROR".
         */
        public static final String[] PM_STATES = 
        {
                "PM_STARTED",
                "PM_STOPPED",
                "PM_END_OF_MEDIA",
                "PM_DEVICE_UNAVAILABLE",
                "PM_ERROR",
                "PM_RECORD_STARTED",
                "PM_RECORD_STOPPED",
                "PM_RECORD_ERROR",
                "PM_BUFFERING_STARTED",
                "PM_BUFFERING_STOPPED",
                "PM_DEVICE_INTERRUPTED",
                "PM_DEVICE_IN_CALL",
                "PM_NOTIFY",
                "PM_SPEAKER_SATE_CHANGE",
        };
        void playerUpdate(int event);
    };
    
    /**
     * Vertical bits sit in the low nibble and horizontal bits in the next one, so one value of
     * each can be ORed together; e.g. VIDEOALIGN_VCENTER | VIDEOALIGN_HCENTER is 0x03 | 0x30 =
     * 0x33, and each center value is both of its edge bits set.
     */
    public static final int VIDEOALIGN_TOP = 0x01;
    public static final int VIDEOALIGN_BOTTOM = 0x02;
    public static final int VIDEOALIGN_VCENTER = VIDEOALIGN_TOP | VIDEOALIGN_BOTTOM;
    public static final int VIDEOALIGN_LEFT = 0x10;
    public static final int VIDEOALIGN_RIGHT = 0x20;
    public static final int VIDEOALIGN_HCENTER = VIDEOALIGN_LEFT | VIDEOALIGN_RIGHT;
    
    public static final int AUDIO_MODE_NORMAL = 0;
    public static final int AUDIO_MODE_VIBRATE = 1;
    public static final int AUDIO_MODE_SILENT = 2;
    public static final int MIN_VOLUME = 0;
    public static final int MAX_VOLUME = 100;
    /**
     * Values held by state; state is assigned rather than ORed, so it is only ever one of these at
     * a time.
     */
    public static final int MEDIA_STATE_NONE = 0x00;
    public static final int MEDIA_STATE_PLAY = 0x01;
    public static final int MEDIA_STATE_RECORD = 0x02;
    protected static final String LOG_TAG = "FW_MEDIA";
    /**
     * Obtained once per instance and queried on every isInCall check.
     */
    private Telephony telephony = FactoryTelephony.getTelephonyObserver();
    public static final int CAMERA_TYPE_BACK = 1;
    public static final int CAMERA_TYPE_FRONT = 2;
    /**
     * Changed only by notifyListener and close, so starting play or record does not set it until
     * the subclass reports PM_STARTED or PM_RECORD_STARTED.
     */
    private int state = MEDIA_STATE_NONE;
    
    protected abstract void doSeekTo(long ms);
    public abstract long getDuration() ;
    public abstract long getCurrentPosition();
    public abstract int getVolume();
    public abstract void setVolume(int percent);
    public abstract int getMode();
    public abstract void setSpeaker(boolean on);
    public abstract boolean speakerOn();
    public abstract void setupVideoDisplay(int x, int y, int width, int height);
    public abstract void setupVideoDisplay(int x, int y, int width, int height, int overlap_order);
    public abstract void hideVideo();
    
    protected abstract void doPausePlay();
    protected abstract void doResumePlay();
    protected abstract void doStopPlayer();
    protected abstract void doStopRecord();
    protected abstract void doStartPlay(StorageInputStream content, String mime, Object lh);
    protected abstract void doStartPlay(String urlOrFilePath, String mime, Object lh);
    protected abstract void doStartRecord(OutputStream content, String mime, Object lh);
    protected abstract int doGetBufferPercentage();
    
    /**
     * Default for platforms that cannot pause a recording; onPause swallows this exception, while
     * pauseRecord lets it reach the caller.
     */
    protected void doPauseRecord()
    {
        throw new UnsupportedOperationException("Pause/Resume record is not supported");
    }
    
    protected void doResumeRecord()
    {
        throw new UnsupportedOperationException("Pause/Resume record is not supported");
    }
    
    /**
     * Subclasses call this for each player event; the int parameter is the event code and shadows
     * the field. Stop-type events clear state only if it matches the activity they end, so
     * PM_STOPPED during recording leaves MEDIA_STATE_RECORD in place. Codes outside the switch,
     * such as PM_BUFFERING_STARTED, leave state unchanged.
     */
    protected void notifyListener(int state, Object event)
    {
        switch(state)
        {
        case MediaManagerListener.PM_STARTED:
            this.state = MEDIA_STATE_PLAY;
            break;
        case MediaManagerListener.PM_RECORD_ERROR:
        case MediaManagerListener.PM_RECORD_STOPPED:
            if (this.state == MEDIA_STATE_RECORD)
                this.state = MEDIA_STATE_NONE;
            break;
        case MediaManagerListener.PM_RECORD_STARTED:
            this.state = MEDIA_STATE_RECORD;
            break;
        case MediaManagerListener.PM_END_OF_MEDIA:
        case MediaManagerListener.PM_ERROR:
        case MediaManagerListener.PM_STOPPED:
            if (this.state == MEDIA_STATE_PLAY)
                this.state = MEDIA_STATE_NONE;
            break;
                
        }
        // With a null handler the state still updates, but nothing is logged or sent. A non-null
        // event must be a ListenerHandler, because it is cast both as the post target and into the
        // wrapper, which records the handler the event was made for.
        if(event != null)
        {
            FactoryLogger.getLogger().write(3, LOG_TAG, "Media notifyListener " + MediaManagerListener.PM_STATES[state]);
            EventDispatcher.postMessage((EventDispatcher.EventListener) event, new EventWrapper(state, (ListenerHandler)event));
        }
    }
    
    public int getState()
    {
        return this.state;
    }
    
    public boolean isVideoOnBackground()
    {
        return this.isVideoOnBackground;
    }
    
    public void setVideoOnBackground(boolean isTrue)
    {
        this.isVideoOnBackground = isTrue;
    }
    
    public void onPause()
    {
        // Unlike pausePlay, this runs without the ownership check.
        doPausePlay();
        // A recording that cannot pause goes on; the camera is paused all the same.
        try
        {
            doPauseRecord();
        }
        catch (UnsupportedOperationException e)
        {
        }
        pauseCamera();
    }

    /**
     * Stops the player and recorder and releases the camera whatever thread owns the listener.
     * listenerHandler is kept, so the previous owner still gates later calls.
     */
    public void close()
    {
        state = MEDIA_STATE_NONE;
        FactoryLogger.getLogger().write(3, LOG_TAG, "close start");
        doStopPlayer();
        doStopRecord();
        releaseCamera();
        FactoryLogger.getLogger().write(3, LOG_TAG, "close end");
    }
    
    /**
     * Runs startPlay's admission test without side effects: (no handler, or caller owns it, or
     * forceIfBusy) and not in a call.
     */
    public boolean willStartPlay(boolean forceIfBusy)
    {
        String curThreadName = Thread.currentThread().getName();
        boolean inCall = isInCall();
        return ((listenerHandler == null || listenerHandler.getMessageLoopId().equals(curThreadName)) || forceIfBusy) && (!inCall);
    }
    
    /**
     * Returns true only when playback was handed to doStartPlay.
     */
    public boolean startPlay(StorageInputStream content, String mime, MediaManagerListener listener, boolean forceIfBusy) 
    {
        boolean result = false;
        FactoryLogger.getLogger().write(3, LOG_TAG, "startPlay");

        String curThreadName = Thread.currentThread().getName();

        boolean inCall = isInCall();

        // Admission: no current handler, the caller's thread name equals the handler's message
        // loop id, or forceIfBusy. Otherwise nothing changes and false is returned.
        if ((listenerHandler == null || listenerHandler.getMessageLoopId().equals(curThreadName)) || forceIfBusy)
        {
        
            // During a call the running media is left alone; only the listener is replaced, and
            // the new one receives PM_DEVICE_IN_CALL.
            if (!inCall)
            {
                doStopPlayer();
                doStopRecord();
            }

            // Replacing the handler silences the old listener: its queued events still reach
            // ListenerHandler.onEvent but fail the eventLH == listenerHandler check. A null
            // listener leaves no owner, so any thread may then control playback.
            listenerHandler = null;
            
            if(listener != null)
                listenerHandler = new ListenerHandler(listener);
            
            if (inCall)
            {
                notifyListener(MediaManagerListener.PM_DEVICE_IN_CALL, listenerHandler);
            }
            else
            {
                doStartPlay(content, mime, listenerHandler);
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Defaults the MIME type to "audio/amr".
     */
    public boolean startPlay(String urlOrFilePath, MediaManagerListener lh, boolean forceIfBusy) 
    {
        return startPlay(urlOrFilePath, "audio/amr", lh, forceIfBusy);
    }
    
    /**
     * Same admission and in-call flow as the stream overload, but it passes a path or URL to the
     * subclass.
     */
    public boolean startPlay(String urlOrFilePath, String mime, MediaManagerListener listener, boolean forceIfBusy) 
    {
        boolean result = false;
        FactoryLogger.getLogger().write(3, LOG_TAG, "startPlay");

        boolean inCall = isInCall();
        
        String curThreadName = Thread.currentThread().getName();

        if ((listenerHandler == null || listenerHandler.getMessageLoopId().equals(curThreadName)) || forceIfBusy)
        {
            if (!inCall)
            {
                doStopPlayer();
                doStopRecord();
            }

            listenerHandler = null;
            
            if(listener != null)
                listenerHandler = new ListenerHandler(listener);

            if (inCall)
            {
                notifyListener(MediaManagerListener.PM_DEVICE_IN_CALL, listenerHandler);
            }
            else
            {            
                doStartPlay(urlOrFilePath, mime, listenerHandler);
                result = true;
            }   
        }
        return result;
    }
    
    /**
     * Callers that are not the owner get 0 instead of the real figure.
     */
    public int getBufferPercentage()
    {
        if (listenerHandler == null || listenerHandler.getMessageLoopId().equals(Thread.currentThread().getName()))
        {
            return doGetBufferPercentage();
        }
        return 0;
    }

    /**
     * Ignored without notice for callers that are not the owner; pausePlay, resumePlay,
     * stopPlayer, stopRecord, pauseRecord and resumeRecord use the same guard.
     */
    public void seekTo(long ms)
    {
        if (listenerHandler == null || listenerHandler.getMessageLoopId().equals(Thread.currentThread().getName()))
        {
            doSeekTo(ms);
        }
    }
    
    public void pausePlay()
    {
        if (listenerHandler == null || listenerHandler.getMessageLoopId().equals(Thread.currentThread().getName()))
        {
            doPausePlay();
        }
    }
    
    /**
     * In a call the owner receives PM_DEVICE_IN_CALL instead of a resume; with no handler,
     * notifyListener sends nothing.
     */
    public void resumePlay()
    {
        if (listenerHandler == null || listenerHandler.getMessageLoopId().equals(Thread.currentThread().getName()))
        {
            if (isInCall())
            {
                notifyListener(MediaManagerListener.PM_DEVICE_IN_CALL, listenerHandler);
            }
            else
            {
                doResumePlay();
            }
        }
    }
    
    public void stopPlayer()
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "stopPlayer");
        if (listenerHandler == null || listenerHandler.getMessageLoopId().equals(Thread.currentThread().getName()))
        {
            doStopPlayer();
        }
    }

    /**
     * The base reports 0, meaning neither CAMERA_TYPE_BACK nor CAMERA_TYPE_FRONT.
     */
    public int getSupportedCameraTypes()
    {
        return 0;
    }
    
    /**
     * startRecord reads this to decide whether a video recording may keep the current recorder
     * running.
     */
    protected boolean isCameraSetup()
    {
        return false;
    }
    
    public VideoRecorderSettings setupCamera(int cameraType, int frameRate, int width, int height, int sampleRate, int channels, int bitsPerSample)
    {
        throw new UnsupportedOperationException("Camera capture is not supported");
    }
    
    /**
     * No-op defaults, so onPause and close can call these on platforms without a camera.
     */
    public void pauseCamera()
    {
    }
    
    public void releaseCamera()
    {
    }
    
    public boolean getLastCapturedImageAsJpeg(OutputStream out)
    {
        return false;
    }
    
    public void setCameraFlash(boolean on)
    {
        throw new UnsupportedOperationException("Camera capture is not supported");
    }
    
    public void setCameraEffect(String effect)
    {
        throw new UnsupportedOperationException("Camera capture is not supported");
    }
    
    public void setCameraZoomFactor(int value)
    {
        throw new UnsupportedOperationException("Camera capture is not supported");
    }
    
    public void setRecordingMaxBitRate(int videoBitRate, int audioBitRate)
    {
        throw new UnsupportedOperationException("Camera capture is not supported");
    }
    
    /**
     * Unlike startPlay, this has no in-call check; it returns false only when another thread owns
     * the listener and forceIfBusy is false. mime must be non-null, since toLowerCase is called on
     * it.
     */
    public boolean startRecord(OutputStream content, String mime, MediaManagerListener lh, boolean forceIfBusy)
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "startRecord");
        boolean result = false;
        if(listenerHandler != null && (!listenerHandler.getMessageLoopId().equals(Thread.currentThread().getName())) && forceIfBusy == false)
            return result;
        doStopPlayer();
        // For a MIME type starting with "video" in any case, with the camera already set up, the
        // recorder is not stopped; e.g. "Video/mp4" after setupCamera keeps it. Any other type,
        // such as "audio/amr", stops it first.
        if(!(mime.toLowerCase().startsWith("video") && isCameraSetup()))
            doStopRecord();
        listenerHandler = null;
        
        if(lh != null)
            listenerHandler = new ListenerHandler(lh);

        doStartRecord(content, mime, listenerHandler);
        result = true;
        return result;
    }
    
    public void stopRecord()
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "stopRecord");
        if (listenerHandler == null || listenerHandler.getMessageLoopId().equals(Thread.currentThread().getName()))
        {
            doStopRecord();
        }
    }

    public void pauseRecord()
    {
        if (listenerHandler == null || listenerHandler.getMessageLoopId().equals(Thread.currentThread().getName()))
        {
            doPauseRecord();
        }
    }
    
    public void resumeRecord()
    {
        if (listenerHandler == null || listenerHandler.getMessageLoopId().equals(Thread.currentThread().getName()))
        {
            if (isInCall())
            {
                notifyListener(MediaManagerListener.PM_DEVICE_IN_CALL, listenerHandler);
            }
            else
            {
                doResumeRecord();
            }
        }
    }
    
    /**
     * Only the owning thread can detach, and only by passing the same listener instance (compared
     * by reference); otherwise nothing changes.
     */
    public void removeListener(MediaManagerListener listener)
    {
        if(listenerHandler != null && listenerHandler.getMessageLoopId().equals(Thread.currentThread().getName()) && listenerHandler.listener == listener)
            listenerHandler = null;
    }
    
    private boolean isInCall()
    {
        int ps = telephony.getCallStatus();
        
        FactoryLogger.getLogger().write(LOG_TAG, "phone status " + ps);
        
        // status 4 means no call is in progress
        return ps != 4;
    }
    
    /**
     * Carries the event code and the handler it was created for, so onEvent can drop events meant
     * for a handler that has since been replaced.
     */
    private static class EventWrapper 
    {
        EventWrapper(int state, ListenerHandler lh)
        {
            this.state = state;
            this.lh = lh;
        }
        int state;
        ListenerHandler lh;
    };
    
    /**
     * With MIN_VOLUME 0 and MAX_VOLUME 100, a step of 10 gives ten steps from silent to full.
     */
    public int getVolumeStep()
    {
        return 10;
    }
    
    /**
     * Non-static, so onEvent can compare against the manager's current listenerHandler.
     */
    private class ListenerHandler extends EventDispatcher.EventListener
    {
        MediaManagerListener listener;
        ListenerHandler(MediaManagerListener listener)
        {
            this.listener = listener;
        }
        
        /**
         * Drops any events still queued for this handler.
         */
        @Override
        public void destroy()
        {
            EventDispatcher.cleanListenerQueue(this);
        }
        
        @Override
        public void onEvent(Object event)
        {
            EventWrapper ew = (EventWrapper) event;
            ListenerHandler eventLH = ew.lh;
            
            // Delivers the event only while this handler is still the manager's current one and
            // the event was made for it.
            if(listener != null && eventLH == listenerHandler)
                listener.playerUpdate(ew.state);
        }
    };
    
    /**
     * Current owner of the media session; null means no owner, so every guarded call goes through.
     */
    private ListenerHandler listenerHandler;
}
