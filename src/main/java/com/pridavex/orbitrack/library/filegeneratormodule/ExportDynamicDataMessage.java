/*
 * Carries an export request to the file generator module as an "export_dynamic_data" message,
 * keeps the payload's EPC from construction, and holds a cancel flag that callers can set and
 * poll.
 */
package com.pridavex.orbitrack.library.filegeneratormodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

public class ExportDynamicDataMessage extends GenericMessage {
	private boolean cancelled;
	private final String epc;

	public ExportDynamicDataMessage(String id, ExportDynamicDataPayload payload) {
		super("export_dynamic_data", id, FileGeneratorModule.getInstance().getModuleId(), payload);
		this.epc = payload.getEpc();
	}

	public void cancel() {
		this.cancelled = true;
	}

	public boolean isCancelled() {
		return this.cancelled;
	}
	
	public String getRequestedEpc() {
		return this.epc;
	}
}
