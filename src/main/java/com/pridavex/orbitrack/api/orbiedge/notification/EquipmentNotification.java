/*
 * Reports an equipment operation result as a RadioEqtNotification, so the equipment id is fixed at
 * construction and read back through getEqtId. The request UUID and EquipmentNotifCode are set
 * afterwards through setters. log() prefixes toString() with sender and recipient from Message,
 * and processMe passes this object and the observing Manager to EquipmentManager.process,
 * returning its result.
 */
package com.pridavex.orbitrack.api.orbiedge.notification;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.manager.EquipmentManager;
import com.pridavex.orbitrack.api.thread.Message;

import java.util.UUID;

/**
 * This message is send as notification for equipment
 */
public class EquipmentNotification extends RadioEqtNotification {

	/** request UUID */
	private UUID _requestUUID;

	/** notif status code*/
	private EquipmentNotifCode _code;

	public EquipmentNotification(int equipmentId) {
		// The equipment id is stored final in RadioEqtNotification and cannot be changed later.
		super(equipmentId);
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
	public EquipmentNotifCode getCode() {
		return _code;
	}

	/*************************************************************************/
	public void setCode(EquipmentNotifCode code) {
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

		strBuild.append("EQUIPMENT_NOTIF");
		strBuild.append(", Parameters: [");
		strBuild.append("Code: ");
		// A null code is written as "null" rather than "<empty>".
		strBuild.append(_code);
		strBuild.append("; Request UUID: ");
		if (_requestUUID != null) {
			strBuild.append(_requestUUID);
		} else {
			strBuild.append("<empty>");
		}
		strBuild.append("; Equipment Id: ");

		// 0 is the "no equipment" marker here, unlike the -1 used for class ids: id 12 prints
		// "Equipment Id: 12", id 0 prints "Equipment Id: <empty>".
		if (getEqtId() !=0) {
			strBuild.append(getEqtId());
		} else {
			strBuild.append("<empty>");
		}

		strBuild.append("]");

		return strBuild.toString();

	}

	/*************************************************************************/
	public enum EquipmentNotifCode {
		/**
		 * Outcomes for creating, starting, stopping and deleting equipment, plus COM port and
		 * radio timeout errors.
		 */
		CREATED,
		ALREADY_CREATED,
		NOT_CREATED,
		STARTED,
		ALREADY_STARTED,
		NOT_STARTED,
		STARTED_REQUESTED,
		STOPPED,
		STOPPED_REQUESTED,
		ERROR_COM_PORT,
		ERROR_RADIO_TIMEOUT,
		DELETED,
		SESSION_NOT_STARTED,
		MISSING_CODE
	}

	/*************************************************************************/
	@Override
	public Message processMe(Manager observer) {
		// Equipment notifications are handled by EquipmentManager.process, whose result is
		// returned as the reply.
		return EquipmentManager.process(observer, this);
	}
}
