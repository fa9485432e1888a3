/*
 * Shows the voicemail greetings list and a per-greeting popup in which a greeting can be
 * activated, recorded, played back, saved, rolled back or deleted. onActivate loads the greetings
 * from storage through GreetingsHelper and builds the layout. onLayout binds the list model.
 * onAction turns button events into media and helper calls. playerUpdate and scTimerOnTimer track
 * recording and playback through currentState, driving the progress bar and the idle, recording
 * and playing button states. Changes set needSync, so the back menu syncs greetings before leaving
 * the view.
 */
package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.impl.FactoryMediaManager;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutProgressItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.utils.DateFormatter;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.ProtocolManager;
import com.lanretec.vvm.engine.VVMEntry;

import java.util.Vector;

public class GreetingsEditView extends ViewBase implements ControlLayout.LayoutListener, MediaManager.MediaManagerListener, GreetingsHelper.GreetingsListener, SCTimer.SCTimerListener {

    static final String LOG_TAG = "Greetings";

    private static final int STATE_IDLE = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_PLAYING = 2;
    /**
     * Converts the seconds stored in DURATION and returned by getMaxDuration into the milliseconds
     * used by the progress bar and the timer.
     */
    private static final int DURATION_MULTIPLIER = 1000;
    /**
     * The timer is armed for this many milliseconds at a time and is re-armed after each tick.
     */
    private static final int PLAY_TIMER_RESOLUTION = 100;
    private static final int PLAY_RESOLUTION_FACTOR = 10;
    private static final int MENU_HELP = 1;
    private static final int MENU_BACK = 2;
    private boolean showBack;
    private ControlLayout control;
    private LayoutListItem entriesList;
    /**
     * Greeting shown in the open popup; null when no popup is open. While a new recording is
     * pending it holds the temporary entry from addNewGreeting, not the list element.
     */
    private VVMEntry fastActionEntry;
    /**
     * Index in _greetings of the entry the popup was opened for; clear uses it to get the stored
     * entry back after a rollback.
     */
    private int fastActionEntryIndex;
    private Vector _greetings;
    private GreetingsHelper greetingsHelper;
    private LayoutContainerItem fastActionPopup;
    private LayoutProgressItem progress;
    private LayoutButtonItem playBut;
    private LayoutButtonItem recBut;
    private LayoutButtonItem deleteBut;
    private LayoutButtonItem saveBut;
    private LayoutButtonItem clearBut;
    private LayoutTextItem fromText;
    private LayoutTextItem toText;
    private MediaManager mediaManager;
    private SCTimer timer;
    /**
     * Set by any activation, deletion or save, so leaving through the back menu first runs
     * greetingsHelper.sync.
     */
    private boolean needSync;
    /**
     * Attachment stream being recorded into; recordEnded closes it and clears it.
     */
    private StorageOutputStream outStream;
    private StorageInputStream inStream;
    /**
     * One of STATE_IDLE, STATE_RECORDING or STATE_PLAYING; stopMedia, updateFastActionState and
     * the timer dispatch on it.
     */
    private int currentState;
    /**
     * Length of the progress bar in milliseconds, e.g. a 30 s maximum duration gives 30000; while
     * recording it is also the limit that stops the recording.
     */
    private int progressTotal;
    /**
     * Wall-clock start of the recording; elapsed recording time and saved DURATION are measured
     * from it.
     */
    private long recordStartTime;

    /**
     * Indexed directly by GREETING_TYPE, so types must lie in 0..11 to match these 12 entries;
     * type 0 is the default greeting.
     */
    static final String GREETING_ICONS[] = { "greeting_default", "greeting_normal", "greeting_normal", "greeting_normal", "greeting_normal", "greeting_normal", "greeting_normal",
            "greeting_normal", "greeting_driving", "greeting_away", "greeting_purchase", "greeting_new" };
    static final String GREETING_SMALL_ICONS[] = { "dd_default", "dd_normal", "dd_normal", "dd_normal", "dd_normal", "dd_normal", "dd_normal", "dd_normal", "dd_driving", "dd_away", "dd_purchase", "dd_new" };
    static final String GREETING_ACTIVE = "selected";
    static final String GREETING_NON_ACTIVE = "not_selected";
    static final String GREETING_EDIT = "greeting_edit";
    /**
     * Help and save entries; the second item's visibility follows showBack in getMenu.
     */
    private final static MenuItemWrapper menu[] = { new MenuItemWrapper(65, MENU_HELP, ResourceBundle.getString("TXT_CMD_HELP"), "ic_menu_help"),
            new MenuItemWrapper(2, MENU_BACK, ResourceBundle.getString("TXT_CBASAVE"), "ic_menu_save"),
    };

