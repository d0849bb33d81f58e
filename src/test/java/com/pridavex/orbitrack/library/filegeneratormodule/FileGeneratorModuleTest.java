/*
 * Runs FileGeneratorModule together with DataLogger on SQLite and checks the CSV files it writes
 * from ten logged measurement records of device E1. request() sends an export request without
 * waiting. progress() waits for that request's final 1.0 answer and for the module to let the
 * request go, then collects all of the request's export_data_answer messages, and export() turns
 * them into the list of progress values. MODULE is one shared instance whose "dynamic_data" writer
 * stays set from one test to the next, so each test that checks a file sets the writer it needs
 * first.
 */
package com.pridavex.orbitrack.library.filegeneratormodule;

import com.pridavex.orbitrack.library.OffAndroid;
import com.pridavex.orbitrack.library.OffAndroid.Probe;
import com.pridavex.orbitrack.library.dataloggermodule.CancelExportAnswer;
import com.pridavex.orbitrack.library.dataloggermodule.CancelExportMessage;
import com.pridavex.orbitrack.library.dataloggermodule.DataLogger;
import com.pridavex.orbitrack.library.dataloggermodule.ReadExportDataAnswer;
import com.pridavex.orbitrack.library.dataloggermodule.ReadExportDataMessage;
import com.pridavex.orbitrack.library.filegeneratormodule.ExportDynamicDataPayload.ExportDynamicDataPayloadBuilder;
import com.pridavex.orbitrack.library.map.unit.Units;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Off Android (SQLite): CSV export of the logged data of a device through FileGeneratorModule and DataLogger, and the logger's cancel. */
public class FileGeneratorModuleTest {

	private static final long T0 = 1_700_000_000_000L;
	/**
	 * Same instance the probe starts in start(), so handlers set here change what the running
	 * module writes.
	 */
	private static final FileGeneratorModule MODULE = FileGeneratorModule.getInstance();
	private static File dir;
	private static Probe probe;

	@BeforeClass
	public static void start() throws Exception {
		// The returned directory holds the database and is where every CSV path of the tests is
		// resolved.
		dir = OffAndroid.sqlite();
		OffAndroid.gateway();
		probe = OffAndroid.start(new DataLogger(), MODULE);
		// Its ten records (P from 1 to 10 in bar, T from 21 to 30, S "ok") are what every export
		// reads.
		probe.ask(new GenericMessage("measurement_data", Probe.ID, null, OffAndroid.measurements("E1", T0, 10)));
	}

	private static ExportDynamicDataMessage request(ExportDynamicDataPayloadBuilder builder) {
		// UTC fixes the CSV times so the asserted strings do not depend on the machine's zone.
		ExportDynamicDataMessage request = new ExportDynamicDataMessage(Probe.ID,
				builder.setTimeZone(TimeZone.getTimeZone("UTC")).buildGetDynamicDataPayload());
		probe.sendMessage(request);
		return request;
	}

	/** Waits for the final progress answer (1.0) of the request and returns all of its answers. */
	private static List<GenericMessage> progress(ExportDynamicDataMessage request) throws Exception {
		// Matches only answers to this request whose payload is the final progress value 1.0.
		probe.await(m -> request.getId().equals(m.getAnswerToMessageWithId()) && Double.valueOf(1).equals(m.getPayload()));
		// the module lets the request go just after its last answer
		while (MODULE.getCurrentRequest() == request) {
			// Polls until the module drops the request, so the next request of a test is not taken
			// while this one still counts as current.
			Thread.sleep(10);
		}
		// Collected after the wait, so the list holds every progress answer of the request, in
		// arrival order.
		return probe.all(m -> "export_data_answer".equals(m.getMessageTopic()) && request.getId().equals(m.getAnswerToMessageWithId()));
	}

	private static List<Object> export(ExportDynamicDataPayloadBuilder builder) throws Exception {
		List<Object> percentages = new ArrayList<>();
		for (GenericMessage m : progress(request(builder))) {
			percentages.add(m.getPayload());
		}
		return percentages;
	}

	private static List<String> csv(String name) throws Exception {
		return Files.readAllLines(new File(dir, name).toPath());
	}

	private static ExportDynamicDataPayloadBuilder payload(String epc, String file, long from, Integer limit) {
		// Arguments are the EPC, the output path under dir, the start time and the page size in
		// value rows.
		return new ExportDynamicDataPayloadBuilder(epc, new File(dir, file).getPath(), from, limit);
	}

