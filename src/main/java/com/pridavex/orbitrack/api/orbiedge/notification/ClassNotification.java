/*
 * Carries the outcome of a class request as a Message holding a request UUID, a class id and a
 * ClassNotifCode status, all filled through setters after construction. log() prefixes the
 * toString() text with the sender and recipient held by Message. processMe hands this object and
 * the observing Manager to ClassManager.process and returns whatever that call returns as the
 * reply. The class id starts at -1, and toString prints that value as "<empty>".
 */
package com.pridavex.orbitrack.api.orbiedge.notification;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.manager.ClassManager;
import com.pridavex.orbitrack.api.thread.Message;

import java.util.UUID;

/**
 * Message send when class notification done
 */
public class ClassNotification extends Message {

	/** request UUID */
	private UUID _requestUUID;

	/** class id */
	private int _classId;

	/** notif status code*/
	private ClassNotifCode _code;

	/*************************************************************************/
	public ClassNotification() {

		// Runs initVariables so an unset class id reads -1 rather than the int default 0; the UUID
		// and code stay null.
		initVariables();
	}

	/*************************************************************************/
	public void initVariables() {

		// -1 is the "no class" marker checked in toString; calling this public method again resets
		// only the class id, not the UUID or code.
		_classId = -1;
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
	public int getClassId() {
		return _classId;
	}

	/*************************************************************************/
	public void setClassId(int classId) {
		_classId = classId;
	}

	/*************************************************************************/
	public ClassNotifCode getCode() {
		return _code;
	}

	/*************************************************************************/
	public void setCode(ClassNotifCode code) {
		_code = code;
	}

	/*************************************************************************/
	public String log() {

		// Produces "-NOTIFICATION- sender->recipient type: " followed by toString(), e.g.
		// "-NOTIFICATION- A->B type: CLASS_NOTIF, Parameters: [...]".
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

		strBuild.append("CLASS_NOTIF");
		strBuild.append(", Parameters: ");
		strBuild.append("[");
		strBuild.append("code: ");
		// StringBuilder writes a null code as the text "null", not "<empty>".
		strBuild.append(_code);
		strBuild.append("; Request UUID: ");
		if (_requestUUID != null) {
			strBuild.append(_requestUUID);
		} else {
			strBuild.append("<empty>");
		}
		strBuild.append(", Class id: ");
		// For example, class id 7 prints "Class id: 7" and -1 prints "Class id: <empty>"; 0 is
		// printed as a real id.
		if (_classId != -1) {
			strBuild.append(_classId);
		} else {
			strBuild.append("<empty>");
		}

		strBuild.append("]");

		return strBuild.toString();

	}

	/*************************************************************************/
	public enum ClassNotifCode {
		/**
		 * Status values a class notification can report, covering creation, loading, deletion and
		 * failure cases.
		 */
		CREATED,
		NOT_CREATED,
		NOT_LOADED,
		LOADING,
		LOADED,
		DELETED,
		SESSION_NOT_STARTED,
		MISSING_CODE
	}

	/*************************************************************************/
	@Override
	public Message processMe(Manager observer) {
		// Dispatches by message type: the manager-side handling of class notifications lives in
		// ClassManager.process, and its result becomes the reply message.
		return ClassManager.process(observer, this);
	}

}
