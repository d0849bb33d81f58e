package com.pridavex.orbitrack.library.exceptions;

/**
 * @brief error which occurs when database connection can not be established
 */
public class DatabaseConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The cause's toString() becomes the message, and a null cause leaves it null.
     */
    public DatabaseConnectionException(Throwable e) {
        super(e);
    }
}
