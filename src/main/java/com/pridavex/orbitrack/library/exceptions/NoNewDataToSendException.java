package com.pridavex.orbitrack.library.exceptions;

/**
 * @brief error which occurs during export of process value data (time-series),
 * if the data export does not technically cancel but all available data in this time period has already been exported
 */
public class NoNewDataToSendException extends Exception {
    /**
     * Only the implicit no-arg constructor exists, so there is no message or cause.
     */
    private static final long serialVersionUID = 1L;
}
