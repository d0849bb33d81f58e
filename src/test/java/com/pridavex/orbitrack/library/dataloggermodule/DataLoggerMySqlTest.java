/*
 * Runs the DataLogger module on a MariaDB database through the message bus and checks what it
 * stores, filters, counts and reads back. start() prepares the database and gateway, starts the
 * logger behind a Probe and loads one shared data set: ten measurement records of device E1, one
 * maintenance record and one process record, each of which must be acknowledged. Every test reads
 * that same set, so a test that writes more data has to keep the counts the others assert (ten
 * measurements, one status, one process result). Requests go through send, ask and read, which
 * return the answer the probe gets back.
 */
package com.pridavex.orbitrack.library.dataloggermodule;

import com.pridavex.orbitrack.library.OffAndroid;
import com.pridavex.orbitrack.library.OffAndroid.Probe;
import com.pridavex.orbitrack.library.configuration.Config;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.DDValue;
import com.pridavex.orbitrack.library.database.entities.DynamicData;
import com.pridavex.orbitrack.library.database.entities.DynamicDataList;
import com.pridavex.orbitrack.library.database.entities.MaintenanceData;
import com.pridavex.orbitrack.library.database.entities.MeasurementData;
import com.pridavex.orbitrack.library.database.entities.ProcessData;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.dataloggermodule.ReadDynamicDataMessage.DataType;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Off Android on MariaDB: WindowsDBHelper through BoneCP, reached through DataLogger on the bus. */
public class DataLoggerMySqlTest {

	/**
	 * Base time of the data set; the ten measurement records lie one second apart from T0 + 1000
	 * to T0 + 10000, as the time asserts show (record 3 at T0 + 3000).
	 */
	private static final long T0 = 1_700_000_000_000L;
	/**
	 * Open filter prefix selecting the measurements of EPC E1; callers append more sel elements
	 * and the closing flt tag.
	 */
	private static final String E1 = "<flt type=\"mes\"><sel type=\"epc\" from=\"E1\" to=\"E1\"/>";
	private static Probe probe;

	@BeforeClass
	public static void start() throws Exception {
		OffAndroid.mysql();
		OffAndroid.gateway();
		probe = OffAndroid.start(new DataLogger());
		// Carries the SERIAL value that storesAndReadsTheDataOfADevice reads back through a
		// maintenance filter.
		MaintenanceData status = new MaintenanceData("E1", OffAndroid.CLASS_ID, null, T0 + 500, 0, 0);
		status.getValues().add(new DDValue("SERIAL", "A1B2"));
		// Each load is checked for the acknowledgement topic, so a failed insert stops the class
		// here instead of showing up as a wrong count in a later test.
		assertEquals("data_logger_acknowledgement", send("measurement_data", OffAndroid.measurements("E1", T0, 10)).getMessageTopic());
		assertEquals("data_logger_acknowledgement", send("maintenance_data", Arrays.asList(status)).getMessageTopic());
		// Read back through a filter on pid 7, which must report event 4.
		assertEquals("data_logger_acknowledgement", send("process_data",
				Arrays.asList(new ProcessData("E1", OffAndroid.CLASS_ID, -1, T0 + 600, 7, 4, 0))).getMessageTopic());
	}

	/**
	 * Returns the whole answer message, not its payload, so callers can check whether the topic is
	 * an acknowledgement or an error.
	 */
	private static GenericMessage send(String topic, Object payload) throws Exception {
		return probe.ask(new GenericMessage(topic, Probe.ID, null, payload));
	}

	/**
	 * Unchecked cast to whatever type the caller assigns to; a payload of another type fails with
	 * a ClassCastException at the caller.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T ask(GenericMessage request) throws Exception {
		return (T) probe.ask(request).getPayload();
	}

	/**
	 * Reads records of the given type for an XML filter; the payload is a list of DynamicData.
	 */
	private static List<DynamicData> read(String filter, DataType type) throws Exception {
		return ask(new ReadDynamicDataMessage(Probe.ID, OffAndroid.xml(filter), type));
	}

