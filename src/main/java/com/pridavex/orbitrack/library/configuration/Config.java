/*
 * Holds the library's process-wide settings as public static fields that callers read and write
 * directly, with no methods and no setup order beyond class loading. Non-final fields are mutable
 * globals that any code may reassign at runtime; they are not volatile and are never guarded by a
 * lock here, so a change made on one thread is not guaranteed to be seen by another. Final
 * primitive and String fields set from constant expressions are inlined into the classes that use
 * them, so changing one means recompiling those callers too. The last fields hold default XML
 * descriptions of a class and of two processes.
 */
package com.pridavex.orbitrack.library.configuration;

import java.util.logging.Level;

/**
 * Every member is static, so instances carry no state of their own.
 */
public class Config {

    // User-defined configuration variables
    public static Level LOG_LEVEL = Level.FINE;
    /**
     * StaticDataModule.createStaticDataTable writes this value into the static database under
     * group orbitrackLibraryVersion and key libraryVersion on each run.
     */
    public static String LIBRARY_VERSION = "1.8.14android";
    /**
     * Mutable default, so code may reassign it before it is read.
     */
    public static String DEFAULT_EPC = "VESTALIS";

    /**
     * Mutable, so the target can be changed at runtime without recompiling.
     */
    public static String SERVER_UPLOAD_URL = "http://localhost/ot_is_php/upload.php";
    /**
     * Boxed Integer, unlike the final int and long timeouts below, so it can be set to null, and
     * any code that unboxes it would then throw NullPointerException.
     */
    public static Integer TIMEOUT = 300000;

    // OrbiEdge variables
    public static String PACKAGE_NAME = "com.pridavex.orbiedge";
    /**
     * Starts at 0 and is not final, so other code is expected to update it at runtime.
     */
    public static long orbiedge_watchdog = 0L;

    // User-defined Android subprocesses configuration variables
    public static boolean MEASUREMENTS_ACTIVE = true;
    /**
     * Each of these flags is a plain mutable boolean that can be switched off at runtime; four of
     * the five start true.
     */
    public static boolean MAINTENANCE_ACTIVE = true;
    public static boolean PROCESS_ACTIVE = true;
    public static boolean ADDINET_ACTIVE = true;
    /**
     * The only one of the five flags that starts false.
     */
    public static boolean BT_ACTIVE = false;

    // Communication ports configuration variables
    // ADDINET Communication Port
    public static String ADDINET_MODE = "open";
    // BT Communication Port
    public static String BT_MODE = "open";
    // Supported devices lists
    public static String ADDINET_DEVS = "";
    /**
     * Both device lists start as empty strings, not null, so string methods can be called on them
     * without a null check.
     */
    public static String BT_DEVS = "";
    // Addinet port
    public static String ADDINET_PORT = "auto";
    // Second addinet port
    public static String ADDINET_PORT2 = null;
    // Communication port type
    public static int EQUIPEMENT_TYPE = 2;
    // Communication port rate
    public static Integer ADDINET_RATE = 57600;

    /**
     * Boxed like TIMEOUT, so reading it as an int throws NullPointerException if someone sets it
     * to null.
     */
    public static Integer HEART_BEAT_MAX_DELAY = 10000;

    //OrbitrackWrapper settings
    public static String ORBIEDGE_HOST = "127.0.0.1";
    /**
     * The host is the IPv4 loopback address, so with these defaults the wrapper reaches a server
     * on the same machine at this port.
     */
    public static int ORBIEDGE_PORT = 17015;

    // Max number of module restarts in case of crash
    public static final int MAX_RESTARTS = 10;
    // OrbiEdge check interval
    public static final long ORBIEDGE_WINDOWS_CHECK_INTERVAL = 5000;
    // Time waiting for modules start and stop actions
    public static final long START_MODULE_TIMEOUT = 20000;
    /**
     * Same value as START_MODULE_TIMEOUT; as final constants, both are inlined into callers at
     * compile time.
     */
    public static final long STOP_MODULE_TIMEOUT = 20000;
    // Time between two actions
    public static final int TIME_BETWEEN_ACTIONS = 1000;
    // Time between two children starts
    public static final long TIME_BETWEEN_STARTS = 20000;
    /**
     * Final long, so unlike the mutable TIMEOUT it cannot be changed at runtime.
     */
    public static final long TIME_BETWEEN_PINGS = 300000;

