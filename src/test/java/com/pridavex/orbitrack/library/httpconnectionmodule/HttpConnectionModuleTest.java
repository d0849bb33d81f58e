/*
 * Runs HttpConnectionModule with DataLogger and ScriptExecution on SQLite against a local
 * OrbitrackServer. start() stores the server's url under component_connection_manager in static
 * data before the modules start. connect() sends a "connection" message and returns the module's
 * answer. The server returns the scripts queued for a gateway in its answer; ScriptExecution runs
 * them and OffAndroid.scriptEnd waits for their end. server.received() keeps every upload in
 * order, so tests check the last entries.
 */
package com.pridavex.orbitrack.library.httpconnectionmodule;

import com.pridavex.orbitrack.library.OffAndroid;
import com.pridavex.orbitrack.library.OffAndroid.Probe;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.dataloggermodule.DataLogger;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.scriptexecutionmodule.ScriptExecution;
import com.pridavex.stubs.orbitrackserver.OrbitrackServer;
import com.pridavex.stubs.orbitrackserver.OrbitrackServer.Received;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Off Android (SQLite): uploads to the Orbitrack server stand-in and the processes it answers with. */
public class HttpConnectionModuleTest {

	private static OrbitrackServer server;
	private static Probe probe;
	/** Script ids must grow from one script to the next (ProcessIdManager). */
	private static int pid = 100;

	@BeforeClass
	public static void start() throws Exception {
		server = new OrbitrackServer();
		OffAndroid.sqlite();
		OffAndroid.gateway();
		StaticDataModule.insertSingleInStaticDataDB("component_connection_manager", "url", server.url());
		probe = OffAndroid.start(new String[] {"process_data"}, new DataLogger(), new ScriptExecution(), new HttpConnectionModule());
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static GenericMessage connect(String data) throws Exception {
		return probe.ask(new GenericMessage("connection", Probe.ID, HttpConnectionModule.getModuleStaticId(), data));
	}

	@Test
	public void postsTheDataMessageAndHandsOnTheProcessesOfTheAnswer() throws Exception {
		// Queues for GW1 a script with a fresh id that writes v1 under key k of group from_server.
		server.queue("GW1", "<otpro id=\"" + ++pid + "\"><wsd grp=\"from_server\" key=\"k\">v1</wsd></otpro>");
		GenericMessage answer = connect("<dat event=\"upload\"><sta grp=\"x\"><val fld=\"a\">1</val></sta></dat>");
		assertEquals("connection_terminated_successfully", answer.getMessageTopic());
		List<Received> all = server.received();
		// The answer holds the server's status, which counts the uploads received so far.
		assertTrue(answer.getPayload().toString().contains("<status>stored " + all.size() + "</status>"));

		Received received = all.get(all.size() - 1);
		assertEquals("GW1", received.query.get("gatewayEPC"));
		assertEquals("1.0", received.query.get("version"));
		assertEquals("GW1", OrbitrackServer.text(received, "gatewayEPC"));
		assertEquals("1", OrbitrackServer.text(received, "val"));
		// The posted dat element has no event attribute; getAttribute gives an empty string for a
		// missing attribute.
		assertEquals("", ((Element) received.message.getElementsByTagName("dat").item(0)).getAttribute("event"));
		// A successful connection records its time in static data.
		assertNotNull(StaticDataModule.getSingleStaticData("component_connection_manager", "last_successful_connection"));

		assertEquals(3, OffAndroid.scriptEnd(probe, pid));
		// The value written by the script from the server's answer shows it was run.
		assertEquals("v1", StaticDataModule.getSingleStaticData("from_server", "k").getValue());
	}

	@Test
	public void answersAProblemForDataThatIsNotXml() throws Exception {
		int before = server.received().size();
		assertEquals("connection_terminated_with_problem", connect("not xml").getMessageTopic());
		// Data that is not XML gets the problem topic and nothing is posted.
		assertEquals(before, server.received().size());
	}

	@Test
	public void uploadsOnlyTheDataNotSentYet() throws Exception {
		probe.ask(new GenericMessage("measurement_data", Probe.ID, null, OffAndroid.measurements("E1", 1_700_000_000_000L, 3)));
		// A script whose connection uploads only measurements not sent yet (sel type "new").
		String script = "<otpro id=\"%d\"><con><dpkt event=\"up\"><dyn><flt type=\"mes\"><sel type=\"new\"/></flt></dyn></dpkt></con></otpro>";
		// Run twice: the first upload carries the three records, the second finds none left.
		for (int i = 0; i < 2; i++) {
			probe.sendMessage(new GenericMessage("orbitrack_process", Probe.ID, ScriptExecution.getModuleStaticId(), String.format(script, ++pid)));
			assertEquals(3, OffAndroid.scriptEnd(probe, pid));
		}
		List<Received> all = server.received();
		assertEquals(3, all.get(all.size() - 2).message.getElementsByTagName("mes").getLength());
		assertEquals(0, all.get(all.size() - 1).message.getElementsByTagName("mes").getLength());
		// The sent index advances to the last uploaded record, 3, which is why the second upload
		// was empty.
		assertEquals("3", StaticDataModule.getSingleStaticData("component_connection_manager", "sent_measurement_index").getValue());
	}
}
