package com.pridavex.orbitrack.library;

import com.pridavex.orbitrack.library.configuration.EnvironmentConfig;
import com.pridavex.orbitrack.library.database.DBManager;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.DDValue;
import com.pridavex.orbitrack.library.database.entities.DynamicData;
import com.pridavex.orbitrack.library.database.entities.MeasurementData;
import com.pridavex.orbitrack.library.database.entities.ProcessData;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.managementmodule.ManagementModule;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.Module;
import com.pridavex.orbitrack.library.utils.XMLUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.w3c.dom.Element;

/**
 * Test support: sets the Orbitrack library going off Android the way its callers do (database
 * settings, static data table, modules registered with ManagementModule and started through it),
 * with a probe module on the bus that sends requests and keeps every message it receives.
 */
public final class OffAndroid {

	/**
	 * A gauge class: pressure, temperature and a text status are recorded, 16-byte records in 120
	 * bytes, so record indexes run from 1 to 7.
	 */
	public static final String CLASS_XML = "<cla id=\"100\" v=\"1\"><lbl>Gauge</lbl><des>Test gauge</des>"
			+ "<mst><fie id=\"SERIAL\" adr=\"1000\"><lbl>serial</lbl><dat typ=\"str\" len=\"8\"/></fie></mst><sens>"
			+ "<sen id=\"P\"><lbl>Pressure</lbl><shortlabel>P</shortlabel><dat typ=\"flo\" uni=\"bar\"><fmt>%.2f</fmt></dat></sen>"
			+ "<sen id=\"T\"><lbl>Temperature</lbl><shortlabel>T</shortlabel><dat typ=\"flo\" uni=\"C\"><fmt>%.1f</fmt></dat></sen>"
			+ "<sen id=\"S\"><lbl>Status</lbl><shortlabel>S</shortlabel><dat typ=\"str\" len=\"4\"/></sen>"
			+ "</sens><mdy len=\"120\"><sen ref=\"P\"/><sen ref=\"T\"/><sen ref=\"S\"/></mdy></cla>";
	public static final int CLASS_ID = 100;
	/** Pressure in bar by default, psi chosen. */
	public static final String UNITS_XML = "<units><unit symbol=\"bar\" measurement=\"Pressure\" default=\"true\" zeroOrder=\"0\""
			+ " firstOrder=\"1\" chosen=\"false\" format=\"%.2f\"/><unit symbol=\" psi \" measurement=\"Pressure\" default=\"false\""
			+ " zeroOrder=\"0\" firstOrder=\"14.5\" chosen=\"true\" format=\"%.1f\"/></units>";

	private OffAndroid() {
	}

	/** SQLite files in a new temporary folder; returns the folder. */
	public static File sqlite() throws Exception {
		File dir = Files.createTempDirectory("orbitrack").toFile();
		EnvironmentConfig.ON_ANDROID = false;
		EnvironmentConfig.database = EnvironmentConfig.Database.SQLITE;
		EnvironmentConfig.staticDatabaseName = new File(dir, "static").getPath();
		EnvironmentConfig.dynamicDatabaseName = new File(dir, "dynamic").getPath();
		StaticDataModule.createStaticDataTable();
		return dir;
	}

	/**
	 * MariaDB/MySQL on loopback. User, password and root URL come from the system properties
	 * orbitrack.db.user, orbitrack.db.pass and orbitrack.db.url; the defaults are what .ci/run
	 * creates. Both databases are dropped first, so each run starts empty.
	 */
	public static void mysql() throws Exception {
		EnvironmentConfig.ON_ANDROID = false;
		EnvironmentConfig.database = EnvironmentConfig.Database.MYSQL;
		EnvironmentConfig.dbUser = System.getProperty("orbitrack.db.user", "orbitrack");
		EnvironmentConfig.dbPass = System.getProperty("orbitrack.db.pass", "orbitrack");
		EnvironmentConfig.mysqlJdbcRootUrl = System.getProperty("orbitrack.db.url", "jdbc:mysql://127.0.0.1:3306/");
		DBManager.getInstance().dropDatabase(EnvironmentConfig.staticDatabaseName);
		DBManager.getInstance().dropDatabase(EnvironmentConfig.dynamicDatabaseName);
		StaticDataModule.createStaticDataTable();
	}

	/** Static data every module set needs: the gateway EPC and the gauge class. */
	public static void gateway() throws Exception {
		StaticDataModule.insertInStaticDataDB(Arrays.asList(new StaticData("global_config", "local_EPC", "GW1"),
				new StaticData("orbiedge_classes", String.valueOf(CLASS_ID), CLASS_XML)));
	}

	/** Registers the probe and the modules with ManagementModule, starts them all and waits. */
	public static Probe start(Module... modules) throws Exception {
		return start(new String[0], modules);
	}

