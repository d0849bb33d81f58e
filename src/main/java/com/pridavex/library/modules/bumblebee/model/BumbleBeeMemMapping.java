/*
 * Defines fixed byte addresses and sizes for a device's memory. Flash is 8 MB, split into
 * bootloader, autotest and dynamic-data regions. FRAM addresses continue from 0x80_0000 and hold
 * the autotest area, application parameters, PT1000 and Keller configuration and calibration,
 * consumption state and LoRaWAN parameters. Every member is a compile-time int constant, with no
 * methods or state. Most addresses have a matching size constant, while the Keller config
 * addresses reuse the PT1000 channel sizes. Several sizes are sums or address differences of other
 * constants, so moving one field can silently change a span that depends on it.
 */
package com.pridavex.library.modules.bumblebee.model;

public class BumbleBeeMemMapping {
    // Flash mapping
    public static final int FLASH_ADDRESS_BOOTLOADER = 0x0;
    public static final int FLASH_SIZE_BOOTLOADER = 0x4_0000;               // 256 kB

    /**
     * Starts where the bootloader ends (0x0 + 0x4_0000), so the two regions touch with no gap. The
     * trailing 256 kB note gives this offset, not the region's size.
     */
    public static final int FLASH_ADDRESS_AUTOTEST = 0x4_0000;              // 256 kB
    /**
     * 0x100 is 256 bytes, so autotest runs from 0x4_0000 to 0x4_00FF.
     */
    public static final int FLASH_SIZE_AUTOTEST = 0x100;

    /**
     * Dynamic data begins 0x10 bytes after autotest ends at 0x4_0100, leaving a 16-byte unassigned
     * hole between the two regions.
     */
    public static final int FLASH_ADDRESS_DYN_DATA = 0x4_0110;
    /**
     * Computed from the start of this region (0x4_0110) up to the 8 MB flash end: 0x80_0000 -
     * 0x4_0110 = 8126192. The literal 0x80_0000 is not tied to FLASH_TOTAL_SIZE, so the two must
     * be changed together.
     */
    public static final int FLASH_SIZE_DYN_DATA = (0x80_0000 - FLASH_ADDRESS_DYN_DATA);    // 8126192 bytes

    /**
     * Equals the first FRAM address below, so flash offsets 0 to 0x7F_FFFF and FRAM addresses from
     * 0x80_0000 never collide in one address numbering.
     */
    public static final int FLASH_TOTAL_SIZE = 0x80_0000;                   // 8 MB

    // Fram mapping
    public static final int FRAM_ADDRESS_AUTOTEST = 0x80_0000;              // 8388608
    /**
     * FRAM autotest covers 0x80_0000 to 0x80_00FF, ending right where the application parameter
     * block begins at 0x80_0100.
     */
    public static final int FRAM_SIZE_AUTOTEST = 0x100;                     // 256 bytes

    /**
     * The LoRa block spans 0x80_0500 to 0x80_06FF, and battery state at 0x80_0700 follows
     * immediately. It is declared before the app params although its address is higher.
     */
    public static final int FRAM_ADDRESS_LORA_PARAMS = 0x80_0500;           // 8389888
    /**
     * The named LoRa fields end at 0x80_0560 inclusive, so most of these 512 bytes have no named
     * field.
     */
    public static final int FRAM_SIZE_LORA_PARAMS = 0x200;                  // 512 bytes

    /**
     * App params run from 0x80_0100 to 0x80_02FF. Every non-LoRa PARAMS_ address, from timestamp
     * up to consumption resolution (ending 0x80_026D), falls inside this window, including the
     * PT1000 and Keller blocks.
     */
    public static final int FRAM_ADDRESS_APP_PARAMS = 0x80_0100;            // 8388864
    public static final int FRAM_SIZE_APP_PARAMS = 0x200;                   // 512 bytes
    /**
     * A count of bytes rather than an address; 80 equals five times SIZE_DYN_DATA (16).
     */
    public static final int MAX_DYN_DATA_MEM_READ_SIZE = 80;

    /**
     * Given as a byte count, not an address: 0x80_0000 + 8192 = 0x80_2000, and the highest FRAM
     * field here, debug tension, ends at 0x80_0703. To check an address against this value,
     * subtract 0x80_0000 first.
     */
    public static final int FRAM_TOTAL_SIZE = 8192;// 0x2000/8 kB

    // App param addresses
    public static final int PARAMS_ADDRESS_TIMESTAMP = FRAM_ADDRESS_APP_PARAMS;
    /**
     * App parameters from 0x80_0100 to 0x80_0127 are packed with no gaps, but declaration order
     * differs from address order. Conso at 0x80_0108 sits between last event and reboot counter,
     * and activation date, the not-activated flag, device type and wake-up type fill 0x80_010F to
     * 0x80_0115. Go by the addresses, not the source order, when inserting a field.
     */
    public static final int PARAMS_SIZE_TIMESTAMP = 4;

