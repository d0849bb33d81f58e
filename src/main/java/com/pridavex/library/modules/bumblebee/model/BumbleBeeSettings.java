/*
 * Keeps one device configuration in memory and converts it between three forms: little-endian byte
 * blocks exchanged with the device, Android SharedPreferences entries, and a readable multi-line
 * text dump. A configuration starts either from a device status block, through the byte-array
 * constructor, or from saved preferences, through the SharedPreferences constructor. The set
 * methods then overwrite separate groups of fields from further byte blocks. setParams writes the
 * current values back to preferences, and getParams packs a short status block.
 * getFactoryPresetsParams builds a fixed default block without touching any field. Wake-up type
 * and LoRa region are held as byte codes in memory and as names in preferences, with matching
 * switches on both sides.
 */
package com.pridavex.library.modules.bumblebee.model;

import android.content.SharedPreferences;

import com.pridavex.library.utils.CommonUtil;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Every field is static, so all instances read and write one shared set of values. Constructing a
 * second instance, or calling a setter on any instance, changes what every other instance reports
 * through getParams, setParams and toString. A constructor leaves alone any group it does not set,
 * such as the channel configuration after the byte-array constructor. That group keeps whatever
 * the last writer left, or Java's zero and null defaults if nothing has written it yet.
 */
public class BumbleBeeSettings implements Serializable {
    /**
     * Used only by toString to render timestamp and activation_date. SimpleDateFormat formats in
     * the platform default time zone, so the same seconds value prints differently on devices set
     * to different zones.
     */
    private final static DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Seconds since the Unix epoch in a signed int. toString multiplies it by 1000L to get
     * milliseconds, and when the key is missing the preferences constructor uses the current time
     * divided by 1000.
     */
    private static int timestamp;
    /**
     * Held in seconds. The preferences constructor multiplies the stored minutes by 60, and
     * setParams divides by 60. The default of 240 minutes becomes 14400 here, and a device value
     * of 90 is saved back as 1 minute because the division truncates.
     */
    private static int wake_up_period;

    /**
     * Same seconds-since-epoch form as timestamp, and toString formats it the same way. The
     * preferences default of 0 prints as the epoch instant in the local zone.
     */
    private static int activation_date;

    private static int last_event_address;
    private static float conso;
    /**
     * Held as a signed byte but shown and saved as unsigned. A device value of 200 sits here as
     * -56, and the & 0xFF in setParams and toString turns it back into 200. The preferences
     * constructor casts "200" through int to the same byte.
     */
    private static byte reboot_counter;
    private static boolean retry;

    /**
     * Negative sense of the preferences key flag_device_activated. Both the preferences
     * constructor and setParams invert it, so when that key is absent (read as false) this field
     * becomes true.
     */
    private static boolean flag_device_not_activated;
    private static byte device_type;
    /**
     * Byte code for the wake-up mode, as mapped by the two switches: 0 is Disable, 1 is Calendar
     * and 2 is Periodic. Any other code is saved as Periodic.
     */
    private static byte wake_up_type;
    private static boolean flag_reset_battery_counter;
    private static boolean flag_sw_reboot;

    private static float calib_PT1000_offset;
    private static float calib_pt1000_slope;

    private static byte start_hour;
    private static byte start_minute;
    private static byte start_second;

    private static byte stop_hour;
    private static byte stop_minute;
    private static byte stop_second;

    private static int high_threshold;
    private static int low_threshold;
    private static int max_retries;
    private static int nb_per_period;

    /**
     * Region code as used in the byte blocks. The preferences constructor maps names to codes 0 to
     * 9, for example EU868 to 5 and US915 to 8, and setParams maps them back. Unknown names and
     * unknown codes both fall back to EU868 / 5.
     */
    private static byte lora_params_region;

    /**
     * Converter settings for channels 0 and 1. setConfiguration, the preferences constructor and
     * setParams all fill them in the same order. Single-byte options are held as signed bytes and
     * saved with their signed value, so a byte of 255 is written as "-1" and parses back to the
     * same byte.
     */
    private static int config_channel_0_offset;
    private static int config_channel_0_gain;
    private static short config_channel_0_fs;
    private static short config_channel_0_number_samples;
    private static byte config_channel_0_burnout;
    private static byte config_channel_0_ref;
    private static byte config_channel_0_pga;
    private static byte config_channel_0_sinc_filter;
    private static byte config_channel_0_post_filter;
    private static boolean config_channel_0_bipolar_enable;
    private static boolean config_channel_0_rej60_enable;
    private static boolean config_channel_0_signe_cycle_enable;
    private static int config_channel_1_offset;
    private static int config_channel_1_gain;
    private static short config_channel_1_fs;
    private static short config_channel_1_number_samples;
    private static byte config_channel_1_burnout;
    private static byte config_channel_1_ref;
    private static byte config_channel_1_pga;
    private static byte config_channel_1_sinc_filter;
    private static byte config_channel_1_post_filter;
    private static boolean config_channel_1_bipolar_enable;
    private static boolean config_channel_1_rej60_enable;
    private static boolean config_channel_1_signe_cycle_enable;
    private static int config_r_ref;
    /**
     * Two floats and a short that travel together. setCalibrationConsoResolution reads them as one
     * 10-byte block, and getParams writes them in the same order at the end of its block.
     */
    private static float calib_slope;
    private static float calib_offset;
    private static short consumption_resolution ;

    /**
     * Twenty doubles in block order: four raw factors, then a 4 by 4 grid of p factors, row by row
     * from 0_0 to 3_3. setKellerCalibration, the preferences constructor, setParams and toString
     * all walk them in this order, so a new factor must be inserted at the same place in each.
     */
    private static double calib_keller_raw_factor_0;
    private static double calib_keller_raw_factor_1;
    private static double calib_keller_raw_factor_2;
    private static double calib_keller_raw_factor_3;
    private static double calib_keller_p_factor_0_0;
    private static double calib_keller_p_factor_0_1;
    private static double calib_keller_p_factor_0_2;
    private static double calib_keller_p_factor_0_3;
    private static double calib_keller_p_factor_1_0;
    private static double calib_keller_p_factor_1_1;
    private static double calib_keller_p_factor_1_2;
    private static double calib_keller_p_factor_1_3;
    private static double calib_keller_p_factor_2_0;
    private static double calib_keller_p_factor_2_1;
    private static double calib_keller_p_factor_2_2;
    private static double calib_keller_p_factor_2_3;
    private static double calib_keller_p_factor_3_0;
    private static double calib_keller_p_factor_3_1;
    private static double calib_keller_p_factor_3_2;
    private static double calib_keller_p_factor_3_3;

