package com.pridavex.library.model.device;

import java.io.Serializable;

/**
 * Base of every device model kept by DeviceManager and stored by DatabaseOperations. It holds what
 * all device types share: the MAC address (the key of DeviceManager's map), the serial number,
 * firmware and hardware versions, the BLE connection state and whether the device still
 * advertises. Each device type gives its own type name, static data group name and class id.
 */
public abstract class GenericDevice implements Serializable {

    /**
     * State of the BLE link, kept by the BLE module. A device loaded from the database is always
     * DISCONNECTED.
     */
    public enum ConnectionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }

    private String mac;
    private String serialNumber;
    // Empty until the device has been read; callers take the first character as the major version.
    private String firmwareVersion = "";
    private String hardwareVersion = "";
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    // Cleared when the device stops advertising (NO_ADV).
    private boolean connectable = true;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    /**
     * @return the device type, e.g. "bumblebee"
     */
    public abstract String getType();

    /**
     * @return the static data group the device is stored under, e.g. "bumblebee_status"
     */
    public abstract String getDBGroupeName();

    /**
     * @return the OrbiEdge class id of the device type, e.g. 125
     */
    public abstract int getClassId();
}