    /**
     * Starts right after the 4-byte timestamp (0x80_0100 + 4).
     */
    public static final int PARAMS_ADDRESS_LAST_EVENT_ADDRESS = 0x80_0104;
    public static final int PARAMS_SIZE_LAST_EVENT_ADDRESS = 4;

    public static final int PARAMS_ADDRESS_REBOOT_COUNTER = 0x80_010C;
    public static final int PARAMS_SIZE_REBOOT_COUNTER = 1;

    public static final int PARAMS_ADDRESS_RETRY = 0x80_010D;
    public static final int PARAMS_SIZE_RETRY = 1;

    /**
     * Fills 0x80_0108 to 0x80_010B, between last event and the reboot counter, so the
     * timestamp-to-retry span below includes it.
     */
    public static final int PARAMS_ADDRESS_CONSO = 0x80_0108;
    public static final int PARAMS_SIZE_CONSO = 4;

    public static final int PARAMS_ADDRESS_COM_API_MODE = 0x80_010E;
    public static final int PARAMS_SIZE_COM_API_MODE = 1;

    public static final int PARAMS_ADDRESS_WAKE_UP_TYPE = 0x80_0115;
    public static final int PARAMS_SIZE_WAKE_UP_TYPE = 1;

    public static final int PARAMS_ADDRESS_PERIODIC_WAKE_UP_PERIOD = 0x80_0116;
    public static final int PARAMS_SIZE_PERIODIC_WAKE_UP_PERIOD = 4;

    public static final int PARAMS_ADDRESS_DEVICE_TYPE = 0x80_0114;
    public static final int PARAMS_SIZE_DEVICE_TYPE = 1;

    /**
     * Flag, device type and wake-up type are single bytes at 0x80_0113, 0x80_0114 and 0x80_0115,
     * directly after the 4-byte activation date at 0x80_010F.
     */
    public static final int PARAMS_ADDRESS_FLAG_DEVICE_NOT_ACTIVATED = 0x80_0113;
    public static final int PARAMS_SIZE_FLAG_DEVICE_NOT_ACTIVATED = 1;

    public static final int PARAMS_ADDRESS_ACTIVATION_DATE= 0x80_010F;
    public static final int PARAMS_SIZE_ACTIVATION_DATE = 4;

    /**
     * 0x80_010D + 1 - 0x80_0100 = 14 bytes: timestamp, last event address and conso (4 each), plus
     * reboot counter and retry (1 each), in one run.
     */
    public static final int PARAMS_SIZE_FROM_TIMESTAMP_TO_RETRY = PARAMS_ADDRESS_RETRY + PARAMS_SIZE_RETRY - PARAMS_ADDRESS_TIMESTAMP;
    /**
     * 0x80_0116 + 4 - 0x80_0100 = 26 bytes: the 14 above plus com API mode, activation date, the
     * flag, device type, wake-up type and the period (1 + 4 + 1 + 1 + 1 + 4 = 12).
     */
    public static final int PARAMS_SIZE_FROM_TIMESTAMP_TO_WAKE_UP_PERIOD = PARAMS_ADDRESS_PERIODIC_WAKE_UP_PERIOD + PARAMS_SIZE_PERIODIC_WAKE_UP_PERIOD - PARAMS_ADDRESS_TIMESTAMP;
    /**
     * 0x80_0116 + 4 - 0x80_010F = 11 bytes: activation date (4), the flag, device type and wake-up
     * type (1 each), and the period (4). Moving any endpoint address changes these spans without a
     * compile error.
     */
    public static final int PARAMS_SIZE_FROM_ACTIVATION_DATE_TO_WAKE_UP_PERIOD = PARAMS_ADDRESS_PERIODIC_WAKE_UP_PERIOD + PARAMS_SIZE_PERIODIC_WAKE_UP_PERIOD - PARAMS_ADDRESS_ACTIVATION_DATE;

    /**
     * Fills 0x80_0124 to 0x80_0127, the last bytes before the PT1000 channel 0 block at 0x80_0128.
     */
    public static final int PARAMS_ADDRESS_MAX_RETRIES =  0x80_0124;
    public static final int PARAMS_SIZE_MAX_RETRIES = 4;

    /**
     * Thresholds jump to 0x80_0250, past the Keller calibration block ending at 0x80_022F, which
     * leaves 0x80_0230 to 0x80_024F (32 bytes) unnamed.
     */
    public static final int PARAMS_ADDRESS_LOW_THRESHOLD = 0x80_0250;
    public static final int PARAMS_SIZE_LOW_THRESHOLD = 4;

    public static final int PARAMS_ADDRESS_HIGH_THRESHOLD = 0x80_0254;
    public static final int PARAMS_SIZE_HIGH_THRESHOLD = 4;

