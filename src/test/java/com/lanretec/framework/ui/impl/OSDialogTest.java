package com.lanretec.framework.ui.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.InputItemWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
// the manifest's Application starts the engine; these dialogs need only an activity
@Config(application = android.app.Application.class)
public class OSDialogTest {
	OSUIManager ui;
	Vector<String> results = new Vector<String>();

	/** Records each result; closes the dialog only once accept is set. */
	class Listener extends DialogBase.DialogListener {
		boolean accept, skippable = true;
		public boolean onResult(int result, Object userData) {
			results.add(result + " " + userData);
			return accept;
		}
		public boolean canBeSkipped() {
			return skippable;
		}
	}

	@Before
	public void setUp() {
		OSContext.setContext(RuntimeEnvironment.getApplication());
		OSUIApplication.setCurrentActivity(Robolectric.buildActivity(OSUIProcess.class).get());
		ui = (OSUIManager)FactoryUIManager.getUIManager();
	}

	@After
	public void tearDown() {
		FactoryUIManager.onDestroy();
	}

	@Test
	public void listenerDecidesWhetherTheDialogCloses() {
		OSDialogBase query = new OSDialogBase("Delete?", "The message is deleted", "Yes", "No", ui);
		query.setUserData("entry");
		Listener listener = new Listener();
		query.show(listener);
		query.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// refused: still shown and current
		assertEquals("[0 entry]", results.toString());
		assertTrue(query.dialog.isShowing());
		assertSame(query, ui.getCurrentDialog());
		listener.accept = true;
		query.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("[0 entry, 1 entry]", results.toString());
		assertFalse(query.dialog.isShowing());
		assertNull(ui.getCurrentDialog());
	}

	@Test
	public void aDialogThatCannotBeSkippedKeepsItsPlace() {
		OSDialogWait wait = new OSDialogWait("Please wait", null, "Cancel", ui);
		Listener waitListener = new Listener();
		waitListener.skippable = false;
		wait.show(waitListener);
		Dialog waitDialog = ShadowDialog.getLatestDialog();
		OSDialogBase other = new OSDialogBase("Error", null, "OK", null, ui);
		other.show(null);
		// the new dialog is refused and never shown
		assertSame(wait, ui.getCurrentDialog());
		assertNull(other.dialog);
		assertFalse(wait.skip());
		assertTrue(waitDialog.isShowing());

		// a skippable one gives way without a result
		waitListener.skippable = true;
		other.show(null);
		assertSame(other, ui.getCurrentDialog());
		assertFalse(waitDialog.isShowing());
		assertTrue(other.dialog.isShowing());
		assertTrue(results.isEmpty());
		assertTrue(other.skip());
		assertNull(ui.getCurrentDialog());
	}

	@Test
	public void inputDialogStoresTheEntryBeforeTheResult() {
		final InputItemWrapper pin = new InputItemWrapper(InputItemWrapper.INPUT_MODE_SECRET | InputItemWrapper.INPUT_TYPE_NUMBER, "PIN", "");
		OSDialogInput pinDialog = new OSDialogInput("PIN", pin, "OK", "Cancel", ui);
		pinDialog.show(new DialogBase.DialogListener() {
			public boolean onResult(int result, Object userData) {
				results.add(result + " " + pin.value);
				return true;
			}
		});
		pinDialog.edit.setText("1234");
		pinDialog.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("[0 1234]", results.toString());
		assertFalse(pinDialog.dialog.isShowing());

		final InputItemWrapper language = new InputItemWrapper(InputItemWrapper.INPUT_TYPE_CHOICE, "Language",
				new InputItemWrapper.Choice[] {new InputItemWrapper.Choice("English", "en"), new InputItemWrapper.Choice("Hebrew", "he")}, "en");
		OSDialogInput choice = new OSDialogInput("Language", language, "OK", "Cancel", ui);
		DialogBase.DialogListener chosen = new DialogBase.DialogListener() {
			public boolean onResult(int result, Object userData) {
				results.add(result + " " + language.value);
				return true;
			}
		};
		choice.show(chosen);
		shadowOf(choice.dialog).clickOnItem(1);
		choice.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("0 he", results.lastElement());
		// cancelling leaves the value as it was
		choice.show(chosen);
		shadowOf(choice.dialog).clickOnItem(0);
		choice.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("1 he", results.lastElement());
	}
}
