/*
 * Stand-in for the UPnP library's local device (the library is served by no registry here). This
 * control point hosts no devices of its own, so the registry never reports one.
 */
package org.fourthline.cling.model.meta;

public class LocalDevice {
}
