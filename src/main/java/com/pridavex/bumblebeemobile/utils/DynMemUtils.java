package com.pridavex.bumblebeemobile.utils;

import com.pridavex.library.modules.bumblebee.model.BumbleBeeDataOperation;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMeasures;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMemMapping;

import java.util.Date;

//  Utility class to validate and return the addresses to the requests.
public class DynMemUtils {

    /**
     * Results of isAddressConfirmed; an address of -1 means that recording has not been acquired
     * yet.
     */
    public static final int BOTH_ADDRESS_CONFIRMED = 0;
    public static final int START_ADDRESS_CONFIRMED = 1;
    public static final int STOP_ADDRESS_CONFIRMED = 2;
    public static final int NO_ONE_CONFIRMED = 3;

    /**
     * Position of the searched date relative to the start and stop measurements, as returned by
     * compareDate.
     */
    private static final int EQUAL_FIRST = -1;
    private static final int EQUAL_SECOND = 1;
    private static final int BETWEEN_TWO = 0;
    private static final int BEFORE_FIRST = -2;
    private static final int AFTER_SECOND = 2;

    //The baseAddress is 262416, and each measurement occupies 16byte. Ids start at 1, so 1 is subtracted from the id.
    private static int convertAddress(int id) {
        // Example: id 3 gives (2 * 16) + 262416 = 262448.
        return (((id) - 1) * BumbleBeeMemMapping.SIZE_DYN_DATA) + BumbleBeeMemMapping.FLASH_ADDRESS_DYN_DATA;
    }

    //Calculate and return the address of the measurement midway between the two ids.
    @SuppressWarnings("DuplicatedCode")
    public static int convertMidAddress(int startID, int stopID) {
        // Integer division rounds down: ids 1 and 4 give (5 / 2 - 1) * 16 + 262416 = 262432.
        return (((startID + stopID) / 2) - 1) * BumbleBeeMemMapping.SIZE_DYN_DATA + BumbleBeeMemMapping.FLASH_ADDRESS_DYN_DATA;
    }

    //Function to check if any of the two recordings has already been acquired.
    public static int isAddressConfirmed(BumbleBeeDataOperation operation) {
        int startAddress = operation.getStartAddress();
        int stopAddress = operation.getStopAddress();

        if (startAddress != -1 && stopAddress != -1) {
            return BOTH_ADDRESS_CONFIRMED;
        } else if (startAddress != -1) {
            return START_ADDRESS_CONFIRMED;
        } else if (stopAddress != -1) {
            return STOP_ADDRESS_CONFIRMED;
        } else {
            return NO_ONE_CONFIRMED;
        }
    }

    /**
     * Checks run in this order, so a date equal to both dates reports EQUAL_FIRST. None of the
     * dates may be null.
     */
    private static int compareDate(Date startDate, Date stopDate, Date date) {
        if (date.before(startDate)) {
            return BEFORE_FIRST;
        }

        if (date.equals(startDate)) {
            return EQUAL_FIRST;
        }

        if (date.after(startDate) && date.before(stopDate)) {
            return BETWEEN_TWO;
        }

        if (date.equals(stopDate)) {
            return EQUAL_SECOND;
        }

        return AFTER_SECOND;
    }

    /**
     * Each call either finds the address and sets findAddress to true, or narrows the stored
     * start/stop id window and returns the midpoint address to probe next with findAddress false.
     */
    public static int getAddress(BumbleBeeMeasures startMeasures, BumbleBeeMeasures stopMeasures,
                                 BumbleBeeDataOperation operation, boolean isFirstCall) {

        if (startMeasures == null || stopMeasures == null)
            throw new NullPointerException("A measurement data is null");

        Date dateStart = startMeasures.getDate();
        Date dateStop = stopMeasures.getDate();
        // if isFirstCall is true, the fromDate(the start date in the selection range) is used
        // to search the corresponding recording in the database.
        // Otherwise, the toDate (the end date date in the selection range) is used.
        Date dateSearch = isFirstCall
                ? operation.getFromDate()
                : operation.getToDate();

        switch (compareDate(dateStart, dateStop, dateSearch)) {
            case EQUAL_FIRST: // ---------> equal start
                operation.setFindAddress(true);
                return convertAddress(startMeasures.getId());
            case BETWEEN_TWO:  // ---------> between start and stop
                operation.setFindAddress(true);
                // Between the two measurements, a from-date takes the later measurement and a
                // to-date the earlier one, so the range stays inside the selection.
                return isFirstCall
                        ? convertAddress(stopMeasures.getId())
                        : convertAddress(startMeasures.getId());
            case EQUAL_SECOND: // ---------> equal stop
                operation.setFindAddress(true);
                return convertAddress(stopMeasures.getId());
            // The date is earlier than this window, so the upper id bound moves down to the start
            // measurement.
            case BEFORE_FIRST: // ---------> < start
                operation.setFindAddress(false);
                operation.setStopID(startMeasures.getId());
                return convertMidAddress(operation.getStartID(),
                        operation.getStopID());
            // The date is later than this window, so the lower id bound moves up to the stop
            // measurement.
            case AFTER_SECOND: // ---------> > stop
                operation.setFindAddress(false);
                operation.setStartID(stopMeasures.getId());
                return convertMidAddress(operation.getStartID(),
                        operation.getStopID());
        }

        operation.setFindAddress(true);
        return convertAddress(stopMeasures.getId());
    }
}
