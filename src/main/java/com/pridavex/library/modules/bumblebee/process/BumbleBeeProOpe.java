/*
 * Abstract base for module operations sent as writes. Each subclass passes its BumbleBeeOperation
 * and a process name, every instance targets "START_PROCESS", and the subclasses here override
 * getParams to encode the operation's bytes.
 */
package com.pridavex.library.modules.bumblebee.process;

import com.pridavex.library.constants.ModuleConstants;
import com.pridavex.library.model.process.BumbleBeeOperation;
import com.pridavex.library.model.process.GenericProcessWrite;
import com.pridavex.library.modules.bumblebee.BumbleBeeModule;

public abstract class BumbleBeeProOpe extends GenericProcessWrite {

	public BumbleBeeProOpe(final BumbleBeeOperation operation, final String processName) {
		super(operation, processName, "START_PROCESS");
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
