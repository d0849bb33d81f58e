/*
 * Singleton that keeps the registry of modules by id and carries out run/halt/reboot requests on
 * them. Public request methods check that the id is registered, then post an
 * AddManagementActionMessage addressed to this module. When that message arrives,
 * onMessageReceived looks the module up again and creates the matching task, whose thread does the
 * work and replies to the original requester. A timer pings every running module every five
 * minutes, and pong replies are stored as static data.
 */
package com.pridavex.orbitrack.library.managementmodule;

import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;
import com.pridavex.orbitrack.library.modulecommons.Module;
import com.pridavex.orbitrack.library.modulecommons.PingMessage;
import com.pridavex.orbitrack.library.modulecommons.PongMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.LoggerFactory;

public class ManagementModule extends Module {

    private static final String MANAGEMENT_MODULE = "management_module";
    /**
     * Stays null if the constructor threw; the static initializer only logs the error.
     */
    private static ManagementModule _instance;

    /**
     * Keyed by getModuleId(); registering a second module with the same id replaces the first.
     */
    private Map<String, Module> components = new HashMap<>();


    static {
        try {
            _instance = new ManagementModule();
        } catch (Exception e) {
            LoggerFactory.getLogger(MANAGEMENT_MODULE).error("Unable to create management module singleton", e);
        }
    }

