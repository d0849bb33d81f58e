/*
 * Carries a class operation (create, load or delete) with a class id and description. It hands
 * itself to ClassManager for processing or to XmlClassMessage for XML encoding. Once a response
 * arrives, buildNotification turns the response header's return code into a ClassNotification for
 * LOAD only; the other codes yield null. Fields start at the sentinels set by initVariables (-1
 * id, null description and code), which toString prints as <empty>.
 */
package com.pridavex.orbitrack.api.orbiedge.request;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.event.model.ResponseHeader;
import com.pridavex.orbitrack.api.orbiedge.event.msg.XmlClassMessage;
import com.pridavex.orbitrack.api.orbiedge.event.msg.XmlMessage;
import com.pridavex.orbitrack.api.orbiedge.manager.ClassManager;
import com.pridavex.orbitrack.api.orbiedge.notification.ClassNotification;
import com.pridavex.orbitrack.api.thread.Message;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClassRequest extends MessageRequest {

    private int _classId;

    private String _description;

    private ClassRequestCode _code;

    public ClassRequest() {
        super();
        initVariables();
    }

    /**
     * Resets fields to their unset sentinels and is called by the constructor. -1 rather than 0
     * marks a missing class id, so a real id of -1 would log as <empty>.
     */
    public void initVariables() {
        this._classId = -1;
        this._description = null;
        this._code = null;

    }

    public int getClassId() { return _classId; }
    public void setClassId(int _classId) { this._classId = _classId; }
    public ClassRequestCode getCode() {  return _code; }
    public void setCode(ClassRequestCode _code) { this._code = _code; }
    public String getDescription() {  return _description; }
    public void setDescription(String _description) { this._description = _description; }

    @Override
    public String log() {
        // Puts the sender and recipient taken from Message in front of the toString text, whose
        // first token names the request type.
        return "-REQUEST- " + super.getSender() + "->" + super.getRecipient() + " type: " + this.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CLASS_REQUEST");
        sb.append(", requestId: ");
        sb.append(this.getUUID().toString());
        sb.append(", Request: ");
        if(_code!= null)
            sb.append(_code);
        else
            sb.append("<empty>");
        sb.append("\n\t\t Parameters: [");
        sb.append("Class Id: ");
        // -1 is the unset sentinel from initVariables, so it prints as <empty>; for example, id 7
        // prints as 7.
        if(_classId!= -1)
            sb.append(_classId);
        else
            sb.append("<empty>");
        sb.append("; description: ");
        if(_description!= null)
            sb.append(_description);
        else
            sb.append("<empty>");
        sb.append("]");

        return sb.toString();

    }

    @Override
    public Message processMe(Manager manager) {
       return ClassManager.process(manager, this);
    }

    @Override
    public XmlMessage createXmlMessage(Document doc, Element msg) {
        return new XmlClassMessage(this, msg, doc);
    }

    @Override
    public String getRequestDescription() {
        // The class description also serves as the generic request description exposed by
        // MessageRequest.
        return this.getDescription();
    }


    @Override
    public Message buildNotification(ResponseHeader responseHeader) {

        ClassNotification classNotification= new ClassNotification();
        classNotification.setClassId(this.getClassId());
        classNotification.setRequestUUID(this.getUUID());

        // The code must be set first, because a switch on a null enum throws NullPointerException.
        // For LOAD, rc 0 gives LOADED and any other rc, for example 3, gives NOT_LOADED; the class
        // id and UUID are copied in either case.
        switch(this.getCode()) {
            case LOAD: {
                if (responseHeader.getRc() != 0) {
                    classNotification.setCode(ClassNotification.ClassNotifCode.NOT_LOADED);
                    return classNotification;
                }
                classNotification.setCode(ClassNotification.ClassNotifCode.LOADED);
                return classNotification;
            }
            // CREATE and DELETE produce no notification, so callers receive null.
            case CREATE:
            case DELETE:
            default:
                break;
        }
        return null;
    }

    public enum ClassRequestCode { CREATE, LOAD, DELETE }
}