    @Override
    public int getId() {
        return UIDefines.VIEW_ID_GREETINGS;
    }

    @Override
    public ControlBase getControl() {
        return control;
    }

    @Override
    public void onActivate(Object parameters) {
        // show back button by default
        showBack = true;
        // Parameters may be null, in which case the back entry stays visible.
        VVMApp.GreetingsViewParams parms = (VVMApp.GreetingsViewParams) parameters;
        if (parms != null) {
            showBack = parms.showBack;
        }

        currentState = STATE_IDLE;
        _greetings = new Vector();
        greetingsHelper = new GreetingsHelper(this, false);
        // The list is filled from storage before the layout is built, because the list model reads
        // _greetings directly.
        greetingsHelper.appendStorageGreetings(_greetings);
        mediaManager = FactoryMediaManager.getMediaManager();
        // Audio is routed to the speaker for the whole time the view is active.
        mediaManager.setSpeaker(true);
        control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_APP_SHORT_CAPTION"), "greetings_view", this);
        control.initControl();
    }

    @Override
    public void onLayout() {
        // find layout controls and provide data
        entriesList = (LayoutListItem) control.getContainer().findItem("entries");
        // The model returns one shared element that it overwrites on every getElementAt call, so a
        // caller must read it before asking for the next index.
        entriesList.setModel(new LayoutItem.ListModel() {
            LayoutItem.ListElement tmp = new LayoutItem.ListElement(new String[2], new String[2], new String[1]);

            @Override
            public int getElementCount() {
                return (_greetings != null ? _greetings.size() : 0);
            }

            @Override
            public LayoutItem.ListElement getElementAt(int index) {
                VVMEntry greeting = (VVMEntry) _greetings.elementAt(index);
                int type = greeting.getValue("GREETING_TYPE", 0);
                // The default greeting (type 0) is never shown as empty, even when it has no
                // attachment.
                boolean isempty = greeting.getAttachmentId() == -1 && type != 0;
                boolean active = (greeting.getFlags() & 2) != 0;

                // Exactly one of the two text slots is set, so recorded and empty greetings get
                // different text styles.
                tmp.texts[0] = isempty ? null : ProtocolManager.resolveGreetingTypeInResource(type);
                tmp.texts[1] = !isempty ? null : ProtocolManager.resolveGreetingTypeInResource(type);
                tmp.images[0] = GREETING_ICONS[type];
                tmp.images[1] = active ? GREETING_ACTIVE : GREETING_NON_ACTIVE;
                // An empty string shows the row's fast-action button; null hides it, so the
                // default greeting has no popup button.
                tmp.buttons[0] = type != 0 ? "" : null;

                return tmp;
            }

        });

        // The layout was rebuilt while a popup was open: refreshing rebinds the button and text
        // fields to the new layout items.
        if (fastActionEntry != null) {
            // there was open fast action popup, refresh now
            refreshFastActionPopup();
            // reopen popup like it was
            UtilsOS.runSerially(new Runnable() {
                @Override
                public void run() {
                    entriesList.openPopup(fastActionEntryIndex);
                }
            });
        }

    }

    @Override
    public void onDeactivate() {
        // Must run before the UI fields are nulled, because ending playback or recording updates
        // the popup's buttons and progress.
        stopMedia();
        control = null;
        entriesList = null;
        fastActionEntry = null;
        _greetings = null;
        if (greetingsHelper != null)
            greetingsHelper.release();
        greetingsHelper = null;
        progress = null;
        playBut = null;
        fastActionPopup = null;
        saveBut = null;
        clearBut = null;
        deleteBut = null;
        recBut = null;
        fromText = null;
        toText = null;
        if (timer != null) {
            timer.destroy();
            timer = null;
        }
        // The listener is removed before close so no late player callbacks reach a view whose
        // fields are already null.
        mediaManager.stopPlayer();
        mediaManager.removeListener(this);
        mediaManager.close();
        mediaManager = null;
    }