    /**
     * Returns the field as currently held. After the preferences constructor that is the stored
     * minutes times 60, for example 14400 for the default of 240.
     */
    public static int getWakeUpPeriod()
    {
        return wake_up_period;
    }

    /**
     * Reads the shared static flag, so the result reflects whichever constructor or setter ran
     * last, not necessarily the source used to build this instance.
     */
    public static boolean getFlagDeviceNotActivated()
    {
        return flag_device_not_activated;
    }

    /**
     * Both default to -1 when their keys are missing from preferences. Each byte setter reads a
     * single little-endian short from the start of its block.
     */
    private static short    battery_state;
    private static short    debug_tension;

    private static boolean  adaptive_data_rate_on;
    private static boolean  confirmed_message_on;
    private static boolean  ota_activation_on;
    private static boolean  duty_cycle_on;
    private static boolean  public_network_on;
    private static boolean  check_link_on;
    /**
     * setLoRaWANParameters reads these from offset 8 in this exact order: three ints, five key
     * arrays of 16, 16, 8, 8 and 16 bytes, then three more ints, 88 bytes in all.
     */
    private static int      confirmed_message_retry;
    private static int      personalisation_net_id;
    private static int      personalisation_dev_addr;
    /**
     * When read from binary, these are fresh 16- or 8-byte arrays. When loaded from preferences,
     * their length follows the stored hex text. setParams and toString skip any that are null or
     * empty.
     */
    private static byte[]   personalisation_net_key;
    private static byte[]   personalisation_app_key;
    private static byte[]   ota_device_eui;
    private static byte[]   ota_application_eui;
    private static byte[]   ota_application_key;
    private static int      join_max_retry;
    private static int      tx_max_retry;
    private static int      nb_link_check;

    /**
     * Reads the first 44 bytes of data. For each channel that is 4 + 4 + 2 + 2 bytes of numbers
     * plus eight single bytes, and a 4-byte r_ref follows the two channels. A shorter array throws
     * BufferUnderflowException part way through, and the fields read before the failure stay
     * overwritten.
     */
    public void setConfiguration(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        config_channel_0_offset = bb.getInt();
        config_channel_0_gain = bb.getInt();
        config_channel_0_fs = bb.getShort();
        config_channel_0_number_samples = bb.getShort();
        config_channel_0_burnout = bb.get();
        config_channel_0_ref = bb.get();
        config_channel_0_pga = bb.get();
        config_channel_0_sinc_filter = bb.get();
        config_channel_0_post_filter = bb.get();
        // Any non-zero byte counts as true, so both 0x01 and 0xFF enable the option.
        config_channel_0_bipolar_enable = bb.get() != 0;
        config_channel_0_rej60_enable = bb.get() != 0;
        config_channel_0_signe_cycle_enable = bb.get() != 0;
        // The channel 1 block starts at byte 20 and has the same 20-byte layout as channel 0.
        config_channel_1_offset = bb.getInt();
        config_channel_1_gain = bb.getInt();
        config_channel_1_fs = bb.getShort();
        config_channel_1_number_samples = bb.getShort();
        config_channel_1_burnout = bb.get();
        config_channel_1_ref = bb.get();
        config_channel_1_pga = bb.get();
        config_channel_1_sinc_filter = bb.get();
        config_channel_1_post_filter = bb.get();
        config_channel_1_bipolar_enable = bb.get() != 0;
        config_channel_1_rej60_enable = bb.get() != 0;
        config_channel_1_signe_cycle_enable = bb.get() != 0;
        // Last value, at bytes 40 to 43. Bytes beyond 44 are ignored.
        config_r_ref = bb.getInt();
    }

    /**
     * Needs 10 bytes, little-endian: the slope float at 0, the offset float at 4 and the
     * resolution short at 8. Extra bytes are ignored, and a shorter array throws
     * BufferUnderflowException after updating the fields read before the end.
     */
    public void setCalibrationConsoResolution(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        calib_slope = bb.getFloat();
        calib_offset = bb.getFloat();
        consumption_resolution = bb.getShort();
    }

    /**
     * Only the first byte is read. If it is not one of the codes the preference switches know,
     * setParams later saves the region as EU868.
     */
    public void setLoRaParamsRegion(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        lora_params_region = bb.get();
    }

    /**
     * Reads 8 bytes with the slope first and the offset second, which is the reverse of the field
     * declaration order.
     */
    public void setPT1000Calibration(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        calib_pt1000_slope = bb.getFloat();
        calib_PT1000_offset = bb.getFloat();
    }

    public void setKellerCalibration(byte[] data) {
        // The view covers bytes 0 to 159, exactly twenty 8-byte doubles. If data is shorter than
        // 160 bytes, wrap throws IndexOutOfBoundsException before any field changes. Bytes past
        // 160 are ignored.
        ByteBuffer bb = ByteBuffer.wrap(data, 0, 160).order(ByteOrder.LITTLE_ENDIAN);
        calib_keller_raw_factor_0 = bb.getDouble();
        calib_keller_raw_factor_1 = bb.getDouble();
        calib_keller_raw_factor_2 = bb.getDouble();
        calib_keller_raw_factor_3 = bb.getDouble();
        calib_keller_p_factor_0_0 = bb.getDouble();
        calib_keller_p_factor_0_1 = bb.getDouble();
        calib_keller_p_factor_0_2 = bb.getDouble();
        calib_keller_p_factor_0_3 = bb.getDouble();
        calib_keller_p_factor_1_0 = bb.getDouble();
        calib_keller_p_factor_1_1 = bb.getDouble();
        calib_keller_p_factor_1_2 = bb.getDouble();
        calib_keller_p_factor_1_3 = bb.getDouble();
        calib_keller_p_factor_2_0 = bb.getDouble();
        calib_keller_p_factor_2_1 = bb.getDouble();
        calib_keller_p_factor_2_2 = bb.getDouble();
        calib_keller_p_factor_2_3 = bb.getDouble();
        calib_keller_p_factor_3_0 = bb.getDouble();
        calib_keller_p_factor_3_1 = bb.getDouble();
        calib_keller_p_factor_3_2 = bb.getDouble();
        calib_keller_p_factor_3_3 = bb.getDouble();
    }

