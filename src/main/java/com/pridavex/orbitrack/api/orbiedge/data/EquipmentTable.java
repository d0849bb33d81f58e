/*
 * Holds Equipment objects in an integer-keyed hash map. setStop calls stop on every stored entry,
 * and toString joins each entry's text with no separator, in the map's iteration order.
 */
package com.pridavex.orbitrack.api.orbiedge.data;

import com.pridavex.orbitrack.api.orbiedge.business.Equipment;

import java.util.HashMap;

public class EquipmentTable extends HashMap<Integer, Equipment> {

    private static final long serialVersionUID = 1L;

    public void setStop() {
        for (Equipment value : this.values()) {
            value.stop();
        }
    }

    public String toString() {
        StringBuilder s = new StringBuilder();
       
        for (Equipment value : this.values()) {
            s.append(value);
        }
        return s.toString();
    }
}
