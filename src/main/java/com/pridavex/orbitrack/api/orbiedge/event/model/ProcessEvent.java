/*
 * A Message carrying an EdgeEvent and an Ilis id string. processMe returns null and log throws
 * UnsupportedOperationException, so toString is the only usable text form.
 */
package com.pridavex.orbitrack.api.orbiedge.event.model;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.thread.Message;

public class ProcessEvent extends Message {

    private EdgeEvent _edgeEvent;
    private String _ilisId;

    public ProcessEvent() {
    }
    
    public EdgeEvent getEdgeEvent() {
        return _edgeEvent;
    }

    public void setEdgeEvent(EdgeEvent _edgeEvent) {
        this._edgeEvent = _edgeEvent;
    }

    public String getIlisId() {
        return _ilisId;
    }

    public void setIlisId(String _ilisId) {
        this._ilisId = _ilisId;
    }

    @Override
    public String log() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String toString() {
        // A null edge event prints as a placeholder, while a null Ilis id prints as the word
        // "null" through StringBuilder.append.
        return new StringBuilder().append("ProcessEvent:[").append(_edgeEvent != null ? _edgeEvent.toString() : "EdgeEvent: <empty>")
                .append("; Ilis id: ").append(_ilisId).append("]").toString();
    }

    @Override
    public Message processMe(Manager manager) {

      return null;
      
    }
}
