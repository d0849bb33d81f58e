/*
 * A Message that pairs an EdgeEvent with an IlisDataEvent payload and an rssi byte. When
 * dispatched, it hands itself to IlisManager.process together with the manager. toString tolerates
 * missing parts, while log always throws.
 */
package com.pridavex.orbitrack.api.orbiedge.event.model;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.manager.IlisManager;
import com.pridavex.orbitrack.api.thread.Message;

public class IlisEvent extends Message {

    private EdgeEvent _edgeEvent;
    private IlisDataEvent _ilisData;
    /**
     * Starts at -99 until setRssi is called.
     */
    private byte _rssi = -99;

    public IlisEvent() {
    }

    public byte getRssi() {
        return _rssi;
    }

    public void setRssi(byte rssi) {
        this._rssi = rssi;
    }

    public EdgeEvent getEdgeEvent() {
        return _edgeEvent;
    }

    public void setEdgeEvent(EdgeEvent edgeEvent) {
        this._edgeEvent = edgeEvent;
    }

    public IlisDataEvent getIlisData() {
        return _ilisData;
    }

    public void setIlisData(IlisDataEvent ilisData) {
        this._ilisData = ilisData;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("IlisEvent:[");
        // Missing parts print as placeholders, so an event that is only partly filled can still be
        // rendered.
        if (_edgeEvent != null) {
            s.append(_edgeEvent.toString());
        } else {
            s.append("EdgeEvent: <empty>");
        }
        if (_ilisData != null) {
            s.append(_ilisData.toString());
        } else {
            s.append("IlisData: <empty>");
        }
        s.append("; Rssi: ");
        // Only the value 0 prints as <empty>; the default -99 is printed as a number.
        if (_rssi != 0) {
            s.append(_rssi);
        } else {
            s.append("<empty>");
        }
        return s.toString();
    }

    @Override
    public String log() {
        // This type does not support log and always throws UnsupportedOperationException, so use
        // toString for output.
        throw new UnsupportedOperationException();
    }

    @Override
    public Message processMe(Manager manager) {
        // The reply, which may be null, is whatever IlisManager.process returns for this manager
        // and event.
        return IlisManager.process(manager, this);
    }
}
