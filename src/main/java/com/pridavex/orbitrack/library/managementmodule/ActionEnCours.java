/*
 * Carries the id of the target module and the requested objective, which ManagementModule acts on
 * when it is "run", "halt" or "reboot".
 */
package com.pridavex.orbitrack.library.managementmodule;

public class ActionEnCours {
	
	private String module;
	private String objectif;
	
	public ActionEnCours(String module, String objectif) {
		this.module = module;
		this.objectif = objectif;
	}

	public String getObjectif() {
		return objectif;
	}

	public void setObjectif(String objectif) {
		this.objectif = objectif;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

}
