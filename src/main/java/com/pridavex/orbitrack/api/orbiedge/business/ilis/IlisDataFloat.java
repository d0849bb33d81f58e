/*
 * Holds a float reading. update_value parses the text with Float.parseFloat before it stamps the
 * timestamp, so input such as "abc" or null throws out of the method and leaves both value and
 * timestamp unchanged.
 */
package com.pridavex.orbitrack.api.orbiedge.business.ilis;

import java.util.Date;

/**
 * The Class IlisDataFloat.
 */
public class IlisDataFloat extends IlisData<Float>
{
    /** The value. */
    private float value;

    /**
     * Constructs a new IlisDataFloat.
     *
     * @param description
     *            the description
     */
    public IlisDataFloat(String description)
    {
        super(description, new Date(0));
        value = (float) 0.0;
    }

    @Override
    public Float getValue()
    {
        return value;
    }

    @Override
    public void setValue(Float value)
    {
        // The argument is unboxed into a primitive, so passing null throws NullPointerException.
        this.value = value;
    }

    @Override
    public void update_value(String valueFromOrbiTrack, Date timestamp)
    {
        Date currentTimestamp = getTimestamp();

        value = Float.parseFloat(valueFromOrbiTrack);
        super.setTimestamp(timestamp);
    }

    @Override
    public IlisDataFloat clone()
    {
        // value is a primitive, so the shallow copy from IlisData.clone, which already copies the
        // timestamp, is complete.
        return (IlisDataFloat) super.clone();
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