    /**
     * Offset at 0x80_0268 sits after slope at 0x80_0264 in memory, though it is declared first.
     * Together they form one 8-byte run from 0x80_0264 to 0x80_026B.
     */
    public static final int PARAMS_ADDRESS_CALIB_OFFSET = 0x80_0268;
    public static final int PARAMS_SIZE_CALIB_OFFSET = 4;

    public static final int PARAMS_ADDRESS_CALIB_SLOPE = 0x80_0264;
    public static final int PARAMS_SIZE_CALIB_SLOPE = 4;

    /**
     * A single byte just below the calibration slope. Bytes 0x80_0258 to 0x80_0262, after the high
     * threshold, have no name.
     */
    public static final int PARAMS_ADDRESS_RESET_BATTERY_COUNTER = 0x80_0263;
    public static final int PARAMS_SIZE_RESET_BATTERY_COUNTER = 1;

    /**
     * Two bytes at 0x80_026C and 0x80_026D, directly after the calibration offset; this is the
     * highest-addressed app parameter.
     */
    public static final int PARAMS_ADDRESS_CONSUMPTION_RESOLUTION = 0x80_026C;
    public static final int PARAMS_SIZE_CONSUMPTION_RESOLUTION = 2;

    /**
     * Calendar fields run contiguously from 0x80_011A, right after the wake-up period ends at
     * 0x80_0119. Start and stop hour, minute and second take one byte each, followed by a 4-byte
     * count at 0x80_0120, for 10 bytes in total.
     */
    public static final int PARAMS_ADDRESS_CALENDAR_START_HOUR = 0x80_011A;
    public static final int PARAMS_SIZE_CALENDAR_START_HOUR = 1;

    public static final int PARAMS_ADDRESS_CALENDAR_START_MINUTE = 0x80_011B;
    public static final int PARAMS_SIZE_CALENDAR_START_MINUTE = 1;

    public static final int PARAMS_ADDRESS_CALENDAR_START_SECOND = 0x80_011C;
    public static final int PARAMS_SIZE_CALENDAR_START_SECOND = 1;

    public static final int PARAMS_ADDRESS_CALENDAR_STOP_HOUR = 0x80_011D;
    public static final int PARAMS_SIZE_CALENDAR_STOP_HOUR = 1;

    public static final int PARAMS_ADDRESS_CALENDAR_STOP_MINUTE = 0x80_011E;
    public static final int PARAMS_SIZE_CALENDAR_STOP_MINUTE = 1;

    public static final int PARAMS_ADDRESS_CALENDAR_STOP_SECOND = 0x80_011F;
    public static final int PARAMS_SIZE_CALENDAR_STOP_SECOND = 1;

    public static final int PARAMS_ADDRESS_CALENDAR_NB_PER_PERIOD = 0x80_0120;
    public static final int PARAMS_SIZE_CALENDAR_NB_PER_PERIOD = 4;

    // PT1000 config mapping
    public static final int PARAMS_ADDRESS_CALIB_PT1000_SLOPE = 0x80_0158;
    public static final int PARAMS_SIZE_CALIB_PT1000_SLOPE = 4;

    /**
     * Slope at 0x80_0158 and offset at 0x80_015C form an 8-byte run ending at 0x80_015F, just
     * before the Keller config at 0x80_0160.
     */
    public static final int PARAMS_ADDRESS_CALIB_PT1000_OFFSET = 0x80_015C;
    public static final int PARAMS_SIZE_CALIB_PT1000_OFFSET = 4;

    /**
     * 4 + 4 = 8, which covers both fields in one access from the slope address because the offset
     * directly follows it.
     */
    public static final int PARAMS_SIZE_CALIB_PT1000 = PARAMS_SIZE_CALIB_PT1000_SLOPE + PARAMS_SIZE_CALIB_PT1000_OFFSET;

    /**
     * Channel 0 spans 0x80_0128 to 0x80_013B (20 bytes): offset, gain, FS and sample count, then
     * eight single bytes. The CHANNEL_0 and CHANNEL_1 size constants have no PT1000 in their names
     * and are reused for the Keller layout.
     */
    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_0_OFFSET = 0x80_0128;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_0_OFFSET = 4;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_0_GAIN = 0x80_012C;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_0_GAIN = 4;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_0_FS = 0x80_0130;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_0_FS = 2;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_0_NUMBER_SAMPLES = 0x80_0132;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_0_NUMBER_SAMPLES = 2;

