/*
 * Stand-in for the UPnP library's AVTransport Play action (the library is served by no registry
 * here).
 */
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.RemoteService;

public abstract class Play extends ActionCallback {

    public Play(RemoteService service) {
        super(new ActionInvocation(service, "Play"));
        actionInvocation.setInput("InstanceID", "0");
        actionInvocation.setInput("Speed", "1");
    }
}
