/*
 * Models a process record that serializes in one of two forms. A pro element carries DDValue pairs
 * like the other records; a sta element carries StaticData entries under one group.
 * initFromXmlString reads the first pro element and then, from the same document, the first sta
 * element, which overwrites epc and any id, tstamp, pid and evt it has and sets cls to -1.
 * toXMLString chooses sta whenever staticData is non-empty and pro otherwise, so filling
 * staticData changes the output form. Equality uses epc, cls, tstamp, pid and evt, and hashCode
 * accepts nulls in those same five fields.
 */
package com.pridavex.orbitrack.library.database.entities;

import com.pridavex.orbitrack.library.utils.XMLUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents process data used by tasks
 */
public class ProcessData extends DynamicData {

    /**
     * Codes 1 to 6 with the same numbers as the ProcessEvent constants.
     */
    public final static int PROCESS_START = 1;
    public final static int PROCESS_STOPPED = 2;
    public final static int PROCESS_END_OK = 3;
    public final static int PROCESS_DEVICE_END_OK = 4;
    public final static int PROCESS_TIMEOUT = 5;
    public final static int PROCESS_DATA = 6;

    /**
     * Hash seed and multiplier local to this class.
     */
    private static final int HASCODE_SEED = 133;
    private static final int HASHCODE_MULTIPLIER = 23;

    private Integer pid; // process ID
    private Integer evt; // Process status event

    // list of static data entries
    private List<StaticData> staticData = new ArrayList<StaticData>();

    // boolean to know if only keys are included in the staticData
    private boolean onlyKeys = false;

    public ProcessData() {
    }

    /**
     * staticData starts empty, so a record built here writes as pro until entries are added.
     */
    public ProcessData(String epc, Integer cls, Integer id, Long tstamp, Integer pid, Integer evt, int eqtId) {
        super(epc, cls, id, tstamp, eqtId);

        this.evt = evt;
        this.pid = pid;
    }

