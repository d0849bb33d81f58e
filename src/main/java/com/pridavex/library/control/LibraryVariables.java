package com.pridavex.library.control;

/**
 * This class initialises all global variables needed by BLE service
 */
public class LibraryVariables {

	/**
	 * return if bluetooth scan is started
	 *
	 * @return true if scan is started
	 */
	public static Boolean isScannerStarted() {
		// Callers unbox these flags, so passing null to a setter makes the next check throw
		// NullPointerException.
		return scannerStarted;
	}

	/**
	 * define if bluetooth scan is started
	 *
	 * @param scannerStarted true if scan is started
	 */
	public static void setScannerStarted(Boolean scannerStarted) {
		LibraryVariables.scannerStarted = scannerStarted;
	}

	/**
	 * return if a device is in association process
	 *
	 * @return boolean
	 */
	public static Boolean isDeviceAssociation() {
		return associateDevice;
	}

	/**
	 * define if a device is in association process
	 *
	 * @param associateDevice true if a device is in association process
	 */
	public static void setAssociateDevice(Boolean associateDevice) {
		LibraryVariables.associateDevice = associateDevice;
	}


	private static Boolean scannerStarted = false;
	private static Boolean associateDevice = false;
	private static Boolean equipmentStarted = false;


	/**
	 * The equipment flag is only reset here. Setting it true is left to other code.
	 */
	public static void initAllVariables() {
		setScannerStarted(false);
		setEquipmentStarted(false);
		setAssociateDevice(false);
	}

	public static Boolean isEquipmentStarted() {
		return equipmentStarted;
	}

	public static void setEquipmentStarted(Boolean equipmentStarted) {
		LibraryVariables.equipmentStarted = equipmentStarted;
	}
}