    /**
     * Reads a two-byte little-endian signed short. For example, bytes 0x2C 0x01 give 300.
     */
    public void setBatteryState(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        battery_state = bb.getShort();
    }

    /**
     * Same form as setBatteryState. Bytes 0xFF 0xFF give -1, the same value the preferences
     * constructor uses when the key is missing.
     */
    public void setDebugTension(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        debug_tension = bb.getShort();
    }

    public void setLoRaWANParameters(byte[] data) {
        // Flags occupy bytes 0-5, the remaining parameters start at offset 8
        ByteBuffer bb = ByteBuffer.wrap(data, 0, 6).order(ByteOrder.LITTLE_ENDIAN);
        // This view spans bytes 8 to 95, so data must hold at least 96 bytes, or wrap throws
        // IndexOutOfBoundsException before any field changes. Bytes 6 and 7 are never read.
        ByteBuffer bb2 = ByteBuffer.wrap(data, 8, 88).order(ByteOrder.LITTLE_ENDIAN);
        adaptive_data_rate_on = (bb.get() != 0);
        confirmed_message_on = (bb.get() != 0);
        ota_activation_on = (bb.get() != 0);
        duty_cycle_on = (bb.get() != 0);
        public_network_on = (bb.get() != 0);
        check_link_on = (bb.get() != 0);
        confirmed_message_retry = bb2.getInt();
        personalisation_net_id = bb2.getInt();
        personalisation_dev_addr = bb2.getInt();
        // Each key is copied into a new array, so later changes to data do not alter the stored
        // keys.
        personalisation_net_key = new byte[16];
        bb2.get(personalisation_net_key, 0, 16);
        personalisation_app_key = new byte[16];
        bb2.get(personalisation_app_key, 0, 16);
        ota_device_eui = new byte[8];
        bb2.get(ota_device_eui, 0, 8);
        ota_application_eui = new byte[8];
        bb2.get(ota_application_eui, 0, 8);
        ota_application_key = new byte[16];
        bb2.get(ota_application_key, 0, 16);
        join_max_retry = bb2.getInt();
        tx_max_retry = bb2.getInt();
        nb_link_check = bb2.getInt();
    }

    /**
     * Parses a device status block of at least 26 bytes; wrap rejects a shorter array with
     * IndexOutOfBoundsException before any field is set. Only the status fields change. Channel
     * configuration, calibration and LoRaWAN fields keep their shared static values.
     */
    public BumbleBeeSettings(byte[] data) {
        // Byte 14 is skipped between the two blocks
        ByteBuffer bb1 = ByteBuffer.wrap(data, 0, 14).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer bb2 = ByteBuffer.wrap(data, 15, 11).order(ByteOrder.LITTLE_ENDIAN);
        // First view: timestamp at 0, last event address at 4, consumption float at 8, reboot
        // counter at 12 and retry at 13.
        timestamp = bb1.getInt();
        last_event_address = bb1.getInt();
        conso = bb1.getFloat();
        reboot_counter = bb1.get();
        retry = bb1.get() != 0;
        // Second view, starting at byte 15: activation date at 15, not-activated flag at 19,
        // device type at 20, wake-up type at 21 and wake-up period at 22 to 25.
        activation_date = bb2.getInt();
        flag_device_not_activated = bb2.get() != 0;
        device_type = bb2.get();
        wake_up_type = bb2.get();
        wake_up_period = bb2.getInt();
    }

