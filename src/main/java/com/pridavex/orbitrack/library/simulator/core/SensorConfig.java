/*
 * Describes one simulated sensor value, bound to the XML element "sen": a ref, a type, a min/max
 * range and an optional fixed value. generateValue returns the fixed value parsed for the type, or
 * a random value in the range. Equality and hashing use only ref. copy duplicates the settings and
 * gives the copy its own Random.
 */
package com.pridavex.orbitrack.library.simulator.core;

import java.io.StringWriter;
import java.util.Random;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "sen")
public class SensorConfig {

    /**
     * Each instance draws from its own generator. The copy constructor does not copy it, so a copy
     * gets a new Random from this initializer.
     */
    private Random rdm = new Random();

    private String ref;
    private String type; // "string", "int" or "float"
    private float max;
    private float min;
    private String fixedValue;


    private static JAXBContext jaxbContext;

    public SensorConfig() {
    }

    private SensorConfig(SensorConfig sensor) {
        ref = sensor.ref;
        type = sensor.type;
        max = sensor.max;
        min = sensor.min;
        fixedValue = sensor.fixedValue;
    }

    @XmlAttribute(name = "ref", required = true)
    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    @XmlAttribute(name = "typ", required = true)
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @XmlAttribute(name = "max")
    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    @XmlAttribute(name = "min")
    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    /**
     * The XML attribute is "fixedValue" but the bean property is stringValue, so both the getter
     * and the setter must keep this name.
     */
    @XmlAttribute(name = "fixedValue")
    public String getStringValue() {
        return fixedValue;
    }

    public void setStringValue(String fixedValue) {
        this.fixedValue = fixedValue;
    }

    /**
     * nextFloat is in [0,1), so random values fall in [min, max). Example: min 10, max 20, draw
     * 0.25 gives 12.5. A null type throws NullPointerException at the first equals.
     */
    public Object generateValue() {
        // With no fixedValue this branch returns the same Float as the float branch, not a String.
        if (type.equals("string")) {
            if (fixedValue != null)
                return fixedValue;
            else
                return min + (rdm.nextFloat() * (max - min));
        } else if (type.equals("int")){
            // A fixed value must be integer text or parseInt throws NumberFormatException. The
            // random case truncates toward zero: 12.5 becomes 12.
            if (fixedValue != null)
                return Integer.parseInt(fixedValue);
            else
                return (int)(min + (rdm.nextFloat() * (max - min)));
        } else if (type.equals("float")) {
            if (fixedValue != null)
                return Float.parseFloat(fixedValue);
            else
                return min + (rdm.nextFloat() * (max - min));
        }

        // Any type other than the three handled ones yields null, which the generator stores as
        // the DDValue value.
        return null;
    }

    @Override
    public String toString() {
        // On a JAXB failure this returns the fixed text "SensorConfig" instead of throwing.
        try {
            Marshaller m = getContext().createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            StringWriter w = new StringWriter();
            m.marshal(this, w);

            return w.toString();
        } catch (JAXBException e) {
            return "SensorConfig";
        }
    }

    @SuppressWarnings("restriction")
    private static JAXBContext getContext() throws JAXBException {
        if(jaxbContext == null) {
            jaxbContext = JAXBContext.newInstance(SensorConfig.class);
        }

        return jaxbContext;
    }

    @Override
    public int hashCode() {
        // Only ref feeds the hash, to match equals. Two sensors with the same ref but different
        // ranges count as equal in sets, maps and list lookups.
        final int prime = 31;
        int result = 17;
        result = prime * result
                + ((ref == null) ? 0 : ref.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SensorConfig other = (SensorConfig) obj;
        if (ref == null) {
            if (other.ref != null)
                return false;
        } else if (!ref.equals(other.ref))
            return false;
        return true;
    }

    /**
     * Deep copy.
     * @return deep copy of SensorConfig instance.
     */
    public SensorConfig copy() {
        return new SensorConfig(this);
    }

    public String toXML() throws JAXBException {
        Marshaller m = getContext().createMarshaller();

        StringWriter w = new StringWriter();
        m.marshal(this, w);

        return w.toString();
    }
}