    @Override
    public boolean onAction(String btname, int eventType) {

        switch (eventType) {
        case 4:
            if (btname.equals("entries")) {
                // click on entry makes greeting active if it has a recording or is the default one
                int sel = entriesList.getSelectedIndex();
                if (sel >= 0) {
                    VVMEntry greeting = (VVMEntry) _greetings.elementAt(sel);
                    int type = greeting.getValue("GREETING_TYPE", 0);
                    boolean isempty = greeting.getAttachmentId() == -1;

                    // Same rule as the list model: e.g. type 3 with attachment -1 is skipped,
                    // while type 0 with attachment -1 is activated.
                    if (!isempty || type == 0) {
                        greetingsHelper.activateGreeting(greeting);
                        needSync = true;
                    }
                    entriesList.refreshElement(sel);
                }
                return true;
            }
            break;
        case 2:
            if (btname.equals("fast_action")) {
                openFastActionPopup();
                return true;
            } else if (btname.equals("fast_action_close")) {
                closePopup();
                return true;
            } else if (btname.equals("record")) {
                // The branch is chosen from the button value as read when the event arrives;
                // updateFastActionState sets it true while idle and false while recording.
                if (!recBut.getValue()) {
                    // start recording, create new temp greeting
                    fastActionEntry = greetingsHelper.addNewGreeting(fastActionEntry);
                    // Set before recording starts so the progress and the timer limit are right
                    // from the first tick, e.g. 60 s gives 60000 ms.
                    progressTotal = greetingsHelper.getMaxDuration(fastActionEntry) * DURATION_MULTIPLIER;
                    // A first estimate; playerUpdate resets it once the recorder reports that it
                    // has started.
                    recordStartTime = System.currentTimeMillis();
                    outStream = greetingsHelper.createNewGreetingAttachment();
                    mediaManager.startRecord(outStream, UtilsOS.getDefaultAudioMime(), this, true);
                    currentState = STATE_RECORDING;
                    updateFastActionState();
                } else {
                    // stop recording
                    mediaManager.stopRecord();
                    recordEnded();
                }
            } else if (btname.equals("play")) {
                if (!playBut.getValue()) {
                    // start playback current attachment
                    inStream = greetingsHelper.greetingsStorage().getEntryAttahment(fastActionEntry);
                    mediaManager.startPlay(inStream, fastActionEntry.getValue("MIME_TYPE", ""), this, true);
                    currentState = STATE_PLAYING;
                    updateFastActionState();
                } else {
                    // stop playback
                    mediaManager.stopPlayer();
                    playEnded();
                }
            } else if (btname.equals("delete")) {
                // Stops playback or recording first, so no stream is still open on an entry the
                // dialog may delete.
                stopMedia();
                DialogBase dlg = getUIManager().createQueryDialog(ResourceBundle.getString("TXT_DELETE_GREETING"), ResourceBundle.getString("TXT_DELETE_GREETING_QUERY"),
                        ResourceBundle.getString("TXT_CMDYES"), ResourceBundle.getString("TXT_CMDNO"));
                dlg.show(new DialogBase.DialogListener() {

                    @Override
                    public boolean onResult(int value, Object data) {
                        // Value 0 is taken as the first (yes) button; any other answer leaves the
                        // greeting in place.
                        if (value == 0) {
                            needSync = true;
                            greetingsHelper.deleteGreeting(fastActionEntry);
                        }
                        return true;
                    }
                });

            } else if (btname.equals("save")) {
                stopMedia();
                needSync = true;
                // Committing turns the temporary entry into a stored greeting; the popup then
                // closes with media stopped.
                greetingsHelper.commitNewEntry();
                hideFastActionPopup();
            } else if (btname.equals("clear")) {
                stopMedia();
                greetingsHelper.rollbackNewEntry();
                // After the rollback the temporary entry is gone, so the popup goes back to the
                // list element at the remembered index.
                fastActionEntry = (VVMEntry) _greetings.elementAt(fastActionEntryIndex);
                updateFastActionState();
            }
        }

        return false;
    }

    /**
     * Does nothing when idle. Otherwise it stops the active device and runs the matching end
     * handler, which resets state only while fastActionEntry is still set.
     */
    private void stopMedia() {

        if (currentState == STATE_PLAYING) {
            mediaManager.stopPlayer();
            playEnded();
        } else if (currentState == STATE_RECORDING) {
            mediaManager.stopRecord();
            recordEnded();
        }
    }

