/*
 * Models a measurement record that converts to and from a mes XML element. It adds a did plus
 * three integers fixed at construction. initFromXmlString reads the first mes element into a new
 * instance, and toXMLString writes epc, cls, an optional id, tstamp and did, then one val element
 * per DDValue. clone builds a separate record with its own list of copied pairs. Equality and
 * hashing use epc, cls, tstamp and did only.
 */
package com.pridavex.orbitrack.library.database.entities;

import com.pridavex.orbitrack.library.utils.Constantes;
import com.pridavex.orbitrack.library.utils.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents one data record received from an equipment.
 */
public class MeasurementData extends DynamicData implements Cloneable {

    private Integer did; // data descriptor id

    /**
     * Set only by constructors. The no-argument and five-argument constructors leave all three at
     * 0, and initFromXmlString cannot restore them, since they are final and are not written to
     * XML.
     */
    private final int _alarm;
    private final int _battery;
    private final int _miss;

    public MeasurementData() {

        _alarm = 0;
        _battery = 0;
        _miss = 0;
    }

    public MeasurementData(String epc, Integer cls, Integer id, Long tstamp, Integer did, int rfAlarm,
            int rfBattery, int rfMissing, int eqtId) {
        // The equipment id in the parent is final, so a constructor is the only place it can be
        // given.
        super(epc, cls, id, tstamp, eqtId);

        this.did = did;

        _alarm = rfAlarm;
        _battery = rfBattery;
        _miss = rfMissing;
    }

    /**
     * Creates a new measurement data element.
     */
    public MeasurementData(String epc, Integer cls, Integer id, Long time, Integer did) {
        // With this constructor the equipment id is 0.
        super(epc, cls, id, time, 0);

        this.did = did;

        _alarm = 0;
        _battery = 0;
        _miss = 0;
    }

    @Override
    public MeasurementData clone() {
        // Copies the fields through the nine-argument constructor. It then gives the clone a fresh
        // list holding a clone of each pair, so adding to or removing from either list leaves the
        // other alone.
        MeasurementData clone = new MeasurementData(getEpc(), getCls(), getId(), getTstamp(), did, _alarm,
                _battery, _miss, getEquipmentId());

        List<DDValue> values = new ArrayList<DDValue>();

        for (DDValue v : getValues()) {
            values.add(v.clone());
        }

        clone.setValues(values);
        // The rssi lives in the parent and is not a constructor argument, so it is copied
        // separately.
        clone.setRssi(getRssi());

        return clone;
    }

    /**
     * Failures are logged and the partly filled record is returned. The three final integers and
     * the equipment id stay 0 because the no-argument constructor is used.
     */
    public static MeasurementData initFromXmlString(String xmlString) {
        MeasurementData measurement = new MeasurementData();

        try {
            Document doc = XMLUtil.documentFromString(xmlString);
            NodeList measurementEl = doc.getElementsByTagName("mes");

            Element e = (Element) measurementEl.item(0);
            measurement.setEpc(e.getAttribute("epc"));
            measurement.setCls(Integer.valueOf(e.getAttribute("cls")));

            String idString = e.getAttribute("id");
            String timeString = e.getAttribute("tstamp");
            String didString = e.getAttribute("did");

            if (idString.length() != 0) {
                measurement.setId(Integer.valueOf(idString));
            }
            if (timeString.length() != 0) {
                measurement.setTstamp(Long.valueOf(timeString));
            }
            // When the attribute is absent, did stays null, which makes hashCode throw and equals
            // return false for this record.
            if (didString.length() != 0) {
                measurement.setDid(Integer.valueOf(didString));
            }

            NodeList childs = e.getChildNodes();

            for (int i = 0; i < childs.getLength(); ++i) {
                // Only element children are read; text or whitespace between the val
                // elements is skipped.
                if (!(childs.item(i) instanceof Element)) {
                    continue;
                }
                Element element = (Element) childs.item(i);

                DDValue value = new DDValue(element.getAttribute("fld"), element.getTextContent());

                measurement.getValues().add(value);
            }
        } catch (Exception e) {
            getLogger().error("", e);
        }

        return measurement;
    }

    @Override
    public String toXMLString() {

        StringBuilder xml = new StringBuilder();

        xml.append("<mes").append(" epc=");
        xml.append("\"").append(XMLUtil.escapeXml(getEpc())).append("\"");
        xml.append(" cls=");
        xml.append("\"").append(getCls()).append("\"");
        // An id of -1 is left out, so reading that XML back gives a null id.
        if (getId() != null && getId() > -1) {
            xml.append(" id=");
            xml.append("\"").append(getId()).append("\"");
        }
        // Unlike MaintenanceData, tstamp is written for any non-null value, including 0.
        if (getTstamp() != null) {
            xml.append(" tstamp=");
            xml.append("\"").append(getTstamp()).append("\"");
        }
        // did is written only when above 0; a did of 0 is left out and reads back as null.
        if (did != null && did > 0) {
            xml.append(" did=");
            xml.append("\"").append(did).append("\"");
        }
        xml.append(">");
        for (DDValue value : getValues()) {
            xml.append("<val");
            xml.append(" fld=");
            xml.append("\"").append(XMLUtil.escapeXml(value.getFld())).append("\">");
            // Values are escaped through XMLUtil.escapeXml like the epc and field names above.
            xml.append(XMLUtil.escapeXml(value.getValue()));
            xml.append("</val>");
        }

        xml.append("</mes>");

        return xml.toString();
    }

    /**
     * @see java.lang.Object#toString()
     * @return the complete measurementData in XML format as string
     */
    @Override
    public String toString() {
        return toXMLString();
    }

    /**
     * Returns the Id of the data descriptor.
     * 
     * @return the id
     */
    public Integer getDid() {
        return did;
    }

    /**
     * Sets the id of the data descriptor.
     * 
     * @param did
     *            the id to set
     */
    public void setDid(Integer did) {
        this.did = did;
    }

    public int get_alarm() {
        return _alarm;
    }

    public int get_battery() {
        return _battery;
    }

    public int get_miss() {
        return _miss;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof MeasurementData)) {
            return false;
        }

        MeasurementData data = (MeasurementData) obj;

        // All four of this record's fields must be non-null to compare equal; values, id, rssi and
        // the three fixed integers play no part.
        return ((getEpc() != null) && (getCls() != null) && (getTstamp() != null) && (getDid() != null))
                && getEpc().equals(data.getEpc()) && getCls().equals(data.getCls())
                && getTstamp().equals(data.getTstamp()) && getDid().equals(data.getDid());
    }

    @Override
    public int hashCode() {

        // epc, cls, tstamp and did must all be non-null, since each hashCode is called directly.
        int retVal = Constantes.HASHCODE_SEED;

        retVal = Constantes.HASHCODE_MULTIPLIER * retVal + getEpc().hashCode();

        retVal = Constantes.HASHCODE_MULTIPLIER * retVal + getCls().hashCode();

        retVal = Constantes.HASHCODE_MULTIPLIER * retVal + getTstamp().hashCode();

        retVal = Constantes.HASHCODE_MULTIPLIER * retVal + getDid().hashCode();

        return retVal;
    }
}
