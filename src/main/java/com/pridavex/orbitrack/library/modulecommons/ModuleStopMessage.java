/*
 * Broadcast with topic MODULE_HALT whose source and String payload are the halted module's id.
 */
package com.pridavex.orbitrack.library.modulecommons;

public class ModuleStopMessage extends GenericMessage {
	public ModuleStopMessage(final String moduleId) {
		super(MessageTopics.MODULE_HALT, moduleId, null, moduleId);
	}

	@Override
	public String getPayload() {
		return (String) super.getPayload();
	}
}
