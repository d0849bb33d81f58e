/*
 * A notification header that adds a name, which is one of EQUIPMENT_STATE, PROCESS_DONE or
 * ILIS_INFO. toString wraps the base ssid and type text in brackets.
 */
package com.pridavex.orbitrack.api.orbiedge.event.model;

public class NotificationHeader extends OrbiedgeEventHeader {

    private NotificationName _name;

    public NotificationName getName() {
        return _name;
    }

    public void setName(NotificationName name) {
        this._name = name;
    }

    @Override
    public String toString() {
        return "[" + super.toString() + "; name: " + _name + "]";
    }

    public enum NotificationName {

        EQUIPMENT_STATE, PROCESS_DONE, ILIS_INFO;
    }
}
