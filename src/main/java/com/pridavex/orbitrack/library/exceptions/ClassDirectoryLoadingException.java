package com.pridavex.orbitrack.library.exceptions;

/**
 * @brief error which occurs, when given class file does not exists
 * @details this exception is also thrown, if the class where the file is loaded, can not be instantiated
 */
public class ClassDirectoryLoadingException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Without a message getMessage() returns null, so loggers should expect that.
     */
    public ClassDirectoryLoadingException() {
        super();
    }

    public ClassDirectoryLoadingException(String msg) {
        super(msg);
    }
}
