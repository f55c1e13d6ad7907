/*
 * Stand-in for the UPnP library's Android service interface (the library is served by no registry
 * here). Written from this project's calls: the binder of AndroidUpnpServiceImpl.
 */
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
