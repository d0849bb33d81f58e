/*
 * Keeps ClassOrbitrack objects in a hash map keyed by integer. One call marks every stored class
 * NOT_LOADED, and toString joins each entry's own text with no separator, in hash-map iteration
 * order.
 */
package com.pridavex.orbitrack.api.orbiedge.data;

import com.pridavex.orbitrack.api.orbiedge.business.ClassOrbitrack;

import java.util.HashMap;

public class ClassTable extends HashMap<Integer, ClassOrbitrack> {

    public static final int SERVER_CLASS_ID = 69;
    private static final long serialVersionUID = 1L;

    public void setNotLoad() {
        for (ClassOrbitrack value : this.values()) {
            value.setState(ClassOrbitrack.ClassState.NOT_LOADED);
        }
    }
    
    public String toString() {
        StringBuilder s = new StringBuilder();       
        for (ClassOrbitrack value : this.values()) {
            s.append(value);
        }
        return s.toString();
    }
}
