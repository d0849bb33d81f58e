/*
 * Reports the state of the log manager as a Message carrying a request UUID and a LogNotifCode,
 * both set through setters. log() prefixes toString() with sender and recipient from Message.
 * Unlike the other notification types, processMe does not call a manager and returns this same
 * object as the reply.
 */
package com.pridavex.orbitrack.api.orbiedge.notification;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.thread.Message;

import java.util.UUID;

/**
 * This message is send as notification for log manager
 */
public class LogNotification extends Message {

	/** request UUID */
	private UUID _requestUUID;

	/** notif status code */
	private LogNotifCode _code;

	/*************************************************************************/
	public UUID getRequestUUID() {
		return _requestUUID;
	}

	/*************************************************************************/
	public void setRequestUUID(UUID requestUUID) {
		_requestUUID = requestUUID;
	}

	/*************************************************************************/
	public LogNotifCode getCode() {
		return _code;
	}

	/*************************************************************************/
	public void setCode(LogNotifCode code) {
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
		// Output looks like "-NOTIFICATION- A->B type: LOG_NOTIF, Parameters: [code: STARTED;
		// Request UUID: <empty>]".
		strBuild.append(this.toString());

		return strBuild.toString();
	}

	/*************************************************************************/
	public String toString() {

		// StringBuffer is the synchronized form of StringBuilder and produces the same text.
		StringBuffer strBuild = new StringBuffer();
		strBuild.append("LOG_NOTIF");
		strBuild.append(", Parameters: ");
		strBuild.append("[");
		strBuild.append("code: ");
		// A null code is written as "null".
		strBuild.append(_code);
		strBuild.append("; Request UUID: ");
		// Only the UUID gets the "<empty>" marker when null.
		if (_requestUUID != null) {
			strBuild.append(_requestUUID);
		} else {
			strBuild.append("<empty>");
		}


		strBuild.append("]");
		return strBuild.toString();

	}

	/*************************************************************************/
	public enum LogNotifCode {
		/**
		 * States of the log manager: started, starting or not started, plus session and
		 * missing-code cases.
		 */
		STARTED,
		NOT_STARTED,
		STARTING,
		SESSION_NOT_STARTED,
		MISSING_CODE
	}

	/*************************************************************************/
	@Override
	public Message processMe(Manager observer) {
		// The engine's answer is handed on to the user thread as it is.
		return this;
	}
}
