/*
 * Holds an equipment operation (create, start, stop, delete) with the equipment's id, type and
 * name, two COM port names and a data rate. It passes itself to EquipmentManager for processing or
 * to XmlEquipmentMessage for XML encoding. buildNotification always returns null, so no
 * notification is derived from a response header for any equipment code. toString renders the
 * fields for log() and marks unset values as <empty>.
 */
package com.pridavex.orbitrack.api.orbiedge.request;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.event.model.ResponseHeader;
import com.pridavex.orbitrack.api.orbiedge.event.msg.XmlEquipmentMessage;
import com.pridavex.orbitrack.api.orbiedge.event.msg.XmlMessage;
import com.pridavex.orbitrack.api.orbiedge.manager.EquipmentManager;
import com.pridavex.orbitrack.api.thread.Message;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EquipmentRequest extends MessageRequest {

    private int _equipmentType;

    private int _equipmentId;

    private String _equipmentName;

    private String _ismComPort;

    private String _ismComPort2;

    private int _ismDataRateBps;

    private EquipmentRequestCode _code;

    public EquipmentRequest() {
        super();
        initVariables();
    }

    /**
     * Sets the unset sentinels: -1 for the id, 0 for the type and data rate, and null for the name
     * and both ports. The code is not assigned here, so a fresh instance has a null code until
     * setCode runs.
     */
    public void initVariables() {
        this._equipmentId = -1;
        this._equipmentType = 0;
        this._equipmentName = null;
        this._ismComPort = null;
        this._ismComPort2 = null;
        this._ismDataRateBps = 0;
    }

    public int getEquipmentId() { return _equipmentId; }
    public void setEquipmentId(int _equipmentId) { this._equipmentId = _equipmentId; }
    public int getEquipmentType() { return _equipmentType; }
    public void setEquipmentType(int _equipmentType) { this._equipmentType = _equipmentType; }
    public String getEquipmentName() { return _equipmentName; }
    public void setEquipmentName(String name) { this._equipmentName = name; }
    public String getIsmComPort() { return _ismComPort; }
    public void setIsmComPort(String comPort) { this._ismComPort = comPort; }
    public String getIsmComPort2() { return _ismComPort2; }
    public void setIsmComPort2(String comPort) { this._ismComPort2 = comPort; }
    public int getIsmDataRateBps() { return _ismDataRateBps; }
    public void setIsmDataRateBps(int comDatarateBps) { this._ismDataRateBps = comDatarateBps; }
    public EquipmentRequestCode getCode() {  return _code; }
    public void setCode(EquipmentRequestCode _code) { this._code = _code; }

    @Override
    public String log() {
        // Puts the sender and recipient in front of the toString text, which starts with
        // EQUIPMENT_REQUEST.
        return "-REQUEST- " + super.getSender() + "->" + super.getRecipient() + " type: " + this.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("EQUIPMENT_REQUEST");
        sb.append(", code: ");
        if (_code!= null)
            sb.append(_code);
        else
            sb.append("<empty>");
        sb.append(", requestId: ");
        sb.append(this.getUUID().toString());
        sb.append("\n\t\t Parameters: [");
        sb.append("Equipment Id: ");
        // The equipment id is printed as is, so an unset id shows as -1 rather than <empty>.
        sb.append(_equipmentId);
        sb.append("; type: ");
        // Type 0 is the unset value and prints as <empty>, as do null names and ports and a data
        // rate of 0; for example, type 2 prints as 2.
        if(_equipmentType!= 0)
            sb.append(_equipmentType);
        else
            sb.append("<empty>");

        sb.append(", name: ");
        if(_equipmentName!= null)
            sb.append(_equipmentName);
        else
            sb.append("<empty>");
        sb.append(", Port COM: ");
        if(_ismComPort!= null)
            sb.append(_ismComPort);
        else
            sb.append("<empty>");
        sb.append(", Port COM2: ");
        if(_ismComPort2!= null)
            sb.append(_ismComPort2);
        else
            sb.append("<empty>");
        sb.append(", Data rate bps: ");
        if(_ismDataRateBps!= 0)
            sb.append(_ismDataRateBps);
        else
            sb.append("<empty>");
        sb.append("]");

        return sb.toString();
    }

    @Override
    public Message processMe(Manager manager) {

        // Dispatches to EquipmentManager, which receives the manager and this request and returns
        // the resulting Message.
        return EquipmentManager.process(manager, this);
    }

    @Override
    public XmlMessage createXmlMessage(Document doc, Element msg) {

        return new XmlEquipmentMessage(this, msg,  doc);
    }

    @Override
    public Message buildNotification(ResponseHeader responseHeader) {
        // Equipment requests derive no notification from the response, so callers get null for
        // every code.
        return null;
    }


    public enum EquipmentRequestCode { CREATE_EQT, START_EQT, STOP_EQT, DELETE_EQT }
}