    private void openFastActionPopup() {
        // -1 means nothing is selected, and then no popup opens.
        fastActionEntryIndex = entriesList.getSelectedIndex();
        if (fastActionEntryIndex != -1) {
            // remember entry and open popup
            fastActionEntry = (VVMEntry) _greetings.elementAt(fastActionEntryIndex);
            refreshFastActionPopup();
            entriesList.openPopup();
        }
    }

    /**
     * Reads the popup container from the list and caches every child item in the fields;
     * updateFastActionState and updateProgress depend on these, so this must run before either.
     */
    private void refreshFastActionPopup() {
        boolean isempty = fastActionEntry.getAttachmentId() == -1;
        boolean active = (fastActionEntry.getFlags() & 2) != 0;

        fastActionPopup = entriesList.getPopup();
        int type = fastActionEntry.getValue("GREETING_TYPE", 0);
        LayoutImageItem icon = (LayoutImageItem) fastActionPopup.findItem("greeting_icon");
        icon.setImage(GREETING_ICONS[type]);
        icon = (LayoutImageItem) fastActionPopup.findItem("active_icon");
        icon.setImage(active ? GREETING_ACTIVE : GREETING_NON_ACTIVE);

        ((LayoutTextItem) fastActionPopup.findItem("greeting_title")).setText(!isempty ? ProtocolManager.resolveGreetingTypeInResource(type) : null);
        ((LayoutTextItem) fastActionPopup.findItem("greeting_title_empty")).setText(isempty ? ProtocolManager.resolveGreetingTypeInResource(type) : null);
        recBut = (LayoutButtonItem) fastActionPopup.findItem("record");
        playBut = (LayoutButtonItem) fastActionPopup.findItem("play");
        saveBut = (LayoutButtonItem) fastActionPopup.findItem("save");
        clearBut = (LayoutButtonItem) fastActionPopup.findItem("clear");
        deleteBut = (LayoutButtonItem) fastActionPopup.findItem("delete");
        fromText = (LayoutTextItem) fastActionPopup.findItem("from");
        toText = (LayoutTextItem) fastActionPopup.findItem("to");
        progress = (LayoutProgressItem) fastActionPopup.findItem("progress");
        updateFastActionState();
    }

    /**
     * Button state 0 is enabled and 2 is disabled; delete is only possible for a stored greeting
     * with a recording and no pending new one, and save and clear only while a new one is pending.
     */
    private void updateFastActionState() {
        boolean isempty = fastActionEntry.getAttachmentId() == -1;
        boolean istemp = greetingsHelper.getNewGreeting() != null;

        // button state 0 is enabled, 2 is disabled
        deleteBut.setState(isempty || istemp ? 2 : 0);
        clearBut.setState(istemp ? 0 : 2);
        saveBut.setState(istemp ? 0 : 2);
        switch (currentState) {
        case STATE_IDLE:
            recBut.setValue(true);
            recBut.setState(0);
            playBut.setValue(true);
            playBut.setState(isempty ? 2 : 0);
            // Idle and playing use the stored length, e.g. DURATION 12 gives 12000 ms; when
            // playback starts, playerUpdate replaces it with the player's own duration.
            progressTotal = fastActionEntry.getValue("DURATION", 0) * DURATION_MULTIPLIER;
            resetProgress();
            break;
        case STATE_RECORDING:
            recBut.setValue(false);
            recBut.setState(0);
            playBut.setValue(true);
            playBut.setState(2);
            progressTotal = greetingsHelper.getMaxDuration(fastActionEntry) * DURATION_MULTIPLIER;
            updateProgress();
            break;
        case STATE_PLAYING:
            recBut.setValue(true);
            recBut.setState(2);
            playBut.setValue(false);
            playBut.setState(0);
            progressTotal = fastActionEntry.getValue("DURATION", 0) * DURATION_MULTIPLIER;
            updateProgress();
            break;
        }
    }

    /**
     * The popup closes first; stopMedia then still sees fastActionEntry set, so it can reset state
     * before the entry is cleared.
     */
    private void hideFastActionPopup() {
        if (entriesList != null)
            entriesList.closePopup();
        stopMedia();
        fastActionEntry = null;
    }

