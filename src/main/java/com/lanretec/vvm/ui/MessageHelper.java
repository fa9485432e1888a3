package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.Phonebook;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryPhonebook;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.DialogInput;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.ProtocolManager;
import com.lanretec.vvm.engine.ReportCollector;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMStorage;
import com.lanretec.vvm.engine.VVMStorageFactory;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Bridges a message storage and the UI: display texts of an entry, and the message commands
 * (open, call back, reply, forward, delete, save, read flags). Every change is written to the shared
 * storage and followed by a sync request to the engine.
 */
public class MessageHelper {
	private static final String LOG_TAG = "APP";

	/**
	 * Message ways, the bits of UtilsOS.supportedMessageTypes; VOICE_MESSAGE is a deposit through
	 * the engine.
	 */
	private static final int WAY_SMS = 1, WAY_MMS = 2, WAY_EMAIL = 4, WAY_VOICESMS = 8,
		WAY_VOICE_MESSAGE = 16;

	/**
	 * Longest voice reply recorded before it is deposited, in seconds.
	 */
	private static final int VOICE_REPLY_MAX_SEC = 60;

	private static final String[] SHORT_MONTHS = { "TXT_SHORT_JANUARY", "TXT_SHORT_FEBUARY",
		"TXT_SHORT_MARCH", "TXT_SHORT_APRIL", "TXT_SHORT_MAY", "TXT_SHORT_JUNE",
		"TXT_SHORT_JULY", "TXT_SHORT_AUGUST", "TXT_SHORT_SEPTEMBER", "TXT_SHORT_OCTOBER",
		"TXT_SHORT_NOVEMBER", "TXT_SHORT_DECEMBER" };
	private static final String[] MONTHS = { "TXT_JANUARY", "TXT_FEBRUARY", "TXT_MARCH",
		"TXT_APRIL", "TXT_MAY", "TXT_JUNE", "TXT_JULY", "TXT_AUGUST", "TXT_SEPTEMBER",
		"TXT_OCTOBER", "TXT_NOVEMBER", "TXT_DECEMBER" };

	private VVMStorage storage;

	public MessageHelper(String storageName) {
		storage = VVMStorageFactory.createStorage(storageName);
	}

	public VVMStorage getStorage() {
		return storage;
	}

	public VVMEntry getEntry(int id) {
		return storage.getEntry(id);
	}

	public VVMEntry[] getEntriesExcluding(int flags) {
		return storage.getEntriesExcluding(flags);
	}

	public VVMEntry[] getEntriesHaving(int flags) {
		return storage.getEntriesHaving(flags);
	}

	public VVMEntry[] getEntries(int includedFlags, int excludedFlags) {
		return storage.getEntries(includedFlags, excludedFlags);
	}

	/*
	 * Display texts
	 */

	/**
	 * The contact name, else the sender's number, else the private number text.
	 */
	public String getDisplayName(VVMEntry entry) {
		String name = entry.getValue("CONTACT_NAME", "");
		if (name.length() == 0) {
			name = getPhoneNumber(entry);
		}
		if (name.length() == 0) {
			name = ResourceBundle.getString("TXT_PRIVATE_NUMBER");
		}
		return name;
	}

	/**
	 * The sender's number as the engine stored it, or "" when the sender has none.
	 */
	public String getPhoneNumber(VVMEntry entry) {
		return entry.getValue("FROM_DISPLAY_NAME", "");
	}

	/**
	 * The kind of message with its length: duration for voice and video, pages for fax. For
	 * example a voice message of 75 s gives "Voice message, 1:15".
	 */
	public String getDisplayInfo(VVMEntry entry) {
		String info;
		switch (entry.getEntryType()) {
			case 1:
				info = ResourceBundle.getString("TXT_FAXMESSAGE") + ", "
					+ CommonUtils.format(ResourceBundle.getString("TXT_FAXMSG_PAGES_J"),
						new Object[] { String.valueOf(entry.getValue("FAX_PAGES_NO", 0)) });
				break;
			case 2:
				info = ResourceBundle.getString("TXT_VIDEOMESSAGE") + ", "
					+ getDuration(entry, "TXT_VIDEOMSG_DURATION_J");
				break;
			default:
				info = ResourceBundle.getString("TXT_VOICEMSG") + ", "
					+ getDuration(entry, "TXT_VOICEMSG_DURATION_J");
				break;
		}
		return info;
	}

	private String getDuration(VVMEntry entry, String format) {
		int duration = entry.getValue("DURATION", 0);
		return CommonUtils.format(ResourceBundle.getString(format), new Object[] {
			String.valueOf(duration / 60), CommonUtils.formatNo(duration % 60, 2) });
	}

