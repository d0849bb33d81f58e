/*
 * Gives static access to a key-value table of (grp, aKey, value) rows in the static database,
 * going through the DBManager singleton. Each operation that touches the database holds the one
 * shared lock and opens the static database before using it. createStaticDataTable creates the
 * database and table first; it drops the dynamic database when no databaseVersion row is present,
 * and then records the library version. Inserts run inside a transaction whose end is always
 * called from a finally block, and reads tag the returned list with the group, key and keys-only
 * flag that were queried.
 */
package com.pridavex.orbitrack.library.database;

import com.pridavex.orbitrack.library.configuration.Config;
import com.pridavex.orbitrack.library.configuration.EnvironmentConfig;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.database.entities.StaticDataList;
import com.pridavex.orbitrack.library.exceptions.DatabaseConnectionException;

import java.sql.SQLException;
import java.util.List;

public class StaticDataModule {

  /**
   * A single monitor for every method here, so static-data operations in this class run one at a
   * time; it does not block other code that uses DBManager directly.
   */
  private static final Object locked = new Object();

  public static void createStaticDataTable() throws Exception {
    synchronized (locked) {
      DBManager dbManager = DBManager.getInstance();

      dbManager.createDatabase(EnvironmentConfig.staticDatabaseName);
      dbManager.open(EnvironmentConfig.staticDatabaseName);
      String sql = "";
      // The DDL depends on the configured engine; the MySQL form sets column lengths and the
      // MyISAM storage engine.
      if (EnvironmentConfig.database == EnvironmentConfig.Database.SQLITE) {
        sql = "CREATE TABLE IF NOT EXISTS StaticData (grp TEXT, aKey TEXT, value TEXT);";
      }
      if (EnvironmentConfig.database == EnvironmentConfig.Database.MYSQL) {
        sql = "CREATE TABLE IF NOT EXISTS StaticData (grp VARCHAR(255), aKey VARCHAR(255), value TEXT) ENGINE = MYISAM;";
        // The ping task is scheduled only for MySQL; SQLite gets no keep-alive.
        dbManager.schedulePingDBTask(EnvironmentConfig.staticDatabaseName);
      }

      dbManager.createTable(EnvironmentConfig.staticDatabaseName, sql);

      // No database version stored: clean dynamic data
      List<StaticData> datas = dbManager.getStaticData("orbitrackLibraryVersion", "databaseVersion", false);
      // If there is no row for group orbitrackLibraryVersion and key databaseVersion, the whole
      // dynamic database is dropped before the library version is written.
      if (datas.isEmpty()) {
        dbManager.dropDatabase(EnvironmentConfig.dynamicDatabaseName);
      }

      // Insert current library version
      dbManager.insertStaticData("orbitrackLibraryVersion", "libraryVersion", Config.LIBRARY_VERSION);
    }
  }

  public static void pingStaticDatabase() throws Exception {
    synchronized (locked) {
      DBManager dbManager = DBManager.getInstance();
      dbManager.open(EnvironmentConfig.staticDatabaseName);
      // Opens before pinging so that the ping runs on this database's connection.
      dbManager.pingDataBase(EnvironmentConfig.staticDatabaseName);
    }
  }

  public static void insertInStaticDataDB(java.util.List<StaticData> values) throws Exception {
    synchronized (locked) {
      DBManager dbManager = DBManager.getInstance();
      try {
        dbManager.open(EnvironmentConfig.staticDatabaseName);
        // All rows of the list go into one transaction, and success is marked only after the loop
        // ends without an exception.
        dbManager.beginTransaction(EnvironmentConfig.staticDatabaseName);
        for (StaticData staticData : values) {
          dbManager.insertStaticData(staticData.getGroup(), staticData.getKey(), staticData.getValue());
        }
        dbManager.setTransactionSuccessfull(EnvironmentConfig.staticDatabaseName);
      } finally {
        if (dbManager != null) {
          dbManager.endTransaction(EnvironmentConfig.staticDatabaseName);
        }
      }
    }
  }

  /**
   * Kept for callers that still pass a StaticData object; the lock is taken inside the overload it
   * calls.
   */
  @Deprecated
  public static void insertSingleInStaticDataDB(StaticData data) throws DatabaseConnectionException, SQLException {
    StaticDataModule.insertSingleInStaticDataDB(data.getGroup(), data.getKey(), data.getValue());
  }

    public static void insertSingleInStaticDataDB(String grp, String key, Object value) throws DatabaseConnectionException, SQLException {
    synchronized (locked) {
      DBManager dbManager = DBManager.getInstance();

      try {
        dbManager.open(EnvironmentConfig.staticDatabaseName);
        dbManager.beginTransaction(EnvironmentConfig.staticDatabaseName);
        // value.toString() throws NullPointerException for a null value before anything is
        // written, and endTransaction still runs in the finally block.
        dbManager.insertStaticData(grp, key, value.toString());
        dbManager.setTransactionSuccessfull(EnvironmentConfig.staticDatabaseName);
      } finally {
        if (dbManager != null) {
          dbManager.endTransaction(EnvironmentConfig.staticDatabaseName);
        }
      }
    }
  }

  public static List<StaticData> getStaticData(String grp, String key) throws Exception {
    return getStaticDataInt(grp, key, false);
  }

  public static List<StaticData> getStaticKeys(String grp, String key) throws Exception {
    return getStaticDataInt(grp, key, true);
  }

  /**
   * getStaticData passes fieldsOnly false and getStaticKeys passes true; the same value is stored
   * on the list with setOnlyKeys, along with the queried group and key.
   */
  private static List<StaticData> getStaticDataInt(String grp, String key, boolean fieldsOnly) throws DatabaseConnectionException, SQLException {
    synchronized (locked) {
      DBManager dbManager = DBManager.getInstance();

      dbManager.open(EnvironmentConfig.staticDatabaseName);
      StaticDataList staticInfo = dbManager.getStaticData(grp, key, fieldsOnly);
      staticInfo.setQueriedGroup(grp);
      staticInfo.setQueriedKey(key);
      staticInfo.setOnlyKeys(fieldsOnly);
      return staticInfo;
    }
  }

  /**
   * Returns null when there is no matching row. With several matches it returns the first one, in
   * whatever order the DBManager query produced.
   */
  public static StaticData getSingleStaticData(String grp, String key) throws Exception {
    List<StaticData> datas = getStaticData(grp, key);
    if(datas.isEmpty()) {
      return null;
    } else {
      return datas.get(0);
    }
  }

  /**
   * Deletes directly, without the transaction used by the insert methods.
   */
  public static void deleteStaticData(String grp, String key) throws DatabaseConnectionException, SQLException {
    synchronized (locked) {
      DBManager dbManager = DBManager.getInstance();
      dbManager.open(EnvironmentConfig.staticDatabaseName);
      dbManager.deleteStaticData(grp, key);
    }
  }
}