	@Test
	public void writesTheLoggedDataOfADeviceToACsvFilePageByPage() throws Exception {
		MODULE.setHandler("dynamic_data", new DefaultWriteDynamicDataHandler(MODULE));
		// pages of 8 value rows: two records of three values each
		assertEquals(Arrays.asList(0.2, 0.4, 0.6, 0.8, 1.0), export(payload("E1", "out/E1.csv", 0, 8)));
		List<String> lines = csv("out/E1.csv");
		// 12 lines: a header, a unit row and one line per record.
		assertEquals(12, lines.size());
		assertEquals("Event,Time,E1 P,E1 T,E1 S", lines.get(0));
		// The unit row puts # under Event, the time pattern under Time, then each field's unit,
		// empty for S.
		assertEquals("#,dd/MM/yyyy HH:mm:ss,bar,C,", lines.get(1));
		// P is written with two decimals and T with one.
		assertEquals("1,14/11/2023 22:13:21,1.00,21.0,ok", lines.get(2));
		assertEquals("10,14/11/2023 22:13:30,10.00,30.0,ok", lines.get(11));
	}

	@Test
	public void writesWithTheSingleGaugeAndUnitConvertingWriters() throws Exception {
		MODULE.setHandler("dynamic_data", new SingleGaugeWriteHandler(MODULE));
		// Starts at T0 + 5000 inclusive and writes only P, so the file holds the header, the unit
		// row and records 5 to 10.
		export(payload("E1", "single.csv", T0 + 5000, 2).setFieldFilter(new HashSet<>(Arrays.asList("P"))).setPagingByOffset(true));
		List<String> lines = csv("single.csv");
		assertEquals(Arrays.asList("Event,Time,E1 P", "#,dd/MM/yyyy HH:mm:ss,bar", "5,14/11/2023 22:13:25,5.00"), lines.subList(0, 3));
		assertEquals(Arrays.asList("9,14/11/2023 22:13:29,9.00", "10,14/11/2023 22:13:30,10.00"), lines.subList(6, 8));

		// With the units configuration P is written in psi: 1 bar gives 14.5, 2 gives 29.0, 3
		// gives 43.5.
		MODULE.setHandler("dynamic_data", new ConfigWriteDynamicDataHandler(MODULE, Units.fromXML(OffAndroid.UNITS_XML)));
		// The end time T0 + 3000 is inclusive and keeps records 1 to 3.
		export(payload("E1", "psi.csv", 0, null).setTsEnd(T0 + 3000));
		assertEquals(Arrays.asList("Event,Time,E1 P,E1 T,E1 S", "#,dd/MM/yyyy HH:mm:ss,psi,C,", "1,14/11/2023 22:13:21,14.5,21.0,ok",
				"2,14/11/2023 22:13:22,29.0,22.0,ok", "3,14/11/2023 22:13:23,43.5,23.0,ok"), csv("psi.csv"));
	}

	@Test
	public void theLoggerStartsAnExportOverAfterACancel() throws Exception {
		String filter = "<flt type=\"mes\"><sel type=\"epc\" from=\"E1\"/><sel type=\"lmt\" from=\"0\" to=\"8\"/></flt>";
		// Done twice: after the cancel the second round starts over at records 1 and 2 again.
		for (int i = 0; i < 2; i++) {
			ReadExportDataAnswer first = (ReadExportDataAnswer) probe.ask(new ReadExportDataMessage(Probe.ID, OffAndroid.xml(filter), null, null, "E1"));
			assertEquals(Arrays.asList(1, 2), OffAndroid.dids(first.getPayload()));
			assertTrue(((CancelExportAnswer) probe.ask(new CancelExportMessage(Probe.ID, DataLogger.getModuleStaticId(), "E1"))).isCancelled());
		}
	}

	@Test
	public void queuesARequestMadeDuringAnExportAndEndsOneWithoutData() throws Exception {
		MODULE.setHandler("dynamic_data", new DefaultWriteDynamicDataHandler(MODULE));
		ExportDynamicDataMessage first = request(payload("E1", "first.csv", 0, 8));
		// Sent while the first export is still running; the module queues it instead of mixing the
		// two.
		ExportDynamicDataMessage empty = request(payload("NONE", "none.csv", 0, 8));
		List<GenericMessage> firstAnswers = progress(first);
		List<GenericMessage> emptyAnswers = progress(empty);
		// An export that finds no data gives one answer, later than all answers of the first
		// export, and creates no file.
		assertEquals(1, emptyAnswers.size());
		assertTrue(emptyAnswers.get(0).getId() > firstAnswers.get(firstAnswers.size() - 1).getId());
		assertFalse(new File(dir, "none.csv").exists());
		assertEquals(12, csv("first.csv").size());
	}
}
