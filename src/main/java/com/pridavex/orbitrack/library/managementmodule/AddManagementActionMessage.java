package com.pridavex.orbitrack.library.managementmodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

/**
 * Message asking the management module to perform an action on a module
 */
public class AddManagementActionMessage extends GenericMessage{
	
	
	public AddManagementActionMessage(String messageSource, ActionEnCours action) {
		super("add_action", messageSource, ManagementModule.getModuleStaticId(), action);
	}

	@Override
	public ActionEnCours getPayload() {
		return (ActionEnCours) super.getPayload();
	}
	
	@Override
	public String payloadToString() {
		return getPayload().getObjectif()+" "+getPayload().getModule();
	}


}