	@Test
	public void storesAndReadsTheDataOfADevice() throws Exception {
		// The database version kept in static data must match the library's configured version.
		assertEquals(Config.DATABASE_VERSION,
				StaticDataModule.getSingleStaticData("orbitrackLibraryVersion", "databaseVersion").getValue());
		List<DynamicData> measures = read(E1 + "</flt>", DataType.MEASUREMENT);
		// With no ord attribute the records come back in ascending id order.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), OffAndroid.dids(measures));
		assertEquals(Long.valueOf(T0 + 3000), measures.get(2).getTstamp());
		assertEquals(23f, OffAndroid.value(measures.get(2), "T"));
		assertEquals("ok", OffAndroid.value(measures.get(2), "S"));
		// The count message takes the same filter as the read and must agree with it.
		assertEquals(Integer.valueOf(10), ask(new CountDynamicDataMessage(Probe.ID, OffAndroid.xml(E1 + "</flt>"))));
		assertEquals("A1B2", OffAndroid.value(read("<flt><sel type=\"epc\" from=\"E1\"/></flt>", DataType.MAINTENANCE).get(0), "SERIAL"));
		assertEquals(Integer.valueOf(4),
				((ProcessData) read("<flt type=\"pro\"><sel type=\"pid\" from=\"7\"/></flt>", DataType.PROCESS).get(0)).getEvt());
	}

	@Test
	public void filtersByTimeRangeLimitAndLastRecord() throws Exception {
		// Both ends are inclusive: T0 + 4000 to T0 + 8000 selects records 4 to 8.
		String range = E1 + "<sel type=\"tst\" from=\"" + (T0 + 4000) + "\" to=\"" + (T0 + 8000) + "\"/>";
		assertEquals(Arrays.asList(4, 5, 6, 7, 8), OffAndroid.dids(read(range + "</flt>", DataType.MEASUREMENT)));
		// Putting ord="desc" on the flt element reverses the same range.
		assertEquals(Arrays.asList(8, 7, 6, 5, 4), OffAndroid.dids(read(range.replace("<flt", "<flt ord=\"desc\"") + "</flt>", DataType.MEASUREMENT)));
		// the limit counts value rows: 7 rows hold two whole records, the partial third is dropped
		DynamicDataList<MeasurementData> page = ask(new ReadDynamicDataMessage(Probe.ID,
				OffAndroid.xml(range + "<sel type=\"lmt\" to=\"7\"/></flt>"), DataType.MEASUREMENT));
		assertEquals(Arrays.asList(4, 5), OffAndroid.dids(page));
		// Each record has three values (P, T, S), so 7 rows give floor(7 / 3) = 2 records and the
		// limit actually applied is 2 × 3 = 6.
		assertEquals(Integer.valueOf(6), page.getAppliedLimitation());
		// A "last" selection placed before the EPC selection returns only the newest record, 10.
		assertEquals(Arrays.asList(10), OffAndroid.dids(read(E1.replace("<sel", "<sel type=\"last\"/><sel") + "</flt>", DataType.MEASUREMENT)));
	}

	@Test
	public void decimatesAReadDownToTheAskedNumberOfRecords() throws Exception {
		DynamicDataList<MeasurementData> decimated = ask(new ReadDecimatedDataMessage(Probe.ID, OffAndroid.xml(E1 + "</flt>"), 4));
		// Four records out of ten are kept, the last one included, while getTotal still reports
		// the ten records the filter matched.
		assertEquals(Arrays.asList(3, 5, 8, 10), OffAndroid.dids(decimated));
		assertEquals(10, decimated.getTotal());
		// Asking for more records than exist (20 for 10) returns all of them.
		DynamicDataList<MeasurementData> all = ask(new ReadDecimatedDataMessage(Probe.ID, OffAndroid.xml(E1 + "</flt>"), 20));
		assertEquals(10, all.size());
	}

	@Test
	public void reportsDatabaseDeviceAndRecordCounts() throws Exception {
		List<Object> database = ask(new GenericMessage("database_info", Probe.ID, DataLogger.getModuleStaticId(), 50));
		assertTrue(((String) database.get(0)).length() > 0);
		assertTrue((Double) database.get(1) > 0);
		// Items 2 and 3 are the first and last measurement times; the next two are checked against
		// T0 + 5000 and 5.
		assertEquals(Arrays.asList(T0 + 1000, T0 + 10000, T0 + 5000, 5), database.subList(2, 6));
		List<Object> device = ask(new GetInfoDeviceMessage(Probe.ID, "E1", 50));
		// The device answer starts with the EPC and two counts of 10; item 3 is not checked, items
		// 4 and 5 are the first and last times.
		assertEquals(Arrays.asList("E1", 10, 10), device.subList(0, 3));
		assertEquals(Arrays.asList(T0 + 1000, T0 + 10000), device.subList(4, 6));
		// Record counts come back keyed by table name.
		Map<String, Integer> counts = ask(new GenericMessage("get_nb_records", Probe.ID, DataLogger.getModuleStaticId(), null));
		assertEquals(Integer.valueOf(10), counts.get("Measurements"));
		assertEquals(Integer.valueOf(1), counts.get("Status"));
		assertEquals(Integer.valueOf(1), counts.get("Process_Results"));
	}

