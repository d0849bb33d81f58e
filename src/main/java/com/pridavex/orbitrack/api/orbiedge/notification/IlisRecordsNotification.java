/*
 * Carries a batch of IlisRecord objects for one ILIS id, class and equipment. The list is created
 * empty in the constructor, grows through addRecord in call order and is exposed by getRecords.
 * toString summarises the batch by its size and the index of its first and last records, not their
 * contents. log() prefixes that summary with sender and recipient, and processMe returns null.
 */
package com.pridavex.orbitrack.api.orbiedge.notification;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.business.ilis.IlisRecord;
import com.pridavex.orbitrack.api.thread.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * This message is send as notification for ILIS related action
 */
public class IlisRecordsNotification extends IlisAbstractNotification {

	/** ilis records	*/
    List<IlisRecord> _records;

	public IlisRecordsNotification(String id, int classID, String nickname, int eqtId) {
		super(id, classID, nickname, eqtId);
		// Creating the list here lets toString call size() without a null check.
		_records = new ArrayList<>();
	}

	/*************************************************************************/
	/*************************************************************************/
	public void addRecord(IlisRecord ilisRecord) {
		// Records are kept in call order; toString reports the first and last in that order as the
		// batch bounds.
		if (_records != null) _records.add(ilisRecord);
	}

	/*************************************************************************/
	public List<IlisRecord> getRecords() {
		return _records;
	}

	/*************************************************************************/
	public String log() {

		String log = "-NOTIFICATION- ";
		// No separator is added before toString because its text already begins with ", id: ".
		log += super.getSender() + "->" + super.getRecipient() + " type: " + "ILIS_RECORDS_NOTIF, code: <empty>" + this.toString();
		return log;
	}

	/*************************************************************************/
	public String toString() {

		StringBuilder sB = new StringBuilder();

		sB.append(", id: ");
		// The id is upper-cased for display only; the stored id is unchanged.
		sB.append(super.getId().toUpperCase());
		sB.append(", Class ID: ");
		sB.append(super.getClassID());
		sB.append(", records: " + _records.size());
		// Three records with indexes 4, 5 and 9 give "records: 3, index of first record: 4, index
		// of last record: 9"; an empty list gives only "records: 0".
		if (_records.size() > 0) {
			sB.append(", index of first record: " + _records.get(0).getIndex());
			sB.append(", index of last record: " + _records.get(_records.size() - 1).getIndex());
		}


		return sB.toString();

	}

	/*************************************************************************/
	/*************************************************************************/
	@Override
	public Message processMe(Manager observer) {
		// No manager handles this notification here; null is returned as the reply.
		return null;
	}
}
