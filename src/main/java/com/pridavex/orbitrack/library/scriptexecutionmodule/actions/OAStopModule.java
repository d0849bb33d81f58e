package com.pridavex.orbitrack.library.scriptexecutionmodule.actions;

import com.pridavex.orbitrack.library.managementmodule.ActionEnCours;
import com.pridavex.orbitrack.library.managementmodule.AddManagementActionMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;
import com.pridavex.orbitrack.library.scriptexecutionmodule.ScriptExecution;

/**
 * This action halts a module
 *
 */
public class OAStopModule extends BasicAction {

    private String moduleId;

    public OAStopModule(String moduleId) {
        this.moduleId = moduleId;

    }

    /**
     * Execute this action.
     *
     * @return / module halt has been called ?
     */
    @Override
    public Integer execute() {
        //this action sends an order of "halt" to the management module.
        //generate action
        ActionEnCours action = new ActionEnCours(moduleId, "halt");
        //message is sent on the message queue so the good module reads it and acts upon it.
        AddManagementActionMessage message = new AddManagementActionMessage(ScriptExecution.getModuleStaticId(), action);
        // The bus result of the "halt" order is returned as the order code.
        return MessageBus.sendMessage(message);
    }

    @Override
    public String waitedResponse() {
        // Includes the module id so each halt waits for its own module. For example, "gps" gives
        // "module_halt_gps", and a null id gives "module_halt_null".
        return "module_halt_" + moduleId;
    }
}