    /**
     * REF is at 0x80_0135 while BURNOUT is one byte lower at 0x80_0134, the reverse of declaration
     * order. Channel 1 repeats this at 0x80_0149 and 0x80_0148.
     */
    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_0_REF = 0x80_0135;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_0_REF = 1;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_0_BURNOUT = 0x80_0134;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_0_BURNOUT = 1;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_0_PGA = 0x80_0136;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_0_PGA = 1;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_0_SINC_FILTER = 0x80_0137;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_0_SINC_FILTER = 1;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_0_POST_FILTER = 0x80_0138;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_0_POST_FILTER = 1;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_0_BIPOLAR_ENABLE = 0x80_0139;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_0_BIPOLAR_ENABLE = 1;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_0_REJ60_ENABLE = 0x80_013A;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_0_REJ60_ENABLE = 1;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_0_SIGNE_CYCLE_ENABLE = 0x80_013B;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_0_SIGNE_CYCLE_ENABLE = 1;

    /**
     * Channel 1 repeats channel 0's layout 0x14 bytes higher, from 0x80_013C to 0x80_014F.
     */
    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_1_OFFSET = 0x80_013C;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_1_OFFSET = 4;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_1_GAIN = 0x80_0140;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_1_GAIN = 4;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_1_FS = 0x80_0144;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_1_FS = 2;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_1_NUMBER_SAMPLES = 0x80_0146;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_1_NUMBER_SAMPLES = 2;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_1_REF = 0x80_0149;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_1_REF = 1;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_1_BURNOUT = 0x80_0148;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_1_BURNOUT = 1;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_1_PGA = 0x80_014A;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_1_PGA = 1;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_1_SINC_FILTER = 0x80_014B;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_1_SINC_FILTER = 1;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_1_POST_FILTER = 0x80_014C;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_1_POST_FILTER = 1;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_1_BIPOLAR_ENABLE = 0x80_014D;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_1_BIPOLAR_ENABLE = 1;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_1_REJ60_ENABLE = 0x80_014E;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_1_REJ60_ENABLE = 1;

    public static final int PARAMS_ADDRESS_CONFIG_PT1000_CHANNEL_1_SIGNE_CYCLE_ENABLE = 0x80_014F;
    public static final int PARAMS_SIZE_CONFIG_CHANNEL_1_SIGNE_CYCLE_ENABLE = 1;

    /**
     * Fills 0x80_0150 to 0x80_0153, and 0x80_0154 to 0x80_0157 stay unnamed before the PT1000
     * calibration slope.
     */
    public static final int PARAMS_ADDRESS_CONFIG_PT1000_R_REF = 0x80_0150;
    public static final int PARAMS_SIZE_CONFIG_R_REF = 4;

    /**
     * Sums to 20 + 20 + 4 = 44 bytes, so 0x80_0128 + 44 = 0x80_0154, one past R_REF. The sum
     * matches the address span only while the fields stay contiguous, and the order of the terms
     * does not matter.
     */
    public static final int PARAMS_SIZE_CONFIG_PT1000 = PARAMS_SIZE_CONFIG_CHANNEL_0_GAIN +
        PARAMS_SIZE_CONFIG_CHANNEL_0_OFFSET +
        PARAMS_SIZE_CONFIG_CHANNEL_0_FS +
        PARAMS_SIZE_CONFIG_CHANNEL_0_NUMBER_SAMPLES +
        PARAMS_SIZE_CONFIG_CHANNEL_0_BURNOUT +
        PARAMS_SIZE_CONFIG_CHANNEL_0_REF +
        PARAMS_SIZE_CONFIG_CHANNEL_0_PGA +
        PARAMS_SIZE_CONFIG_CHANNEL_0_SINC_FILTER +
        PARAMS_SIZE_CONFIG_CHANNEL_0_POST_FILTER +
        PARAMS_SIZE_CONFIG_CHANNEL_0_BIPOLAR_ENABLE +
        PARAMS_SIZE_CONFIG_CHANNEL_0_REJ60_ENABLE +
        PARAMS_SIZE_CONFIG_CHANNEL_0_SIGNE_CYCLE_ENABLE +
        PARAMS_SIZE_CONFIG_CHANNEL_1_GAIN +
        PARAMS_SIZE_CONFIG_CHANNEL_1_OFFSET +
        PARAMS_SIZE_CONFIG_CHANNEL_1_FS +
        PARAMS_SIZE_CONFIG_CHANNEL_1_NUMBER_SAMPLES +
        PARAMS_SIZE_CONFIG_CHANNEL_1_BURNOUT +
        PARAMS_SIZE_CONFIG_CHANNEL_1_REF +
        PARAMS_SIZE_CONFIG_CHANNEL_1_PGA +
        PARAMS_SIZE_CONFIG_CHANNEL_1_SINC_FILTER +
        PARAMS_SIZE_CONFIG_CHANNEL_1_POST_FILTER +
        PARAMS_SIZE_CONFIG_CHANNEL_1_BIPOLAR_ENABLE +
        PARAMS_SIZE_CONFIG_CHANNEL_1_REJ60_ENABLE +
        PARAMS_SIZE_CONFIG_CHANNEL_1_SIGNE_CYCLE_ENABLE +
        PARAMS_SIZE_CONFIG_R_REF;

