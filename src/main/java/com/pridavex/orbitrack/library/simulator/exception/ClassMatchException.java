/*
 * Checked exception with a no-argument form and a form that passes its message to Exception.
 */
package com.pridavex.orbitrack.library.simulator.exception;

public class ClassMatchException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClassMatchException() {
    }

    public ClassMatchException(String message) {
        super(message);
    }
}
