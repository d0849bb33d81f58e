/*
 * Disconnect process for this module: it passes only the process name to GenericProcessDisconnect
 * and reports the module's static id as its source and the module's class id.
 */
package com.pridavex.library.modules.bumblebee.process;

import com.pridavex.library.constants.ModuleConstants;
import com.pridavex.library.model.process.GenericProcessDisconnect;
import com.pridavex.library.modules.bumblebee.BumbleBeeModule;

public class BumbleBeeProDisconnect extends GenericProcessDisconnect {

	public BumbleBeeProDisconnect(final String processName) {
		super(processName);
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
