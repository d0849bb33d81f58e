/*
 * Carries a process operation (create, start, stop, delete) for a piece of equipment, with
 * process, execution and client ids, a type, a template definition and an optional list of ids to
 * process. ProcessManager handles it and XmlProcessMessage encodes it. For start and stop,
 * buildNotification turns the code and response return code into a ProcessNotification. The
 * isGeneric flag is fixed at construction, while the other fields stay mutable through setters and
 * are set to sentinels by initVariables.
 */
package com.pridavex.orbitrack.api.orbiedge.request;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.event.model.ResponseHeader;
import com.pridavex.orbitrack.api.orbiedge.event.msg.XmlMessage;
import com.pridavex.orbitrack.api.orbiedge.event.msg.XmlProcessMessage;
import com.pridavex.orbitrack.api.orbiedge.manager.ProcessManager;
import com.pridavex.orbitrack.api.orbiedge.notification.ProcessNotification;
import com.pridavex.orbitrack.api.thread.Message;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProcessRequest extends MessageRequest {

    private int _processId;

    private int _processExecutionId;

    private int _equipmentId;

    private String _ilisId;

    private int _type;

    private String _templateDefinition;

    private List <Long> _ilisToProcess;

    private int clientProcessId;

    /**
     * Final, so only a constructor sets it; the no-argument constructor makes it false.
     */
    private final boolean isGeneric;

    private ProcessRequestCode _code;

    public ProcessRequest() {
        super();
        initVariables();
        isGeneric = false;
    }
    /**
     * initVariables does not touch the flag, so assigning it after initVariables has no effect on
     * the reset values.
     */
    public ProcessRequest(boolean isGeneric) {
        super();
        initVariables();
        this.isGeneric = isGeneric;
    }

    /**
     * Sets the process, client and equipment ids to 0, the type to -1, and the strings and list to
     * null; toString treats these values as unset. The execution id is not assigned here and keeps
     * Java's 0 default on a new instance.
     */
    public void initVariables() {
        this._processId = 0;
        this.clientProcessId = 0;
        this._equipmentId = 0;
        this._type = -1;
        this._templateDefinition = null;
        this._ilisId = null;
        this._ilisToProcess = null;
    }

    public int getProcessId() { return _processId; }
    public void setProcessId(int processId) { this._processId = processId; }
    public int getClientProcessId() { return clientProcessId; }
    public void setClientProcessId(int clientProcessId) { this.clientProcessId = clientProcessId; }
    public int getProcessExecutionId() { return _processExecutionId; }
    public void setProcessExecutionId(int processExecutionId) { this._processExecutionId = processExecutionId; }
    public int getEquipmentId() { return _equipmentId; }
    public void setEquipmentId(int equipementId) { this._equipmentId = equipementId; }
    public String getIlisId() { return _ilisId; }
    public void setIlisId(String _ilisId) { this._ilisId = _ilisId; }
    public int getType() { return _type; }
    public void setType(int _type) { this._type = _type; }
    public String getTemplateDefinition() { return _templateDefinition; }
    public void setTemplateDefinition(String _definition) { this._templateDefinition = _definition; }
    public List<Long> getIlisToProcess() { return _ilisToProcess; }
    /**
     * The reference passed in is stored as is and may be null, which is also the value
     * initVariables sets.
     */
    public void setIlisToProcess(List<Long> _ilisToProcess) { this._ilisToProcess = _ilisToProcess; }
    public ProcessRequestCode getCode() {  return _code; }
    public void setCode(ProcessRequestCode _code){ this._code = _code;}
    public boolean isGeneric() { return isGeneric; }

    @Override
    public String log() {
        return "-REQUEST- " + super.getSender() + "->" + super.getRecipient() + " type: " + this.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PROCESS_REQUEST");
        sb.append(", Request: ");
        if (_code!= null)
            sb.append(_code);
        else
            sb.append("<empty>");
        sb.append(", requestId: ");
        sb.append(this.getUUID().toString());
        sb.append("\n\t\t Parameters: [");
        sb.append("Process id: ");
        // 0 marks unset for the three ids and -1 marks unset for the type. So type 0 prints as 0,
        // while type -1 prints as <empty>.
        if(_processId!= 0)
            sb.append(_processId);
        else
            sb.append("<empty>");
        sb.append("; Process Execution id: ");
        if(_processExecutionId!= 0)
            sb.append(_processExecutionId);
        else
            sb.append("<empty>");
        sb.append("; Equipment id: ");
        if(_equipmentId!= 0)
            sb.append(_equipmentId);
        else
            sb.append("<empty>");
        sb.append("; Type: ");
        if(_type!= -1)
            sb.append(_type);
        else
            sb.append("<empty>");
        sb.append("; Template definition: ");
        if(_templateDefinition!= null)
            sb.append(_templateDefinition);
        else
            sb.append("<empty>");
        // The id list, the client process id and the generic flag are not included in the log
        // text.
        sb.append("; Ilis id: ");
        if(_ilisId!= null)
            sb.append(_ilisId);
        else
            sb.append("<empty>");

        sb.append("]");

        return sb.toString();
    }

    @Override
    public Message processMe(Manager manager) {
        return ProcessManager.process(manager, this);
    }

    @Override
    public XmlMessage createXmlMessage(Document doc, Element msg) {
        return new XmlProcessMessage(this,msg, doc);
    }


    @Override
    public String getRequestDescription()
    {
        // The template definition serves as the request description exposed by MessageRequest.
        return this.getTemplateDefinition();
    }

    @Override
    public Message buildNotification(ResponseHeader responseHeader)
    {
        // The notification is built from the equipment id and carries this request's UUID.
        ProcessNotification processNotification= new ProcessNotification(this.getEquipmentId());
        processNotification.setProcessExecutionId(this.getProcessId());
        processNotification.setRequestUUID(this.getUUID());

        // Requires a non-null code, since a switch on a null enum throws NullPointerException.
        // START_PROC with rc 0 gives STARTED and with any other rc, for example -1, gives
        // NOT_STARTED; STOP_PROC gives STOPPED whatever the rc.
        switch(this.getCode()) {
            case START_PROC: {
                if (responseHeader.getRc() != 0) {
                    processNotification.setCode(ProcessNotification.ProcessNotifCode.NOT_STARTED);
                    return processNotification;
                }
                processNotification.setCode(ProcessNotification.ProcessNotifCode.STARTED);
                return processNotification;
            } case STOP_PROC:
                processNotification.setCode(ProcessNotification.ProcessNotifCode.STOPPED);
                return processNotification;
            // CREATE_PROC and DELETE_PROC produce no notification, so the method returns null.
            case CREATE_PROC:
            case DELETE_PROC:
            default:
                break;
        }
        return null;
    }

    public enum ProcessRequestCode { CREATE_PROC, START_PROC, STOP_PROC, DELETE_PROC }
}
