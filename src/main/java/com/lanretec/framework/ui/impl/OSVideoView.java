/*
 * Plays one video URI on this SurfaceView through a single MediaPlayer and reports progress to an
 * optional VideoPlayerListener. A player is built only once both a URI (setVideoURI) and a surface
 * (surfaceCreated) are present, and whichever arrives second triggers openVideo. openVideo
 * prepares the player asynchronously, and onPrepared then records the video size and applies any
 * pending seek or start. Requests made before the player is ready are kept in mSeekPosition (-1
 * meaning none) and mWasPlaying. surfaceDestroyed saves these values before releasing the player,
 * so the next surfaceCreated can reopen the video and resume where it left off.
 */
package com.lanretec.framework.ui.impl;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.lanretec.framework.os.impl.FactoryLogger;

import java.io.IOException;

public class OSVideoView extends SurfaceView implements OSMediaManager.VideoPlayer {
	
	protected static final String LOG_TAG = "FW_MEDIA";
	
	/**
	 * May be null, so every callback checks it before notifying.
	 */
	private OSMediaManager.VideoPlayerListener listener;
	
	private Uri mUri;
    /**
     * Cached duration in milliseconds, where 0 means not yet known; openVideo and getDuration
     * reset it.
     */
    private int mDuration;
    private int mVideoWidth;
    private int mVideoHeight;
    private SurfaceHolder mSurfaceHolder = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Set only in onPrepared and cleared whenever a player is created or re-prepared; most calls
     * on mMediaPlayer are gated on it.
     */
    private boolean mIsPrepared;
    /**
     * Pending seek in milliseconds, with -1 meaning none; it is consumed once playback starts or
     * the player is prepared.
     */
    private int mSeekPosition;
    /**
     * A start requested before the player could play, honoured by onPrepared or surfaceChanged,
     * which then clear it.
     */
    private boolean mWasPlaying;
    /**
     * True after MediaPlayer.stop, so start() must call prepareAsync again instead of calling
     * start directly.
     */
    private boolean mIsStopped;
    private int mCurrentBufferPercentage;
    private int mAudioStreamType;

    /**
     * Notifies the listener first, then relayouts only for a non-zero video size, then applies the
     * pending seek and start saved by surfaceDestroyed, setAudioStreamType or calls made before
     * preparation.
     */
    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
        	mIsPrepared = true;

            if (listener != null)
            	listener.onPrepared();
        	
        	mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();

    		FactoryLogger.getLogger().write(3, LOG_TAG, "onPrepared: Video size "+mVideoWidth+", "+mVideoHeight);
        	
            if (mVideoWidth != 0 && mVideoHeight != 0) {
            	forceLayout();
            	invalidate();
                if (listener != null)
                	listener.onVideoSizeChanged(mVideoWidth, mVideoHeight);
            }
            
