/*
 * Abstract IHeader implementation storing the ssid and the event type. Subclasses embed its "ssid:
 * ...; type: ..." text inside their own bracketed toString.
 */
package com.pridavex.orbitrack.api.orbiedge.event.model;

public abstract class OrbiedgeEventHeader implements IHeader {

    private int _ssid;
    private EventType _type;

    public OrbiedgeEventHeader() {
    }

    @Override
    public int getSsid() {
        return _ssid;
    }

    @Override
    public void setSsid(int id) {
        this._ssid = id;
    }

    @Override
    public EventType getEventType() {
        return _type;
    }

    @Override
    public void setEventType(EventType type) {
        this._type = type;
    }

    @Override
    public String toString() {
        return "ssid: " + _ssid + "; type: " + _type;
    }
}
