/*
 * Read process aimed at "OUTPUT_PAYLOAD", tagged with the module's static id and class id, and
 * built from the process name alone.
 */
package com.pridavex.library.modules.bumblebee.process;

import com.pridavex.library.constants.ModuleConstants;
import com.pridavex.library.model.process.GenericProcessRead;
import com.pridavex.library.modules.bumblebee.BumbleBeeModule;

public class BumbleBeeProReadOutput extends GenericProcessRead {

	public BumbleBeeProReadOutput(final String processName) {
		super(processName, "OUTPUT_PAYLOAD");
	}

	@Override
	public String getSourceId() {
		return BumbleBeeModule.getModuleStaticId();
	}

	@Override
	public int getClassId() {
		return ModuleConstants.bumblebee.CLASS_ID;
	}
}