    /**
     * Close popup; if a new greeting is not saved, asks to roll it back
     */
    private void closePopup() {
        // A non-null new greeting means a recording has not been saved or rolled back.
        VVMEntry e = greetingsHelper.getNewGreeting();
        if (e != null) {
            // query if changes are to be rollbacked
            DialogBase dlg = getUIManager().createQueryDialog(e.getValue("GREETING_NAME", ""),
                    ResourceBundle.getString("TXT_GREETING_NOT_SAVED"),
                    ResourceBundle.getString("TXT_CMDYES"),
                    ResourceBundle.getString("TXT_CMDNO"));
            dlg.show(new DialogBase.DialogListener() {

                @Override
                public boolean onResult(int value, Object data) {
                    if (value == 0) {
                        greetingsHelper.rollbackNewEntry();
                        hideFastActionPopup();
                    }
                    return true;
                }
            });
        } else {
            // just close open popup
            hideFastActionPopup();
        }
    }

    @Override
    public void playerUpdate(int reason) {
        // Every player event is logged at level 3 before dispatch.
        FactoryLogger.getLogger().write(3, LOG_TAG, "player update " + reason);
        switch (reason) {
        // Reasons 4 and 7 only show an audio error dialog; state and streams are left to the stop
        // reasons that follow.
        case 4:
        case 7: {
            DialogBase dlg = getUIManager().createQueryDialog(ResourceBundle.getString("TXT_ERROR_CAPTION"),
                    ResourceBundle.getString("TXT_AUDIO_ERROR"),
                    ResourceBundle.getString("TXT_CMDOK"),
                    null);
            dlg.show(new DialogBase.DialogListener() {

                @Override
                public boolean onResult(int value, Object data) {
                    return true;
                }
            });
            break;
        }
        case 10: {
            DialogBase dlg = getUIManager().createQueryDialog(ResourceBundle.getString("TXT_ERROR_CAPTION"),
                    ResourceBundle.getString("TXT_AUDIO_INTERRUPTED"),
                    ResourceBundle.getString("TXT_CMDOK"),
                    null);
            dlg.show(new DialogBase.DialogListener() {

                @Override
                public boolean onResult(int value, Object data) {
                    return true;
                }
            });
            break;
        }
        // Uses the in-call message as the title and the interrupted message as the body.
        case 11: {
            DialogBase dlg = getUIManager().createQueryDialog(ResourceBundle.getString("TXT_AUDIO_ERROR_DEVICE_IN_CALL"),
                    ResourceBundle.getString("TXT_AUDIO_INTERRUPTED"),
                    ResourceBundle.getString("TXT_CMDOK"),
                    null);
            dlg.show(new DialogBase.DialogListener() {

                @Override
                public boolean onResult(int value, Object data) {
                    return true;
                }
            });
            break;
        }
        case 5:
            // recording started
            recordStartTime = System.currentTimeMillis();
            updateProgress();
            // The timer is created once and reused; it is destroyed only in onDeactivate.
            if (timer == null)
                timer = new SCTimer(GreetingsEditView.this);
            timer.setTimer(PLAY_TIMER_RESOLUTION);
            break;
        case 6:
            // recording stopped
            if (currentState == STATE_RECORDING)
                recordEnded();
            break;
        case 1:
        case 2:
            // playback finished or stopped
            if (currentState == STATE_PLAYING)
                playEnded();
            break;
        case 0:
            // playback started
            progressTotal = (int) mediaManager.getDuration();
            updateProgress();
            if (timer == null)
                timer = new SCTimer(GreetingsEditView.this);
            timer.setTimer(PLAY_TIMER_RESOLUTION);
            break;
        }

    }

