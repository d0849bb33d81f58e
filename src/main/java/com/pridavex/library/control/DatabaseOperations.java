package com.pridavex.library.control;

import com.pridavex.library.model.device.GenericDevice;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;
import com.pridavex.library.utils.CommonUtil;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.exceptions.DatabaseConnectionException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that shares the DeviceManager singleton's device map.
 */
public class DatabaseOperations {
	private static DeviceManager deviceManager = DeviceManager.newInstance();
	private static final Logger logger = LoggerFactory.getLogger(DatabaseOperations.class);
	private static DatabaseOperations _instance = null;

	public synchronized static DatabaseOperations newInstance() {
		if (_instance == null) {
			_instance = new DatabaseOperations();
		}
		return _instance;
	}

	public void writeDeviceToDatabase() {
		if (deviceManager.getDevices().isEmpty()) {
			return;
		}
		int deviceTypeNumber;
		for (GenericDevice dev : deviceManager.getDevices().values()) {
			deviceTypeNumber = -1;
			// A switch on a null type throws NullPointerException. An unknown type keeps -1 and is
			// skipped.
			switch (dev.getType()) {
				case "bumblebee":
					deviceTypeNumber = 0;
					break;
				case "teleox":
					deviceTypeNumber = 1;
					break;
				case "orbitracker":
					deviceTypeNumber = 2;
					break;
				case "smartone":
					deviceTypeNumber = 3;
					break;
				case "nonin":
					deviceTypeNumber = 4;
					break;
			}

			// Only BumbleBee devices are stored
			switch (deviceTypeNumber) {
				case 0: {
					// This assumes every device of type "bumblebee" is a BumbleBee instance; any
					// other class throws ClassCastException here.
					writeDeviceToDatabase((BumbleBee) dev);
					break;
				}
			}
		}
	}

	private void writeDeviceToDatabase(GenericDevice device) {
		try {
			//1) gets the right serialisation for the specific device passed as parameter.
			final String macDeviceStr = CommonUtil.encodeSerializableObjToString(device);
			//2) store serialization in the table associated with the deviceType. Key is the mac address
			StaticDataModule.insertSingleInStaticDataDB(device.getDBGroupeName(), ((GenericDevice) device).getMac(), macDeviceStr);

		} catch (DatabaseConnectionException | SQLException | IOException e) {
			e.printStackTrace();
			// Any database or serialization error ends the process.
			System.exit(1);
		}
	}

	/**
	 * Read and load devices from database
	 *
	 * @param deviceTypeString type of device which is asked for connection
	 */
	public void readDeviceFromDatabase(String deviceTypeString) {
		try {
			// The map is cleared first, so devices that are not in the database are dropped even
			// when the read fails.
			deviceManager.clearDevices();
			int deviceTypeNumber;
			Object objDevice;
			List<StaticData> result = StaticDataModule.getStaticData(deviceTypeString, null);
			if (result != null) {
				for (StaticData staticData : result) {
					try {
						objDevice = CommonUtil.decodeStringToSerializableObj(staticData.getValue());
					} catch (Exception e) {
						// A row that can't be decoded is deleted alone, and the other devices are
						// still loaded.
						logger.warn("Delete Bumblebee " + staticData.getKey(), e);
						StaticDataModule.deleteStaticData(deviceTypeString, staticData.getKey());
						continue;
					}
					deviceTypeNumber = -1;
					// The number comes from the requested group name, not from the decoded object,
					// so every row of a group is handled the same way.
					switch (deviceTypeString) {
						case "bumblebee_status":
							deviceTypeNumber = 0;
							break;
						case "teleox_status":
							deviceTypeNumber = 1;
							break;
						case "orbitracker_status":
							deviceTypeNumber = 2;
							break;
						case "smartone_status":
							deviceTypeNumber = 3;
							break;
						case "nonin_status":
							deviceTypeNumber = 4;
							break;
					}

					// Only BumbleBee devices are loaded
					switch (deviceTypeNumber) {
						case 0: {
							BumbleBee bb = (BumbleBee) objDevice;
							// Stored devices are forced to DISCONNECTED, since a saved connection
							// state cannot still be live.
							bb.setConnectionState(GenericDevice.ConnectionState.DISCONNECTED);
							deviceManager.putDevices(bb.getMac(), bb);
							break;
						}
					}
				}
			}

		} catch (DatabaseConnectionException | SQLException e) {
			// A database failure deletes nothing: the process exits and the next start reads again.
			e.printStackTrace();
			System.exit(1);
		} catch (Exception e) {
			// On any other failure every row of the group is deleted before the process exits, so
			// the next start loads no devices.
			removeDeviceFromDatabase(deviceTypeString);
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Remove a device from database
	 *
	 * @param deviceTypeString type of device which is asked for removal
	 */
	public void removeDeviceFromDatabase(String deviceTypeString) {
		try {
			// Remove devices in database
			List<StaticData> result = StaticDataModule.getStaticData(deviceTypeString, null);
			if (result != null) {
				logger.warn("Delete Bumblebee in database: " + result.size());
				for (StaticData staticData : result) {
					logger.warn("Delete Bumblebee " + staticData.getKey());
					StaticDataModule.deleteStaticData(deviceTypeString, staticData.getKey());
				}
			}
		} catch (Exception e) {
			// Errors here are only printed.
			e.printStackTrace();
		}
	}
}
