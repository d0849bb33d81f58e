/*
 * Converts an ilis_info notification into an IlisEvent that bundles the edge context from edgeevt
 * (subprocess, equipment and timestamp), the signal strength and the ILIS data. The number of rec
 * elements under ilis picks the data shape. More than one gives an IlisRecordsDataEvent holding
 * one RecordEvent per record. Zero or one gives an IlisTypeNDataEvent with optional status values,
 * at most one record, and the fields and sensors that sit outside records. A static counter shared
 * by every instance supplies record indexes for classes 800 and above. Building requests is not
 * supported.
 */
package com.pridavex.orbitrack.api.orbiedge.event.msg;

import com.pridavex.orbitrack.api.orbiedge.event.model.EdgeEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.IlisDataEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.IlisEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.IlisRecordsDataEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.IlisTypeNDataEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.RecordEvent;
import com.pridavex.orbitrack.api.orbiedge.socket.TCPConnectionHandler;
import com.pridavex.orbitrack.api.thread.Message;
import com.pridavex.orbitrack.api.utils.Xml;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parse EDGE xml message
 * 
 */
public class XmlIlisMessage extends XmlMessage {
    /**
     * Rolling index for single records of Bluetooth classes; it is kept across all parses in the
     * process and holds 0 to 999.
     */
    private static int indexBluetooth;
    // <editor-fold defaultstate="collapsed" desc="Parameters">                          
    private final Element element;
    /**
     * Supplies the RSSI format flag; it stays null when the one-argument constructor is used.
     */
    private TCPConnectionHandler.ServerInfo server;
    // </editor-fold>

    /** Constructor. */
    public XmlIlisMessage(Element element) {
        this.element = element;
    }

    /** Constructor. */
    public XmlIlisMessage(Element element, TCPConnectionHandler.ServerInfo server) {
        this(element);
        this.server = server;
    }

