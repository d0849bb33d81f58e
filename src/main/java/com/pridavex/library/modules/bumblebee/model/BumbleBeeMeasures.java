/*
 * Decodes one binary measurement record and renders it as JSON. Constructors read a little-endian
 * buffer in fixed order: a 4-byte id, a 4-byte timestamp in seconds and a 4-byte float value, then
 * either a 2-byte status word or, from version 3, a temperature byte plus a 1-byte status, and
 * finally battery level and reboot counter bytes. The nested Status splits the status bits into
 * fields, and toJSON picks its key names from the status device type and the record version.
 */
package com.pridavex.library.modules.bumblebee.model;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BumbleBeeMeasures implements Serializable {
    // ----------------------------------------------------------------------------------------------------------- //
    // -- Static declaration
    private static final Logger logger = LoggerFactory.getLogger(BumbleBeeMeasures.class);
    /**
     * Shared by every instance and formats in the JVM default time zone.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // ----------------------------------------------------------------------------------------------------------- //
    // -- Public static declaration

    // -- Status sub-class
    public static class Status implements Serializable{
        /**
         * The short form records version -1 and the byte form version 1; fields only one form
         * fills stay 0 in the other.
         */
        private final int status;

        private final int wake_up_mode;
        private final int device_type;
        private final int data_threshold;
        private final int battery_status;
        private final int data_sent_status;

        // -- 2-byte status only
        private int validity;
        private int config_status;

        // -- 1-byte status only
        private int error;

        // -- Version
        private final int version;

        /**
         * Word layout: bit 0 validity, bits 1-2 wake-up mode, 3-4 device type, 5-6 threshold, 7
         * battery, 8 config, 15 data sent. For example 0x0109 gives validity 1, device type 1 and
         * config status 1. The short is sign-extended, so a word with bit 15 set gives a negative
         * getStatus().
         */
        public Status (short status){
            version = -1;
            this.status = status;

            // -- Main vars
            wake_up_mode = (status & (1 << 1 | 1 << 2)) >> 1;
            device_type = (status & (1 << 3 | 1 << 4)) >> 3;
            data_threshold = (status & (1 << 5 | 1 << 6)) >> 5;
            battery_status = (status & 1 << 7) >> 7;
            data_sent_status = (status & 1 << 15) >> 15;

            // -- 2-byte status only
            validity = (status & 1 << 0);
            config_status = (status & 1 << 8) >> 8;
        }

        /**
         * Byte layout: bit 1 error, bit 2 data sent, 3-4 device type, 5-6 threshold, 7 battery,
         * with wake-up mode fixed at 2. The raw value is masked to 0-255, so 0x8C gives device
         * type 1, data sent 1, battery 1, error 0 and getStatus() 140.
         */
        public Status (byte status){
            version = 1;
            this.status = status & 0xFF;

            // -- Main vars
            wake_up_mode = 2;
            error = (status & (1 << 1)) >> 1;
            data_sent_status = (status & (1 << 2)) >> 2;
            device_type = (status & (1 << 3 | 1 << 4)) >> 3;
            data_threshold = (status & (1 << 5 | 1 << 6)) >> 5;
            battery_status = (status & 1 << 7) >> 7;

        }

        public int getStatus() {
            return status;
        }

        public int getVersion(){
            return version;
        }

        public int getValidity() {
            return validity;
        }

        public int getWakeUpMode() {
            return wake_up_mode;
        }

        public int getDeviceType() {
            return device_type;
        }

        public int getThreshold() {
            return data_threshold;
        }

        public int getBatteryStatus() {
            return battery_status;
        }

        /**
         * True only for the byte form, so a short-form status never reports low battery even with
         * bit 7 set.
         */
        public boolean isBatteryLow(){
            return version == 1 && battery_status == 1;
        }

        public int getConfigStatus() {
            return config_status;
        }

        public int getDataSentStatus() {
            return data_sent_status;
        }

        public int getError(){
            return error;
        }
    }

    // ----------------------------------------------------------------------------------------------------------- //
    // -- Instance vars
    private final int id;
    private final int timestamp;
    private final Float value;
    private byte temperature;
    private final Status status;
    private final byte battery_level;
    private final byte reboot_counter;
    /**
     * Left at 0 by the one-argument constructor, so such records take the pre-3 JSON keys.
     */
    private int version;


    /**
     * Reads the 2-byte status layout and leaves version and temperature at 0; it needs 16 bytes,
     * and a shorter array throws BufferUnderflowException.
     */
    public BumbleBeeMeasures(byte[] data){
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, data.length).order(ByteOrder.LITTLE_ENDIAN);

        this.id = buffer.getInt();
        this.timestamp = buffer.getInt();
        this.value = buffer.getFloat();

        // -- status (2 bytes)
        this.status = new Status(buffer.getShort());

        this.battery_level = buffer.get();
        this.reboot_counter = buffer.get();
    }

    /**
     * From version 3 a temperature byte and a 1-byte status replace the 2-byte status, so both
     * layouts span 16 bytes.
     */
    public BumbleBeeMeasures(byte[] data, int version){
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, data.length).order(ByteOrder.LITTLE_ENDIAN);
        this.version = version;

        this.id = buffer.getInt();
        this.timestamp = buffer.getInt();
        this.value = buffer.getFloat();

        // -- status (1 or 2 byte)
        if(version >= 3) {
            this.temperature = buffer.get();
            this.status = new Status(buffer.get());
        } else
            this.status = new Status(buffer.getShort());

        this.battery_level = buffer.get();
        this.reboot_counter = buffer.get();
    }

    // ----------------------------------------------------------------------------------------------------------- //
    // -- Methods

    public int getVersion(){
        return version;
    }

    public int getId() {
        return id;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     * The int seconds are widened to long before multiplying, since an int product overflows above
     * 2,147,483 seconds; 86400 gives 86,400,000 ms.
     */
    public Date getDate(){
        return new Date(((long)timestamp) * 1000);
    }

    public String getTime(){
        return FORMAT.format(new Date(((long)timestamp) * 1000));
    }

    public Float getValue() {
        return value;
    }

    public int getTemperature(){
        return temperature;
    }

    public Status getStatus() {
        return status;
    }

    public byte getBatteryLevel() {
        return battery_level;
    }

    public byte getRebootCounter() {
        return reboot_counter;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();

        // Every value is put as a string except the timestamp, which is milliseconds as a long.
        object.put("reccordindex", String.valueOf(this.id));
        object.put("timestamp", this.getTimestamp() * 1000L);

        // The reading's key follows device type: 1 gives "temperature", 2 gives "pressure", 0 or 3
        // give "value".
        if (this.getStatus().getDeviceType() == 1) object.put("temperature", String.valueOf(this.getValue()));
        else if (this.getStatus().getDeviceType() == 2) object.put("pressure", String.valueOf(this.getValue()));
        else object.put("value", String.valueOf(this.getValue()));

        object.put("status", String.valueOf(this.getStatus().getStatus()));

        // Version 3 and above emit the byte-form temperature and error, older versions the
        // short-form validity and config bits.
        if(version >= 3){
            object.put("pressure_sensor_temperature", String.valueOf(this.getTemperature()));
            object.put("error", String.valueOf(this.getStatus().getError()));
        } else {
            object.put("valid", String.valueOf(this.getStatus().getValidity()));
            object.put("config_error", String.valueOf(this.getStatus().getConfigStatus()));
        }

        object.put("wakeup_mode", String.valueOf(this.getStatus().getWakeUpMode()));
        object.put("device_type", String.valueOf(this.getStatus().getDeviceType()));
        object.put("data_treshold", String.valueOf(this.getStatus().getThreshold()));
        object.put("battery_error", String.valueOf(this.getStatus().getBatteryStatus()));
        object.put("data_sent", String.valueOf(this.getStatus().getDataSentStatus()));

        object.put("battery", String.valueOf(this.getBatteryLevel()));
        object.put("reboot_counter", String.valueOf(this.getRebootCounter()));
        return object;
    }

    @Override
    public String toString(){
        // A JSONException is printed and the literal "Exception" is returned instead of being
        // thrown.
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "Exception";
    }

}
