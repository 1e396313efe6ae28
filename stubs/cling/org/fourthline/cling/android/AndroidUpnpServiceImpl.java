// Stands in for Cling's AndroidUpnpServiceImpl: a bound Service running a jUPnP UPnP stack on this machine's
// loopback interface only (LoopbackUpnpServiceConfiguration); its binder is an AndroidUpnpService.
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.jupnp.UpnpServiceImpl;

public class AndroidUpnpServiceImpl extends Service {
	private UpnpServiceImpl upnpService;
	private Registry registry;
	private ControlPoint controlPoint;
	private final IBinder binder = new UpnpBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		// Unlike Cling, the stack starts here without any Android Wi-Fi or connectivity checks.
		upnpService = new UpnpServiceImpl(new LoopbackUpnpServiceConfiguration());
		upnpService.startup();
		registry = new Registry(upnpService.getRegistry());
		controlPoint = new ControlPoint(upnpService.getControlPoint());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		upnpService.shutdown();
		super.onDestroy();
	}

	private class UpnpBinder extends Binder implements AndroidUpnpService {

		@Override
		public Registry getRegistry() {
			return registry;
		}

		@Override
		public ControlPoint getControlPoint() {
			return controlPoint;
		}
	}
}