	/** As {@link #start(Module...)}, the probe also listening to the topics given. */
	public static Probe start(String[] topics, Module... modules) throws Exception {
		Probe probe = new Probe("data_logger_acknowledgement", "data_logger_acknowledgement_error");
		probe.getModuleTopicsList().addAll(Arrays.asList(topics));
		ManagementModule manager = ManagementModule.getInstance();
		manager.addModule(probe);
		for (Module module : modules) {
			manager.addModule(module);
		}
		manager.startModules(Probe.ID);
		for (String id : new ArrayList<>(manager.getComponents().keySet())) {
			probe.await(m -> "module_run".equals(m.getMessageTopic()) && id.equals(m.getPayload()));
		}
		return probe;
	}

	/** count measurements of device epc, one second apart from t0, index from 1: P = i, T = 20 + i, S = "ok". */
	public static List<MeasurementData> measurements(String epc, long t0, int count) {
		List<MeasurementData> list = new ArrayList<>();
		for (int i = 1; i <= count; i++) {
			MeasurementData data = new MeasurementData(epc, CLASS_ID, null, t0 + i * 1000L, i);
			data.getValues().add(new DDValue("P", (float) i));
			data.getValues().add(new DDValue("T", 20f + i));
			data.getValues().add(new DDValue("S", "ok"));
			list.add(data);
		}
		return list;
	}

	/**
	 * Waits for the end report that ScriptExecution broadcasts (process_data, class -1) for the
	 * script with this id, and returns its event: 3 done, 2 stopped, 5 timed out.
	 */
	public static int scriptEnd(Probe probe, int id) throws InterruptedException {
		// 1 is the start report, 6 the static data the script read
		return scriptReport(probe.await(m -> scriptReport(m, id) != null && scriptReport(m, id).getEvt() != 1
				&& scriptReport(m, id).getEvt() != 6), id).getEvt();
	}

	/** The report of the script with this id that the message carries, or null. */
	public static ProcessData scriptReport(GenericMessage m, int id) {
		Object payload = m.getPayload();
		if (payload instanceof List && !((List<?>) payload).isEmpty() && ((List<?>) payload).get(0) instanceof ProcessData) {
			ProcessData report = (ProcessData) ((List<?>) payload).get(0);
			return Integer.valueOf(id).equals(report.getPid()) && Integer.valueOf(-1).equals(report.getCls()) ? report : null;
		}
		return null;
	}

	/** The data descriptor ids (record indexes) of the measurements, in order. */
	public static List<Integer> dids(List<?> measurements) {
		List<Integer> dids = new ArrayList<>();
		for (Object data : measurements) {
			dids.add(((MeasurementData) data).getDid());
		}
		return dids;
	}

	/** The value of the field in the record, null when absent. */
	public static Object value(DynamicData data, String field) {
		for (DDValue v : data.getValues()) {
			if (v.getFld().equals(field)) {
				return v.getValue();
			}
		}
		return null;
	}

	public static Element xml(String xml) throws Exception {
		return XMLUtil.elementFromString(xml);
	}

	/** A module that sends for the test and keeps what it receives. */
	public static final class Probe extends Module {
		public static final String ID = "probe";
		private final List<GenericMessage> received = new ArrayList<>();

		public Probe(String... topics) throws Exception {
			setModuleTopicsList(new ArrayList<>(Arrays.asList(topics)));
		}

		/** Sends the message and waits for the first one received that answers it. */
		public GenericMessage ask(GenericMessage message) throws InterruptedException {
			Integer id = sendMessage(message);
			return await(m -> id.equals(m.getAnswerToMessageWithId()));
		}

		/** Waits up to 30 s for a received message that matches. */
		public synchronized GenericMessage await(Predicate<GenericMessage> match) throws InterruptedException {
			long end = System.currentTimeMillis() + 30000;
			while (true) {
				for (GenericMessage m : received) {
					if (match.test(m)) {
						return m;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new AssertionError("no matching message; received " + received);
				}
				wait(left);
			}
		}

		/** Waits up to 30 s until count received messages match, and returns them. */
		public synchronized List<GenericMessage> await(Predicate<GenericMessage> match, int count) throws InterruptedException {
			await(m -> all(match).size() >= count);
			return all(match);
		}

		public synchronized List<GenericMessage> all(Predicate<GenericMessage> match) {
			List<GenericMessage> list = new ArrayList<>();
			for (GenericMessage m : received) {
				if (match.test(m)) {
					list.add(m);
				}
			}
			return list;
		}

		@Override
		public synchronized void onMessageReceived(GenericMessage message) {
			received.add(message);
			notifyAll();
		}

		@Override
		public String getModuleId() {
			return ID;
		}

		@Override
		public void readConfiguration(List<StaticData> config) {
		}

		@Override
		public List<StaticData> getDefaultConfiguration() {
			return new ArrayList<>();
		}
	}
}
