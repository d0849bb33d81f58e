/*
 * Base class for the start, stop and reboot actions, each of which runs on its own thread. The
 * constructor starts that thread at once. run holds the target module's action lock, so actions on
 * the same module run one after another. run calls the subclass's doAction, then answers the
 * requester on the topic from getObjectif(), or on that topic plus "_error" if any exception
 * escaped. Both replies carry the target module's id and the id of the original request.
 */
package com.pridavex.orbitrack.library.managementmodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;
import com.pridavex.orbitrack.library.modulecommons.Module;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class ManagementActionTask implements Runnable {

    protected Module targetModule;

    protected String moduleToNotify;

    protected Integer idMessageSource;

    protected int retries = 0;

    public ManagementActionTask(Module targetModule, String requestSource, Integer idMessageSource) {
        this.moduleToNotify = requestSource;
        this.targetModule = targetModule;
        this.idMessageSource = idMessageSource;
        // The thread starts inside this constructor, so run can begin before the subclass
        // constructor returns; the subclasses shown here add no state of their own.
        new Thread(this).start();
    }

    @Override
    public void run() {
        synchronized (this.targetModule.getActionLock()) {
            try {
                doAction();
                onActionDone();
            } catch (Exception e) {
                onActionTimeout(e);
            }
        }
    }


    /**
     * Each attempt starts the thread and waits up to 20 s for it to report started; after a
     * failure it stops the module and tries again. retries is a field, so the count adds up across
     * calls in the same task; attempts 1 to 9 are followed by a stop, and the 10th failure throws.
     * An exception from tryToStopModule ends the loop at once.
     */
    protected void tryToStartModule() throws Exception {

        boolean errorOccured = true;
        while (errorOccured) {
            retries++;
            try {
                targetModule.startThread();
                targetModule.waitModuleIsStarted(20000L);
                errorOccured = false;
            } catch (Exception e) {
                if (retries < 10) {
                    tryToStopModule();
                } else {
                    throw new Exception("Management module has been unable to start module " + targetModule.getModuleId() + " (10 retries)");
                }
            }
        }

    }

    protected void tryToStopModule() throws Exception {
        getLogger().debug("Stopping module {} from manager", targetModule.getModuleId());
        targetModule.stopThread(true);
        targetModule.waitModuleIsStopped(20000L);
    }

    public abstract void doAction() throws Exception;

    /**
     * Called for any exception from doAction, not only timeouts.
     */
    private void onActionTimeout(Exception e) {
        getLogger().error("", e);
        GenericMessage m = new GenericMessage(getObjectif()+"_error", ManagementModule.getModuleStaticId(), moduleToNotify, targetModule.getModuleId());
        m.setAnswerToMessageWithId(this.idMessageSource);
        MessageBus.sendMessage(m);
    }

    private void onActionDone() {
        GenericMessage m = new GenericMessage(getObjectif(), ManagementModule.getModuleStaticId(), moduleToNotify, targetModule.getModuleId());
        m.setAnswerToMessageWithId(this.idMessageSource);
        MessageBus.sendMessage(m);
    }

    public abstract String getObjectif();

    protected Logger getLogger() {
        return LoggerFactory.getLogger(ManagementModule.getModuleStaticId());
    }

}
