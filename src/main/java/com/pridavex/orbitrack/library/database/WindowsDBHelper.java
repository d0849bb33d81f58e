/*
 * Stores and reads the application's data in SQLite or MySQL, whichever EnvironmentConfig.database
 * selects. It keeps one open connection per database name, static or dynamic, in a map that every
 * other method looks up. Static data are group/key/value rows that each write replaces. Dynamic
 * data are split into measurements, process results and status records: the parent rows are
 * inserted first, then value rows keyed by ids derived from the table's last id. Reads build SQL
 * from table, view and condition fragments given by the caller, then fold the joined rows back
 * into records using the inherited devices map and fieldsList cache. Exports and decimated reads
 * stage rows in a temporary table between beginTransaction and endTransaction, which commits only
 * if setTransactionSuccessfull was called in between.
 */
package com.pridavex.orbitrack.library.database;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;
import com.mysql.jdbc.exceptions.jdbc4.MySQLSyntaxErrorException;
import com.pridavex.orbitrack.api.orbiedge.business.ClassOrbitrack;
import com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack.ClassField;
import com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack.ClassSensor;
import com.pridavex.orbitrack.library.configuration.EnvironmentConfig;
import com.pridavex.orbitrack.library.database.entities.DDValue;
import com.pridavex.orbitrack.library.database.entities.DynamicData;
import com.pridavex.orbitrack.library.database.entities.DynamicDataList;
import com.pridavex.orbitrack.library.database.entities.MaintenanceData;
import com.pridavex.orbitrack.library.database.entities.MeasurementData;
import com.pridavex.orbitrack.library.database.entities.ProcessData;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.database.entities.StaticDataList;
import com.pridavex.orbitrack.library.database.query.DBQueryFactory;
import com.pridavex.orbitrack.library.database.query.MySqlQueryFactory;
import com.pridavex.orbitrack.library.database.query.SqliteQueryFactory;
import com.pridavex.orbitrack.library.dataloggermodule.DataLogger;
import com.pridavex.orbitrack.library.dataloggermodule.ReadExportDataAnswer;
import com.pridavex.orbitrack.library.exceptions.DatabaseConnectionException;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;
import com.pridavex.orbitrack.library.utils.datafilterreader.FilterResult;

import java.io.File;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * DBManager for MySQL or SQLite database
 * 
 */

public class WindowsDBHelper extends DBManager {

	/**
	 * Prefix joined with an export id to name that export's temporary table, so exports with
	 * distinct ids use distinct tables.
	 */
	private static final String EXPORT_UNION = "exportUnion";
    // ScheduledExecutorService for MySQL database (keep connection to access
	// database alive)
	private static ScheduledExecutorService ses;

	// @formatter:off
	private static final String dynamicDataTables[] = { "Measurement_Values_String", "Measurement_Values_Float",
			"Measurements", "Process_results_values", "Process_results_map", "Process_results", "Status_values",
			"Status", "Devices", "Fields", "Classes" };

	/**
	 * Selects only a constant, so it checks the link without touching any table; used by
	 * pingDataBase and as the pool's connection test statement.
	 */
	private static final String PING_QUERY = "/* ping */ SELECT 1";
	// @formatter:on

	private static final int VARCHAR_LENGTH = 255;
	/**
	 * The trailing space is needed because table names are appended directly after this prefix.
	 */
	private static final String DELETE_FROM = "delete from ";
	
	static {
		// The scheduler exists only for MySQL; schedulePingDBTask checks the same setting, so ses
		// is never used while null.
		if (EnvironmentConfig.database == EnvironmentConfig.Database.MYSQL) {
			ses = Executors.newSingleThreadScheduledExecutor();
		}
	}

	/**
	 * deleteDynamicData flushes its pending delete batches every this many ids, which bounds how
	 * many statements wait in memory.
	 */
	private static final int BATCH_SIZE = 1000;

	/**
	 * Replaced with a dialect-specific factory on each open call; the export, cancel and
	 * decimation methods use it, so open must have run before them.
	 */
	private DBQueryFactory queryFactory;

	/**
	 * One connection per database name; methods fetch it by the configured static or dynamic name,
	 * so using a name that was never opened ends in a NullPointerException.
	 */
	private Map<String, Connection> conn = new HashMap<String, Connection>();
	/**
	 * Per database name: set false by beginTransaction, true by setTransactionSuccessfull, and
	 * read by endTransaction to choose between commit and rollback.
	 */
	private Map<String, Boolean> transactionIsSuccessfull = new HashMap<String, Boolean>();
    /**
     * Paging state of each unfinished export; an entry exists only between pages, and a missing
     * entry makes the next call rebuild the temporary table.
     */
    private Map<String, ExportProgress> exportProgress = new HashMap<String, ExportProgress>();

	/**
	 * Futures of the scheduled ping tasks, kept so close can cancel the task for the database it
	 * closes.
	 */
	private Map<String, ScheduledFuture<?>> pingTask = new HashMap<String, ScheduledFuture<?>>();

	/**
	 * MySQL pools, one per database name, created lazily by open and shut down by close; each
	 * holds a single connection (see setUpPool).
	 */
	private BoneCP poolStatic = null;
	private BoneCP poolDynamic = null;

	/* table creation and population */