    // Keller config mapping
    public static final int PARAMS_ADDRESS_CALIB_KELLER_RAW_FACTOR_0 = 0x80_0190;
    /**
     * Four raw factors and then a 4-by-4 grid of P factors, 8 bytes each, packed from 0x80_0190 in
     * steps of 8.
     */
    public static final int PARAMS_SIZE_CALIB_KELLER_RAW_FACTOR_0 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_RAW_FACTOR_1 = 0x80_0198;
    public static final int PARAMS_SIZE_CALIB_KELLER_RAW_FACTOR_1 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_RAW_FACTOR_2 = 0x80_01A0;
    public static final int PARAMS_SIZE_CALIB_KELLER_RAW_FACTOR_2 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_RAW_FACTOR_3 = 0x80_01A8;
    public static final int PARAMS_SIZE_CALIB_KELLER_RAW_FACTOR_3 = 8;

    /**
     * P_FACTOR_i_j sits at 0x80_01B0 + (4*i + j) * 8. For example, 2_1 gives 0x80_01B0 + 9 * 8 =
     * 0x80_01F8, and 3_3 gives 0x80_0228.
     */
    public static final int PARAMS_ADDRESS_CALIB_KELLER_P_FACTOR_0_0 = 0x80_01B0;
    public static final int PARAMS_SIZE_CALIB_KELLER_P_FACTOR_0_0 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_P_FACTOR_0_1 = 0x80_01B8;
    public static final int PARAMS_SIZE_CALIB_KELLER_P_FACTOR_0_1 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_P_FACTOR_0_2 = 0x80_01C0;
    public static final int PARAMS_SIZE_CALIB_KELLER_P_FACTOR_0_2 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_P_FACTOR_0_3 = 0x80_01C8;
    public static final int PARAMS_SIZE_CALIB_KELLER_P_FACTOR_0_3 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_P_FACTOR_1_0 = 0x80_01D0;
    public static final int PARAMS_SIZE_CALIB_KELLER_P_FACTOR_1_0 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_P_FACTOR_1_1 = 0x80_01D8;
    public static final int PARAMS_SIZE_CALIB_KELLER_P_FACTOR_1_1 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_P_FACTOR_1_2 = 0x80_01E0;
    public static final int PARAMS_SIZE_CALIB_KELLER_P_FACTOR_1_2 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_P_FACTOR_1_3 = 0x80_01E8;
    public static final int PARAMS_SIZE_CALIB_KELLER_P_FACTOR_1_3 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_P_FACTOR_2_0 = 0x80_01F0;
    public static final int PARAMS_SIZE_CALIB_KELLER_P_FACTOR_2_0 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_P_FACTOR_2_1 = 0x80_01F8;
    public static final int PARAMS_SIZE_CALIB_KELLER_P_FACTOR_2_1 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_P_FACTOR_2_2 = 0x80_0200;
    public static final int PARAMS_SIZE_CALIB_KELLER_P_FACTOR_2_2 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_P_FACTOR_2_3 = 0x80_0208;
    public static final int PARAMS_SIZE_CALIB_KELLER_P_FACTOR_2_3 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_P_FACTOR_3_0 = 0x80_0210;
    public static final int PARAMS_SIZE_CALIB_KELLER_P_FACTOR_3_0 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_P_FACTOR_3_1 = 0x80_0218;
    public static final int PARAMS_SIZE_CALIB_KELLER_P_FACTOR_3_1 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_P_FACTOR_3_2 = 0x80_0220;
    public static final int PARAMS_SIZE_CALIB_KELLER_P_FACTOR_3_2 = 8;

    public static final int PARAMS_ADDRESS_CALIB_KELLER_P_FACTOR_3_3 = 0x80_0228;
    public static final int PARAMS_SIZE_CALIB_KELLER_P_FACTOR_3_3 = 8;

