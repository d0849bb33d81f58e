/*
 * Restarts a module: if its thread is already stopped it is only started, otherwise it is stopped
 * and then started, and the result is reported under module_reboot.
 */
package com.pridavex.orbitrack.library.managementmodule;

import com.pridavex.orbitrack.library.modulecommons.Module;

class ModuleRebootTask extends ManagementActionTask {

    public ModuleRebootTask(Module targetModule, String requestSource, Integer idMessageSource) {
        super(targetModule, requestSource, idMessageSource);
    }

    @Override
    public void doAction() throws Exception {
        if (this.targetModule.isThreadIsStopped()) {
            getLogger().debug("Le module {} est déjà arrêté", targetModule.getModuleId());
            tryToStartModule();
        } else {
            // If stopping throws, starting is never tried and the module_reboot_error reply is
            // sent.
            tryToStopModule();
            tryToStartModule();
        }
    }

    @Override
    public String getObjectif() {
        return "module_reboot";
    }
}
