// Stands in for the dongle's DLNA MediaRenderer: the MediaRenderer:1 device (random UDN) hosting the fake
// AVTransport and RenderingControl services.
package com.selrinor.tcl.tv1link.host;

import java.util.UUID;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.lastchange.LastChangeDelegator;
import org.jupnp.support.lastchange.LastChangeParser;

public final class FakeRendererDevice {
	public final FakeAVTransportService avTransport = new FakeAVTransportService();
	public final FakeRenderingControl renderingControl = new FakeRenderingControl();
	public final LocalDevice device;

	public FakeRendererDevice(String friendlyName) throws Exception {
		LocalService<FakeAVTransportService> avt = bind(FakeAVTransportService.class, avTransport,
				FakeAVTransportService.parser());
		LocalService<FakeRenderingControl> rc = bind(FakeRenderingControl.class, renderingControl,
				FakeRenderingControl.parser());
		// A random UDN: UDN.uniqueSystemIdentifier throws on Android
		device = new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())), new UDADeviceType("MediaRenderer", 1),
				new DeviceDetails(friendlyName, new ManufacturerDetails("Selrinor"), new ModelDetails("V102")),
				new LocalService[] { avt, rc });
	}

	@SuppressWarnings("unchecked")
	private static <T extends LastChangeDelegator> LocalService<T> bind(Class<T> type, final T impl,
			LastChangeParser parser) {
		LocalService<T> service = new AnnotationLocalServiceBinder().read(type);
		service.setManager(new LastChangeAwareServiceManager<T>(service, parser) {
			@Override
			protected T createServiceInstance() {
				return impl;
			}
		});
		return service;
	}
}