    /**
     * 20 entries times 8 bytes = 160 bytes, so the block covers 0x80_0190 to 0x80_022F.
     */
    public static final int PARAMS_SIZE_CALIB_KELLER = PARAMS_SIZE_CALIB_KELLER_RAW_FACTOR_0 +
        PARAMS_SIZE_CALIB_KELLER_RAW_FACTOR_1 +
        PARAMS_SIZE_CALIB_KELLER_RAW_FACTOR_2 +
        PARAMS_SIZE_CALIB_KELLER_RAW_FACTOR_3 +
        PARAMS_SIZE_CALIB_KELLER_P_FACTOR_0_0 +
        PARAMS_SIZE_CALIB_KELLER_P_FACTOR_0_1 +
        PARAMS_SIZE_CALIB_KELLER_P_FACTOR_0_2 +
        PARAMS_SIZE_CALIB_KELLER_P_FACTOR_0_3 +
        PARAMS_SIZE_CALIB_KELLER_P_FACTOR_1_0 +
        PARAMS_SIZE_CALIB_KELLER_P_FACTOR_1_1 +
        PARAMS_SIZE_CALIB_KELLER_P_FACTOR_1_2 +
        PARAMS_SIZE_CALIB_KELLER_P_FACTOR_1_3 +
        PARAMS_SIZE_CALIB_KELLER_P_FACTOR_2_0 +
        PARAMS_SIZE_CALIB_KELLER_P_FACTOR_2_1 +
        PARAMS_SIZE_CALIB_KELLER_P_FACTOR_2_2 +
        PARAMS_SIZE_CALIB_KELLER_P_FACTOR_2_3 +
        PARAMS_SIZE_CALIB_KELLER_P_FACTOR_3_0 +
        PARAMS_SIZE_CALIB_KELLER_P_FACTOR_3_1 +
        PARAMS_SIZE_CALIB_KELLER_P_FACTOR_3_2 +
        PARAMS_SIZE_CALIB_KELLER_P_FACTOR_3_3;

    /**
     * Keller channel config copies the PT1000 layout shifted by 0x38: channel 0 offset is at
     * 0x80_0160 versus 0x80_0128, and burnout at 0x80_016C versus 0x80_0134. No Keller size
     * constants exist, so the CHANNEL_0 and CHANNEL_1 sizes apply here.
     */
    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_0_OFFSET = 0x80_0160;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_0_GAIN = 0x80_0164;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_0_FS = 0x80_0168;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_0_NUMBER_SAMPLES = 0x80_016A;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_0_BURNOUT = 0x80_016C;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_0_REF = 0x80_016D;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_0_PGA = 0x80_016E;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_0_SINC_FILTER = 0x80_016F;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_0_POST_FILTER = 0x80_0170;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_0_BIPOLAR_ENABLE = 0x80_0171;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_0_REJ60_ENABLE = 0x80_0172;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_0_SIGNE_CYCLE_ENABLE = 0x80_0173;

    /**
     * Channel 1 fills 0x80_0174 to 0x80_0187, again 0x14 bytes after channel 0.
     */
    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_1_OFFSET = 0x80_0174;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_1_GAIN = 0x80_0178;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_1_FS = 0x80_017C;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_1_NUMBER_SAMPLES = 0x80_017E;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_1_BURNOUT = 0x80_0180;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_1_REF = 0x80_0181;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_1_PGA = 0x80_0182;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_1_SINC_FILTER = 0x80_0183;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_1_POST_FILTER = 0x80_0184;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_1_BIPOLAR_ENABLE = 0x80_0185;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_1_REJ60_ENABLE = 0x80_0186;

    public static final int PARAMS_ADDRESS_CONFIG_KELLER_CHANNEL_1_SIGNE_CYCLE_ENABLE = 0x80_0187;

    /**
     * Fills 0x80_0188 to 0x80_018B, followed by four unnamed bytes before the Keller calibration
     * at 0x80_0190.
     */
    public static final int PARAMS_ADDRESS_CONFIG_KELLER_R_REF = 0x80_0188;

    /**
     * The same 44-byte sum as PARAMS_SIZE_CONFIG_PT1000, built from the shared channel sizes, so
     * 0x80_0160 + 44 = 0x80_018C. Changing one channel size changes both blocks.
     */
    public static final int PARAMS_SIZE_CONFIG_KELLER = PARAMS_SIZE_CONFIG_CHANNEL_0_GAIN +
        PARAMS_SIZE_CONFIG_CHANNEL_0_OFFSET +
        PARAMS_SIZE_CONFIG_CHANNEL_0_FS +
        PARAMS_SIZE_CONFIG_CHANNEL_0_NUMBER_SAMPLES +
        PARAMS_SIZE_CONFIG_CHANNEL_0_BURNOUT +
        PARAMS_SIZE_CONFIG_CHANNEL_0_REF +
        PARAMS_SIZE_CONFIG_CHANNEL_0_PGA +
        PARAMS_SIZE_CONFIG_CHANNEL_0_SINC_FILTER +
        PARAMS_SIZE_CONFIG_CHANNEL_0_POST_FILTER +
        PARAMS_SIZE_CONFIG_CHANNEL_0_BIPOLAR_ENABLE +
        PARAMS_SIZE_CONFIG_CHANNEL_0_REJ60_ENABLE +
        PARAMS_SIZE_CONFIG_CHANNEL_0_SIGNE_CYCLE_ENABLE +
        PARAMS_SIZE_CONFIG_CHANNEL_1_GAIN +
        PARAMS_SIZE_CONFIG_CHANNEL_1_OFFSET +
        PARAMS_SIZE_CONFIG_CHANNEL_1_FS +
        PARAMS_SIZE_CONFIG_CHANNEL_1_NUMBER_SAMPLES +
        PARAMS_SIZE_CONFIG_CHANNEL_1_BURNOUT +
        PARAMS_SIZE_CONFIG_CHANNEL_1_REF +
        PARAMS_SIZE_CONFIG_CHANNEL_1_PGA +
        PARAMS_SIZE_CONFIG_CHANNEL_1_SINC_FILTER +
        PARAMS_SIZE_CONFIG_CHANNEL_1_POST_FILTER +
        PARAMS_SIZE_CONFIG_CHANNEL_1_BIPOLAR_ENABLE +
        PARAMS_SIZE_CONFIG_CHANNEL_1_REJ60_ENABLE +
        PARAMS_SIZE_CONFIG_CHANNEL_1_SIGNE_CYCLE_ENABLE +
        PARAMS_SIZE_CONFIG_R_REF;

