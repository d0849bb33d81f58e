/*
 * Stores and reads the application's data in two SQLite databases on Android, keeping one open
 * handle per database name in a map that open and close manage. The static database holds
 * StaticData rows addressed by group and key; the dynamic database holds measurements, process
 * results and status records, each made of a parent row plus per-field value rows. Writes check
 * field names against the fieldsList cache, insert the parent rows, recover their generated ids
 * from last_insert_rowid and then insert the value rows. Reads append caller-supplied SQL
 * fragments to a select and fold consecutive cursor rows that share an id into one entity. In
 * doing so they map field ids back to names through fieldsList and device ids to epc strings
 * through devices. open must come before any other call on a database, and loadFieldsInCache and
 * loadDevices must run before dynamic data is inserted or read.
 */
package com.pridavex.orbitrack.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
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
import com.pridavex.orbitrack.library.dataloggermodule.ReadExportDataAnswer;
import com.pridavex.orbitrack.library.exceptions.DatabaseConnectionException;
import com.pridavex.orbitrack.library.utils.datafilterreader.FilterResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidDBHelper extends DBManager {

	/**
	 * Open handles keyed by the name given to open. The other methods look handles up by
	 * EnvironmentConfig.staticDatabaseName or dynamicDatabaseName, so those names must have been
	 * opened first; otherwise get returns null and the next call on the handle throws.
	 */
	private Map<String, SQLiteDatabase> databases;

	/**
	 * Batch sizes used when looking up existing measurements before a write. Each *_QUERY string
	 * is built on first use and kept in the static field, so all instances share it. Example: 140
	 * measurements are looked up in batches of 101, 33, 4, 1 and 1.
	 */
	public static final int LARGE_BATCH = 101;
	public static String LARGE_BATCH_QUERY = null;
	public static final int MEDIUM_BATCH = 33;
	public static String MEDIUM_BATCH_QUERY = null;
	public static final int SMALL_BATCH = 4;
	public static String SMALL_BATCH_QUERY = null;
	public static final int SINGLE_BATCH = 1;
	public static String SINGLE_BATCH_QUERY = null;

	/**
	 * Column lists for getStaticData. dataFromCursor reads columns by position 0, 1 and 2, so this
	 * order must match it.
	 */
	private static final String[] STATIC_DATA_COLUMNS_NO_VALUES = new String[] {"grp", "aKey"};
	private static final String[] STATIC_DATA_COLUMNS_ALL = new String[] {"grp", "aKey", "value"};

	private static final String SELECT_MESURE_FLOAT = "SELECT " +
			"mesure.measurement_id as mid, " +
			"mesure.device_id as device_id, " +
			"mesure.idx as idx, " +
			"mesure.timestamp as time, " +
			"NULL as valeurs, " +
			"round(mv.value,10) as valeurf, " +
			"mv.field_id as field_id, " +
			"appareils_mesure.class_id as cid from ";

	private static final String SELECT_MESURE_STRING = "SELECT " +
			"mesure.measurement_id as mid, " +
			"mesure.device_id as device_id, " +
			"mesure.idx as idx, " +
			"mesure.timestamp as time, " +
			"mv.value as string_value, " +
			"NULL as float_value, " +
			"mv.field_id as field_id, " +
			"appareils_mesure.class_id as cid from ";

	/**
	 * resetDynamicData empties the tables in this order, value and mapping tables before the
	 * tables they refer to, and Classes last.
	 */
	private static final String[] dynamicDataTables = {
		"Measurement_Values_String",
		"Measurement_Values_Float",
		"Measurements",
		"Process_results_values",
		"Process_results_map",
		"Process_results",
		"Status_values",
		"Status",
		"Devices",
		"Fields",
		"Classes"
	};

	public AndroidDBHelper() {
		// Sized for the two databases the class addresses by name, static and dynamic.
		databases = new HashMap<>(2);
	}

	@Override
	public void update(String owner) throws SQLException {
		if(EnvironmentConfig.database == EnvironmentConfig.Database.MYSQL)
		{
			throw new RuntimeException("Not implemented yet");
		}
	}

	@Override
	public void pingDataBase(String data) throws Exception {
		// Nothing to do
	}

	@Override
	public void schedulePingDBTask(String owner) {
		// Does nothing
	}

	@Override
	public void createDatabase(String owner) {
		// Does nothing
	}

	@Override
	public void open(String db) throws DatabaseConnectionException {
		// A name that is already open keeps its first handle, so repeated opens are harmless. The
		// name is appended directly to DATABASE_PATH, so any separator must already end that path.
		if (!databases.containsKey(db)) {
			try {
				SQLiteDatabase sqLiteDB = SQLiteDatabase.openOrCreateDatabase(EnvironmentConfig.DATABASE_PATH + db, null);
				databases.put(db, sqLiteDB);
			} catch (Exception e) {
				// Any open failure is wrapped. The map is left unchanged, so a later open of the
				// same name tries again.
				throw new DatabaseConnectionException(e);
			}
		}
	}

	@Override
	public void close(String db) {
		// The handle is removed before it is closed, so it leaves the map even if close fails;
		// that failure is only logged. Closing a name that was never opened does nothing.
		SQLiteDatabase sqLiteDB = databases.remove(db);
		if (sqLiteDB != null) {
			try {
				sqLiteDB.close();
			} catch (Exception e) {
				getLogger().error("", e);
			}
		}
	}

	@Override
	public void createTable(String db, String sql) {
		SQLiteDatabase sqLiteDB = databases.get(db);
		// Runs the given SQL text unchanged on the named database, which must be open.
		sqLiteDB.execSQL(sql);
	}

	@Override
	public void insertStaticData(String grp, String aKey, String value) {
		SQLiteDatabase sqLiteDB = databases.get(EnvironmentConfig.staticDatabaseName);
		getLogger().debug("Insertion de grp : {} key : {} value : {}", grp, aKey, value);
		// Delete then insert replaces any existing row for this group and key. The match uses
		// LIKE, so % or _ inside grp or aKey can match and delete other rows. A null grp or aKey
		// is turned into the text "null" by String.valueOf.
		sqLiteDB.delete("StaticData", " grp LIKE ? and aKey LIKE ?", new String[] {String.valueOf(grp), String.valueOf(aKey)});
		ContentValues values = new ContentValues();
		values.put("grp" , grp); 
		values.put("aKey" , aKey); 
		values.put("value" , value); 
		sqLiteDB.insert("StaticData", null, values); 
	}

	@Override
	public void insertDynamicDatas(List<? extends DynamicData> datas) throws Exception {
		SQLiteDatabase sqLiteDB = databases.get(EnvironmentConfig.dynamicDatabaseName);
		getLogger().debug("Saving measure to dynamic database");

		// Runs over the whole list before anything is written, so one unknown field rejects the
		// entire batch with no rows stored.
		checkFields(datas);

		List<MeasurementData> listMeasures = new ArrayList<>();
		List<ProcessData> listProcess = new ArrayList<>(); 
		List<MaintenanceData> listMain = new ArrayList<>();

		// Sorts the items by type and checks required ids. Any exception here is raised before the
		// first insert. Every item that is neither a MeasurementData nor a ProcessData is cast to
		// MaintenanceData, so any other subtype fails with a ClassCastException.
		for (DynamicData d : datas) {
			if (d instanceof MeasurementData) {
				MeasurementData mOrbi = (MeasurementData) d;
				if (mOrbi.getDid() == null) {
					throw new Exception("Device id cannot be NULL");
				}
				listMeasures.add(mOrbi);
			} else if (d instanceof ProcessData) {
				ProcessData pd = (ProcessData) d;
				if (pd.getStaticData() != null) {
					for (StaticData sd : pd.getStaticData()) {
						if ((sd.getGroup() == null) || (sd.getKey() == null)) {
							throw new Exception("Group and key associate to process data cannot be NULL");
						}
					}
				}
				if (pd.getPid() == null) {
					throw new Exception("The process id of a process data cannot be NULL : " + d);
				}
				listProcess.add(pd);
			} else {
				MaintenanceData md = (MaintenanceData) d;
				listMain.add(md);
			}
		}


		// Measurements are written first, then process results, then status records. No
		// transaction is opened here; callers wanting all-or-nothing use beginTransaction and the
		// related calls around this method.
		if (!listMeasures.isEmpty()) {
			insertMeasurements(sqLiteDB, listMeasures);
		}

		if (!listProcess.isEmpty()) {
			// Each statement is compiled once and rebound for every row. The id column gets NULL
			// so that SQLite generates it, and the generated ids are recovered afterwards from
			// last_insert_rowid.
			SQLiteStatement insertResult = sqLiteDB.compileStatement("INSERT INTO Process_Results VALUES(NULL, ?, ?, ?, ?)");
			SQLiteStatement insertResultValue = sqLiteDB.compileStatement("INSERT INTO Process_Results_Values VALUES (?,?,?)");
			SQLiteStatement insertResultMap = sqLiteDB.compileStatement("INSERT INTO Process_Results_Map VALUES(?, ?, ?, ?)");
			try {
				for (ProcessData m : listProcess) { 
					insertResult.bindLong(1, m.getPid());
					insertResult.bindLong(2, m.getIdDevice());
					insertResult.bindLong(3, m.getTstamp());
					insertResult.bindLong(4, m.getEvt());
					insertResult.execute();
				}
			} finally {
				insertResult.close();
			}

			try {
				// last_insert_rowid reports the last row inserted, so subtracting the batch size
				// and pre-incrementing gives each row its id, assuming the batch got consecutive
				// ids. Example: 3 rows with last id 52 start at 49 and give 50, 51 and 52. The id
				// must be read here, before any other insert on this connection.
				long idmaxPD = selectLastId("process_results") - (long) listProcess.size();
				for (ProcessData m : listProcess) {
					idmaxPD++;
					// Only process results whose event equals 6 get value rows and map rows; all
					// others keep just their parent row.
					if (m.getEvt() == 6) {
						// No float statement is passed, so every process value is stored as text
						// through toString.
						saveValues(m, insertResultValue, null, idmaxPD);
						if (m.getStaticData() != null) {
							for (StaticData sd : m.getStaticData()) {
								insertResultMap.bindLong(1, idmaxPD);
								insertResultMap.bindString(2, sd.getGroup());
								insertResultMap.bindString(3, sd.getKey());
								// A null static-data value is stored as an empty string.
								insertResultMap.bindString(4, sd.getValue() == null ? "" : sd.getValue());
								insertResultMap.execute();
							}
						}
					}
				}
			} finally {
				insertResultValue.close();
				insertResultMap.close();
			}

		}

		if (!listMain.isEmpty()) {
			SQLiteStatement insertStatus = sqLiteDB.compileStatement("INSERT INTO Status VALUES(NULL, ?, ?);");
			SQLiteStatement insertStatusValue = sqLiteDB.compileStatement("INSERT INTO Status_Values VALUES (?,?,?);");
			try {
				for (MaintenanceData m : listMain) { 
					insertStatus.bindLong(1, m.getIdDevice());
					insertStatus.bindLong(2, m.getTstamp());
					insertStatus.execute();
				}
			} finally {
				insertStatus.close();
			}

			try {
				// Same id recovery as for process results: the first status row gets
				// last_insert_rowid minus the list size plus one.
				long idmaxMD = selectLastId("status") - (long) listMain.size();
				for (MaintenanceData m : listMain) {
					idmaxMD++;
					// Status values likewise go only to the string table.
					saveValues(m, insertStatusValue, null, idmaxMD);
				}
			} finally {
				insertStatusValue.close();
			}
		}
	}

	/**
	 * Inserts measurements with replacement semantics. Any stored measurement with the same
	 * device, idx and timestamp is deleted together with its values first. New rows are then
	 * inserted and their values written into the float or string table.
	 */
	private void insertMeasurements(SQLiteDatabase database, List<MeasurementData> listMeasures) throws SQLException, Exception {
		SQLiteStatement insertMesure = database.compileStatement("INSERT INTO Measurements VALUES(NULL, ?, ?, ?)");
		SQLiteStatement insertMesureValueString = database.compileStatement("INSERT INTO Measurement_Values_String VALUES (?,?,?)");
		SQLiteStatement insertMesureValueFloat = database.compileStatement("INSERT INTO Measurement_Values_Float VALUES (?,?,?)");

		SQLiteStatement deleteMesure = database.compileStatement("DELETE FROM Measurements where measurement_id = ?");
		SQLiteStatement deleteMesureValueString = database.compileStatement("DELETE FROM Measurement_Values_String where measurement_id = ?");
		SQLiteStatement deleteMesureValueFloat = database.compileStatement("DELETE FROM Measurement_Values_Float where measurement_id = ?");

		try {
			// The delete statements are only needed for this lookup pass, so they are closed right
			// after it, even if it throws.
			int countDelete = selectOldMeasurementsBatched(database, listMeasures, deleteMesure, deleteMesureValueString, deleteMesureValueFloat);
			getLogger().trace("count deletions : " + countDelete);
		} finally {
			deleteMesure.close();
			deleteMesureValueString.close();
			deleteMesureValueFloat.close();
		}

		try {
			for (MeasurementData m : listMeasures) { 
				// Binds getIdDevice, getDid and getTstamp to the three non-id columns. The lookup
				// in selectOldMeasurementsBatched matches them as device_id, idx and timestamp.
				insertMesure.bindLong(1, m.getIdDevice());
				insertMesure.bindLong(2, m.getDid());
				insertMesure.bindLong(3, m.getTstamp());
				insertMesure.execute();
			}
		} finally {
			insertMesure.close();
		}

		try {
			// The deletes above do not change last_insert_rowid, which only inserts set, so the
			// arithmetic depends only on the inserts just made.
			long idmaxM = selectLastId("measurements") - (long) listMeasures.size();
			for (MeasurementData m : listMeasures) {
				idmaxM++;
				// Both value statements are passed, so Float values go to Measurement_Values_Float
				// and every other value goes to the string table.
				saveValues(m, insertMesureValueString, insertMesureValueFloat, idmaxM);
			}
		} finally {
			insertMesureValueString.close();
			insertMesureValueFloat.close();
		}
	}

	/**
	 * Finds stored measurements matching each new one on (device_id, idx, timestamp) and deletes
	 * their string values, float values and parent row. It returns the number of parent rows
	 * found. The list is scanned in chunks using the largest batch size that does not exceed the
	 * remaining count.
	 */
	private int selectOldMeasurementsBatched(SQLiteDatabase database,
			List<MeasurementData> listMeasures,
			SQLiteStatement deleteMesure,
			SQLiteStatement deleteMesureValueString,
			SQLiteStatement deleteMesureValueFloat) throws SQLException {
		int left = listMeasures.size();
		int countDelete = 0;
		// An empty list skips the loop and returns 0.
		while (left > 0) {
			int curBatch = SMALL_BATCH;
			String curBatchQuery = SMALL_BATCH_QUERY;
			if (left >= LARGE_BATCH) {
				curBatch = LARGE_BATCH;
				curBatchQuery = LARGE_BATCH_QUERY;
				if (curBatchQuery == null) {
					curBatchQuery = makeBatchQuery(curBatch);
					LARGE_BATCH_QUERY = curBatchQuery;
				}
			} else if (left >= MEDIUM_BATCH) {
				curBatch = MEDIUM_BATCH;
				curBatchQuery = MEDIUM_BATCH_QUERY;
				if (curBatchQuery == null) {
					curBatchQuery = makeBatchQuery(curBatch);
					MEDIUM_BATCH_QUERY = curBatchQuery;
				}
			} else if (left >= SMALL_BATCH) {
				curBatch = SMALL_BATCH;
				curBatchQuery = SMALL_BATCH_QUERY;
				if (curBatchQuery == null) {
					curBatchQuery = makeBatchQuery(curBatch);
					SMALL_BATCH_QUERY = curBatchQuery;
				}
			} else {
				curBatch = SINGLE_BATCH;
				curBatchQuery = SINGLE_BATCH_QUERY;
				if (curBatchQuery == null) {
					curBatchQuery = makeBatchQuery(curBatch);
					SINGLE_BATCH_QUERY = curBatchQuery;
				}
			}
			// After the subtraction, offset is the index of the batch's first item. Example with
			// 140 items: the first batch leaves 39, so offset = 140 - 39 - 101 = 0; the second
			// leaves 6, so offset = 140 - 6 - 33 = 101.
			left -= curBatch;
			int offset = listMeasures.size() - left - curBatch;
			// Three parameters per measurement, in the same order as the placeholders in each
			// group built by makeBatchQuery.
			String[] params = new String[curBatch * 3];
			for (int i = 0; i < curBatch; i++) {
				MeasurementData m = listMeasures.get(offset + i);
				params[i*3] = String.valueOf(m.getIdDevice());
				params[i*3 + 1] = String.valueOf(m.getDid());
				params[i*3 + 2] = String.valueOf(m.getTstamp());
			}
			Cursor result = null;
			try {
				result = database.rawQuery(curBatchQuery, params);
				// continue still passes through finally, so the cursor is closed before the next
				// batch.
				if (result.getCount() == 0) {
					continue;
				}
				if (!result.moveToFirst()) {
					continue;
				}
				while (!result.isAfterLast()) {
					countDelete++;
					// Value rows are deleted before their parent measurement row.
					deleteMesureValueString.bindLong(1, result.getInt(0));
					deleteMesureValueString.execute();
					deleteMesureValueFloat.bindLong(1, result.getInt(0));
					deleteMesureValueFloat.execute();
					deleteMesure.bindLong(1, result.getInt(0));
					deleteMesure.execute();
					result.moveToNext();
				}
			} finally {
				if (result != null) {
					result.close();
				}
			}
		}
		return countDelete;
	}

	/**
	 * Builds a select of measurement ids matching any of size groups "(device_id = ? and idx = ?
	 * and timestamp = ?)". Groups are joined by "or" with no spaces, which the parentheses allow.
	 * Size 2 gives "...where (…)or(…)" with 6 placeholders.
	 */
	private String makeBatchQuery(int size) {
		StringBuilder query = new StringBuilder();
		query.append("select measurement_id from Measurements where ");
		boolean isFirst = true;
		for (int i = 0; i < size; i++) {
			if (isFirst) {
				isFirst = false;
			} else {
				query.append("or");
			}
			query.append("(device_id = ? and idx = ? and timestamp = ?)");
		}
		return query.toString();
	}

	/**
	 * For every value of every item, the field name must resolve in the item's class map or,
	 * failing that, in the map under class 0. Otherwise an exception naming the class id and field
	 * is thrown. The item's class must have an entry in fieldsList, since its map is dereferenced
	 * directly.
	 */
	private void checkFields(List<? extends DynamicData> datas) throws SQLException, Exception {
		for (DynamicData d : datas) {
			if (d.getValues() != null) {
				for (DDValue dval : d.getValues()) {
					Integer id = fieldsList.get(d.getCls()).get(dval.getFld());
					if (id == null) {
						id = fieldsList.get(0).get(dval.getFld());
						if (id == null) {
							throw new Exception("Le champ demand\u00c3\u00a9 n'existe pas : class_id = " + d.getCls() + " ; name = " + dval.getFld());
						}
					}
				}
			}
		}
	}

	/**
	 * Resolves a field id to its name: first in the class's map, then in the class 0 map, then in
	 * every cached class map in HashMap iteration order. It throws a RuntimeException if none has
	 * the id. As in checkFields, the class itself must have an entry in fieldsList.
	 */
	private String getFieldName(int cls, int field_id) {
		BiMap<Integer, String> inverse = fieldsList.get(cls).inverse();
		String name = inverse.get(field_id);
		if (name == null) {
			inverse = fieldsList.get(0).inverse();
			name = inverse.get(field_id);
			if (name == null) {
				for (BiMap<String, Integer> map : fieldsList.values()) {
					inverse = map.inverse();
					name = inverse.get(field_id);
					if (name != null) {
						break;
					}
				}
				if (name == null) {
					throw new RuntimeException("field not found : " + field_id);
				}
				return name;
			} 
		}
		return name;
	}

	/**
	 * Writes one row per value as (idmax, field id, value). The field id is resolved the same way
	 * as in checkFields, which must have run first because a null id would fail on unboxing. A
	 * value goes to insertFloat only when that statement is given and the value is a Float,
	 * widened to double. Anything else, Doubles included, is stored as its toString text.
	 */
	private void saveValues(DynamicData d, SQLiteStatement insertString, SQLiteStatement insertFloat, long idmax) throws Exception {
		for (DDValue dval : d.getValues()) {
			Integer field_id = fieldsList.get(d.getCls()).get(dval.getFld());
			if (field_id == null) {
				field_id = fieldsList.get(0).get(dval.getFld());
			}

			SQLiteStatement insert = null;
			if ((insertFloat != null) && (dval.getValue() instanceof Float)) {
				insertFloat.bindDouble(3, (double) (float) dval.getValue());
				insert = insertFloat;
			} else {
				insertString.bindString(3, dval.getValue().toString());
				insert = insertString;
			}

			// Column 3 was bound in the branch above; binding 1 and 2 here completes the row, and
			// earlier bindings on the reused statement are overwritten.
			insert.bindLong(1, idmax);
			insert.bindLong(2, field_id);
			insert.execute();
		}
	}

	@Override
	public void insertClass(ClassOrbitrack cls) throws  SQLException {
		getLogger().debug("saving class "+ cls.getId() + " to dynamic database");
		SQLiteDatabase sqLiteDB = databases.get(EnvironmentConfig.dynamicDatabaseName);
		// Deleting the class row and all its field rows before inserting makes this a full
		// replacement. Re-saving a class drops fields it no longer lists and gives its fields new
		// generated ids. fieldsList is only rebuilt by loadFieldsInCache.
		sqLiteDB.execSQL("DELETE FROM Classes WHERE class_id = ?", new Object[]{cls.getId()});
		sqLiteDB.execSQL("DELETE FROM Fields WHERE class_id = ?", new Object[]{cls.getId()});
		sqLiteDB.execSQL("INSERT INTO Classes VALUES (?,?,?)", new Object[]{cls.getId(), cls.getLabel(), cls.getVersion()});
		// Fields and sensors are stored alike in Fields under the class id.
		for (ClassField f : cls.getField()) {
			sqLiteDB.execSQL("INSERT INTO Fields VALUES(NULL, ?, ?, ?)", new Object[]{cls.getId(), f.getDat().getTyp(), f.getId()});
		}
		for (ClassSensor cs : cls.getSensor()) {
			sqLiteDB.execSQL("INSERT INTO Fields VALUES(NULL, ?, ?, ?)", new Object[]{cls.getId(), cs.getDat().getTyp(), cs.getId()});
		}
	}

	@Override
	public boolean classExists(Integer classId, Integer version) {
		SQLiteDatabase sqLiteDB = databases.get(EnvironmentConfig.dynamicDatabaseName);
		// Id and version are concatenated into the where text. The result is true only when a
		// Classes row matches both; a null argument gives "= null", which matches no row.
		Cursor queryR = sqLiteDB.query("Classes", new String[]{"class_id"}, " class_id = "+classId+" and version = "+version, null, null, null, null);
		boolean isDefined = true;
		if (queryR.getCount() == 0) {
			queryR.close();
			isDefined = false;
		}else{
			queryR.close();
		}
		return isDefined;
	}

	@Override
	public StaticDataList getStaticData(String grp, String aKey, boolean returnWithoutValues) {
		SQLiteDatabase sqLiteDB = databases.get(EnvironmentConfig.staticDatabaseName);
		StaticDataList statics = new StaticDataList();
		getLogger().debug("RECHERCHE de grp : {} key : {}", grp, aKey);
		// grp is matched with LIKE. A null aKey drops the key condition, so the whole group is
		// returned.
		String where = " grp LIKE ?";
		String[] whereArgs = new String[] {String.valueOf(grp)};
		if(aKey != null){
			where += " AND aKey LIKE ?";
			whereArgs = new String[] {String.valueOf(grp), aKey};
		}
		// The same returnWithoutValues flag chooses the columns and tells dataFromCursor whether
		// column 2 exists.
		Cursor c = sqLiteDB.query("StaticData", returnWithoutValues ? STATIC_DATA_COLUMNS_NO_VALUES : STATIC_DATA_COLUMNS_ALL, where, whereArgs, null, null, null);
		statics = dataFromCursor(c, returnWithoutValues);
		c.close();
		return statics;

	}

	/**
	 * Builds one query that unions the caller's float select over from with the string select over
	 * countFrom, both under the same where text. Each select must yield columns in the order read
	 * below: measurement id, device id, idx, time, string value, float value, field id and class
	 * id. The ordering uses the aliases time and idx. One cursor row is one value, so each
	 * measurement spans several rows.
	 */
	@Override
	public DynamicDataList<MeasurementData> readMeasurementData(String selectFloat, String selectString, String from, String countFrom, String where, Integer skip, Integer limit, FilterResult.OrderByType orderByClause) throws SQLException {
		DynamicDataList<MeasurementData> dynamicDatas = new DynamicDataList<MeasurementData>();

		StringBuilder query = new StringBuilder();
		query.append("SELECT * FROM (");

		// Query for float
		query.append(selectFloat);
		query.append(" from ");
		query.append(from);
		query.append(" where ");
		query.append(where);

		// Query for string
		query.append(" UNION ALL ");
		query.append(selectString);
		query.append(" from ");
		query.append(countFrom);
		query.append(" where ");
		query.append(where);   

		query.append(") as result ORDER BY time ");
		query.append(orderByClause.toString());
		query.append(",idx ");
		query.append(orderByClause.toString());

		// limit is treated as an end position in value rows, not as a page size. Example: skip 20
		// and limit 50 give "LIMIT 20, 30"; with no skip, limit 50 gives "LIMIT 50".
		if (limit != null) {
			query.append(" LIMIT ");
			if (skip != null) {
				query.append(skip).append(", ");
			}
			query.append(limit - (skip != null ? skip : 0));
		}

		SQLiteDatabase sqLiteDB = databases.get(EnvironmentConfig.dynamicDatabaseName);
		getLogger().debug("Read Measurements query : {}", query.toString());

		Cursor result = null;
		try {
			result = sqLiteDB.rawQuery(query.toString(), new String[0]);

			int countLimit = 0;
			if (result.getCount() != 0 && result.moveToFirst()) {
				while (!result.isAfterLast()) {
					MeasurementData m = new MeasurementData();
					// Device id is turned into its epc through the devices cache from loadDevices.
					String epc = devices.get(result.getInt(1));
					m.setEpc(epc);
					int cid = result.getInt(7);
					m.setCls(cid);
					m.setId(result.getInt(0));
					m.setDid(result.getInt(2));
					m.setTstamp(result.getLong(3));

					// Rows of the same measurement are consecutive: gather all their values
					int lastId = result.getInt(0);
					List<DDValue> listVal = new ArrayList<DDValue>();
					// Gathers the values of one measurement. When the id changes, the cursor
					// already points at the next measurement's first row, so the outer loop starts
					// there without moving. When moveToNext fails the cursor is after last and the
					// outer loop ends.
					do {
						int fid = result.getInt(6);
						String ffid = getFieldName(cid, fid);

						// Valeur decimal a 10 chiffres
						Object valeur = result.getString(4);
						// A null string column means the row came from the float select, so the
						// value is read from column 5 as a float.
						if (valeur == null) {
							valeur = result.getFloat(5);
						}
						listVal.add(new DDValue(ffid, valeur));
						// Counts value rows rather than measurements, to match the value-row LIMIT
						// above.
						countLimit++;
					} while (result.moveToNext() && result.getInt(0) == lastId);

					m.setValues(listVal);
					dynamicDatas.add(m);
				}
			}
			// Tag result according to applied filter
			manageAppliedLimitInformation(skip, limit, dynamicDatas, countLimit);
		} finally {
			if (result != null) {
				result.close();
			}
		}
		return dynamicDatas;
	}

	@Override
	public DynamicDataList<ProcessData> readProcessData(String from, String where, Integer skip, Integer limit, FilterResult.OrderByType orderByClause) throws SQLException {
		DynamicDataList<ProcessData> dynamicDatas = new DynamicDataList<ProcessData>();

		StringBuilder query = new StringBuilder();
		query.append("SELECT " +
				"processus.process_result_id as sid, " +
				"processus.device_id as device_id, " +
				"processus.timestamp as time, " +
				"processus.process_id as pid, " +
				"processus.event as evt, " +
				"appareils_processus.class_id as cid from ");
		query.append(from);
		// The where clause is optional here, unlike readMaintenanceData where it is always
		// appended.
		if ((where != null) && (where.length() != 0)) {
			query.append(" where ");
			query.append(where);
		}
		query.append(" ORDER BY time ");
		query.append(orderByClause.toString());
		if (limit != null) {
			query.append(" LIMIT ");
			if (skip != null) {
				query.append(skip.toString()).append(", ");
			}
			query.append(limit.toString());
		}

		SQLiteDatabase sqLiteDB = databases.get(EnvironmentConfig.dynamicDatabaseName);

		Cursor result = null;  

		Cursor valueR = null;
		Cursor staticR = null;
		try {
			result = sqLiteDB.rawQuery(query.toString(), new String[0]);

			int countLimit = 0;
			// moveToNext from the initial position visits every row, starting with the first.
			while ((result.moveToNext()) && (!result.isAfterLast())) {
				countLimit++;
				ProcessData p = new ProcessData();
				String epc = devices.get(result.getInt(1));
				p.setEpc(epc);
				p.setCls(result.getInt(5));
				p.setId(result.getInt(0));
				p.setTstamp(result.getLong(2));
				p.setPid(result.getInt(3));
				p.setEvt(result.getInt(4));

				int lastId = result.getInt(0);
				// Only event 6 results carry values or static data, matching what
				// insertDynamicDatas stores; other results keep whatever a new ProcessData holds.
				if (p.getEvt() == 6) {				
					List<DDValue> listVal = new ArrayList<DDValue>();
					StringBuilder queryValue = new StringBuilder();
					queryValue.append("SELECT " +
							"f.name as fname, " +
							"prv.value as valeur from Process_Results_Values prv INNER JOIN Fields f ON (prv.field_id = f.field_id) WHERE prv.process_result_id = ");
					queryValue.append(lastId);

					try {
						valueR = sqLiteDB.rawQuery(queryValue.toString(), new String[0]);
						// On an empty result moveToFirst leaves the cursor after last, so the loop
						// adds nothing.
						valueR.moveToFirst();

						while (!valueR.isAfterLast()) {
							// Values are read back as strings, the form in which saveValues stored
							// them.
							listVal.add(new DDValue(valueR.getString(0), valueR.getString(1)));
							valueR.moveToNext();
						}
					} finally {
						if (valueR != null) {
							valueR.close();
						}
					}

					// Static data is read only when the result has no field values.
					if (listVal.size() == 0) {
						List<StaticData> listStat = new ArrayList<StaticData>();
						StringBuilder queryStatic = new StringBuilder();
						queryStatic.append("SELECT " +
								"prm.grp as grp, " +
								"prm.aKey as cle, " +
								"prm.value as valeur FROM Process_Results_Map prm WHERE prm.process_result_id = ");
						queryStatic.append(lastId);

						try {
							staticR = sqLiteDB.rawQuery(queryStatic.toString(), new String[0]);
							staticR.moveToFirst();

							while (!staticR.isAfterLast()) {
								listStat.add(new StaticData(staticR.getString(0), staticR.getString(1), staticR.getString(2)));
								staticR.moveToNext();
							}
						} finally {
							if (staticR != null) {
								staticR.close();
							}
						}
						p.setStaticData(listStat);
					}
					p.setValues(listVal);
				}
				dynamicDatas.add(p);
			}
			// Tag result according to applied filter
			manageAppliedLimitInformation(skip, limit, dynamicDatas, countLimit);
		} finally {
			if (result != null) {
				result.close();
			}
		}

		return dynamicDatas;
	}

	@Override
	public DynamicDataList<MaintenanceData> readMaintenanceData(String from, String where, Integer skip, Integer limit, FilterResult.OrderByType orderByClause) throws SQLException {
		DynamicDataList<MaintenanceData> dynamicDatas = new DynamicDataList<MaintenanceData>();

		StringBuilder query = new StringBuilder();
		query.append("SELECT " +
				"maintenance.status_id as sid, " +
				"maintenance.device_id as device_id, " +
				"maintenance.timestamp as time, " +
				"sv.value as valeur, " +
				"sv.field_id as field_id, " +
				"appareils_maintenance.class_id as cid from ");
		query.append(from);
		query.append(" where ");
		query.append(where);
		query.append(" ORDER BY time ");
		query.append(orderByClause.toString());
		if (limit != null) {
			query.append(" LIMIT ");
			if (skip != null) {
				query.append(skip.toString()).append(", ");
			}
			query.append(limit.toString());
		}
		SQLiteDatabase sqLiteDB = databases.get(EnvironmentConfig.dynamicDatabaseName);

		Cursor result = null;
		try {
			result = sqLiteDB.rawQuery(query.toString(), new String[0]);

			int countLimit = 0;
			if (result.getCount() != 0 && result.moveToFirst()) {
				while (!result.isAfterLast()) {
					MaintenanceData m = new MaintenanceData();
					String epc = devices.get(result.getInt(1));
					m.setEpc(epc);
					int cid = result.getInt(5);
					m.setCls(cid);
					m.setId(result.getInt(0));
					m.setTstamp(result.getLong(2));

					int lastId = result.getInt(0);
					List<DDValue> listVal = new ArrayList<DDValue>();
					do {
						int fid = result.getInt(4);
						// Field names fall back to class 0 as in getFieldName, but a name found in
						// neither map is kept as null instead of raising an error.
						String ffid = fieldsList.get(cid).inverse().get(fid);
						if (ffid == null) {
							ffid = fieldsList.get(0).inverse().get(fid);
						} 
						listVal.add(new DDValue(ffid, result.getString(3)));
						countLimit++;
					} while (result.moveToNext() && result.getInt(0) == lastId);
					m.setValues(listVal);
					dynamicDatas.add(m);
				}
			}
			// Tag result according to applied filter
			manageAppliedLimitInformation(skip, limit, dynamicDatas, countLimit);
		} finally {
			if (result != null) {
				result.close();
			}
		}
		return dynamicDatas;
	}

	/**
	 * Compare number of effective query results with requested limit to inform user that NOT all results required have been returned
	 * @param skip requested offset
	 * @param limit requested limit
	 * @param dynamicDatas result to tag, if applicable
	 * @param countLimit number effective number of results obtained
	 */
	private void manageAppliedLimitInformation(Integer skip, Integer limit, DynamicDataList<?> dynamicDatas, int countLimit) {
		// The tag applies only when the number of rows read equals limit minus skip, that is when
		// the LIMIT was reached. The last entity is then removed and the list records limit minus
		// that entity's value count. Example: limit 10, no skip, measurements with 4, 4 and 2
		// values give count 10; the third is dropped and 8 is recorded.
		if ((limit != null) && (countLimit == limit - (skip != null ? skip : 0))) {
			DynamicData d = (DynamicData) dynamicDatas.remove(dynamicDatas.size() - 1);
			dynamicDatas.setAppliedLimitation(limit - d.getValues().size());
		}
	}

	@Override
	public void deleteStaticData(String grp, String aKey) {
		SQLiteDatabase sqLiteDB = databases.get(EnvironmentConfig.staticDatabaseName);
		// A null or empty aKey makes coalesce(length(?),0)=0 true and deletes the whole group.
		// Otherwise rows must match aKey with LIKE. The key is bound twice because it fills two
		// placeholders.
		sqLiteDB.delete("StaticData", "  grp LIKE ? AND (coalesce(length(?),0)=0 OR aKey LIKE ?)",
				new String[] {String.valueOf(grp), aKey == null ? "" : aKey, aKey == null ? "" : aKey});
	}

	@Override
	public void deleteDynamicData(String from, String where) {
		SQLiteDatabase sqLiteDB = databases.get(EnvironmentConfig.dynamicDatabaseName);

		Cursor result = null;
		try
		{
			String keyId;
			String idColumn = "";
			String tableId = "";
			String assocTable = "";
			String secondAssocTable = "";
			String keyName = "";

			if (from.contains("mesure")) {
				idColumn = "mesure.measurement_id";
				keyName = "measurement_id = ";
				tableId = "Measurements";
				assocTable = "Measurement_Values_String";
				secondAssocTable = "Measurement_Values_Float";
			} else if (from.contains("maintenance")) {
				idColumn = "maintenance.status_id";
				keyName = "status_id = ";
				tableId = "Status";
				assocTable = "Status_Values";
			} else if (from.contains("processus")) {
				idColumn = "processus.process_result_id";
				keyName = "process_result_id = ";
				tableId = "Process_Results";
				assocTable = "Process_Results_Values";
				secondAssocTable = "Process_Results_Map";
			} 

			// SQLiteDatabase.query places from after FROM as-is, so it can hold the aliased joins
			// the readers also use.
			result = sqLiteDB.query(from, new String[]{idColumn}, where, null, null, null, null);
			while (result.moveToNext()) {
				keyId = result.getInt(0) + "";
				sqLiteDB.delete(assocTable, keyName + keyId, null);

				if (secondAssocTable.length() != 0) {
					sqLiteDB.delete(secondAssocTable, keyName + keyId, null);
				}
				sqLiteDB.delete(tableId, keyName + keyId, null);
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}

	/**
	 * Extrait le résultat d'une requete dans une StaticDataList
	 * @param c
	 * @param returnWithoutValues
	 * @return
	 */
	private StaticDataList dataFromCursor(Cursor c, boolean returnWithoutValues){
		StaticDataList staticDatas = new StaticDataList();
		if (c.getCount() == 0) {
			return staticDatas;
		}

		while(c.moveToNext()){
			staticDatas.add(new StaticData(c.getString(0), c.getString(1), returnWithoutValues ? null : c.getString(2)));
		}
		return staticDatas;
	}

	@Override
	public int saveDevice(String epc, Integer clsId) {
		SQLiteDatabase sqLiteDB = databases.get(EnvironmentConfig.dynamicDatabaseName);
		ContentValues values = new ContentValues(); 
		values.put("device_epc" , epc); 
		values.put("class_id" , clsId); 
		// insert returns the new row id, or -1 if the row could not be inserted, and the id is
		// narrowed to int. The devices and classesByDeviceId caches are filled only by
		// loadDevices.
		long latestInsertedRowId =  sqLiteDB.insert("Devices", null, values); 
		return (int) latestInsertedRowId;
	}

	@Override
	public void loadFieldsInCache() {
		// Replaces the whole cache, so changes made through insertClass only become visible to
		// validation and name lookups after this runs.
		fieldsList = new HashMap<>();
		SQLiteDatabase sqLiteDB = databases.get(EnvironmentConfig.dynamicDatabaseName);
		Cursor fields = null;
		try
		{
			fields = sqLiteDB.query("Fields", new String[]{"field_id", "class_id", "name"}, null, null, null, null, null);
			if (fields.getCount() != 0) {
				while (fields.moveToNext()) {
					// Groups fields by class id into name-to-id BiMaps. A repeated name in a class
					// overwrites its id. Guava's BiMap.put throws if the same id is already bound
					// to another name in that class map.
					BiMap<String, Integer> hmap = fieldsList.get(fields.getInt(1));
					if (hmap == null) {
						hmap = HashBiMap.create();
						fieldsList.put(fields.getInt(1), hmap);
					}
					hmap.put(fields.getString(2),  fields.getInt(0));
				}
			}
		} finally {
			if (fields != null) {
				fields.close();
			}
		}
	}

	@Override
	public ReadExportDataAnswer.ExportDataAnswerBuilder readMeasurementDataForExport(String selectFloat, String selectString, String from, String countFrom, String where, Integer skip,
			Integer limit, FilterResult.OrderByType orderByClause, Long frequence, Long start, String outputFormat) throws SQLException {
		// TODO: not implemented yet
		return null;
	}

	@Override
	public boolean cancelExport(String outputFormat) {
		// TODO: not implemented yet
		return false;
	}

	@Override
	public List<Object> getDatabaseInfo(Integer accuracy) {
		// TODO : not implemented yet
		throw new RuntimeException("Not implemented yet");
	}

	@Override
	public List<Object> getDeviceInfo(String epc, int accuracy) {
		// TODO : not implemented yet
		throw new RuntimeException("Not implemented yet");
	}

	@Override
	public void resetDynamicData() {
		SQLiteDatabase sqLiteDB = databases.get(EnvironmentConfig.dynamicDatabaseName);
		// A null where clause deletes every row of each table, in the order given by
		// dynamicDataTables.
		for (String table : dynamicDataTables) {
			sqLiteDB.delete(table, null, null);
		}
	}

	@Override
	public Map<String, Integer> getNbRecordsPerTable() {
		SQLiteDatabase database = databases.get(EnvironmentConfig.dynamicDatabaseName);
		Map<String, Integer> res = new HashMap<String, Integer>();
		int count = 0;
		Cursor requete = null;
		try {
			requete = database.rawQuery("select count(*) from Measurements", null);
			requete.moveToFirst();
			count = requete.getInt(0);
			requete.close();
			res.put("Measurements", count);

			requete = database.rawQuery("select count(*) from Process_Results", null);
			requete.moveToFirst();
			count = requete.getInt(0);
			requete.close();
			res.put("Process_Results", count);

			requete = database.rawQuery("select count(*) from Status", null);
			requete.moveToFirst();
			count = requete.getInt(0);
			res.put("Status", count);
		} finally {
			if (requete != null) {
				requete.close();
			}
		}
		return res;
	}

	@Override
	public void beginTransaction(String db) {
		SQLiteDatabase sqLiteDB = databases.get(db);
		// Begins a transaction on the named database, which must be open.
		sqLiteDB.beginTransaction();
	}

	@Override
	public void endTransaction(String db) {
		SQLiteDatabase sqLiteDB = databases.get(db);
		if (sqLiteDB != null) {
			// A name that is not open is skipped here instead of failing. Android's endTransaction
			// commits only if setTransactionSuccessfull was called after beginTransaction, and
			// rolls back otherwise.
			sqLiteDB.endTransaction();
		}
	}

	@Override
	public void setTransactionSuccessfull(String db) {
		SQLiteDatabase sqLiteDB = databases.get(db);
		sqLiteDB.setTransactionSuccessful();
	}

	@Override
	public void loadDevices() throws SQLException {
		// Both caches are replaced before reading, so an empty Devices table leaves them empty and
		// not stale. The early returns still pass through finally, which closes the cursor.
		devices = HashBiMap.create();
		classesByDeviceId = new HashMap<>();
		SQLiteDatabase sqLiteDB = databases.get(EnvironmentConfig.dynamicDatabaseName);
		Cursor c = null;
		try {
			c = sqLiteDB.rawQuery("SELECT device_id, device_epc, class_id from Devices", new String[0]);
			if (c.getCount() == 0)
				return;
			if (!c.moveToFirst())
				return;
			while (!c.isAfterLast()) {
				// devices maps device id to epc as a BiMap, so two devices with the same epc make
				// the put throw.
				devices.put(c.getInt(0), c.getString(1));
				classesByDeviceId.put(c.getInt(0), c.getInt(2));
				c.moveToNext();
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	public void createMeasurementsUniqueConstraint() throws SQLException {
		// TODO Implement for real
		throw new RuntimeException("Not implemented yet");
	}

	@Override
	public void dropDatabase(String name) throws Exception {
		switch(EnvironmentConfig.database){
		case MYSQL:
			throw new Exception("Not implemented yet");
		case SQLITE:
			getLogger().error("Drop database not implemented yet");
			break;
		default:
			break;
		}
	}

	@Override
	public void updateLastIndexInStaticData(String key, String table) throws Exception {
		// Saves the latest generated id of the dynamic database, as text, under group
		// "component_data_logger" and the given key.
		StaticDataModule.insertSingleInStaticDataDB("component_data_logger", key, String.valueOf(selectLastId(table)));
	}

	/**
	 * Retourne le dernier identifiant inséré dans la base dynamique.
	 * @param table
	 * @return le dernier rowid inséré
	 * @throws Exception si le type de base n'est pas géré
	 */
	private Long selectLastId(String table) throws Exception{
		SQLiteDatabase sqLiteDB = databases.get(EnvironmentConfig.dynamicDatabaseName);
		switch (EnvironmentConfig.database) {
		case SQLITE :
			SQLiteStatement sqliteId =  sqLiteDB.compileStatement("select last_insert_rowid()");
			try {
				return sqliteId.simpleQueryForLong();
			} finally {
				sqliteId.close();
			}
		default :
			throw new Exception("Unknown EnvironmentConfig database : " + EnvironmentConfig.database);
		}
	}

	@Override
	protected void updateDeviceClass(int deviceId, int newClassOrbitrackId) throws SQLException {
		SQLiteDatabase sqLiteDB = databases.get(EnvironmentConfig.dynamicDatabaseName);
		// Points an existing device at a new class; the in-memory classesByDeviceId cache is not
		// updated here.
		sqLiteDB.execSQL("UPDATE Devices SET class_id=? WHERE device_id=?", new Object[]{newClassOrbitrackId, deviceId});
	}

	@Override
	public DynamicDataList<MeasurementData> readMeasurementDataWithDecimation(String selectFloat, String selectString, String from, String countFrom,
			String where, int decimation, FilterResult.OrderByType orderByClause) throws SQLException {
		// TODO : not implemented yet
		return null;
	}

	@Override
	public int countData(String countFrom, String[]... params) throws SQLException {
		StringBuilder sb = new StringBuilder("SELECT COUNT(id) FROM (");
		for (int i = 0; i < params.length; i++) {
			if (i > 0) {
				sb.append(" UNION ");
			}
			sb.append(params[i][0]).append(" FROM ").append(params[i][1]).append(" where ").append(countFrom).append(") as t").append(i + 1);
		}
		sb.append(") as count_table");
		getLogger().debug("Count query : {}", sb);
		SQLiteDatabase sqLiteDB = databases.get(EnvironmentConfig.dynamicDatabaseName);
		try (Cursor res = sqLiteDB.rawQuery(sb.toString(), null)) {
			// An empty cursor gives 0. try-with-resources closes the cursor.
			return res.moveToFirst() ? res.getInt(0) : 0;
		}
	}
}
