/*
 * Envelope pairing an IHeader with a Message payload. Either part may be replaced independently
 * through its setter.
 */
package com.pridavex.orbitrack.api.orbiedge.event.model;

import com.pridavex.orbitrack.api.thread.Message;

public class OrbiedgeEvent {

    private IHeader _header;
    private Message _data;

    public OrbiedgeEvent() {
    }

    public IHeader getHeader() {
        return _header;
    }

    public void setHeader(IHeader header) {
        this._header = header;
    }

    public Message getData() {
        return _data;
    }

    public void setData(Message data) {
        this._data = data;
    }

    @Override
    public String toString() {
        // The header is dereferenced without a null check, so it must be set before toString is
        // called. A null payload prints as <empty>.
        return new StringBuilder().append("OrbiedgeEvent[Header: ").append(_header.toString()).append("; Data: ").append(_data!= null ? _data.toString() : "<empty>").toString()+"]";
    }
}