	@Override
	public void open(String dbName) throws DatabaseConnectionException {
		// Does nothing when a connection is already registered under dbName, so calling it again
		// keeps the existing connection.
		if (conn.get(dbName) == null) {
			try {
				switch (EnvironmentConfig.database) {
				// SQLite
				case SQLITE:
					Class.forName("org.sqlite.JDBC");
					// The SQLite database is the file dbName + ".db", resolved against the working
					// directory.
					Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbName + ".db");
					conn.put(dbName, c);

					// Activer les constraints de clef etrangere
					PreparedStatement ps = c.prepareStatement("PRAGMA foreign_keys=ON;");
					// SQLite enforces foreign keys only on connections that have switched them on,
					// so this runs on every new connection.
					try {
						ps.execute();
					} finally {
						ps.close();
					}

					// Both database names share one factory instance field; whichever open ran
					// last decides it, though within one process both get the same dialect.
					this.queryFactory = new SqliteQueryFactory();
					break;
				// MySQL
				case MYSQL:
					// MySQL accepts only the two configured names; each takes its connection from
					// its own pool, which is built on first use.
					if (dbName.equals(EnvironmentConfig.dynamicDatabaseName)) {
						if (poolDynamic == null) {
							poolDynamic = setUpPool(dbName);
						}
						// Connections from setUpPool start with autocommit off.
						conn.put(dbName, poolDynamic.getConnection());
					} else if (dbName.equals(EnvironmentConfig.staticDatabaseName)) {
						if (poolStatic == null) {
							poolStatic = setUpPool(dbName);
						}
						conn.put(dbName, poolStatic.getConnection());
					} else {
						throw new Exception("dbName should either be " + "dynamicDatabase name or staticDatabase name"
								+ " : dbname = " + dbName);
					}
					this.queryFactory = new MySqlQueryFactory();
					break;
				default:
					throw new Exception(
							"EnvironmentConfig.database is not properly set up : " + EnvironmentConfig.database);
				}
			} catch (Exception e) {
				// Every failure, including driver loading, an unknown name or an unset database
				// type, reaches the caller as DatabaseConnectionException.
				throw new DatabaseConnectionException(e);
			}
		}
	}

	/**
	 * Closes the connection, shuts down the matching MySQL pool, cancels the ping task and forgets
	 * the name. If closing the connection throws, the later steps are skipped and the map entry
	 * stays; the error is only logged.
	 */
	@Override
	public void close(String dbName) {

		Connection c = conn.get(dbName);

		if (c != null) {
			try {
				c.close();

				if (dbName.equals(EnvironmentConfig.staticDatabaseName)) {
					if (poolStatic != null) {
						poolStatic.shutdown();
						poolStatic = null;
					}
				} else if (dbName.equals(EnvironmentConfig.dynamicDatabaseName)) {
					if (poolDynamic != null) {
						poolDynamic.shutdown();
						poolDynamic = null;
					}
				}

				ScheduledFuture<?> task = pingTask.remove(dbName);
				if (task != null) {
					// Passing true interrupts a ping that is running at that moment.
					task.cancel(true);
				}

				conn.remove(dbName);
			} catch (SQLException e) {
				getLogger().error("", e);
			}
		}
	}

	/**
	 * Runs PING_QUERY on the named connection; a name that is not open is silently skipped, while
	 * query errors reach the caller.
	 */
	@Override
	public void pingDataBase(String dbName) throws Exception {
		Connection c = conn.get(dbName);
		if (c != null) {
			Statement st = null;
			try {
				st = c.createStatement();
				st.executeQuery(PING_QUERY);
			} finally {
				if (st != null) {
					st.close();
				}
			}
		}
	}

	/**
	 * Only MySQL gets ping tasks. The first run comes four hours after scheduling and then every
	 * four hours; names other than the two configured ones schedule nothing.
	 */
	@Override
	public void schedulePingDBTask(String dbName) {
		if (EnvironmentConfig.database == EnvironmentConfig.Database.MYSQL) {
			ScheduledFuture<?> task;
			TimeUnit timeUnit = TimeUnit.HOURS;

			if (EnvironmentConfig.staticDatabaseName.equals(dbName)) {
				// The static ping calls StaticDataModule directly, while the dynamic ping only
				// posts a message on the MessageBus.
				task = ses.scheduleAtFixedRate(new PingStaticDbTask(), 4, 4, timeUnit);
				pingTask.put(dbName, task);
			} else if (EnvironmentConfig.dynamicDatabaseName.equals(dbName)) {
				task = ses.scheduleAtFixedRate(new PingDynamicDbTask(), 4, 4, timeUnit);
				pingTask.put(dbName, task);
			}
		}
	}

	/**
	 * Executes any update or DDL statement text on the named connection, closing the statement
	 * even when it fails.
	 */
	@Override
	public void createTable(String dbName, String stmt) throws SQLException {

		Statement st = conn.get(dbName).createStatement();
		try {
			st.executeUpdate(stmt);
		} finally {
			st.close();
		}
	}

	/**
	 * MySQL only: opens its own unpooled connection to the local server, because the target
	 * database may not exist yet. A MySQLSyntaxErrorException from "use" is taken to mean the
	 * database is absent, and it is then created. The name is concatenated into SQL, so it must be
	 * a plain identifier.
	 */
	@Override
	public void createDatabase(String name) throws DatabaseConnectionException {
		if (EnvironmentConfig.database == EnvironmentConfig.Database.MYSQL) {
			try {
				Class.forName("com.mysql.jdbc.Driver");
				Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/",
						EnvironmentConfig.dbUser, EnvironmentConfig.dbPass);
				try {
					Statement st = conn.createStatement();
					boolean syntaxError = false;
					try {
						st.execute("use " + name + ";");
					} catch (MySQLSyntaxErrorException e) {
						syntaxError = true;
					} finally {
						st.close();
					}

					if (syntaxError) {
						st = conn.createStatement();
						try {
							st.execute("create database " + name + ";");
						} finally {
							st.close();
						}
					}
				} finally {
					conn.close();
				}
			} catch (Exception e) {
				throw new DatabaseConnectionException(e);
			}
		}

	}

	/**
	 * Removes a database. On SQLite a missing file counts as success; on MySQL the drop runs only
	 * after "use" succeeds, so dropping an absent database is not an error. Other database types
	 * do nothing.
	 */
	@Override
	public void dropDatabase(String name) throws Exception {
		Connection conn = null;
		boolean syntaxError;
		switch (EnvironmentConfig.database) {
		case SQLITE:
			// SQLite has no DROP DATABASE: the database is its file, which is deleted. A file that
			// stays is reported.
			File file = new File(name + ".db");
			if (file.exists() && !file.delete()) {
				throw new SQLException("Database " + name + " could not be deleted");
			}
			break;
		case MYSQL:
			try {
				Class.forName("com.mysql.jdbc.Driver");
				conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", EnvironmentConfig.dbUser,
						EnvironmentConfig.dbPass);
				syntaxError = false;
				Statement st = conn.createStatement();
				try {
					st.execute("use " + name + ";");
				} catch (MySQLSyntaxErrorException e) {
					syntaxError = true;
				} finally {
					st.close();
				}

				if (!syntaxError) {
					st = conn.createStatement();
					try {
						st.execute("drop database " + name + ";");
					} finally {
						st.close();
					}
				}
			} finally {
				if (conn != null) {
					conn.close();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/* statics values */

	@Override
	public void insertStaticData(String group, String key, String value) throws SQLException {
		// Replace semantics: any row with this group and key is deleted before the new one is
		// inserted. Each statement carries a one-entry batch, and the delete runs first. The
		// insert binds columns in table order grp, aKey, value.
		Connection connection = conn.get(EnvironmentConfig.staticDatabaseName);

		if (getLogger().isDebugEnabled()) {
			getLogger().debug("Insertion de grp : " + group + " key : " + key + " value : " + value);
		}

		PreparedStatement psDelete = connection.prepareStatement("DELETE FROM StaticData WHERE grp = ? and aKey = ?;");
		PreparedStatement psInsert = connection.prepareStatement("INSERT INTO StaticData VALUES(?,?,?);");
		try {
			psDelete.setString(1, group); // grp
			psDelete.setString(2, key); // key
			psDelete.addBatch();

			psInsert.setString(1, group); // grp
			psInsert.setString(2, key); // key
			psInsert.setString(3, value); // value
			psInsert.addBatch();

			psDelete.executeBatch();
			psInsert.executeBatch();
		} finally {
			psDelete.close();
			psInsert.close();
		}
	}
	
	/* dynamic data */

	@Override
	public void insertDynamicDatas(List<? extends DynamicData> dds) throws Exception {
        // Validates and classifies everything before writing, then inserts measurements, process
        // results and status records in that order. Each kind writes its parent rows first, then
        // its value rows keyed by the parent ids.
        if (getLogger().isDebugEnabled()) {
			getLogger().debug("Saving measure to dynamic database");
		}

		Connection connection = conn.get(EnvironmentConfig.dynamicDatabaseName);

		// Every value's field name is checked before any row is written, so one unknown field
		// aborts the whole call with nothing inserted.
		checkFields(dds, connection);

		List<MeasurementData> measuretsList = new ArrayList<MeasurementData>();
		List<ProcessData> processList = new ArrayList<ProcessData>();
		List<MaintenanceData> maintenanceList = new ArrayList<MaintenanceData>();

		// Anything that is neither a measurement nor a process result is cast to MaintenanceData,
		// so any other subtype fails with ClassCastException, still before any insert.
		for (DynamicData dd : dds) {
			if (dd instanceof MeasurementData) {
				MeasurementData data = (MeasurementData) dd;
				if (data.getDid() == null) {
					throw new Exception("Device id cannot be NULL");
				}
				measuretsList.add(data);
			} else if (dd instanceof ProcessData) {
				ProcessData data = (ProcessData) dd;
				if (data.getStaticData() != null) {
					for (StaticData sd : data.getStaticData()) {
						if (sd.getGroup() == null || sd.getKey() == null) {
							throw new Exception("Group and key associate to process data cannot be NULL");
						}
					}
				}
				if (data.getPid() == null) {
					throw new Exception("The process id of a process data cannot be NULL : " + dd);
				} else if (data.getPid() >= 0) {
					// Connection processes (negative pid) are not saved in database
					processList.add(data);
				} else {
					getLogger().debug("Process data ignored for connection process : {}", dd);
				}
			} else {
				maintenanceList.add((MaintenanceData) dd);
			}
		}

		// On MySQL each measurement goes through a stored procedure chosen by its count of float
		// and string values. Callable statements are cached per signature for this call only, so
		// measurements with the same shape share one batch.
		if (!measuretsList.isEmpty()) {
			if (EnvironmentConfig.database == EnvironmentConfig.Database.MYSQL) {
				Map<IdProcedure, CallableStatement> procedureMap = new HashMap<IdProcedure, CallableStatement>();
				
				try {
					int floatCount;
					int stringCount;

					for (MeasurementData data : measuretsList) {

						List<DDValue> dfv = new ArrayList<DDValue>();
						List<DDValue> dsv = new ArrayList<DDValue>();

						// Only Float instances take the float path; every other value type, Double
						// and Integer included, is sent as its toString text.
						for (DDValue v : data.getValues()) {
							if (v.getValue() instanceof Float) {
								dfv.add(v);
							} else {
								dsv.add(v);
							}
						}
						
						floatCount = dfv.size();
						stringCount = dsv.size();
						IdProcedure id = new IdProcedure(floatCount, stringCount);						
						CallableStatement callableStatement = procedureMap.get(id);
						
						if (callableStatement == null) {
							
							// Creates the procedure for this signature unless this process has
							// already created it or found it.
							createInsertMeasurementProcedure(floatCount, stringCount);
							
							// Example: 2 floats and 1 string give id "2f1s" and "{call
							// INSERT_MEASUREMENT2f1s(?,?,?,?,?,?,?,?,?)}", which is 3 fixed
							// parameters plus 2 per value.
							StringBuilder sb = new StringBuilder();
							sb.append("{call INSERT_MEASUREMENT").append(id.toString()).append("(?,?,?");
							for (int i = 0; i < (floatCount + stringCount) * 2; ++i) {
								sb.append(',').append('?');
							}
							sb.append(')').append('}');
							
							callableStatement = connection.prepareCall(sb.toString());
							
							procedureMap.put(id, callableStatement);
						}
						
						// The first three parameters are device, per-device index and timestamp,
						// matching the procedure's leading parameters.
						callableStatement.setInt(1, data.getIdDevice());
						callableStatement.setInt(2, data.getDid());
						callableStatement.setLong(3, data.getTstamp());
						
						// Values are bound as (field id, value) pairs from the 4th parameter on,
						// floats first and then strings, the order the procedure declares them.
						// With 2 floats and 1 string the floats use 4–5 and 6–7, and the string
						// uses 8–9.
						for (int i = 0; i < dfv.size(); ++i) {
							callableStatement.setInt(4 + 2 * i, getFieldId(data.getCls(), dfv.get(i).getFld()));
							callableStatement.setFloat(5 + 2 * i, (Float) dfv.get(i).getValue());
						}
						for (int i = 0; i < dsv.size(); ++i) {
							callableStatement.setInt(4 + 2 * (i + dfv.size()), getFieldId(data.getCls(), dsv.get(i).getFld()));
							callableStatement.setString(5 + 2 * (i + dfv.size()), dsv.get(i).getValue().toString());
						}
						
						callableStatement.addBatch();
					}
					
					// Batches run only after every measurement is bound; the finally block closes
					// every cached statement even when a batch fails.
					for (CallableStatement callableStatement : procedureMap.values()) {
						callableStatement.executeBatch();
					}

				} finally {
					for (CallableStatement callableStatement : procedureMap.values()) {
						callableStatement.close();
					}
				}
			} else {
				// SQLite has no stored-procedure path and uses delete-then-insert instead.
				oldInsertMeasurement(connection, measuretsList);
			}
		}

		if (!processList.isEmpty()) {
			// NULL lets the database assign the id; the device id column takes SQL NULL when the
			// record has none.
			PreparedStatement istmt = connection.prepareStatement("INSERT INTO Process_Results VALUES(NULL, ?, ?, ?, ?)");
			PreparedStatement istmt_values = connection.prepareStatement("INSERT INTO Process_Results_Values VALUES (?,?,?)");
			PreparedStatement istmt_map = connection.prepareStatement("INSERT INTO Process_Results_Map VALUES(?, ?, ?, ?)");

			try {
				for (ProcessData data : processList) {
					istmt.setInt(1, data.getPid());
					if (data.getIdDevice() != null) {
						istmt.setInt(2, data.getIdDevice());
					} else {
						istmt.setNull(2, java.sql.Types.INTEGER);
					}
					istmt.setLong(3, data.getTstamp());
					istmt.setInt(4, data.getEvt());
					istmt.addBatch();
				}
				istmt.executeBatch();
			} finally {
				istmt.close();
			}

			try {
				// Recovers the new ids: the last id minus the number of inserted rows gives the id
				// just before the first new row, and each record then adds one. Example: 3 rows
				// with last id 42 give 40, 41 and 42. This relies on the batch getting consecutive
				// ids in list order, with no other insert in between.
				int idx = selectLastId("process_results");
				idx -= processList.size();

				for (ProcessData data : processList) {
					idx++;
					// Only event 6 stores values and map entries; other events keep just the
					// parent row, although idx still advances for them.
					if (data.getEvt() == 6) {
						// With a null float statement every value goes to the string table, cut to
						// VARCHAR_LENGTH characters.
						saveValues(data, istmt_values, null, idx);

						if (data.getStaticData() != null) {
							for (StaticData staticData : data.getStaticData()) {
								istmt_map.setInt(1, idx);
								istmt_map.setString(2, staticData.getGroup());
								istmt_map.setString(3, staticData.getKey());
								// A null static value is stored as an empty string.
								istmt_map.setString(4, staticData.getValue() == null ? "" : staticData.getValue());
								istmt_map.addBatch();
							}
						}
					}
				}
				istmt_values.executeBatch();
				istmt_map.executeBatch();
			} finally {
				istmt_values.close();
				istmt_map.close();
			}
		}

		if (!maintenanceList.isEmpty()) {
			// Status rows follow the same two phases: parent rows in one batch, then values keyed
			// by recovered ids.
			PreparedStatement istmt = connection.prepareStatement("INSERT INTO Status VALUES(NULL, ?, ?);");
			PreparedStatement istmt_values = connection.prepareStatement("INSERT INTO Status_Values VALUES (?,?,?);");

			try {
				for (MaintenanceData data : maintenanceList) {
					istmt.setInt(1, data.getIdDevice());
					istmt.setLong(2, data.getTstamp());
					istmt.addBatch();
				}
				istmt.executeBatch();
			} finally {
				istmt.close();
			}

			try {
				// Same id recovery as for process results, based on the status table's last id.
				int idx = selectLastId("status");
				idx -= maintenanceList.size();

				for (MaintenanceData data : maintenanceList) {
					idx++;
					saveValues(data, istmt_values, null, idx);
				}
				istmt_values.executeBatch();

			} finally {
				istmt_values.close();
			}
		}
	}

	/**
	 * Emulates an upsert on SQLite. Measurements already stored with the same device, index and
	 * timestamp have their value rows and parent rows deleted, then all given measurements are
	 * inserted again with fresh ids.
	 */
	private void oldInsertMeasurement(Connection connection, List<MeasurementData> measuretsList) throws SQLException, Exception {
		PreparedStatement istmt = connection
				.prepareStatement("INSERT INTO Measurements VALUES(NULL, ?, ?, ?)");
		PreparedStatement istmt_values_string = connection
				.prepareStatement("INSERT INTO Measurement_Values_String VALUES (?,?,?)");
		PreparedStatement istmt_values_float = connection
				.prepareStatement("INSERT INTO Measurement_Values_Float VALUES (?,?,?)");

		PreparedStatement smt = connection
				.prepareStatement("DELETE FROM Measurements where measurement_id = ?");
		PreparedStatement smt_string = connection
				.prepareStatement("DELETE FROM Measurement_Values_String where measurement_id = ?");
		PreparedStatement smt_float = connection
				.prepareStatement("DELETE FROM Measurement_Values_Float where measurement_id = ?");

		int count = selectOldMeasurementsBatched(connection, measuretsList, smt,
				smt_string, smt_float);

		getLogger().trace("count deletions : " + count);

		try {
			// Both value tables are cleared before Measurements, the reverse of insertion order.
			smt_string.executeBatch();
			smt_float.executeBatch();
			smt.executeBatch();
		} finally {
			smt.close();
			smt_string.close();
			smt_float.close();
		}

		try {
			for (MeasurementData data : measuretsList) {
				istmt.setInt(1, data.getIdDevice());
				istmt.setInt(2, data.getDid());
				istmt.setLong(3, data.getTstamp());
				istmt.addBatch();
			}
			istmt.executeBatch();
		} finally {
			istmt.close();
		}

		try {
			// Last id minus the list size, then plus one per record, gives each new measurement's
			// id, as in insertDynamicDatas.
			int idx = selectLastId("measurements");
			idx -= measuretsList.size();

			for (MeasurementData data : measuretsList) {
				idx++;
				// Passing both statements routes Float values to the float table and everything
				// else to the string table.
				saveValues(data, istmt_values_string, istmt_values_float, idx);
			}

			istmt_values_string.executeBatch();

			try {
				istmt_values_float.executeBatch();
			} catch (BatchUpdateException e) {
				getLogger().error("", e);
				throw e;
			}
		} finally {
			istmt_values_string.close();
			istmt_values_float.close();
		}
	}

	/**
	 * Looks up existing measurements one query per record and adds each matching id to all three
	 * delete batches; returns how many ids matched.
	 */
	private int selectOldMeasurementsWithoutBatch(Connection connection,
			List<MeasurementData> measuretsList, PreparedStatement smt,
			PreparedStatement smt_string, PreparedStatement smt_float) throws SQLException {

		int count = 0;
		PreparedStatement sps = connection
				.prepareStatement("select measurement_id from Measurements where device_id = ? and idx = ? and timestamp = ?");

		try {
			for (MeasurementData data : measuretsList) {
				sps.setInt(1, data.getIdDevice());
				sps.setInt(2, data.getDid());
				sps.setLong(3, data.getTstamp());

				ResultSet res = null;

				try {
					res = sps.executeQuery();
					while (res.next()) {
						count++;
						smt_string.setInt(1, res.getInt(1));
						smt_string.addBatch();

						smt_float.setInt(1, res.getInt(1));
						smt_float.addBatch();

						smt.setInt(1, res.getInt(1));
						smt.addBatch();
					}
				} finally {
					res.close();
				}
			}
		} finally {
			sps.close();
		}

		return count;
	}

	/**
	 * Same lookup as the one-query-per-record version, but packs triples into OR queries of 101,
	 * 33, 4 or 1, taking the largest size that does not exceed what remains. Example: 140 records
	 * run 101, 33, 4, 1 and 1, five queries in all.
	 */
	private int selectOldMeasurementsBatched(Connection connection, List<MeasurementData> measuretsList,
			PreparedStatement smt, PreparedStatement smt_string, PreparedStatement smt_float) throws SQLException {

		int count = 0;
		PreparedStatement sps = null;
		ResultSet res;
		int nbRemaining = measuretsList.size();
		int batchSize;
		String batchQuery;


		try {
			while (nbRemaining > 0) {
				if (nbRemaining >= LARGE_BATCH) {
					// Query texts are built on first use and cached in static fields shared by
					// every instance.
					if (LARGE_BATCH_QUERY == null) {
						LARGE_BATCH_QUERY = makeBatchQuery(LARGE_BATCH);
					}
					batchQuery = LARGE_BATCH_QUERY;
					batchSize = LARGE_BATCH;
				} else if (nbRemaining >= MEDIUM_BATCH) {
					if (MEDIUM_BATCH_QUERY == null) {
						MEDIUM_BATCH_QUERY = makeBatchQuery(MEDIUM_BATCH);
					}
					batchQuery = MEDIUM_BATCH_QUERY;
					batchSize = MEDIUM_BATCH;
				} else if (nbRemaining >= SMALL_BATCH) {
					if (SMALL_BATCH_QUERY == null) {
						SMALL_BATCH_QUERY = makeBatchQuery(SMALL_BATCH);
					}
					batchQuery = SMALL_BATCH_QUERY;
					batchSize = SMALL_BATCH;
				} else {
					if (SINGLE_BATCH_QUERY == null) {
						SINGLE_BATCH_QUERY = makeBatchQuery(SINGLE_BATCH);
					}
					batchQuery = SINGLE_BATCH_QUERY;
					batchSize = SINGLE_BATCH;
				}
				nbRemaining -= batchSize;

				// The statement is re-prepared on each pass because the query text changes with
				// the batch size.
				if (sps != null) {
					sps.close();
				}
				sps = connection.prepareStatement(batchQuery);
				// Start of the current slice. Example with 140 records: after picking 101 there
				// are 39 left, so index = 140 − 39 − 101 = 0; next pass 140 − 6 − 33 = 101.
				int index = measuretsList.size() - nbRemaining - batchSize;

				for (int i = 0; i < batchSize; ++i) {
					MeasurementData data = measuretsList.get(index + i);
					// Each record fills three consecutive placeholders, in the same order as the
					// groups makeBatchQuery writes.
					sps.setInt(1 + 3 * i, data.getIdDevice());
					sps.setInt(2 + 3 * i, data.getDid());
					sps.setLong(3 + 3 * i, data.getTstamp());
				}

				res = null;
				try {
					res = sps.executeQuery();
					while (res.next()) {
						// count totals the matched rows, which can exceed the number of records if
						// several rows match one triple.
						count++;
						smt_string.setInt(1, res.getInt(1));
						smt_string.addBatch();

						smt_float.setInt(1, res.getInt(1));
						smt_float.addBatch();

						smt.setInt(1, res.getInt(1));
						smt.addBatch();
					}
				} finally {
					if (res != null) {
						res.close();
					}
				}
			}
		} finally {
			if (sps != null) {
				sps.close();
			}
		}

		return count;
	}

	/**
	 * Group sizes for the batched lookup; since the smallest is 1, any count of records can be
	 * covered.
	 */
	public static final int SINGLE_BATCH = 1;
	public static String SINGLE_BATCH_QUERY;
	public static final int SMALL_BATCH = 4;
	public static String SMALL_BATCH_QUERY;
	public static final int MEDIUM_BATCH = 33;
	public static String MEDIUM_BATCH_QUERY;
	public static final int LARGE_BATCH = 101;
	public static String LARGE_BATCH_QUERY;

	/**
	 * Builds one parenthesised (device_id, idx, timestamp) test per record joined by "or"; the
	 * first pass skips the separator. Example for 2: "...where (device_id = ? and idx = ? and
	 * timestamp = ?)or(device_id = ? and idx = ? and timestamp = ?)".
	 */
	private String makeBatchQuery(int batchSize) {
		StringBuilder sb = new StringBuilder();
		boolean uno = true;
		sb.append("select measurement_id from Measurements where ");
		for (int i = 0; i < batchSize; ++i) {
			if (uno) {
				uno = false;
			} else {
				sb.append("or");
			}
			sb.append("(device_id = ? and idx = ? and timestamp = ?)");
		}
		return sb.toString();
	}
	
	/**
	 * Each value's field name must exist either in its class's field map or in class 0's map. A
	 * class with no map at all raises RuntimeException, even if class 0 knows the field. Records
	 * with null values are skipped.
	 */
	private void checkFields(List<? extends DynamicData> ddl, Connection connection) throws SQLException, Exception {
		for (DynamicData data : ddl) {
			if (data.getValues() != null) {
				for (DDValue value : data.getValues()) {
					BiMap<String, Integer> fields = fieldsList.get(data.getCls());
					if (fields == null) {
						throw new RuntimeException("can find fields for class: " + data.getCls());
					}
					if (fields.get(value.getFld()) == null && fieldsList.get(0).get(value.getFld()) == null) {
						throw new Exception(
								"Le champ demandé n'existe pas : class_id = " + data.getCls() + " ; name = " + value.getFld());
					}
				}
			}
		}
	}

	// Field id of the class, or of the generic class 0 when the class does not define it
	private Integer getFieldId(Integer cls, String fld) {
		// Returns null when neither map has the name; insertDynamicDatas runs checkFields first,
		// which rules that out for the values it binds.
		Integer field = fieldsList.get(cls).get(fld);
		if (field == null) {
			field = fieldsList.get(0).get(fld);
		}
		return field;
	}

	/**
	 * Stores the table's last id as text in static data, under group "component_data_logger" and
	 * the given key.
	 */
	@Override
	public void updateLastIndexInStaticData(String key, String tableName) throws Exception {
		int idx = selectLastId(tableName);
		StaticDataModule.insertSingleInStaticDataDB("component_data_logger", key, String.valueOf(idx));
	}
	
	/**
	 * Returns the most recent id of a dynamic table. MySQL reads auto_increment − 1 from
	 * information_schema, which is the last id handed out even if that row was deleted;
	 * auto_increment 43 gives 42. SQLite takes max of the id column and maps only measurements,
	 * status and process_results; an empty table yields SQL NULL, which getInt reads as 0.
	 */
	private int selectLastId(String table) throws Exception {
		ResultSet res = null;
		String field = null;

		Statement st = conn.get(EnvironmentConfig.dynamicDatabaseName).createStatement();
		try {
			switch (EnvironmentConfig.database) {
			case MYSQL:
				res = st.executeQuery("select (auto_increment-1) as id from information_schema.TABLES "
						+ "where TABLE_NAME = '" + table + "' and TABLE_SCHEMA='"
						+ EnvironmentConfig.dynamicDatabaseName + "';");
				break;
			case SQLITE:
				if ("measurements".equals(table)) {
					field = "measurement_id";
				} else if ("status".equals(table)) {
					field = "status_id";
				} else if ("process_results".equals(table)) {
					field = "process_result_id";
				}
				if (field != null) {
					res = st.executeQuery("select max(" + field + ") as id from " + table + ";");
				}
				break;
			default:
				throw new Exception("Unknown EnvironmentConfig database");
			}
			res.next();
			return res.getInt("id");
		} finally {
			if (res != null) {
				res.close();
			}
			st.close();
		}
	}

	/**
	 * Binds each value with the parent id in parameter 1 and the field id in parameter 2, looked
	 * up in the record's class and then in class 0. Floats take the float statement when one is
	 * given; all else is stored as text. Text over VARCHAR_LENGTH is cut, so a 300-character value
	 * keeps its first 255 characters.
	 */
	private void saveValues(DynamicData data, PreparedStatement istmt_values_string, PreparedStatement istmt_values_float,
			int idx) throws Exception {
		for (DDValue value : data.getValues()) {
			Integer field = fieldsList.get(data.getCls()).get(value.getFld());
			if (field == null) {
				field = fieldsList.get(0).get(value.getFld());
			}
			PreparedStatement statement;
			if (istmt_values_float != null && value.getValue() instanceof Float) {
				statement = istmt_values_float;
				statement.setFloat(3, (Float) value.getValue());
			} else {
				statement = istmt_values_string;
				String v = value.getValue().toString();
				if (v.length() > VARCHAR_LENGTH) {
					v = v.substring(0, VARCHAR_LENGTH);
				}
				statement.setString(3, v); // string_value
			}

			statement.setInt(1, idx); // index
			statement.setInt(2, field); // fieldid
			statement.addBatch();
		}
	}

	/* Classes */

	@Override
	public boolean classExists(Integer idClass, Integer version) throws SQLException {
		// True when a Classes row has both this id and this version; the row's contents are not
		// read.
		PreparedStatement stmt = conn.get(EnvironmentConfig.dynamicDatabaseName)
				.prepareStatement("SELECT * FROM Classes where class_id = ? and version = ?;");
		ResultSet rs = null;

		try {
			stmt.setInt(1, idClass);
			stmt.setInt(2, version);
			rs = stmt.executeQuery();
			return rs.next();
		} finally {
			if (rs != null) {
				rs.close();
			}
			stmt.close();
		}
	}

	/**
	 * Replaces a class definition by deleting its Classes and Fields rows, then inserting the
	 * class row and one Fields row per field and per sensor. Fields and sensors land in the same
	 * table. The fieldsList cache is not touched here; loadFieldsInCache is what reads the new
	 * rows.
	 */
	@Override
	public void insertClass(ClassOrbitrack co) throws SQLException {
		getLogger().debug("saving class " + co.getId() + " to dynamic database");

		Connection conn = this.conn.get(EnvironmentConfig.dynamicDatabaseName);
		Statement st = conn.createStatement();
		try {
			st.addBatch("DELETE FROM Classes WHERE class_id = " + co.getId());
			st.addBatch("DELETE FROM Fields WHERE class_id = " + co.getId());
			st.executeBatch();
		} finally {
			st.close();
		}

		PreparedStatement ps = conn.prepareStatement("INSERT INTO Classes VALUES (?,?,?);");
		try {
			ps.setInt(1, co.getId());
			ps.setString(2, co.getLabel());
			ps.setInt(3, co.getVersion());
			ps.executeUpdate();
		} finally {
			ps.close();
		}

		// Columns are the generated field id, class id, data type and field name.
		ps = conn.prepareStatement("INSERT INTO Fields VALUES(NULL, ? , ?, ?);");
		try {
			for (ClassField cf : co.getField()) {
				ps.setInt(1, co.getId());
				ps.setString(2, cf.getDat().getTyp());
				ps.setString(3, cf.getId());
				ps.addBatch();
			}
			for (ClassSensor cs : co.getSensor()) {
				ps.setInt(1, co.getId());
				ps.setString(2, cs.getDat().getTyp());
				ps.setString(3, cs.getId());
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			ps.close();
		}
	}
	
    /* Queries */
	@Override
	public StaticDataList getStaticData(String group, String key, boolean noValue) throws SQLException {

		// Builds the query to fit the arguments: the value column is left out when noValue is set,
		// and the key filter only appears for a non-null key. Example: group "g", key null,
		// noValue true gives "SELECT grp as grp, aKey as aKey FROM StaticData WHERE grp = ?;".
		Connection connection = conn.get(EnvironmentConfig.staticDatabaseName);

		StaticDataList list = new StaticDataList();

		if (getLogger().isDebugEnabled()) {
			getLogger().debug("RECHERCHE de grp : " + group + " key : " + key);
		}

		StringBuilder sb = new StringBuilder("SELECT grp as grp, aKey as aKey");
		if (!noValue) {
			sb.append(", value as value");
		}
		sb.append(" FROM StaticData WHERE grp = ?");
		if (key != null) {
			sb.append(" AND aKey = ?");
		}
		sb.append(';');
		PreparedStatement ps = connection.prepareStatement(sb.toString());

		ResultSet res = null;
		try {
			ps.setString(1, group); // group
			if (key != null) {
				ps.setString(2, key); // key
			}

			res = ps.executeQuery();

			while (res.next()) {
				// With noValue the column was not selected, so the value must be null rather than
				// read.
				StaticData sd = new StaticData(res.getString("grp"), res.getString("aKey"), noValue ? null
						: res.getString("value"));
				list.add(sd);

				if (getLogger().isTraceEnabled()) {
					getLogger().trace(
							"Getting de grp : " + sd.getGroup() + " key : " + sd.getKey() + " value : "
									+ sd.getValue());
				}
			}
		} finally {
			if (res != null) {
				res.close();
			}
			ps.close();
		}

		return list;
	}

	/**
	 * Reads measurements from the UNION ALL of two sources that share one condition. table1 and
	 * table2 are placed before " from ", so each must be a complete select clause, and the result
	 * must expose the columns fillMeasurementList reads.
	 */
	@Override
	public DynamicDataList<MeasurementData> readMeasurementData(String table1,
			String table2, String view1, String view2, String condition, Integer offset,
			Integer limit, FilterResult.OrderByType order) throws SQLException {
		DynamicDataList<MeasurementData> dyd = new DynamicDataList<MeasurementData>();

		// SELECT * FROM
		StringBuilder sb = new StringBuilder("SELECT * FROM (");

		sb.append(table1).append(" from ").append(view1).append(" where ").append(condition);

		sb.append(" UNION ALL ");

		sb.append(table2).append(" from ").append(view2).append(" where ").append(condition);

		// Ordering by time and then idx in the same direction keeps the value rows of one
		// measurement adjacent, which fillMeasurementList relies on.
		sb.append(") as result ORDER BY time ");
		sb.append(order.toString());
		sb.append(",idx ").append(order.toString());

		// Here limit is an end position in value rows, not a count. Example: offset 20 and limit
		// 50 give "LIMIT 20, 30"; with no offset, "LIMIT 50".
		if (limit != null) {
			sb.append(" LIMIT ");
			if (offset != null) {
				sb.append(offset).append(", ");
			}
			sb.append(limit - (offset != null ? offset : 0));
		}

		String sql = sb.toString();
		Connection conn = this.conn.get(EnvironmentConfig.dynamicDatabaseName);
		PreparedStatement ps = conn.prepareStatement(sql);

		getLogger().debug("Read Measurements query : {}", sb.toString());

		ResultSet res = null;
		try {
			long time = System.nanoTime();

			res = ps.executeQuery();

			getLogger().debug("old version get measurement: {}", (System.nanoTime() - time) / 1000000000d);

			// The count is of value rows, not measurements; manageAppliedLimitInformation compares
			// it with the page size.
			int nb = fillMeasurementList(res, dyd);

			manageAppliedLimitInformation(offset, limit, dyd, nb);
		} finally {
			if (res != null) {
				res.close();
			}
			ps.close();
		}

		// Total is the number of records kept after trimming, not the full match count.
		dyd.setTotal(dyd.size());

		return dyd;
	}

	/**
	 * Folds consecutive rows sharing a mid into one record and returns the number of rows
	 * consumed. The do-while reads a row and then advances; it closes the record when the next row
	 * has another mid or none is left, and isAfterLast ends the outer loop. Example: rows with mid
	 * 7, 7, 9 give two records with 2 and 1 values, returning 3.
	 */
	private int fillMeasurementList(ResultSet res, DynamicDataList<MeasurementData> dyd) throws SQLException {

		int dataCount = 0;

		if (res.next()) {
			while (!res.isAfterLast()) {
				// Dynamic Data
				MeasurementData data = new MeasurementData();
				// The epc comes from the devices map, so a device id missing from it gives a null
				// epc.
				data.setEpc(devices.get(res.getInt("device_id")));
				int cls = res.getInt("cid");
				data.setCls(cls);
				data.setId(res.getInt("mid"));
				data.setDid(res.getInt("idx"));
				data.setTstamp(res.getLong("time"));

				// Values
				int idx = res.getInt("mid");
				List<DDValue> values = new ArrayList<DDValue>();

				do {
					String field_name = getFieldName(cls, res.getInt("field_id"));

					// A non-null string_value wins; otherwise the float column is read, so each
					// value is a String or a Float.
					Object v = res.getString("string_value");
					if (v == null) {
						v = res.getFloat("float_value");
					}

					values.add(new DDValue(field_name, v));
					dataCount++;

					if (!res.next() || res.getInt("mid") != idx) {
						data.setValues(values);
						break;
					}
				} while (true);

				dyd.add(data);
			}
		}

		return dataCount;
	}
	
	/**
	 * Returns true when no export with this id is in progress. Otherwise it drops that export's
	 * temporary table and returns false only if the drop fails. The progress entry is removed
	 * first, so it is gone even after a failed drop.
	 */
	@Override
	public boolean cancelExport(String exportId) {
		
		ExportProgress progress = exportProgress.remove(exportId);
		
		if (progress == null) {
			return true;
		} else {
	        String dbName = EnvironmentConfig.dynamicDatabaseName;
	        Connection c = conn.get(dbName);
	        String exportUnionVarCharExportId =  EXPORT_UNION + exportId;
	        
	        Statement statement = null;
	        
	        try {
				statement = c.createStatement();
				statement.executeUpdate(queryFactory.dropTmpTable(exportUnionVarCharExportId));
	        	getLogger().debug("dropped temporary table {}", exportUnionVarCharExportId );
			  } catch (SQLException e){
			      getLogger().error("", e);
			      return false;
			  } finally {
			    getLogger().debug("export catch size: " +  exportProgress );
			    
			    if (statement != null) {
			      try {
			        statement.close();
			      } catch (SQLException e) {
			        getLogger().error("", e);
			      }
			    }
	        }
	        
			return true;
		}
	}

	/**
	 * Pages through one export inside a transaction. The first call for an id builds the temporary
	 * table from both sources, counts its rows and creates the progress record. Every call reads
	 * one page, stores the next offset and adds to the running count. A page that was not cut by
	 * the limit ends the export and drops the table.
	 */
	@Override
	public ReadExportDataAnswer.ExportDataAnswerBuilder readMeasurementDataForExport(String table1, String table2, String view1, String view2, String condition, Integer offset,
	                                        Integer limit, FilterResult.OrderByType order, Long timeStart, Long timeEnd, String exportId) throws SQLException {
	  String dbName = EnvironmentConfig.dynamicDatabaseName;
	  Connection c = conn.get(dbName);
	  String exportUnionVarCharExportId =  EXPORT_UNION + exportId;

	  ResultSet res = null;
	  Statement statement = null;
	  
	  try {
	      beginTransaction(dbName);
	    
  	    statement = c.createStatement();	
  	  
  		ExportProgress currentExportProgress = exportProgress.get(exportId);
  		
  		if (currentExportProgress == null) {
  		  // Creates the table, indexes it and fills it from both sources as one batch, so the
  		  // count query sees both halves.
  		  statement.addBatch(queryFactory.createTmpTable(exportUnionVarCharExportId));
  		  statement.addBatch(queryFactory.createTmpTableIndex(exportUnionVarCharExportId));
  		  statement.addBatch(queryFactory.fillTmpTable(exportUnionVarCharExportId, table1, view1, condition));
  		  statement.addBatch(queryFactory.fillTmpTable(exportUnionVarCharExportId, table2, view2, condition));
  		  long time = System.nanoTime();
  		  statement.executeBatch();
  		  getLogger().debug("create temporary table: {}", (System.nanoTime() - time) / 1000000000d);
  		  
  		  time = System.nanoTime();
  		  res = statement.executeQuery(queryFactory.countMeasurements(exportUnionVarCharExportId));
  		  getLogger().debug("count total number: {}", (System.nanoTime() - time) / 1000000000d);
  		  
          int total = 0;
          
          // The last row read sets the total; an empty result leaves it 0.
          while(res.next()) {
            total = res.getInt(1);
            getLogger().debug("total number is: {}", total);
          }
          res.close();
          

  		  currentExportProgress = new ExportProgress(total);
  		}
  		
  		int offsetLimit = currentExportProgress.getOffset();
		
  		
  		long time = System.nanoTime();
  		
  		// Without time bounds the page starts at the stored offset; if either bound is given, the
  		// timestamp range selects it instead.
  		if (timeStart == null && timeEnd == null) { 
  		  res = statement.executeQuery(queryFactory.getExportDataByOffset(exportUnionVarCharExportId, order, offsetLimit, limit));
  		} else { 
  		  res = statement.executeQuery(queryFactory.getExportDataByTimestamp(exportUnionVarCharExportId, order, timeStart, timeEnd, limit));  			
  		}
  		
  		getLogger().debug("export data: {}", (System.nanoTime() - time) / 1000000000d);
  		
        DynamicDataList<MeasurementData> dyd = new DynamicDataList<MeasurementData>();  
        
        int nb = fillMeasurementList(res, dyd);
      
        // reverseValue is the number of value rows in the trimmed last record. Subtracting them
        // makes the next page start at that record's first row. Example: stored offset 0, 500 rows
        // read, 4 rows trimmed → next offset 496.
        int reverseValue = manageAppliedLimitInformation(offset, limit, dyd, nb);
        int newOffset = offsetLimit + nb - reverseValue;
        
        currentExportProgress.setOffset(newOffset);
        currentExportProgress.addCount(dyd.size());
        
        // No applied limitation means the page ran short of the limit, so no rows remain.
        if (dyd.getAppliedLimitation() == null) {
          exportProgress.remove(exportId);
          
          getLogger().debug("export finished, drop temporary table {}", exportUnionVarCharExportId);
          statement.executeUpdate(queryFactory.dropTmpTable(exportUnionVarCharExportId));
        } else {
          exportProgress.put(exportId, currentExportProgress);
        }

        // Reached only when every step succeeded; endTransaction in the finally block commits in
        // that case and rolls back otherwise.
        setTransactionSuccessfull(dbName);
          
        return new ReadExportDataAnswer.ExportDataAnswerBuilder(dyd, currentExportProgress.getTotal(), currentExportProgress.getCount());
  	  
        
	  } finally {
      endTransaction(dbName);

      if (res != null) {
  		  res.close();
  		}
  		if (statement != null) {
  		  statement.close();
  		}
	  }
	}

	/**
	 * Maps a field id back to its name: the class's map first, then class 0, then every class in
	 * turn. RuntimeException if no map has the id.
	 */
	private String getFieldName(int cls, int fid) {
		String field_name = fieldsList.get(cls).inverse().get(fid);
		if (field_name == null) {
			field_name = fieldsList.get(0).inverse().get(fid);
			if (field_name == null) {
				for (BiMap<String, Integer> bm: fieldsList.values()) {
					field_name = bm.inverse().get(fid);
					if (field_name != null) {
						break;
					}
				}
				if (field_name == null) {
					throw new RuntimeException("field not found : " + fid);
				}
			}
		}
		return field_name;
	}

	// index set to 0 even with no result...
	@Override
	public DynamicDataList<ProcessData> readProcessData(String table,
			String condition, Integer offset, Integer limit, FilterResult.OrderByType order) throws SQLException {

		// The table argument must define the aliases processus and appareils_processus used in the
		// select list, and the result has one row per process record.
		DynamicDataList<ProcessData> dyd = new DynamicDataList<ProcessData>();

		StringBuilder sb = new StringBuilder();
		sb.append(
				"SELECT processus.process_result_id as sid, processus.device_id as device_id, processus.timestamp as time, processus.process_id as pid, processus.event as evt, appareils_processus.class_id as cid from ").append(
				table);

		// The condition is optional here, unlike in readMeasurementData and readMaintenanceData.
		if (condition != null && condition.length() != 0) {
			sb.append(" where ").append(condition);
		}

		sb.append(" ORDER BY time ").append(order.toString());

		// The limit is used as a row count. Example: offset 20 and limit 50 give "LIMIT 20, 50".
		if (limit != null) {
			sb.append(" LIMIT ");
			if (offset != null) {
				sb.append(offset.toString()).append(", ");
			}
			sb.append(limit.toString());
		}

		String sql = sb.toString();

		Connection conn = this.conn.get(EnvironmentConfig.dynamicDatabaseName);
		PreparedStatement ps = conn.prepareStatement(sql);

		ResultSet res = null;

		int nb = 0;
		
		try {
			res = ps.executeQuery();
			while (res.next()) {

				// nb counts process records, since each row here is one record.
				nb++;

				// Static Data
				ProcessData data = new ProcessData();
				data.setEpc(devices.get(res.getInt("device_id")));
				data.setCls(res.getInt("cid"));
				data.setId(res.getInt("sid"));
				data.setTstamp(res.getLong("time"));
				data.setPid(res.getInt("pid"));
				data.setEvt(res.getInt("evt"));

				int idx = res.getInt("sid");
				// Event 6 loads values through a join to Fields; when there are none, its map rows
				// are loaded as static data instead. Each such record costs up to two extra
				// queries.
				if (data.getEvt() == 6) {
					List<DDValue> dsl = new ArrayList<DDValue>();
					PreparedStatement ps_1 = conn.prepareStatement(
							"SELECT f.name as fname, prv.value as valeur from Process_Results_Values "
									+ "prv INNER JOIN Fields f ON (prv.field_id = f.field_id) "
									+ "WHERE prv.process_result_id = " + idx);
					ResultSet res_1 = null;
					try {
						res_1 = ps_1.executeQuery();
						while (res_1.next()) {
							dsl.add(new DDValue(res_1.getString("fname"), res_1.getString("valeur")));
						}
					} finally {
						if (res_1 != null) {
							res_1.close();
						}
						ps_1.close();
					}

					if (dsl.size() == 0) {
						String sqlMap = "SELECT prm.grp as grp, prm.aKey as cle, prm.value as "
								+ "valeur FROM Process_Results_Map "
								+ "prm WHERE prm.process_result_id = " + idx;
						PreparedStatement ps_2 = conn.prepareStatement(sqlMap);
						ResultSet res_2 = null;

						try {
							res_2 = ps_2.executeQuery();
							List<StaticData> sdl = new ArrayList<StaticData>();
							while (res_2.next()) {
								sdl.add(new StaticData(res_2.getString("grp"), res_2.getString("cle"), res_2
										.getString("valeur")));
							}
							data.setStaticData(sdl);
						} finally {
							if (res_2 != null) {
								res_2.close();
							}
							ps_2.close();
						}
					}

					// Event 6 records always get a values list, possibly empty; other events leave
					// values unset.
					data.setValues(dsl);
				}
				dyd.add(data);
			}

		} finally {
			if (res != null) {
				res.close();
			}
			ps.close();
		}
		
		
		manageAppliedLimitInformation(offset, limit, dyd, nb);

		return dyd;

	}

	// index set to 0 even with no result...
	@Override
	public DynamicDataList<MaintenanceData> readMaintenanceData(String table,
			String condition, Integer offset, Integer limit, FilterResult.OrderByType order)
					throws SQLException {
		// The table must define the aliases maintenance, sv and appareils_maintenance, and a
		// condition is required because " where " is always appended. Rows are grouped into
		// records by status id, which assumes a status's rows come out adjacent.
		DynamicDataList<MaintenanceData> dyd = new DynamicDataList<MaintenanceData>();

		StringBuilder sb = new StringBuilder();
		sb.append(
				"SELECT maintenance.status_id as sid, maintenance.device_id as device_id, maintenance.timestamp as time, sv.value as "
						+ "valeur, sv.field_id as field_id, appareils_maintenance.class_id as cid from ").append(table)
						.append(" where ").append(condition).append(" ORDER BY time ").append(order.toString());

		if (limit != null) {
			sb.append(" LIMIT ");
			if (offset != null) {
				sb.append(offset.toString()).append(", ");
			}
			sb.append(limit.toString());
		}

		String sql = sb.toString();

		Connection conn = this.conn.get(EnvironmentConfig.dynamicDatabaseName);
		PreparedStatement ps = conn.prepareStatement(sql);
		ResultSet res = null;

		int nb = 0;
		
		try {
			res = ps.executeQuery();

			if (res.next()) {
				while (!res.isAfterLast()) {

					// Dynamic Data
					MaintenanceData data = new MaintenanceData();
					data.setEpc(devices.get(res.getInt("device_id")));
					int cls = res.getInt("cid");
					data.setCls(cls);
					data.setId(res.getInt("sid"));
					data.setTstamp(res.getLong("time"));

					// Values
					int idx = res.getInt("sid");
					List<DDValue> values = new ArrayList<DDValue>();

					// Consumes every row of the current status, advancing the cursor; once it
					// passes the last row, the outer loop ends.
					while (!res.isAfterLast() && res.getInt("sid") == idx) {

						int fld = res.getInt("field_id");
						// Looks in the class's map and then in class 0 only, so an unknown id
						// gives a null name instead of an exception.
						String field_name = fieldsList.get(cls).inverse().get(res.getInt("field_id"));
						if (field_name == null) {
							field_name = fieldsList.get(0).inverse().get(fld);
						}

						values.add(new DDValue(field_name, res.getString("valeur")));
						// nb counts value rows, as in the measurement read.
						nb++;
						res.next();
					}
					data.setValues(values);
					dyd.add(data);
				}
			}
		} finally {
			if (res != null) {
				res.close();
			}
			ps.close();
		}
		
		manageAppliedLimitInformation(offset, limit, dyd, nb);

		return dyd;
	}

	/**
	 * Counts ids across several sources merged with UNION, so rows duplicated across sources count
	 * once. Each pair supplies a select head and a from source, and ") as tN" is appended after
	 * each, so pairs[0] must open its own parenthesis. Example for two pairs: "SELECT COUNT(id)
	 * FROM (A0 FROM A1 where C) as t1 UNION B0 FROM B1 where C) as t2) as count_table".
	 */
	@Override
	public int countData(String condition, String[]... unions) throws SQLException {
		int count = 0;

		StringBuilder sb = new StringBuilder("SELECT COUNT(id) FROM (");

		boolean uno = true;
		int i = 0;

		for (String[] pairs : unions) {
			i++;
			if (!uno) {
				sb.append(" UNION ");
			}
			uno = false;
			sb.append(pairs[0]).append(" FROM ").append(pairs[1]).append(" where ").append(condition).append(") as t")
			.append(i);
		}
		sb.append(") as ").append("count_table");

		String sql = sb.toString();
		getLogger().debug("Count query : {}", sql);
		Connection conn = this.conn.get(EnvironmentConfig.dynamicDatabaseName);
		PreparedStatement pStmt = conn.prepareStatement(sql);
		ResultSet res = null;

		try {
			res = pStmt.executeQuery();
			if (res.next()) {
				// With no result row the count stays 0.
				count = res.getInt(1);
			}
		} finally {
			if (res != null) {
				res.close();
			}
			pStmt.close();
		}
		return count;

	}
	
    /**
     * When rows read equal the page size (limit minus offset, with offset 0 when null), LIMIT may
     * have cut the last record, so it is dropped. The applied limitation becomes limit minus its
     * value count. Example: limit 100, no offset, 100 rows, last record with 3 values → record
     * removed, limitation 97, returns 3. Returns 0 when nothing is dropped.
     */
    private int manageAppliedLimitInformation(Integer offset, Integer limit, DynamicDataList<?> dyd, int nb) {
    	int reverseValue = 0;
        if (limit != null && nb == limit - (offset != null ? offset : 0)) {
        	reverseValue = ((DynamicData) dyd.remove(dyd.size() - 1)).getValues().size();
        	dyd.setAppliedLimitation(limit - reverseValue);
        }
        return reverseValue;
    }

	@Override
	public void deleteStaticData(String group, String key) throws SQLException {
		// A null or empty group or key matches everything, since coalesce(length(?),0) is 0 for
		// both. Example: group "g" with key null deletes every key of g; both null empty the
		// table.
		PreparedStatement smt = conn.get(EnvironmentConfig.staticDatabaseName).prepareStatement(
				"DELETE FROM StaticData WHERE (coalesce(length(?),0)=0 OR grp = ?) "
						+ "AND (coalesce(length(?),0)=0 OR aKey = ?);");
		try {
			smt.setString(1, group);
			smt.setString(2, group);
			smt.setString(3, key);
			smt.setString(4, key);
			smt.executeUpdate();
		} finally {
			smt.close();
		}
	}

	/**
	 * Picks the tables by checking whether the table text contains "mesure", "maintenance" or
	 * "processus", in that order. It selects the matching ids through table and condition, then
	 * deletes value rows before parent rows in batches. On MySQL it finally optimizes every table
	 * it touched.
	 */
	@Override
	public void deleteDynamicData(String table, String condition) throws Exception {

		String dbName = EnvironmentConfig.dynamicDatabaseName;

		Connection c = conn.get(dbName);

		String selectTable = "mesure";
		String deleteTable;
		String deleteTableValues;
		String deleteTableValuesFloat;

		boolean deleteCondition = table.contains("mesure");

		ResultSet res = null;
		String idField;

		// For measurements the two value statements target Measurement_Values_Float and
		// Measurement_Values_String; status has a single value table, so the second is null.
		if (deleteCondition) {
			deleteTable = "Measurements";
			idField = "measurement_id";
			deleteTableValues = "Measurement_Values_Float";
			deleteTableValuesFloat = "Measurement_Values_String";
		} else if(table.contains("maintenance")) {
			deleteTable = "Status";
			idField = "status_id";
			deleteTableValuesFloat = null;
			selectTable = "maintenance";
			deleteTableValues = "Status_Values";
		} else {
			if (!table.contains("processus")) {
				throw new Exception("unknown data type");
			}
			deleteTable = "Process_Results";
			deleteTableValues = "Process_Results_Values";
			deleteTableValuesFloat = "Process_Results_Map";
			selectTable = "processus";
			idField = "process_result_id";
		}

		// build queries
		String selectQuery = "select " + selectTable + "." + idField + " as id from " + table + " where " + condition;
		String deleteQuery = DELETE_FROM + deleteTable + " where " + idField + " = ?";
		String deleteValues = DELETE_FROM + deleteTableValues + " where " + idField + " = ?";
		String deleteValuesString;
		if (deleteTableValuesFloat != null) {
			deleteValuesString = DELETE_FROM + deleteTableValuesFloat + " where " + idField + " = ?";
		} else {
			deleteValuesString = null;
		}

		Statement st = c.createStatement();
		PreparedStatement deleteStmtValues = c.prepareStatement(deleteValues);
		PreparedStatement deleteStmtValuesString;
		if (deleteValuesString != null) {
			deleteStmtValuesString = c.prepareStatement(deleteValuesString);
		} else {
			deleteStmtValuesString = null;
		}
		PreparedStatement deleteStmt = c.prepareStatement(deleteQuery);
		int nb = 0;

		try {
			res = st.executeQuery(selectQuery);
			// Each id feeds all delete batches, and they run in the same order at every flush, so
			// value rows always go before their parent. Example: 2500 ids flush at 1000 and 2000,
			// and the last 500 go after the loop.
			while (res.next()) {
				int id = res.getInt("id");
				
				deleteStmtValues.setInt(1, id);
				deleteStmtValues.addBatch();

				if (deleteValuesString != null) {
					deleteStmtValuesString.setInt(1, id);
					deleteStmtValuesString.addBatch();
				}

				deleteStmt.setInt(1, id);
				deleteStmt.addBatch();

				nb++;

				if (nb % BATCH_SIZE == 0) {
					deleteStmtValues.executeBatch();
					if (deleteValuesString != null) {
						deleteStmtValuesString.executeBatch();
					}
					deleteStmt.executeBatch();
				}
			}
		} catch (Exception e) {
			// The statements are closed here because the following try block, which normally
			// closes them, is skipped when this one fails.
			deleteStmtValues.close();
			if (deleteStmtValuesString != null) {
				deleteStmtValuesString.close();
			}
			deleteStmt.close();
			throw e;
		} finally {
			if (res != null) {
				res.close();
			}
			st.close();
		}

		try {
			// Flushes the remainder; with no matching ids, 0 % BATCH_SIZE is 0 and nothing runs.
			if (nb % BATCH_SIZE != 0) {
				deleteStmtValues.executeBatch();
				if (deleteValuesString != null) {
					deleteStmtValuesString.executeBatch();
				}
				deleteStmt.executeBatch();
			}
		} finally {
			deleteStmtValues.close();
			if (deleteValuesString != null) {
				deleteStmtValuesString.close();
			}
			deleteStmt.close();
		}

		switch (EnvironmentConfig.database) {
		case MYSQL:
			// MySQL only: each touched table is optimized after its rows are deleted.
			Statement optimize = c.createStatement();
			try {
				optimize.addBatch("optimize table " + deleteTable);
				optimize.addBatch("optimize table " + deleteTableValues);
				if (deleteValuesString != null) {
					optimize.addBatch("optimize table " + deleteTableValuesFloat);
				}
				optimize.executeBatch();
			} finally {
				optimize.close();
			}
			break;
		default:
			break;
		}

	}

	/* Devices management */

	@Override
	public void loadDevices() throws SQLException {
		// Rebuilds both inherited device maps from scratch. Because devices is a BiMap, two device
		// ids with the same epc make put throw IllegalArgumentException.
		devices = HashBiMap.create();
		classesByDeviceId = new HashMap<Integer, Integer>();

		ResultSet res = null;
		Statement st = conn.get(EnvironmentConfig.dynamicDatabaseName).createStatement();
		try {
			res = st.executeQuery("SELECT device_id, device_epc, class_id from Devices");
			while (res.next()) {
				devices.put(res.getInt("device_id"), res.getString("device_epc"));
				classesByDeviceId.put(res.getInt("device_id"), res.getInt("class_id"));
			}
		} finally {
			if (res != null) {
				res.close();
			}
			st.close();
		}
	}

	/**
	 * Inserts a device and returns its generated id. SQLite reads last_insert_rowid() on the same
	 * connection; MySQL reads the driver's generated keys. The devices map is not updated here.
	 */
	@Override
	public int saveDevice(String epcDevice, Integer classObjectId) throws Exception {
		int pk = 0;

		String sql = "INSERT INTO Devices VALUES(NULL, ?, ?)";

		Connection c = conn.get(EnvironmentConfig.dynamicDatabaseName);
		PreparedStatement ps;
		Statement st;
		ResultSet res = null;
		switch (EnvironmentConfig.database) {
		case SQLITE:
			ps = c.prepareStatement(sql);
			try {
				bindDevice(ps, epcDevice, classObjectId);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			st = c.createStatement();
			try {
				res = st.executeQuery("Select last_insert_rowid()");
				res.next();
				pk = res.getInt(1);
			} finally {
				if (res != null) {
					res.close();
				}
				st.close();

			}
			break;
		case MYSQL:
			ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			try {
				bindDevice(ps, epcDevice, classObjectId);
				ps.executeUpdate();
				res = ps.getGeneratedKeys();
				res.next();
				pk = res.getInt(1);
			} finally {
				if (res != null) {
					res.close();
				}
				ps.close();
			}
			break;
		default:
			throw new Exception("Unknown database type : " + EnvironmentConfig.database);
		}
		return pk;
	}

	// Binds the epc and class id of a new device row
	private void bindDevice(PreparedStatement ps, String epcDevice, Integer classObjectId) throws SQLException {
		// String.valueOf turns a null epc into the text "null" rather than SQL NULL.
		ps.setString(1, String.valueOf(epcDevice));
		if (classObjectId != null) {
			ps.setInt(2, classObjectId);
		} else {
			ps.setNull(2, java.sql.Types.INTEGER);
		}
	}

	/* database initiation */

	private BoneCP setUpPool(String dbName) throws ClassNotFoundException, SQLException {
		// setup the connection pool
		Class.forName("com.mysql.jdbc.Driver");
		// One partition holding exactly one connection, autocommit off and PING_QUERY as the test
		// statement; connections idle for five minutes are closed. The URL is the configured root
		// URL followed by the database name.
		BoneCPConfig config = new BoneCPConfig();
		config.setJdbcUrl(EnvironmentConfig.mysqlJdbcRootUrl + dbName); // jdbc url specific to the database
		config.setUsername(EnvironmentConfig.dbUser);
		config.setPassword(EnvironmentConfig.dbPass);
		config.setPartitionCount(1);
		config.setMinConnectionsPerPartition(1);
		config.setMaxConnectionsPerPartition(1);
		config.setAcquireIncrement(1);
		config.setDefaultAutoCommit(false);
		config.setDisableJMX(true);
		config.setConnectionTestStatement(PING_QUERY);
		config.setIdleMaxAgeInMinutes(5); // idle time before an unused connection is closed
		return new BoneCP(config);
	}
	
	/**
	 * Rebuilds fieldsList as class id → BiMap of field name to field id from every Fields row. A
	 * name repeated within one class keeps the last row's id.
	 */
	@Override
	public void loadFieldsInCache() throws SQLException {
		fieldsList = new HashMap<Integer, BiMap<String, Integer>>();
		Statement psSelectFields = conn.get(EnvironmentConfig.dynamicDatabaseName).createStatement();
		ResultSet res = null;

		try {
			res = psSelectFields.executeQuery("SELECT field_id as fid, class_id as cid, name as name FROM Fields");
			while (res.next()) {
				BiMap<String, Integer> fields = fieldsList.get(res.getInt("cid"));
				if (fields == null) {
					fields = HashBiMap.create();
					fieldsList.put(res.getInt("cid"), fields);
				}
				fields.put(res.getString("name"), res.getInt("fid"));
			}
		} finally {
			if (res != null) {
				res.close();
			}
			psSelectFields.close();
		}
	}

	/**
	 * MySQL-specific report: data directory, size of the dynamicdata schema in MB (data plus index
	 * minus free space, 4 decimals), the oldest and newest measurement timestamps, then the
	 * timestamp and id of the measurement at the accuracy percentage by id. Each entry is added
	 * only when its query returns a row.
	 */
	@Override
	public List<Object> getDatabaseInfo(Integer accuracy) throws SQLException {
		Connection con = conn.get(EnvironmentConfig.dynamicDatabaseName);

		List<Object> result = new ArrayList<Object>();
		Statement st;
		st = con.createStatement();

		ResultSet res = null;

		try {
			res = st.executeQuery("SHOW VARIABLES WHERE variable_name =  'datadir'");
			if (res.next()) {
				result.add(res.getString(2));
			}
		} finally {
			if (res != null) {
				res.close();
			}
			st.close();
		}

		st = con.createStatement();

		try {
			res = st.executeQuery("SELECT " + "ROUND( SUM( data_length + index_length - data_free ) /1024"
					+ " /1024, 4 ) as size " + "FROM " + "information_schema.tables " + "WHERE "
					+ "table_schema =  'dynamicdata' ");
			if (res.next()) {
				result.add(res.getDouble("size"));
			}
		} finally {
			if (res != null) {
				res.close();
			}
			st.close();
		}

		Integer size = null;

		st = con.createStatement();

		try {
			res = st.executeQuery("SELECT MIN(timestamp), MAX(timestamp), COUNT(*)" + "FROM measurements");
			if (res.next()) {
				result.add(res.getLong(1));
				result.add(res.getLong(2));
				size = res.getInt(3);
			}
		} finally {
			if (res != null) {
				res.close();
			}
			st.close();
		}

		// Percentage position: 2000 measurements at accuracy 25 give LIMIT 500, and last() then
		// reads the 500th row by id.
		String minMaxQuery = "SELECT timestamp, measurement_id" + " FROM measurements"
				+ " ORDER BY measurement_id ASC" + " LIMIT " + Math.round(size * accuracy / (float) 100);

		st = con.createStatement();

		try {
			res = st.executeQuery(minMaxQuery);
			if (res.last()) {
				result.add(res.getLong(1));
				result.add(res.getInt(2));
			}
		} finally {
			if (res != null) {
				res.close();
			}
			st.close();
		}

		return result;
	}

	/**
	 * Builds the device summary: epc, newest index, highest index, where the current unbroken
	 * index run starts, oldest and newest timestamps, and the timestamp and id at the accuracy
	 * percentage. The device id comes from the inverse devices map and is concatenated into the
	 * SQL.
	 */
	@Override
	public List<Object> getDeviceInfo(String epc, int accuracy) throws SQLException {
		List<Object> infos = new ArrayList<Object>();
		Long min = 0L;
		Long max = min;
		Integer maxIndex = 0;
		Integer firstIndex = maxIndex;
		Integer missingSequence = maxIndex;
		Long minTimestamp = min;
		Long maxTimestamp = min;
		boolean firstTime = true;

		String maxMinIndexQuery = "SELECT MIN(timestamp), MAX(timestamp), MAX(idx), COUNT(*)"
				+ " FROM measurements" + " WHERE device_id =  " + devices.inverse().get(epc);

		Connection con = conn.get(EnvironmentConfig.dynamicDatabaseName);

		ResultSet res = null;
		Statement st;

		int size = 0;
		st = con.createStatement();

		try {
			res = st.executeQuery(maxMinIndexQuery);

			if (res.next()) {
				minTimestamp = res.getLong(1);
				maxTimestamp = res.getLong(2);
				maxIndex = res.getInt(3);
				size = res.getInt(4);
			}
		} finally {
			if (res != null) {
				res.close();
			}
			st.close();
		}

		// Same percentage position as in getDatabaseInfo, restricted to the device.
		String minMaxQuery = "SELECT timestamp, measurement_id" + " FROM measurements"
				+ " WHERE device_id = ?"
				+ " ORDER BY measurement_id ASC" + " LIMIT " + Math.round(size * accuracy / (float) 100);

		PreparedStatement minMaxPs = con.prepareStatement(minMaxQuery);
		minMaxPs.setObject(1, devices.inverse().get(epc));
		st = minMaxPs;
		try {
			res = minMaxPs.executeQuery();

			if (res.last()) {
				min = res.getLong(1);
				max = (long) res.getInt(2);
			}
		} finally {
			if (res != null) {
				res.close();
			}
			st.close();
		}

		// Index values newest first, the order in which the run scan below walks them.
		String pairIndexQuery = "SELECT idx" + " FROM measurements" + " WHERE device_id = "
				+ devices.inverse().get(epc) + " ORDER BY timestamp desc";
		st = con.createStatement();

		try {
			res = st.executeQuery(pairIndexQuery);

			boolean ascending = true;
			boolean continuer = true;
			Integer index = 0;
			Integer minIndex = Integer.MAX_VALUE;
			Integer lastIndex = 0;

			// Each index equal to or one below the previous one extends the run; any other drop
			// stores index + 1 in missingSequence. The first upward jump switches ascending off.
			// After it, only indexes above firstIndex are followed, and the next upward jump ends
			// the scan. Example: 10,9,8,7,5,4,3,2,1 gives firstIndex 10 and missingSequence 6.
			while (res.next() && continuer) {
				index = res.getInt("idx");
				if (minIndex > index) {
					minIndex = index;
				}

				if (firstTime) {
					firstTime = false;
					lastIndex = index + 1;
					missingSequence = index - 1;
					firstIndex = index;
				}

				if ((!ascending && index > firstIndex) || ascending) {
					if (index > lastIndex) {
						if (ascending) {
							// end of multi-sequence set
							if (index < firstIndex) {
								if (!firstIndex.equals(maxIndex)) {
									missingSequence = firstIndex + 1;
								}
								continuer = false;
							}
							ascending = false;
						} else {
							continuer = false;
						}
					}

					if (continuer) {
						if (lastIndex - index == 0 || lastIndex - index == 1) { // duplicate or consecutive entry
							lastIndex = index;
						} else if (index - maxIndex == 0) {
							if (lastIndex > 1 && lastIndex - maxIndex != 0) {
								missingSequence = 1;
							}
							lastIndex = index;
						} else {
							missingSequence = index + 1;
							lastIndex = index;
						}
					}
				} else {
					continuer = false;
				}
			}
			// If the scan never jumped upward and never saw index 1, the run start is reported as
			// 1.
			if (ascending && minIndex > 1) {
				missingSequence = 1;
			}

		} finally {
			if (res != null) {
				res.close();
			}
			st.close();
		}

		infos.add(epc);
		infos.add(firstIndex);
		infos.add(maxIndex);
		infos.add(missingSequence);
		infos.add(minTimestamp);
		infos.add(maxTimestamp);
		infos.add(min);
		// The measurement id was kept as a long; it is narrowed back to int for the result.
		infos.add((int) (long) max);
		return infos;
	}

	/**
	 * Deletes every row of each dynamic table in array order. Value and map tables are emptied
	 * before the tables whose ids they carry, and Devices, Fields and Classes come last.
	 */
	@Override
	public void resetDynamicData() throws SQLException {
		Statement st = conn.get(EnvironmentConfig.dynamicDatabaseName).createStatement();
		try {
			for (String table : dynamicDataTables) {
				st.addBatch(DELETE_FROM + table);
			}
			st.executeBatch();
		} finally {
			st.close();
		}
	}

	/**
	 * MySQL only: version 1.4 runs both steps in order, 1.5 runs only the second, and any other
	 * version changes nothing.
	 */
	@Override
	public void update(String version) throws SQLException {
		if (EnvironmentConfig.database == EnvironmentConfig.Database.MYSQL) {
			if (version.equals("1.4")) {
				updateFrom1_4();
				updateFrom1_5();
			} else if (version.equals("1.5")) {
				updateFrom1_5();
			}
		}
	}

	/**
	 * A MySQLSyntaxErrorException from the batch is logged and ignored, and the constraint step
	 * still runs; other SQLExceptions reach the caller.
	 */
	private void updateFrom1_4() throws SQLException {

		Statement st = conn.get(EnvironmentConfig.dynamicDatabaseName).createStatement();
		try {
			st.addBatch("ALTER TABLE classes modify class_id SMALLINT");
			st.addBatch("ALTER TABLE classes add version INT UNSIGNED");
			st.addBatch("ALTER TABLE devices modify class_id SMALLINT");
			st.addBatch("ALTER TABLE fields modify class_id SMALLINT");
			st.executeBatch();
		} catch (MySQLSyntaxErrorException e) {
			getLogger().error("", e);
		}finally {
			st.close();
		}

		createMeasurementsUniqueConstraint();
	}

	/**
	 * Widens device ids to unsigned SMALLINT in Devices and every table that stores one; the same
	 * error handling applies as in the 1.4 step.
	 */
	private void updateFrom1_5() throws SQLException {

		Statement st = conn.get(EnvironmentConfig.dynamicDatabaseName).createStatement();
		try {
			st.addBatch("ALTER TABLE devices drop primary key, "
					+ "modify device_id SMALLINT UNSIGNED PRIMARY KEY AUTO_INCREMENT");
			st.addBatch("ALTER TABLE Measurements modify device_id SMALLINT UNSIGNED");
			st.addBatch("ALTER TABLE Status modify device_id SMALLINT UNSIGNED");
			st.addBatch("ALTER TABLE Process_Results modify device_id SMALLINT UNSIGNED");
			st.executeBatch();

		} catch (MySQLSyntaxErrorException e) {
			getLogger().error("", e);
		} finally {
			st.close();
		}

		createMeasurementsUniqueConstraint();
	}

	/**
	 * Adds the (device_id, timestamp, idx) unique key that the stored procedures' ON DUPLICATE KEY
	 * UPDATE relies on to reuse an existing measurement row. A syntax error is logged at info
	 * level and ignored.
	 */
	@Override
	public void createMeasurementsUniqueConstraint() throws SQLException {
		Statement st = conn.get(EnvironmentConfig.dynamicDatabaseName).createStatement();
		try {
            st.executeUpdate("ALTER TABLE Measurements ADD CONSTRAINT u_measurement UNIQUE (device_id, timestamp, idx)");
        } catch (MySQLSyntaxErrorException e) {
            getLogger().info("", e);
        } finally {
            st.close();
        }
	}

	/**
	 * Both ids are ints concatenated into the statement; classesByDeviceId is not updated here.
	 */
	@Override
	protected void updateDeviceClass(int deviceId, int classId) throws SQLException {
		Statement st = conn.get(EnvironmentConfig.dynamicDatabaseName).createStatement();
		try {
			String updateDevice = "UPDATE Devices SET class_id=" + classId + " WHERE device_id=" + deviceId;
			st.executeUpdate(updateDevice);
		} finally {
			st.close();
		}
	}

	/**
	 * Inside a transaction, rebuilds the temporary table "tmpUnion", dropping any earlier copy
	 * first, and fills it from both sources. It counts the rows and then reads either all of them
	 * or, when there are more than limit, the factory's decimation query. total always holds the
	 * full count, not the number returned.
	 */
	@Override
    public DynamicDataList<MeasurementData> readMeasurementDataWithDecimation(String table1, String table2,
            String view1, String view2, String condition, int limit, FilterResult.OrderByType order) throws SQLException {
	  String tempUnion = "tmpUnion";

        String dbName = EnvironmentConfig.dynamicDatabaseName;

        Connection c = conn.get(dbName);

        ResultSet res = null;
        Statement statement = null;
        DynamicDataList<MeasurementData> dyd;
        try {
            beginTransaction(dbName);

            statement = c.createStatement();

			statement.addBatch(queryFactory.dropTmpTable(tempUnion));
			statement.addBatch(queryFactory.createTmpTable(tempUnion));
			statement.addBatch(queryFactory.createTmpTableIndex(tempUnion));
			statement.addBatch(queryFactory.fillTmpTable(tempUnion, table1, view1, condition));
			statement.addBatch(queryFactory.fillTmpTable(tempUnion, table2, view2, condition));

			long time =  System.nanoTime();
			statement.executeBatch();
			getLogger().debug("create temporary table: {}", (System.nanoTime() - time) / 1000000000d);
            String sql;

			time = System.nanoTime();
			res = statement.executeQuery(queryFactory.countMeasurements(tempUnion));
			getLogger().debug("count total number: {}", (System.nanoTime() - time) / 1000000000d);
            
            int total = 0;
            
            while(res.next()) {
              total = res.getInt(1);
              getLogger().debug("total number is: {}", total);
            }
            res.close();
            
            if (total > limit) {
  			  time  = System.nanoTime();
  			  res = statement.executeQuery(queryFactory.getDecimationQuery(tempUnion, total, limit, order));
  		    getLogger().debug("decimate data: {}", (System.nanoTime() - time) / 1000000000d);
			} else {
			  // Undecimated path: floats are rounded to 10 decimals and rows ordered by time then
			  // idx, as fillMeasurementList needs.
			  sql = "SELECT mid, device_id, idx, time, string_value, round(float_value,10) as float_value, field_id, cid FROM " 
					  + tempUnion + " ORDER BY time " + order.toString() + ",idx " + order.toString();
			  time = System.nanoTime();
			  res = statement.executeQuery(sql);
			  getLogger().debug("not decimate data: {}", (System.nanoTime() - time) / 1000000000d);
			}

            dyd = new DynamicDataList<MeasurementData>();
            dyd.setTotal(total);

            fillMeasurementList(res, dyd);
            
            // The table is dropped before success is flagged, so a failed drop rolls the
            // transaction back.
            statement.executeUpdate(queryFactory.dropTmpTable(tempUnion));

            setTransactionSuccessfull(dbName);
        } finally {
            endTransaction(dbName);

            if (res != null) {
                res.close();
            }
            if (statement != null) {
                statement.close();
            }
        }

        return dyd;
    }
	
	/**
	 * Scheduled task that pings the static database. Exceptions are swallowed, because a task that
	 * throws would stop its fixed-rate schedule.
	 */
	private static class PingStaticDbTask implements Runnable {

		@Override
		public void run() {
			try {
				StaticDataModule.pingStaticDatabase();
			} catch (Exception e) {
				// Ignored
			}
		}

	}

	/**
	 * Scheduled task that sends a ping request for the dynamic database over the MessageBus; the
	 * message is built once and the same instance is sent on every run.
	 */
	private static class PingDynamicDbTask implements Runnable {
		private final GenericMessage msg;

		PingDynamicDbTask() {
			msg = new GenericMessage("ping_dynamic_db", "library_internal", DataLogger.getModuleStaticId(), null);
		}

		@Override
		public void run() {
			MessageBus.sendMessage(msg);
		}

	}

    /**
     * Paging state of one export: total rows counted at start, records returned so far, and the
     * row offset where the next page begins.
     */
    private static class ExportProgress {
        private final int total;
        private int count;
        private int offset;

        ExportProgress(int total) {
            this.total = total;
        }

        int getCount() {
            return count;
        }

        void addCount(int count) {
            this.count += count;
        }

        public int getTotal() {
            return total;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public int getOffset() {
            return offset;
        }
    }

	/**
	 * Turns autocommit off and resets the success flag; must be paired with endTransaction,
	 * usually in a finally block.
	 */
	@Override
	public void beginTransaction(String dbName) throws SQLException {
		this.conn.get(dbName).setAutoCommit(false);
		transactionIsSuccessfull.put(dbName, false);
	}

	/**
	 * Marks the current transaction for commit; unless this runs before endTransaction, the work
	 * is rolled back.
	 */
	@Override
	public void setTransactionSuccessfull(String dbName) {
		transactionIsSuccessfull.put(dbName, true);
	}

	/**
	 * Commits when the flag is true, otherwise rolls back, and then turns autocommit on even for
	 * pooled MySQL connections that started with it off. The flag is not reset here; the next
	 * beginTransaction resets it.
	 */
	@Override
	public void endTransaction(String dbName) throws SQLException {
		Connection c = conn.get(dbName);
		if (c != null) {
			Boolean transactionSuccessful = transactionIsSuccessfull.get(dbName);
			if (transactionSuccessful != null && transactionSuccessful) {
				c.commit();
			} else {
				c.rollback();
			}
			c.setAutoCommit(true);
		}
	}

	/**
	 * Signature of a measurement procedure as counts of float and string values. toString gives
	 * the procedure-name suffix (2 floats, 1 string → "2f1s"). equals and hashCode compare both
	 * counts; here the hash is (133·23 + 2)·23 + 1 = 70404.
	 */
	private static class IdProcedure {
		private static final int HASHCODE_MULTIPLIER = 23;
		private static final int HASCODE_SEED = 133;
		int floatNumber;
		int stringNumber;

		public IdProcedure(int floatNumber, int stringNumber) {
			this.floatNumber = floatNumber;
			this.stringNumber = stringNumber;
		}

		@Override
		public String toString() {
			return floatNumber + "f" + stringNumber + "s";
		}

		@Override
		public boolean equals(Object obj) {

			if (this == obj) {
				return true;
			}

			if (!(obj instanceof IdProcedure)) {
				return false;
			}

			IdProcedure other = (IdProcedure) obj;

			return (floatNumber != other.floatNumber || stringNumber != other.stringNumber) ? false : true;
		}

		@Override
		public int hashCode() {
			return (HASCODE_SEED * HASHCODE_MULTIPLIER + floatNumber) * HASHCODE_MULTIPLIER + stringNumber;
		}
	}

	/**
	 * Static, so every instance shares the signatures whose procedure this process has created or
	 * found; nothing in the class removes entries.
	 */
	private static Set<IdProcedure> existingProcedures = new HashSet<IdProcedure>();

	private void createInsertMeasurementProcedure(int floatNumber, int stringNumber) throws SQLException {
		IdProcedure procedureId = new IdProcedure(floatNumber, stringNumber);

		if (!existingProcedures.contains(procedureId)) {
			Statement statement = conn.get(EnvironmentConfig.dynamicDatabaseName).createStatement();

			StringBuilder sbFloat = new StringBuilder();
			StringBuilder sbFloatInsert = new StringBuilder();
			for (int i = 0; i < floatNumber; ++i) {
				sbFloat.append(", field").append(i).append(" INT, value").append(i).append(" FLOAT");
				sbFloatInsert.append("INSERT INTO MEASUREMENT_VALUES_FLOAT VALUES(@m_id, field").append(i)
						.append(", value").append(i).append("); ");
			}
			StringBuilder sbString = new StringBuilder();
			StringBuilder sbStringInsert = new StringBuilder();
			for (int i = floatNumber; i < floatNumber + stringNumber; ++i) {
				sbString.append(", field").append(i).append(" INT, value").append(i).append(" VARCHAR(").append(VARCHAR_LENGTH).append(")");
				sbStringInsert.append("INSERT INTO MEASUREMENT_VALUES_STRING VALUES(@m_id, field").append(i)
						.append(", value").append(i).append("); ");
			}

			try {
				StringBuilder sb = new StringBuilder();
				sb.append("CREATE PROCEDURE INSERT_MEASUREMENT").append(procedureId.toString())
						.append("(device_id INT, idx INT, timestamp BIGINT").append(sbFloat).append(sbString)
						.append(") ").append("BEGIN ")
						.append("INSERT INTO MEASUREMENTS VALUES(NULL,device_id,idx,timestamp) ")
						.append("ON DUPLICATE KEY UPDATE measurement_id = LAST_INSERT_ID(measurement_id); ")
						.append("SET @m_id = LAST_INSERT_ID(); ")
						.append("DELETE FROM MEASUREMENT_VALUES_FLOAT WHERE measurement_id = @m_id; ")
						.append("DELETE FROM MEASUREMENT_VALUES_STRING WHERE measurement_id = @m_id; ")
						.append(sbFloatInsert).append(sbStringInsert).append("END");

				statement.execute(sb.toString());
				existingProcedures.add(procedureId);
			} catch (MySQLSyntaxErrorException e) {
				// A MySQLSyntaxErrorException is also taken to mean the procedure is usable, so
				// the signature is recorded and not retried.
				existingProcedures.add(procedureId);
			} finally {
				statement.close();
			}
		}
	}

	/**
	 * Row counts of the three parent tables, keyed by table name; any SQLException is rethrown
	 * unchecked.
	 */
	@Override
	public Map<String, Integer> getNbRecordsPerTable() {
		Map<String, Integer> res = new HashMap<String, Integer>();
		try {
			Statement st = conn.get(EnvironmentConfig.dynamicDatabaseName).createStatement();
			try {
				for (String table : new String[] { "Measurements", "Process_Results", "Status" }) {
					ResultSet count = st.executeQuery("select count(*) from " + table);
					count.next();
					res.put(table, count.getInt(1));
					count.close();
				}
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return res;
	}

}
