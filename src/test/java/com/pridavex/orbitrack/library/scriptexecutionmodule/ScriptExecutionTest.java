/*
 * Runs otpro scripts through ScriptExecution with DataLogger, HttpConnectionModule and TimerModule
 * on a SQLite database, and checks what each action changes: static data, bus messages, timer
 * runs, logged process records and packets received by an OrbitrackServer instance. The class
 * setup starts the server, points component_connection_manager's url at it, starts the modules
 * behind a probe, and logs three E1 measurements that the scripts later read, upload and erase.
 * Every script needs a fresh id taken from the shared pid counter, and OffAndroid.scriptEnd waits
 * for the script's end report.
 */
package com.pridavex.orbitrack.library.scriptexecutionmodule;

import com.pridavex.orbitrack.library.OffAndroid;
import com.pridavex.orbitrack.library.OffAndroid.Probe;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.DynamicData;
import com.pridavex.orbitrack.library.database.entities.ProcessData;
import com.pridavex.orbitrack.library.dataloggermodule.CountDynamicDataMessage;
import com.pridavex.orbitrack.library.dataloggermodule.DataLogger;
import com.pridavex.orbitrack.library.dataloggermodule.ReadDynamicDataMessage;
import com.pridavex.orbitrack.library.httpconnectionmodule.HttpConnectionModule;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.timermodule.TimerModule;
import com.pridavex.stubs.orbitrackserver.OrbitrackServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Off Android (SQLite): otpro scripts run by ScriptExecution's ProcessesThread, with the modules their actions reach. */
public class ScriptExecutionTest {

	/**
	 * Filter that selects the measurements of epc E1, the three logged at setup.
	 */
	private static final String E1 = "<flt type=\"mes\"><sel type=\"epc\" from=\"E1\" to=\"E1\"/></flt>";
	private static OrbitrackServer server;
	private static Probe probe;
	/** Script ids must grow from one script to the next (ProcessIdManager). */
	private static int pid = 100;

