/*
 * Stand-in for the UPnP library's search target header (the library is served by no registry
 * here): the ST value of an M-SEARCH for one service type.
 */
package org.fourthline.cling.model.message.header;

import org.fourthline.cling.model.types.UDAServiceType;

public class UDAServiceTypeHeader {

    private final UDAServiceType value;

    public UDAServiceTypeHeader(UDAServiceType value) {
        this.value = value;
    }

    public String getString() {
        return value.toString();
    }
}
