/*
 * Stand-in for Cling's AndroidUpnpService (Cling is not served here): what a client gets when
 * it binds AndroidUpnpServiceImpl.
 */
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
