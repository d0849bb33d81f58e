/*
 * Holds fixed values for five device modules, one nested class each. Every module has a numeric
 * CLASS_ID, a GROUP_NAME, a NAME, a lowercase TYPE and a BLE_ADV_TIMEOUT, and every module but
 * orbitracker also has a BLE_SERVICE_UUID. Only bumblebee and orbitracker define OP_STATUS codes,
 * both using the numbers 0 to 4. Only bumblebee adds LORA_FREQUENCY and WAKE_UP_TYPE strings.
 */
package com.pridavex.library.constants;

/**
 * This class defines constants regarding the supported modules
 */
public class ModuleConstants {
    public static final String UNKNOWN = "n/a";
    /**
     * This class defines constants regarding BumbleBee module
     */
    public static final class bumblebee {
        /**
         * All five CLASS_ID values differ (0x7D, 0x7E, 0x322, 0x386, 0x3EA), so a new module needs
         * an unused value to keep them unique.
         */
        public static final int CLASS_ID = 0x7D;

        /**
         * In every module GROUP_NAME is the TYPE text followed by "_status", so "bumblebee" gives
         * "bumblebee_status".
         */
        public static final String GROUP_NAME = "bumblebee_status";

        /**
         * NAME and TYPE differ in case (BumbleBee versus bumblebee), so equals between them fails.
         */
        public static final String NAME = "BumbleBee";
        public static final String TYPE = "bumblebee";

        /**
         * Follows the Bluetooth Base UUID form 0000xxxx-0000-1000-8000-00805f9b34fb, as the teleox
         * UUID does; the smartone and nonin UUIDs do not.
         */
        public static final String BLE_SERVICE_UUID = "0000eee0-0000-1000-8000-00805f9b34fb";

        /**
         * This is -1 here and for smartone and nonin, but 5000 for orbitracker and 10000 for
         * teleox, so code reading this field meets both signs.
         */
        public static final int BLE_ADV_TIMEOUT = -1;

        /**
         * Same numbers as the orbitracker codes but separate constants, so editing one set leaves
         * the other unchanged.
         */
        public static final int OP_STATUS_OK = 0;
        public static final int OP_STATUS_STARTED = 1;
        public static final int OP_STATUS_FAILURE = 2;
        public static final int OP_STATUS_TIMEOUT = 3;
        public static final int OP_STATUS_INVALID = 4;

        public static final String LORA_FREQUENCY_EU868 = "EU868";
        public static final String LORA_FREQUENCY_US915 = "US915";
        public static final String LORA_FREQUENCY_AU915 = "AU915";
        public static final String LORA_FREQUENCY_KR920 = "KR920";
        public static final String LORA_FREQUENCY_IN865 = "IN865";
        /**
         * Shares the US915 prefix, so an exact equals, not startsWith, tells the two apart.
         */
        public static final String LORA_FREQUENCY_US915_HYBRID = "US915_HYBRID";
        public static final String LORA_FREQUENCY_EU433 = "EU433";
        public static final String LORA_FREQUENCY_AS923 = "AS923";
        public static final String LORA_FREQUENCY_CN470 = "CN470";
        public static final String LORA_FREQUENCY_CN779 = "CN779";

        /**
         * Mixed-case, unlike the upper-case frequency names above, so case-sensitive equals needs
         * this exact casing.
         */
        public static final String WAKE_UP_TYPE_DISABLE = "Disable";
        public static final String WAKE_UP_TYPE_PERIODIC = "Periodic";
        public static final String WAKE_UP_TYPE_CALENDAR = "Calendar";

    }

    /**
     * This class defines constants regarding Orbitracker module
     */
    public static final class orbitracker {
        /**
         * The only module here without a BLE_SERVICE_UUID.
         */
        public static final int CLASS_ID = 0x7E;

        public static final String GROUP_NAME = "orbitracker_status";

        public static final String NAME = "Orbitracker";
        public static final String TYPE = "orbitracker";

        public static final int BLE_ADV_TIMEOUT = 5000;

        public static final int OP_STATUS_OK = 0;
        public static final int OP_STATUS_STARTED = 1;
        public static final int OP_STATUS_FAILURE = 2;
        public static final int OP_STATUS_TIMEOUT = 3;
        public static final int OP_STATUS_INVALID = 4;
    }

    /**
     * This class defines constants regarding SmartOne module
     */
    public static final class smartone {
        public static final int CLASS_ID = 0x322;

        public static final String GROUP_NAME = "smartone_status";

        public static final String NAME = "SmartOne";
        public static final String TYPE = "smartone";

        public static final String BLE_SERVICE_UUID = "7f04f3f0-b665-11e3-a5e2-0800200c9a66";

        public static final int BLE_ADV_TIMEOUT = -1;
    }

    /**
     * This class defines constants regarding NONIN module
     */
    public static final class nonin {
        public static final int CLASS_ID = 0x386;

        public static final String GROUP_NAME = "nonin_status";

        public static final String NAME = "NONIN";
        public static final String TYPE = "nonin";

        public static final String BLE_SERVICE_UUID = "46a970e0-0d5f-11e2-8b5e-0002a5d5c51b";

        public static final int BLE_ADV_TIMEOUT = -1;
    }

    /**
     * This class defines constants regarding Teleox module
     */
    public static final class teleox {
        public static final int CLASS_ID = 0x3EA;

        public static final String GROUP_NAME = "teleox_status";

        public static final String NAME = "TeleOx";
        public static final String TYPE = "teleox";

        public static final String BLE_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
        public static final int BLE_ADV_TIMEOUT = 10000;

    }


}