    // Consumption mapping
    // fram bytes
    public static final int DEBUG_TENSION_SIZE = 2;
    /**
     * SIZE_DYN_DATA below multiplies the 4 bytes of one debug tension and battery state pair by 4,
     * giving 16. It is not derived from FLASH_SIZE_DYN_DATA.
     */
    public static final int BATTERY_STATE_SIZE = 2;
    // Dynamic data bytes
    public static final int SIZE_DYN_DATA = (DEBUG_TENSION_SIZE + BATTERY_STATE_SIZE) * 4;
    // Fram mapping
    public static final int FRAM_ADDRESS_DEBUG_TENSION = 0x80_0702;
    /**
     * Battery state at 0x80_0700 comes before debug tension at 0x80_0702, despite the declaration
     * order. At two bytes each, they occupy 0x80_0700 to 0x80_0703.
     */
    public static final int FRAM_ADDRESS_BATTERY_STATE = 0x80_0700;

    // LoraWAN config mapping
    public static final int PARAMS_ADDRESS_LORA_PARAMS_ADAPTIVE_DATARATE_ON = 0x80_0500;
    /**
     * LoRa fields are packed from 0x80_0500 to 0x80_0560 with no gaps: six flag bytes, 2 packing
     * bytes, the confirmed-message retry at 0x80_0508, then identifiers and 16-byte keys.
     */
    public static final int PARAMS_SIZE_LORA_PARAMS_ADAPTIVE_DATARATE_ON = 1;

    public static final int PARAMS_ADDRESS_LORA_PARAMS_CONFIRMED_MESSAGE_ON = 0x80_0501;
    public static final int PARAMS_SIZE_LORA_PARAMS_CONFIRMED_MESSAGE_ON = 1;

    public static final int PARAMS_ADDRESS_LORA_PARAMS_OTA_ACTIVATION_ON = 0x80_0502;
    public static final int PARAMS_SIZE_LORA_PARAMS_OTA_ACTIVATION_ON = 1;

    public static final int PARAMS_ADDRESS_LORA_PARAMS_DUTYCYCLE_ON = 0x80_0503;
    public static final int PARAMS_SIZE_LORA_PARAMS_DUTYCYCLE_ON = 1;

    public static final int PARAMS_ADDRESS_LORA_PARAMS_PUBLIC_NETWORK_ON = 0x80_0504;
    public static final int PARAMS_SIZE_LORA_PARAMS_PUBLIC_NETWORK_ON = 1;

    public static final int PARAMS_ADDRESS_LORA_PARAMS_CHECK_LINK_ON = 0x80_0505;
    public static final int PARAMS_SIZE_LORA_PARAMS_CHECK_LINK_ON = 1;

    public static final int PARAMS_ADDRESS_LORA_PARAMS_PACKING = 0x80_0506; // 2b pad with 2 packing params
    public static final int PARAMS_SIZE_LORA_PARAMS_PACKING = 2;

    /**
     * Declared early but located at 0x80_0558, between join max retry (0x80_0554) and link-check
     * count (0x80_055C).
     */
    public static final int PARAMS_ADDRESS_LORA_PARAMS_TX_MAX_RETRY = 0x80_0558;
    public static final int PARAMS_SIZE_LORA_PARAMS_TX_MAX_RETRY = 4;

    /**
     * Starts right after the 4-byte confirmed-message retry at 0x80_0508, which is declared
     * further down.
     */
    public static final int PARAMS_ADDRESS_LORA_PARAMS_PERSONALISATION_NET_ID = 0x80_050C;
    public static final int PARAMS_SIZE_LORA_PARAMS_PERSONALISATION_NET_ID = 4;

    public static final int PARAMS_ADDRESS_LORA_PARAMS_PERSONALISATION_DEV_ADDR = 0x80_0510;
    public static final int PARAMS_SIZE_LORA_PARAMS_PERSONALISATION_DEV_ADDR = 4;

