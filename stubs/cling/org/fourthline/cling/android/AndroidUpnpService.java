// Stands in for Cling's AndroidUpnpService: what the binder of AndroidUpnpServiceImpl offers.
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * Lacks Cling's get() and getConfiguration().
 */
public interface AndroidUpnpService {

	Registry getRegistry();

	ControlPoint getControlPoint();
}
