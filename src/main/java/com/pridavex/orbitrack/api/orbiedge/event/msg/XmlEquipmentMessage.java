/*
 * Handles equipment messages in both directions: create turns an equipment request into an
 * eqt_create or eqt_delete request element, and parse turns an eqt_state notification into an
 * EquipmentEvent. The one-argument constructor serves parsing and the three-argument one serves
 * request building, because only create needs the request and the document.
 */
package com.pridavex.orbitrack.api.orbiedge.event.msg;

import com.pridavex.orbitrack.api.orbiedge.event.model.EquipmentEvent;
import com.pridavex.orbitrack.api.orbiedge.request.EquipmentRequest;
import com.pridavex.orbitrack.api.thread.Message;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parse EDGE xml message
 * 
 */
public class XmlEquipmentMessage extends XmlMessage {
    // <editor-fold defaultstate="collapsed" desc="Parameters">                          
    private EquipmentRequest equipmentRequest;
    private Element element;
    private Document document;
    // </editor-fold>

    /** Constructor. */
    public XmlEquipmentMessage(Element element) {
        // Clearing first leaves the request and document null, so an instance built this way
        // carries only the notification element.
        initVariables();
        this.element = element;
    }

    /** Constructor. */
    public XmlEquipmentMessage(EquipmentRequest equipmentRequest, Element element, Document document) {
        initVariables();
        this.equipmentRequest = equipmentRequest;
        this.element = element;
        this.document = document;
    }

    //<editor-fold desc="Private">
    /** Init variables to null. */
    private void initVariables() {
        equipmentRequest = null;
        element = null;
        document = null;
    }
    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Implement">                          
    @Override
    public Element create() {
        Element child = null;
        // The id is formatted once because both branches use it: a create sends it as id and a
        // delete sends it as ref, e.g. equipment 12 gives id="12" or ref="12".
        String equipmentId = String.valueOf(equipmentRequest.getEquipmentId());
        EquipmentRequest.EquipmentRequestCode code = equipmentRequest.getCode();
        switch(code) {
          case START_EQT:
            element.setAttribute("name", "eqt_create");
            String equipmentType = String.valueOf(equipmentRequest.getEquipmentType());
            String ismComPort = String.valueOf(equipmentRequest.getIsmComPort());
            String ismComPort2 = equipmentRequest.getIsmComPort2();
            String ismDataRate = String.valueOf(equipmentRequest.getIsmDataRateBps());
            child = document.createElement("eqt");
            child.setAttribute("id", equipmentId);
            child.setAttribute("typ", equipmentType);
            child.setAttribute("ismport", ismComPort);
            // The second ISM port is optional, and its attribute is written only when the request
            // has one.
            if(ismComPort2 != null) {
                child.setAttribute("ismport2", ismComPort2);
            }
            child.setAttribute("ismrate", ismDataRate);
            break;
          case STOP_EQT:
            element.setAttribute("name", "eqt_delete");
            child = document.createElement("eqt");
            child.setAttribute("ref", equipmentId);
            break;
          default:
            break;
        }
        element.appendChild(child);
        return element;
    }
    
    @Override
    public Message parse() throws XmlMessageException {
        // Equipement
        Element child = (Element) element.getElementsByTagName("eqt").item(0);
        if(child == null) {
            throw new XmlMessageException("eqt == null for \"<oenotif>\" with \"name\"=\"eqt_state\".");
        }
        // Equipment ref id
        Attr attr_ref = child.getAttributeNode("ref");
        if(attr_ref == null){
            throw new XmlMessageException("ref == null for \"<eqt>\"");
        }
        // The ref and state texts must be decimal integers. Integer.parseInt throws
        // NumberFormatException otherwise, and that exception is not converted to
        // XmlMessageException here.
        int ref = Integer.parseInt(attr_ref.getValue());
        // Equipment state
        Attr attr_state = child.getAttributeNode("state");
        if(attr_state == null){
            throw new XmlMessageException("state == null for \"<eqt>\"");
        }
        int state = Integer.parseInt(attr_state.getValue());
        // States that EquipmentEvent.checkState rejects stop the parse, so an event is built only
        // with a state it accepts.
        if(!EquipmentEvent.checkState(state)) {
            throw new XmlMessageException("\"" + state  + "\" Not supported for \"state\" of \"<eqt>\".");
        }
        EquipmentEvent equipmentEvent = new EquipmentEvent();
        equipmentEvent.setId(ref);
        equipmentEvent.setState(state);
        return equipmentEvent;
    }
    // </editor-fold>
}