    /**
     * Loads every group from preferences and falls back to built-in defaults for missing keys.
     * Most values are stored as text and parsed, so a malformed string throws
     * NumberFormatException. retry and flag_device_activated must be stored as booleans and
     * wake_up_period as an int, since SharedPreferences throws ClassCastException when a key holds
     * another type. sensorType must be non-null.
     */
    public BumbleBeeSettings(SharedPreferences params, String sensorType) {
        // The default is evaluated on every call, so a missing key yields the current time in
        // whole seconds, truncated to int.
        timestamp = Integer.parseInt(params.getString("timestamp", "" + ((int) (new Date().getTime() / 1000))));
        last_event_address = Integer.parseInt(params.getString("last_event_address", "0"));
        conso = Float.parseFloat(params.getString("conso", "0"));
        // Parsed as an int and then cast, so out-of-range values wrap: "300" becomes 44.
        reboot_counter = (byte) Integer.parseInt(params.getString("reboot_counter", "0"));
        retry = params.getBoolean("retry", false);
        activation_date = Integer.parseInt(params.getString("activation_date", "0"));
        flag_device_not_activated = !params.getBoolean("flag_device_activated", false);
        device_type = (byte) Integer.parseInt(params.getString("device_type", "0"));
        // Unknown names fall to code 2, the same code as the default name Periodic.
        switch (params.getString("wake_up_type", "Periodic")) {
            case "Disable":
                wake_up_type = 0;
                break;
            case "Calendar":
                wake_up_type = 1;
                break;
            case "Periodic":
            default:
                wake_up_type = 2;
                break;
        }
        // These codes must stay the inverse of the switch in setParams. If only one side changes,
        // a saved region reloads as a different one.
        switch(params.getString("lora_params_region", "EU868")) {
            case "EU433":
                lora_params_region = 4;
                break;
            case "CN779":
                lora_params_region = 3;
                break;
            case "EU868":
                lora_params_region = 5;
                break;
            case "US915":
                lora_params_region = 8;
                break;
            case "AU915":
                lora_params_region = 1;
                break;
            case "AS923":
                lora_params_region = 0;
                break;
            case "KR920":
                lora_params_region = 7;
                break;
            case "IN865":
                lora_params_region = 6;
                break;
            case "CN470":
                lora_params_region = 2;
                break;
            case "US915_HYBRID":
                lora_params_region = 9;
                break;
            default:
                lora_params_region = 5;
                break;
        }
        // Preferences hold minutes, and the factor converts them to seconds, so the default of 240
        // gives 14400.
        wake_up_period = 60 * params.getInt("wake_up_period", 240);
        config_channel_0_offset = Integer.parseInt(params.getString("channel_0_offset", "8388608"));
        config_channel_0_gain = Integer.parseInt(params.getString("channel_0_gain", "5592160"));
        config_channel_0_fs = Short.parseShort(params.getString("channel_0_fs", "2047"));
        config_channel_0_number_samples = Short.parseShort(params.getString("channel_0_nb_sample", "1"));
        config_channel_0_burnout = (byte) Integer.parseInt(params.getString("channel_0_burnout", "0"));
        config_channel_0_ref = (byte) Integer.parseInt(params.getString("channel_0_ref", "0"));
        // Channel 0 defaults to a pga code of 4, while channel 1 defaults to 0. All other channel
        // defaults are the same for both channels.
        config_channel_0_pga = (byte) Integer.parseInt(params.getString("channel_0_pga", "4"));
        config_channel_0_sinc_filter = (byte) Integer.parseInt(params.getString("channel_0_sinc_filter", "0"));
        config_channel_0_post_filter = (byte) Integer.parseInt(params.getString("channel_0_post_filter", "3"));
        // Boolean.parseBoolean returns true only for the text true in any letter case, so a
        // malformed value silently becomes false rather than throwing.
        config_channel_0_bipolar_enable = Boolean.parseBoolean(params.getString("channel_0_bipolar_enable", "true"));
        config_channel_0_rej60_enable = Boolean.parseBoolean(params.getString("channel_0_rej60_enable", "false"));
        config_channel_0_signe_cycle_enable = Boolean.parseBoolean(params.getString("channel_0_signe_cycle_enable", "false"));
        config_channel_1_offset = Integer.parseInt(params.getString("channel_1_offset", "8388608"));
        config_channel_1_gain = Integer.parseInt(params.getString("channel_1_gain", "5592160"));
        config_channel_1_fs = Short.parseShort(params.getString("channel_1_fs", "2047"));
        config_channel_1_number_samples = Short.parseShort(params.getString("channel_1_nb_sample", "1"));
        config_channel_1_burnout = (byte) Integer.parseInt(params.getString("channel_1_burnout", "0"));
        config_channel_1_ref = (byte) Integer.parseInt(params.getString("channel_1_ref", "0"));
        config_channel_1_pga = (byte) Integer.parseInt(params.getString("channel_1_pga", "0"));
        config_channel_1_sinc_filter = (byte) Integer.parseInt(params.getString("channel_1_sinc_filter", "0"));
        config_channel_1_post_filter = (byte) Integer.parseInt(params.getString("channel_1_post_filter", "3"));
        config_channel_1_bipolar_enable = Boolean.parseBoolean(params.getString("channel_1_bipolar_enable", "true"));
        config_channel_1_rej60_enable = Boolean.parseBoolean(params.getString("channel_1_rej60_enable", "false"));
        config_channel_1_signe_cycle_enable = Boolean.parseBoolean(params.getString("channel_1_signe_cycle_enable", "false"));
        config_r_ref = Integer.parseInt(params.getString("r_ref", "4700"));
        calib_slope = Float.parseFloat(params.getString("calib_slope", "0"));
        calib_offset = Float.parseFloat(params.getString("calib_offset", "0"));
        consumption_resolution = Short.parseShort(params.getString("consumption_resolution", "100"));

        // The twenty Keller values load only for the sensor type Pressure. For any other type they
        // keep their previous shared values. equals is called on sensorType, so a null type throws
        // NullPointerException.
        if (sensorType.equals("Pressure")) {
            calib_keller_raw_factor_0 = Double.parseDouble(params.getString("keller_raw_factor_0", "0"));
            calib_keller_raw_factor_1 = Double.parseDouble(params.getString("keller_raw_factor_1", "0"));
            calib_keller_raw_factor_2 = Double.parseDouble(params.getString("keller_raw_factor_2", "0"));
            calib_keller_raw_factor_3 = Double.parseDouble(params.getString("keller_raw_factor_3", "0"));
            calib_keller_p_factor_0_0 = Double.parseDouble(params.getString("keller_p_factor_0_0", "0"));
            calib_keller_p_factor_0_1 = Double.parseDouble(params.getString("keller_p_factor_0_1", "0"));
            calib_keller_p_factor_0_2 = Double.parseDouble(params.getString("keller_p_factor_0_2", "0"));
            calib_keller_p_factor_0_3 = Double.parseDouble(params.getString("keller_p_factor_0_3", "0"));
            calib_keller_p_factor_1_0 = Double.parseDouble(params.getString("keller_p_factor_1_0", "0"));
            calib_keller_p_factor_1_1 = Double.parseDouble(params.getString("keller_p_factor_1_1", "0"));
            calib_keller_p_factor_1_2 = Double.parseDouble(params.getString("keller_p_factor_1_2", "0"));
            calib_keller_p_factor_1_3 = Double.parseDouble(params.getString("keller_p_factor_1_3", "0"));
            calib_keller_p_factor_2_0 = Double.parseDouble(params.getString("keller_p_factor_2_0", "0"));
            calib_keller_p_factor_2_1 = Double.parseDouble(params.getString("keller_p_factor_2_1", "0"));
            calib_keller_p_factor_2_2 = Double.parseDouble(params.getString("keller_p_factor_2_2", "0"));
            calib_keller_p_factor_2_3 = Double.parseDouble(params.getString("keller_p_factor_2_3", "0"));
            calib_keller_p_factor_3_0 = Double.parseDouble(params.getString("keller_p_factor_3_0", "0"));
            calib_keller_p_factor_3_1 = Double.parseDouble(params.getString("keller_p_factor_3_1", "0"));
            calib_keller_p_factor_3_2 = Double.parseDouble(params.getString("keller_p_factor_3_2", "0"));
            calib_keller_p_factor_3_3 = Double.parseDouble(params.getString("keller_p_factor_3_3", "0"));
        }

        // The keys adaptive_datarate_on and dutycycle_on are spelled differently from their
        // fields. setParams writes the same spellings, so a rename must change both places.
        adaptive_data_rate_on = Boolean.parseBoolean(params.getString("adaptive_datarate_on", "true"));
        confirmed_message_on = Boolean.parseBoolean(params.getString("confirmed_message_on", "false"));
        ota_activation_on = Boolean.parseBoolean(params.getString("ota_activation_on", "true"));
        duty_cycle_on = Boolean.parseBoolean(params.getString("dutycycle_on", "true"));
        public_network_on = Boolean.parseBoolean(params.getString("public_network_on", "true"));
        check_link_on = Boolean.parseBoolean(params.getString("check_link_on", "false"));
        confirmed_message_retry = Integer.parseInt(params.getString("confirmed_message_retry", "2"));
        personalisation_net_id = Integer.parseInt(params.getString("personalisation_net_id", "0"));
        personalisation_dev_addr = Integer.parseInt(params.getString("personalisation_dev_addr", "0"));
        // Keys arrive as hex text and become bytes through CommonUtil.hexStringToByteArray.
        // setParams turns them back into text with byteArrayToHexString.
        personalisation_net_key = CommonUtil.hexStringToByteArray(params.getString("personalisation_net_key", ""));
        personalisation_app_key = CommonUtil.hexStringToByteArray(params.getString("personalisation_app_key", ""));
        ota_device_eui = CommonUtil.hexStringToByteArray(params.getString("ota_device_eui", "8C192D7000070000"));
        ota_application_eui = CommonUtil.hexStringToByteArray(params.getString("ota_application_eui", "8C192D7000070000"));
        ota_application_key = CommonUtil.hexStringToByteArray(params.getString("ota_application_key", ""));
        join_max_retry = Integer.parseInt(params.getString("join_max_retry", "2"));
        tx_max_retry = Integer.parseInt(params.getString("tx_max_retry", "3"));
        nb_link_check = Integer.parseInt(params.getString("nb_link_check", "3"));

        battery_state = Short.parseShort(params.getString("battery_state", "-1"));
        debug_tension = Short.parseShort(params.getString("debug_tension", "-1"));
    }

