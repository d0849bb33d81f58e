/*
 * An ordered collection of sensor description/value pairs that keeps insertion order for iteration
 * and printing. Null values are stored as empty strings.
 */
package com.pridavex.orbitrack.api.orbiedge.event.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class SensorsEvent {

    /**
     * StringBuilder keys use identity equality and hashing, so get finds a value only when given
     * the very same builder object. Two builders with equal text become separate entries, and
     * changing a key's text after insertion changes its printed description.
     */
    private LinkedHashMap<StringBuilder, String> _sensors;

    public SensorsEvent() {
        _sensors = new LinkedHashMap<>();
    }

    public void add(StringBuilder description, String value) {
        if (value == null) {
            value = "";
        }
        _sensors.put(description, value);
    }

    public String get(StringBuilder description) {
        return _sensors.get(description);
    }

    public Set<StringBuilder> getDescriptions() {
        return _sensors.keySet();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("SensorsEvent[");
        // Pairs print in insertion order as "(Description: x; Value: y)"; an empty map prints as
        // "SensorsEvent[<empty>]".
        if (!_sensors.isEmpty()) {
            Iterator<StringBuilder> it = _sensors.keySet().iterator();
            StringBuilder key;
            while (it.hasNext()) {
                key = it.next();
                s.append("(Description: ").append(key.toString()).append("; Value: ").append(_sensors.get(key)).append(")");
            }            
        } else {
            s.append("<empty>");
        }
        return s.append("]").toString();
    }
}
