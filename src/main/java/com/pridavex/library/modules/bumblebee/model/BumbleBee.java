/*
 * Models one device on top of GenericDevice: the constructor stores the MAC through the parent and
 * gives every own field a default, with -1 for numeric readings, null for strings, dates and
 * measures, zero coordinates, an empty pending-measure map and a fresh BumbleBeeDataOperation.
 * Most members are plain get/set pairs that callers fill in as data arrives. A few derive values:
 * the device type from a serial's first letter, hemisphere-prefixed coordinate strings, an
 * about-block written to SharedPreferences, and a sectioned text report built from these fields,
 * the parent's versions and connection state, the settings and the last measure.
 */
package com.pridavex.library.modules.bumblebee.model;

import android.content.SharedPreferences;

import com.pridavex.library.model.device.GenericDevice;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BumbleBee extends GenericDevice {
    // ----------------------------------------------------------------------------------------------------------- //
    // -- Instance vars
    private String bumblebeeType;

    private String bootloaderVersion;
    /**
     * Boxed Short so it can be null; the constructor stores -1 by autoboxing, and
     * setBumbleBeeAbout writes the text "null" through String.valueOf if a caller sets null.
     */
    private Short loraRssi;

    /**
     * Both battery fields read -1 until set, and setBumbleBeeAbout and toString print that -1 as
     * is.
     */
    private int batteryPercent;
    private int batteryConso;

    /**
     * toString prints the last-data section only when this is not -1 and lastMeasure is non-null,
     * so both must be assigned for it to appear.
     */
    private int lastEventAddress;
    private Date connectionDate;
    private BumbleBeeMeasures firstMeasure;
    private BumbleBeeMeasures lastMeasure;

    private String identifier;
    private String serial;
    private String photoId;
    private String photoPath;
    private boolean photoUploaded;

    private double latitude;
    private double longitude;
    private boolean locationUploaded;

    /**
     * Measures keyed by integer that toString counts as not sent; the constructor creates an empty
     * map and toString calls size() on it, so passing null to setSuspendMeasures makes toString
     * throw NullPointerException.
     */
    private Map<Integer, BumbleBeeMeasures> suspendMeasures;
    private BumbleBeeSettings bumbleBeeSettings;

    private BumbleBeeDataOperation dataOperation;

    // -- Final vars
    public static final String PRESSURE = "Pressure";
    /**
     * PRESSURE and TEMPERATURE are the only two values setBumbleBeeTypeBySN stores in
     * bumblebeeType.
     */
    public static final String TEMPERATURE = "Temperature";

    // ----------------------------------------------------------------------------------------------------------- //
    // -- Constructor

    public BumbleBee(String bumbleBeeMac){
        super.setMac(bumbleBeeMac);

        // -- Default values
        bumblebeeType = null;

        bootloaderVersion = null;
        loraRssi = -1;

        batteryPercent = -1;
        batteryConso = -1;

        lastEventAddress = -1;
        connectionDate = null;
        firstMeasure = null;
        lastMeasure = null;

        identifier = null;
        serial = null;
        photoId = null;
        photoPath = null;
        photoUploaded = false;

        latitude = 0d;
        longitude = 0d;
        locationUploaded = false;

        suspendMeasures = new HashMap<>();
        bumbleBeeSettings = null;

        // Each device gets its own operation object, so its state stays per device until replaced
        // through setDataOperation.
        dataOperation = new BumbleBeeDataOperation();
    }

    // ----------------------------------------------------------------------------------------------------------- //
    // -- Main methods
    public String getBootloaderVersion() {
        return bootloaderVersion;
    }

    public void setBootloaderVersion(String bootloaderVersion) {
        this.bootloaderVersion = bootloaderVersion;
    }

    public Short getLoraRssi() {
        return loraRssi;
    }

    public void setLoraRssi(Short loraRssi) {
        this.loraRssi = loraRssi;
    }

    public int getBatteryConso() {
        return batteryConso;
    }

    public void setBatteryConso(int batteryConso) {
        this.batteryConso = batteryConso;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public String getBumblebeeType() {
        return bumblebeeType;
    }

    /**
     * Picks the type from the serial's first character: "T..." gives TEMPERATURE and any other
     * first character, lowercase "t" included, gives PRESSURE. An empty string makes substring
     * throw StringIndexOutOfBoundsException and null throws NullPointerException.
     */
    public void setBumbleBeeTypeBySN(String SerialCompleted) {
        String firstSnChar = SerialCompleted.substring(0, 1);
        if (firstSnChar.equals("T"))
            bumblebeeType = TEMPERATURE;
        else
            bumblebeeType = PRESSURE;
    }

    /**
     * Accepts any string, unlike setBumbleBeeTypeBySN which stores only TEMPERATURE or PRESSURE.
     */
    public void setBumblebeeType(String bumblebeeType) {
        this.bumblebeeType = bumblebeeType;
    }

    public Date getConnectionDate() {
        return connectionDate;
    }

    public void setConnectionDate(Date connectionDate) {
        this.connectionDate = connectionDate;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public boolean isPhotoUploaded() {
        return photoUploaded;
    }

    public void setPhotoUploaded(boolean photoUploaded) {
        this.photoUploaded = photoUploaded;
    }

    /**
     * Prefixes N for positive and S for negative with the sign dropped, so -45.5 gives "S 45.5";
     * exactly 0, the constructor default, returns null, which callers must handle.
     */
    public String getLatitudeString() {
        if (latitude > 0)
            return "N " + this.latitude;
        else if (latitude < 0)
            return "S " + (-1 * this.latitude);

        return null;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Same rule with E and W: 2.35 gives "E 2.35", -73.9 gives "W 73.9" and 0 gives null.
     */
    public String getLongitudeString() {
        if (longitude > 0)
            return "E " + this.longitude;
        else if (longitude < 0)
            return "W " + (-1 * this.longitude);
        return null;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isLocationUploaded() {
        return locationUploaded;
    }

    public void setLocationUploaded(boolean locationUploaded) {
        this.locationUploaded = locationUploaded;
    }

    public Map<Integer, BumbleBeeMeasures> getSuspendMeasures() {
        return suspendMeasures;
    }

    public void setSuspendMeasures(Map<Integer, BumbleBeeMeasures> suspendMeasures) {
        this.suspendMeasures = suspendMeasures;
    }

    public int getLastEventAddress() {
        return lastEventAddress;
    }

    public void setLastEventAddress(int lastEventAddress) {
        this.lastEventAddress = lastEventAddress;
    }

    public void setLastMeasure(BumbleBeeMeasures lastMeasure) {
        this.lastMeasure = lastMeasure;
    }

    public BumbleBeeMeasures getFirstMeasure() {
        return firstMeasure;
    }

    public void setFirstMeasure(BumbleBeeMeasures firstMeasure) {
        this.firstMeasure = firstMeasure;
    }

    public BumbleBeeMeasures getLastMeasure() {
        return lastMeasure;
    }

    public BumbleBeeDataOperation getDataOperation() {
        return dataOperation;
    }

    public void setDataOperation(BumbleBeeDataOperation dataOperation) {
        this.dataOperation = dataOperation;
    }

    public BumbleBeeSettings getBumbleBeeSettings() {
        return bumbleBeeSettings;
    }

    public void setBumbleBeeSettings(BumbleBeeSettings bumbleBeeSettings) {
        this.bumbleBeeSettings = bumbleBeeSettings;
    }

    /**
     * Copies the firmware, hardware and bootloader versions, LoRa RSSI and battery consumption
     * into the given preferences as strings under fixed keys; numbers pass through String.valueOf,
     * so unset values are stored as "-1". apply() updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    public void setBumbleBeeAbout(SharedPreferences sharedPreferences){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("key_fw_version", getFirmwareVersion());
        editor.putString("key_hw_version", getHardwareVersion());
        editor.putString("key_bl_version", getBootloaderVersion());
        editor.putString("key_lora_rssi", String.valueOf(getLoraRssi()));
        editor.putString("key_battery_conso", String.valueOf(getBatteryConso()));
        editor.apply();
    }

    /**
     * These three overrides return constants and do not depend on any field of the instance.
     */
    @Override
    public String getDBGroupeName(){
        return "bumblebee_status";
    }

    @Override
    public String getType(){
        return "bumblebee";
    }

    @Override
    public int getClassId(){
        return 0x7D;
    }

    @Override
    public String toString(){
        // Builds a fixed-layout report of three headed sections, information, settings from DB and
        // last dynamic data, framed by star lines.
        StringBuilder sb = new StringBuilder();

        sb.append("\n*************************************************************************\n\n");

        // -- Information
        sb.append("[ --- Information --- ]").append("\n\n");

        sb.append("Mac:                       ").append(getMac()).append("\n");
        sb.append("Serial:                    ").append(getSerialNumber()).append("\n");
        sb.append("Device type:               ").append(getBumblebeeType()).append("\n");

        sb.append("Firmware version:          ").append(getFirmwareVersion()).append("\n");
        sb.append("Hardware version:          ").append(getHardwareVersion()).append("\n");
        sb.append("Bootloader version:        ").append(getBootloaderVersion()).append("\n");

        sb.append("Lora Rssi:                 ").append(getLoraRssi()).append("\n");

        sb.append("---------------------------------------------------").append("\n");

        sb.append("Identifier:                ").append(getIdentifier()).append("\n");
        sb.append("Serial (Complete):         ").append(getSerial()).append("\n");

        sb.append("Battery percent:           ").append(getBatteryPercent()).append("\n");
        sb.append("Battery consumption:       ").append(getBatteryConso()).append("\n");

        sb.append("Photo id:                  ").append(getPhotoId()).append("\n");
        sb.append("Photo path:                ").append(getPhotoPath()).append("\n");
        sb.append("Photo is uploaded:         ").append(isPhotoUploaded()).append("\n");
        sb.append("Location:                  ").append(getLatitude()).append(" - ").append(getLongitude()).append("\n");
        sb.append("Location is upload:        ").append(isLocationUploaded()).append("\n");
        sb.append("Measure size (not send):   ").append(getSuspendMeasures().size()).append("\n");

        // The date line is added only when a connection date was set.
        if(getConnectionDate() != null)
            sb.append("Connection state:           ").append(getConnectionDate().toString()).append("\n");

        // Adds a state line for the four listed states; any other state adds nothing.
        switch (getConnectionState()){
            case CONNECTED:
                sb.append("Connection state:          ").append("CONNECTED").append("\n");
                break;
            case CONNECTING:
                sb.append("Connection state:          ").append("CONNECTING").append("\n");
                break;
            case DISCONNECTING:
                sb.append("Connection state:          ").append("DISCONNECTING").append("\n");
                break;
            case DISCONNECTED:
                sb.append("Connection state:          ").append("DISCONNECTED").append("\n");
                break;
            default:
                break;
        }

        // -- Settings
        sb.append("\n").append("[ --- Settings from DB --- ]").append("\n\n");

        // Without settings the section keeps only its heading.
        if(getBumbleBeeSettings() != null)
            sb.append(getBumbleBeeSettings().toString());

        // -- Data
        sb.append("\n").append("[ --- Last Dynamic data --- ]").append("\n\n");
        // Adds the address line followed by the measure's JSON text from
        // BumbleBeeMeasures.toString.
        if(getLastEventAddress() != -1 && getLastMeasure() != null){
            sb.append("Last event address:        ").append(getLastEventAddress()).append("\n");
            sb.append(getLastMeasure().toString());
        }

        sb.append("\n*************************************************************************\n\n");
        return sb.toString();
    }
}
