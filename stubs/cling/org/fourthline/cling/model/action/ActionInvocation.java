/*
 * Stand-in for the UPnP library's action invocation (the library is served by no registry here):
 * one action of a service with its input arguments, in the order they are sent.
 */
package org.fourthline.cling.model.action;

import java.util.LinkedHashMap;
import java.util.Map;

import org.fourthline.cling.model.meta.RemoteService;

public class ActionInvocation {

    private final RemoteService service;
    private final String actionName;
    private final Map<String, String> input = new LinkedHashMap<String, String>();

    public ActionInvocation(RemoteService service, String actionName) {
        this.service = service;
        this.actionName = actionName;
    }

    public RemoteService getService() {
        return service;
    }

    public String getActionName() {
        return actionName;
    }

    public void setInput(String argumentName, String value) {
        input.put(argumentName, value);
    }

    public Map<String, String> getInput() {
        return input;
    }
}