            // Only a positive pending seek is applied here; both -1 and 0 are skipped.
            if (mSeekPosition > 0) {
                mMediaPlayer.seekTo(mSeekPosition);
                mSeekPosition = -1;
            }
            if (mWasPlaying) {
                mMediaPlayer.start();
                mWasPlaying = false;
                mIsStopped = false;
            }
        }
    };

    private MediaPlayer.OnCompletionListener mCompletionListener =
        new MediaPlayer.OnCompletionListener() {
        // The player is stopped only when a listener is set, and mIsStopped then routes the next
        // start() through prepareAsync.
        public void onCompletion(MediaPlayer mp) {
            if (listener != null) {
                mMediaPlayer.stop();
                mIsStopped = true;
                listener.onCompletion();
            }
        }
    };
    
    private MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener =
        new MediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        		FactoryLogger.getLogger().write(3, LOG_TAG, "onVideoSizeChanged: Video size "+width+", "+height);
                // Skips repeated reports of an unchanged size; setFixedSize resizes the surface
                // buffer to the video's pixel size.
                if (mVideoWidth != width || mVideoHeight != height) {
                    mVideoWidth = width;
                    mVideoHeight = height;
                    getHolder().setFixedSize(mVideoWidth, mVideoHeight);
                    if (listener != null)
                    	listener.onVideoSizeChanged(mVideoWidth, mVideoHeight);
                }
            }
        };

    private MediaPlayer.OnErrorListener mErrorListener =
        new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
        		FactoryLogger.getLogger().write(1, LOG_TAG, "Error: "+framework_err+","+impl_err);
                if (listener != null)
        			listener.onError();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        };

	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
        new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                mCurrentBufferPercentage = percent;
        		if (listener != null)
        		{
        			// Only 0 and 100 are turned into listener events; values in between are just
        			// stored.
        			if (percent == 0)
        				listener.onBufferingStarted();
        			else if (percent == 100)
        				listener.onBufferingStopped();
        		}
            }
        };

    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int w, int h) {

    		FactoryLogger.getLogger().write(3, LOG_TAG, "surfaceChanged: size "+w+", "+h);
        	
            // Resumes only for a prepared player whose surface matches the video size, e.g.
            // 640x360 video on a 640x360 surface; otherwise it waits for a later surfaceChanged.
            boolean isValidState =  (mMediaPlayer != null && mIsPrepared);
            boolean hasValidSize = (mVideoWidth == w && mVideoHeight == h);
            
            if (isValidState && hasValidSize) {
                if (mSeekPosition >= 0 && !mIsStopped) {
                    mMediaPlayer.seekTo(mSeekPosition);
                    mSeekPosition = -1;
                }
                if (mWasPlaying == true) {
                    mMediaPlayer.start();
                    mWasPlaying = false;
                    mIsStopped = false;
                }
            }
        }

        public void surfaceCreated(SurfaceHolder holder) {
    		FactoryLogger.getLogger().write(3, LOG_TAG, "surfaceCreated: created");
            // The stored holder is the second condition openVideo checks.
            mSurfaceHolder = holder;
            openVideo();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
        	FactoryLogger.getLogger().write(3, LOG_TAG, "surfaceDestroyed: destroyed");
            // after we return from this we can't use the surface any more
            mSurfaceHolder = null;
            // Position and play state must be read through isPlaying and getCurrentPosition before
            // release, because afterwards they can only come from mSeekPosition and mWasPlaying.
            if (mMediaPlayer != null) {
                mWasPlaying = isPlaying();
                mSeekPosition = getCurrentPosition();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    };
	
	public OSVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView();
	}

	public OSVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initVideoView();
	}

	public OSVideoView(Context context) {
		super(context);
		initVideoView();
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.ui.impl.OSMediaManager.VideoPlayer#getView()
	 */
	public View getView() {
		return this;
	}

	/* (non-Javadoc)
	 * @see android.view.SurfaceView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the video size for UNSPECIFIED and the spec size otherwise; the
        // larger side is then shrunk to keep the aspect ratio. Example: a 640x360 video in EXACTLY
        // 1000x1000 gives 640*1000 > 360*1000, so height = 360*1000/640 = 562, measuring 1000x562.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            if ( mVideoWidth * height  > mVideoHeight * width ) {
                height = mVideoHeight * width / mVideoWidth;
            } else if ( mVideoWidth * height  < mVideoHeight * width ) {
                width = mVideoWidth * height / mVideoHeight;
            }
        }
		FactoryLogger.getLogger().write(3, LOG_TAG, "onMeasure: Setting dimentions "+width+", "+height);
        setMeasuredDimension(width, height);
    }

	/**
	 * Clamps desiredSize by the spec. Example: desired 640 with AT_MOST 480 gives 480; any mode
	 * not listed returns desiredSize.
	 */
	public int resolveAdjustedSize(int desiredSize, int measureSpec) {
        int result = desiredSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
        case MeasureSpec.UNSPECIFIED:
            /* Parent says we can be as big as we want. Just don't be larger
             * than max size imposed on ourselves.
             */
            result = desiredSize;
            break;

        case MeasureSpec.AT_MOST:
            // Parent says we can be as big as we want, up to specSize.
            // Don't be larger than specSize, and don't be larger than
            // the max size imposed on ourselves.
            result = Math.min(desiredSize, specSize);
            break;

        case MeasureSpec.EXACTLY:
            // No choice. Do what we are told.
            result = specSize;
            break;
        }
        return result;		
	}
    
    private void initVideoView() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        // Registers the surface callbacks that drive opening and releasing the player. The
        // push-buffer type lets MediaPlayer draw into the surface on older platform versions.
        getHolder().addCallback(mSHCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(false);
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public void setVideoPath(String path, int audioStreamType) {
        setVideoURI(Uri.parse(path), audioStreamType);
    }

    /**
     * Clears any pending seek and start, so a new source opens at position 0 without playing;
     * openVideo may defer until the surface exists.
     */
    public void setVideoURI(Uri uri, int audioStreamType) {
        mUri = uri;
        mAudioStreamType = audioStreamType;
        mWasPlaying = false;
        mSeekPosition = -1;
        openVideo();
    }
    
    public void setAudioStreamType(int streamType) {
    	mAudioStreamType = streamType;
    	// The stream type takes effect only when a player is created, so an existing one is
    	// rebuilt with its position and play state saved for onPrepared.
    	if(mMediaPlayer != null) {
    		mWasPlaying = isPlaying();
            mSeekPosition = getCurrentPosition();
    		openVideo();
    	}
    }

	/**
	 * After release, start() only records mWasPlaying until setVideoURI or a new surfaceCreated
	 * runs openVideo.
	 */
	public void stop() {
		if (mMediaPlayer!= null) {
			mMediaPlayer.stop();
			mIsStopped  = true;
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
    private void openVideo() {
    	if (mUri == null || mSurfaceHolder == null) {
    		// not ready for playback just yet, will try again later
    		FactoryLogger.getLogger().write(3, LOG_TAG, "openVideo: No surface or Uri yet - wait");
    		return;
        }
        // Tell the music playback service to pause
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        getContext().sendBroadcast(i);

        // The previous player is reset and released before its replacement is created.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        try {
    		FactoryLogger.getLogger().write(3, LOG_TAG, "openVideo: Creating MediaPlayer reset duration to 0");
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
            // Flags are reset before prepareAsync so no state carries over from the earlier
            // player; the buffer percentage starts at 100 until the first update arrives.
            mIsPrepared = false;
            mIsStopped = false;
            mDuration = 0;
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mCurrentBufferPercentage = 100;
            mMediaPlayer.setDataSource(getContext(), mUri);
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setAudioStreamType(mAudioStreamType);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            // Returns at once; the result comes later through onPrepared or onError.
            mMediaPlayer.prepareAsync();
        } catch (IOException ex) {
    		FactoryLogger.getLogger().write(1, LOG_TAG, "Unable to open content: " + mUri);
    		FactoryLogger.getLogger().write(1, LOG_TAG, ex);
            releaseFailedPlayer();
            return;
        } catch (IllegalArgumentException ex) {
    		FactoryLogger.getLogger().write(1, LOG_TAG, "Unable to open content: " + mUri);
    		FactoryLogger.getLogger().write(1, LOG_TAG, ex);
            releaseFailedPlayer();
            return;
        }
    }

    /**
     * Reached only from openVideo's catch blocks, after mMediaPlayer has been assigned; clearing
     * mWasPlaying drops any pending start.
     */
    private void releaseFailedPlayer() {
        mMediaPlayer.release();
        mMediaPlayer = null;
        mWasPlaying = false;
        if (listener != null)
            listener.onError();
    }
    
    public void refresh() {
    	// Reapplies the last known video size to the surface buffer.
    	getHolder().setFixedSize(mVideoWidth, mVideoHeight);
    }

		
	/* (non-Javadoc)
	 * @see com.lanretec.framework.ui.impl.OSMediaManager.VideoPlayer#setListener(com.lanretec.framework.ui.impl.OSMediaManager.VideoPlayerListener)
	 */
	public void setListener(OSMediaManager.VideoPlayerListener listener) {
		this.listener = listener;
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.ui.impl.OSMediaManager.VideoPlayer#start()
	 */
	public void start() {
        // Three cases: a stopped player is re-prepared; a prepared player starts at once and then
        // applies any pending seek; otherwise the request is only recorded for onPrepared or
        // surfaceChanged.
        if (mMediaPlayer != null && mIsPrepared && mIsStopped) {
            // A player stopped at completion must be prepared again; onPrepared then starts it.
            mIsPrepared = false;
            mWasPlaying = true;
            mMediaPlayer.prepareAsync();
        } else if (mMediaPlayer != null && mIsPrepared) {
            mMediaPlayer.start();
            mIsStopped = false;
            if (mSeekPosition >= 0) {
                mMediaPlayer.seekTo(mSeekPosition);
                mSeekPosition = -1;
            }
            mWasPlaying = false;
        } else {
        	mWasPlaying = true;
        }
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.ui.impl.OSMediaManager.VideoPlayer#pause()
	 */
	public void pause() {
        // The paused position is saved in mSeekPosition. Example: pausing at 5000 makes
        // getCurrentPosition return 5000 and the next start seek to 5000.
        if (mMediaPlayer != null && mIsPrepared) {
            if (mMediaPlayer.isPlaying()) {
                mSeekPosition = getCurrentPosition();
                mMediaPlayer.pause();
            }
        }
        mWasPlaying = false;
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.ui.impl.OSMediaManager.VideoPlayer#getDuration()
	 */
	public int getDuration() {
        // A positive duration is cached; a value of 0 or less is fetched again on the next call.
        if (mMediaPlayer != null && mIsPrepared) {
            if (mDuration > 0) {
                return mDuration;
            }
            mDuration = mMediaPlayer.getDuration();
            return mDuration;
        }
        mDuration = 0;
        return mDuration;
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.ui.impl.OSMediaManager.VideoPlayer#getCurrentPosition()
	 */
	public int getCurrentPosition() {
	    // The player is queried only while it plays; otherwise the pending seek is reported, or 0
	    // if there is none.
	    if (mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying()) {
            return mMediaPlayer.getCurrentPosition();
        } else {
        	if (mSeekPosition >= 0)
        		return mSeekPosition;
        	else
        		return 0;
        }
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.ui.impl.OSMediaManager.VideoPlayer#seekTo(int)
	 */
	public void seekTo(int msec) {
	    // When not playing, the seek is deferred to the next start, onPrepared (if positive) or
	    // surfaceChanged.
	    if (mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.seekTo(msec);
            mSeekPosition = -1;
        } else {
            mSeekPosition = msec;
        }
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.ui.impl.OSMediaManager.VideoPlayer#isPlaying()
	 */
	public boolean isPlaying() {
	    return (mMediaPlayer != null && mIsPrepared) ? mMediaPlayer.isPlaying() : false;
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.ui.impl.OSMediaManager.VideoPlayer#getBufferPercentage()
	 */
	public int getBufferPercentage() {
	    // Returns 0 without a player; otherwise the last reported value, which stays 100 until the
	    // first buffering update.
	    return (mMediaPlayer != null) ? mCurrentBufferPercentage : 0;
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.ui.impl.OSMediaManager.VideoPlayer#setVolume(float, float)
	 */
	public void setVolume(float leftVolume, float rightVolume) {
        // Applies only to the current player and is not stored, so a player built later by
        // openVideo starts at its own default volume.
        if (mMediaPlayer != null) {
        	mMediaPlayer.setVolume(leftVolume, rightVolume);
        }		
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.ui.impl.OSMediaManager.VideoPlayer#isPrepared()
	 */
	public boolean isPrepared()
	{
		return mIsPrepared;
	}

}