	/**
	 * The url must be stored before the modules start, so that the connection module sends to this
	 * server.
	 */
	@BeforeClass
	public static void start() throws Exception {
		server = new OrbitrackServer();
		OffAndroid.sqlite();
		OffAndroid.gateway();
		StaticDataModule.insertSingleInStaticDataDB("component_connection_manager", "url", server.url());
		probe = OffAndroid.start(new String[] {"process_data", "module_run"},
				new DataLogger(), new ScriptExecution(), new HttpConnectionModule(), new TimerModule());
		// ask waits for the logger's answer, so the three E1 records are stored before any test
		// runs.
		probe.ask(new GenericMessage("measurement_data", Probe.ID, null, OffAndroid.measurements("E1", 1_700_000_000_000L, 3)));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static void run(String script) {
		probe.sendMessage(new GenericMessage("orbitrack_process", Probe.ID, ScriptExecution.getModuleStaticId(), script));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void runsTheActionsOfAScript() throws Exception {
		int id = ++pid;
		// Counts earlier timer runs so that the check after the script measures only the runs this
		// script adds.
		int timerRuns = probe.all(m -> "timer".equals(m.getMessageSource()) && "module_run".equals(m.getMessageTopic())).size();
		run("<otpro id=\"" + id + "\" timeout=\"20000\"><wsd grp=\"cfg\" key=\"a\">1</wsd><wsd grp=\"cfg\" key=\"b\"><x>2</x></wsd>"
				+ "<dsd grp=\"cfg\" key=\"b\"/><msg dest=\"probe\">hello</msg>"
				+ "<stop dest=\"timer\"/><start dest=\"timer\"/><rbt dest=\"timer\"/><rdd>" + E1 + "</rdd>"
				+ "<con><dpkt event=\"up\"><sta grp=\"cfg\"/><sdk grp=\"cfg\"/><dyn>" + E1 + "</dyn><tst/><cst name=\"site\">Lyon</cst></dpkt></con>"
				+ "<ddd>" + E1 + "</ddd></otpro>");
		// An end report of 3 marks a completed script; the timed-out script in the other test
		// reports 5.
		assertEquals(3, OffAndroid.scriptEnd(probe, id));

		assertEquals("1", StaticDataModule.getSingleStaticData("cfg", "a").getValue());
		assertNull(StaticDataModule.getSingleStaticData("cfg", "b"));
		// The msg action reaches the probe with a null topic and script_execution as its source.
		assertEquals("hello", probe.await(m -> m.getMessageTopic() == null && "script_execution".equals(m.getMessageSource())).getPayload());
		// The stop, start and rbt actions on the timer add exactly two module_run reports.
		assertEquals(timerRuns + 2, probe.all(m -> "timer".equals(m.getMessageSource()) && "module_run".equals(m.getMessageTopic())).size());
		// rdd: the records read come back to the logger as data of the script
		List<DynamicData> results = (List<DynamicData>) probe.ask(new ReadDynamicDataMessage(Probe.ID, OffAndroid.xml(
				"<flt type=\"pro\"><sel type=\"pid\" from=\"" + id + "\"/></flt>"), ReadDynamicDataMessage.DataType.PROCESS)).getPayload();
		assertTrue(results.stream().anyMatch(r -> ((ProcessData) r).getEvt() == 1)); // the script's start report
		// Keeps only the event-6 records, the measurements rdd read back, one for each of the
		// three E1 measurements.
		results.removeIf(r -> ((ProcessData) r).getEvt() != 6);
		assertEquals(3, results.size());
		assertEquals(Integer.valueOf(6), ((ProcessData) results.get(1)).getEvt());
		assertEquals("[field name: P, value: 2.0, field name: T, value: 22.0, field name: S, value: ok]", results.get(1).getValues().toString());
		// con: one data message with the static data, its keys, the records, the time and the constant
		List<OrbitrackServer.Received> received = server.received();
		// The con action's packet is the last one the server received.
		OrbitrackServer.Received upload = received.get(received.size() - 1);
		assertEquals("1", OrbitrackServer.text(upload, "val"));
		assertEquals("a", OrbitrackServer.text(upload, "keys"));
		assertEquals(3, upload.message.getElementsByTagName("mes").getLength());
		assertEquals(1, upload.message.getElementsByTagName("tst").getLength());
		assertEquals("Lyon", OrbitrackServer.text(upload, "cst"));
		// ddd: the records are erased
		assertEquals(Integer.valueOf(0), probe.ask(new CountDynamicDataMessage(Probe.ID, OffAndroid.xml(E1))).getPayload());

		// rsd and rsk outside a connection: what they read is stored as data of the script, which goes on
		int read = ++pid;
		run("<otpro id=\"" + read + "\"><rsd grp=\"cfg\"/><rsk grp=\"cfg\"/><wsd grp=\"cfg\" key=\"c\">3</wsd></otpro>");
		assertEquals(3, OffAndroid.scriptEnd(probe, read));
		assertEquals("3", StaticDataModule.getSingleStaticData("cfg", "c").getValue());
		results = (List<DynamicData>) probe.ask(new ReadDynamicDataMessage(Probe.ID, OffAndroid.xml(
				"<flt type=\"pro\"><sel type=\"pid\" from=\"" + read + "\"/></flt>"), ReadDynamicDataMessage.DataType.PROCESS)).getPayload();
		results.removeIf(r -> ((ProcessData) r).getEvt() != 6);
		List<String> stored = new ArrayList<>();
		results.forEach(r -> stored.add(((ProcessData) r).getStaticData().toString()));
		Collections.sort(stored);
		// Sorting makes the order fixed; a cfg entry with an empty value shows up next to a=1.
		assertEquals(Arrays.asList("[Groupe : cfg - Key : a - Value : 1]", "[Groupe : cfg - Key : a - Value : ]"), stored);

		// an rdd with nothing new to send is left out, and the script goes on; each dpkt sends its own constants
		StaticDataModule.insertSingleInStaticDataDB("component_connection_manager", "sent_maintenance_index", 1000000);
		int nothingNew = ++pid;
		run("<otpro id=\"" + nothingNew + "\"><rdd><flt type=\"sta\"><sel type=\"new\"/></flt></rdd><wsd grp=\"cfg\" key=\"d\">4</wsd>"
				+ "<con><dpkt event=\"a\"><cst name=\"site\">Lyon</cst></dpkt><dpkt event=\"b\"><cst name=\"site\">Nice</cst></dpkt></con></otpro>");
		assertEquals(3, OffAndroid.scriptEnd(probe, nothingNew));
		assertEquals("4", StaticDataModule.getSingleStaticData("cfg", "d").getValue());
		received = server.received();
		// The last two packets are the two dpkt sends, and each carries only its own cst.
		for (OrbitrackServer.Received packet : received.subList(received.size() - 2, received.size())) {
			assertEquals(1, packet.message.getElementsByTagName("cst").getLength());
		}
	}

	@Test
	public void endsAScriptAtItsTimeOutAndSkipsAStoppedOrReusedOne() throws Exception {
		// The ids are taken in ascending order, as ProcessIdManager expects.
		int slow = ++pid, stopped = ++pid, next = ++pid;
		// the logger is halted, so the read waits until the 1.5 s of the script are spent
		run("<otpro id=\"" + slow + "\" timeout=\"1500\"><stop dest=\"data_logger\"/><rdd>" + E1 + "</rdd></otpro>");
		run("<otpro id=\"" + stopped + "\"><wsd grp=\"skipped\" key=\"stopped\">1</wsd></otpro>");
		// The stop request is sent before the queued script has run, so it never runs and never
		// reports.
		probe.sendMessage(new GenericMessage("orbitrack_process_stop", Probe.ID, ScriptExecution.getModuleStaticId(), stopped));
		// Reuses the slow id, so this script is skipped and "reused" is never written.
		run("<otpro id=\"" + slow + "\"><wsd grp=\"skipped\" key=\"reused\">1</wsd></otpro>");
		// Starts the halted logger again, so the later tests can still read and write through it.
		run("<otpro id=\"" + next + "\"><start dest=\"data_logger\"/></otpro>");
		// 5 is the report of the script that ran out its 1500 ms timeout.
		assertEquals(5, OffAndroid.scriptEnd(probe, slow));
		assertEquals(3, OffAndroid.scriptEnd(probe, next));
		assertTrue(probe.all(m -> OffAndroid.scriptReport(m, stopped) != null).isEmpty());
		// Neither skipped script wrote to the skipped group.
		assertTrue(StaticDataModule.getStaticData("skipped", null).isEmpty());
	}
}
