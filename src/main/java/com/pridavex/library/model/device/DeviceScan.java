/*
 * Holds one device found by a scan: its name, MAC and serial number, fixed at construction, plus
 * bonded and connectable flags that can change later.
 */
package com.pridavex.library.model.device;

public class DeviceScan {

    private String name;
    private String mac;
    private String serial_number;

    private boolean bonded;
    private boolean connectable;

    /**
     * Arguments come MAC first, then name; a new entry starts unbonded and connectable.
     */
    public DeviceScan(String mac, String name, String serial_number) {
        this.mac = mac;
        this.name = name;
        this.serial_number = serial_number;

        this.bonded = false;
        this.connectable = true;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public String getSerialNumber() {
        return serial_number;
    }

    public boolean isBonded() {
        return bonded;
    }

    public void setBonded(boolean bonded) {
        this.bonded = bonded;
    }

    public boolean isConnectable() {
        return connectable;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }
}
