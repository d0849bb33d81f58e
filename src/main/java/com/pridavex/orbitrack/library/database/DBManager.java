/*
 * Provides one shared database-access object and caches of known devices. getInstance creates it
 * lazily as AndroidDBHelper or WindowsDBHelper, depending on EnvironmentConfig.ON_ANDROID at the
 * first call, and later changes to the flag have no effect. Subclasses implement the SQL-level
 * operations: opening, creating and dropping databases, transactions, and reading and writing
 * static, measurement, maintenance and process data. This class itself only implements
 * checkDevices, getDeviceId, getClassForDeviceId and getFieldId. These work on three in-memory
 * caches that the abstract loaders are relied on to fill, and a device's class is written both to
 * the database and to the cache.
 */
package com.pridavex.orbitrack.library.database;

import com.google.common.collect.BiMap;
import com.pridavex.orbitrack.api.orbiedge.business.ClassOrbitrack;
import com.pridavex.orbitrack.library.configuration.EnvironmentConfig;
import com.pridavex.orbitrack.library.database.entities.DynamicData;
import com.pridavex.orbitrack.library.database.entities.DynamicDataList;
import com.pridavex.orbitrack.library.database.entities.MaintenanceData;
import com.pridavex.orbitrack.library.database.entities.MeasurementData;
import com.pridavex.orbitrack.library.database.entities.ProcessData;
import com.pridavex.orbitrack.library.database.entities.StaticDataList;
import com.pridavex.orbitrack.library.dataloggermodule.ReadExportDataAnswer;
import com.pridavex.orbitrack.library.exceptions.DatabaseConnectionException;
import com.pridavex.orbitrack.library.utils.datafilterreader.FilterResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database manager, implemented for Android or Windows depending on the
 * {@link com.pridavex.orbitrack.library.configuration.EnvironmentConfig#ON_ANDROID} flag.
 *
 */
public abstract class DBManager {

    private static final String LOGGER_NAME = "DBManager";

    private static DBManager dbManagerInstance;

    public static DBManager getInstance() {
        // The subclass is chosen once, when the instance is still null, so ON_ANDROID must already
        // be set before the first call to getInstance.
        if (dbManagerInstance == null) {
            if (EnvironmentConfig.ON_ANDROID)
                dbManagerInstance = new AndroidDBHelper();
            else
                dbManagerInstance = new WindowsDBHelper();
        }

        return dbManagerInstance;
    }

    /**
     * The logger is looked up on each call under the fixed name DBManager, so both subclasses log
     * to the same logger.
     */
    public Logger getLogger() {
        return LoggerFactory.getLogger(LOGGER_NAME);
    }

    public abstract void open(String databaseName) throws DatabaseConnectionException;

    public abstract void close(String databaseName);

    public abstract void createDatabase(String databaseName) throws DatabaseConnectionException;

    public abstract void dropDatabase(String databaseName) throws Exception;

    public abstract void pingDataBase(String databaseName) throws Exception;

    public abstract void createTable(String databaseName, String sql) throws SQLException;

    /**
     * StaticDataModule calls these in order: begin, then setTransactionSuccessfull only after
     * every write has succeeded, then endTransaction in a finally block, so a failed write ends
     * the transaction without the success mark.
     */
    public abstract void beginTransaction(String databaseName) throws SQLException;

    public abstract void setTransactionSuccessfull(String databaseName);

    public abstract void endTransaction(String databaseName) throws SQLException;

    public abstract void update(String sql) throws SQLException;

    protected abstract void updateDeviceClass(int deviceId, int classeId) throws SQLException;

    public abstract int saveDevice(String epc, Integer classe) throws Exception;

    public abstract void loadDevices() throws SQLException;

    public abstract List<Object> getDeviceInfo(String epc, int accuracy) throws SQLException;

    public abstract List<Object> getDatabaseInfo(Integer accuracy) throws SQLException;

    public abstract boolean classExists(Integer classId, Integer classVersion) throws SQLException;

    public abstract void insertClass(ClassOrbitrack classOrbitrack) throws SQLException;

    public abstract void insertDynamicDatas(List<? extends DynamicData> datas) throws Exception;

    public abstract void loadFieldsInCache() throws SQLException;

    // Caches of devices, their classes and fields
    protected BiMap<Integer, String> devices = null;
    protected Map<Integer, Integer> classesByDeviceId = null;
    /**
     * Each inner BiMap maps a field key to its field id, grouped by an integer key. Nothing here
     * sets this map, so getFieldId throws NullPointerException until it has been filled.
     */
    protected Map<Integer, BiMap<String, Integer>> fieldsList;

    /**
     * Check if device exists in DB and its class update (if necessary)
     *
     * @param epc            Device epc
     * @param classReception Device class
     * @return Device id in DB
     * @throws Exception if the device cannot be saved
     */
    public Integer checkDevices(String epc, Integer classReception) throws Exception {
        // Unlike getDeviceId, this does not load the cache on demand, so devices and
        // classesByDeviceId must already be loaded or this throws NullPointerException.
        Integer clientDeviceId = devices.inverse().get(epc);
        if (clientDeviceId == null) {
            DBManager dbHelper = getInstance();
            try {
                // Unknown device: save it and cache its class
                clientDeviceId = dbHelper.saveDevice(epc, classReception);
                devices.put(clientDeviceId, epc);
                // The class is cached with the new id so that later calls for this EPC take the
                // comparison branch below.
                classesByDeviceId.put(clientDeviceId, classReception);
            } catch (java.sql.SQLException e) {
                throw new Exception("This device class is unknown. Epc = " + epc +
                        " | class = " + classReception, e);
            }
        } else {
            // Unboxing throws NullPointerException if the device is in devices but has no entry in
            // classesByDeviceId.
            int oldClass = classesByDeviceId.get(clientDeviceId);
            // classReception is unboxed, so the values are compared as numbers and not as
            // references. For example, a cached class of 3 and a received class of 5 updates the
            // database and then caches 5, while a received class of 3 changes nothing.
            if (classReception != oldClass) {
                // Class Id has been changed
                // Update device class in devices table
                updateDeviceClass(clientDeviceId, classReception);
                classesByDeviceId.put(clientDeviceId, classReception);
            }
        }

        return clientDeviceId;
    }

    public Integer getDeviceId(String epc) throws SQLException {
        // On first use, the cache is loaded by the subclass; this relies on loadDevices having set
        // devices, or the next line throws NullPointerException.
        if (devices == null) {
            loadDevices();
        }

        return devices.inverse().get(epc);
    }

    public Integer getClassForDeviceId(Integer deviceId) throws SQLException {
        // Checks the class cache rather than devices, so loadDevices runs whenever this map is
        // still null.
        if (classesByDeviceId == null) {
            loadDevices();
        }

        return classesByDeviceId.get(deviceId);
    }

    /**
     * Searches every inner field map, so a key defined in several groups returns several ids; for
     * example, matches with ids 12 and 40 give [12, 40], in the iteration order of fieldsList. The
     * result is an empty list, not null, when nothing matches.
     */
    public List<Integer> getFieldId(String keyToFind) {
        List<Integer> result = new ArrayList<>();

        for (Map<String, Integer> fields : fieldsList.values()) {
            Integer fieldId = fields.get(keyToFind);
            if (fieldId != null) {
                result.add(fieldId);
            }
        }

        return result;
    }

    public abstract int countData(String table, String[]... arguments) throws SQLException;

    public abstract void createMeasurementsUniqueConstraint() throws SQLException;

    public abstract void resetDynamicData() throws SQLException;

    public abstract Map<String, Integer> getNbRecordsPerTable();

    public abstract void schedulePingDBTask(String databaseName);

    public abstract ReadExportDataAnswer.ExportDataAnswerBuilder readMeasurementDataForExport(String epc, String fields, String stringStartDate, String stringEndDate,
                                                                                              String options, Integer limit, Integer page, FilterResult.OrderByType sort_by,
                                                                                              Long exportId, Long headerSize, String format) throws SQLException;

    public abstract void deleteDynamicData(String epc, String field) throws Exception;

    public abstract boolean cancelExport(String exportId);

    public abstract void insertStaticData(String group, String key, String value) throws SQLException;

    public abstract StaticDataList getStaticData(String group, String key, boolean fieldsOnly) throws SQLException;

    public abstract void updateLastIndexInStaticData(String exportName, String aKey) throws Exception;

    public abstract DynamicDataList<MeasurementData> readMeasurementData(String epc, String field, String stringStartDate, String stringEndDate, String options, Integer limit, Integer page, FilterResult.OrderByType sort_by) throws SQLException;

    public abstract DynamicDataList<MeasurementData> readMeasurementDataWithDecimation(String epc, String field, String stringStartDate, String stringEndDate, String options, int samples, FilterResult.OrderByType sort_by) throws SQLException;

    public abstract DynamicDataList<MaintenanceData> readMaintenanceData(String epc, String field, Integer limit, Integer page, FilterResult.OrderByType sort_by) throws SQLException;

    public abstract DynamicDataList<ProcessData> readProcessData(String epc, String field, Integer limit, Integer page, FilterResult.OrderByType sort_by) throws SQLException;

    public abstract void deleteStaticData(String grp, String key) throws SQLException;
}
