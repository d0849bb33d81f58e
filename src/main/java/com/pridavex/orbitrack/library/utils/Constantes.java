/*
 * Holds the fixed seed and multiplier constants for hash code computation.
 */
package com.pridavex.orbitrack.library.utils;

public class Constantes {

    private Constantes() {
    }

    public static final int HASHCODE_SEED = 17;
    public static final int HASHCODE_MULTIPLIER = 31;

}
