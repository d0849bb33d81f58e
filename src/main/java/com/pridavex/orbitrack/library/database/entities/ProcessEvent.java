/*
 * Maps process event codes 1 to 6 to named constants. getProcessEvent scans every constant for a
 * matching code and returns null when none matches, as for 0 or 7.
 */
package com.pridavex.orbitrack.library.database.entities;

public enum ProcessEvent {

    PROCESS_START(1), PROCESS_STOP(2), PROCESS_END(3), PROCESS_DEVICE_END(4), PROCESS_TIMEOUT(
            5), PROCESS_RESULT(6);

    private int num;

    ProcessEvent(int num) {
        this.num = num;
    }

    public static ProcessEvent getProcessEvent(int value) {
        for (ProcessEvent process : values()) {
            if (process.num == value) {
                return process;
            }
        }

        return null;
    }
}
