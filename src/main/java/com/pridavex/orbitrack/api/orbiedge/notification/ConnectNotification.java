/*
 * Reports the outcome of a connection request as a Message carrying a request UUID, a
 * ConnectNotifCode and an ssid, each set through setters. log() prefixes toString() with the
 * sender and recipient held by Message. processMe passes this notification and the observing
 * Manager to ConnectionManager.process and returns its result. No constructor is declared, so
 * every field starts at its Java default.
 */
package com.pridavex.orbitrack.api.orbiedge.notification;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.manager.ConnectionManager;
import com.pridavex.orbitrack.api.thread.Message;

import java.util.UUID;

/**
 * This message is send as notification for connection request
 */
public class ConnectNotification extends Message {


	/** request UUID */
	private UUID _requestUUID;

	/** notif status code*/
	private ConnectNotifCode _code;

	/** ssid */
	private int ssid;

	/*************************************************************************/
	public UUID getRequestUUID() {
		return _requestUUID;
	}

	/*************************************************************************/
	public void setRequestUUID(UUID requestUUID) {
		_requestUUID = requestUUID;
	}

	/*************************************************************************/
	public ConnectNotifCode getCode() {
		return _code;
	}

	/*************************************************************************/
	public void setCode(ConnectNotifCode code) {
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

		strBuild.append("CONNECT_NOTIF");
		strBuild.append(", Parameters: ");
		strBuild.append("[");
		strBuild.append("code: ");
		// A null code is written as "null" by StringBuilder.
		strBuild.append(_code);
		strBuild.append("; Request UUID: ");
		if (_requestUUID != null) {
			strBuild.append(_requestUUID);
		} else {
			strBuild.append("<empty>");
		}


		// Unlike the UUID, the ssid has no empty marker: an unset ssid is the int default 0 and
		// prints as "ssid: 0".
		strBuild.append("; ssid: ").append(ssid);

		strBuild.append("]");

		return strBuild.toString();

	}

	public int getSsid() {
		return ssid;
	}

	public void setSsid( int ssid ) {
		this.ssid = ssid;
	}

	/*************************************************************************/
	public enum ConnectNotifCode {
		/**
		 * Connection states and failures this notification can report, including timeout and a
		 * failed open.
		 */
		CONNECTED,
		DISCONNECTED,
		IN_PROGRESS,
		MISSING_CODE,
		TIMEOUT,
		OPEN_FAILED
	}

	/*************************************************************************/
	@Override
	public Message processMe(Manager observer) {
		// Hands the observer and this notification to ConnectionManager.process; its return value
		// is the reply.
		return ConnectionManager.process(observer, this);
	}
}
