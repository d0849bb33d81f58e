/*
 * Holds a date-valued reading. update_value parses text in the yyyy-MM-dd'T'HH:mm:ss pattern into
 * value and only then stamps the timestamp, so a string that fails to parse leaves both the old
 * value and the old timestamp in place.
 */
package com.pridavex.orbitrack.api.orbiedge.business.ilis;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Class IlisDataDate.
 */
public class IlisDataDate extends IlisData<Date>
{
    /** The timestamp format. */
    private static final String timestampFormat = "yyyy-MM-dd'T'HH:mm:ss";

    /** The date format. */
    private static DateFormat dateFormat = new SimpleDateFormat(timestampFormat);

    /** The value. */
    private Date value;

    /**
     * Instantiates a new date data.
     *
     * @param description
     *            the description
     */
    public IlisDataDate(String description)
    {
        // Starts at the epoch timestamp with no value, so getValue returns null until a parse
        // succeeds or setValue is called.
        super(description, new Date(0));
        value = null;
    }

    @Override
    public Date getValue()
    {
        return value;
    }

    @Override
    public void setValue(Date value)
    {
        this.value = value;
    }

    @Override
    public void update_value(String valueFromOrbiTrack, Date timestamp)
    {
        Date currentTimestamp = getTimestamp();

        try
        {
            // All instances share one SimpleDateFormat, which keeps parse state inside it, so the
            // lock stops concurrent updates from mixing their parses.
            synchronized (dateFormat) {
                this.value = dateFormat.parse(valueFromOrbiTrack);
            }
            super.setTimestamp(timestamp);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public IlisDataDate clone()
    {
        IlisDataDate dateData = (IlisDataDate) super.clone();

        if (value != null)
        {
            // Date is mutable, so the copy gets its own instance instead of sharing this one.
            dateData.value = (Date) this.value.clone();
        }

        return dateData;
    }

    @Override
    public String toString()
    {
        StringBuilder stb = new StringBuilder();

        stb.append(super.toString());
        stb.append("; value:").append(value);
        stb.append(")");

        return stb.toString();
    }
}
