/*
 * Stand-in for the UPnP library's action callback (the library is served by no registry here).
 * run() posts the action to the service's control URL as a SOAP request and calls success on a
 * 200 answer, failure with the answer's status otherwise, or failure with no response (null) when
 * the device could not be reached or gave no answer.
 */
package org.fourthline.cling.controlpoint;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

public abstract class ActionCallback implements Runnable {

    protected final ActionInvocation actionInvocation;
    protected ControlPoint controlPoint;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public ActionCallback setControlPoint(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
        return this;
    }

    @Override
    public void run() {
        if (controlPoint == null) {
            throw new IllegalStateException("Callback must be executed through ControlPoint");
        }
        String serviceType = actionInvocation.getService().getServiceType().toString();
        String action = actionInvocation.getActionName();
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + serviceType + "\">");
        for (Map.Entry<String, String> arg : actionInvocation.getInput().entrySet()) {
            body.append('<').append(arg.getKey()).append('>')
                    .append(escape(arg.getValue()))
                    .append("</").append(arg.getKey()).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");

        UpnpResponse response;
        String details;
        try {
            HttpURLConnection c = (HttpURLConnection) actionInvocation.getService().getControlURL().openConnection();
            try {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                c.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + action + "\"");
                OutputStream out = c.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                // Only the status code is read. The answer's body is never parsed, so neither
                // output arguments nor SOAP fault details reach the invocation, whereas the
                // library reads both.
                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    success(actionInvocation);
                    return;
                }
                response = new UpnpResponse(c.getResponseCode(), c.getResponseMessage());
                details = response.getResponseDetails();
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            response = null;
            details = String.valueOf(e);
        }
        failure(actionInvocation, response, "Error: " + details);
    }

    public void success(ActionInvocation invocation) {
    }

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
