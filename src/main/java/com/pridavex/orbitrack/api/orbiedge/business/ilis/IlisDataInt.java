package com.pridavex.orbitrack.api.orbiedge.business.ilis;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class IlisDataInt.
 */
public class IlisDataInt extends IlisData<Integer>
{
    /**
     * Logger
     */
    private Logger logger = LoggerFactory.getLogger(IlisDataInt.class);

    /** The value. */
    private int value;

    /**
     * Constructs a new IlisDataInt.
     *
     * @param description
     *            the description
     */
    public IlisDataInt(String description)
    {
        super(description, new Date(0));
        value = 0;
    }

    /**
     * Accesses to Integer data logger.
     *
     * @return the logger
     */
    private Logger getLogger()
    {
        return logger;
    }

    @Override
    public Integer getValue()
    {
        return value;
    }

    @Override
    public void setValue(Integer value)
    {
        // Unboxed into a primitive, so null throws NullPointerException.
        this.value = value;
    }

    @Override
    public void update_value(String valueFromOrbiTrack, Date timestamp)
    {
        Date currentTimestamp = getTimestamp();

        try
        {
            // Only plain decimal integers parse, and "12.5" falls to the catch. A uint32 above
            // 2147483647, such as 3000000000, keeps its 32 bits: Integer.toUnsignedLong gives it back.
            value = (int) Long.parseLong(valueFromOrbiTrack);
        }
        catch (NumberFormatException nfe)
        {
            getLogger().error("IntData is not parsable : '" + valueFromOrbiTrack + "' ; sensor = " + getDescription(), nfe);

            // The parsing of the value has failed => value put to 0
            value = 0;
        }
        // The timestamp advances even after a failed parse, so a stored 0 may stand for unparsable
        // input.
        super.setTimestamp(timestamp);
    }

    @Override
    public IlisDataInt clone()
    {
        // The int is primitive, so the shallow copy is enough; the clone shares the logger.
        return (IlisDataInt) super.clone();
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
