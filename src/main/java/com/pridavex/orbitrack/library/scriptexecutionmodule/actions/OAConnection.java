/*
 * Holds the settings of one connection step. When executed, it posts its payload as a "connection"
 * message from the script execution module to the HTTP connection module and returns the bus
 * result as the order code. The payload starts empty and changes only through setPayload, so a
 * caller must set it before execute, or an empty body is sent. The script then waits for
 * "connection_over".
 */
package com.pridavex.orbitrack.library.scriptexecutionmodule.actions;

import com.pridavex.orbitrack.library.httpconnectionmodule.HttpConnectionModule;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;
import com.pridavex.orbitrack.library.scriptexecutionmodule.ScriptExecution;
import com.pridavex.orbitrack.library.utils.Constant;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines the connection action
 *
 */
public class OAConnection extends BasicAction {
    private List<BasicAction> actions = new ArrayList<BasicAction>();
    private String name;
    private String event;
    private String payload;
    private boolean withTstp;
    private List<Constant> constants;

    /**
     * The payload is not a constructor argument; it is reset to the empty string here. The given
     * actions list replaces the empty one made when the field is initialised.
     */
    public OAConnection(List<BasicAction> actions, String event, String name, boolean withTstp, List<Constant> constants) {
        this.actions = actions;
        this.payload = "";
        this.name = name;
        this.event = event;
        this.withTstp = withTstp;
        this.constants = constants;
    }

    /**
     * Execute this action.
     */
    @Override
    public Integer execute() {
        //send the payload to the http connection module.
        GenericMessage message = new GenericMessage("connection", ScriptExecution.getModuleStaticId(), HttpConnectionModule.getModuleStaticId(), payload);
        // The bus return value is passed on as this action's order code instead of -1.
        return MessageBus.sendMessage(message);
    }


    /*********************GETTER & SETTERS**********************/
    public String getPayload() {
        return payload;
    }

    public List<BasicAction> getActions() {
        return actions;
    }

    public void setActions(List<BasicAction> actions) {
        this.actions = actions;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public boolean isWithTstp() {
        return withTstp;
    }

    public List<Constant> getConstants() {
        return constants;
    }

    @Override
    public String waitedResponse() {
        // Fixed response name; it does not depend on the name or event fields.
        return "connection_over";
    }
}