    /**
     * Each 16-byte key directly follows the previous field: net key from 0x80_0514 to 0x80_0523,
     * app key from 0x80_0524 to 0x80_0533.
     */
    public static final int PARAMS_ADDRESS_LORA_PARAMS_PERSONALISATION_NET_KEY = 0x80_0514;
    public static final int PARAMS_SIZE_LORA_PARAMS_PERSONALISATION_NET_KEY = 16;

    public static final int PARAMS_ADDRESS_LORA_PARAMS_PERSONALISATION_APP_KEY = 0x80_0524;
    public static final int PARAMS_SIZE_LORA_PARAMS_PERSONALISATION_APP_KEY = 16;

    /**
     * Device EUI (0x80_0534 to 0x80_053B) and application EUI (0x80_053C to 0x80_0543) are 8 bytes
     * each. The OTA application key then fills 0x80_0544 to 0x80_0553.
     */
    public static final int PARAMS_ADDRESS_LORA_PARAMS_OTA_DEVICE_EUI = 0x80_0534;
    public static final int PARAMS_SIZE_LORA_PARAMS_OTA_DEVICE_EUI = 8;

    public static final int PARAMS_ADDRESS_LORA_PARAMS_OTA_APPLICATION_EUI = 0x80_053C;
    public static final int PARAMS_SIZE_LORA_PARAMS_OTA_APPLICATION_EUI = 8;

    public static final int PARAMS_ADDRESS_LORA_PARAMS_OTA_APPLICATION_KEY = 0x80_0544;
    public static final int PARAMS_SIZE_LORA_PARAMS_OTA_APPLICATION_KEY = 16;


    // Mac params address
    public static final int PARAMS_ADDRESS_LORA_PARAMS_JOIN_MAX_RETRY = 0x80_0554;
    public static final int PARAMS_SIZE_LORA_PARAMS_JOIN_MAX_RETRY = 4;

    public static final int PARAMS_ADDRESS_LORA_PARAMS_NB_LINK_CHECK = 0x80_055C;
    public static final int PARAMS_SIZE_LORA_PARAMS_NB_LINK_CHECK = 4;

    /**
     * Lies between the packing bytes and the net ID, so it opens the 88-byte span computed below.
     */
    public static final int PARAMS_ADDRESS_LORA_PARAMS_CONFIRMED_MESSAGE_RETRY = 0x80_0508;
    public static final int PARAMS_SIZE_LORA_PARAMS_CONFIRMED_MESSAGE_RETRY = 4;

    /**
     * One byte at 0x80_0560, exactly where both NB_LINK_CHECK spans end, so neither span includes
     * the region.
     */
    public static final int PARAMS_ADDRESS_LORA_PARAMS_REGION = 0x80_0560;
    public static final int PARAMS_SIZE_LORA_PARAMS_REGION = 1;

    /**
     * 0x80_0505 + 1 - 0x80_0500 = 6 bytes, the six single-byte flags, stopping before the packing
     * bytes.
     */
    public static final int PARAMS_SIZE_FROM_ADAPTIVE_DATARATE_ON_TO_CHECK_LINK_ON = PARAMS_ADDRESS_LORA_PARAMS_CHECK_LINK_ON + PARAMS_SIZE_LORA_PARAMS_CHECK_LINK_ON - PARAMS_ADDRESS_LORA_PARAMS_ADAPTIVE_DATARATE_ON;
    /**
     * 0x80_055C + 4 - 0x80_0508 = 88 bytes. This covers the retry count, net ID and dev address,
     * both personalisation keys, both EUIs, the OTA key, join and TX max retries, and the
     * link-check count.
     */
    public static final int PARAMS_SIZE_FROM_CONFIRMED_MESSAGE_RETRY_TO_NB_LINK_CHECK = PARAMS_ADDRESS_LORA_PARAMS_NB_LINK_CHECK + PARAMS_SIZE_LORA_PARAMS_NB_LINK_CHECK - PARAMS_ADDRESS_LORA_PARAMS_CONFIRMED_MESSAGE_RETRY;
    /**
     * 0x80_0560 - 0x80_0500 = 96 bytes, which is 6 flag bytes + 2 packing bytes + the 88-byte span
     * above. All three spans rely on the LoRa fields staying contiguous.
     */
    public static final int PARAMS_SIZE_FROM_ADAPTIVE_DATARATE_ON_TO_NB_LINK_CHECK = PARAMS_ADDRESS_LORA_PARAMS_NB_LINK_CHECK + PARAMS_SIZE_LORA_PARAMS_NB_LINK_CHECK - PARAMS_ADDRESS_LORA_PARAMS_ADAPTIVE_DATARATE_ON;
}
