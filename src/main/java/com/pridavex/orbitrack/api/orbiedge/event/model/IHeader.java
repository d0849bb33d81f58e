/*
 * Contract shared by event headers: an integer ssid, plus whether the event is a response or a
 * notification.
 */
package com.pridavex.orbitrack.api.orbiedge.event.model;

public interface IHeader {

    public int getSsid();

    public void setSsid(int ssid);

    public EventType getEventType();

    public void setEventType(EventType type);

    public static enum EventType {

        RESPONSE, NOTIFICATION;
    }
}