    private ManagementModule() throws Exception {
        getLogger().debug("MANAGER EST BIEN LANCE");

        // Timer(String) runs on a non-daemon thread, so the ping schedule keeps running until the
        // timer is cancelled or the JVM exits.
        Timer pingMessageTimer = new Timer("pingManager");
        pingMessageTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getLogger().debug("Envoi des messages PING");
                sendPingMessages();
            }
        }, 300000L, 300000L);
        startThread();
    }


    public static ManagementModule getInstance() {
        return _instance;
    }

    /**
     * The pong timestamp is stored in the "pong_messages" component under the replying module's
     * id.
     */
    private void getPongMessage(PongMessage m) {
        getLogger().debug("PONG MESSAGE FROM {}", m.getMessageSource());
        try {
            StaticDataModule.insertSingleInStaticDataDB("pong_messages", m.getMessageSource(), m.getMessageTimestamp());
        } catch (Exception e) {
            getLogger().error("", e);
        }
    }

    @Override
    public void onMessageReceived(GenericMessage message) {
        // Message types other than these two are ignored.
        if (message instanceof AddManagementActionMessage) {
            onAddManagementActionMessageReceived((AddManagementActionMessage) message);
        } else if (message instanceof PongMessage) {
            getPongMessage((PongMessage) message);
        }
    }

    /**
     * Unknown objectives are dropped without any reply. An unregistered module id sends
     * "add_action_error", with the module id as payload, back to the requester. Creating a task
     * starts its thread, so this returns without waiting for the action.
     */
    private void onAddManagementActionMessageReceived(AddManagementActionMessage message) {
        ActionEnCours ac = message.getPayload();
        try {
            getLogger().debug("ACTION EN COURS : {} {}", ac.getModule(), ac.getObjectif());

            Module module = getModuleFromId(ac.getModule());
            if (module == null) {
                throw new Exception("module " + ac.getModule() + "isn't registered by the management module");
            }

            if (ac.getObjectif().equals("run")) {
                new ModuleStartTask(module, message.getMessageSource(), message.getId());
            } else if (ac.getObjectif().equals("halt")) {
                new ModuleStopTask(module, message.getMessageSource(), message.getId());
            } else if (ac.getObjectif().equals("reboot")) {
                new ModuleRebootTask(module, message.getMessageSource(), message.getId());
            }
        } catch (Exception e) {
            getLogger().error("", e);
            GenericMessage m = new GenericMessage(message.getMessageTopic()+"_error", getModuleStaticId(), message.getMessageSource(), ac.getModule());
            m.setAnswerToMessageWithId(message.getId());
            MessageBus.sendMessage(m);
        }
    }

    /**
     * Only modules whose isStillRunning() is true are pinged.
     */
    private void sendPingMessages() {
        for (Module module : components.values()) {
            if (module.isStillRunning()) {
                PingMessage m = new PingMessage(MANAGEMENT_MODULE, module.getModuleId());
                MessageBus.sendMessage(m);
            }
        }
    }

    public Module getModuleFromId(String moduleId) {
        return components.get(moduleId);
    }

    /**
     * The null check covers a null map passed in through setComponents(Map).
     */
    public void addModule(Module module) {
        if (components == null) {
            components = new HashMap<>();
        }
        components.put(module.getModuleId(), module);
    }

    /**
     * The deprecated overloads give "poubelle" as request source, so task replies are addressed to
     * that id rather than to the real caller.
     */
    @Deprecated
    public void startModules() {
        for (String moduleId : components.keySet()) {
            try {
                this.startModuleWithId(moduleId);
            } catch (Exception e) {
                getLogger().error("", e);
            }
        }
    }

    @Deprecated
    public void stopModules() {
        for (String moduleId : components.keySet()) {
            ActionEnCours ac = new ActionEnCours(moduleId, "halt");
            this.sendMessage(new AddManagementActionMessage("poubelle", ac));
        }
    }

    @Deprecated
    public void startModuleWithId(String moduleId) throws Exception {
        Module module = this.getModuleFromId(moduleId);
        if (module == null) { throw new Exception("Le module demandé n'existe pas"); }

        ActionEnCours ac = new ActionEnCours(moduleId, "run");
        this.sendMessage(new AddManagementActionMessage("poubelle", ac));
    }

    @Deprecated
    public void restartModuleWithId(String moduleId) throws Exception {
        Module module = this.getModuleFromId(moduleId);
        if (module == null) { throw new Exception("Le module demandé n'existe pas"); }

        ActionEnCours ac = new ActionEnCours(moduleId, "reboot");
        this.sendMessage(new AddManagementActionMessage("poubelle", ac));
    }

    @Deprecated
    public void stopModuleWithId(String moduleId) throws Exception {
        Module module = this.getModuleFromId(moduleId);
        if (module == null) { throw new Exception("Le module demandé n'existe pas"); }

        ActionEnCours ac = new ActionEnCours(moduleId, "halt");
        this.sendMessage(new AddManagementActionMessage("poubelle", ac));
    }


    /**
     * Returns the live map, not a copy, so changes made by the caller reach the registry.
     */
    public Map<String, Module> getComponents() {
        return components;
    }

    /**
     * Adds to the current map rather than replacing it; an id already present is overwritten.
     */
    public void setComponents(List<Module> components) {
        if (this.components == null) {
            this.components = new HashMap<>();
        }
        for (Module m : components) {
            this.components.put(m.getModuleId(), m);
        }
    }

    /**
     * Replaces the whole registry with the given map instance.
     */
    public void setComponents(Map<String, Module> components) {
        this.components = components;
    }

    /**
     * A failure for one module is logged and the loop goes on with the rest.
     */
    public void startModules(String messageSource) {
        for (String moduleId : components.keySet()) {
            try {
                this.startModuleWithId(moduleId, messageSource);
            } catch (Exception e) {
                getLogger().error("", e);
            }
        }
    }

    public void stopModules(String messageSource) {
        for (String moduleId : components.keySet()) {
            ActionEnCours ac = new ActionEnCours(moduleId, "halt");
            this.sendMessage(new AddManagementActionMessage(messageSource, ac));
        }
    }

    /**
     * Checks the id only to fail fast; the check is repeated when the queued message is handled.
     */
    public void startModuleWithId(String moduleId, String messageSource) throws Exception {
        Module module = this.getModuleFromId(moduleId);
        if (module == null) { throw new Exception("Le module demandé n'existe pas"); }

        ActionEnCours ac = new ActionEnCours(moduleId, "run");
        this.sendMessage(new AddManagementActionMessage(messageSource, ac));
    }

    public void restartModuleWithId(String moduleId, String messageSource) throws Exception {
        Module module = this.getModuleFromId(moduleId);
        if (module == null) { throw new Exception("Le module demandé n'existe pas"); }

        ActionEnCours ac = new ActionEnCours(moduleId, "reboot");
        this.sendMessage(new AddManagementActionMessage(messageSource, ac));
    }

    public void stopModuleWithId(String moduleId, String messageSource) throws Exception {
        Module module = this.getModuleFromId(moduleId);
        if (module == null) { throw new Exception("Le module demandé n'existe pas"); }

        ActionEnCours ac = new ActionEnCours(moduleId, "halt");
        this.sendMessage(new AddManagementActionMessage(messageSource, ac));
    }


    /**
     * This module has no configuration rows of its own, and readConfiguration does nothing.
     */
    @Override
    public List<StaticData> getDefaultConfiguration() {
        return null;
    }

    @Override
    public String getModuleId() {
        return getModuleStaticId();
    }


    public static String getModuleStaticId() {
        return MANAGEMENT_MODULE;
    }

    @Override
    public void readConfiguration(List<StaticData> staticDataList) throws Exception {
        return;
    }
}
