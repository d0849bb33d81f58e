package com.pridavex.orbitrack.api.orbiedge.notification;

import com.pridavex.orbitrack.api.thread.Message;

public abstract class RadioEqtNotification extends Message {

	/**
	 * Final, so the equipment id cannot change after construction.
	 */
	private final int eqtId;

	protected RadioEqtNotification(int eqtId) {
		this.eqtId = eqtId;
	}

	/**
	 * Radio equipment ID
	 * @return radio equipment ID
	 */
	public int getEqtId() {
		return eqtId;
	}
}
