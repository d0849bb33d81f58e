package com.pridavex.orbitrack.api.orbiedge.business.ilis;

import com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack.ClassData;
import com.pridavex.orbitrack.api.utils.DataType;

import java.util.Date;

/**
 * The Class IlisData.
 *
 * @param <T>
 *            the generic type
 */
public abstract class IlisData<T> implements Cloneable
{
    /** The description. */
    private String description;

    /** The timestamp. */
    private Date timestamp;

    /**
     * Gets the data typ.
     *
     * @param sensorOrbiTrack
     *            the sensor orbi track
     * @return the data typ
     */
    public static DataType getDataTyp(ClassData sensorOrbiTrack)
    {
        String typOrbiTrack = sensorOrbiTrack.getTyp();
        DataType typ;
        
        // A non-zero difference between getVu0 and getVuMax forces FLO whatever getTyp declares
        // (e.g. 0 and 100 give FLO). Only equal values fall back to the declared type string.
        if (sensorOrbiTrack.getVu0() - sensorOrbiTrack.getVuMax() != 0)
        {
            typ = DataType.FLO;
        }
        else
        {
            typ = DataType.getValue(typOrbiTrack);
        }
        
        return typ;
    }

    /**
     * Creates the ilis data.
     *
     * @param sensorOrbiTrack
     *            the sensor orbi track
     * @param description
     *            the description
     * @return the ilis data
     */
    public static IlisData<?> createIlisData(ClassData sensorOrbiTrack, String description)
    {
        // All integer widths share IlisDataInt. A type not listed below leaves the result null. A
        // null type makes the switch throw NullPointerException.
        DataType typ = getDataTyp(sensorOrbiTrack);
        IlisData<?> ilisData = null;

        switch (typ)
        {
        case UINT8:
        case UINT16:
        case UINT32:
        case INT8:
        case INT16:
        case INT32:
            ilisData = new IlisDataInt(description);
            break;
        case FLO:
            ilisData = new IlisDataFloat(description);
            break;
        case FIL:
        case HEX:
        case STR:
            ilisData = new IlisDataString(description);
            break;
        case TSTAMP:
            ilisData = new IlisDataDate(description);
            break;
        }

        return ilisData;
    }

    /**
     * Update_value.
     *
     * @param value
     *            the value
     * @param timestamp
     *            the timestamp
     */
    public abstract void update_value(String value, Date timestamp);

    /**
     * Gets the value.
     *
     * @return the value
     */
    public abstract T getValue();

    /**
     * Sets the value.
     *
     * @param value
     *            the new value
     */
    public abstract void setValue(T value);

    /**
     * Instantiates a new ilis data.
     *
     * @param description
     *            the description
     * @param timestamp
     *            the timestamp
     */
    public IlisData(String description, Date timestamp)
    {
        // Subclass constructors pass new Date(0), so the timestamp stays at the epoch until the
        // first update_value.
        this.description = description;
        this.timestamp = timestamp;
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets the description.
     *
     * @param description
     *            the new description
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Gets the timestamp.
     *
     * @return the timestamp
     */
    public Date getTimestamp()
    {
        return timestamp;
    }

    /**
     * Sets the timestamp.
     *
     * @param timestamp
     *            the new timestamp
     */
    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    @Override
    public IlisData<?> clone()
    {
        IlisData<?> ilisData = null;
        try
        {
            // super.clone copies fields shallowly. The Date is copied so a clone's timestamp can
            // change without touching this one. Subclasses copy their own mutable values.
            ilisData = (IlisData<?>) super.clone();
            if (timestamp != null)
            {
                ilisData.timestamp = (Date) this.timestamp.clone();
            }
        }
        catch (CloneNotSupportedException e)
        {
            // This cannot occur because the class implements Cloneable. If it did, null would be
            // returned.
            e.printStackTrace();
        }

        return ilisData;
    }

    @Override
    public String toString()
    {
        StringBuilder stb = new StringBuilder();

        // The parenthesis is left open; each subclass appends its value and the closing ")".
        stb.append("(Description: ").append(description);

        return stb.toString();
    }
}
