/*
 * Runs audio recording or playback behind a progress dialog through one shared instance whose
 * fields hold the current operation. record shows the dialog in a waiting state, and a dialog
 * result of 0 then starts the recorder and keeps the dialog open; play starts the player at once.
 * Media manager state callbacks start a 100 ms timer that advances the progress in tenths of a
 * second and later report completion. The streams are then closed and the result listener gets the
 * last dialog result. Call state changes from telephony dismiss the dialog, and the next record or
 * play call overwrites all per-operation fields.
 */
package com.lanretec.vvm.ui;

import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryTelephony;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.DialogProgress;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.impl.FactoryMediaManager;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.utils.DateFormatter;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;

/**
 * Player recorder class
 */
public class PlayerRecorder extends DialogBase.DialogListener implements
        MediaManager.MediaManagerListener,
        SCTimer.SCTimerListener,
        Telephony.TelephonyListener {
    private static final String LOG_TAG = "APP_SOUND";
    private static final String IMG_PLAY = "ic_dialog_play";
    private static final String IMG_RECORD = "ic_btn_speak_now";

    /**
     * Progress is counted in tenths of a second: PLAY_TIMER_RESOLUTION is 1000 / 10 = 100 ms per
     * tick, and values are divided by 10 to show seconds.
     */
    private static final int PLAY_RESOLUTION_FACTOR = 10;
    private static final int PLAY_TIMER_RESOLUTION = 1000 / PLAY_RESOLUTION_FACTOR;

    /**
     * Recording stops this many seconds before its limit, which is 1 * 10 = 10 progress units.
     */
    private static final int RECORD_LENGTH_SAFETY_SEC = 1;


    /**
     * STATE_BEFORE_REC means the record dialog is shown and waiting for its start button; the
     * other two mean the media manager is running.
     */
    private static final int STATE_BEFORE_REC = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_PLAYING = 2;

    private UIManager uiManager;
    private MediaManager mediaManager;
    private Telephony telephonyObserver;

    /**
     * Created on the first getPlayerRecorder call and shared by every caller afterwards.
     */
    private static PlayerRecorder instance;

    /**
     * Timer
     */
    private SCTimer progresTimer;

    /**
     * Listener of result
     */
    private PlayerRecorderListener listener;

    /**
     * Inner state
     */
    private int currentState;

    /**
     * These fields are related to the current
     * play or record operation.
     */

    private Object currentData;
    private StorageOutputStream outStream;
    private StorageInputStream inStream;
    private DialogBase dialog;
    private DialogProgress progressDialog;
    /**
     * progressLimit and progressCurent are in tenths of a second; lastResult is the dialog result
     * handed to the listener at the end; recordStartTime is the wall-clock start used for
     * recording progress.
     */
    private int progressLimit;
    private int progressCurent;
    private String stopButton;
    private int lastResult;
    private long recordStartTime;

    /**
     * Constructor
     * Initializes platform specific ui manager, media manager and telephony observer
     */
    private PlayerRecorder() {
        // Platform services are looked up once, when the single instance is built.
        uiManager = FactoryUIManager.getUIManager();
        mediaManager = FactoryMediaManager.getMediaManager();
        telephonyObserver = FactoryTelephony.getTelephonyObserver();
    }

    /**
     * Get instance of player recorder
     *
     * @return PlayerRecorder
     */
    public static PlayerRecorder getPlayerRecorder() {
        // Every caller gets this instance and therefore shares its per-operation fields.
        if (instance == null) {
            instance = new PlayerRecorder();
        }
        return instance;
    }

    /**
     * Record
     *
     * @param limitRecord  time limit in seconds
     * @param outStream    output stream to write data to
     * @param recordButton label of record button
     * @param stopButton   label of stop button
     * @param cancelButton label of cancel button
     * @param userData     user data
     * @param listener     listener of result
     */
    public void record(int limitRecord,
                       StorageOutputStream outStream,
                       String recordButton,
                       String stopButton,
                       String cancelButton,
                       Object userData,
                       PlayerRecorderListener listener) {

        this.listener = listener;
        this.stopButton = stopButton;

        // Registered for call changes for the length of the operation; recordEnded removes it
        // again only when a listener was given.
        telephonyObserver.addTelephonyListener(this);

        // Example: limitRecord 30 gives progressLimit 300 tenths, shown as 30 s.
        progressLimit = limitRecord * PLAY_RESOLUTION_FACTOR;

        this.outStream = outStream;
        progressCurent = 0;
        progressDialog = uiManager.createProgressDialog(
                ResourceBundle.getString("TXT_RECORDING_J"),
                IMG_RECORD,
                recordButton,
                cancelButton);
        currentData = userData;
        // Recording does not start yet; onResult starts it when the dialog returns 0.
        currentState = STATE_BEFORE_REC;
        progressDialog.show(this);
        // The first display is 0 of the limit, for example formatDuration(0) and
        // formatDuration(30) for a 30 s limit.
        progressDialog.setProgress(progressCurent, progressLimit, DateFormatter.formatDuration(progressCurent /
                PLAY_RESOLUTION_FACTOR),
                DateFormatter.formatDuration(progressLimit / PLAY_RESOLUTION_FACTOR));
        progressDialog.setIcon(IMG_RECORD);
    }

    /**
     * Play
     *
     * @param inputStream input stream to read data from
     * @param stopButton  label of stop button
     * @param cancelButton label of cancel button
     * @param userData    user data
     * @param listener    listener of result
     */
    public void play(StorageInputStream inputStream,
                     String stopButton,
                     String cancelButton,
                     Object userData,
                     PlayerRecorderListener listener) {

        this.listener = listener;

        // The state is set even when inputStream is null; in that case no dialog or playback
        // starts and the listener is never called.
        currentState = STATE_PLAYING;
        inStream = inputStream;
        if (inStream != null) {
            telephonyObserver.addTelephonyListener(this);
            progressCurent = 0;
            progressDialog = uiManager.createProgressDialog(ResourceBundle.getString("TXT_PLAYING_J"),
                    IMG_PLAY, stopButton, cancelButton);
            currentData = userData;
            progressDialog.show(this);
            progressDialog.setIcon("ic_menu_play_clip");

            // Enable speaker unless the vm.no_speaker system property is "true"
            String isNoSpeaker = System.getProperty("vm.no_speaker");
            // The speaker is turned on unless the property equals true; any other value, or none,
            // enables it.
            if (isNoSpeaker == null || !isNoSpeaker.equals("true")) {
                mediaManager.setSpeaker(true);
            }

            // Manufacturer 5 gets the type audio/x-wav and other devices the platform default.
            // progressLimit is not set here; playerUpdate state 0 sets it from the media duration.
            if (UtilsOS.getManufacturer() == 5) {
                // Manufacturer 5 gets the stream type set explicitly
                mediaManager.startPlay(inStream, "audio/x-wav", this, true);
            } else {
                mediaManager.startPlay(inStream, UtilsOS.getDefaultAudioMime(), this, true);
            }
        }
    }

    /**
     * cancel
     */
    public void cancel() {
        // Closes an open error dialog and the progress dialog, each with result 1, and forgets
        // them; does nothing when neither is open.
        if (dialog != null) {
            dialog.dismiss(1);
            dialog = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss(1);
            progressDialog = null;
        }
    }

    /**
     * On timer
     *
     * @param data user data
     */
    public void scTimerOnTimer(Object data) {
        // While recording, stop one second before the limit
        int converter = 0;
        // Example for a 30 s recording: limit 300 and converter 10, so ticks continue while
        // progress is below 290 and the dialog is dismissed at about 29 s. Playback uses converter
        // 0 and runs to the full limit.
        if (currentState == STATE_RECORDING) {
            converter = RECORD_LENGTH_SAFETY_SEC * PLAY_RESOLUTION_FACTOR;
        }

        FactoryLogger.getLogger().write(3, LOG_TAG,
                "scTimerOnTimer " + progressCurent + " " + progressLimit);

        if (progressCurent < progressLimit - converter &&
                progressDialog != null) {
            if (currentState == STATE_PLAYING) {
                // Playback progress is the player position in ms divided by 100, and recording
                // progress is the time elapsed since recordStartTime, so 4,250 ms gives 42.
                progressCurent = (int) (mediaManager.getCurrentPosition() / PLAY_TIMER_RESOLUTION);
            } else {
                progressCurent = (int) ((System.currentTimeMillis() - recordStartTime) / PLAY_TIMER_RESOLUTION);
            }
            progressDialog.setProgress(progressCurent, progressLimit,
                    DateFormatter.formatDuration(progressCurent / PLAY_RESOLUTION_FACTOR),
                    DateFormatter.formatDuration(progressLimit / PLAY_RESOLUTION_FACTOR));
            // Re-armed for the next 100 ms tick only while the limit is not reached.
            progresTimer.setTimer(PLAY_TIMER_RESOLUTION);
        } else {
            // At the limit, or once the dialog is gone, the timer stops and the dialog is
            // dismissed with result 0.
            progresTimer.resetTimer();
            if (progressDialog != null) {
                progressDialog.dismiss(0);
            }
        }
    }

    /**
     * On result
     *
     * @param result   result
     * @param userData user data
     * @return false = do not close dialog
     */
    public boolean onResult(int result, Object userData) {
        // Returning false keeps the dialog open; only the start-recording branch does so.
        boolean close = true;

        // Any running progress timer is stopped and destroyed first, so the later per-state checks
        // find it null.
        if (progresTimer != null) {
            FactoryLogger.getLogger().write(3, LOG_TAG,
                    "PlayerRecorder onResult, progressDialog = " + progressDialog + " result " + result);
            progresTimer.resetTimer();
            progresTimer.destroy();
            progresTimer = null;
        }
        switch (currentState) {
            case STATE_BEFORE_REC:
                // Result 0 from the waiting dialog starts recording: the positive button is
                // relabelled with the stop text and the state moves to STATE_RECORDING.
                if (result == 0) {
                    // Enable speaker unless the vm.no_speaker system property is "true"
                    String isNoSpeaker = System.getProperty("vm.no_speaker");
                    if (isNoSpeaker == null || !isNoSpeaker.equals("true")) {
                        mediaManager.setSpeaker(true);
                    }
                    progressDialog.setPositive(stopButton);
                    if (UtilsOS.getManufacturer() == 5) {
                        // Manufacturer 5 records with type pcm; other devices use the platform
                        // default type.
                        mediaManager.startRecord(outStream, "pcm", this, true);
                    } else {
                        mediaManager.startRecord(outStream, UtilsOS.getDefaultAudioMime(), this, true);
                    }

                    currentState = STATE_RECORDING;
                    close = false;
                    break;
                }
                // Other results end the operation without recording
                lastResult = result;
                // progressCurent is still 0 from record here, so the listener gets 0 seconds.
                recordEnded();
                break;
            case STATE_RECORDING:
                if (progresTimer != null) {
                    progresTimer.resetTimer();
                }
                // Stopping only ends the recorder; the listener is called later from recordEnded
                // when playerUpdate reports state 6.
                mediaManager.stopRecord();
                lastResult = result;
                break;
            case STATE_PLAYING:
                if (progresTimer != null) {
                    progresTimer.resetTimer();
                }
                // Playback completion is reported later through playerUpdate state 1 or 2, which
                // calls playEnded.
                mediaManager.stopPlayer();
                lastResult = result;
                break;
            default:
                break;
        }

        return close;
    }

    /**
     * @param playerState state
     * @see MediaManager.MediaManagerListener#playerUpdate(int)
     */
    public void playerUpdate(int playerState) {
        FactoryLogger.getLogger().write(3, LOG_TAG, "player update " + playerState);
        switch (playerState) {
            case 0:
                // State 0 starts playback progress: the duration in ms becomes the limit in
                // tenths, so 12,345 ms gives 123, shown as 12 s. The timer is created only if none
                // exists.
                progressLimit = (int) mediaManager.getDuration() / PLAY_TIMER_RESOLUTION;

                progressDialog.setProgress(progressCurent, progressLimit,
                        DateFormatter.formatDuration(progressCurent / PLAY_RESOLUTION_FACTOR),
                        DateFormatter.formatDuration(progressLimit / PLAY_RESOLUTION_FACTOR));

                FactoryLogger.getLogger().write(3, LOG_TAG,
                        "player start " + progressCurent + " " + progressLimit);


                if (progresTimer == null) {
                    progresTimer = new SCTimer(this);
                    progresTimer.setTimer(PLAY_TIMER_RESOLUTION);
                }

                break;
            case 1:
                // Play ended
                if (currentState == STATE_PLAYING) {
                    // State 1 ends playback only while in STATE_PLAYING.
                    playEnded();
                }
                break;
            case 2:
                // State 2 first dismisses the progress dialog with 0, then ends playback whatever
                // the current state.
                if (progressDialog != null) {
                    progressDialog.dismiss(0);
                }
                playEnded();
                break;

            case 6:
                // State 6 marks the end of a recording; recordEnded runs only while recording.
                if (currentState == STATE_RECORDING) {
                    // Recording ended
                    recordEnded();
                }
                break;

            case 4:
            case 7:
                // States 4 and 7 show an error dialog, kept in dialog so that cancel can close it,
                // and cleared when the user confirms.
                dialog = uiManager.createQueryDialog(
                        ResourceBundle.getString("TXT_ERROR_CAPTION"),
                        ResourceBundle.getString("TXT_AUDIO_ERROR"),
                        ResourceBundle.getString("TXT_CMDOK"),
                        null);

                dialog.show(new DialogBase.DialogListener() {
                    public boolean onResult(int result, Object userData) {
                        dialog = null;
                        return true;
                    }
                });
                break;
            case 5:
                // State 5 starts the recording timer and sets recordStartTime, only if no timer
                // exists yet.
                if (progresTimer == null) {
                    progresTimer = new SCTimer(this);
                    progresTimer.setTimer(PLAY_TIMER_RESOLUTION);
                    recordStartTime = System.currentTimeMillis();
                }
                break;
            case 10:
                // State 10 shows an interruption message with the error caption.
                dialog = uiManager.createQueryDialog(
                        ResourceBundle.getString("TXT_ERROR_CAPTION"),
                        ResourceBundle.getString("TXT_AUDIO_INTERRUPTED"),
                        ResourceBundle.getString("TXT_CMDOK"),
                        null);

                dialog.show(new DialogBase.DialogListener() {
                    public boolean onResult(int result, Object userData) {
                        dialog = null;
                        return true;
                    }
                });
                break;
            case 11:
                // State 11 shows the same interruption message under the in-call caption.
                dialog = uiManager.createQueryDialog(
                        ResourceBundle.getString("TXT_AUDIO_ERROR_DEVICE_IN_CALL"),
                        ResourceBundle.getString("TXT_AUDIO_INTERRUPTED"),
                        ResourceBundle.getString("TXT_CMDOK"),
                        null);

                dialog.show(new DialogBase.DialogListener() {
                    public boolean onResult(int result, Object userData) {
                        dialog = null;
                        return true;
                    }
                });
                break;
            default:
                break;
        }
    }

    public void onCallStatusChange(int state) {
        // Any call state other than 4 ends the current operation, with the dismissal run through
        // UtilsOS.runSerially. Recording is dismissed with 1 and playback with 0; in the waiting
        // state nothing happens.
        if (state != 4) {
            UtilsOS.runSerially(
                    new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                switch (currentState) {
                                    case STATE_RECORDING:
                                        progressDialog.dismiss(1);
                                        break;

                                    case STATE_PLAYING:
                                        progressDialog.dismiss(0);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
            );
        }
    }


    /**
     * Record end handler
     */
    private void recordEnded() {
        // Detaches from media events and closes the output stream once, logging any close failure.
        mediaManager.removeListener(this);
        if (outStream != null) {
            try {
                outStream.close();
            } catch (Exception e) {
                FactoryLogger.getLogger().write(3, LOG_TAG, e);
            }
            outStream = null;
        }

        // The listener gets the length in whole seconds, so progress 287 gives 28; telephony
        // removal and clearing progressDialog also happen only when a listener exists.
        if (listener != null) {
            telephonyObserver.removeTelephonyListener(this);
            progressDialog = null;
            listener.playerRecorderRecordResult(lastResult, progressCurent / PLAY_RESOLUTION_FACTOR, currentData);
        }
    }

    /**
     * Play end handler
     */
    private void playEnded() {
        // Mirrors recordEnded for playback: closes the input stream once and reports only
        // lastResult and the user data.
        mediaManager.removeListener(this);
        if (inStream != null) {
            try {
                inStream.close();
            } catch (Exception e) {
                FactoryLogger.getLogger().write(e);
            }
            inStream = null;
        }

        if (listener != null) {
            telephonyObserver.removeTelephonyListener(this);
            progressDialog = null;
            listener.playerRecorderPlayResult(lastResult, currentData);
        }
    }

    /**
     * Player recorder listener
     */
    public interface PlayerRecorderListener {
        /**
         * Called when record is done
         *
         * @param result      result
         * @param seconds     record length in seconds
         * @param dataCookie  user data
         */
        public void playerRecorderRecordResult(int result, int seconds, Object dataCookie);

        /**
         * Called when play is done
         *
         * @param result      result
         * @param dataCookie  user data
         */
        public void playerRecorderPlayResult(int result, Object dataCookie);
    }
}
