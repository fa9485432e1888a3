package com.lanretec.vvm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanretec.framework.os.impl.FactoryStreamStorage;
import com.lanretec.framework.utils.ReportCollectorGA;
import com.lanretec.stubs.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the engine reports besides the mailbox: transcriptions of new messages, usage statistics. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	private WebServer server = new WebServer();
	private VVMIPCWrapperTest.UI ui = new VVMIPCWrapperTest.UI();

	@Before
	public void setUp() throws Exception {
		EngineRun.webMailbox(server);
	}

	@After
	public void tearDown() {
		EngineRun.stop();
		server.stop();
		VVMSettings.set("VVM_VTT_URL", "");
		VVMSettings.set("VVM_VTT_USERNAME", "");
		VVMSettings.set(ReportCollector.VVM_STATISTICS_ON, 0);
	}

	@Test
	public void newMessagesAreTranscribedAndUntranscribableOnesLeftAsTheyAre() throws Exception {
		byte[] audio = {10, 20, 30, 40};
		server.addTranscript(audio, "Call me back");
		WebServer.Item spoken = server.leaveMessage("5551234", "5559876", "audio/wav", 4, audio);
		WebServer.Item noise = server.leaveMessage("5551234", "5554321", "audio/wav", 2, new byte[]{1, 1});
		VVMSettings.set("VVM_VTT_URL", server.url("/vtt"));
		VVMSettings.set("VVM_VTT_USERNAME", "vtt");
		VVMSettings.set("VVM_VTT_PASSWORD", "secret");
		VVMIPCWrapper wrapper = EngineRun.start(ui);
		int request = wrapper.startSync("INBOX", 0);
		ui.await("completed " + request + " 0");

		VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
		VVMStorage queue = VVMStorageFactory.createStorage("TRANS_LOG_STORAGE");
		// the texts come after the sync, as the service answers
		EngineRun.waitOnEngine(() -> queue.getEntries().length == 0 && inbox.getEntry(spoken.id) != null
				&& inbox.getEntry(spoken.id).getValue("TEXT", "").length() > 0);
		assertEquals("Call me back", inbox.getEntry(spoken.id).getValue("TEXT", ""));
		// the text is the client's own: nothing to send back to the mailbox
		assertEquals(0, inbox.getEntry(spoken.id).getDirtyFlag());
		assertEquals("", inbox.getEntry(noise.id).getValue("TEXT", ""));
		// with the provisioned account
		assertEquals("Basic dnR0OnNlY3JldA==", server.vttAuthorization);
	}

	@Test
	public void statisticsDueWhileTheEngineWasDownAreCollectedAndPostedAtStart() throws Exception {
		VVMSettings.set(ReportCollector.VVM_STATISTICS_ON, 1);
		VVMSettings.set(ReportCollector.VVM_STATISTICS_URL, server.url("/stats"));
		VVMSettings.set(ReportCollector.VVM_STATISTICS_PARAMETERS_LIST, "MAILBOX=mb;MESSAGES_CALLED_BACK=cb;PROTOCOL=p");
		VVMSettings.set(ReportCollector.VVM_STATISTICS_COLLECT_MODE, 1);
		VVMSettings.set(ReportCollector.VVM_STATISTICS_REPORT_MODE, 1);
		// the user called back twice; the daily collection and report fell due an hour ago
		ReportCollector.increment(ReportCollector.STATS_MESSAGES_CALLED_BACK);
		ReportCollector.increment(ReportCollector.STATS_MESSAGES_CALLED_BACK);
		VVMStorage settings = VVMStorageFactory.createSettingsStorage();
		VVMEntry times = new VVMEntry();
		times.setRefId("TIMES_REF_ID");
		times.setValue("COLLECT_TIME_FIELD", System.currentTimeMillis() - 3600000);
		times.setValue("REPORT_TIME_FIELD", System.currentTimeMillis() - 3600000);
		settings.addNewEntry(times);

		EngineRun.start(ui);
		EngineRun.waitFor(() -> server.reports.size() == 1);
		assertEquals("mb=5551234;cb=2;p=0;", server.reports.get(0));
		assertNull(settings.findEntry("QUEUED_REF_ID"));
		// counting starts again, and the next report is due tomorrow
		assertEquals(0, ReportCollector.getValue(ReportCollector.STATS_MESSAGES_CALLED_BACK));
		assertTrue(settings.findEntry("TIMES_REF_ID").getValue("REPORT_TIME_FIELD", 0L) > System.currentTimeMillis());
	}

	@Test
	public void analyticsKeepTheVisitorIdWhenTheAppStartsAgain() throws Exception {
		server.useAsProxy();
		new ReportCollectorGA("UA-1").trackEvent("Message", "New", "5551234", 1);
		// sent, and taken off the queue
		EngineRun.waitFor(() -> FactoryStreamStorage.getStreamStorage("GA_STATS_DATA", 0).enumerate().isEmpty());
		new ReportCollectorGA("UA-1").trackEvent("Message", "New", "5551234", 1);
		EngineRun.waitFor(() -> server.reports.size() == 2);
		// __utma=1.<visitor id>.<first visit>...
		String visitor = server.reports.get(0).split("__utma%3D1\\.")[1].split("\\.")[0];
		assertTrue(server.reports.get(1).contains("__utma%3D1." + visitor + "."));
	}
}
