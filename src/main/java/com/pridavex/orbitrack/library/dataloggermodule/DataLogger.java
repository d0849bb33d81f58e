/*
 * Stores measurement, maintenance and process records in the dynamic SQL database and answers bus
 * requests to read, count, erase, reset, describe and export that data. onStart must run first:
 * createTables builds or migrates the schema, loadClasses fills the usedClass cache and the
 * Classes table, loadDevices loads known devices, and a ping task is scheduled. onMessageReceived
 * picks a branch by topic or by message type and almost always replies with a message tied to the
 * request id. The static FROM-clause builders give tables the aliases mesure, maintenance and
 * processus, and readData, countData and deleteDynamicData pick the data kind by looking for those
 * words in the where clause.
 */
package com.pridavex.orbitrack.library.dataloggermodule;

import com.pridavex.orbitrack.api.orbiedge.business.ClassOrbitrack;
import com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack.XMLParserClass;
import com.pridavex.orbitrack.library.configuration.Config;
import com.pridavex.orbitrack.library.configuration.EnvironmentConfig;
import com.pridavex.orbitrack.library.configuration.EnvironmentConfig.Database;
import com.pridavex.orbitrack.library.database.DBManager;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.DynamicData;
import com.pridavex.orbitrack.library.database.entities.DynamicDataList;
import com.pridavex.orbitrack.library.database.entities.MeasurementData;
import com.pridavex.orbitrack.library.database.entities.ProcessData;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.dataloggermodule.ReadDynamicDataMessage.DataType;
import com.pridavex.orbitrack.library.dataloggermodule.ReadExportDataAnswer.ExportDataAnswerBuilder;
import com.pridavex.orbitrack.library.exceptions.DatabaseConnectionException;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.utils.datafilterreader.DataFilterReader;
import com.pridavex.orbitrack.library.utils.datafilterreader.FilterResult;
import com.pridavex.orbitrack.library.utils.datafilterreader.FilterResult.OrderByType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class DataLogger extends com.pridavex.orbitrack.library.modulecommons.Module {
	/**
	 * Column type names used by createTables for the SQLite and MySQL schema variants.
	 */
	private static final String	TINYINT_UNSIGNED		= "TINYINT UNSIGNED";
	private static final String	SMALLINT_UNSIGNED		= "SMALLINT UNSIGNED";
	private static final String	INT_UNSIGNED			= "INT UNSIGNED";
	private static final String	INTEGER					= "INTEGER";
	private static final String	SMALLINT				= "SMALLINT";

	/**
	 * The column aliases (sid, time, pid, evt, cid) refer to the table aliases processus and
	 * appareils_processus, which getFromClauseLeftJoin produces for id 3.
	 */
	private static final String	SELECT_PROCESS			=
																"SELECT processus.process_result_id as sid, processus.device_id as device_id, processus.timestamp as time, processus.process_id as pid, processus.event as evt, appareils_processus.class_id as cid";
	/**
	 * Relies on the aliases maintenance, sv and appareils_maintenance, which getFromClauseLeftJoin
	 * produces for id 2.
	 */
	private static final String	SELECT_MAINTENANCE		=
																"SELECT maintenance.status_id as sid, maintenance.device_id as device_id, maintenance.timestamp as time, sv.value as valeur, sv.field_id as field_id, appareils_maintenance.class_id as cid";
	/**
	 * The float and string selects list the same columns in the same order, with NULL in the
	 * column the other one fills, so string and float reads give rows of one shape; the float
	 * value is rounded to 10 decimals.
	 */
	private static final String	SELECT_MESURE_FLOAT		=
																"SELECT mesure.measurement_id as mid, mesure.device_id as device_id, mesure.idx as idx, mesure.timestamp as time, NULL as string_value, round(mv.value,10) as float_value, mv.field_id as field_id, appareils_mesure.class_id as cid";
	private static final String	SELECT_MESURE_STRING	=
																"SELECT mesure.measurement_id as mid, mesure.device_id as device_id, mesure.idx as idx, mesure.timestamp as time, mv.value as string_value, NULL as float_value, mv.field_id as field_id, appareils_mesure.class_id as cid";

	/**
	 * Maps a class number to its parsed class. loadClasses fills it, using key 201 for the local
	 * class, and skips any number already present. resetDynamicData clears it before reloading.
	 */
	private Map<Integer, ClassOrbitrack>	usedClass	= new HashMap<>();

	/**
	 * These flags are set by readConfiguration and stay false until then, so incoming data of a
	 * disabled kind is acknowledged but not written.
	 */
	private boolean							measurementsIsActive;
	private boolean							processIsActive;
	private boolean							maintenanceIsActive;

	private static final String				LOCAL_CLASS	= "local_class";

	/**
	 * Gives setModuleTopicsList four topics; the other branches of onMessageReceived are reached
	 * by message type or by topics not listed here.
	 */
	public DataLogger() throws Exception {
		List<String> moduleTopicsList = new ArrayList<>();

		moduleTopicsList.add("measurement_data");
		moduleTopicsList.add("maintenance_data");
		moduleTopicsList.add("process_data");
		moduleTopicsList.add("read_dynamic_data");

		this.setModuleTopicsList(moduleTopicsList);
	}

	/**
	 * The branches are tested in order, topics first and then instanceof checks, so the first
	 * match wins. Any exception, including a failed cast of the payload, is logged and answered
	 * with data_logger_acknowledgement_error. The ping topic sends no reply unless it fails.
	 */
	@Override
	public void onMessageReceived(GenericMessage message) {
		try {
			if (message.getMessageTopic().equals("measurement_data")) {
				// A payload that is not a List, or a disabled flag, skips storage, but the
				// acknowledgement below is still sent, with a null destination.
				if (message.getPayload() instanceof List) {
					if (this.measurementsIsActive) {
						// The two strings are the static-data index key and the global name that
						// saveDynamicData hands to updateLastIndexInStaticData after a successful
						// insert.
						this.saveDynamicData((List<? extends DynamicData>) message.getPayload(),
							"measurement_index",
							"measurements");
					}
				}

				GenericMessage genericMessage = new GenericMessage("data_logger_acknowledgement",
					this.getModuleId(), null, "");
				genericMessage.setAnswerToMessageWithId(message.getId());
				this.sendMessage(genericMessage);

			} else if (message.getMessageTopic().equals("maintenance_data")) {
				if (message.getPayload() instanceof List) {
					if (this.maintenanceIsActive) {
						this.saveDynamicData((List<? extends DynamicData>) message.getPayload(),
							"maintenance_index", "status");
					}
				}

				GenericMessage genericMessage = new GenericMessage("data_logger_acknowledgement",
					this.getModuleId(), null, "");
				genericMessage.setAnswerToMessageWithId(message.getId());
				this.sendMessage(genericMessage);

			} else if (message.getMessageTopic().equals("process_data")) {
				if (message.getPayload() instanceof List) {
					if (this.processIsActive) {
						this.saveDynamicData((List<? extends DynamicData>) message.getPayload(),
							"process_index", "process_results");
					}
				}

				GenericMessage genericMessage = new GenericMessage("data_logger_acknowledgement",
					this.getModuleId(), null, "");
				genericMessage.setAnswerToMessageWithId(message.getId());
				this.sendMessage(genericMessage);

			} else if (message instanceof ReadDynamicDataMessage) {
				ReadDynamicDataMessage readDynamicDataMessage = (ReadDynamicDataMessage) message;
				// readFilter turns the filter into a where clause, row limits and a sort order,
				// and all three read paths use them.
				FilterResult filterResult = DataFilterReader.readFilter(readDynamicDataMessage.getFilter());

				GenericMessage genericMessage;
				DynamicDataList<? extends DynamicData> dynamicDatas;

				// Decimated and export requests are tested inside this branch and always read
				// measurements. Other requests go to readData with the type the message carries.
				if (readDynamicDataMessage instanceof ReadDecimatedDataMessage) {
					ReadDecimatedDataMessage rddm = (ReadDecimatedDataMessage) readDynamicDataMessage;

					// Decimation is driven by rddm.getMax, the maximum passed down to the
					// DBManager read.
					DynamicDataList<MeasurementData> mds = this.readDecimatedMeasurementData(filterResult.getWhereClause(),
						filterResult.getBeginLimit(), filterResult.getEndLimit(), rddm.getMax(),
						filterResult.getOrderby());
					genericMessage = new ReadDynamicDataAnswer(message.getMessageSource(), mds);

				} else if (readDynamicDataMessage instanceof ReadExportDataMessage) {
					ReadExportDataMessage rddm = (ReadExportDataMessage) readDynamicDataMessage;
					// The export read returns a builder, and the answer is built from it and
					// addressed to the request source.
					ExportDataAnswerBuilder readMeasurementDataForExport = this.readExportMeasurementData(
						filterResult.getWhereClause(), filterResult.getBeginLimit(), filterResult.getEndLimit(),
						filterResult.getOrderby(), rddm.getTsBegin(), rddm.getTsEnd(), rddm.getEpc());
					genericMessage = readMeasurementDataForExport.buildReadExportDataAnswer(message.getMessageSource());
				} else {
					dynamicDatas = this.readData(filterResult.getWhereClause(), filterResult.getBeginLimit(),
						filterResult.getEndLimit(), readDynamicDataMessage.getType(), filterResult.getOrderby());
					genericMessage = new ReadDynamicDataAnswer(message.getMessageSource(), dynamicDatas);
				}
				genericMessage.setAnswerToMessageWithId(message.getId());

				this.sendMessage(genericMessage);

			} else if (message instanceof CountDynamicDataMessage) {
				// The payload must be a DOM Element. The reply topic is data_count and the source
				// is the literal data_logger, which matches getModuleId.
				FilterResult filterResult = DataFilterReader.readFilter((Element) message.getPayload());

				GenericMessage genericMessage = new GenericMessage("data_count",
					"data_logger", message.getMessageSource(),
					this.countData(filterResult.getWhereClause()));
				genericMessage.setAnswerToMessageWithId(message.getId());

				this.sendMessage(genericMessage);

			} else if (message.getMessageTopic().equals("read_dynamic_data")) {
				// The payload text is used directly as the where clause, with no limits and
				// ascending order. UNSPECIFIED makes readData infer the data kind from the text.
				GenericMessage genericMessage = new ReadDynamicDataAnswer(message.getMessageSource(),
					this.readData(message.getPayload().toString(), null, null, DataType.UNSPECIFIED, OrderByType.ASC));
				genericMessage.setAnswerToMessageWithId(message.getId());

				this.sendMessage(genericMessage);

			} else if (message.getMessageTopic().equals("erase_dynamic_data")) {
				// The payload text becomes the where clause of the delete, and deleteDynamicData
				// chooses the table from the words it contains.
				this.deleteDynamicData(message.getPayload().toString());

				GenericMessage genericMessage = new GenericMessage("data_logger_acknowledgement",
					this.getModuleId(), null, "");
				genericMessage.setAnswerToMessageWithId(message.getId());

				this.sendMessage(genericMessage);

			} else if (message.getMessageTopic().equals("database_info")) {
				// The payload must be an Integer (the accuracy). Any other type throws
				// ClassCastException, which ends in the error acknowledgement.
				List<Object> databaseInfo = this.getDatabaseInfo((Integer) message.getPayload());
				this.getLogger().debug("Database info : {}", databaseInfo);
				GenericMessage genericMessage = new GenericMessage(message.getMessageTopic(), this.getModuleId(),
					message.getMessageSource(), databaseInfo);

				genericMessage.setAnswerToMessageWithId(message.getId());
				this.sendMessage(genericMessage);

			} else if (message instanceof GetInfoDeviceMessage) {
				List<Object> deviceInfo = this.getDeviceInfo(((GetInfoDeviceMessage) message).getEpc(),
					((GetInfoDeviceMessage) message).getCutPercentage());
				this.getLogger().debug("{}", deviceInfo);
				GenericMessage genericMessage = new GenericMessage(message.getMessageTopic(), this.getModuleId(),
					message.getMessageSource(), deviceInfo);

				genericMessage.setAnswerToMessageWithId(message.getId());
				this.sendMessage(genericMessage);

			} else if (message.getMessageTopic().equals("reset_dynamic_data")) {
				// The reset also reloads classes and devices before the acknowledgement goes out.
				this.resetDynamicData();

				GenericMessage genericMessage = new GenericMessage("data_logger_acknowledgement",
					this.getModuleId(), null, "");
				genericMessage.setAnswerToMessageWithId(message.getId());

				this.sendMessage(genericMessage);
			} else if (message.getMessageTopic().equals("get_nb_records")) {
				GenericMessage genericMessage = new GenericMessage("nb_records_per_table", this.getModuleId(),

					message.getMessageSource(), this.getNbRecords());

				genericMessage.setAnswerToMessageWithId(message.getId());
				this.sendMessage(genericMessage);

			} else if (message instanceof CancelExportMessage) {

				CancelExportMessage cancelExportMessage = (CancelExportMessage) message;
				// The boolean returned by DBManager.cancelExport for the device EPC is sent back
				// unchanged in the CancelExportAnswer.
				boolean cancelExport = DBManager.getInstance().cancelExport(cancelExportMessage.getDeviceEpc());
				CancelExportAnswer genericMessage = new CancelExportAnswer(this.getModuleId(),
					message.getMessageSource(), cancelExport);

				genericMessage.setAnswerToMessageWithId(cancelExportMessage.getId());
				this.sendMessage(genericMessage);

			} else if ("ping_dynamic_db".equals(message.getMessageTopic())) {
				// A ping gets no reply. Only a failure produces a message, through the catch
				// block.
				DBManager.getInstance().pingDataBase(EnvironmentConfig.dynamicDatabaseName);
			}

		} catch (Exception e) {
			// SQL errors also log the driver message on its own line. Both paths then send the
			// same error reply.
			if (e instanceof SQLException) {
				SQLException ex = (SQLException) e;
				this.getLogger().error(
					"SQL error while handling the message : " + message + "\n" + "description: " + ex.getMessage(), e);
			} else {
				this.getLogger().error("Error while handling the message : " + message, e);
			}

			// The error reply carries the exception itself as payload and answers the failed
			// request's id.
			GenericMessage errorMessage = new GenericMessage(
				"data_logger_acknowledgement_error", this.getModuleId(), null, e);
			errorMessage.setAnswerToMessageWithId(message.getId());
			this.sendMessage(errorMessage);
		}
	}

	@Override
	public List<StaticData> getDefaultConfiguration() {
		List<StaticData> config = new ArrayList<>();
		config.add(new StaticData("component_" + this.getModuleId(), "measurements_active",
			Config.MEASUREMENTS_ACTIVE ? "true" : "false"));
		config.add(new StaticData("component_" + this.getModuleId(), "maintenance_active",
			Config.MAINTENANCE_ACTIVE ? "true" : "false"));
		config.add(new StaticData("component_" + this.getModuleId(), "process_active",
			Config.PROCESS_ACTIVE ? "true" : "false"));
		config.add(new StaticData("component_" + this.getModuleId(), "measurement_index",
			"0"));
		config.add(new StaticData("component_" + this.getModuleId(), "maintenance_index",
			"0"));
		config.add(new StaticData("component_" + this.getModuleId(), "process_index",
			"0"));
		return config;
	}

	@Override
	public void readConfiguration(List<StaticData> components) {
		for (StaticData staticData : components) {
			if (staticData.getKey().equals("measurements_active")) {
				this.measurementsIsActive = staticData.getValue() != null && staticData.getValue().equals("true");
				continue;
			} else if (staticData.getKey().equals("process_active")) {
				this.processIsActive = staticData.getValue() != null && staticData.getValue().equals("true");
				continue;
			} else if (staticData.getKey().equals("maintenance_active")) {
				this.maintenanceIsActive = staticData.getValue() != null && staticData.getValue().equals("true");
			}
		}
	}

	@Override
	public void onStart() throws Exception {
		this.createTables();
		this.loadClasses();
		this.loadDevices();

		DBManager.getInstance().schedulePingDBTask(EnvironmentConfig.dynamicDatabaseName);
	}

	@Override
	public void onStop() {
		// Closes the dynamic database connection held by the DBManager singleton.
		DBManager.getInstance().close(EnvironmentConfig.dynamicDatabaseName);
	}

	/**
	 * ---------------------------------------------------------- DATABASE
	 * FUNCTIONS ----------------------------------------------------------
	 */

	// Crée les tables si elle n'existent pas déjà
	private void createTables() throws Exception {
		// The schema version stored in the static database decides the work to do. A matching
		// version does nothing, a missing version creates every table, and any other version is
		// passed to manager.update. Everything runs in one transaction on the dynamic database.
		// The success mark is reached only without an exception, while endTransaction always runs
		// in finally.
		String dbVersionInsetedInStaticDb = null;

		StaticData staticData = StaticDataModule.getSingleStaticData("orbitrackLibraryVersion", "databaseVersion");
		if (staticData != null) {
			dbVersionInsetedInStaticDb = staticData.getValue();
		}

		// A null stored version also fails this test, so a database that never recorded a version
		// is always built.
		if ( !Config.DATABASE_VERSION.equals(dbVersionInsetedInStaticDb)) {
			DBManager manager = null;
			try {
				manager = DBManager.getInstance();
				manager.createDatabase(EnvironmentConfig.dynamicDatabaseName);
				manager.open(EnvironmentConfig.dynamicDatabaseName);
				manager.beginTransaction(EnvironmentConfig.dynamicDatabaseName);

				// Null means a fresh database and gets full creation. A recorded older version
				// takes the update path instead.
				if (dbVersionInsetedInStaticDb == null) {

					String sqlInt;
					String sqlInt32;
					String sqlAI;
					String sqlVI;
					String sqlSI;
					String sqlPI;
					String sqlCI;
					String sqlFI;
					// SQLite accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY, so every id is
					// INTEGER there. On MySQL, Devices becomes "device_id SMALLINT UNSIGNED
					// PRIMARY KEY AUTO_INCREMENT" and Measurements uses INT UNSIGNED ids.
					switch (EnvironmentConfig.database) {
						case SQLITE:
							sqlInt = INTEGER;
							sqlInt32 = INTEGER;
							sqlAI = "AUTOINCREMENT";
							sqlVI = INTEGER;
							sqlSI = INTEGER;
							sqlPI = INTEGER;
							sqlCI = INTEGER;
							sqlFI = INTEGER;
							break;
						case MYSQL:
							sqlInt = SMALLINT_UNSIGNED;
							sqlInt32 = INT_UNSIGNED;
							sqlAI = "AUTO_INCREMENT";
							sqlVI = INT_UNSIGNED;
							sqlSI = INT_UNSIGNED;
							sqlPI = INT_UNSIGNED;
							sqlCI = SMALLINT;
							sqlFI = SMALLINT_UNSIGNED;
							break;
						default:
							// An unknown database type throws before any table is created. The
							// finally block still ends the transaction, and the version is not
							// recorded.
							throw new Exception("Unknown database type : " + EnvironmentConfig.database);
					}

					String sqlCreateMeasurements =
							"CREATE TABLE IF NOT EXISTS Measurements (measurement_id " + sqlInt32
									+ " PRIMARY KEY " + sqlAI + ", " + "device_id " + sqlInt
									+ " REFERENCES Devices ON DELETE CASCADE, "
									+ "idx MEDIUMINT UNSIGNED, timestamp BIGINT UNSIGNED";
					// On SQLite, ON CONFLICT REPLACE makes a second measurement with the same
					// device and timestamp replace the first row. MySQL gets its unique constraint
					// after creation instead.
					if (EnvironmentConfig.database == Database.SQLITE) {
						sqlCreateMeasurements += ", UNIQUE (device_id, timestamp) ON CONFLICT REPLACE)";
					} else {
						sqlCreateMeasurements += ")";
					}

					// class_id has no auto-increment, so every row in Classes needs an explicit
					// class number.
					String sqlCreateClasses =
							"CREATE TABLE IF NOT EXISTS Classes (class_id " + sqlCI + " PRIMARY KEY, "
									+ "name VARCHAR(255), " + "version " + sqlVI + ")";

					String sqlCreateDevices =
							"CREATE TABLE IF NOT EXISTS Devices (device_id " + sqlInt + " PRIMARY KEY "
									+ sqlAI + ", device_epc VARCHAR(255), "
									+ "class_id " + sqlCI + " REFERENCES Classes ON DELETE CASCADE)";

					String sqlCreateFields =
							"CREATE TABLE IF NOT EXISTS Fields (field_id " + sqlFI + " PRIMARY KEY "
									+ sqlAI + ", "
									+ "class_id " + sqlCI + " REFERENCES Classes ON DELETE CASCADE, "
									+ "type VARCHAR(20), name VARCHAR(255))";

					String sqlCreateMeasurementsValuesString =
							"CREATE TABLE IF NOT EXISTS Measurement_Values_String (measurement_id "
									+ sqlInt32 + " NOT NULL REFERENCES Measurements ON DELETE CASCADE, "
									+ "field_id " + sqlFI + " NOT NULL REFERENCES Fields ON DELETE CASCADE, "
									+ "value VARCHAR(255), PRIMARY KEY(measurement_id, field_id))";

					String sqlCreateMeasurementsValuesFloat =
							"CREATE TABLE IF NOT EXISTS Measurement_Values_Float (measurement_id "
									+ sqlInt32 + " NOT NULL REFERENCES Measurements ON DELETE CASCADE, "
									+ "field_id " + sqlFI + " NOT NULL REFERENCES Fields ON DELETE CASCADE, "
									+ "value FLOAT, PRIMARY KEY(measurement_id, field_id))";

					String sqlCreateStatus =
							"CREATE TABLE IF NOT EXISTS Status (status_id " + sqlSI + " PRIMARY KEY "
									+ sqlAI + ", " + "device_id " + sqlInt
									+ " REFERENCES Devices ON DELETE CASCADE, timestamp BIGINT UNSIGNED)";

					String sqlCreateStatusValues =
							"CREATE TABLE IF NOT EXISTS Status_Values (status_id " + sqlSI + " NOT NULL REFERENCES Status ON DELETE CASCADE, "
									+ "field_id " + sqlFI
									+ " NOT NULL REFERENCES Fields ON DELETE CASCADE, "
									+ "value VARCHAR(255), "
									+ "PRIMARY KEY(status_id, field_id))";

					String sqlCreateProcessResults =
							"CREATE TABLE IF NOT EXISTS Process_Results (process_result_id " + sqlPI
									+ " PRIMARY KEY " + sqlAI + ", process_id INT UNSIGNED, device_id " + sqlInt
									+ " REFERENCES Devices ON DELETE CASCADE, "
									+ "timestamp BIGINT UNSIGNED, event TINYINT UNSIGNED)";

					String sqlCreateProcessResultsValues =
							"CREATE TABLE IF NOT EXISTS Process_Results_Values (process_result_id " + sqlPI + " NOT NULL REFERENCES Process_Results ON DELETE CASCADE, "
									+ "field_id " + sqlFI
									+ " NOT NULL REFERENCES Fields ON DELETE CASCADE, "
									+ "value VARCHAR(255), " + "PRIMARY KEY(process_result_id, field_id))";

					String sqlCreateProcessResultsMap =
							"CREATE TABLE IF NOT EXISTS Process_Results_Map (process_result_id " + sqlPI + " NOT NULL REFERENCES Process_Results ON DELETE CASCADE, "
									+ "grp VARCHAR(255) NOT NULL, aKey VARCHAR(255) NOT NULL, "
									+ "value TEXT, " + "PRIMARY KEY(process_result_id, grp, aKey))";

					// The statements are ordered so that each referenced table (Classes, Devices,
					// Fields, then the parent record tables) is created before the tables that
					// refer to it.
					String[] sqList = new String[11];
					sqList[0] = sqlCreateClasses;
					sqList[1] = sqlCreateDevices;
					sqList[2] = sqlCreateFields;
					sqList[3] = sqlCreateMeasurements;
					sqList[4] = sqlCreateMeasurementsValuesString;
					sqList[5] = sqlCreateMeasurementsValuesFloat;
					sqList[6] = sqlCreateStatus;
					sqList[7] = sqlCreateStatusValues;
					sqList[8] = sqlCreateProcessResults;
					sqList[9] = sqlCreateProcessResultsValues;
					sqList[10] = sqlCreateProcessResultsMap;

					for (String s : sqList) {
						this.createTable(manager, s);
					}

					// If we are using MySQL, we create the
					// unique constraint for Measurements
					if (EnvironmentConfig.database == Database.MYSQL) {
						// MySQL cannot take the inline ON CONFLICT clause used for SQLite, so its
						// Measurements unique constraint is added by a separate call.
						manager.createMeasurementsUniqueConstraint();
					}

				} else {
					manager.update(dbVersionInsetedInStaticDb);
				}

				// The new version is written only after creation or update succeeds. A failure
				// leaves the old value, so the same path is tried again on the next start.
				StaticDataModule.insertSingleInStaticDataDB("orbitrackLibraryVersion", "databaseVersion",
					Config.DATABASE_VERSION);

				manager.setTransactionSuccessfull(EnvironmentConfig.dynamicDatabaseName);
			} finally {
				if (manager != null) {
					manager.endTransaction(EnvironmentConfig.dynamicDatabaseName);
				}
			}
		}

	}

	private void createTable(DBManager manager, String table) throws SQLException {
		// MySQL statements get " ENGINE = MYISAM;" appended. For example, "CREATE TABLE IF NOT
		// EXISTS Classes (...)" becomes "... ) ENGINE = MYISAM;". SQLite statements only get ";".
		String query = table;

		if (EnvironmentConfig.database == EnvironmentConfig.Database.MYSQL) {
			query += " ENGINE = MYISAM;";
		} else {
			query += ";";
		}

		manager.createTable(EnvironmentConfig.dynamicDatabaseName, query);
	}

	// Charge les classes connues dans la base de données
	private void loadClasses() throws Exception {
		// Class definitions come from the orbiedge_classes static data, where each key is a class
		// number and each value is XML. The local class is appended to that list. Each class
		// number not yet cached is parsed, inserted into Classes if missing, and cached. The field
		// cache loads after the transaction is marked successful and before it ends.
		DBManager manager = null;
		try {
			manager = DBManager.getInstance();
			manager.open(EnvironmentConfig.dynamicDatabaseName);
			manager.beginTransaction(EnvironmentConfig.dynamicDatabaseName);

			List<StaticData> data =
					StaticDataModule.getStaticData("orbiedge_classes", null);

			// Ajoute la classe locale aux classes utilisées
			StaticData localClassData =
					StaticDataModule.getSingleStaticData("global_config", LOCAL_CLASS);
			if (localClassData != null) {
				data.add(localClassData);
			} else {
				this.getLogger().info("La classe locale est absente de la base de donn\u00ef\u00bf\u00bdes statique");
			}

			for (StaticData staticData : data) {
				int cls;
				if (LOCAL_CLASS.equals(staticData.getKey())) {
					// The local class entry has the key local_class instead of a number, so it is
					// given the class number 201.
					cls = 201;
				} else {
					// A non-numeric key throws NumberFormatException, which aborts the whole load.
					// endTransaction still runs in finally.
					cls = Integer.parseInt(staticData.getKey());
				}

				// Vérifie que cette classe n'est pas déjà connue
				if (this.usedClass.get(cls) == null) {
					// Parse la classe
					ClassOrbitrack classOrbitrack = XMLParserClass.parseClass(staticData.getValue());

					// Vérifie si la classe n'existe pas déjà, sinon on
					// l'insère
					if ( !manager.classExists(cls, classOrbitrack.getVersion())) {
						manager.insertClass(classOrbitrack);
					}

					// The class is cached whether it was just inserted or already stored, so later
					// calls in this run skip it.
					this.usedClass.put(cls, classOrbitrack);
				}
			}

			manager.setTransactionSuccessfull(EnvironmentConfig.dynamicDatabaseName);

			// Charges les champs dans le cache
			manager.loadFieldsInCache();
		} finally {
			if (manager != null) {
				manager.endTransaction(EnvironmentConfig.dynamicDatabaseName);
			}
		}
	}

	// Charge la liste des appareils connus dans le système
	private void loadDevices() throws Exception {
		// Opens the dynamic database and lets DBManager load the known devices.
		DBManager manager = DBManager.getInstance();

		manager.open(EnvironmentConfig.dynamicDatabaseName);

		manager.loadDevices();
	}

	private void saveDynamicData(List<? extends DynamicData> dynamicData, String indexStaticData,
			String staticGlobal) throws Exception {
		DBManager dbManager = DBManager.getInstance();
		boolean allDataIsStored = false;
		try {
			dbManager.open(EnvironmentConfig.dynamicDatabaseName);
			dbManager.beginTransaction(EnvironmentConfig.dynamicDatabaseName);

			for (DynamicData dd : dynamicData) {
				// Class -1 is the gateway's own process data, stored without a device
				if ((dd.getCls() == null) || (dd.getCls() == -1 && !(dd instanceof ProcessData))) {
					throw new Exception("Rejecting dynamic data : " + dd.toXMLString());
				}

				if (dd.getEpc() != null && dd.getCls() != -1) {
					dd.setIdDevice(dbManager.checkDevices(dd.getEpc(), dd.getCls()));
				}

				// A missing timestamp fails the whole batch, even after earlier items have had
				// their devices checked in this transaction.
				if (dd.getTstamp() == null) {
					throw new Exception("timestamp cannot be NULL");
				}
			}

			dbManager.insertDynamicDatas(dynamicData);

			allDataIsStored = true;
			dbManager.setTransactionSuccessfull(EnvironmentConfig.dynamicDatabaseName);
		} finally {
			// The last-index update runs only when insertDynamicDatas returned normally, and it
			// runs before endTransaction.
			if (allDataIsStored) {
				dbManager.updateLastIndexInStaticData(indexStaticData, staticGlobal);
			}
			dbManager.endTransaction(EnvironmentConfig.dynamicDatabaseName);

		}
	}

	// Retourne les données dynamiques répondant au filtre
	private DynamicDataList<? extends DynamicData> readData(String filter, Integer beginLimit, Integer endLimit,
			DataType type, OrderByType orderByType) throws Exception {
		DBManager dbManager = DBManager.getInstance();

		dbManager.open(EnvironmentConfig.dynamicDatabaseName);

		if (type == DataType.UNSPECIFIED) {
			if (filter.contains("mesure")) {
				type = DataType.MEASUREMENT;
			} else if (filter.contains("maintenance")) {
				type = DataType.MAINTENANCE;
			} else if (filter.contains("processus")) {
				type = DataType.PROCESS;
			} else {
				throw new Exception("Bad data query : whereClause = " + filter);
			}
		}

		switch (type) {
			case MEASUREMENT:
				// Measurements are read through two INNER-joined FROM clauses, id 4 for string
				// values and id 5 for float values, each paired with its select list.
				return dbManager.readMeasurementData(SELECT_MESURE_STRING, SELECT_MESURE_FLOAT,

					getFromClause(4, false), getFromClause(5, false), filter,
					beginLimit, endLimit, orderByType);
			case MAINTENANCE:
				return dbManager.readMaintenanceData(getFromClause(2, false), filter,
					beginLimit, endLimit, orderByType);
			case PROCESS:
				// Process rows use a LEFT join to Devices, giving "Process_Results processus LEFT
				// JOIN Devices appareils_processus ON appareils_processus.device_id =
				// processus.device_id". Class -1 process data stored with no device id is
				// therefore still returned.
				return dbManager.readProcessData(getFromClauseLeftJoin(3, true, false), filter,
					beginLimit, endLimit, orderByType);
			default:
		}
		// This is reached only if type is not one of the three handled kinds, and it returns an
		// empty list.
		return new DynamicDataList<>();
	}

	// Retourne la liste des mesurements réponsant au filtre
	private DynamicDataList<MeasurementData> readDecimatedMeasurementData(String filter, Integer beginLimit,
			Integer endLimit, int max, OrderByType orderByType) throws Exception {
		// Uses the same string and float select and FROM pairs as readData, with a maximum count
		// instead of row limits.
		DBManager dbManager = DBManager.getInstance();

		dbManager.open(EnvironmentConfig.dynamicDatabaseName);

		return dbManager.readMeasurementDataWithDecimation(SELECT_MESURE_STRING, SELECT_MESURE_FLOAT,

			getFromClause(4, false), getFromClause(5, false), filter, max, orderByType);
	}

	private ExportDataAnswerBuilder readExportMeasurementData(String filter, Integer beginLimit,
			Integer endLimit, OrderByType orderByType, Long tsBegin, Long tsEnd, String epcSelect) throws Exception {
		// Uses the same measurement select and FROM pairs as the other reads, plus the export's
		// timestamp range and EPC.
		DBManager dbManager = DBManager.getInstance();

		dbManager.open(EnvironmentConfig.dynamicDatabaseName);

		return dbManager.readMeasurementDataForExport(SELECT_MESURE_STRING, SELECT_MESURE_FLOAT,

			getFromClause(4, false), getFromClause(5, false),
			filter, beginLimit, endLimit, orderByType, tsBegin, tsEnd, epcSelect);
	}

	private int countData(String filter) throws Exception {
		// Each select prefix from getSelectForCountClause opens a DISTINCT subquery, and
		// DBManager.countData gets the rest of the statement parts. Measurements pass two pairs,
		// string and float, while maintenance and process pass one pair each. A filter with none
		// of the three words throws, as in readData.
		DBManager dbManager = DBManager.getInstance();

		dbManager.open(EnvironmentConfig.dynamicDatabaseName);

		if (filter.contains("mesure")) {
			return dbManager.countData(filter, new String[] {getSelectForCountClause(4), getFromClause(4, false)},
				new String[] {getSelectForCountClause(5), getFromClause(5, false)});
		} else if (filter.contains("maintenance")) {
			return dbManager.countData(filter, new String[][] {{getSelectForCountClause(2), getFromClause(2, false)}});
		} else if (filter.contains("processus")) {
			return dbManager.countData(filter, new String[][] {{getSelectForCountClause(3), getFromClause(3, false)}});
		} else {
			throw new Exception("Bad data query : whereClause = " + filter);
		}
	}

	// Supprime les données dynamiques répondants au filtre
	private void deleteDynamicData(String filter) throws Exception {
		DBManager dbManager = DBManager.getInstance();

		int id;
		// A measurement delete uses id 1, the bare Measurements table with its device join,
		// instead of the value-table joins (4 and 5) used by reads.
		if (filter.contains("mesure")) {
			id = 1;
		} else if (filter.contains("maintenance")) {
			id = 2;
		} else if (filter.contains("processus")) {
			id = 3;
		} else {
			id = 0;
		}

		String dynamicDb = EnvironmentConfig.dynamicDatabaseName;

		try {
			dbManager.open(dynamicDb);

			dbManager.beginTransaction(dynamicDb);

			// Delete clauses use LEFT joins, so records are matched even when they have no device.
			dbManager.deleteDynamicData(getFromClauseLeftJoin(id, true, false),
				filter);

			dbManager.setTransactionSuccessfull(dynamicDb);

		} finally {
			dbManager.endTransaction(dynamicDb);
		}

	}

	/**
	 * -------------------------------------------------------------------------
	 * SQL tools
	 * -------------------------------------------------------------------------
	 */
	public static String getFromClause(int id, boolean joinWithFields) {
		// This is the INNER-join variant, used by every read and count except process reads and
		// deletes.
		return getFromClauseLeftJoin(id, false, joinWithFields);
	}

	/**
	 * Builds a FROM clause whose aliases match the SELECT constants. For example, id 4 with
	 * leftjoin false gives "Measurements mesure INNER JOIN Measurement_Values_String mv ON
	 * mesure.measurement_id = mv.measurement_id  INNER JOIN Devices appareils_mesure ON
	 * appareils_mesure.device_id = mesure.device_id". leftjoin is a Boolean, so a null value
	 * throws on unboxing. joinWithFields adds Fields as alias f for ids 2, 4 and 5.
	 */
	public static String getFromClauseLeftJoin(int id, Boolean leftjoin, boolean joinWithFields) {
		String result = "";
		String join;

		if (leftjoin) {
			join = "LEFT";
		} else {
			join = "INNER";
		}

		String table;
		switch (id) {
			case 1:
				result += "Measurements mesure";
				table = "mesure";
				break;
			case 2:
				result += "Status maintenance "
						+ join + " JOIN Status_Values sv ON (maintenance.status_id = sv.status_id) ";

				if (joinWithFields) {
					result += "INNER JOIN Fields f ON sv.field_id = f.field_id";
				}

				table = "maintenance";
				break;
			case 3:
				result += "Process_Results processus";
				table = "processus";
				break;
			case 4:
				result += "Measurements mesure " + join
						+ " JOIN Measurement_Values_String mv ON mesure.measurement_id = mv.measurement_id ";
				if (joinWithFields) {
					result += "INNER JOIN Fields f ON mv.field_id = f.field_id";
				}
				table = "mesure";
				break;
			case 5:
				result += "Measurements mesure " + join
						+ " JOIN Measurement_Values_Float mv ON mesure.measurement_id = mv.measurement_id ";
				if (joinWithFields) {
					result += "INNER JOIN Fields f ON mv.field_id = f.field_id";
				}
				table = "mesure";
				break;

			default:
				table = "";
				break;
		}

		// The Devices join is always appended, and its alias appareils_ plus the table alias is
		// what the cid column in every select refers to.
		result += " " + join + " JOIN Devices appareils_" + table
				+ " ON appareils_" + table + ".device_id = " + table + ".device_id";

		return result;
	}

	public static String getSelectForCountClause(int id) {
		// Wraps the select list in "SELECT distinct ... FROM (" so each record counts once, even
		// though the value join yields one row per field. For example, a measurement with three
		// float fields gives three rows but one distinct mid. Ids 1 and any other value not listed
		// return an empty string.
		String select = "";

		switch (id) {
			case 2:
				select = "SELECT distinct sid as id FROM (" + SELECT_MAINTENANCE;
				break;
			case 3:
				select = "SELECT distinct sid as id FROM (" + SELECT_PROCESS;
				break;
			case 4:
				select = "SELECT distinct mid as id FROM (" + SELECT_MESURE_STRING;
				break;
			case 5:
				select = "SELECT distinct mid as id FROM (" + SELECT_MESURE_FLOAT;
				break;
			default:
				break;
		}

		return select;
	}

	private List<Object> getDatabaseInfo(Integer accuracy) throws Exception {
		DBManager dbManager = DBManager.getInstance();

		// Opens the dynamic database and passes the accuracy from the database_info payload to
		// DBManager unchanged.
		dbManager.open(EnvironmentConfig.dynamicDatabaseName);

		return dbManager.getDatabaseInfo(accuracy);
	}

	private List<Object> getDeviceInfo(String deviceEpc, int cutPercentage) throws Exception {
		DBManager dbManager = DBManager.getInstance();

		// Opens the dynamic database and passes the EPC and cut percentage from the request to
		// DBManager.
		dbManager.open(EnvironmentConfig.dynamicDatabaseName);

		return dbManager.getDeviceInfo(deviceEpc, cutPercentage);
	}

	private void resetDynamicData() throws Exception {
		// The reset runs in its own transaction. usedClass is cleared before the reload because
		// loadClasses skips any class number already cached, and the emptied Classes table would
		// otherwise not be filled again.
		DBManager dbManager = null;
		try {
			dbManager = DBManager.getInstance();
			dbManager.open(EnvironmentConfig.dynamicDatabaseName);
			dbManager.beginTransaction(EnvironmentConfig.dynamicDatabaseName);
			dbManager.resetDynamicData();

			dbManager.setTransactionSuccessfull(EnvironmentConfig.dynamicDatabaseName);
		} finally {
			if (dbManager != null) {
				dbManager.endTransaction(EnvironmentConfig.dynamicDatabaseName);
			}
		}
		// Classes, fields and devices were emptied too: loaded again as onStart does
		this.usedClass.clear();
		this.loadClasses();
		this.loadDevices();
	}

	private Map<String, Integer> getNbRecords() throws DatabaseConnectionException, SQLException {
		// The empty map is returned only if the call never assigns a result. The count runs in a
		// transaction that always ends in finally.
		Map<String, Integer> result = new HashMap<>();

		DBManager dbManager = null;
		try {
			dbManager = DBManager.getInstance();
			dbManager.open(EnvironmentConfig.dynamicDatabaseName);
			dbManager.beginTransaction(EnvironmentConfig.dynamicDatabaseName);
			result = dbManager.getNbRecordsPerTable();

			dbManager.setTransactionSuccessfull(EnvironmentConfig.dynamicDatabaseName);
		} finally {
			if (dbManager != null) {
				dbManager.endTransaction(EnvironmentConfig.dynamicDatabaseName);
			}
		}
		return result;
	}

	public static Integer getDeviceId(String epc) throws SQLException {
		// Unlike the instance methods, these static lookups do not call open before querying the
		// DBManager singleton.
		DBManager dbManager = DBManager.getInstance();
		return dbManager.getDeviceId(epc);
	}

	public static List<Integer> getFieldIds(String key) throws SQLException {
		DBManager dbManager = DBManager.getInstance();
		return dbManager.getFieldId(key);
	}

	/**
	 * Returns the same id as getModuleId, which is also the literal source used in data_count
	 * replies.
	 */
	public static String getModuleStaticId() {
		return "data_logger";
	}

	/**
	 * @see com.pridavex.orbitrack.library.
	 *      modulecommons.Module#getModuleId()
	 */
	@Override
	public String getModuleId() {
		return "data_logger";
	}

}