    // Process settings
    public static final int PROCESS_DEFAULT_TIMEOUT = 60 * 1000;

    // Log directory name
    public static final String LOG_DIRECTORY = "logsOrbiEdgeClient";

    // Database neutral settings
    public static String DATABASE_VERSION = "1.6";

    // ILIS default presentaion
    public final static String baseConfig = "<cla id=\"0\"><lbl>ILIS</lbl><des>ILIS</des><mst><fie id=\"FIE_NICKNAME\" adr=\"10E0\" role=\"nickname\"><lbl>nickname-32</lbl><des>nickname, 32 text octets</des><dat typ=\"str\" len=\"32\"></dat></fie><fie id=\"CONFIG_VERSION\" adr=\"1100\"><lbl>class identifier</lbl><dat typ=\"uint16\" /></fie><fie id=\"EPC_CODE\" adr=\"1102\" role=\"epc\"><lbl>EPC code</lbl><dat typ=\"hex\" len=\"12\" uni=\"12 octets\" /></fie><fie id=\"STA_LAST_PAGE\" adr=\"110E\"><lbl>index of last page of Static Memory Area</lbl><dat typ=\"int16\" uni=\"0 to 510\"><VuDef>254</VuDef></dat></fie><fie id=\"DYN_FIRST_PAGE\" adr=\"1110\"><lbl>index of first page of Dynamic Memory Area</lbl><dat typ=\"int16\" uni=\"index of last Static Page + 1 to 511\"><VuDef>255</VuDef></dat></fie><fie id=\"DYN_LAST_PAGE\" adr=\"1112\"><lbl>index of last page of Dynamic Memory Area</lbl><dat typ=\"int16\" uni=\"index of first Dynamic Page to 511\"><VuDef>511</VuDef></dat></fie><fie id=\"FIE_DEEPSLEEP\" adr=\"1114\"><lbl>Deep Sleep</lbl><des>Deep Sleep Flag</des><dat typ=\"uint8\"></dat></fie><fie id=\"NEW_SOFT_FILE\" adr=\"3000\"><lbl>Download New software (32K)</lbl><des>Download New software (32K)</des><dat typ=\"fil\" len=\"8\"></dat></fie><fie id=\"BOOT_LDR_RESTART\" adr=\"f000\"><lbl>Execute new software</lbl><dat typ=\"uint8\" /></fie><fie id=\"WAKEUP_PERIOD\" adr=\"1116\"><lbl>measurement wakeup period</lbl><dat typ=\"uint16\" uni=\"s\"><VuDef>10</VuDef></dat></fie><fie id=\"FORCE_SAVE_COUNT\" adr=\"1118\"><lbl>forced save and transmission reason</lbl><dat typ=\"uint16\" uni=\"count of measurements\"><VuDef>2</VuDef></dat></fie><fie id=\"ISM_MODE\" adr=\"111A\"><lbl>Radio transmission mode</lbl><dat typ=\"uint8\" uni=\"on/off\"><VuDef>1</VuDef></dat></fie><fie id=\"MAX_RETRIES_TRANSMIT\" adr=\"111B\"><lbl>Count of transmission retrials</lbl><dat typ=\"uint8\"><VuDef>1</VuDef></dat></fie><fie id=\"RFID_MAX_WAIT\" adr=\"1127\"><lbl>RFID signal check period</lbl><dat typ=\"uint8\" uni=\"10 ms\"><VuDef>50</VuDef></dat></fie><fie id=\"RFID_CHECK_DURATION\" adr=\"1129\"><lbl>RFID signal check duration</lbl><dat typ=\"uint8\" uni=\"100 us\"><VuDef>2</VuDef></dat></fie><fie id=\"BATTERY_THRESHOLD\" adr=\"112E\"><lbl>battery threshold</lbl><dat typ=\"uint16\"><VuDef>23593</VuDef></dat></fie><fie id=\"L2_MYADDRESS\" adr=\"1000\"><lbl>layer 2 radio address</lbl><dat typ=\"hex\" len=\"3\" uni=\"3 octets\" /></fie><fie id=\"L2_NETADDRESS\" adr=\"1003\"><lbl>layer 2 network address</lbl><dat typ=\"hex\" len=\"3\" uni=\"3 octets\" /></fie><fie id=\"L2_MAXRETRY\" adr=\"1006\"><lbl>layer 2 max retry</lbl><dat typ=\"uint8\"/></fie><fie id=\"L2_WAITACQTIMEOUT\" adr=\"1007\"><lbl>layer 2 wait acq. timeout</lbl><dat typ=\"uint8\"/></fie> <fie id=\"L2_SEQSTORE\" adr=\"1008\"><lbl>layer 2 sequence store</lbl><dat typ=\"uint8\"/></fie><fie id=\"L2_SEARCHABLE\" adr=\"1009\"><lbl>layer 2 searchable</lbl><dat typ=\"uint8\"/></fie><fie id=\"L2_AUTOADDRESS\" adr=\"100A\"><lbl>layer 2 automatic address</lbl><dat typ=\"uint8\"/></fie><fie id=\"L7_PARAMETERS\" adr=\"1100\"><lbl>layer 7 parameters</lbl><dat typ=\"hex\" len=\"64\" uni=\"64 octets\" /></fie><fie id=\"L2_PARAMETERS\" adr=\"1000\"><lbl>Layer 2 parameters</lbl><dat typ=\"hex\" len=\"16\" uni=\"16 octets\" /></fie><fie id=\"CLASS_XML_FILE\" adr=\"1D000\" role=\"class_xml\"><lbl>class description</lbl><dat typ=\"fil\" len=\"6\"/></fie><fie id=\"DYN_REC_DEF_START_16\" adr=\"FF000\"><lbl>16 first Dynamic Records starting at 0xFF000</lbl><dat typ=\"hex\" len=\"144\"/></fie><fie id=\"ESM_REBOOTS_COUNTER\" adr=\"800001\"><lbl>ESM, reboots counter</lbl><dat typ=\"uint8\"></dat></fie><fie id=\"ESM_TIME_UNIX\" adr=\"800002\"><lbl>ESM, ilis time</lbl><dat typ=\"tstamp\"></dat></fie><fie id=\"ESM_LASTREC_PAGE\" adr=\"800006\"><lbl>ESM, page of last record</lbl><dat typ=\"hex\" len=\"2\"></dat></fie><fie id=\"ESM_LASTREC_IDX\" adr=\"800008\"><lbl>ESM, index of last record</lbl><dat typ=\"hex\" len=\"2\"></dat></fie><fie id=\"DEEP_SLEEP_FLAG\" adr=\"800024\"><lbl>Deep sleep</lbl><dat typ=\"uint8\"></dat></fie></mst><sens></sens><comp></comp><mdy></mdy><msgs></msgs></cla>";

