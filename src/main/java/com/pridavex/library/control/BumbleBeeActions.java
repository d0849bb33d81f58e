package com.pridavex.library.control;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridavex.dbj.OrbiedgeJNI.OrbiedgeJNI;
import com.pridavex.library.model.device.GenericDevice;
import com.pridavex.library.services.BumbleBeeProService;
import com.pridavex.library.utils.CommonUtil;
import com.pridavex.orbitrack.library.configuration.Config;
import com.pridavex.orbitrack.library.configuration.EnvironmentConfig;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.orbiedgemonitormodule.OrbiEdgeMonitor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static entry point of the library. Every action is sent as a local broadcast to the services
 * that initialize starts. Nothing works before initialize has stored a Context. Most calls report
 * a refusal by broadcasting "MESSAGE_FROM_LIBRARY" with a DETAILS code instead of returning a
 * value.
 */
public class BumbleBeeActions {
	private static final Logger logger = LoggerFactory.getLogger(BumbleBeeActions.class);
	private static Context mContext;
	private static DeviceManager deviceManager = DeviceManager.newInstance();

	public static Context getContext() {
		return mContext;
	}


	private static Boolean libraryOpen = false;

	/**
	 * Use Context to start the library
	 *
	 * @param context application context
	 * @return 0 on success, -1 on database error, -2 if the library is already open
	 */
	public static int initialize(Context context) {
		// A second call while open returns -2 and leaves the context, services and device map
		// untouched. closeLibrary clears the flag, so the library can be initialized again.
		if (libraryOpen != null && libraryOpen == true) {
			return -2;
		}
		logger.debug("Initialize Library");

		// The context must be stored first because the database path and both service helpers
		// below read mContext.
		mContext = context;
		// This clears the scanner, equipment and association flags, so a reopened library starts
		// with scanning off.
		LibraryVariables.initAllVariables();

		//Set Variable path
		EnvironmentConfig.DATABASE_PATH = mContext.getFilesDir().getAbsolutePath() + "/";
		// These settings must be in place before the first StaticDataModule call below, which is
		// the first database access here.
		EnvironmentConfig.staticDatabaseName = "static_db_bumblebee";
		EnvironmentConfig.dynamicDatabaseName = "dynamic_db_bumblebee";

		// Initialize the rest library
		EnvironmentConfig.database = EnvironmentConfig.Database.SQLITE;
		EnvironmentConfig.ON_ANDROID = true;
		Config.PROCESS_ACTIVE = false;
		Config.MAINTENANCE_ACTIVE = false;


		try {
			// Create table where to save all static configuration values
			StaticDataModule.createStaticDataTable();
			// This runs on every initialize, not only on the first run.
			StaticDataModule.deleteStaticData("component_" + OrbiEdgeMonitor.getModuleStaticId(), null);

			// The flag is written as "false" before the devices are stored, so later starts skip
			// this block. The write stores whatever is in the device map at that moment, and an
			// empty map stores nothing.
			StaticData staticData = StaticDataModule.getSingleStaticData("component_bumblebee_library", "firstRun");
			if (staticData == null || staticData.toString() == "true") {
				StaticDataModule.insertSingleInStaticDataDB("component_bumblebee_library", "firstRun", "false");
				DatabaseOperations.newInstance().writeDeviceToDatabase();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// On a database error no service is started and libraryOpen stays false, so initialize
			// can be called again.
			return -1;
		}

		// start OrbiedgeJNI service
		startOJNIService();

		// start BumbleBee Pro background service
		startBumbleBeeProService();

		// Load devices with stored data
		DatabaseOperations.newInstance().readDeviceFromDatabase("bumblebee_status");
		// The flag is set only after both services are started and the devices are loaded. Until
		// then restartBLE, restartOrbiedge and closeLibrary return -1.
		libraryOpen = true;
		return 0;
	}

	/**
	 * Start background service for OrbiedgeJNI
	 */
	public static void startOJNIService() {
		// This stops any running instance, then blocks the calling thread while it polls every 2 s
		// until the service is no longer listed. It then waits another 2 s, kills every process
		// whose name contains "OJNI", and starts a fresh service.
		boolean serviceIsRunning = false;
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (OrbiedgeJNI.class.getName().equals(service.service.getClassName())) {
				logger.error("Orbiedge JNI is already running - we stop");
				mContext.stopService(new Intent(mContext, OrbiedgeJNI.class));
				serviceIsRunning = true;
			}
		}

		// There is no limit on the number of polls.
		while (serviceIsRunning) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			serviceIsRunning = false;
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (OrbiedgeJNI.class.getName().equals(service.service.getClassName())) {
					logger.error("Orbiedge JNI is restarting, we are waiting for it to stop");
					serviceIsRunning = true;
				}
			}
		}

		// This fixed 2 s pause runs even when no instance was found.
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		//Kill JNI if still running
		List<ActivityManager.RunningAppProcessInfo> pids = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		for (int i = 0; i < pids.size(); i++) {
			ActivityManager.RunningAppProcessInfo info = pids.get(i);
			// The match is a substring, so any process name containing "OJNI" is killed.
			if (info.processName.contains("OJNI")) {
				android.os.Process.killProcess(info.pid);
				logger.error("Killing OJNI process");
			}
		}

		// Start the Service
		mContext.startService(new Intent(mContext, OrbiedgeJNI.class));
		logger.error("### TEST ### start service OrbiedgeJNI");
	}

	/**
	 * Start background service BumbleBeeProService
	 */
	private static void startBumbleBeeProService() {
		// Same stop-then-start pattern as startOJNIService, but without the extra pause or the
		// process kill.
		boolean serviceIsRunning = false;
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (BumbleBeeProService.class.getName().equals(service.service.getClassName())) {
				logger.error("BumbleBeeProService is already running - we stop");
				mContext.stopService(new Intent(mContext, BumbleBeeProService.class));
				serviceIsRunning = true;
			}
		}

		while (serviceIsRunning) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			serviceIsRunning = false;
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (BumbleBeeProService.class.getName().equals(service.service.getClassName())) {
					logger.error("BumbleBeeProService is restarting, we are waiting for it to stop");
					serviceIsRunning = true;
				}
			}
		}

		// Start the Service
		mContext.startService(new Intent(mContext, BumbleBeeProService.class));
		logger.error("### TEST ### start service BumbleBeeProService");
	}

	/**
	 * Ask the service to restart the BLE module
	 */
	public static int restartBLE() {
		if (libraryOpen) {

			// The flag is cleared before the restart request, so a later startScanner sends
			// START_SCAN again.
			LibraryVariables.setScannerStarted(false);

			Intent enableIntent = new Intent("MESSAGE_TO_SERVICE");
			enableIntent.putExtra("DETAILS", "RESTART_BLE_MODULE");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(enableIntent);
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Restart Orbiedge JNI service
	 */
	public static int restartOrbiedge() {
		if (libraryOpen) {
			// This blocks like initialize, because startOJNIService waits for the old instance to
			// stop.
			startOJNIService();
			return 0;
		} else {
			return -1;
		}
	}

	/*
	 * Stop scanning, kill the OJNI process and stop the background services
	 */
	public static int closeLibrary() {
		if (libraryOpen) {

			// Scanning is stopped before the services go down. When no scan is running, this only
			// broadcasts SCANNER_NOT_STARTED.
			stopScanner();
			//Kill JNI if still running
			List<ActivityManager.RunningAppProcessInfo> pids = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
			for (int i = 0; i < pids.size(); i++) {
				ActivityManager.RunningAppProcessInfo info = pids.get(i);
				if (info.processName.contains("OJNI")) {
					android.os.Process.killProcess(info.pid);
					logger.error("Killing OJNI process");
				}
			}

			mContext.stopService(new Intent(mContext, OrbiedgeJNI.class));
			mContext.stopService(new Intent(mContext, BumbleBeeProService.class));
			// mContext is kept, and initialize can open the library again.
			libraryOpen = false;

			return 0;
		} else {
			return -1;
		}
	}

	/*
	 * Start scanning
	 */
	public static void startScanner() {
		if (!LibraryVariables.isScannerStarted()) {
			Intent intent = new Intent("MESSAGE_TO_BLE_MODULE");
			intent.putExtra("DETAILS", "START_SCAN");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			// The flag is set when the request is sent, not when the BLE module confirms it.
			LibraryVariables.setScannerStarted(true);
		} else {
			Intent intent = new Intent("MESSAGE_FROM_LIBRARY");
			intent.putExtra("DETAILS", "SCANNER_ALREADY_STARTED");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}

	/*
	 * Stop scanning
	 */
	public static void stopScanner() {
		if (LibraryVariables.isScannerStarted()) {
			Intent enableIntent = new Intent("MESSAGE_TO_BLE_MODULE");
			enableIntent.putExtra("DETAILS", "STOP_SCAN");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(enableIntent);
			LibraryVariables.setScannerStarted(false);
		} else {
			Intent intent = new Intent("MESSAGE_FROM_LIBRARY");
			intent.putExtra("DETAILS", "SCANNER_NOT_STARTED");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}

	/*
	 * Associate a device with a specific mac address
	 */
	public static void associate(String mac) {
		// The guard uses the equipment flag, which is not set anywhere in this class. An open
		// library alone is not enough to pass it.
		if (!LibraryVariables.isEquipmentStarted()) {
			Intent intent = new Intent("MESSAGE_FROM_LIBRARY");
			intent.putExtra("DETAILS", "LIBRARY_NOT_STARTED_YET");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			return;
		}

		// connect clears this flag, so whichever of associate and connect ran last decides its
		// value.
		LibraryVariables.setAssociateDevice(true);

		Intent enableIntent = new Intent("MESSAGE_TO_BLE_MODULE");
		enableIntent.putExtra("DETAILS", "ASSOCIATE_DEVICE");
		enableIntent.putExtra("MAC", mac);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(enableIntent);
	}

	/*
	 * Connect to a device with a specific mac address
	 */
	public static void connect(String mac) {
		if (!LibraryVariables.isEquipmentStarted()) {
			Intent intent = new Intent("MESSAGE_FROM_LIBRARY");
			intent.putExtra("DETAILS", "LIBRARY_NOT_STARTED_YET");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			return;
		}
		LibraryVariables.setAssociateDevice(false);

		Intent enableIntent = new Intent("MESSAGE_TO_BLE_MODULE");
		enableIntent.putExtra("DETAILS", "CONNECT_DEVICE");
		enableIntent.putExtra("MAC", mac);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(enableIntent);
	}

	/*
	 * Disconnect a device with a specific mac address
	 */
	public static void disconnect(String mac) {
		if (!LibraryVariables.isEquipmentStarted()) {
			Intent intent = new Intent("MESSAGE_FROM_LIBRARY");
			intent.putExtra("DETAILS", "LIBRARY_NOT_STARTED_YET");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			return;
		}

		// The lookup works on a copy of the map. The device must be known and CONNECTED; otherwise
		// only NOT_CONNECTED is broadcast and nothing reaches the service.
		GenericDevice device = deviceManager.getDevices().get(mac);
		if ((device == null) || (device.getConnectionState() != GenericDevice.ConnectionState.CONNECTED)) {
			Intent intent = new Intent("MESSAGE_FROM_LIBRARY");
			intent.putExtra("DETAILS", "NOT_CONNECTED");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			return;
		}

		// Disconnect goes to the service channel, not to the BLE module.
		Intent enableIntent = new Intent("MESSAGE_TO_SERVICE");
		enableIntent.putExtra("DETAILS", "DISCONNECT_SERVICE");
		enableIntent.putExtra("MAC", mac);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(enableIntent);

		// DISCONNECTING only reports that the request was sent, not that the device has
		// disconnected.
		Intent intent = new Intent("MESSAGE_FROM_LIBRARY");
		intent.putExtra("DETAILS", "DISCONNECTING");
		intent.putExtra("MAC", mac);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/*
	 * Start a process with a specific device. It will send a LocalBroadcastManager broadcast to the service with the EPC as parameter.
	 * @param mac     identify device based on its mac address
	 * @param details function to perform on the device
	 */
	public static void startProcess(String mac, String details) {
		if (!LibraryVariables.isEquipmentStarted()) {
			Intent intent = new Intent("MESSAGE_FROM_LIBRARY");
			intent.putExtra("DETAILS", "LIBRARY_NOT_STARTED_YET");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			return;
		}
		GenericDevice device = deviceManager.getDevices().get(mac);
		if ((device == null) || (device.getConnectionState() != GenericDevice.ConnectionState.CONNECTED)) {
			Intent intent = new Intent("MESSAGE_FROM_LIBRARY");
			intent.putExtra("DETAILS", "NOT_CONNECTED");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			return;
		}

		Intent intent = new Intent("MESSAGE_TO_SERVICE");
		intent.putExtra("DETAILS", details);
		// The service identifies the device by the EPC derived from the MAC, not by the MAC
		// itself.
		intent.putExtra("EPC", CommonUtil.macToEpc(mac));
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/*
	 * Start a process with a specific device. It will send a LocalBroadcastManager broadcast to the service with the EPC as parameter.
	 * @param mac     identify device based on its mac address
	 * @param details function to perform on the device
	 * @param param   string parameters of the process
	 */
	public static void startProcess(String mac, String details, String... param) {
		if (!LibraryVariables.isEquipmentStarted()) {
			Intent intent = new Intent("MESSAGE_FROM_LIBRARY");
			intent.putExtra("DETAILS", "LIBRARY_NOT_STARTED_YET");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			return;
		}
		GenericDevice device = deviceManager.getDevices().get(mac);
		if ((device == null) || (device.getConnectionState() != GenericDevice.ConnectionState.CONNECTED)) {
			Intent intent = new Intent("MESSAGE_FROM_LIBRARY");
			intent.putExtra("DETAILS", "NOT_CONNECTED");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			return;
		}

		Intent intent = new Intent("MESSAGE_TO_SERVICE");
		intent.putExtra("DETAILS", details);
		intent.putExtra("EPC", CommonUtil.macToEpc(mac));
		// PARAMS is a String[] here but a byte[] in the next overload, so the receiver must read
		// the matching type.
		intent.putExtra("PARAMS", param);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/*
	 * Start a process with a specific device. It will send a LocalBroadcastManager broadcast to the service with the EPC as parameter.
	 * @param mac     identify device based on its mac address
	 * @param details function to perform on the device
	 * @param param   byte parameters of the process
	 */
	public static void startProcess(String mac, String details, byte[] param) {
		if (!LibraryVariables.isEquipmentStarted()) {
			Intent intent = new Intent("MESSAGE_FROM_LIBRARY");
			intent.putExtra("DETAILS", "LIBRARY_NOT_STARTED_YET");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			return;
		}
		GenericDevice device = deviceManager.getDevices().get(mac);
		if ((device == null) || (device.getConnectionState() != GenericDevice.ConnectionState.CONNECTED)) {
			Intent intent = new Intent("MESSAGE_FROM_LIBRARY");
			intent.putExtra("DETAILS", "NOT_CONNECTED");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			return;
		}

		Intent intent = new Intent("MESSAGE_TO_SERVICE");
		intent.putExtra("DETAILS", details);
		intent.putExtra("EPC", CommonUtil.macToEpc(mac));
		intent.putExtra("PARAMS", param);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/*
	 * Start a process with a specific device. It will send a LocalBroadcastManager broadcast to the service with the EPC as parameter.
	 * @param mac        identify device based on its mac address
	 * @param details    function to perform on the device
	 * @param paramStart memory start address
	 * @param paramStop  memory stop address
	 */
	public static void startProcess(String mac, String details, int paramStart, int paramStop) {
		if (!LibraryVariables.isEquipmentStarted()) {
			Intent intent = new Intent("MESSAGE_FROM_LIBRARY");
			intent.putExtra("DETAILS", "LIBRARY_NOT_STARTED_YET");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			return;
		}
		GenericDevice device = deviceManager.getDevices().get(mac);
		if ((device == null) || (device.getConnectionState() != GenericDevice.ConnectionState.CONNECTED)) {
			Intent intent = new Intent("MESSAGE_FROM_LIBRARY");
			intent.putExtra("DETAILS", "NOT_CONNECTED");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			return;
		}

		Intent intent = new Intent("MESSAGE_TO_SERVICE");
		intent.putExtra("DETAILS", details);
		intent.putExtra("EPC", CommonUtil.macToEpc(mac));
		// Both addresses are sent as int extras.
		intent.putExtra("MEM_START_ADDRESS", paramStart);
		intent.putExtra("MEM_STOP_ADDRESS", paramStop);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
