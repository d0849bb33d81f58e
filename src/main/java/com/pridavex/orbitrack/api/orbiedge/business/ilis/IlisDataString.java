/*
 * Holds a text reading. update_value stores the incoming string as is, without parsing or checks,
 * and then stamps the timestamp.
 */
package com.pridavex.orbitrack.api.orbiedge.business.ilis;

import java.util.Date;

/**
 * The Class IlisDataString.
 */
public class IlisDataString extends IlisData<String>
{
    /** The value. */
    private String value;

    /**
     * Default Constructor.
     *
     * @param description
     *            the description
     */
    public IlisDataString(String description)
    {
        super(description, new Date(0));
        // Starts as an empty string rather than null, with the epoch as timestamp, so toString
        // prints an empty value before any update.
        value = "";
    }

    @Override
    public String getValue()
    {
        return value;
    }

    @Override
    public void setValue(String value)
    {
        this.value = value;
    }

    @Override
    public void update_value(String valueFromOrbiTrack, Date timestamp)
    {
        this.value = valueFromOrbiTrack;
        super.setTimestamp(timestamp);
    }

    @Override
    public IlisDataString clone()
    {
        // Strings are immutable, so sharing the value reference in the shallow copy is enough.
        return (IlisDataString) super.clone();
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
