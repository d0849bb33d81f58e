package com.pridavex.library.control;

import com.pridavex.library.model.device.GenericDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class manages Device for all Android devices
 */
public class DeviceManager {

	/**
	 * List of devices, key : mac address Value : ConnectedDevice
	 */
	private static Map<String, GenericDevice> devices;

	/**
	 * This map is created here but never read in this class.
	 */
	private static Map<String, JSONObject> measures;

	/**
	 * The singleton instance
	 */
	private static DeviceManager _instance = null;

	/**
	 * ConnectedDevice currently connected to the app
	 */
	private static GenericDevice currentDevice = null;

	/**
	 * The private constructor to avoid instantiation.
	 */
	private DeviceManager() {
		// The constructor assigns static fields and runs only once, through newInstance.
		currentDevice = null;
		devices = new HashMap<>();
		measures = new HashMap<>();
	}

	/**
	 * Create a new instance if no instance exists
	 */
	public synchronized static DeviceManager newInstance() {
		if (_instance == null) {
			_instance = new DeviceManager();
		}
		return _instance;
	}


	/**
	 * time in ms needed for deviceAdvertising timeout
	 *
	 * @param deviceType type of device which is asked for connection
	 * @return time in ms, -1 if there is no timeout
	 */
	public int getAdvTimeout(String deviceType) {
		// The match is a case-sensitive substring, with BumbleBee checked first. A null type
		// throws NullPointerException.
		if (deviceType.contains("BumbleBee")) {
			return -1;
		} else if (deviceType.contains("TeleOx")) {
			return 10000;
		} else if (deviceType.contains("Orbitracker")) {
			return 5000;
		} else {
			return -1;
		}
	}

	public GenericDevice getCurrentDevice() {
		return currentDevice;
	}

	public void setCurrentDevice(GenericDevice device) {
		DeviceManager.currentDevice = device;
	}

	/**
	 * return device type for a mac address
	 *
	 * @param devMac mac address of the device
	 * @return string device type
	 */

	public String getType(String devMac) {
		// "n/a" is returned both for an unknown MAC and for a MAC mapped to null.
		if (devices.containsKey(devMac)) {
			if (devices.get(devMac) != null) {
				return devices.get(devMac).getType();
			} else
				return "n/a";
		}
		return "n/a";
	}

	// CONNECTED DEVICES

	/**
	 * puts a device in the devices map
	 *
	 * @param devMac mac address of the device
	 * @param device device object to put in
	 */
	public void putDevices(String devMac, GenericDevice device) {
		devices.put(devMac, device);
	}

	/**
	 * getter for a copy of the devices map
	 *
	 * @return devices
	 */
	public Map<String, GenericDevice> getDevices() {
		// Changes to the returned map do not affect the stored one, but the device objects
		// themselves are shared.
		return new HashMap<>(devices);
	}

	/**
	 * getter for the list of devices in the map
	 *
	 * @return devices
	 */
	public List<GenericDevice> getDeviceList() {
		return new ArrayList<>(devices.values());
	}

	/**
	 * getter for the list of mac addresses in the map
	 *
	 * @return mac addresses
	 */
	public List<String> getMacList() {
		return new ArrayList<>(devices.keySet());
	}

	public void clearDevices() {
		devices.clear();
	}
}
