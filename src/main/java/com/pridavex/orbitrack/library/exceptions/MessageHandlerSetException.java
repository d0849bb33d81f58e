package com.pridavex.orbitrack.library.exceptions;

/**
 * @brief this exception occurs, when during setting of the link between a messageType and its MessageHandler the given key is already set
 */
public class MessageHandlerSetException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * With this form getMessage() is null, so the duplicate key goes unreported.
     */
    public MessageHandlerSetException() {
        super();
    }

    public MessageHandlerSetException(String msg) {
        super(msg);
    }
}
