/*
 * Broadcast with topic MODULE_RUN whose source and String payload are the started module's id.
 */
package com.pridavex.orbitrack.library.modulecommons;

public class ModuleRunMessage extends GenericMessage {
	public ModuleRunMessage(final String moduleId) {
		super(MessageTopics.MODULE_RUN, moduleId, null, moduleId);
	}

	@Override
	public String getPayload() {
		return (String) super.getPayload();
	}
}
