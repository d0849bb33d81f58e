package com.pridavex.orbitrack.library.exceptions;

/**
 * @brief error which occurs when {@link XMLToMapParser} could not parse any process value from a given xml string because of missing values in xml
 */
public class ProcessValueMappingException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The message is null in this form, so prefer the string form to name the missing value.
     */
    public ProcessValueMappingException() {
        super();
    }

    public ProcessValueMappingException(String msg) {
        super(msg);
    }
}
