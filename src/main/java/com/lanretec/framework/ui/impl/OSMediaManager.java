/*
 * Implements the framework's media manager on Android. It plays audio through a MediaPlayer and
 * video through a view class loaded by reflection, records microphone audio into a private
 * temporary file or video through a reflected capture view, and places video and camera views on
 * screen through the main control. Each synchronized do* entry point first stops whatever player
 * is active, builds the new object, and attaches listeners that carry the caller's cookie back
 * through notifyListener; the screen is kept on while media is active. The inner AudioRouting
 * object owns speaker, wired headset and Bluetooth SCO routing, and calls back when the mode
 * changes so a prepared player can move to the new stream type. Shared flags (isPrepared,
 * isPlayWhenPrepared, requestedSeek, isSpeakerInPlayMode) tie the playback, routing and layout
 * paths together.
 */
package com.lanretec.framework.ui.impl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothProfile.ServiceListener;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;

import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.os.impl.OSFSStreamStorage.FSInputStream;
import com.lanretec.framework.os.impl.OSReceivers;
import com.lanretec.framework.os.impl.OSReceivers.BluetoothCallback;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.os.impl.UtilsOS.ReflectionWrapper;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.ui.layout.impl.OSMainControl;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.SCTimer.SCTimerListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class OSMediaManager extends MediaManager {

	/**
	 * Camera view created by setupCamera; null means no camera is set up, which isCameraSetup, the
	 * record pause, resume and stop paths, and the camera setters all check.
	 */
	private VideoRecorder videoRecorder;
	/**
	 * Result of the recorder's initialize; setupVideoLayout reads its width and height as the
	 * aspect ratio of the camera preview.
	 */
	private VideoRecorderSettings videoRecorderSettings;
	/**
	 * Holds the cookie of the recording that created it, so a later recorder error is reported
	 * with code 7 against that recording even if currentCookie has since changed.
	 */
	private class RecordListeners {
		private Object cookie;

		public RecordListeners(Object cookie) {
			this.cookie = cookie;
		}

		public void onError() {
			notifyListener(7, this.cookie);
		}
	}

	/*
	 * Player listener
	 */
	private class PlayerListeners implements OnCompletionListener,
			OnErrorListener, OnPreparedListener, OnBufferingUpdateListener {
		/**
		 * Cookie captured when the listeners were attached; every callback reports against it
		 * rather than the current cookie.
		 */
		private Object cookie;

		public PlayerListeners(Object cookie) {
			this.cookie = cookie;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Leaving play mode before releaseAudio means later routing callbacks no longer act on
			// this player, and audio focus and the audio mode are restored.
			isSpeakerInPlayMode = false;
			releaseAudio();
			OSMediaManager.this.notifyListener(2, cookie);
			resetScreen();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			OSMediaManager.this.notifyListener(4, cookie);
			return true;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			// doSeekTo stores seeks made before preparation in requestedSeek; they are applied
			// here once the player is ready, and -1 marks that none is pending.
			isPrepared = true;
			if (requestedSeek != -1) {
				player.seekTo(requestedSeek);
				requestedSeek = -1;
			}
			// Playback starts only if the caller asked to play; speaker routing and audio focus
			// are applied before start so the first sound already uses the chosen output.
			if (isPlayWhenPrepared) {
				isSpeakerInPlayMode = true;
				setSpeaker(globalIsSpeakerOn);
				pauseMusicServicePlayback();
				player.start();
			}
			OSMediaManager.this.notifyListener(0, cookie);
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Only the 0 and 100 percent updates are forwarded, as codes 8 and 9; intermediate
			// percentages are dropped.
			if (percent == 0) {
				OSMediaManager.this.notifyListener(8, cookie);
			} else if (percent == 100) {
				OSMediaManager.this.notifyListener(9, cookie);
			}
		}

	};

	/*
	 * Player listener
	 */
	private class VideoListeners implements VideoPlayerListener {
		private Object cookie;

		public VideoListeners(Object cookie) {
			this.cookie = cookie;
		}

		@Override
		public void onCompletion() {
			isSpeakerInPlayMode = false;
			releaseAudio();
			OSMediaManager.this.notifyListener(2, cookie);
			resetScreen();
		}

		@Override
		public void onError() {
			OSMediaManager.this.notifyListener(4, cookie);
		}

		@Override
		public void onPrepared() {
			isPrepared = true;
			if (isPlayWhenPrepared) {
				// The view starts only when it reports a full buffer; otherwise nothing starts
				// here and code 0 is not sent from this callback.
				if (getBufferPercentage() == 100) {
					isSpeakerInPlayMode = true;
					setSpeaker(globalIsSpeakerOn);
					pauseMusicServicePlayback();
					videoPlayer.start();
					OSMediaManager.this.notifyListener(0, cookie);
				}
			}
		}

		@Override
		public void onBufferingStarted() {
			OSMediaManager.this.notifyListener(8, cookie);
		}

		@Override
		public void onBufferingStopped() {
			OSMediaManager.this.notifyListener(9, cookie);
		}

		@Override
		public void onVideoSizeChanged(int width, int height) {
			// Size changes trigger a deferred relayout so the aspect-ratio fitting in
			// setupVideoLayout uses the new video dimensions.
			onVideoSizeUpdated();
		}

	};

	/**
	 * Builds a fresh MediaPlayer for soundPath and prepares it asynchronously;
	 * PlayerListeners.onPrepared starts it later only when isPlay is true. The stream type is
	 * taken from the current routing and remembered in audioStreamType so routingChangeListener
	 * can detect a later change. On any failure the half-built player is released and set to null,
	 * so other methods see no player, and code 4 is sent.
	 */
	private void initAudioPlayer(boolean isPlay) {
		// cannot init while preparing
		isPrepared = false;
		isPlayWhenPrepared = isPlay;
		audioStreamType = audioRouting.streamType();
		try {
			player = new MediaPlayer();
			// Listeners must be attached after player is assigned, because setInternalListeners
			// picks its target by which media field is non-null.
			setInternalListeners(currentCookie);
			player.setDataSource(soundPath);
			player.setAudioStreamType(audioStreamType);
			player.setScreenOnWhilePlaying(true);
			player.prepareAsync();
		} catch (Exception e) {
	    	FactoryLogger.getLogger().write(1, "FW_MEDIA", "Player exception");
	    	FactoryLogger.getLogger().write(1, "FW_MEDIA", e);
			if (player != null) {
				player.release();
				player = null;
			}
			notifyListener(4, currentCookie);
		}
	}

	/**
	 * Does nothing when no activity is current, leaving videoPlayer as it was. Otherwise loads the
	 * video view class by name, trying VideoPlayerView and falling back to OSVideoView when that
	 * class is absent, constructs it with the activity as its Context, hooks listeners, places the
	 * view on screen and starts it.
	 */
	private void initVideoPlayer(boolean isPlay) {
		if (OSUIApplication.getCurrentActivity() != null) {
			// cannot init while preparing
			isPrepared = false;
			isPlayWhenPrepared = isPlay;
			audioStreamType = audioRouting.streamType();
			// prefer VideoPlayerView, fall back to OSVideoView
			ReflectionWrapper videoViewClass = new ReflectionWrapper("com.lanretec.framework.ui.impl.VideoPlayerView");
			if (videoViewClass.getCls() == null) {
				videoViewClass = new ReflectionWrapper("com.lanretec.framework.ui.impl.OSVideoView");
			}
			videoPlayer = (VideoPlayer) videoViewClass.newInstance(
					new Object[] { OSUIApplication.getCurrentActivity() },
					new Class[] { Context.class }).getThis();
			setInternalListeners(currentCookie);
			setupVideoLayout(videoPlayer.getView());
			videoPlayer.setVideoPath(soundPath, audioStreamType);
			// start is called at once; VideoListeners.onPrepared still gates notification on
			// isPlayWhenPrepared and a full buffer.
			videoPlayer.start();
		}
	}

	/**
	 * Stream type the current player was built with; routingChangeListener compares it with the
	 * routing's current stream type to decide whether to rebuild the player.
	 */
	private int audioStreamType;
	private boolean isPrepared;
	private boolean isPlayWhenPrepared;
	/**
	 * Requested display box; a width or height of -1 fills the screen minus the margin on both
	 * sides, and 0 hides the video with a zero-size view.
	 */
	private int videoX, videoY, videoWidth, videoHeight;
	private int videoAlignment;
	/**
	 * Camera parameters remembered so onVideoSizeUpdated can call setupCamera again with identical
	 * values.
	 */
	private int cameraType, frameRate, width, height, sampleRate, channels, bitsPerSample;
	/**
	 * timer runs the deferred relayout of onVideoSizeUpdated; delayTimer runs the one-second retry
	 * of setupVideoLayout.
	 */
	private SCTimer timer;
	private SCTimer delayTimer;
	/**
	 * Volume in percent; setVolume divides by 100 for the player, so 50 becomes 0.5 on both
	 * channels.
	 */
	private float volumeLevel = 100;

	public int getVolume() {
		return (int) volumeLevel;
	}

	private AudioManager audioManager = (AudioManager) OSContext.getContext().getSystemService(Context.AUDIO_SERVICE);
	/**
	 * globalIsSpeakerOn is the requested speaker preference; isSpeakerInPlayMode is true only
	 * between starting or resuming playback and stopping, pausing or completing it; musicTaken
	 * makes audio focus be requested once until released.
	 */
	private boolean globalIsSpeakerOn;
	private boolean isSpeakerInPlayMode;
	private boolean musicTaken;

	/**
	 * Behaviour depends on the calling thread. A thread without a Looper, while an activity
	 * exists, queues the change through UtilsOS.runSerially; a Looper thread also points the
	 * activity's volume keys at the music or voice-call stream and applies the change directly;
	 * otherwise only the flag is stored. Turning the speaker on is ignored while speakerAllowed is
	 * false, because a headset or Bluetooth device is present, but turning it off is accepted in
	 * every branch. Routing itself changes only while in play mode.
	 */
	public void setSpeaker(final boolean speakerOn) {
		if (Looper.myLooper() == null && OSUIApplication.getCurrentActivity() != null) {
			UtilsOS.runSerially(new Runnable() {
				public void run() {
					if (audioRouting.speakerAllowed() || speakerOn == false) {
						globalIsSpeakerOn = speakerOn;
						if (isSpeakerInPlayMode) {
							audioRouting.audioRoutingSetSpeaker(globalIsSpeakerOn);
						}
					}
				}});
		} else if (Looper.myLooper() != null) {
			Activity activity = OSUIApplication.getCurrentActivity();
			if (activity != null) {
				activity.setVolumeControlStream(speakerOn ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
			}
			if (audioRouting.speakerAllowed() || speakerOn == false) {
				globalIsSpeakerOn = speakerOn;
				if (isSpeakerInPlayMode) {
					audioRouting.audioRoutingSetSpeaker(globalIsSpeakerOn);
				}
			}
		} else {
			globalIsSpeakerOn = speakerOn;
		}
	}

	/**
	 * True only when the speaker was requested and is currently allowed, so a connected headset
	 * masks the stored preference without clearing it.
	 */
	public boolean speakerOn() {
		if(globalIsSpeakerOn && audioRouting.speakerAllowed()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Applied to whichever player exists, audio first; with no player only the stored level
	 * changes.
	 */
	public void setVolume(int volume) {
		volumeLevel = volume;
		if (player != null) {
			player.setVolume(volumeLevel / 100, volumeLevel / 100);
		} else if (videoPlayer != null) {
			videoPlayer.setVolume(volumeLevel / 100, volumeLevel / 100);
		}
	}

	/**
	 * Maps the ringer mode to 2 for silent, 1 for vibrate and 0 for anything else.
	 */
	public int getMode() {
		int mode = audioManager.getRingerMode();
		if(mode == AudioManager.RINGER_MODE_SILENT) {
			mode = 2;
		} else if(mode == AudioManager.RINGER_MODE_VIBRATE) {
			mode = 1;
		} else {
			mode = 0;
		}
		return mode;
	}

	/**
	 * An audio pause is reported with code 1 only when the MediaPlayer was playing; video is
	 * always paused but reported only if it was playing. In every case, even with no player, play
	 * mode ends and audio focus and routing are released.
	 */
	protected synchronized void doPausePlay() {
		boolean isPlaying = false;
		if (player != null && player.isPlaying() == true) {
			player.pause();
			isPlaying = true;
			notifyListener(1, currentCookie);
			resetScreen();
		} else if (videoPlayer != null) {
			isPlaying = videoPlayer.isPlaying();
			videoPlayer.pause();
			if (isPlaying) {
				notifyListener(1, currentCookie);
			}
			resetScreen();
		}

		isSpeakerInPlayMode = false;
		releaseAudio();
    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "pause");
	}

	/**
	 * An unprepared audio player is not started here; onPrepared handles it according to
	 * isPlayWhenPrepared. Video is restarted with the current stream type, in case routing changed
	 * while paused, and laid out again; clearing isDelayVideoLayout first lets setupVideoLayout
	 * place it immediately instead of scheduling a retry. Play mode, speaker routing and audio
	 * focus are then reacquired whichever branch ran.
	 */
	protected synchronized void doResumePlay() {
		if ((player != null) && (isPrepared)) {
			if (isPrepared && !player.isPlaying()) {
				player.start();
				OSMediaManager.this.screenOn(); 
			}
		} else if (videoPlayer != null) {
			isDelayVideoLayout = false;
			videoPlayer.start();
			videoPlayer.setAudioStreamType(audioRouting.streamType());
			OSMediaManager.this.screenOn();
			// layout could changed at this time
			setupVideoLayout(videoPlayer.getView());
		}

		isSpeakerInPlayMode = true;
		setSpeaker(globalIsSpeakerOn);
		pauseMusicServicePlayback();
    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "resume");

	}

	/**
	 * Returns a bit mask: 2 for a front camera and 1 for a back camera, so a device with both
	 * gives 3; 0 when the capture view class is absent.
	 */
	public int getSupportedCameraTypes() {
		int ret = 0;
		ReflectionWrapper videoRecorderClass = new ReflectionWrapper("com.lanretec.framework.ui.impl.VideoCaptureView");
		if (videoRecorderClass.getCls() != null) {
			if (videoRecorderClass.invokeMethodReturnBool("isFrontCamAvailable", null)) {
				ret |= 2;
			}
			if (videoRecorderClass.invokeMethodReturnBool("isBackCamAvailable", null)) {
				ret |= 1;
			}
		}
		return ret;
	}

	/**
	 * Returns null, storing nothing, when no activity is current. Parameters are stored first so
	 * timer-driven calls from onVideoSizeUpdated repeat them. An existing recorder is
	 * re-initialized in place; otherwise VideoCaptureView is loaded by reflection, and when that
	 * class is absent the base class handles the request. Bit 2 of cameraType selects the front
	 * camera and anything else the back, so 3 picks front and 1 picks back.
	 */
	public VideoRecorderSettings setupCamera(int cameraType, int frameRate, int width, int height, int sampleRate, int channels, int bitsPerSample) {
		if (OSUIApplication.getCurrentActivity() == null) {
			return null;
		}
		this.cameraType = cameraType;
		this.frameRate = frameRate;
		this.width = width;
		this.height = height;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitsPerSample = bitsPerSample;
		if (videoRecorder != null) {
			videoRecorderSettings = videoRecorder.initialize((cameraType & 2) != 0 ? VideoRecorder.CAMERA_FACING_FRONT : VideoRecorder.CAMERA_FACING_BACK, frameRate, width, height, sampleRate, channels, bitsPerSample);
			setupVideoLayout(videoRecorder.getView());
			videoRecorder.startPreview();
			return videoRecorderSettings;
		}
		ReflectionWrapper videoRecorderClass = new ReflectionWrapper("com.lanretec.framework.ui.impl.VideoCaptureView");
		if (videoRecorderClass.getCls() != null) {
			videoRecorder = (VideoRecorder) videoRecorderClass.newInstance(
					new Object[] { OSUIApplication.getCurrentActivity() },
					new Class[] { Context.class }).getThis();
			videoRecorderSettings = videoRecorder.initialize((cameraType & 2) != 0 ? VideoRecorder.CAMERA_FACING_FRONT : VideoRecorder.CAMERA_FACING_BACK, frameRate, width, height, sampleRate, channels, bitsPerSample);
			setupVideoLayout(videoRecorder.getView());
			videoRecorder.startPreview();
			return videoRecorderSettings;
		}
		return super.setupCamera(cameraType, frameRate, width, height, sampleRate, channels, bitsPerSample);
	}

	/**
	 * Cancels pending timers so no deferred relayout or setupCamera rerun restarts the preview,
	 * and allows the screen to turn off.
	 */
	public void pauseCamera() {
		if (videoRecorder != null) {
			videoRecorder.pauseCamera();
		}
		if (timer != null) {
			timer.destroy();
			timer = null;
		}
		if (delayTimer != null) {
			delayTimer.destroy();
			delayTimer = null;
		}
		if (layoutTimer != null) {
			layoutTimer.resetTimer();
		}
		resetScreen();
	}
	
	/**
	 * Acts only when a camera is set up: releases it, empties the video container and reports it
	 * to the main control with zero size, and cancels pending timers.
	 */
	public void releaseCamera() {
		isDelayVideoLayout = false;
		if (videoRecorder != null) {
			videoRecorder.release();
			videoLayout.removeAllViews();
			videoLayoutParams = null;
			OSMainControl control = (OSMainControl) MainControl.getInstance();
			control.addOrUpdateVideoView(videoLayout, !isVideoOnBackground(), 0, 0, 0, 0);
			videoRecorder = null;
			videoRecorderSettings = null;
			if (timer != null) {
				timer.resetTimer();
				timer = null;
			}
			if (delayTimer != null) {
				delayTimer.destroy();
				delayTimer = null;
			}
			if (layoutTimer != null) {
				layoutTimer.resetTimer();
			}
			resetScreen();
		}
	}

	protected boolean isCameraSetup() {
		return videoRecorder != null;
	}

	public boolean getLastCapturedImageAsJpeg(OutputStream os) {
		if (videoRecorder != null) {
			return videoRecorder.getLastCapturedImageAsJpeg(os);
		}
		return false;
	}

	public void setCameraFlash(boolean isOn) {
		if (videoRecorder != null) {
			videoRecorder.setFlash(isOn);
		}
	}
	
	public void setCameraEffect(String effect) {
		if (videoRecorder != null) {
			videoRecorder.setEffect(effect);
		}
	}

	public void setCameraZoomFactor(int zoomFactor) {
		if (videoRecorder != null) {
			videoRecorder.setZoom(zoomFactor);
		}
	}

	public void setRecordingMaxBitRate(int videoBitRate, int audioBitRate) {
		if (videoRecorder != null) {
			videoRecorder.setMaxBitRate(videoBitRate, audioBitRate);
		}
	}

	/**
	 * recorder is non-null only during an audio recording and player only during audio playback;
	 * soundPath is the file path or URL handed to the players; sos is where a finished audio
	 * recording is copied.
	 */
	private MediaRecorder recorder;
	private MediaPlayer player;
	private String soundPath;
	private OutputStream sos;
	/**
	 * The same private file holds copied playback data and the in-progress audio recording;
	 * doStopPlayer deletes it.
	 */
	private static final String TMP_FILE_NAME = "vvm_tmp.amr";
	private Object currentCookie;
	/**
	 * Seeks on a prepared audio player are clamped to the duration minus this margin.
	 */
	private static final int SEEK_RIGHT_OFFSET_MS = 200;
	private int requestedSeek;
	private VideoPlayer videoPlayer;
	/**
	 * Camera defaults used when a video recording starts with no camera set up.
	 */
	int VIDEO_CAPTURE_FRAME_RATE = 15;
	int VIDEO_CAPTURE_WIDTH = 320;
	int VIDEO_CAPTURE_HEIGHT = 240;
	int VIDEO_CAPTURE_AUDIO_SAMPLE_RATE = 8000;
	int VIDEO_CAPTURE_AUDIO_CHANNELS = 1;
	int VIDEO_CAPTURE_AUDIO_BITS_PER_SAMPLE = 16;

	@SuppressLint( { "WorldReadableFiles", "WorldWriteableFiles" })
	protected synchronized void doStartRecord(OutputStream content,
			String contentType, Object cookie) {
		// Any playback is stopped first. A content type starting with "video", ignoring case,
		// records through the camera, setting it up with the defaults when needed; any other type,
		// including null, records AMR-NB from the microphone into the private temporary file,
		// whose bytes doStopRecord later copies into content. Success sends code 5, keeps the
		// screen on and mutes the notification stream; any exception sends code 7.
		this.currentCookie = cookie;
		try {
			doStopPlayer();
			FileOutputStream fo = null;
			if (contentType != null && contentType.toLowerCase().startsWith("video")) {
				this.sos = content;
				if (videoRecorder == null) {
					setupCamera(1, VIDEO_CAPTURE_FRAME_RATE, VIDEO_CAPTURE_WIDTH, VIDEO_CAPTURE_HEIGHT, VIDEO_CAPTURE_AUDIO_SAMPLE_RATE, VIDEO_CAPTURE_AUDIO_CHANNELS, VIDEO_CAPTURE_AUDIO_BITS_PER_SAMPLE);
				}
				setInternalListeners(currentCookie);
				videoRecorder.startCapture(content);
			} else {
				// Stopping first flushes an earlier audio recording into its own output stream
				// before sos is replaced.
				this.doStopRecord();
				this.sos = content;
				releaseCamera();
				// re-init recorder
				recorder = new MediaRecorder();
				setInternalListeners(currentCookie);
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				int mode = Context.MODE_PRIVATE;
				fo = OSContext.getContext().openFileOutput(TMP_FILE_NAME, mode);
				try {
					// The recorder receives the file descriptor before prepare; the file stream is
					// closed in finally even when prepare or start throws.
					recorder.setOutputFile(fo.getFD());
					recorder.prepare();
					recorder.start();
				} finally {
					try {
						fo.close();
					} catch (IOException e) {
					}
				}
			}
			notifyListener(5, currentCookie);
			OSMediaManager.this.screenOn();
			audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
		} catch (Exception e) {
	    	FactoryLogger.getLogger().write(1, "FW_MEDIA", "recorder exception");
	    	FactoryLogger.getLogger().write(1, "FW_MEDIA", e);
			notifyListener(7, currentCookie);
		}
	}

	protected synchronized void doPauseRecord() {
    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "pause");
		// Notifications are unmuted on pause; audio recordings are paused by the base class,
		// camera captures by the recorder view.
		audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
		if (recorder != null) {
			super.doPauseRecord();
		} else if (videoRecorder != null) {
			videoRecorder.pauseCapture();
			resetScreen();
		}
	}

	protected synchronized void doResumeRecord() {
    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "resume");
		audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
		if (recorder != null) {
			super.doResumeRecord();
		} else if (videoRecorder != null) {
			videoRecorder.resumeCapture();
			OSMediaManager.this.screenOn(); 
		}
	}

	/**
	 * Exceptions from stop are swallowed, so code 6 is sent only when stop succeeds. The recorder
	 * is then released and the temporary file copied into sos in 20 KB chunks until read returns 0
	 * or less; sos is cleared after a full copy, so a second stop copies nothing, and copy
	 * failures are ignored. With no audio recorder a camera capture is stopped instead.
	 */
	protected synchronized void doStopRecord() {
		isDelayVideoLayout = false;
		audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
		if (recorder != null) {
			try {
				recorder.stop();
				notifyListener(6, currentCookie);
			} catch (Exception e) {
			}
			recorder.release();
			recorder = null;
			FileInputStream fi = null;
			try {
				fi = OSContext.getContext().openFileInput(TMP_FILE_NAME);
				if (this.sos != null) {
					byte[] buf = new byte[20 * 1024];
					int numread = 0;
					while (true) {
						numread = fi.read(buf);
						if (numread <= 0) {
							break;
						}
						this.sos.write(buf, 0, numread);
					}
					this.sos = null;
				}
			} catch (Exception e) {
			} finally {
				if (fi != null) {
					try {
						fi.close();
					} catch (IOException e) {
					}
				}
			}
		} else if (videoRecorder != null) {
			videoRecorder.stopCapture();
			resetScreen();
		}
	}

	/**
	 * An audio player reports its duration only after preparation; before that, and with no
	 * player, the result is 0.
	 */
	public long getDuration() {
		long ret = 0;
		if ((player != null) && isPrepared) {
			ret = player.getDuration();
		} else if (videoPlayer != null) {
			ret = videoPlayer.getDuration();
		}
		return ret;
	}

	/**
	 * Before preparation a pending seek is returned, so a position set before playback starts
	 * reads back; e.g. a seek to 5000 then returns 5000.
	 */
	public long getCurrentPosition() {
		long ret = 0;
		if (player != null) {
			if (isPrepared) {
				ret = player.getCurrentPosition();
			} else if (requestedSeek != -1) {
				ret = requestedSeek;
			}
		} else if (videoPlayer != null) {
			ret = videoPlayer.getCurrentPosition();
		}
		return ret;
	}

	/**
	 * Before preparation the time is stored unclamped. Afterwards it is clamped to 0 .. duration
	 * minus 200 ms: with a 10000 ms track, 12000 becomes 9800 and -5 becomes 0; a 150 ms track
	 * clamps every seek to 0. Video seeks pass the time unchanged.
	 */
	protected synchronized void doSeekTo(long time) {
    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "seek to " + time);
		if (player != null) {
			if (!isPrepared) {
				requestedSeek = (int) time;
			} else {
				// keep the seek position a little before the end
				long correctTime = time;
				if (correctTime < 0) {
					correctTime = 0;
				}
				long duration = player.getDuration() - SEEK_RIGHT_OFFSET_MS;
				if (duration < 0) {
					duration = 0;
				}
				if (duration <= correctTime) {
					correctTime = duration;
				}
				player.seekTo((int) correctTime);
			}
		} else if (videoPlayer != null) {
			videoPlayer.seekTo((int) time);
		}
	}
	
	public void setupVideoDisplay(int x, int y, int width, int height) {
		// Default alignment 51 has 48 in the 0x30 bits and 3 in the low bits, which
		// setupVideoLayout treats as centering on both axes.
		setupVideoDisplay(x, y, width, height, 51);
	}

	/**
	 * Acts only when something changed: hides the container, reports it with zero size, then
	 * schedules a relayout with the new box.
	 */
	public void setupVideoDisplay(int x, int y, int width, int height, int alignment) {
		if (videoX != x || videoY != y || videoWidth != width || videoHeight != height || videoAlignment != alignment) {
			videoX = x;
			videoY = y;
			videoWidth = width;
			videoHeight = height;
			videoAlignment = alignment;
			if (videoLayout != null) {
				OSMainControl control = (OSMainControl) MainControl.getInstance();
				control.addOrUpdateVideoView(videoLayout, !isVideoOnBackground(), 0, 0, 0, 0);
				videoLayout.setVisibility(View.INVISIBLE);
				onVideoSizeUpdated();
			}
		}
	}

	/**
	 * Replaces any pending relayout, so repeated size changes collapse into one run. The delay of
	 * 0 moves the work to the timer callback; for a camera the rerun of setupCamera re-initializes
	 * the recorder with the stored parameters.
	 */
	@SuppressWarnings("deprecation")
	private void onVideoSizeUpdated() {
		if (timer != null) {
			timer.resetTimer();
			timer = null;
		}
		timer = new SCTimer(new SCTimerListener() {
			public void scTimerOnTimer(Object cookie) {
				FactoryLogger.getLogger().write(3, "FW_MEDIA", "onVideoSizeUpdated timer: " + videoX + ", " + videoY + " " + videoWidth + ", " + videoHeight);
				if (videoPlayer != null) {
					View view = videoPlayer.getView();
					if (view != null) {
						setupVideoLayout(view);
					}
				} else if (videoRecorder != null) {
					setupCamera(cameraType, frameRate, width, height, sampleRate, channels, bitsPerSample);
				}
			}
		});
		timer.setTimer(0);
	}

	public void hideVideo() {
		if (videoLayout != null) {
			Activity activity = OSUIApplication.getCurrentActivity();
			if (activity != null) {
				// videoLayout is checked again inside the runnable because it may change before
				// the UI thread runs it.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (videoLayout != null) {
							OSMainControl control = (OSMainControl) MainControl.getInstance();
							control.addOrUpdateVideoView(videoLayout, !isVideoOnBackground(), 0, 0, 0, 0);
							videoLayout.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		}
	}

	/**
	 * Targets the first non-null of player, videoPlayer, recorder and videoRecorder, in that
	 * order, so it must be called right after the new object is assigned and while stale ones are
	 * null. Recorder errors from either kind are reported as code 7.
	 */
	private void setInternalListeners(Object cookie) {
		if (player != null) {
			PlayerListeners listeners = new PlayerListeners(cookie);
			player.setOnCompletionListener(listeners);
			player.setOnErrorListener(listeners);
			player.setOnPreparedListener(listeners);
			player.setOnBufferingUpdateListener(listeners);
		} else if (videoPlayer != null) {
			VideoListeners listeners = new VideoListeners(cookie);
			videoPlayer.setListener(listeners);
		} else if (recorder != null) {
			final RecordListeners listeners = new RecordListeners(cookie);
			recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				public void onError(MediaRecorder mr, int what, int extra) {
					listeners.onError();
				}
			});
		} else if (videoRecorder != null) {
			final RecordListeners listeners = new RecordListeners(cookie);
			videoRecorder.setListener(new VideoRecorderListener() {
				public void onError() {
					listeners.onError();
				}
				public void onVideoSizeChanged(int width, int height) {
					onVideoSizeUpdated();
				}
			});
		}
	}

	protected void doStartPlay(StorageInputStream content, String contentType,
			Object cookie) {
		this.currentCookie = cookie;
		internalStartPlay(content, contentType, null);
	}

	@SuppressLint( { "WorldReadableFiles", "WorldWriteableFiles" })
	protected synchronized void internalStartPlay(InputStream content,
			String contentType, String url) {
    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "start play");
		FileOutputStream fos = null;
		try {
			this.doStopPlayer();
			isSpeakerInPlayMode = true;
			setSpeaker(globalIsSpeakerOn);
			pauseMusicServicePlayback();

			// Clears any seek left over from the previous source.
			requestedSeek = -1;
			if (url != null) {
				// let the player open the URL itself
		    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "Opening URL=" + url);
				soundPath = url;
				if (contentType != null && contentType.toLowerCase().startsWith("video")) {
					this.doStopRecord();
					releaseCamera();
					initVideoPlayer(true);
				} else {
					initAudioPlayer(true);
				}
			} else {
				// save data
				int mode = Context.MODE_PRIVATE;
				soundPath = null;
				if (content.getClass() != FSInputStream.class) {
					fos = OSContext.getContext().openFileOutput(TMP_FILE_NAME, mode);
					soundPath = OSContext.getContext().getFileStreamPath(TMP_FILE_NAME).getAbsolutePath();
					byte[] buf = new byte[1024];
					int numread = 0;
					while (true) {
						numread = content.read(buf);
						if (numread <= 0) {
							break;
						}
						fos.write(buf, 0, numread);
					}
				} else {
					soundPath = ((FSInputStream)content).getFileName();
					soundPath = OSContext.getContext().getFileStreamPath(soundPath).getAbsolutePath();
				}
				if (contentType != null && contentType.toLowerCase().startsWith("video")) {
					this.doStopRecord();
					releaseCamera();
					initVideoPlayer(true);
				} else {
					initAudioPlayer(true);
				}
			}
			OSMediaManager.this.screenOn();
		} catch (Exception e) {
	    	FactoryLogger.getLogger().write(1, "FW_MEDIA", "player exception");
	    	FactoryLogger.getLogger().write(1, "FW_MEDIA", e);
			notifyListener(4, currentCookie);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * An audio player always counts as fully buffered, video asks its view, and with no player the
	 * result is 0.
	 */
	protected int doGetBufferPercentage() {
		int res = 0;
		if (player != null) {
			res = 100;
		} else if (videoPlayer != null) {
			res = videoPlayer.getBufferPercentage();
		}
		return res;
	}

	/**
	 * Layout path object seen at the last placement; a different object, compared by reference,
	 * means the screen layout changed and placement is postponed.
	 */
	private Object layoutPath;
	/**
	 * Re-sends the container's margins and size to the main control one second after each layout
	 * pass.
	 */
	private SCTimer layoutTimer;
	private FrameLayout videoLayout;
	private LayoutParams videoLayoutParams;
	/**
	 * Set by onPause when a video or camera exists, so the next placement waits for the screen to
	 * settle.
	 */
	private boolean isDelayVideoLayout = false;
	@SuppressWarnings("deprecation")
	private void setupVideoLayout(final View view) {
		if (OSUIApplication.getCurrentActivity() == null) {
			return;
		}
		OSMainControl control = (OSMainControl) MainControl.getInstance();
		// try of update old layout in some cases
		if (isDelayVideoLayout || (layoutPath != null && control.getLayoutPath() != layoutPath)) {
			videoLayoutParams = null;
			isDelayVideoLayout = false;
			layoutPath = null;
			if (delayTimer != null) {
				delayTimer.destroy();
				delayTimer = null;
			}
			delayTimer = new SCTimer(new SCTimerListener() {
				public void scTimerOnTimer(Object cookie) {
					setupVideoLayout(view);
				}
			});
			delayTimer.setTimer(1000);
			return;
		} 
		layoutPath = control.getLayoutPath();
		if (videoLayout == null) {
			videoLayout = new FrameLayout(OSUIApplication.getCurrentActivity()) {
				@Override
				protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
					super.onLayout(changed, left, top, right, bottom);
					OSMediaManager.this.layoutTimer.setTimer(1000);
				}
				
			};
			videoLayout.setClipChildren(true);
			layoutTimer = new SCTimer(new SCTimerListener() {
				public void scTimerOnTimer(Object cookie) {
					if (videoLayout != null && videoLayoutParams != null) {
						OSMainControl control = (OSMainControl) MainControl.getInstance();
						control.addOrUpdateVideoView(videoLayout, !isVideoOnBackground(), videoLayoutParams.leftMargin, videoLayoutParams.topMargin, videoLayoutParams.width, videoLayoutParams.height);
					}
				}
			});
		}
		if (view.getParent() != videoLayout) {
			videoLayout.removeAllViews();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			params.gravity = Gravity.CENTER;
			videoLayout.addView(view, params);
		}
		
		int xPos = videoX;
		int yPos = videoY;
		if (videoWidth == 0 || videoHeight == 0) {
			control.addOrUpdateVideoView(videoLayout, !isVideoOnBackground(), xPos, yPos, 0, 0);
			return;
		}
		videoLayout.setVisibility(View.VISIBLE);

		// aspect ratio for video
		int videoWidth1 = videoWidth;
		int videoHeight1 = videoHeight;
		if (videoPlayer != null) {
			videoWidth1 = videoPlayer.getVideoWidth();
			videoHeight1 = videoPlayer.getVideoHeight();
		} else if (videoRecorder != null && videoRecorderSettings != null){
			videoWidth1 = videoRecorderSettings.width;
			videoHeight1 = videoRecorderSettings.height;
		}
		// A size of -1 fills the screen minus the margin on each side; on a 480-pixel-wide screen
		// with videoX 10 the width is 460.
		int width1 = videoWidth == -1 ? control.getScreenWidth() - videoX * 2: videoWidth;
		int height1 = videoHeight == -1 ? control.getScreenHeight() - videoY * 2: videoHeight;

		if (width1 > 0 && height1 > 0 && videoWidth1 > 0 && videoHeight1 > 0) {
			
			// Fits the source inside the box keeping its aspect ratio: a 320x240 source in a
			// 460x460 box gives factorW about 0.696 and factorH about 0.522, so the width stays
			// 460 and the height shrinks to about 345.
			float factorW = (float) videoWidth1 / width1;
			float factorH = (float) videoHeight1 / height1;

			float factor;
			if (factorW < factorH) {
				factor = factorH;
				width1 = (int) (videoWidth1 / factor);
			} else {
				factor = factorW;
				height1 = (int) (videoHeight1 / factor);
			}

			// alignment if not fill
			if (videoWidth != -1) {
				switch (videoAlignment & 0x30) {
					case 48: {
						xPos += (videoWidth - width1) / 2;
						break;
					}
					case 32: {
						xPos += (videoWidth - width1);
						break;
					}
				}
			}
			if (videoHeight != -1) {
				switch (videoAlignment & 3) {
					case 3: {
						yPos += (videoHeight - height1) / 2;
						break;
					}
					case 2: {
						yPos += (videoHeight - height1);
						break;
					}
				}
			}
		}
		videoLayoutParams = new LayoutParams(width1, height1);
		videoLayoutParams.setMargins(xPos, yPos, 0, 0);
		// Gravity 0 makes the margins alone position the view in the container.
		videoLayoutParams.gravity = 0;
		
		videoLayout.updateViewLayout(view, videoLayoutParams);
		videoLayout.forceLayout();
		videoLayout.invalidate();
		// A second report after one second picks up the final position once layout has settled.
		layoutTimer.setTimer(1000);
		
		control.addOrUpdateVideoView(videoLayout, !isVideoOnBackground(), xPos, yPos, 0, 0);
	}

	/**
	 * Window flags are changed on the UI thread, and only while an activity is current.
	 */
	private void screenOn() {
		final Activity activity = OSUIApplication.getCurrentActivity(); 
		if (activity != null) {
			activity.runOnUiThread(new Runnable(){
				public void run() {
			    	activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}});				
		}
	}

	private void resetScreen() {
		final Activity activity = OSUIApplication.getCurrentActivity(); 
		if (activity != null) {
			activity.runOnUiThread(new Runnable(){
				public void run() {
			    	activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}});				
		}
	}

	/**
	 * Called at the start of internalStartPlay and doStartRecord. An audio player is stopped,
	 * released and its temporary file deleted; a video view is removed from the container, which
	 * is reported with zero size. Code 1 is sent only if the player was playing. Play mode, audio
	 * focus and routing are released even when nothing was active.
	 */
	protected synchronized void doStopPlayer() {
    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "closing player");
		isDelayVideoLayout = false;
		if (player != null) {
			boolean isPlaying = player.isPlaying();
			player.stop();
			player.release();
			player = null;
			if (isPlaying) {
				resetScreen();
				notifyListener(1, currentCookie);
			}
			OSContext.getContext().deleteFile(TMP_FILE_NAME);
		}
		if (videoPlayer != null) {
			videoLayout.removeAllViews();
			videoLayoutParams = null;
			OSMainControl control = (OSMainControl) MainControl.getInstance();
			control.addOrUpdateVideoView(videoLayout, !isVideoOnBackground(), 0, 0, 0, 0);
			boolean isPlaying = videoPlayer.isPlaying();
			videoPlayer.stop();
			videoPlayer = null;
			if (timer != null) {
				timer.resetTimer();
				timer = null;
			}
			if (isPlaying) {
				resetScreen();
				notifyListener(1, currentCookie);
			}
		}

		isSpeakerInPlayMode = false;
		releaseAudio();
	}

	public interface RoutingChangeListener {
		void onRoutingChanged();
	}

	/**
	 * Every change sends code 13. When a prepared player is in play mode and the stream type
	 * differs, the audio player is rebuilt at its current position, resuming only if it was
	 * playing, while video simply switches stream type.
	 */
	RoutingChangeListener routingChangeListener = new RoutingChangeListener() {
		public void onRoutingChanged() {
			notifyListener(13, currentCookie);
			if (audioRouting != null && isSpeakerInPlayMode) {
				int streamType = audioRouting.streamType();
				// reinit for stream type change
				if(isPrepared && streamType != audioStreamType) {
					FactoryLogger.getLogger().write(3, "FW_MEDIA", "Stream type changed - re-creating player ( BT ");
					if (player != null) {
						requestedSeek = player.getCurrentPosition();
						boolean playing = player.isPlaying();
						player.stop();
						player.release();
						initAudioPlayer(playing);
					} else if (videoPlayer != null) {
						videoPlayer.setAudioStreamType(streamType);
					}
				}
			}
		}
	};

	/**
	 * Field initializers run in textual order, so routingChangeListener above is already set when
	 * AudioRouting is constructed here.
	 */
	private AudioRouting audioRouting = new AudioRouting(routingChangeListener);

	/**
	 * Content containing a slash is treated as a path or URL for the player; anything else is
	 * looked up as a resource and copied, and a missing resource leaves playback untouched with no
	 * notification.
	 */
	protected void doStartPlay(String content, String contentType, Object cookie) {
		this.currentCookie = cookie;
		
		if (content.indexOf('/') >= 0) {
			internalStartPlay(null, contentType, content);
		} else {
			InputStream is = UtilsOS.getResourceFileStream(content);
			if (is != null) {
				try {
					internalStartPlay(is, contentType, null);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Requests focus only once until released. Below API 8 it broadcasts a pause command instead;
	 * otherwise requestAudioFocus is invoked by reflection with no listener, transient gain and
	 * the routing's stream type.
	 */
	private void pauseMusicServicePlayback() {
		if (!musicTaken) {
			musicTaken = true;
			if (Build.VERSION.SDK_INT < 8) {
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "pause");
				OSContext.getContext().sendBroadcast(i);
		    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "sendBroadcast after");
			} else {
				ReflectionWrapper onAudioFocusChangeListenerClass = new ReflectionWrapper("android.media.AudioManager$OnAudioFocusChangeListener");
				ReflectionWrapper audioManWrapper = new ReflectionWrapper(audioManager);
				audioManWrapper.invokeMethodReturnObject("requestAudioFocus", new Object[] {null, audioRouting != null ? audioRouting.streamType() : AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT}, new Class[] {onAudioFocusChangeListenerClass.getCls(), int.class, int.class});
			}
		}
	}

	/**
	 * Abandons focus by reflection on API 8 and above; on older versions only the flag is cleared.
	 */
	private void releaseMusicServicePlayback() {
		if (musicTaken) {
			musicTaken = false;
			if (Build.VERSION.SDK_INT >= 8 && audioManager != null) {
		    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "releaseMusicServicePlayback");
				ReflectionWrapper onAudioFocusChangeListenerClass = new ReflectionWrapper("android.media.AudioManager$OnAudioFocusChangeListener");
				ReflectionWrapper audioManWrapper = new ReflectionWrapper(audioManager);
				audioManWrapper.invokeMethodReturnObject("abandonAudioFocus", new Object[] {null}, new Class[] {onAudioFocusChangeListenerClass.getCls()});
			}
		}
	}

	/**
	 * Marks layout as delayed when a video or camera exists, and empties the container so the view
	 * is attached again on the next placement.
	 */
	public void onPause() {
		super.onPause();
		releaseAudio();
		isDelayVideoLayout = videoRecorder != null || videoPlayer != null;
		if (videoLayout != null) {
			videoLayout.removeAllViews();
		}
		videoLayoutParams = null;
	}

	public void close() {
		super.close();
		releaseAudio();
		Activity activity = OSUIApplication.getCurrentActivity();
		if (activity != null) {
			activity.setVolumeControlStream(Integer.MIN_VALUE);
		}
	}

	/**
	 * Releases audio focus, then turns Bluetooth SCO off if this code enabled it and resets the
	 * audio mode if it had changed it.
	 */
	private void releaseAudio() {
		releaseMusicServicePlayback();
		if (audioRouting != null) {
			audioRouting.restoreState();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class AudioRouting {
		public class HeadsetConnectionReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				UtilsOS.runSerially(new Runnable() {
					public void run() {
						OSUIProcess uiProcess = OSUIApplication.getCurrentActivity();
						// Headset changes are applied only while the activity state is 1. Changes
						// in other states still leave isWiredHeadsetOn as it was.
						if (uiProcess != null && uiProcess.getActivityState() == 1) {
							// Only a real transition counts: state 0 while the headset was
							// recorded as on, or 1 while off; repeated broadcasts are ignored. The
							// cached mode is reset so the new routing is always applied.
							if (intent.hasExtra("state")) {
								if (intent.getIntExtra("state", 0) == 0 && isWiredHeadsetOn) {
									isWiredHeadsetOn = false;
									speakermode = -1;
									audioRoutingSetSpeaker(globalIsSpeakerOn);
								} else if (intent.getIntExtra("state", 0) == 1 && !isWiredHeadsetOn) {
									isWiredHeadsetOn = true;
									speakermode = -1;
									audioRoutingSetSpeaker(globalIsSpeakerOn);
								}
							}
						}
					}});
			}
		}

		private HeadsetConnectionReceiver receiver;
		private boolean isWiredHeadsetOn;
		
		private int speakermode = -1;
		/**
		 * was_enabled records whether the last request turned SCO on; bluetoothmode records
		 * whether SCO was actually switched on.
		 */
		private boolean was_enabled;
		private Bluetooth bluetooth;
		private boolean bluetoothmode;
		private AudioManager audioManager;
		private RoutingChangeListener listener;
		/**
		 * The Bluetooth helper exists only on API 8 and above; isBluetoothSupported checks the
		 * version before touching it. The headset receiver is registered on the application
		 * context and the initial headset state read from the AudioManager.
		 */
		public AudioRouting(RoutingChangeListener listener) {
			if (Build.VERSION.SDK_INT >= 8) {
				//create inner class in >7
				bluetooth = new Bluetooth();
			}
			Context ctx = OSContext.getContext();
			this.listener = listener;
			audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			
			// track wired headset plug/unplug
			receiver = new HeadsetConnectionReceiver();
			ctx.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
			isWiredHeadsetOn = isWiredHeadsetConnected();
		}
		
		/**
		 * Speaker requested with no headset or Bluetooth gives SCO off and normal mode, which
		 * setMode pairs with speakerphone on. Otherwise in-call mode is used, with SCO on only
		 * when Bluetooth is available; e.g. speaker requested with a wired headset plugged in
		 * gives in-call mode with SCO off.
		 */
		private void audioRoutingSetSpeaker(boolean isSpeakerOn) {
			boolean BTAvailable = isBluetoothAvailable(); 
			if ((BTAvailable || isWiredHeadsetOn) || !isSpeakerOn) {
				if (BTAvailable) {
			    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "BT audioRoutingSetSpeaker ON");
			    	enableBluetooth(true);
				} else {
			    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "BT audioRoutingSetSpeaker OFF");
			    	enableBluetooth(false);
				}
			    setSpeakerMode(AudioManager.MODE_IN_CALL);
			} else {
		    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "BT audioRoutingSetSpeaker OFF");
				enableBluetooth(false);
				setSpeakerMode(AudioManager.MODE_NORMAL);
			}
		}
		
		/**
		 * The speaker may be used only while neither Bluetooth nor a wired headset is present.
		 */
		public boolean speakerAllowed() {
			return !isBluetoothAvailable() && !isWiredHeadsetOn;
		}
		
		protected void finalize() throws Throwable {
			restoreState();
			Context ctx = OSContext.getContext();
			ctx.unregisterReceiver(receiver);
		}
		
		public void restoreState() {
			restoreBluetooth();
			restoreMode();
		}
		
		private void restoreBluetooth() {
			if (was_enabled && Build.VERSION.SDK_INT >= 8) {
				enableBluetooth(false);
			}
		}
		
		/**
		 * Skips unchanged modes, so the listener hears only real changes and can move the player
		 * to the new stream type.
		 */
		private void setSpeakerMode(int mode) {
			if (mode != speakermode) {
				speakermode = mode;
				setMode(mode);
				listener.onRoutingChanged();
			}
		}
		
		public boolean isBluetoothSupported() {
			if (Build.VERSION.SDK_INT < 8) {
				return false;
			} else {
				return bluetooth.isSupported();
			}
		}
		
		public boolean isBluetoothAvailable() {
			if (!isBluetoothSupported()) {
				return false;
			} else {
				return bluetooth.isAvailable();
			}
		}

		public boolean isWiredHeadsetConnected() {
			return audioManager.isWiredHeadsetOn();
		}

		public boolean isBluetoothEnabled() {
			return bluetoothmode;
		}
		
		/**
		 * was_enabled follows every request, but SCO is switched only when the state differs and,
		 * when turning on, only if a device is available.
		 */
		private void enableBluetooth(boolean mode) {
			if (mode) {
				was_enabled = true;
			} else {
				was_enabled = false;
			}

			FactoryLogger.getLogger().write(3, "FW_MEDIA", "BT enableBluetooth: " + bluetoothmode + " " + mode);
			if ((bluetoothmode != mode) && (!mode || isBluetoothAvailable())) {
				bluetoothmode = mode;
				bluetooth.enable(bluetoothmode);
			}
		}

		/**
		 * In-call mode maps to the voice-call stream; normal mode and the unset value -1 map to
		 * the music stream.
		 */
		public int streamType() {
			if (speakermode == AudioManager.MODE_IN_CALL) {
				return AudioManager.STREAM_VOICE_CALL;
			} else {
				return AudioManager.STREAM_MUSIC;
			}
		}
		
		@SuppressWarnings("deprecation")
		private void setMode(int mode) {
			Context ctx = OSContext.getContext();
			AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			edit.putBoolean("PREF_SETMODE", true);
			edit.commit();
	
			boolean speakerphoneOn = mode == AudioManager.MODE_NORMAL ? true : false;
			am.setMode(mode);
			if (am.isSpeakerphoneOn() != speakerphoneOn) {
				am.setSpeakerphoneOn(speakerphoneOn);
			}
		}
		
		@SuppressWarnings("deprecation")
		private void restoreMode() {
			Context ctx = OSContext.getContext();
			boolean modeWasSet = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("PREF_SETMODE", false);
			if (modeWasSet) {
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
				edit.putBoolean("PREF_SETMODE", false);
				edit.commit();
				AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
				if (Build.VERSION.SDK_INT >= 5) {
					if (Build.VERSION.SDK_INT < 8 || !isBluetoothEnabled()) {
						if (am.isSpeakerphoneOn()) {
							am.setSpeakerphoneOn(false);
						}
					}
					am.setMode(AudioManager.MODE_NORMAL);
				} else {
					am.setMode(AudioManager.MODE_NORMAL);
				}
			}		
		}
		/**
		 * Lazily set up on the first isAvailable or isSupported call: registers for Bluetooth
		 * state changes with OSReceivers and, on API 11 and above, asks for the headset profile
		 * proxy, which arrives asynchronously in btProxy.
		 */
		private class Bluetooth implements BluetoothCallback { 
			private BluetoothAdapter ba;
			private AudioManager am;
			private boolean supported;
			private BluetoothProfile btProxy;
			private void init() {
				if (ba == null) {
					Context ctx = OSContext.getContext();
					ba = BluetoothAdapter.getDefaultAdapter();
					if (ba == null) {
						supported = false;
					} else {
						supported = true;
						am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
						OSReceivers.setBluetoothListener(this);
						if (Build.VERSION.SDK_INT >= 11) {
							boolean proxyRes = ba.getProfileProxy(ctx, new ServiceListener(){
								public void onServiceDisconnected(int profile) {
							    	FactoryLogger.getLogger().write("FW_MEDIA", "BT service disconnected");
									btProxy = null;
								}
								public void onServiceConnected(int profile, BluetoothProfile proxy) {
							    	FactoryLogger.getLogger().write("FW_MEDIA", "BT service connected");
									btProxy = proxy;
								}}, BluetoothProfile.HEADSET);
					    	FactoryLogger.getLogger().write("FW_MEDIA", "BT getProfileProxy {0}", new Object[] {String.valueOf(proxyRes)});
						}
					}
				}
			}
			/**
			 * Starts or stops SCO only when its current state differs, and only when an adapter
			 * and AudioManager exist.
			 */
			public void enable(boolean mode) {
				if (supported && am != null) {
					if (mode) {
				    	FactoryLogger.getLogger().write("FW_MEDIA", "BT startBluetoothSco");
						if (!am.isBluetoothScoOn()) {
							am.startBluetoothSco();
						}
					} else {
				    	FactoryLogger.getLogger().write("FW_MEDIA", "BT stopBluetoothSco");
						if (am.isBluetoothScoOn()) {
							am.stopBluetoothSco();
						}
					}
				}
			}
			/**
			 * A device fits when it offers a rendering service or its class is one of the listed
			 * audio classes or 0; a device without a class never fits.
			 */
			private boolean deviceFits(BluetoothDevice dev) {
				BluetoothClass cl = dev.getBluetoothClass();
				if (cl != null) {
					int devClass = cl.getDeviceClass();
			    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "BT isAvailable: class {0} {1} {2}", new Object[] {String.valueOf(devClass), dev.getName(), dev.getAddress()});
					return cl.hasService(BluetoothClass.Service.RENDER) ||
						devClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ||
						devClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
						devClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||
						devClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES ||
						devClass == 0;
				} else {
					return false;
				}
			}
			/**
			 * Requires an enabled adapter. With the headset proxy connected, any connected device
			 * counts, and the first is logged. Otherwise, or when the proxy lists none, devices
			 * reported connected by OSReceivers are matched by address against bonded devices that
			 * pass deviceFits.
			 */
			public boolean isAvailable() {
				init();
				if (!supported || ba == null || !ba.isEnabled()) {
					return false;
				}
				// Connected devices
				if (Build.VERSION.SDK_INT >= 11 && btProxy != null) {
					List<BluetoothDevice> devs = btProxy.getConnectedDevices();
					if (devs.size() > 0) {
						BluetoothDevice dev = devs.get(0);
						int devClass = 0;
						BluetoothClass cl = dev.getBluetoothClass();
						if (cl != null) {
							devClass = cl.getDeviceClass();
						}
				    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "BT isAvailable {0} {1}, class {2}", new Object[] {dev.getName(), dev.getAddress(), Integer.valueOf(devClass)});
						return true;
					} 
			    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "BT isAvailable: no connected devices");
				}
				// test connected
				Hashtable<String, BluetoothDevice> connectedDevs = OSReceivers.getConnectedBluetooths();
				Set<BluetoothDevice> devs = ba.getBondedDevices();
				Enumeration<BluetoothDevice> en = connectedDevs.elements();
				while(en.hasMoreElements()) {
					BluetoothDevice connectedDev = en.nextElement();
					for (BluetoothDevice dev : devs) {
						if (connectedDev.getAddress().equals(dev.getAddress()) && deviceFits(dev)) {
							return true;
						}
					}
				}
				return false;
			}
			public boolean isSupported() {
				init();
				// When no adapter exists, supported is false and the check stops before using am,
				// which is null in that case.
				return supported && am.isBluetoothScoAvailableOffCall();
			}
			/**
			 * Acts only during playback. When a device becomes available the cached mode and
			 * audioStreamType are reset to -1 before notifying, so routingChangeListener sees a
			 * mismatch and rebuilds a prepared player; otherwise routing is reapplied with the
			 * stored speaker preference.
			 */
			public void bluetoothOnStateChanged() {
				UtilsOS.runSerially(new Runnable(){
					public void run() {
						if (isSpeakerInPlayMode) {
							boolean available = isAvailable();
							if (available) {
						    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "BT bluetoothOnStateChanged ON");
						    	speakermode = -1;
						    	audioStreamType = -1;
						    	listener.onRoutingChanged();
							} else if (!available) {
						    	FactoryLogger.getLogger().write(3, "FW_MEDIA", "BT bluetoothOnStateChanged OFF");
								speakermode = -1;
								audioRoutingSetSpeaker(globalIsSpeakerOn);
							}
						}
					}});
			}
		}
	}

	/**
	 * Implemented by the view classes that initVideoPlayer loads by name; this file reaches the
	 * view only through these methods.
	 */
	interface VideoPlayer {
		int getBufferPercentage();

		int getCurrentPosition();

		int getDuration();

		int getVideoHeight();

		int getVideoWidth();

		View getView();

		boolean isPlaying();

		boolean isPrepared();

		void pause();

		void seekTo(int position);

		void setAudioStreamType(int streamType);

		void setListener(VideoPlayerListener listener);

		void setVideoPath(String path, int streamType);

		void setVideoURI(Uri uri, int streamType);

		void setVolume(float leftVolume, float rightVolume);

		void start();

		void stop();
	}

	interface VideoPlayerListener {
		void onBufferingStarted();

		void onBufferingStopped();

		void onCompletion();

		void onError();

		void onPrepared();

		void onVideoSizeChanged(int width, int height);
	}

	/**
	 * The two constants are the camera facing values setupCamera passes to initialize.
	 */
	interface VideoRecorder {
		int CAMERA_FACING_BACK = 0;
		int CAMERA_FACING_FRONT = 1;

		boolean getLastCapturedImageAsJpeg(OutputStream os);

		View getView();

		VideoRecorderSettings initialize(int cameraFacing, int frameRate, int width, int height, int sampleRate, int channels, int bitsPerSample);

		void pauseCamera();

		void pauseCapture();

		void release();

		void resumeCapture();

		void setEffect(String effect);

		void setFlash(boolean isOn);

		void setListener(VideoRecorderListener listener);

		void setMaxBitRate(int videoBitRate, int audioBitRate);

		void setZoom(int zoomFactor);

		void startCapture(OutputStream os);

		void startPreview();

		void stopCapture();
	}

	interface VideoRecorderListener {
		void onError();

		void onVideoSizeChanged(int width, int height);
	}

}