	/**
	 * A header date groups entries: today, yesterday, last 7 days, older. Otherwise the entry's
	 * time is shown: minutes ago within the last hour, then the today, yesterday or full
	 * timestamp pattern, in its _SHORT form when shortFormat is set.
	 */
	public String getDisplayDate(VVMEntry entry, boolean header, boolean shortFormat) {
		long date = entry.getValue("DATE", 0L);
		long now = System.currentTimeMillis();

		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long today = day.getTime().getTime();
		day.add(Calendar.DAY_OF_MONTH, -1);
		long yesterday = day.getTime().getTime();
		day.add(Calendar.DAY_OF_MONTH, -5);
		long lastWeek = day.getTime().getTime();

		String text;
		if (header) {
			if (date >= today) {
				text = ResourceBundle.getString("TXT_DATE_TODAY");
			} else if (date >= yesterday) {
				text = ResourceBundle.getString("TXT_DATE_YESTERDAY");
			} else if (date >= lastWeek) {
				text = ResourceBundle.getString("TXT_HEADER_LAST_WEEK");
			} else {
				text = ResourceBundle.getString("TXT_OLDER");
			}
		} else if (date <= now && now - date < 3600000L) {
			text = CommonUtils.format(ResourceBundle.getString("TXT_DATE_LASTHOUR"),
				new Object[] { String.valueOf((now - date) / 60000L) });
		} else {
			String key = "TXT_TIMESTAMP";
			if (date >= today) {
				key = "TXT_TIMESTAMP_TODAY";
			} else if (date >= yesterday) {
				key = "TXT_TIMESTAMP_YESTERDAY";
			}
			text = formatDate(ResourceBundle.getString(shortFormat ? key + "_SHORT" : key), date);
		}
		return text;
	}

