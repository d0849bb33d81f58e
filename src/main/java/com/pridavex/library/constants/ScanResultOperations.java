/*
 * Enumerates four operations: bond, associate, connect or only show results.
 */
package com.pridavex.library.constants;

public enum ScanResultOperations {
    BOND,
    ASSOCIATE,
    CONNECT,
    SHOW_RESULTS
}
