/*
 * A Message holding an equipment id and an integer state. processMe returns null, and log returns
 * the same text as toString.
 */
package com.pridavex.orbitrack.api.orbiedge.event.model;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.thread.Message;

public class EquipmentEvent extends Message {

    private int _id;
    private int _state;

    public EquipmentEvent() {
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        this._id = id;
    }

    public int getState() {
        return _state;
    }

    public void setState(int state) {
        this._state = state;
    }

    @Override
    public String log() {
       return toString();
    }

    @Override
    public String toString() {
        return "EquipmentEvent:[id:" + _id + "; state: " + _state + "]";
    }

    /**
     * Accepts only the four states -2, -1, 0 and 1; for example 1 passes, while 2 and -3 fail.
     * setState itself does not apply this check.
     */
    public static boolean checkState(int state) {
        return state >= -2 && state <= 1;
    }

    @Override
    public Message processMe(Manager manager) {

        return null;
    }
}