	/**
	 * Expands the date codes of the RC patterns: %D day, %M month number, %N month name (%*N
	 * short name), %H hour with two digits (%*H without a leading zero), %T minutes with two
	 * digits. %F selects the 12-hour clock, and TXT_AM or TXT_PM is then appended. For example
	 * "%F%*N %D, %*H:%T" gives "Mar 4, 9:05 PM".
	 */
	private String formatDate(String pattern, long date) {
		Calendar c = Calendar.getInstance();
		c.setTime(new java.util.Date(date));
		int hour = c.get(Calendar.HOUR_OF_DAY);
		boolean twelveHours = pattern.indexOf("%F") >= 0;

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			char ch = pattern.charAt(i);
			if (ch != '%' || i + 1 >= pattern.length()) {
				sb.append(ch);
				continue;
			}
			boolean star = pattern.charAt(++i) == '*';
			if (star && i + 1 < pattern.length()) {
				i++;
			}
			switch (pattern.charAt(i)) {
				case 'D':
					sb.append(c.get(Calendar.DAY_OF_MONTH));
					break;
				case 'M':
					sb.append(c.get(Calendar.MONTH) + 1);
					break;
				case 'N':
					sb.append(ResourceBundle.getString((star ? SHORT_MONTHS : MONTHS)[c.get(Calendar.MONTH)]));
					break;
				case 'H':
					int h = twelveHours ? (hour % 12 == 0 ? 12 : hour % 12) : hour;
					sb.append(star ? String.valueOf(h) : CommonUtils.formatNo(h, 2));
					break;
				case 'T':
					sb.append(CommonUtils.formatNo(c.get(Calendar.MINUTE), 2));
					break;
				case 'F':
					break;
				default:
					sb.append(pattern.charAt(i));
					break;
			}
		}
		if (twelveHours && pattern.indexOf('H') >= 0) {
			sb.append(' ').append(ResourceBundle.getString(hour < 12 ? "TXT_AM" : "TXT_PM"));
		}
		return sb.toString();
	}

	/*
	 * Checks
	 */

	public boolean isUnread(VVMEntry entry) {
		return (entry.getFlags() & 1) == 0;
	}

	public boolean isSaved(VVMEntry entry) {
		return (entry.getFlags() & 0x80) != 0;
	}

	public boolean hasPhoneNumber(VVMEntry entry) {
		return getPhoneNumber(entry).length() > 0;
	}

	/**
	 * A reply goes to the sender's number, so it needs one.
	 */
	public boolean canReply(VVMEntry entry) {
		return hasPhoneNumber(entry);
	}

	/*
	 * Changes
	 */

	private void update(VVMEntry entry) {
		storage.updateEntry(entry);
		VVMApp.getVVMApp().syncStorage(storage);
	}

	private void setFlag(VVMEntry entry, int flag, boolean on) {
		entry.setFlags(on ? entry.getFlags() | flag : entry.getFlags() & ~flag);
		update(entry);
	}

	/**
	 * As setFlag, then tells the listener, if any, that the entry changed.
	 */
	private void setFlag(VVMEntry entry, int flag, boolean on, MessageHelperListener listener) {
		setFlag(entry, flag, on);
		if (listener != null) {
			listener.helperOnEntryUpdated(entry);
		}
	}

	public void setSaved(VVMEntry entry, boolean saved) {
		setFlag(entry, 0x80, saved);
	}

	public void entryRead(VVMEntry entry) {
		setFlag(entry, 1, true);
	}

	/**
	 * Counts one more listening of the entry; the statistics report reads the count.
	 */
	public void entryListened(VVMEntry entry) {
		entry.setValue("ENTRY_LISTEN_COUNT", entry.getValue("ENTRY_LISTEN_COUNT", 0) + 1);
		storage.updateEntry(entry);
	}

	/**
	 * Moves a message out of the trash back to the inbox.
	 */
	public void restore(VVMEntry entry, MessageHelperListener listener) {
		setFlag(entry, 0x200, false, listener);
	}

	public void delete(VVMEntry entry, MessageHelperListener listener) {
		Vector entries = new Vector();
		entries.addElement(entry);
		delete(entries, listener);
	}

	public void delete(Enumeration entries, MessageHelperListener listener) {
		Vector v = new Vector();
		while (entries.hasMoreElements()) {
			v.addElement(entries.nextElement());
		}
		delete(v, listener);
	}

	/**
	 * After a confirmation, a message not yet deleted gets flag 0x200: with trash support it is in
	 * the trash, otherwise the engine deletes it on the server at the next sync. A message
	 * already flagged is removed from the storage.
	 */
	private void delete(final Vector entries, final MessageHelperListener listener) {
		boolean trash = false;
		for (int i = 0; i < entries.size(); i++) {
			if ((((VVMEntry) entries.elementAt(i)).getFlags() & 0x200) == 0) {
				trash = VVMApp.trashSupported();
			}
		}
		String query;
		if (entries.size() == 1) {
			query = ResourceBundle.getString(trash ? "TXT_TRASHMSG" : "TXT_DELETEMSG");
		} else {
			query = CommonUtils.format(ResourceBundle.getString(trash ? "TXT_TRASHMSGS" : "TXT_DELETEMSGS"),
				new Object[] { String.valueOf(entries.size()) });
		}
		DialogBase dlg = FactoryUIManager.getUIManager().createQueryDialog(
			ResourceBundle.getString("TXT_CMDDELETE"), query,
			ResourceBundle.getString("TXT_CMDYES"), ResourceBundle.getString("TXT_CMDNO"));
		dlg.show(new DialogBase.DialogListener() {
			public boolean onResult(int result, Object userData) {
				if (result == 0) {
					for (int i = 0; i < entries.size(); i++) {
						VVMEntry entry = (VVMEntry) entries.elementAt(i);
						if (isUnread(entry)) {
							ReportCollector.increment(ReportCollector.STATS_MESSAGES_DELETED_WITHOUT_LISTENING);
						}
						if ((entry.getFlags() & 0x200) == 0) {
							entry.setFlags(entry.getFlags() | 0x200);
							storage.updateEntry(entry);
						} else {
							storage.deleteEntry(entry);
						}
						if (listener != null) {
							listener.helperOnEntryDeleted(entry);
						}
					}
					VVMApp.getVVMApp().syncStorage(storage);
				}
				return true;
			}
		});
	}

	/*
	 * Commands
	 */

	public void open(VVMEntry entry, MessageHelperListener listener) {
		ReportCollector.increment(ReportCollector.STATS_MESSAGES_OPENED);
		TheApp.getAppBase().setView(UIDefines.VIEW_ID_MESSAGE, new VVMApp.MessageViewParams(entry));
	}

	/**
	 * Asks, then calls the sender and marks the message called (flag 16).
	 */
	public void call(final VVMEntry entry, final MessageHelperListener listener) {
		DialogBase dlg = FactoryUIManager.getUIManager().createQueryDialog(
			ResourceBundle.getString("TXT_CALLBACK"),
			CommonUtils.format(ResourceBundle.getString("TXT_CALL_QUERY"), new Object[] { getDisplayName(entry) }),
			ResourceBundle.getString("TXT_CMDYES"), ResourceBundle.getString("TXT_CMDNO"));
		dlg.show(new DialogBase.DialogListener() {
			public boolean onResult(int result, Object userData) {
				if (result == 0) {
					UtilsOS.callNumber(getPhoneNumber(entry), 0);
					ReportCollector.increment(ReportCollector.STATS_MESSAGES_CALLED_BACK);
					setFlag(entry, 16, true, listener);
				}
				return true;
			}
		});
	}

	/**
	 * Offers the ways the device supports (SMS, MMS, e-mail, VoiceSMS) and, when the protocol can
	 * deposit messages, a recorded voice message; the message is then marked replied (flag 8).
	 */
	public void reply(VVMEntry entry, MessageHelperListener listener) {
		int ways = UtilsOS.supportedMessageTypes(0);
		if ((ProtocolManager.getInstance().getCurrentProtocolObject().getFlags()
			& ProtocolManager.Protocol.PROTOCOL_FLAG_CAN_DEPOSIT_MESSAGE) != 0) {
			ways |= WAY_VOICE_MESSAGE;
		}
		send(entry, ways, false, listener);
	}

	/**
	 * Sends the message's recording by e-mail or MMS, where the device supports them; the message
	 * is then marked forwarded (flag 4).
	 */
	public void forward(VVMEntry entry, MessageHelperListener listener) {
		send(entry, UtilsOS.supportedMessageTypes(0) & (WAY_EMAIL | WAY_MMS), true, listener);
	}

	private void send(final VVMEntry entry, int ways, final boolean forward,
		final MessageHelperListener listener) {
		String[] labels = { "TXT_REPLY_VIA_SMS", "TXT_REPLY_VIA_MMS", "TXT_REPLY_VIA_EMAIL",
			"TXT_REPLY_VIA_VOICESMS", "TXT_VIA_VOICEMESSAGE" };
		Vector choices = new Vector();
		for (int i = 0; i < labels.length; i++) {
			if ((ways & (1 << i)) != 0) {
				choices.addElement(new InputItemWrapper.Choice(ResourceBundle.getString(labels[i]),
					new Integer(1 << i)));
			}
		}
		if (choices.size() == 0) {
			return;
		}
		InputItemWrapper.Choice[] choiceArray = new InputItemWrapper.Choice[choices.size()];
		choices.copyInto(choiceArray);
		final String title = ResourceBundle.getString(forward ? "TXT_FORWARD" : "TXT_REPLY");
		final InputItemWrapper input = new InputItemWrapper(8, title, choiceArray, choiceArray[0].value);
		DialogInput dlg = FactoryUIManager.getUIManager().createInputDialog(title, input,
			ResourceBundle.getString("TXT_CMDOK"), ResourceBundle.getString("TXT_CBACANCEL"));
		dlg.show(new DialogBase.DialogListener() {
			public boolean onResult(int result, Object userData) {
				if (result == 0) {
					int way = ((Integer) input.value).intValue();
					if (way == WAY_VOICE_MESSAGE) {
						replyByVoice(entry, listener);
					} else {
						sendNative(entry, way, forward);
						setFlag(entry, forward ? 4 : 8, true, listener);
					}
				}
				return true;
			}
		});
	}

	/**
	 * Hands the reply, or the forwarded recording, to the device's messaging or mail application.
	 */
	private void sendNative(VVMEntry entry, int way, boolean forward) {
		String address = getPhoneNumber(entry);
		if (way == WAY_EMAIL) {
			address = null;
			String contactId = entry.getValue("CONTACT_ID", (String) null);
			if (!forward && contactId != null) {
				Vector emails = FactoryPhonebook.getPhonebook().getEmails(contactId);
				if (emails != null && emails.size() > 0) {
					address = (String) emails.elementAt(0);
				}
			}
		} else if (forward) {
			address = null;
		}
		String subject = way == WAY_EMAIL || way == WAY_MMS
			? ResourceBundle.getString(forward ? "TXT_FORWARD_SUBJECT" : "TXT_REPLY_SUBJECT") : null;
		if (forward) {
			UtilsOS.invokeNativeSend(way, address, subject, "", storage.getEntryAttahment(entry),
				entry.getValue("MIME_TYPE", UtilsOS.getDefaultAudioMime()));
			ReportCollector.increment(way == WAY_EMAIL ? ReportCollector.STATS_MESSAGES_FORWARDED_EMAIL
				: ReportCollector.STATS_MESSAGES_FORWARDED_MMS);
		} else {
			UtilsOS.invokeNativeSend(way, address, subject, "", null, null);
			if (way != WAY_VOICESMS) {
				ReportCollector.increment(way == WAY_SMS ? ReportCollector.STATS_MESSAGES_REPLIED_SMS
					: way == WAY_MMS ? ReportCollector.STATS_MESSAGES_REPLIED_MMS
						: ReportCollector.STATS_MESSAGES_REPLIED_EMAIL);
			}
		}
	}

	/**
	 * Records a voice message into the UI temporary storage, addressed to the sender, and after a
	 * confirmation has the engine deposit it.
	 */
	private void replyByVoice(final VVMEntry entry, final MessageHelperListener listener) {
		final VVMStorage tempStorage = VVMStorageFactory.createStorage("UI_TEMP_STORAGE");
		final VVMEntry msg = new VVMEntry();
		msg.setValue("TO_RECIPIENTS", getPhoneNumber(entry));
		msg.setValue("MIME_TYPE", UtilsOS.getDefaultAudioMime());
		msg.setValue("DATE", System.currentTimeMillis());
		tempStorage.addNewEntry(msg);
		StorageOutputStream os = tempStorage.createEntryAttahment(msg);

		PlayerRecorder.getPlayerRecorder().record(VOICE_REPLY_MAX_SEC, os,
			ResourceBundle.getString("TXT_CBARECORD"), ResourceBundle.getString("TXT_CBASTOP_RECORDING"),
			ResourceBundle.getString("TXT_CBACANCEL"), msg, new PlayerRecorder.PlayerRecorderListener() {
				public void playerRecorderRecordResult(int result, int seconds, Object data) {
					if (result != 0) {
						tempStorage.deleteEntry(msg);
						return;
					}
					msg.setValue("DURATION", seconds);
					tempStorage.updateEntry(msg);
					DialogBase dlg = FactoryUIManager.getUIManager().createQueryDialog(
						ResourceBundle.getString("TXT_VM_SEND"),
						ResourceBundle.getString("TXT_SEND_RECORDED_VM_QUERY"),
						ResourceBundle.getString("TXT_CMDYES"), ResourceBundle.getString("TXT_CMDNO"));
					dlg.show(new DialogBase.DialogListener() {
						public boolean onResult(int answer, Object userData) {
							if (answer != 0) {
								tempStorage.deleteEntry(msg);
								return true;
							}
							VVMApp.getVVMApp().depositMessage(msg.getId(), new VVMApp.RequestCallback() {
								public void requestOnComplete(int response) {
									FactoryLogger.getLogger().write(3, LOG_TAG, "voice reply deposit " + response);
									tempStorage.deleteEntry(msg);
									if (response == RESPONSE_CODE_OK) {
										ReportCollector.increment(ReportCollector.STATS_MESSAGES_REPLIED_VVM);
										setFlag(entry, 8, true, listener);
									}
								}
							});
							return true;
						}
					});
				}

				public void playerRecorderPlayResult(int result, Object data) {
				}
			});
	}

	/**
	 * Opens the sender's contact, or offers to add the sender's number to the address book. A
	 * contact picked or created is stored in the entry.
	 */
	public void contact(final VVMEntry entry, final MessageHelperListener listener) {
		final Phonebook phonebook = FactoryPhonebook.getPhonebook();
		String contactId = entry.getValue("CONTACT_ID", (String) null);
		if (contactId != null) {
			if (!phonebook.openContact(contactId, null)) {
				FactoryUIManager.getUIManager().createQueryDialog(
					ResourceBundle.getString("TXT_CMDOPEN_CONTACT"),
					ResourceBundle.getString("TXT_ERROR_CONTACT_DOES_NOT_EXIST"),
					ResourceBundle.getString("TXT_CMDOK"), null).show(null);
			}
		} else {
			phonebook.addContactDialog(new Phonebook.Field(Phonebook.Field.TYPE_PHONE, getPhoneNumber(entry)),
				new Phonebook.ContactListener() {
					public void onContactResult(String id, int flags, Object data) {
						String name = id != null ? phonebook.getDisplayName(id) : null;
						if (name != null) {
							entry.setValue("CONTACT_ID", id);
							entry.setValue("CONTACT_NAME", name);
							storage.updateEntry(entry);
							if (listener != null) {
								listener.helperOnEntryUpdated(entry);
							}
						}
					}
				});
		}
	}

	/**
	 * Told about entries the helper changed or deleted, so a view can update its rows.
	 */
	public interface MessageHelperListener {
		void helperOnEntryDeleted(VVMEntry entry);

		void helperOnEntryUpdated(VVMEntry entry);
	}
}
