/*
 * One indexed record holding an optional timestamp and a SensorsEvent that starts empty. Its
 * string form begins with "; Dynamic Record:" so it can be appended straight after a parent's
 * text. Timestamps are parsed as GMT through one static formatter shared by all instances.
 */
package com.pridavex.orbitrack.api.orbiedge.event.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RecordEvent {

    private int _index;
    private Date _timestamp;
    private SensorsEvent _sensors;
    /**
     * Shared by every RecordEvent; setTimestamp guards its use with a lock on RecordEvent.class.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private static final String GMT = "GMT";

    public RecordEvent() {
        _timestamp = null;
        _sensors = new SensorsEvent();
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(int index) {
        this._index = index;
    }

    public Date getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this._timestamp = timestamp;
    }

    /**
     * dateTime in a GMT(ex. s="2008-12-10T11:30:12");
     *
     * @param s
     */
    public void setTimestamp(String s) throws ParseException, ParseException {
        // Locks the class object rather than the formatter, which is sound only while this method
        // is the sole user of dateFormat. On a parse failure the old timestamp is kept.
        synchronized (RecordEvent.class) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(GMT));
            _timestamp = dateFormat.parse(s);
        }
    }

    public SensorsEvent getSensors() {
        return _sensors;
    }

    @Override
    public String toString() {
        // The index always prints, with 0 when it was never set; the timestamp part is left out
        // when it is null. For example: "; Dynamic Record: (Index: 3SensorsEvent[<empty>])".
        String s = "; Dynamic Record: (Index: " + _index + (_timestamp != null ? "; Timestamp: " + _timestamp : "");
        return s + _sensors.toString() + ")";
    }
}