    /**
     * Returns to idle, stores the recorded length in whole seconds, detaches the listener, stops
     * the timer and closes the recording stream. E.g. 12345 ms elapsed stores DURATION 12.
     */
    private void recordEnded() {
        if (fastActionEntry != null) {
            currentState = STATE_IDLE;
            fastActionEntry.setValue("DURATION", (int) (System.currentTimeMillis() - recordStartTime) / DURATION_MULTIPLIER);
            updateFastActionState();
            // The listener is attached again by the next startRecord or startPlay call, which
            // passes this view.
            mediaManager.removeListener(this);
            if (timer != null)
                timer.resetTimer();

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception ex) {
                }
                outStream = null;
            }
        }
    }

    /**
     * Same cleanup as recordEnded for playback, but the stored DURATION is left unchanged.
     */
    private void playEnded() {
        if (fastActionEntry != null) {
            currentState = STATE_IDLE;
            updateFastActionState();
            mediaManager.removeListener(this);
            if (timer != null)
                timer.resetTimer();
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception ex) {
                }
                inStream = null;
            }
        }
    }

    /**
     * update progress and counters in UI
     */
    private void updateProgress() {
        // Playback position comes from the player; while recording or idle it is wall-clock time
        // since recordStartTime.
        int pos = currentState == STATE_PLAYING ? (int) mediaManager.getCurrentPosition() : (int) (System.currentTimeMillis() - recordStartTime);

        progress.setProgress(pos, progressTotal);
        // The counters show whole seconds, e.g. pos 12345 shows formatDuration(12).
        fromText.setText(DateFormatter.formatDuration(pos / DURATION_MULTIPLIER));
        toText.setText(DateFormatter.formatDuration(progressTotal / DURATION_MULTIPLIER));
    }

    /**
     * reset progress to beginning
     */
    private void resetProgress() {
        progress.setProgress(0, progressTotal);
        fromText.setText(DateFormatter.formatDuration(0));
        toText.setText(DateFormatter.formatDuration(progressTotal / DURATION_MULTIPLIER));

    }

    /**
     * Runs every 100 ms while recording or playing; the timer fires once per setTimer, so it is
     * re-armed here unless the recording hit its limit.
     */
    @Override
    public void scTimerOnTimer(Object userData) {
        updateProgress();
        boolean stillplaying = true;
        // Stops recording once elapsed time passes the maximum, e.g. 60001 ms against a 60000 ms
        // limit.
        if (currentState == STATE_RECORDING && System.currentTimeMillis() - recordStartTime > progressTotal) {
            mediaManager.stopRecord();
            recordEnded();
            stillplaying = false;
        }

        if (stillplaying)
            timer.setTimer(PLAY_TIMER_RESOLUTION);
    }

    @Override
    public MenuItemWrapper[] getMenu(Object context) {
        // Hides or dims the save/back entry when the view was opened with showBack false.
        setMenuDimmed(menu, MENU_BACK, !showBack);
        return menu;
    }

    @Override
    public void onMenu(int menu, Object context) {
        switch (menu) {
        case MENU_HELP:
            // An empty help text means no help page exists, so the about screen is shown instead.
            if (ResourceBundle.getString("TXT_HELP_GREETINGS").length() > 0) {
                TheApp.getAppBase().setView(UIDefines.VIEW_ID_HELP, "TXT_HELP_GREETINGS");
            } else
                VVMApp.getVVMApp().showAbout();
            break;
        case MENU_BACK:
            // Back with a popup open acts like the popup's close button, asking about an unsaved
            // recording.
            if (entriesList.isPopupOpened()) {
                closePopup();
            } else {
                if (needSync) {
                    // sync greetings on exit and set prev view
                    greetingsHelper.sync(true, new VVMApp.RequestCallback() {

                        @Override
                        public void requestOnComplete(int reason) {
                            if (!VVMApp.getVVMApp().setPreviousView())
                                VVMApp.getVVMApp().exitProcess();
                        }
                    });
                } else if (!VVMApp.getVVMApp().setPreviousView()) {
                    VVMApp.getVVMApp().exitProcess();
                }
            }
            break;
        }

    }

    @Override
    public boolean onKey(int type, int value) {
        return false;
    }

    @Override
    public void onMenuClosed() {

    }

    @Override
    public void onMenuOpened() {

    }

    @Override
    public boolean onTouch(int type, int x, int y) {
        return false;
    }

    @Override
    public void onGreetingRefresh() {
        // The popup is closed first because its entry may no longer exist in the reloaded list.
        hideFastActionPopup();
        // The helper is null after onDeactivate, so late notifications do not touch released
        // state.
        if (greetingsHelper != null) {
            _greetings.removeAllElements();
            greetingsHelper.appendStorageGreetings(_greetings);
            if (entriesList != null)
                entriesList.refresh();
        }

    }

    @Override
    public void onGreetingSyncFinished(boolean result) {
        hideFastActionPopup();
        // A failed sync leaves the view the same way the back menu does; a successful one reloads
        // the list from storage.
        if (!result) {
            if (!VVMApp.getVVMApp().setPreviousView())
                VVMApp.getVVMApp().exitProcess();
        } else if (greetingsHelper != null) {
            _greetings.removeAllElements();
            greetingsHelper.appendStorageGreetings(_greetings);
            if (entriesList != null)
                entriesList.refresh();
        }

    }

}