    /**
     * Writes every field group back under the keys the preferences constructor reads, so saved
     * values reload into the same fields. Value types must match what that constructor expects:
     * text for most keys, booleans for retry and flag_device_activated, and an int for
     * wake_up_period. sensorType must be non-null.
     */
    public void setParams(SharedPreferences params, String sensorType) {
        SharedPreferences.Editor editor = params.edit();
        // Inverse of the name-to-code switch in the preferences constructor. Any code other than 0
        // or 1 is saved as Periodic.
        switch (wake_up_type) {
            case 0:
                editor.putString("wake_up_type", "Disable");
                break;
            case 1:
                editor.putString("wake_up_type", "Calendar");
                break;
            case 2:
            default:
                editor.putString("wake_up_type", "Periodic");
                break;
        }
        // Inverse of the constructor's name-to-code switch, so codes 0 to 9 reload unchanged. Any
        // other code is saved as EU868 and reloads as 5.
        switch (lora_params_region) {
            case 4:
                editor.putString("lora_params_region", "EU433");
                break;
            case 3:
                editor.putString("lora_params_region", "CN779");
                break;
            case 5:
                editor.putString("lora_params_region", "EU868");
                break;
            case 8:
                editor.putString("lora_params_region", "US915");
                break;
            case 1:
                editor.putString("lora_params_region", "AU915");
                break;
            case 0:
                editor.putString("lora_params_region", "AS923");
                break;
            case 7:
                editor.putString("lora_params_region", "KR920");
                break;
            case 6:
                editor.putString("lora_params_region", "IN865");
                break;
            case 2:
                editor.putString("lora_params_region", "CN470");
                break;
            case 9:
                editor.putString("lora_params_region", "US915_HYBRID");
                break;
            default:
                editor.putString("lora_params_region", "EU868");
                break;
        }
        editor.putString("timestamp", "" + timestamp);
        editor.putString("last_event_address", "" + last_event_address);
        // Floats are saved as Java's default float text, which Float.parseFloat reads back to the
        // same value.
        editor.putString("conso", "" + conso);
        // Masked so the unsigned value is saved: byte -56 is stored as "200".
        editor.putString("reboot_counter", "" + (reboot_counter & 0xFF));
        editor.putBoolean("retry", retry);
        editor.putString("activation_date", "" + activation_date);
        editor.putBoolean("flag_device_activated", !flag_device_not_activated);
        editor.putString("device_type", "" + (device_type & 0xFF));
        // Integer division: 14400 seconds saves as 240, but 90 saves as 1, so the next load holds
        // 60 seconds.
        editor.putInt("wake_up_period", wake_up_period / 60);

        editor.putString("channel_0_offset", "" + config_channel_0_offset);
        editor.putString("channel_0_gain", "" + config_channel_0_gain);
        editor.putString("channel_0_fs", "" + config_channel_0_fs);
        editor.putString("channel_0_nb_sample", "" + config_channel_0_number_samples);
        // Single-byte options are saved with their signed value and no masking, unlike
        // reboot_counter. They still reload to the same byte because the constructor casts through
        // int.
        editor.putString("channel_0_burnout", "" + config_channel_0_burnout);
        editor.putString("channel_0_ref", "" + config_channel_0_ref);
        editor.putString("channel_0_pga", "" + config_channel_0_pga);
        editor.putString("channel_0_sinc_filter", "" + config_channel_0_sinc_filter);
        editor.putString("channel_0_post_filter", "" + config_channel_0_post_filter);
        editor.putString("channel_0_bipolar_enable", "" + config_channel_0_bipolar_enable);
        editor.putString("channel_0_rej60_enable", "" + config_channel_0_rej60_enable);
        editor.putString("channel_0_signe_cycle_enable", "" + config_channel_0_signe_cycle_enable);
        editor.putString("channel_1_offset", "" + config_channel_1_offset);
        editor.putString("channel_1_gain", "" + config_channel_1_gain);
        editor.putString("channel_1_fs", "" + config_channel_1_fs);
        editor.putString("channel_1_nb_sample", "" + config_channel_1_number_samples);
        editor.putString("channel_1_burnout", "" + config_channel_1_burnout);
        editor.putString("channel_1_ref", "" + config_channel_1_ref);
        editor.putString("channel_1_pga", "" + config_channel_1_pga);
        editor.putString("channel_1_sinc_filter", "" + config_channel_1_sinc_filter);
        editor.putString("channel_1_post_filter", "" + config_channel_1_post_filter);
        editor.putString("channel_1_bipolar_enable", "" + config_channel_1_bipolar_enable);
        editor.putString("channel_1_rej60_enable", "" + config_channel_1_rej60_enable);
        editor.putString("channel_1_signe_cycle_enable", "" + config_channel_1_signe_cycle_enable);
        editor.putString("r_ref", "" + config_r_ref);
        editor.putString("calib_slope", "" + calib_slope);
        editor.putString("calib_offset", "" + calib_offset);
        editor.putString("consumption_resolution", "" + consumption_resolution);

        // Keller values are saved only for the Pressure type, the same condition used when loading
        // them.
        if (sensorType.equals("Pressure")) {
            editor.putString("keller_raw_factor_0", "" + calib_keller_raw_factor_0);
            editor.putString("keller_raw_factor_1", "" + calib_keller_raw_factor_1);
            editor.putString("keller_raw_factor_2", "" + calib_keller_raw_factor_2);
            editor.putString("keller_raw_factor_3", "" + calib_keller_raw_factor_3);
            editor.putString("keller_p_factor_0_0", "" + calib_keller_p_factor_0_0);
            editor.putString("keller_p_factor_0_1", "" + calib_keller_p_factor_0_1);
            editor.putString("keller_p_factor_0_2", "" + calib_keller_p_factor_0_2);
            editor.putString("keller_p_factor_0_3", "" + calib_keller_p_factor_0_3);
            editor.putString("keller_p_factor_1_0", "" + calib_keller_p_factor_1_0);
            editor.putString("keller_p_factor_1_1", "" + calib_keller_p_factor_1_1);
            editor.putString("keller_p_factor_1_2", "" + calib_keller_p_factor_1_2);
            editor.putString("keller_p_factor_1_3", "" + calib_keller_p_factor_1_3);
            editor.putString("keller_p_factor_2_0", "" + calib_keller_p_factor_2_0);
            editor.putString("keller_p_factor_2_1", "" + calib_keller_p_factor_2_1);
            editor.putString("keller_p_factor_2_2", "" + calib_keller_p_factor_2_2);
            editor.putString("keller_p_factor_2_3", "" + calib_keller_p_factor_2_3);
            editor.putString("keller_p_factor_3_0", "" + calib_keller_p_factor_3_0);
            editor.putString("keller_p_factor_3_1", "" + calib_keller_p_factor_3_1);
            editor.putString("keller_p_factor_3_2", "" + calib_keller_p_factor_3_2);
            editor.putString("keller_p_factor_3_3", "" + calib_keller_p_factor_3_3);
        }

        editor.putString("adaptive_datarate_on", "" + adaptive_data_rate_on);
        editor.putString("confirmed_message_on", "" + confirmed_message_on);
        editor.putString("ota_activation_on", "" + ota_activation_on);
        editor.putString("dutycycle_on", "" + duty_cycle_on);
        editor.putString("public_network_on", "" + public_network_on);
        editor.putString("check_link_on", "" + check_link_on);
        editor.putString("confirmed_message_retry", "" + confirmed_message_retry);
        editor.putString("personalisation_net_id", "" + personalisation_net_id);
        editor.putString("personalisation_dev_addr", "" + personalisation_dev_addr);
        // A key is written only when its array is present and non-empty. Otherwise the previous
        // preference text is left in place rather than cleared.
        if ((personalisation_net_key != null) && (personalisation_net_key.length > 0)) {
            editor.putString("personalisation_net_key", "" + CommonUtil.byteArrayToHexString(personalisation_net_key));
        }
        if ((personalisation_app_key != null) && (personalisation_app_key.length > 0)) {
            editor.putString("personalisation_app_key", "" + CommonUtil.byteArrayToHexString(personalisation_app_key));
        }
        if ((ota_device_eui != null) && (ota_device_eui.length > 0)) {
            editor.putString("ota_device_eui", "" + CommonUtil.byteArrayToHexString(ota_device_eui));
        }
        if ((ota_application_eui != null) && (ota_application_eui.length > 0)) {
            editor.putString("ota_application_eui", "" + CommonUtil.byteArrayToHexString(ota_application_eui));
        }
        if ((ota_application_key != null) && (ota_application_key.length > 0)) {
            editor.putString("ota_application_key", "" + CommonUtil.byteArrayToHexString(ota_application_key));
        }
        editor.putString("join_max_retry", "" + join_max_retry);
        editor.putString("tx_max_retry", "" + tx_max_retry);
        editor.putString("nb_link_check", "" + nb_link_check);

        editor.putString("battery_state", "" + battery_state);
        editor.putString("debug_tension", "" + debug_tension);

        // apply updates the in-memory preferences at once and returns before the write reaches
        // storage.
        editor.apply();
    }