	@Test
	public void readsAnExportPageByPageAndStartsOverAfterACancel() throws Exception {
		// Pages of 8 value rows hold two whole three-value records each, starting at offset 0.
		String filter = E1 + "<sel type=\"lmt\" from=\"0\" to=\"8\"/></flt>";
		ReadExportDataAnswer first = (ReadExportDataAnswer) probe.ask(new ReadExportDataMessage(Probe.ID, OffAndroid.xml(filter), null, null, "E1"));
		assertEquals(Arrays.asList(1, 2), OffAndroid.dids(first.getPayload()));
		// The cancel drops the export state of E1, so the next read starts over at record 1
		// instead of going on at 3.
		CancelExportAnswer cancelled = (CancelExportAnswer) probe.ask(new CancelExportMessage(Probe.ID, DataLogger.getModuleStaticId(), "E1"));
		assertTrue(cancelled.isCancelled());
		List<Integer> exported = new ArrayList<>();
		List<Double> progress = new ArrayList<>();
		ReadExportDataAnswer page;
		// A page whose applied limitation is null is the last one; 10 records at 2 per page give 5
		// pages and progress steps of 0.2.
		do {
			page = (ReadExportDataAnswer) probe.ask(new ReadExportDataMessage(Probe.ID, OffAndroid.xml(filter), null, null, "E1"));
			exported.addAll(OffAndroid.dids(page.getPayload()));
			progress.add(page.getPercentage());
		} while (page.getAppliedLimitation() != null);
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), exported);
		assertEquals(Arrays.asList(0.2, 0.4, 0.6, 0.8, 1.0), progress);
	}

	@Test
	public void replacesARecordSentAgainAndRejectsDataWithoutClass() throws Exception {
		// Rebuilds record 3 with its id and time and changes P to 33; sending it again replaces
		// the stored record, so the count stays 10.
		MeasurementData again = OffAndroid.measurements("E1", T0, 3).get(2);
		again.getValues().set(0, new DDValue("P", 33f));
		send("measurement_data", Arrays.asList(again));
		List<DynamicData> measures = read(E1 + "</flt>", DataType.MEASUREMENT);
		assertEquals(10, measures.size());
		assertEquals(33f, OffAndroid.value(measures.get(2), "P"));

		MeasurementData noClass = OffAndroid.measurements("E9", T0, 1).get(0);
		// A record without class is refused with the error topic and nothing of E9 is stored.
		noClass.setCls(null);
		assertEquals("data_logger_acknowledgement_error", send("measurement_data", Arrays.asList(noClass)).getMessageTopic());
		assertEquals(Integer.valueOf(0), ask(new CountDynamicDataMessage(Probe.ID,
				OffAndroid.xml("<flt type=\"mes\"><sel type=\"epc\" from=\"E9\"/></flt>"))));
	}

	@Test
	public void storesReadsAndDeletesStaticData() throws Exception {
		StaticDataModule.insertInStaticDataDB(Arrays.asList(new StaticData("g", "a", "1"), new StaticData("g", "b", "2")));
		// Rewrites key a with 3, so group g still holds two entries and a now reads "3".
		StaticDataModule.insertSingleInStaticDataDB("g", "a", 3);
		assertEquals(2, StaticDataModule.getStaticData("g", null).size());
		assertEquals("3", StaticDataModule.getSingleStaticData("g", "a").getValue());
		// getStaticKeys returns the entries of the key without their values.
		assertNull(StaticDataModule.getStaticKeys("g", "b").get(0).getValue());
		StaticDataModule.deleteStaticData("g", "a");
		assertNull(StaticDataModule.getSingleStaticData("g", "a"));
		// A null key deletes the whole group.
		StaticDataModule.deleteStaticData("g", null);
		assertTrue(StaticDataModule.getStaticData("g", null).isEmpty());
	}
}
