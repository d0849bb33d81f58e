/*
 * Models a maintenance record and converts it to and from an mnt XML element. initFromXmlString
 * parses a string through XMLUtil, reads epc, cls, id and tstamp from the first mnt element, and
 * turns each child element into a DDValue. toXMLString writes the same shape back, escaping epc,
 * field names and values. Equality and hashing use only epc, cls and tstamp, so the value list,
 * id, last event, firmware and status take no part.
 */
package com.pridavex.orbitrack.library.database.entities;

import com.pridavex.orbitrack.library.utils.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents one maintenance data record received from an equipment.
 */
public class MaintenanceData extends DynamicData {

    /**
     * Seed and multiplier for hashCode, held in this class rather than taken from Constantes.
     */
    private static final int HASCODE_SEED = 133;
    private static final int HASHCODE_MULTIPLIER = 23;

    private int last_event; // last event of the eqt

    private int _firmware; // firmware version
    private int _status; // status

    public MaintenanceData() {
    }

    /**
     * Firmware and status are not set here and stay 0 until their setters are called.
     */
    public MaintenanceData(String epc, Integer cls, Integer id, Long tstamp, int lastEvent, int eqtId) {
        super(epc, cls, id, tstamp, eqtId);

        last_event = lastEvent;
    }

    /**
     * Any failure while parsing is logged, and the partly filled object is returned instead of an
     * exception. Examples are no mnt element (item(0) is null), a missing or non-numeric cls, or a
     * bad number in id or tstamp. Fields read before the failure keep their values.
     */
    public static MaintenanceData initFromXmlString(String xmlString) {
        MaintenanceData maintenanceData = new MaintenanceData();

        try {
            Document doc = XMLUtil.documentFromString(xmlString);
            NodeList measurementEl = doc.getElementsByTagName("mnt");

            Element e = (Element) measurementEl.item(0);
            maintenanceData.setEpc(e.getAttribute("epc"));
            maintenanceData.setCls(Integer.valueOf(e.getAttribute("cls")));

            String idString = e.getAttribute("id");
            String timeString = e.getAttribute("tstamp");

            // An absent attribute reads as an empty string, so id and tstamp stay null unless
            // present.
            if (idString.length() != 0) {
                maintenanceData.setId(Integer.valueOf(idString));
            }
            if (timeString.length() != 0) {
                maintenanceData.setTstamp(Long.valueOf(timeString));
            }

            NodeList childs = e.getChildNodes();

            for (int i = 0; i < childs.getLength(); ++i) {
                // Only element children are read; text or whitespace between the val elements is
                // skipped. Values are read back as Strings.
                if (!(childs.item(i) instanceof Element)) {
                    continue;
                }
                Element element = (Element) childs.item(i);

                // Every element child is taken whatever its tag name; the value is its whole text
                // content as a String, and fld is empty when the attribute is missing.
                DDValue value = new DDValue(element.getAttribute("fld"), element.getTextContent());

                maintenanceData.getValues().add(value);
            }
        } catch (Exception e) {
            getLogger().error("", e);
        }

        return maintenanceData;
    }

    @Override
    public String toXMLString() {

        StringBuilder xml = new StringBuilder();

        // cls is appended as stored; a null cls appears as the text null.
        xml.append("<mnt").append(" epc=").append("\"").append(XMLUtil.escapeXml(getEpc())).append("\"").append(" cls=").append("\"")
                .append(getCls()).append("\"");
        // id is written only when it is 0 or more, and tstamp only when above 0. So an id of -1 or
        // a tstamp of 0 is left out, and a record read back from that XML has null there.
        if (getId() != null && getId() > -1) {
            xml.append(" id=\"").append(getId()).append("\"");
        }
        if (getTstamp() != null && getTstamp() > 0L) {
            xml.append(" tstamp=\"").append(getTstamp()).append("\"");
        }
        xml.append(">");
        for (DDValue value : getValues()) {
            xml.append("<val").append(" fld=\"").append(XMLUtil.escapeXml(value.getFld())).append("\">")
                    .append(XMLUtil.escapeXml(value.getValue()))
                    .append("</val>");
        }

        xml.append("</mnt>");

        return xml.toString();
    }

    @Override
    public String toString() {
        return toXMLString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof MaintenanceData)) {
            return false;
        }

        MaintenanceData data = (MaintenanceData) obj;

        // Only this record's three fields are null-checked; a null field on the other record just
        // makes that equals call return false.
        return ((getEpc() != null) && (getCls() != null) && (getTstamp() != null))
                && getEpc().equals(data.getEpc()) && getCls().equals(data.getCls())
                && getTstamp().equals(data.getTstamp());
    }

    @Override
    public int hashCode() {
        // epc, cls and tstamp must all be non-null, since each hashCode is called directly.
        int retVal = HASCODE_SEED;

        retVal = HASHCODE_MULTIPLIER * retVal + getEpc().hashCode();

        retVal = HASHCODE_MULTIPLIER * retVal + getCls().hashCode();

        retVal = HASHCODE_MULTIPLIER * retVal + getTstamp().hashCode();

        return retVal;
    }

    /**
     * @param last_event
     *            the last event to set
     */
    public void setLastEvent(int last_event) {
        this.last_event = last_event;
    }

    /**
     * @return the last_event
     */
    public int getLastEvent() {
        return last_event;
    }

    /**
     * get firmware value
     */
    public int get_firmware() {
        return _firmware;
    }

    /**
     * set firmware
     */
    public void set_firmware(int _firmware) {
        this._firmware = _firmware;
    }

    /**
     * get status value
     */
    public int get_status() {
        return _status;
    }

    /**
     * set status
     */
    public void set_status(int _status) {
        this._status = _status;
    }

}
