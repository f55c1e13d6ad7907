/*
 * Stand-in for the UPnP library's response status (the library is served by no registry here).
 * A renderer that could not be reached, or gave no answer, gives no response at all (null).
 */
package org.fourthline.cling.model.message;

public class UpnpResponse {

    private final int statusCode;
    private final String statusMessage;

    public UpnpResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public String getResponseDetails() {
        return "(HTTP response was: " + statusCode + " " + statusMessage + ")";
    }
}
