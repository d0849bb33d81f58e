/*
 * An Ilis payload holding an ordered list of RecordEvent entries, which starts empty. addRecord
 * appends to the list, and toString prints the base fields followed by each record in insertion
 * order.
 */
package com.pridavex.orbitrack.api.orbiedge.event.model;

import java.util.ArrayList;
import java.util.List;

public class IlisRecordsDataEvent extends IlisDataEvent {

    private List<RecordEvent> _records;

    public IlisRecordsDataEvent() {
        _records = new ArrayList<>();
    }

    /**
     * Returns the internal list itself, so any change a caller makes also changes this event.
     */
    public List<RecordEvent> getDynamicRecords() {
        return _records;
    }

    public void addRecord(RecordEvent record) {
        _records.add(record);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(1000);
        s.append(super.toString());
        s.append("; Records");
        for (RecordEvent record : _records) {
            s.append(record.toString());
        }
        return s.toString();
    }
}
