// Stands in for Cling's UpnpResponse: wraps the jUPnP response of a failed action; prints as "CODE MESSAGE",
// e.g. "500 Internal Server Error".
package org.fourthline.cling.model.message;

/**
 * This offers only toString, while Cling's UpnpResponse also gives the status code and message.
 */
public class UpnpResponse {
	private final org.jupnp.model.message.UpnpResponse response;

	public UpnpResponse(org.jupnp.model.message.UpnpResponse response) {
		this.response = response;
	}

	@Override
	public String toString() {
		return response.toString();
	}
}
