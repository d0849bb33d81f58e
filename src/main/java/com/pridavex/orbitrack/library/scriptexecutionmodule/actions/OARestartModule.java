package com.pridavex.orbitrack.library.scriptexecutionmodule.actions;

import com.pridavex.orbitrack.library.managementmodule.ActionEnCours;
import com.pridavex.orbitrack.library.managementmodule.AddManagementActionMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;
import com.pridavex.orbitrack.library.scriptexecutionmodule.ScriptExecution;

/**
 * This action restarts a module
 *
 */
public class OARestartModule extends BasicAction {

    private String moduleId;

    public OARestartModule(String moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * Execute this action.
     *
     * @return / module reboot has been called ?
     */
    @Override
    public Integer execute() {
        //generate action
        ActionEnCours action = new ActionEnCours(moduleId, "reboot");
        //message is sent on the message queue so the good module reads it and acts upon it.
        AddManagementActionMessage message = new AddManagementActionMessage(ScriptExecution.getModuleStaticId(), action);
        // The management module is asked to reboot the module, and the bus result is returned as
        // the order code.
        return MessageBus.sendMessage(message);
    }

    @Override
    public String waitedResponse() {
        // Includes the module id, so each restart waits for its own module. For example, "gps"
        // gives "module_reboot_gps", and a null id gives "module_reboot_null".
        return "module_reboot_" + moduleId;
    }
}
