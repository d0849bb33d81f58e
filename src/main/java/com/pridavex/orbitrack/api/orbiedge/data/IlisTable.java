/*
 * Holds Ilis objects in a hash map keyed by string id, and renders the whole table by appending
 * each value's toString with no separator, in hash iteration order.
 */
package com.pridavex.orbitrack.api.orbiedge.data;

import com.pridavex.orbitrack.api.orbiedge.business.Ilis;

import java.util.HashMap;
import java.util.Iterator;

public class IlisTable extends HashMap<String, Ilis> {

    private static final long serialVersionUID = 1L;

    public String toString() {
        StringBuilder s = new StringBuilder();
        Ilis value;
        for (Iterator<Ilis> iter = values().iterator(); iter.hasNext();) {
            value = iter.next();
            s.append(value.toString());
        }
        return s.toString();
    }
}
