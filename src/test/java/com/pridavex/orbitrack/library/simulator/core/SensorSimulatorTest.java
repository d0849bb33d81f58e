/*
 * Checks that SensorSimulator builds measurements from config-<class>-simu.xml templates and sends
 * them on the bus to DataLogger, which stores them in SQLite. Setup writes one class-100 template
 * (a float field P, an int field T and a fixed string S) and a README that the simulator has to
 * skip, then starts the logger behind a probe. logged waits until each simulated message has been
 * answered by the logger, then reads the epc's records back.
 */
package com.pridavex.orbitrack.library.simulator.core;

import com.pridavex.orbitrack.library.OffAndroid;
import com.pridavex.orbitrack.library.OffAndroid.Probe;
import com.pridavex.orbitrack.library.database.entities.DDValue;
import com.pridavex.orbitrack.library.database.entities.MeasurementData;
import com.pridavex.orbitrack.library.dataloggermodule.DataLogger;
import com.pridavex.orbitrack.library.dataloggermodule.ReadDynamicDataMessage;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Off Android (SQLite): simulated measurements from config-&lt;class&gt;-simu.xml files reach DataLogger. */
public class SensorSimulatorTest {

	/**
	 * Base timestamp in epoch milliseconds; expected timestamps are offsets from it.
	 */
	private static final long T0 = 1_700_000_000_000L;
	private static Probe probe;
	private static SensorSimulator simulator;

	@BeforeClass
	public static void start() throws Exception {
		File dir = new File(OffAndroid.sqlite(), "simu");
		dir.mkdir();
		Files.write(new File(dir, "config-100-simu.xml").toPath(), ("<fields><sen ref=\"P\" typ=\"float\" min=\"1\" max=\"2\"/>"
				+ "<sen ref=\"T\" typ=\"int\" min=\"10\" max=\"20\"/><sen ref=\"S\" typ=\"string\" fixedValue=\"sim\"/></fields>").getBytes());
		// Does not match the config name pattern, so the simulator has to skip it.
		Files.write(new File(dir, "README").toPath(), "not a configuration: skipped".getBytes());
		OffAndroid.gateway();
		probe = OffAndroid.start(new String[] {"measurement_data"}, new DataLogger());
		simulator = new SensorSimulator(dir.getPath());
	}

	@AfterClass
	public static void stop() {
		simulator.stop();
	}

	/** Waits until the logger has stored the count simulated messages of epc, then reads them back from it. */
	@SuppressWarnings("unchecked")
	private static List<MeasurementData> logged(String epc, int count) throws Exception {
		// Waits for count messages whose first measurement has this epc.
		for (GenericMessage sent : probe.await(m -> SensorSimulator.MODULE_ID.equals(m.getMessageSource())
				&& epc.equals(((List<MeasurementData>) m.getPayload()).get(0).getEpc()), count)) {
			// The logger answers each message after it is stored, so reading the records back
			// after these waits finds all of them.
			probe.await(m -> sent.getId().equals(m.getAnswerToMessageWithId()));
		}
		return (List<MeasurementData>) probe.ask(new ReadDynamicDataMessage(Probe.ID, OffAndroid.xml("<flt type=\"mes\"><sel type=\"epc\" from=\""
				+ epc + "\"/></flt>"), ReadDynamicDataMessage.DataType.MEASUREMENT)).getPayload();
	}

	@Test
	public void sendsASynchronizedBatchCutToTheIndexRangeOfTheClass() throws Exception {
		// class 100 records 16 bytes in 120: indexes 1 to 7
		simulator.simulateSynchronizedData("SIM1", simulator.getConfigTemplate(100), 1, T0, 1000, 10, 0);
		List<MeasurementData> logged = logged("SIM1", 1);
		// Indexes 1 to 7 are one full batch for class 100.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), OffAndroid.dids(logged));
		// The seventh record is 6 steps of 1000 ms after T0.
		assertEquals(Long.valueOf(T0 + 6000), logged.get(6).getTstamp());
		for (MeasurementData data : logged) {
			List<DDValue> values = data.getValues();
			assertEquals(3, values.size());
			for (DDValue value : values) {
				String v = value.getValue().toString();
				if (value.getFld().equals("P")) {
					// Values are drawn from min up to but not including max.
					assertTrue(v, Float.parseFloat(v) >= 1 && Float.parseFloat(v) < 2);
				} else if (value.getFld().equals("T")) {
					assertTrue(v, Integer.parseInt(v) >= 10 && Integer.parseInt(v) < 20);
				} else {
					assertEquals("sim", v);
				}
			}
		}
	}

	@Test
	public void sendsPeriodicMeasurementsUntilStoppedWrappingTheIndex() throws Exception {
		// Starts at index 6 with a 200 ms period.
		simulator.simulatePeriodicData("SIM2", simulator.getConfigTemplate(100), 6, T0, 200, 0);
		List<MeasurementData> logged = logged("SIM2", 4);
		assertTrue(simulator.stopPeriodicTask("SIM2", false));
		// After index 7 the index wraps back to 1.
		assertEquals(Arrays.asList(6, 7, 1, 2), OffAndroid.dids(logged).subList(0, 4));
		// The fourth record is 3 periods of 200 ms after T0.
		assertEquals(Long.valueOf(T0 + 600), logged.get(3).getTstamp());
		int sent = probe.all(m -> SensorSimulator.MODULE_ID.equals(m.getMessageSource())).size();
		// No message is sent in the 600 ms after stopPeriodicTask, so the count stays the same.
		Thread.sleep(600);
		assertEquals(sent, probe.all(m -> SensorSimulator.MODULE_ID.equals(m.getMessageSource())).size());
	}
}
