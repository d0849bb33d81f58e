/*
 * Holds one pair of a field name and a value, fixed once built, which the record types keep in
 * their value lists and write as val elements. Equality and hashing use both parts.
 */
package com.pridavex.orbitrack.library.database.entities;

import com.pridavex.orbitrack.library.utils.Constantes;

/**
 * Represents one DD value (field-value) this is used by lists of ProcessData,
 * MeasurementData and MaintenanceData instances.
 */
public class DDValue implements Cloneable {

    private final String fld;
    private final Object value;

    public DDValue(String fld, Object value) {
        super();
        this.fld = fld;
        this.value = value;
    }

    /**
     * The copy shares the same fld and value references; MeasurementData.clone uses it to give
     * each clone its own list of pairs.
     */
    public DDValue clone() {
        return new DDValue(fld, value);
    }

    public String getFld() {
        return fld;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "field name: " + fld + ", value: " + value.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof DDValue)) {
            return false;
        }

        DDValue ddValueObj = (DDValue) obj;

        // When this pair's own field or value is null the result is false, unless the identity
        // check above already matched.
        if ((getFld() == null) || (getValue() == null)) {
            return false;
        }

        return getFld().equals(ddValueObj.getFld()) && getValue().equals(ddValueObj.getValue());
    }

    @Override
    public int hashCode() {
        int retVal = Constantes.HASHCODE_SEED;

        // Both parts must be non-null here, since each hashCode is called directly.
        retVal = Constantes.HASHCODE_MULTIPLIER * retVal + getFld().hashCode();
        retVal = Constantes.HASHCODE_MULTIPLIER * retVal + getValue().hashCode();

        return retVal;
    }
}