    /**
     * Not final, unlike the Bluetooth template below, so code may replace it at runtime; its text
     * starts with a newline before the pro element.
     */
    public static String defaultProcessTemplateIlis =
            "\n" +
            "<pro flt=\"bot,for\" cfg=\"0\">\n" +
            "\t<lbl>All: ILIS Connection</lbl>\n" +
            "\t<des>ILIS Connection</des>\n" +
            "\t<ope typ=\"stt\" ena=\"1\"></ope>\n" +
            "  \t<ope ena=\"1\" typ=\"rgn\" ref=\"FIE_NICKNAME\"></ope>\n" +
            "</pro>";

    /**
     * Final String built only from literals, so the concatenation is done at compile time and the
     * result is a constant.
     */
    public final static String defaultProcessTemplateBluetooth = "<pro flt=\"bot\" cfg=\"0\">\n" +
            "\t<lbl>All: ILIS or Continua Connection</lbl>\n" +
            "\t<des>ILIS+Continua Connection</des>\n" +
            "\t<ope ena=\"0\" typ=\"rgn\" ref=\"FIE_NICKNAME\"></ope>\n" +
            "\t<ope ena=\"1\" typ=\"stt\"></ope>\n" +
            "\t<ope ena=\"0\" typ=\"sle\"></ope>\n" +
            "\t<ope ena=\"0\" typ=\"reb\"></ope>\n" +
            "\t<ope ena=\"0\" typ=\"restart\"></ope>\n" +
            "\t<ope ena=\"0\" typ=\"abort\"></ope>\n" +
            "</pro>";

    /**
     * Null by default, so any reader has to handle the unset case.
     */
    public static String MULTI_EQUIPMENT = null;

}
