package com.pridavex.orbitrack.library.scriptexecutionmodule.actions;

import com.pridavex.orbitrack.library.managementmodule.ActionEnCours;
import com.pridavex.orbitrack.library.managementmodule.AddManagementActionMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;
import com.pridavex.orbitrack.library.scriptexecutionmodule.ScriptExecution;

/**
 * This action starts a module
 *
 */
public class OAStartModule extends BasicAction {

    private String moduleId;

    public OAStartModule(String moduleId) {
        this.moduleId = moduleId;
    }


    /**
     * Execute this action.
     *
     * @return / module run has been called ?
     */
    @Override
    public Integer execute() {
        //this action sends an order of "run" to the management module.
        ActionEnCours action = new ActionEnCours(moduleId, "run");
        AddManagementActionMessage message = new AddManagementActionMessage(ScriptExecution.getModuleStaticId(), action);
        // The bus result of the "run" order is returned as the order code.
        return MessageBus.sendMessage(message);
    }

    @Override
    public String waitedResponse() {
        // Includes the module id so each start waits for its own module. For example, "gps" gives
        // "module_run_gps", and a null id gives "module_run_null".
        return "module_run_" + moduleId;
    }
}
