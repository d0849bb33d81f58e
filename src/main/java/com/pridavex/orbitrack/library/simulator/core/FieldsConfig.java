/*
 * Holds a sensor-simulation configuration: a class id plus the list of sensors whose values each
 * measurement carries. The root element "fields" with repeated "sen" children is read from a file
 * by fromXML and written back by toXML or toString. All three go through one JAXBContext that is
 * built lazily and shared by every instance. copy gives a deep copy, so a template can be edited
 * without changing the stored original.
 */
package com.pridavex.orbitrack.library.simulator.core;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "fields")
public class FieldsConfig {

    /**
     * Built on the first getContext call and then reused by every later marshal or unmarshal of
     * this class.
     */
    private static JAXBContext jaxbContext;

    private int classId;

    private List<SensorConfig> sensors = new ArrayList<>();

    public FieldsConfig() {
    }

    /**
     * The copy starts from its own empty list and adds a fresh SensorConfig for each source
     * sensor, so later changes to either sensor list leave the other alone.
     */
    private FieldsConfig(FieldsConfig fields) {
        for (SensorConfig sensor: fields.getSensors()) {
            this.sensors.add(sensor.copy());
        }
        this.classId = fields.classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public int getClassId() {
        return classId;
    }

    /**
     * Returns the live list, not a copy, so callers that add sensors here change this
     * configuration.
     */
    @XmlElement(name = "sen", required = true)
    public List<SensorConfig> getSensors() {
        return sensors;
    }

    public void setSensors(List<SensorConfig> sensors) {
        this.sensors = sensors;
    }

    @Override
    public String toString() {
        // On a JAXB failure this returns the fixed text "FieldsConfig" instead of throwing, so
        // logging a config never fails.
        try {
            Marshaller m = getContext().createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            StringWriter w = new StringWriter();
            m.marshal(this, w);

            return w.toString();
        } catch (JAXBException e) {
            return "FieldsConfig";
        }
    }

    @SuppressWarnings("restriction")
    private static JAXBContext getContext() throws JAXBException {
        if(jaxbContext == null) {
            jaxbContext = JAXBContext.newInstance(FieldsConfig.class);
        }

        return jaxbContext;
    }

    public static FieldsConfig fromXML(File fc) throws JAXBException {
        Unmarshaller um = getContext().createUnmarshaller();
        FieldsConfig fields = (FieldsConfig) um.unmarshal(fc);
        return fields;
    }

    /**
     * Unlike toString, the output is not indented and JAXB errors reach the caller.
     */
    public String toXML() throws JAXBException {
        Marshaller m = getContext().createMarshaller();

        StringWriter w = new StringWriter();
        m.marshal(this, w);
        return w.toString();
    }

    /**
     * Deep copy.
     *
     * @return deep copy of FieldsConfig instance.
     */
    public FieldsConfig copy() {
        return new FieldsConfig(this);
    }
}
