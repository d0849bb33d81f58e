/*
 * Abstract base for Ilis data payloads, holding a string id and an integer class id. Both
 * subclasses shown put this toString text first in their own output.
 */
package com.pridavex.orbitrack.api.orbiedge.event.model;

public abstract class IlisDataEvent {

    private String _id;
    private int _classId;

    public IlisDataEvent() {
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public int getClassId() {
        return _classId;
    }

    public void setClassId(int classId) {
        this._classId = classId;
    }

    @Override
    public String toString() {
        return "id: " + _id + "; ClassId: " + _classId;
    }
}
