package com.pridavex.orbitrack.library.configuration;

/**
 * ON_ANDROID and database must be set before the first DBManager.getInstance() call. The helper
 * chosen then is cached and never replaced.
 */
public class EnvironmentConfig {

    public enum Database {
        SQLITE,
        MYSQL
    }

    // Tells if this client is given to an android platform
    public static boolean ON_ANDROID = false;

    public static String OES_PROCESS_NAME = "orbiedge-release.exe";
    // Path of orbiedge executable
    public static String OES_PATH = "orbiedge/";
    // OrbiEdge no window option flag
    public static boolean OES_NO_WINDOW = true;

    // Tells if OrbiEdgeClient must manage ou not the OrbiEdgeServer
    public static boolean MANAGE_ORBIEDGE_SERVER = false;

    // Default databases type
    public static Database database = Database.SQLITE;

    public static String dbUser = "root";
    public static String dbPass = "root";
    // Database names
    public static String staticDatabaseName = "StaticData";
    /**
     * This database is dropped by StaticDataModule.createStaticDataTable when no databaseVersion
     * record is found.
     */
    public static String dynamicDatabaseName = "DynamicData";
    // Mysql JDBC root url (jdbc:mysql://host:port/)
    public static String mysqlJdbcRootUrl = "jdbc:mysql://127.0.0.1:3306/";

    // Data path where data should be stored
    public static String DATA_PATH = "";

    // Database path where database should be located
    public static String DATABASE_PATH = "";

    //File path where status is stored
    public static String ORBIEDGE_HEARTBEAT_FILE = "orbiedge.tsp";

    /**
     * Semicolon-separated NAME=value pairs. There are four entries here.
     */
    public static String ENVIRONMENT_VARIABLES = "ORBIEDGE_EdgeName=ORBIEDGELOCAL;ORBIEDGE_purge_at_startup=1;ORBIEDGE_Database=0;ORBIEDGE_TCPServer=1";
}
