/*
 * Starts the module unless isStillRunning() says it already runs, in which case it only logs;
 * either way a module_run reply follows, or module_run_error if starting fails.
 */
package com.pridavex.orbitrack.library.managementmodule;

import com.pridavex.orbitrack.library.modulecommons.Module;

class ModuleStartTask extends ManagementActionTask {

    public ModuleStartTask(Module targetModule, String requestSource, Integer idMessageSource) {
        super(targetModule, requestSource, idMessageSource);
    }

    @Override
    public void doAction() throws Exception {
        if (this.targetModule.isStillRunning()) {
            getLogger().debug("Le module {} est déjà démarré", targetModule.getModuleId());
        } else {
            tryToStartModule();
        }
    }

    @Override
    public String getObjectif() {
        return "module_run";
    }
}
