/*
 * Asks for a log start on a given host and edge name. It dispatches to LogManager for processing
 * and to XmlDatabaseMessage for XML encoding. After a response, buildNotification converts the
 * START code and the header's return code into a LogNotification. The constructor assigns nothing,
 * so host, edge name and code start null.
 */
package com.pridavex.orbitrack.api.orbiedge.request;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.event.model.ResponseHeader;
import com.pridavex.orbitrack.api.orbiedge.event.msg.XmlDatabaseMessage;
import com.pridavex.orbitrack.api.orbiedge.event.msg.XmlMessage;
import com.pridavex.orbitrack.api.orbiedge.manager.LogManager;
import com.pridavex.orbitrack.api.orbiedge.notification.LogNotification;
import com.pridavex.orbitrack.api.thread.Message;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LogRequest extends MessageRequest {


    private String _hostname;

    private String _edgename;

    private LogRequestCode _code;

    public LogRequest() {
        super();
    }

    public LogRequestCode getCode() {  return _code; }
    public void setCode(LogRequestCode _code) { this._code = _code; }
    public String getHostname() {return _hostname;}
    public void setHostname(String _hostname) {this._hostname = _hostname;}
    public String getEdgeName() {return _edgename;}
    public void setEdgename(String _edgename) {this._edgename = _edgename;}

    @Override
    public String log() {
        // Puts the sender and recipient in front of the LOG_REQUEST summary built by toString.
        return "-REQUEST- " + super.getSender() + "->" + super.getRecipient() + " type: " + this.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LOG_REQUEST");
        sb.append(", requestId: ");
        sb.append(this.getUUID().toString());
        sb.append(", Request: ");
        if(_code!= null)
            sb.append(_code);
        else
            sb.append("<empty>");
        sb.append("\n\t\t Parameters: [");
        sb.append("Hostname: ");
        // A null host or edge name prints as <empty>, as does a null code.
        if(_hostname!= null)
            sb.append(_hostname);
        else
            sb.append("<empty>");
        sb.append("; EdgeName: ");
        if(_edgename!= null)
            sb.append(_edgename);
        else
            sb.append("<empty>");
        sb.append("]");

        return sb.toString();

    }

    @Override
    public Message processMe(Manager manager) {
       return LogManager.process(manager, this);
    }

    @Override
    public XmlMessage createXmlMessage(Document doc, Element msg) {
        return new XmlDatabaseMessage(this, msg, doc);
    }


    @Override
    public Message buildNotification(ResponseHeader responseHeader) {

        LogNotification logNotification= new LogNotification();
        logNotification.setRequestUUID(this.getUUID());

        // Needs a non-null code, because a switch on a null enum throws NullPointerException.
        // START with rc 0 gives STARTED, and with any other rc, for example 1, it gives
        // NOT_STARTED.
        switch(this.getCode()) {
            case START: {
                if (responseHeader.getRc() != 0) {
                    logNotification.setCode(LogNotification.LogNotifCode.NOT_STARTED);
                    return logNotification;
                }
                logNotification.setCode(LogNotification.LogNotifCode.STARTED);
                return logNotification;
            }
            // No current code reaches this branch, since START is the only enum value; the branch
            // leads to a null result.
            default:
                break;
        }
        return null;
    }

    public enum LogRequestCode {START}
}
