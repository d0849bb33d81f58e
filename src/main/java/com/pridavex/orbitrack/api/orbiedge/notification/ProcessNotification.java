/*
 * Reports the outcome of a process operation for one equipment. The equipment id is fixed at
 * construction through RadioEqtNotification. The request UUID, ProcessNotifCode, process id,
 * client process id, execution id, ILIS id and class, timestamp and generic flag are all set
 * through setters. toString prints a subset of these with "<empty>" for unset values, log()
 * prefixes it with sender and recipient, and processMe passes this object and the observer to
 * ProcessManager.process, returning its result.
 */
package com.pridavex.orbitrack.api.orbiedge.notification;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.manager.ProcessManager;
import com.pridavex.orbitrack.api.thread.Message;

import java.util.Date;
import java.util.UUID;

/**
 * This message is send as notification for process
 */
public class ProcessNotification extends RadioEqtNotification {

	/** request UUID */
	private UUID _requestUUID;

	/** notif status code*/
	private ProcessNotifCode _code;

	/** process id */
	private int _processId;

	/** process arguments Id (= ilis Id) */
	private String _ilisId;

	/** process arguments Class (= ilis Class) */
	private Integer _ilisClass;

	/** process execution id */
	private int _processExecutionId;

	/** timestamp */
	private Date _timestamp;

	/**
	 * The client process id and generic flag are carried for readers of the message but are not
	 * printed by toString; the ILIS class is not printed either.
	 */
	private int clientProcessId;
	private boolean isGeneric;


	/**
	 * The equipment id is stored final in RadioEqtNotification.
	 */
	public ProcessNotification(int equipmentId) {
		super(equipmentId);
	}

	/**
	 * False until setGeneric is called, since boolean fields default to false.
	 */
	public boolean isGeneric() {
		return isGeneric;
	}

	public void setGeneric(boolean generic) {
		isGeneric = generic;
	}

	/*************************************************************************/
	public UUID getRequestUUID() {
		return _requestUUID;
	}

	/*************************************************************************/
	public void setRequestUUID(UUID requestUUID) {
		_requestUUID = requestUUID;
	}

	/*************************************************************************/
	public int getProcessId() {
		return _processId;
	}

	/*************************************************************************/
	public void setProcessId(int processId) {
		_processId = processId;
	}

	/*************************************************************************/
	public int getClientProcessId() {
		return clientProcessId;
	}

	public void setClientProcessId( int clientProcessId ) {
		this.clientProcessId = clientProcessId;
	}

	/*************************************************************************/
	public int getProcessExecutionId() {
		return _processExecutionId;
	}

	/*************************************************************************/
	public void setProcessExecutionId(int processExecutionId) {
		_processExecutionId = processExecutionId;
	}

	/*************************************************************************/
	public String getIlisId() {
		return _ilisId;
	}

	/*************************************************************************/
	public void setIlisId(String ilisId) {
		_ilisId = ilisId;
	}

	/*************************************************************************/
	public Integer getIlisClass() {
		// Integer rather than int, so null can mean "no class given", while the int ids fall back
		// to 0.
		return _ilisClass;
	}

	/*************************************************************************/
	public void setIlisClass(Integer ilisClass) {
		_ilisClass = ilisClass;
	}

	/*************************************************************************/
	public Date getTimestamp() {
		return _timestamp;
	}

	/*************************************************************************/
	public void setTimestamp(Date timestamp) {
		_timestamp = timestamp;
	}

	/*************************************************************************/
	public ProcessNotifCode getCode() {
		return _code;
	}

	/*************************************************************************/
	public void setCode(ProcessNotifCode code) {
		_code = code;
	}

	/*************************************************************************/
	public String log() {

		StringBuilder strBuild = new StringBuilder();
		strBuild.append("-NOTIFICATION- ");
		strBuild.append(super.getSender());
		strBuild.append("->");
		strBuild.append(super.getRecipient());
		strBuild.append(" type: ");
		strBuild.append(this.toString());

		return strBuild.toString();
	}

	/*************************************************************************/
	public String toString() {

		StringBuilder strBuild = new StringBuilder();

		strBuild.append("PROCESS_NOTIF");
		strBuild.append(", Parameters: ");
		strBuild.append("[");
		strBuild.append("code: ");
		// A null code is written as "null".
		strBuild.append(_code);
		strBuild.append("; Request UUID: ");
		if (_requestUUID != null) {
			strBuild.append(_requestUUID);
		} else {
			strBuild.append("<empty>");
		}
		strBuild.append(", Process id: ");
		// 0 is treated as unset for the process, execution and equipment ids: process id 5 with
		// execution id 0 prints "Process id: 5; Process Execution id: <empty>".
		if (_processId != 0) {
			strBuild.append(_processId);
		} else {
			strBuild.append("<empty>");
		}
		strBuild.append("; Process Execution id: ");
		if (_processExecutionId != 0) {
			strBuild.append(_processExecutionId);
		} else {
			strBuild.append("<empty>");
		}
		strBuild.append("; Equipment id: ");
		if (getEqtId() != 0) {
			strBuild.append(getEqtId());
		} else {
			strBuild.append("<empty>");
		}

		strBuild.append("; Ilis id: ");
		if (_ilisId != null) {
			strBuild.append(_ilisId);
		} else {
			strBuild.append("<empty>");
		}
		strBuild.append("; Timestamp: ");
		if (_timestamp != null) {
			// The Date is written through Date.toString, which formats it in the JVM default time
			// zone.
			strBuild.append(_timestamp);
		} else {
			strBuild.append("<empty>");
		}


		strBuild.append("]");
		return strBuild.toString();

	}

	/*************************************************************************/
	public enum ProcessNotifCode {
		/**
		 * Outcomes for creating, starting, stopping and deleting processes, including completion
		 * of one process or of all of them.
		 */
		CREATED,
		ALREADY_CREATED,
		NOT_CREATED,
		STARTED,
		NOT_STARTED,
		STOPPED,
		PROCESS_DONE,
		ALL_PROCESS_DONE,
		DELETED,
		SESSION_NOT_STARTED,
		MISSING_CODE
	}

	/*************************************************************************/
	@Override
	public Message processMe(Manager observer) {
		// Process notifications are handled by ProcessManager.process, whose result is returned as
		// the reply.
		return ProcessManager.process(observer, this);
	}
}