    // <editor-fold defaultstate="collapsed" desc="Implement">                          
    @Override
    public Element create() {        
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public Message parse() throws XmlMessageException {
        // 1.1 Parse edgeevt event
        Element edgeEvtElement = (Element) element.getElementsByTagName("edgeevt").item(0);
        // parseEdgeEvent throws XmlMessageException when edgeevt, its sx or eqt reference, or its
        // timestamp is absent, so a notification without edge context yields no event.
        EdgeEvent edgeEvent = parseEdgeEvent(edgeEvtElement);
        // 1.2 Parse ilis event
        IlisDataEvent ilisDataEvent = null;
        Element ilisElement = (Element) element.getElementsByTagName("ilis").item(0);
        if(ilisElement == null) {
            throw new XmlMessageException("ilis == null for ilis_info");
        }
        // The id is kept as text, while the class must be a decimal integer because it drives the
        // 800 threshold below.
        String id = ilisElement.getAttributeNode("id").getValue();
        int classId = Integer.parseInt(ilisElement.getAttributeNode("class").getValue());
        // 1.2.1 parse rssi
        byte rssi = 0;
        // The first rssi element anywhere under the notification is used; without one the event
        // carries 0.
        Element rssiElement = (Element) element.getElementsByTagName("rssi").item(0);
        if(rssiElement != null) {
            rssi = Byte.parseByte(Xml.getText(rssiElement));
            // Old-format servers report half the value, so the reading is doubled, e.g. text -40
            // becomes -80. This line needs a server, which parseNotification always passes.
            if (!server.isRssiNewFormat()) {
                // Old format values are scaled by 2
                rssi *= 2;
            }
        }
        
        NodeList recList = ilisElement.getElementsByTagName("rec");
        // A single record and no record both take the else branch, so only two or more rec
        // elements produce the records shape.
        if(recList.getLength() > 1) { // => m records
            // Sensor keys come from the first record; later records reuse these same StringBuilder
            // objects as their keys.
            List<StringBuilder> keys = new ArrayList<StringBuilder>();
            IlisRecordsDataEvent ilisRecordsDataEvent = new IlisRecordsDataEvent();
            ilisDataEvent = ilisRecordsDataEvent;
            ilisRecordsDataEvent.setId(id);
            ilisRecordsDataEvent.setClassId(classId);
            for(int i = 0, len = recList.getLength(); i < len; ++i) {
                // 1.2.2 parse rec
                Element recElement = (Element) recList.item(i);
                RecordEvent recordEvent = new RecordEvent();
                Attr attrRec = recElement.getAttributeNode("id");
                
                // In the records shape each record keeps its own id as its index, whatever the
                // class.
                recordEvent.setIndex(Integer.parseInt(attrRec.getValue()));
                // 1.2.2.1 parse current timestamp
                Element timestampElement = (Element) Xml.getFirstChildByTagName(recElement, "ts");
                if(timestampElement != null) {
                    String timestamp = Xml.getText(timestampElement);
                    try {
                        recordEvent.setTimestamp(timestamp);
                    } catch (ParseException e) {
                        throw new XmlMessageException(e.getMessage());
                    }
                }
                // 1.2.2.2 parse sensor
                NodeList senList = recElement.getElementsByTagName("sen");
                if(senList != null) {
                    int senNb = senList.getLength();
                    // Every record after the first must have as many sen elements as the first
                    // one. For example, if the first record has 3 and a later one has 2, parsing
                    // throws.
                    if(i != 0 && keys.size() != senNb) {
                        throw new XmlMessageException("rec is not valid for ilis_info");
                    }
                    for(int j = 0, row_len = senNb; j < row_len; ++j) {
                        Element senElement = (Element) senList.item(j);
                        if(i == 0) {
                            // Sensor keys come from the first record and are matched by position
                            Attr attrSensor = senElement.getAttributeNode("ref");
                            keys.add(new StringBuilder(attrSensor.getValue()));
                        }
                        // A later record's sensor values are stored under the first record's key
                        // at the same position, so that record's own ref attributes are never
                        // read.
                        recordEvent.getSensors().add(keys.get(j), Xml.getText(senElement));
                    }
                }
                ilisRecordsDataEvent.addRecord(recordEvent);
            }
        } else {
            // With zero or one rec the notification is read as a single ILIS reading, and each
            // optional child value is left unset when its element is absent.
            IlisTypeNDataEvent ilisTypeNDataEvent = new IlisTypeNDataEvent();
            ilisDataEvent = ilisTypeNDataEvent;
            ilisTypeNDataEvent.setId(id);
            ilisTypeNDataEvent.setClassId(classId);

            // 4.2.1.1 Parse current timestamp
            Element timestampElement = (Element) Xml.getFirstChildByTagName(ilisElement, "ts");
            if(timestampElement != null) {
                String timestamp = Xml.getText(timestampElement);
                try {
                    ilisTypeNDataEvent.setTimestamp(timestamp);
                } catch (ParseException e) {
                    throw new XmlMessageException(e.getMessage());
                }
            }
            // 4.2.1.2 Parse miss
            Element missElement = (Element) Xml.getFirstChildByTagName(ilisElement, "miss");
            if(missElement != null) {
                // miss, fw and status must be decimal integers, and batt and alarm must fit a byte
                // (-128 to 127). Integer.parseInt and Byte.parseByte throw NumberFormatException
                // otherwise, and that exception is not wrapped.
                ilisTypeNDataEvent.setMiss(Integer.parseInt(Xml.getText(missElement)));
            }
            // 4.2.1.3 Parse batterie
            Element batterieElement = (Element) Xml.getFirstChildByTagName(ilisElement, "batt");
            if(batterieElement != null) {
                ilisTypeNDataEvent.setBattery(Byte.parseByte(Xml.getText(batterieElement)));
            }
            // 4.2.1.4 Parse alarm
            Element alarmElement = (Element) Xml.getFirstChildByTagName(ilisElement, "alarm");
            if(alarmElement != null) {
                ilisTypeNDataEvent.setAlarm(Byte.parseByte(Xml.getText(alarmElement)));
            }
            // 4.2.1.5 Parse firmware
            Element firmwareElement = (Element) Xml.getFirstChildByTagName(ilisElement, "fw");
            if(firmwareElement != null) {
                ilisTypeNDataEvent.setFirmware(Integer.parseInt(Xml.getText(firmwareElement)));
            }
            // 4.2.1.6 Parse status
            Element statusElement = (Element) Xml.getFirstChildByTagName(ilisElement, "status");
            if(statusElement != null) {
                ilisTypeNDataEvent.setStatus(Integer.parseInt(Xml.getText(statusElement)));
            }
            
            if(recList.getLength() == 1) {// => one record
                // 4.2.2 parse rec
                RecordEvent recordEvent = new RecordEvent();
                Element singleRecElement = (Element) recList.item(0);
                Attr attrRec = singleRecElement.getAttributeNode("id");
                // Classes below 800 keep the record id as index; Bluetooth classes
                // (classId >= 800) get a rolling index of their own.
                if(classId < 800) {
                  recordEvent.setIndex(Integer.parseInt(attrRec.getValue()));
                }
                else {
                  // Prefix increment, then modulo: from 0 the first index is 1, and after 999 the
                  // next is 1000 % 1000 = 0, so indexes run 1 to 999 and then restart at 0.
                  recordEvent.setIndex(indexBluetooth = ++indexBluetooth % 1000);// loop from 0 .. 999.
                }
                // 4.2.2.1 parse current timestamp
                Element singleTimestampElement = (Element) Xml.getFirstChildByTagName(singleRecElement, "ts");
                if(singleTimestampElement != null) {
                    String timestamp = Xml.getText(singleTimestampElement);
                    try {
                        recordEvent.setTimestamp(timestamp);
                    } catch (ParseException e) {
                        throw new XmlMessageException(e.getMessage());
                    }
                }
                // 4.2.2.2 parse sensor
                NodeList senList = singleRecElement.getElementsByTagName("sen");
                if(senList != null) {
                    for(int i = 0, len = senList.getLength(); i < len; ++i) {
                        Element senElement = (Element) senList.item(i);
                        Attr attrSensor = senElement.getAttributeNode("ref");
                        // Unlike the records shape, each sensor here is keyed on its own ref.
                        recordEvent.getSensors().add(new StringBuilder(attrSensor.getValue()), Xml.getText(senElement));
                    }
                }
                ilisTypeNDataEvent.setRecord(recordEvent);
            }
            // 4.2.3 Parse field
            NodeList fieList = ilisElement.getElementsByTagName("fie");
            if(fieList != null) {
                for(int i = 0, len = fieList.getLength(); i < len; ++i) {
                    Element fieElement = (Element) fieList.item(i);
                    // getElementsByTagName also finds fields inside the record. Fields whose
                    // parent is a rec element are skipped so only ilis-level fields are added, and
                    // fields without a ref are dropped.
                    if(!fieElement.getParentNode().getNodeName().equals("rec")) {
                        Attr attrField = fieElement.getAttributeNode("ref");
                        if(attrField != null) {
                            ilisTypeNDataEvent.addField(attrField.getValue(), Xml.getText(fieElement));
                        }
                    }
                }
            }
            // 4.2.4 parse sensor
            NodeList senList = ilisElement.getElementsByTagName("sen");
            if(senList != null) {
                for(int i = 0, len = senList.getLength(); i < len; ++i) {
                    Element senElement = (Element) senList.item(i);
                    // This uses the same parent test as for fields: sensors directly under a rec
                    // were already stored on the record and are not repeated at ilis level.
                    if(!senElement.getParentNode().getNodeName().equals("rec")) {
                        Attr attrSensor = senElement.getAttributeNode("ref");
                        ilisTypeNDataEvent.getSensors().add(new StringBuilder(attrSensor.getValue()), Xml.getText(senElement));
                    }
                }
            }            
        }
        // The RSSI and the edge event are attached in both shapes.
        IlisEvent ilisEvent = new IlisEvent();
        ilisEvent.setIlisData(ilisDataEvent);
        ilisEvent.setEdgeEvent(edgeEvent);
        ilisEvent.setRssi(rssi);
        return ilisEvent;
    }
    // </editor-fold>    
    
}