    /**
     * Both sections are optional: a string with neither element gives an empty record, and one
     * with both fills values from pro and staticData from sta. Errors are logged rather than
     * thrown, and the partly filled record is returned.
     */
    public static ProcessData initFromXmlString(String xmlString) {
        ProcessData data = new ProcessData();

        try {
            Document doc = XMLUtil.documentFromString(xmlString);
            NodeList results;

            results = doc.getElementsByTagName("pro");

            // Only the first pro element is read.
            if (results.getLength() != 0) {
                Element e = (Element) results.item(0);
                data.setEpc(e.getAttribute("epc"));
                // A missing or non-numeric cls throws here, which ends parsing and leaves the sta
                // section unread.
                data.setCls(Integer.valueOf(e.getAttribute("cls")));

                String idString = e.getAttribute("id");
                String timeString = e.getAttribute("tstamp");
                String pidString = e.getAttribute("pid");
                String evtString = e.getAttribute("evt");

                if (idString.length() != 0) {
                    data.setId(Integer.valueOf(idString));
                }
                if (timeString.length() != 0) {
                    data.setTstamp(Long.valueOf(timeString));
                }
                if (pidString.length() != 0) {
                    data.setPid(Integer.valueOf(pidString));
                }
                if (evtString.length() != 0) {
                    data.setEvt(Integer.valueOf(evtString));
                }

                NodeList childs = e.getChildNodes();

                for (int i = 0; i < childs.getLength(); ++i) {
                    // Child nodes that are not elements, such as text or whitespace between the val
                    // elements, are skipped.
                    if (!(childs.item(i) instanceof Element)) {
                        continue;
                    }
                    Element element = (Element) childs.item(i);

                    DDValue value = new DDValue(element.getAttribute("fld"), element.getTextContent());

                    data.getValues().add(value);
                }
            }

            results = doc.getElementsByTagName("sta");

            if (results.getLength() != 0) {
                Element e = (Element) results.item(0);
                data.setEpc(e.getAttribute("epc"));
                // cls is not read from sta; it becomes -1 even if a pro element set it earlier.
                data.setCls(-1);

                String idString = e.getAttribute("id");
                String timeString = e.getAttribute("tstamp");
                String pidString = e.getAttribute("pid");
                String evtString = e.getAttribute("evt");

                if (idString.length() != 0) {
                    data.setId(Integer.valueOf(idString));
                }
                if (timeString.length() != 0) {
                    data.setTstamp(Long.valueOf(timeString));
                }
                if (pidString.length() != 0) {
                    data.setPid(Integer.valueOf(pidString));
                }
                if (evtString.length() != 0) {
                    data.setEvt(Integer.valueOf(evtString));
                }

                NodeList childs = e.getChildNodes();

                for (int i = 0; i < childs.getLength(); ++i) {
                    // Non-element children are passed over, and among elements only val and keys
                    // are handled.
                    Element element = childs.item(i) instanceof Element ? (Element) childs.item(i) : null;
                    if (element != null) {

                        if (element.getNodeName().equals("val")) {
                            // Each val child becomes one entry with the sta element's grp, its fld
                            // as key, and its child nodes turned into a string by
                            // XMLUtil.nodeListToString.
                            StaticData staticValue = new StaticData(e.getAttribute("grp"), element
                                    .getAttribute("fld"), XMLUtil.nodeListToString(element.getChildNodes()));
                            data.staticData.add(staticValue);
                        } else if (element.getNodeName().equals("keys")) {
                            // This flag makes toXMLString write the keys form for this record.
                            data.onlyKeys = true;

                            // Each ';'-separated key becomes an entry with a null value. For text
                            // a;b this adds keys a and b, and a trailing ';' adds no extra entry.
                            for (String key : element.getTextContent().split(";")) {

                                StaticData staticValue = new StaticData(e.getAttribute("grp"), key, null);

                                data.staticData.add(staticValue);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            getLogger().error("", e);
        }

        return data;
    }

    @Override
    public String toXMLString() {

        StringBuilder xml = new StringBuilder();

        if (staticData.size() != 0) {// not a task but a staticData
            // In the sta form, epc, keys and values are appended as stored; cls is -1 for records
            // read from sta.
            xml.append("<sta").append(" epc=").append("\"").append(getEpc()).append("\"").append(" cls=").append(
                    "\"").append(getCls()).append("\"");
            // Attributes follow the same rules in both forms: id when 0 or more, and tstamp, pid
            // and evt only when above 0.
            if (getId() != null && getId() > -1) {
                xml.append(" id=\"").append(getId()).append("\"");
            }
            if (getTstamp() != null && getTstamp() > 0L) {
                xml.append(" tstamp=\"").append(getTstamp()).append("\"");
            }
            if (getPid() != null && getPid() > 0) {
                xml.append(" pid=\"").append(getPid()).append("\"");
            }
            if (getEvt() != null && getEvt() > 0) {
                xml.append(" evt=\"").append(getEvt()).append("\"");
            }
            // This branch runs only when there is at least one entry. The group comes from the
            // first entry alone, so entries from other groups are written under it.
            xml.append(" grp=\"").append(staticData.get(0).getGroup()).append("\"");
            xml.append(">");

            // A null value in the first entry turns the key-only form on for this call.
            boolean keysOnly = onlyKeys;
            if (staticData.get(0).getValue() == null) {
                keysOnly = true;
            }
            if (!keysOnly) {
                // Each value is appended as stored; a null value in an entry after the first
                // appears as the text null.
                for (StaticData value : staticData) {

                    xml.append("<val").append(" fld=\"").append(value.getKey()).append("\">").append(
                            value.getValue()).append("</val>");

                }
            } else {
                xml.append("<keys>");
                // Keys are joined with ';' and no trailing separator: keys a, b and c give
                // <keys>a;b;c</keys>.
                Iterator<StaticData> iterator = staticData.iterator();
                if (iterator.hasNext()) {
                    xml.append(iterator.next().getKey());
                }
                while (iterator.hasNext()) {
                    StaticData value = iterator.next();
                    xml.append(";").append(value.getKey());
                }
                xml.append("</keys>");
            }

            xml.append("</sta>");
        } else {
            xml.append("<pro").append(" epc=").append("\"").append(getEpc()).append("\"").append(" cls=").append(
                    "\"").append(getCls()).append("\"");
            if (getId() != null && getId() > -1) {
                xml.append(" id=\"").append(getId()).append("\"");
            }
            if (getTstamp() != null && getTstamp() > 0L) {
                xml.append(" tstamp=\"").append(getTstamp()).append("\"");
            }
            if (getPid() != null && getPid() > 0) {
                xml.append(" pid=\"").append(getPid()).append("\"");
            }
            if (getEvt() != null && getEvt() > 0) {
                xml.append(" evt=\"").append(getEvt()).append("\"");
            }
            xml.append(">");

            for (DDValue value : getValues()) {

                // Field names are appended as stored, while values go through XMLUtil.escapeXml.
                xml.append("<val").append(" fld=\"").append(value.getFld()).append("\">").append(
                        XMLUtil.escapeXml(value.getValue())).append("</val>");
            }

            xml.append("</pro>");
        }

        return xml.toString();
    }

    /**
     * @see java.lang.Object#toString()
     * @return the complete processData in XML format as string
     */
    public String toString() {
        return toXMLString();
    }

    /**
     * @return the pid
     */
    public Integer getPid() {
        return pid;
    }

    /**
     * @param pid
     *            the pid to set
     */
    public void setPid(Integer pid) {
        this.pid = pid;
    }

    /**
     * @return the evt
     */
    public Integer getEvt() {
        return evt;
    }

    /**
     * @param evt
     *            the evt to set
     */
    public void setEvt(Integer evt) {
        this.evt = evt;
    }

    /**
     * @return the staticData
     */
    public List<StaticData> getStaticData() {
        return staticData;
    }

    /**
     * @param staticData
     *            the staticData to set
     */
    public void setStaticData(List<StaticData> staticData) {
        // The given list is kept by reference; an empty list brings back the pro form, and null
        // makes toXMLString throw.
        this.staticData = staticData;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ProcessData)) {
            return false;
        }

        ProcessData data = (ProcessData) obj;

        // All five of this record's fields must be non-null to compare equal; staticData, values
        // and id play no part.
        return ((getEpc() != null) && (getCls() != null) && (getTstamp() != null) && (getPid() != null) && (getEvt() != null))
                && getEpc().equals(data.getEpc()) && getCls().equals(data.getCls())
                && getTstamp().equals(data.getTstamp()) && getPid().equals(data.getPid())
                && getEvt().equals(data.getEvt());
    }

    @Override
    public int hashCode() {
        // Uses epc, cls, tstamp, pid and evt; a null field contributes 0.
        int retVal = HASCODE_SEED;

        retVal = HASHCODE_MULTIPLIER * retVal + (getEpc() == null ? 0 : getEpc().hashCode());

        retVal = HASHCODE_MULTIPLIER * retVal + (getCls() == null ? 0 : getCls().hashCode());

        retVal = HASHCODE_MULTIPLIER * retVal + (getTstamp() == null ? 0 : getTstamp().hashCode());

        retVal = HASHCODE_MULTIPLIER * retVal + (getPid() == null ? 0 : getPid().hashCode());

        retVal = HASHCODE_MULTIPLIER * retVal + (getEvt() == null ? 0 : getEvt().hashCode());

        return retVal;
    }

}
