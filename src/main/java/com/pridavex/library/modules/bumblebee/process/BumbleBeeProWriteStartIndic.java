/*
 * Write process aimed at "START_INDIC", built without a BumbleBeeOperation and tagged with the
 * module's static id and class id.
 */
package com.pridavex.library.modules.bumblebee.process;

import com.pridavex.library.constants.ModuleConstants;
import com.pridavex.library.model.process.GenericProcessWrite;
import com.pridavex.library.modules.bumblebee.BumbleBeeModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BumbleBeeProWriteStartIndic extends GenericProcessWrite {
	private final static Logger logger = LoggerFactory.getLogger(BumbleBeeProWriteStartIndic.class);
	
	public BumbleBeeProWriteStartIndic(final String processName) {
		super(processName, "START_INDIC");
	}

	@Override
	public String getSourceId() {
		return BumbleBeeModule.getModuleStaticId();
	}

	@Override
	public int getClassId() {
		return ModuleConstants.bumblebee.CLASS_ID;
	}
	
	/**
	 * Returns the same fixed parameter string on every call; nothing in the instance affects it.
	 */
	@Override
	public String getParams() {
		return "0200";
	}
}
