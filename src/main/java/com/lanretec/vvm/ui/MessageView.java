package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryPhonebook;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.impl.FactoryMediaManager;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutImageViewItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutProgressItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.ui.layout.LayoutTextViewItem;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.DateFormatter;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMSettings;

/**
 * Shows one message (caller, date, length, transcription, and the pages of a fax) and runs the
 * message commands on it: play, pause and continue on the loudspeaker or the handset, call back,
 * reply, forward, delete or restore, save or unsave, open or add the contact, fax paging and zoom.
 * params is a VVMApp.MessageViewParams.
 */
public class MessageView extends ViewBase implements ControlLayout.LayoutListener,
	MediaManager.MediaManagerListener, MessageHelper.MessageHelperListener, SCTimer.SCTimerListener {
	private static final String LOG_TAG = "APP";

	private static final int MENU_PLAY = 0, MENU_PAUSE = 1, MENU_CONTINUE = 2,
		MENU_LOUDSPEAKER = 3, MENU_HANDSET = 4, MENU_CALLBACK = 5, MENU_REPLY = 6,
		MENU_FORWARD = 7, MENU_DELETE = 8, MENU_RESTORE = 9, MENU_SAVE = 10, MENU_UNSAVE = 11,
		MENU_OPEN_CONTACT = 12, MENU_ADD_CONTACT = 13, MENU_NEXT_PAGE = 14, MENU_PREV_PAGE = 15,
		MENU_ZOOM_IN = 16, MENU_ZOOM_OUT = 17, MENU_HELP = 18, MENU_BACK = 19;

	private MenuItemWrapper[] menu = {
		new MenuItemWrapper(1, MENU_PLAY, ResourceBundle.getString("TXT_CMDPLAY"), "ic_menu_play_clip"),
		new MenuItemWrapper(1, MENU_PAUSE, ResourceBundle.getString("TXT_PAUSE"), "ic_media_pause"),
		new MenuItemWrapper(1, MENU_CONTINUE, ResourceBundle.getString("TXT_CONTINUE"), "ic_menu_play_clip"),
		new MenuItemWrapper(1, MENU_LOUDSPEAKER, ResourceBundle.getString("TXT_LOUD_SPEAKER"), "ic_lock_silent_mode_off"),
		new MenuItemWrapper(1, MENU_HANDSET, ResourceBundle.getString("TXT_HANDSET_SPEAKER"), "ic_lock_silent_mode"),
		new MenuItemWrapper(1, MENU_CALLBACK, ResourceBundle.getString("TXT_CALLBACK"), "ic_menu_call"),
		new MenuItemWrapper(1, MENU_REPLY, ResourceBundle.getString("TXT_REPLY"), "reply"),
		new MenuItemWrapper(1, MENU_FORWARD, ResourceBundle.getString("TXT_FORWARD"), "ic_menu_forward"),
		new MenuItemWrapper(1, MENU_DELETE, ResourceBundle.getString("TXT_CMDDELETE"), "ic_menu_delete"),
		new MenuItemWrapper(1, MENU_RESTORE, ResourceBundle.getString("TXT_RESTOREMSG"), "ic_menu_revert"),
		new MenuItemWrapper(1, MENU_SAVE, ResourceBundle.getString("TXT_CMDSAVE"), "ic_menu_archive"),
		new MenuItemWrapper(1, MENU_UNSAVE, ResourceBundle.getString("TXT_CMDUNSAVE"), "ic_menu_archive"),
		new MenuItemWrapper(1, MENU_OPEN_CONTACT, ResourceBundle.getString("TXT_CMDOPEN_CONTACT"), "ic_menu_friendslist"),
		new MenuItemWrapper(1, MENU_ADD_CONTACT, ResourceBundle.getString("TXT_CMDADD_TO_CONTACTS"), "ic_menu_invite"),
		new MenuItemWrapper(1, MENU_NEXT_PAGE, ResourceBundle.getString("TXT_NEXTPAGE"), "ic_media_next"),
		new MenuItemWrapper(1, MENU_PREV_PAGE, ResourceBundle.getString("TXT_PREVPAGE"), "ic_media_previous"),
		new MenuItemWrapper(1, MENU_ZOOM_IN, ResourceBundle.getString("TXT_ZOOMIN"), "ic_menu_zoom_in"),
		new MenuItemWrapper(1, MENU_ZOOM_OUT, ResourceBundle.getString("TXT_ZOOMOUT"), "ic_menu_zoom_out"),
		new MenuItemWrapper(65, MENU_HELP, ResourceBundle.getString("TXT_CMD_HELP"), "ic_menu_help"),
		new MenuItemWrapper(2, MENU_BACK, ResourceBundle.getString("TXT_CBABACK"), "ic_menu_back") };

	private static final float ZOOM_STEP = 2f, ZOOM_MIN = 0.25f, ZOOM_MAX = 4f;
	private static final int PROGRESS_TIMER = 200;

	private VVMApp.MessageViewParams params;
	private VVMEntry entry;
	private MessageHelper messageHelper;
	private MediaManager mediaManager;
	private ControlLayout control;
	private LayoutButtonItem playBut;
	private LayoutButtonItem speakerBut;
	private LayoutProgressItem progress;
	private LayoutTextItem fromText;
	private LayoutTextItem toText;
	private LayoutImageViewItem faxPage;
	private LayoutTextItem pageState;
	private SCTimer timer;

	private boolean isPlayStarted;
	private boolean isPaused;
	private boolean speakerOn;

	public int getId() {
		return UIDefines.VIEW_ID_MESSAGE;
	}

	public ControlBase getControl() {
		return control;
	}

	public void onActivate(Object params) {
		this.params = (VVMApp.MessageViewParams) params;
		entry = this.params.entry;
		messageHelper = new MessageHelper("INBOX");
		mediaManager = FactoryMediaManager.getMediaManager();
		speakerOn = VVMSettings.get("VVM_SPEAKER_ON", 0) == 1;
		// A fax is read by being shown; a voice message when it is played.
		if (isFax() && messageHelper.isUnread(entry)) {
			messageHelper.entryRead(entry);
		}
		control = getUIManager().createControlLayout(messageHelper.getDisplayName(entry), "message_view", this);
		control.initControl();
	}

	public void onLayout() {
		LayoutItem player = findItem("player");
		player.setVisible(!isFax());
		player.setEnabled(!isFax());
		LayoutItem fax = findItem("fax");
		fax.setVisible(isFax());
		fax.setEnabled(isFax());

		playBut = (LayoutButtonItem) findItem("play");
		speakerBut = (LayoutButtonItem) findItem("speaker");
		progress = (LayoutProgressItem) findItem("progress");
		fromText = (LayoutTextItem) findItem("from");
		toText = (LayoutTextItem) findItem("to");
		faxPage = (LayoutImageViewItem) findItem("fax_page");
		pageState = (LayoutTextItem) findItem("page_state");
		showEntry();
		updatePlayer();

		if (isFax()) {
			faxPage.setImage(messageHelper.getStorage().getEntryAttahment(entry));
			// No page is decoded until one is set.
			faxPage.setPage(0);
			updatePageState();
		} else if (!params.autoPlayed && VVMSettings.get("VVM_AUTO_PLAY", 0) == 1) {
			// Played once automatically; coming back to the message does not play it again.
			params.autoPlayed = true;
			play();
		}
	}

	private void showEntry() {
		String contactId = entry.getValue("CONTACT_ID", (String) null);
		String picture = null;
		if (contactId != null) {
			picture = FactoryPhonebook.getPhonebook().getPicture(contactId, messageHelper.getPhoneNumber(entry));
		}
		((LayoutImageItem) findItem("contact_picture")).setImage(picture != null ? picture + ",contact_msg"
			: "unknown_contact_msg");
		((LayoutTextItem) findItem("contact_title")).setText(messageHelper.getDisplayName(entry));
		((LayoutTextItem) findItem("number")).setText(messageHelper.getPhoneNumber(entry));
		((LayoutTextItem) findItem("timestamp")).setText(messageHelper.getDisplayDate(entry, false, false));
		((LayoutTextItem) findItem("info")).setText(messageHelper.getDisplayInfo(entry));
		((LayoutTextViewItem) findItem("transcription")).setText(entry.getValue("TEXT", ""));
		((LayoutButtonItem) findItem("callback")).setState(messageHelper.hasPhoneNumber(entry) ? 0 : 2);
		((LayoutButtonItem) findItem("reply")).setState(messageHelper.canReply(entry) ? 0 : 2);
		getUIManager().refreshMenu();
	}

	private LayoutItem findItem(String id) {
		return control.getContainer().findItem(id);
	}

	private boolean isFax() {
		return entry.getEntryType() == 1;
	}

	public void onDeactivate() {
		if (timer != null) {
			timer.destroy();
			timer = null;
		}
		mediaManager.stopPlayer();
		mediaManager.removeListener(this);
		mediaManager.close();
		isPlayStarted = false;
		isPaused = false;
		control = null;
		playBut = null;
		speakerBut = null;
		progress = null;
		fromText = null;
		toText = null;
		faxPage = null;
		pageState = null;
		messageHelper = null;
	}

	/*
	 * Playback
	 */

	/**
	 * In a silent or vibrating audio mode the user is asked first.
	 */
	private void play() {
		if (mediaManager.getMode() != 0) {
			DialogBase dialog = getUIManager().createQueryDialog(
				ResourceBundle.getString("TXT_SILENT_MODE"),
				ResourceBundle.getString("TXT_SILENT_MODE_QUERY"),
				ResourceBundle.getString("TXT_CMDYES"),
				ResourceBundle.getString("TXT_CMDNO"));
			dialog.show(new DialogBase.DialogListener() {
				public boolean onResult(int result, Object data) {
					if (result == 0) {
						startPlay();
					}
					return true;
				}
			});
		} else {
			startPlay();
		}
	}

	private void startPlay() {
		FactoryLogger.getLogger().write(3, LOG_TAG, "MessageView: startPlay");
		messageHelper.entryListened(entry);
		if (messageHelper.isUnread(entry)) {
			messageHelper.entryRead(entry);
		}
		mediaManager.startPlay(messageHelper.getStorage().getEntryAttahment(entry),
			entry.getValue("MIME_TYPE", ""), this, true);
		mediaManager.setSpeaker(speakerOn);
		isPlayStarted = true;
		isPaused = false;
		updatePlayer();
	}

	public void playerUpdate(int state) {
		switch (state) {
			case 0:
				if (timer == null) {
					timer = new SCTimer(this);
				}
				timer.setTimer(PROGRESS_TIMER);
				break;
			case 2:
			case 3:
			case 4:
			case 10:
				mediaManager.stopPlayer();
				mediaManager.removeListener(this);
				isPlayStarted = false;
				isPaused = false;
				break;
		}
		updatePlayer();
	}

	public void scTimerOnTimer(Object data) {
		if (isPlayStarted && control != null) {
			updatePlayer();
			timer.setTimer(PROGRESS_TIMER);
		}
	}

	/**
	 * The play button's value is true while the message is not playing. The progress shows the
	 * position in the message and its length.
	 */
	private void updatePlayer() {
		if (playBut == null) {
			return;
		}
		playBut.setValue(!isPlayStarted || isPaused);
		speakerBut.setValue(speakerOn);
		int total = entry.getValue("DURATION", 0) * 1000;
		int pos = 0;
		if (isPlayStarted) {
			total = (int) mediaManager.getDuration();
			pos = (int) mediaManager.getCurrentPosition();
		}
		progress.setProgress(pos, total);
		fromText.setText(DateFormatter.formatDuration(pos / 1000));
		toText.setText(DateFormatter.formatDuration(total / 1000));
		getUIManager().refreshMenu();
	}

	/*
	 * Fax pages
	 */

	private void updatePageState() {
		String state = ResourceBundle.getString("TXT_FAX_PAGE_STATE");
		state = CommonUtils.replace(state, "{curr}", String.valueOf(faxPage.getPage() + 1));
		state = CommonUtils.replace(state, "{total}", String.valueOf(faxPage.pagesCount()));
		state = CommonUtils.replace(state, "{zoom}", String.valueOf(Math.round(faxPage.getScaleX() * 100)));
		pageState.setText(state);
		getUIManager().refreshMenu();
	}

	private void zoom(float factor) {
		float scale = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, faxPage.getScaleX() * factor));
		faxPage.setScale(scale, scale);
		updatePageState();
	}

	/*
	 * Commands
	 */

	public boolean onAction(String action, int event) {
		if (event != 2) {
			return false;
		}
		int command = -1;
		if (action.equals("play")) {
			command = !isPlayStarted ? MENU_PLAY : isPaused ? MENU_CONTINUE : MENU_PAUSE;
		} else if (action.equals("speaker")) {
			command = speakerOn ? MENU_HANDSET : MENU_LOUDSPEAKER;
		} else if (action.equals("callback")) {
			command = MENU_CALLBACK;
		} else if (action.equals("reply")) {
			command = MENU_REPLY;
		} else if (action.equals("forward")) {
			command = MENU_FORWARD;
		} else if (action.equals("delete")) {
			command = MENU_DELETE;
		} else if (action.equals("next_page")) {
			command = MENU_NEXT_PAGE;
		} else if (action.equals("prev_page")) {
			command = MENU_PREV_PAGE;
		} else if (action.equals("zoom_in")) {
			command = MENU_ZOOM_IN;
		} else if (action.equals("zoom_out")) {
			command = MENU_ZOOM_OUT;
		}
		if (command != -1) {
			onMenu(command, null);
		}
		return command != -1;
	}

	public MenuItemWrapper[] getMenu(Object context) {
		boolean fax = isFax();
		boolean hasNumber = messageHelper.hasPhoneNumber(entry);
		boolean hasContact = entry.getValue("CONTACT_ID", (String) null) != null;
		boolean saved = messageHelper.isSaved(entry);
		int page = fax && faxPage != null ? faxPage.getPage() : 0;
		int pages = fax && faxPage != null ? faxPage.pagesCount() : 0;

		setMenuDimmed(menu, MENU_PLAY, fax || isPlayStarted);
		setMenuDimmed(menu, MENU_PAUSE, !isPlayStarted || isPaused);
		setMenuDimmed(menu, MENU_CONTINUE, !isPlayStarted || !isPaused);
		setMenuDimmed(menu, MENU_LOUDSPEAKER, fax || speakerOn);
		setMenuDimmed(menu, MENU_HANDSET, fax || !speakerOn);
		setMenuDimmed(menu, MENU_CALLBACK, !hasNumber);
		setMenuDimmed(menu, MENU_REPLY, !messageHelper.canReply(entry));
		setMenuDimmed(menu, MENU_RESTORE, (entry.getFlags() & 0x200) == 0);
		setMenuDimmed(menu, MENU_SAVE, saved);
		setMenuDimmed(menu, MENU_UNSAVE, !saved);
		setMenuDimmed(menu, MENU_OPEN_CONTACT, !hasContact);
		setMenuDimmed(menu, MENU_ADD_CONTACT, hasContact || !hasNumber);
		setMenuDimmed(menu, MENU_NEXT_PAGE, page + 1 >= pages);
		setMenuDimmed(menu, MENU_PREV_PAGE, !fax || page == 0);
		setMenuDimmed(menu, MENU_ZOOM_IN, !fax);
		setMenuDimmed(menu, MENU_ZOOM_OUT, !fax);
		return menu;
	}

	public void onMenu(int id, Object context) {
		switch (id) {
			case MENU_PLAY:
				play();
				break;
			case MENU_PAUSE:
				mediaManager.pausePlay();
				isPaused = true;
				updatePlayer();
				break;
			case MENU_CONTINUE:
				mediaManager.resumePlay();
				isPaused = false;
				updatePlayer();
				break;
			case MENU_LOUDSPEAKER:
			case MENU_HANDSET:
				speakerOn = id == MENU_LOUDSPEAKER;
				mediaManager.setSpeaker(speakerOn);
				updatePlayer();
				break;
			case MENU_CALLBACK:
				messageHelper.call(entry, this);
				break;
			case MENU_REPLY:
				messageHelper.reply(entry, this);
				break;
			case MENU_FORWARD:
				messageHelper.forward(entry, this);
				break;
			case MENU_DELETE:
				messageHelper.delete(entry, this);
				break;
			case MENU_RESTORE:
				messageHelper.restore(entry, this);
				break;
			case MENU_SAVE:
			case MENU_UNSAVE:
				messageHelper.setSaved(entry, id == MENU_SAVE);
				getUIManager().refreshMenu();
				break;
			case MENU_OPEN_CONTACT:
			case MENU_ADD_CONTACT:
				messageHelper.contact(entry, this);
				break;
			case MENU_NEXT_PAGE:
			case MENU_PREV_PAGE:
				faxPage.setPage(faxPage.getPage() + (id == MENU_NEXT_PAGE ? 1 : -1));
				updatePageState();
				break;
			case MENU_ZOOM_IN:
				zoom(ZOOM_STEP);
				break;
			case MENU_ZOOM_OUT:
				zoom(1 / ZOOM_STEP);
				break;
			case MENU_HELP:
				TheApp.getAppBase().setView(UIDefines.VIEW_ID_HELP, "TXT_HELP_MESSAGEVIEWER");
				break;
			case MENU_BACK:
				if (!TheApp.getAppBase().setPreviousView()) {
					TheApp.getAppBase().exitProcess();
				}
				break;
		}
	}

	public void helperOnEntryDeleted(VVMEntry entry) {
		onMenu(MENU_BACK, null);
	}

	/**
	 * A new contact or flag changes the shown texts and the menu.
	 */
	public void helperOnEntryUpdated(VVMEntry entry) {
		if (control != null) {
			FactoryPhonebook.getPhonebook().cleanPictureCache();
			control.setTitle(messageHelper.getDisplayName(entry));
			showEntry();
		}
	}

	public void onMenuOpened() {
	}

	public void onMenuClosed() {
	}

	public boolean onKey(int key, int keyCode) {
		return false;
	}

	public boolean onTouch(int type, int x, int y) {
		return false;
	}
}
