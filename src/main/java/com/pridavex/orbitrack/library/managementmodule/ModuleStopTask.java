/*
 * Stops the module unless isThreadIsStopped() says it already stopped, in which case it only logs;
 * the result is answered with module_halt, or module_halt_error on failure.
 */
package com.pridavex.orbitrack.library.managementmodule;

import com.pridavex.orbitrack.library.modulecommons.Module;

class ModuleStopTask extends ManagementActionTask {

    public ModuleStopTask(Module targetModule, String requestSource, Integer idMessageSource) {
        super(targetModule, requestSource, idMessageSource);
    }

    @Override
    public void doAction() throws Exception {
        if (this.targetModule.isThreadIsStopped()) {
            getLogger().debug("Le module {} est déjà arrêté.", targetModule.getModuleId());
        } else {
            tryToStopModule();
        }
    }

    @Override
    public String getObjectif() {
        return "module_halt";
    }

}
