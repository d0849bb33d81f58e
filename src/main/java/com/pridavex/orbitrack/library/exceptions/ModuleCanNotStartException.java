package com.pridavex.orbitrack.library.exceptions;

/**
 * @brief error which occurs when a module which implements {@link StartableByMessage} can not start but reports it by response message in the message bus
 */
public class ModuleCanNotStartException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Keeps both a readable reason and the underlying failure that stopped the start.
     */
    public ModuleCanNotStartException(String msg, Throwable e) {
        super(msg, e);
    }
}
