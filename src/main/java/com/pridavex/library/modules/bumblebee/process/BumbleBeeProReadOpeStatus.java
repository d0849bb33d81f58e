/*
 * Read process aimed at "OP_STATUS", tagged with the module's static id and class id. It takes
 * nothing beyond the process name.
 */
package com.pridavex.library.modules.bumblebee.process;

import com.pridavex.library.constants.ModuleConstants;
import com.pridavex.library.model.process.GenericProcessRead;
import com.pridavex.library.modules.bumblebee.BumbleBeeModule;

public class BumbleBeeProReadOpeStatus extends GenericProcessRead {

	public BumbleBeeProReadOpeStatus(final String processName) {
		super(processName, "OP_STATUS");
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