    /**
     * Packs a 36-byte little-endian block with these fields in order: timestamp, last event
     * address, consumption, reboot counter, retry byte, activation date, not-activated byte,
     * device type, wake-up type and wake-up period. The region code, calibration slope and offset,
     * and consumption resolution follow. The buffer is allocated to end exactly full, so adding a
     * field without raising 36 throws BufferOverflowException.
     */
    public byte[] getParams() {
        ByteBuffer bb = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(timestamp);
        bb.putInt(last_event_address);
        bb.putFloat(conso);
        bb.put(reboot_counter);
        // Booleans go out as 1 or 0. The byte parsers in this class accept any non-zero byte as
        // true.
        bb.put((byte)(retry ? 1 : 0));
        bb.putInt(activation_date);
        bb.put((byte)(flag_device_not_activated ? 1 : 0));
        bb.put(device_type);
        bb.put(wake_up_type);
        bb.putInt(wake_up_period);
        bb.put(lora_params_region);
        bb.putFloat(calib_slope);
        bb.putFloat(calib_offset);
        bb.putShort(consumption_resolution);
        // array() returns the buffer's backing array, which holds all 36 bytes.
        return bb.array();
    }

    /**
     * Builds a 117-byte block from constants and reads no fields. It holds a 30-byte header, two
     * 20-byte channel blocks in setConfiguration's order, r_ref, six flag bytes, two ints, two
     * 8-byte EUIs, three ints and a final region byte. The buffer ends exactly full, so any added
     * put needs the size raised. devEui and sensorType must be non-null.
     */
    public static byte[] getFactoryPresetsParams(String devEui, String sensorType) {
        ByteBuffer bb = ByteBuffer.allocate(117).order(ByteOrder.LITTLE_ENDIAN);

        // The header opens with the current time in whole seconds, then a zero float, a zero byte,
        // a zero int and a flag byte of 1.
        bb.putInt((int) (new Date().getTime() / 1000));
        bb.putFloat(0);
        bb.put((byte) 0);
        bb.putInt(0);
        bb.put((byte) 1);
        // Type byte: 1 for Temperature and 2 for any other sensorType, including Pressure.
        if (sensorType.equals("Temperature"))
            bb.put((byte) 1);
        else
            bb.put((byte) 2);
        // Next come a byte of 2, the int 300 (5 * 60), the floats 1 and 0 and the short 75, which
        // brings the header to 30 bytes.
        bb.put((byte) 2);
        bb.putInt(5 * 60);
        bb.putFloat(1);
        bb.putFloat(0);
        bb.putShort((short) 75);

        // Channel 0 block, 20 bytes at offset 30, laid out as setConfiguration reads it. The
        // constants equal the preference defaults except the pga byte, which is 1 for Temperature
        // and 4 otherwise.
        bb.putInt(8388608);
        bb.putInt(5592160);
        bb.putShort((short) 2047);
        bb.putShort((short) 1);
        bb.put((byte) 0);
        bb.put((byte) 0);
        if (sensorType.equals("Temperature"))
            bb.put((byte) 1);
        else
            bb.put((byte) 4);
        bb.put((byte) 0);
        bb.put((byte) 3);
        bb.put((byte) 1);
        bb.put((byte) 0);
        bb.put((byte) 0);

        // Channel 1 block at offset 50. For Temperature the ref and pga bytes are -1 (0xFF),
        // otherwise 0.
        bb.putInt(8388608);
        bb.putInt(5592160);
        bb.putShort((short) 2047);
        bb.putShort((short) 1);
        bb.put((byte) 0);
        if (sensorType.equals("Temperature")) {
            bb.put((byte) -1);
            bb.put((byte) -1);
        } else {
            bb.put((byte) 0);
            bb.put((byte) 0);
        }
        bb.put((byte) 0);
        bb.put((byte) 3);
        bb.put((byte) 1);
        bb.put((byte) 0);
        bb.put((byte) 0);

        // r_ref of 4700 at offset 70, the same as the preference default.
        bb.putInt(4700);

        // Six flag bytes at offset 74, in the order setLoRaWANParameters reads its flags. The
        // values 1, 0, 1, 1, 1, 0 match the preference defaults for those options.
        bb.put((byte) 1);
        bb.put((byte) 0);
        bb.put((byte) 1);
        bb.put((byte) 1);
        bb.put((byte) 1);
        bb.put((byte) 0);

        // Two ints, 2 and 0, at offsets 80 and 84.
        bb.putInt(2);
        bb.putInt(0);
        // Without a 6-digit suffix, the device EUI falls back to ...07 00 00
        int dev_addr1 = 7;
        int dev_addr2 = 0;
        int dev_addr3 = 0;
        // Each pair of characters is parsed as a decimal number, so "123456" gives the bytes 12,
        // 34 and 56. A pair that is not a number throws NumberFormatException, and any length
        // other than 6, including an empty string, keeps the defaults.
        if (devEui.length() == 6) {
            dev_addr1 = Integer.parseInt(devEui.substring(0, 2));
            dev_addr2 = Integer.parseInt(devEui.substring(2, 4));
            dev_addr3 = Integer.parseInt(devEui.substring(4, 6));
        }
        // Device EUI at offset 88: a fixed five-byte prefix followed by the three suffix bytes.
        byte dev_addr[] = {(byte) 0x8C, (byte) 0x19, (byte) 0x2D, (byte) 0x70, 0, (byte) dev_addr1, (byte) dev_addr2, (byte) dev_addr3};
        bb.put(dev_addr);

        // Application EUI at offset 96, fixed in every case.
        byte appEUI[] = {(byte) 0x8C, (byte) 0x19, (byte) 0x2D, (byte) 0x70, 0, (byte) 0x07, (byte) 0x00, (byte) 0x00};
        bb.put(appEUI);

        // Three ints, 2, 3 and 6, at offsets 104 to 115.
        bb.putInt(2);
        bb.putInt(3);
        bb.putInt(6);

        // Final byte at offset 116: region code 5, which the preference switches name EU868.
        bb.put((byte) 5);

        return bb.array();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // timestamp * 1000L widens to long before multiplying. An int product of a current seconds
        // value and 1000 would overflow.
        sb.append("Timestamp:                 " + FORMAT.format(new Date(timestamp * 1000L)) + "\n");
        sb.append("Last event address:        " + last_event_address + "\n");
        sb.append("Conso:                     " + conso + "\n");
        // The one-byte status codes here are shown unsigned through & 0xFF, while the channel
        // option bytes below are shown signed.
        sb.append("Reboot counter:            " + (reboot_counter & 0xFF) + "\n");
        sb.append("Retry:                     " + retry + "\n");
        sb.append("Activation date:           " + FORMAT.format(new Date(activation_date * 1000L)) + "\n");
        sb.append("Flag device not activated: " + flag_device_not_activated + "\n");
        sb.append("Device type:               " + (device_type & 0xFF) + "\n");
        sb.append("Wake up type:              " + (wake_up_type & 0xFF) + "\n");
        sb.append("Wake up period:            " + wake_up_period + "\n");
        sb.append("Consumption resolution:    " + consumption_resolution + "\n");
        sb.append("Configuration:" + "\n");
        sb.append("  Channel 0: " + "\n");
        sb.append("  - Offset:                " + config_channel_0_offset + "\n");
        sb.append("  - Gain:                  " + config_channel_0_gain + "\n");
        sb.append("  - Fs:                    " + config_channel_0_fs + "\n");
        sb.append("  - Number samples:        " + config_channel_0_number_samples + "\n");
        sb.append("  - Burnout:               " + config_channel_0_burnout + "\n");
        sb.append("  - Ref:                   " + config_channel_0_ref + "\n");
        sb.append("  - PGA:                   " + config_channel_0_pga + "\n");
        sb.append("  - Sinc filter:           " + config_channel_0_sinc_filter + "\n");
        sb.append("  - Post filter:           " + config_channel_0_post_filter + "\n");
        sb.append("  - Bipolar enable:        " + config_channel_0_bipolar_enable + "\n");
        sb.append("  - rej60 enable:          " + config_channel_0_rej60_enable + "\n");
        sb.append("  - Signe cycle enable:    " + config_channel_0_signe_cycle_enable + "\n");
        sb.append("  Channel 1: " + "\n");
        sb.append("  - Offset:                " + config_channel_1_offset + "\n");
        sb.append("  - Gain:                  " + config_channel_1_gain + "\n");
        sb.append("  - Fs:                    " + config_channel_1_fs + "\n");
        sb.append("  - Number samples:        " + config_channel_1_number_samples + "\n");
        sb.append("  - Burnout:               " + config_channel_1_burnout + "\n");
        sb.append("  - Ref:                   " + config_channel_1_ref + "\n");
        sb.append("  - PGA:                   " + config_channel_1_pga + "\n");
        sb.append("  - Sinc filter:           " + config_channel_1_sinc_filter + "\n");
        sb.append("  - Post filter:           " + config_channel_1_post_filter + "\n");
        sb.append("  - Bipolar enable:        " + config_channel_1_bipolar_enable + "\n");
        sb.append("  - rej60 enable:          " + config_channel_1_rej60_enable + "\n");
        sb.append("  - Signe cycle enable:    " + config_channel_1_signe_cycle_enable + "\n");
        sb.append("  R_ref:                   " + config_r_ref + "\n" + "\n");

        sb.append("Calibration parameters:" + "\n");
        sb.append("  - Slope:                   " + calib_slope + "\n");
        sb.append("  - Offset:                  " + calib_offset + "\n");
        sb.append("Calibration Keller:" + "\n");
        sb.append("  - Keller Raw factor 0:     " + calib_keller_raw_factor_0 + "\n");
        sb.append("  - Keller Raw factor 1:     " + calib_keller_raw_factor_1 + "\n");
        sb.append("  - Keller Raw factor 2:     " + calib_keller_raw_factor_2 + "\n");
        sb.append("  - Keller Raw factor 3:     " + calib_keller_raw_factor_3 + "\n");
        sb.append("  - Keller P factor 0 - 0:   " + calib_keller_p_factor_0_0 + "\n");
        sb.append("  - Keller P factor 0 - 1:   " + calib_keller_p_factor_0_1 + "\n");
        sb.append("  - Keller P factor 0 - 2:   " + calib_keller_p_factor_0_2 + "\n");
        sb.append("  - Keller P factor 0 - 3:   " + calib_keller_p_factor_0_3 + "\n");
        sb.append("  - Keller P factor 1 - 0:   " + calib_keller_p_factor_1_0 + "\n");
        sb.append("  - Keller P factor 1 - 1:   " + calib_keller_p_factor_1_1 + "\n");
        sb.append("  - Keller P factor 1 - 2:   " + calib_keller_p_factor_1_2 + "\n");
        sb.append("  - Keller P factor 1 - 3:   " + calib_keller_p_factor_1_3 + "\n");
        sb.append("  - Keller P factor 2 - 0:   " + calib_keller_p_factor_2_0 + "\n");
        sb.append("  - Keller P factor 2 - 1:   " + calib_keller_p_factor_2_1 + "\n");
        sb.append("  - Keller P factor 2 - 2:   " + calib_keller_p_factor_2_2 + "\n");
        sb.append("  - Keller P factor 2 - 3:   " + calib_keller_p_factor_2_3 + "\n");
        sb.append("  - Keller P factor 3 - 0:   " + calib_keller_p_factor_3_0 + "\n");
        sb.append("  - Keller P factor 3 - 1:   " + calib_keller_p_factor_3_1 + "\n");
        sb.append("  - Keller P factor 3 - 2:   " + calib_keller_p_factor_3_2 + "\n");
        sb.append("  - Keller P factor 3 - 3:   " + calib_keller_p_factor_3_3 + "\n");

        sb.append("LoRa WAN parameters: " + "\n");
        sb.append("  - Adaptive data rate on:   " + adaptive_data_rate_on + "\n");
        sb.append("  - Confirmed message on:    " + confirmed_message_on + "\n");
        sb.append("  - OTA activation on:       " + ota_activation_on + "\n");
        sb.append("  - Duty cycle on:           " + duty_cycle_on + "\n");
        sb.append("  - Public network on:       " + public_network_on + "\n");
        sb.append("  - Check link on:           " + check_link_on + "\n");
        sb.append("  - Confirmed message retry: " + confirmed_message_retry + "\n");
        sb.append("  - Personalisation net id:  " + personalisation_net_id + "\n");
        sb.append("  - Personalisation dev addr:" + personalisation_dev_addr + "\n");
        // Key arrays are left out of the text when null or empty, the same rule setParams uses.
        if ((personalisation_net_key != null) && (personalisation_net_key.length > 0)) {
            sb.append("  - Personalisation net key: " + CommonUtil.byteArrayToHexString(personalisation_net_key) + "\n");
        }
        if ((personalisation_app_key != null) && (personalisation_app_key.length > 0)) {
            sb.append("  - Personalisation app key: " + CommonUtil.byteArrayToHexString(personalisation_app_key) + "\n");
        }
        if ((ota_device_eui != null) && (ota_device_eui.length > 0)) {
            sb.append("  - OTA device eui:          " + CommonUtil.byteArrayToHexString(ota_device_eui) + "\n");
        }
        if ((ota_application_eui != null) && (ota_application_eui.length > 0)) {
            sb.append("  - OTA application eui:     " + CommonUtil.byteArrayToHexString(ota_application_eui) + "\n");
        }
        if ((ota_application_key != null) && (ota_application_key.length > 0)) {
            sb.append("  - OTA application key:     " + CommonUtil.byteArrayToHexString(ota_application_key) + "\n");
        }
        sb.append("  - Join max retry:          " + join_max_retry + "\n");
        sb.append("  - Tx max retry:            " + tx_max_retry + "\n");
        sb.append("  - Nb link check:           " + nb_link_check + "\n");
        // The region is shown as its numeric code, not the preference name.
        sb.append("  - LoRa WAN region:         " + (lora_params_region & 0xFF) + "\n");

        sb.append("  - Battery state:           " + battery_state + "\n");
        sb.append("  - Debug tension:           " + debug_tension + "\n" + "\n");
        return sb.toString();
    }
}
