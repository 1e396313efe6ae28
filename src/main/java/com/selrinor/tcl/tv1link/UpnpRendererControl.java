/*
 * Sends AVTransport and RenderingControl actions to one device. The setXxxUri methods hand the
 * renderer a media URL under serverUrl, together with DIDL-Lite metadata built from the item.
 * play, pause and stop resend themselves after a failure, and all three share one retry counter.
 * volumeUp and volumeDown first read the current volume, then set it one step higher or lower. The
 * fetch methods turn the renderer's replies into intents.
 */
package com.selrinor.tcl.tv1link;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceId;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.avtransport.callback.GetTransportInfo;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.SeekMode;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.VideoItem;
import org.fourthline.cling.support.renderingcontrol.callback.GetVolume;
import org.fourthline.cling.support.renderingcontrol.callback.SetVolume;
import org.seamless.util.MimeType;

/**
 * Drives one UPnP renderer through the shared control point. Every action is asynchronous, and
 * results reach the rest of the app only as com.selrinor.tcl.tvlink.* broadcasts. When upnpService
 * is null, or the device lacks the needed service, each call returns without doing anything.
 */
public class UpnpRendererControl {

	private final static String TAG = "TVLinkRenderer";
	private AndroidUpnpService upnpService;
	private Device device;
	private Context context;
	/**
	 * Last volume read by adjustVolume's callback.
	 */
	private int volume;
	/**
	 * Last level passed to setVolume; failed SetVolume calls resend this value.
	 */
	private int targetVolume;
	private static final int ACTION_NONE = -1;
	private static final int ACTION_VOLUME_UP = 1;
	private static final int ACTION_VOLUME_DOWN = 2;
	/**
	 * The three ids below are given to the DIDL items as their parent container ids.
	 */
	private final String videoId = "1";
	private final String audioId = "2";
	private final String imageId = "3";
	/**
	 * Set by volumeUp or volumeDown and consumed by the GetVolume reply in adjustVolume. A second
	 * call made before the first reply overwrites it, and whichever reply comes second finds
	 * ACTION_NONE and changes nothing.
	 */
	private int pendingAction = ACTION_NONE;
	/**
	 * Shared by play, pause and stop: a success of any of them resets it, and failures of
	 * different actions add to the same count.
	 */
	private int retryCount = 0;
	/**
	 * SetVolume failures counted toward the resend limit, back to 0 once it is reached.
	 */
	private int volumeRetryCount = 0;

	public UpnpRendererControl(AndroidUpnpService upnpService, Device device, Context context) {
		this.upnpService = upnpService;
		this.device = device;
		this.context = context;
	}

	@Override
	public String toString() {
		return device.getDisplayString();
	}

	public void volumeUp() {
		if (upnpService != null) {
			pendingAction = ACTION_VOLUME_UP;
			adjustVolume();
		}
	}

	public void volumeDown() {
		if (upnpService != null) {
			pendingAction = ACTION_VOLUME_DOWN;
			adjustVolume();
		}
	}

	public void setVideoUri(VideoMediaEntry item, String serverUrl) {
		if (upnpService != null) {
			Service service = device.findService(new UDAServiceId("AVTransport"));
			if (service != null) {
				// set AVTransportURI
				String uri = serverUrl + "/" + item.getItemId();
				String mimeType = item.getMimeType();
				long duration = item.getDuration();
				// The MIME type must contain '/', as in "video/mp4", which splits into "video" and
				// "mp4"; without one, indexOf returns -1 and substring throws.
				Res res = new Res(new MimeType(mimeType.substring(0, mimeType.indexOf('/')),
						mimeType.substring(mimeType.indexOf('/') + 1)), item.getSize(), uri);
				// Duration in milliseconds becomes H:M:S without zero padding. For example,
				// 3725000 ms gives 1, then 125000 / 60000 = 2, then 5000 / 1000 = 5, so "1:2:5".
				res.setDuration(duration / 3600000 + ":" + duration % 3600000 / 60000 + ":" + duration % 60000
						/ 1000);
				res.setResolution(item.getResolution());
				VideoItem vItem = new VideoItem(item.getItemId(), videoId, item.getTitle(), item.getArtist(), res);
				String metadata;
				try {
					// If the DIDL XML cannot be generated, the URI is still sent, with empty
					// metadata.
					metadata = new DIDLParser().generate(new DIDLContent().addItem(vItem));
				} catch (Exception e) {
					e.printStackTrace();
					metadata = "";
				}
				SetAVTransportURI uriAction = new SetAVTransportURI(service, uri, metadata) {
					@Override
					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						Log.v(TAG, "SetAVTransportURI Video fail!");
					}
				};
				// Runs asynchronously; the renderer's success is not reported back, and a failure
				// is only logged.
				upnpService.getControlPoint().execute(uriAction);
			}
		}
	}

	public void setAudioUri(FileItem item, String serverUrl) {
		if (upnpService != null) {
			Service service = device.findService(new UDAServiceId("AVTransport"));
			if (service != null) {
				// set AVTransportURI
				String uri = serverUrl + "/" + item.getItemId();
				String mimeType = item.getMimeType();
				long duration = item.getDuration();
				Res res = new Res(new MimeType(mimeType.substring(0, mimeType.indexOf('/')),
						mimeType.substring(mimeType.indexOf('/') + 1)), item.getSize(), uri);
				// Same H:M:S formatting as setVideoUri.
				res.setDuration( duration / 3600000 + ":" + duration % 3600000 / 60000 + ":" + duration % 60000 / 1000);
				AudioItem aItem = new AudioItem(item.getItemId(), audioId, item.getTitle(), item.getArtist(), res);
				String metadata;
				try {
					metadata = new DIDLParser().generate(new DIDLContent().addItem(aItem));
				} catch (Exception e) {
					e.printStackTrace();
					metadata = "";
				}

				SetAVTransportURI uriAction = new SetAVTransportURI(service, uri, metadata) {
					@Override
					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						Log.v(TAG, "SetAVTransportURI Audio fail!");
					}
				};
				upnpService.getControlPoint().execute(uriAction);
			}
		}
	}
	
	public void setImageUri(ImageItem2 item, String serverUrl){
		if ( upnpService != null ){
			Service service = device.findService(new UDAServiceId("AVTransport"));
			if ( service != null ){
				String uri = serverUrl + "/" + item.getItemId();
				String mimeType = item.getMimeType();
				Res res = new Res(new MimeType(mimeType.substring(0, mimeType.indexOf('/')),
						mimeType.substring(mimeType.indexOf('/') + 1)), item.getSize(), uri);
				// Images carry no duration or resolution in their resource.
				ImageItem iItem = new ImageItem(item.getItemId(), imageId, item.getTitle(), item.getArtist(), res);
				String metadata;
				try {
					metadata = new DIDLParser().generate(new DIDLContent().addItem(iItem));
				} catch (Exception e) {
					e.printStackTrace();
					metadata = "";
				}

				SetAVTransportURI uriAction = new SetAVTransportURI(service, uri, metadata) {
					@Override
					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						Log.v(TAG, "SetAVTransportURI Image fail!");
					}
				};
				upnpService.getControlPoint().execute(uriAction);
			}
		}
	}

	public void play() {
		if (upnpService != null) {
			Service service = device.findService(new UDAServiceId("AVTransport"));
			if (service != null) {
				Play playAction = new Play(service) {
					@Override
					public void success(ActionInvocation invocation) {
						super.success(invocation);
						Log.v(TAG, "Play success");
						context.sendBroadcast(new Intent("com.selrinor.tcl.tvlink.playok"));
						retryCount= 0;
					}

					@Override
					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						Log.v(TAG, "Play failure " + operation + " " + defaultMsg);
						try {
							// Waits 300 ms inside the failure callback before counting the failure
							// and sending again.
							Thread.sleep(300);
						} catch (InterruptedException e) {

						}
						retryCount++;
						// With the counter starting at 0, this allows the first try plus 3
						// resends. The fourth failure resets the counter and reports STOPPED, in
						// the same form that fetchTransportInfo uses.
						if (retryCount > 3) {
							retryCount = 0;
							Intent intent = new Intent("com.selrinor.tcl.tvlink.updatestatus");
							intent.putExtra("State", "STOPPED");
							intent.putExtra("Status", "ok");
							context.sendBroadcast(intent);
						} else {
							play();
						}
					}
				};
				upnpService.getControlPoint().execute(playAction);
			}
		}
	}

	public void pause() {
		if (upnpService != null) {
			Service service = device.findService(new UDAServiceId("AVTransport"));
			if (service != null) {
				Pause pauseAction = new Pause(service) {
					@Override
					public void success(ActionInvocation invocation) {
						super.success(invocation);
						Log.v(TAG, "Pause success");
						context.sendBroadcast(new Intent("com.selrinor.tcl.tvlink.pauseok"));
						retryCount= 0;
					}

					@Override
					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						Log.v(TAG, "Pause failure " + operation + " " + defaultMsg);
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {

						}
						retryCount++;
						// Gives up after the first try plus 5 resends.
						if (retryCount > 5) {
							retryCount = 0;
							Intent intent = new Intent("com.selrinor.tcl.tvlink.updatestatus");
							intent.putExtra("State", "STOPPED");
							intent.putExtra("Status", "ok");
							context.sendBroadcast(intent);
						} else {
							pause();
						}
					}
				};
				upnpService.getControlPoint().execute(pauseAction);
			}
		}
	}

	public void stop() {
		if (upnpService != null) {
			Service service = device.findService(new UDAServiceId("AVTransport"));
			if (service != null) {
				Stop stopAction = new Stop(service) {
					@Override
					public void success(ActionInvocation invocation) {
						super.success(invocation);
						Log.v(TAG, "Stop success");
						context.sendBroadcast(new Intent("com.selrinor.tcl.tvlink.stopok"));
						retryCount= 0;
					}

					@Override
					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						Log.v(TAG, "Stop failure " + operation + " " + defaultMsg);
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {

						}
						retryCount++;
						// Gives up after the first try plus 8 resends, and then still broadcasts
						// stopok as if the stop had worked.
						if (retryCount > 8) {
							retryCount = 0;
							context.sendBroadcast(new Intent("com.selrinor.tcl.tvlink.stopok"));
						} else {
							stop();
						}
					}
				};
				upnpService.getControlPoint().execute(stopAction);
			}
		}
	}

	public void seek(final String value) {
		if (upnpService != null) {
			Service service = device.findService(new UDAServiceId("AVTransport"));
			if (service != null) {
				// value is passed unchanged as an ABS_TIME target. A failed seek is logged and not
				// retried.
				Seek seek = new Seek(service, SeekMode.ABS_TIME, value) {
					@Override
					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						Log.v(TAG, "Seek failure " + operation + " " + defaultMsg);
					}
				};
				upnpService.getControlPoint().execute(seek);
			}
		}
	}

	public void setVolume(int volume) {
		// Negative levels are dropped, so volumeDown at 0 (which asks for -1) changes nothing; the
		// level is not checked against any upper limit here.
		if (upnpService != null && volume >= 0) {
			targetVolume = volume;
			Service service = device.findService(new UDAServiceId("RenderingControl"));
			if (service != null) {
				SetVolume action = new SetVolume(service, volume) {
					@Override
					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						Log.v(TAG, "set volume fail: " + operation + ",  " + defaultMsg);
						// Re-sent at most 3 times, 300 ms apart as play() does. It uses
						// targetVolume, so a newer request made in the meantime replaces the
						// retried level.
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {

						}
						volumeRetryCount++;
						if (volumeRetryCount > 3) {
							volumeRetryCount = 0;
						} else {
							setVolume(targetVolume);
						}
					}
				};
				upnpService.getControlPoint().execute(action);
			}
		}
	}

	/**
	 * Reports the level through an updatevolume broadcast only; it does not change the volume
	 * field.
	 */
	public void fetchVolume() {
		if (upnpService != null) {
			Service service = device.findService(new UDAServiceId("RenderingControl"));
			if (service != null) {
				GetVolume action = new GetVolume(service) {
					@Override
					public void received(ActionInvocation actionInvocation, int volume) {
						Log.v(TAG, "get volume " + volume);
						Intent intent = new Intent("com.selrinor.tcl.tvlink.updatevolume");
						intent.putExtra("VOLUME", volume);
						context.sendBroadcast(intent);
					}

					@Override
					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						Log.v(TAG, "get volume fail: " + operation + ",  " + defaultMsg);
					}
				};
				upnpService.getControlPoint().execute(action);
			}
		}
	}

	private void adjustVolume() {
		if (upnpService != null) {
			Service service = device.findService(new UDAServiceId("RenderingControl"));
			if (service != null) {
				GetVolume action = new GetVolume(service) {
					@Override
					public void received(ActionInvocation actionInvocation, int volume) {
						Log.v(TAG, "get volume " + volume);
						UpnpRendererControl.this.volume = volume;
						if (pendingAction == ACTION_VOLUME_UP) {
							setVolume(UpnpRendererControl.this.volume + 1);
						} else if (pendingAction == ACTION_VOLUME_DOWN) {
							setVolume(UpnpRendererControl.this.volume - 1);
						}
						// Cleared after one step, so each volumeUp or volumeDown moves the level
						// by at most 1.
						pendingAction = ACTION_NONE;
					}

					@Override
					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						Log.v(TAG, "get volume fail: " + operation + ",  " + defaultMsg);
					}
				};
				upnpService.getControlPoint().execute(action);
			}
		}
	}

	public void fetchPositionInfo() {
		if (upnpService != null) {
			Service service = device.findService(new UDAServiceId("AVTransport"));
			if (service != null) {
				GetPositionInfo action = new GetPositionInfo(service) {
					@Override
					public void received(ActionInvocation actionInvocation, PositionInfo positionInfo) {
						String relTimeStr = positionInfo.getRelTime();
						String durationStr = positionInfo.getTrackDuration();
						// Drops fractional seconds, which parseTimeToSeconds cannot read; for
						// example "0:01:23.500" becomes "0:01:23".
						if ( relTimeStr.contains(".") ) {
							relTimeStr = relTimeStr.substring(0, relTimeStr.indexOf("."));
						}
						if (durationStr.contains(".")) {
							durationStr = durationStr.substring(0, durationStr.indexOf("."));
						}
						long relTime = parseTimeToSeconds(relTimeStr);
						long duration = parseTimeToSeconds(durationStr);
						int percent = 0;
						// A duration of 0, including "NOT_IMPLEMENTED", leaves percent at 0 rather
						// than dividing by zero.
						if ( duration != 0 ) {
							// Multiplied before dividing so integer division keeps the precision:
							// 90 s of 360 s gives 9000 / 360 = 25.
							percent = (int) (100 * relTime / duration);
						}
						Log.v(TAG, "get PositionInfo , relTIme: " + relTimeStr + ", duration: " + durationStr
								+ ", percent: " + percent);
						// A position of 0 s is never broadcast.
						if ( relTime > 0 ) {
							Intent intent = new Intent("com.selrinor.tcl.tvlink.updateposition");
							intent.putExtra("RelTime", relTimeStr);
							intent.putExtra("Duration", durationStr);
							intent.putExtra("Percent", percent);
							context.sendBroadcast(intent);
						}

					}

					@Override
					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						Log.v(TAG, "get PositionInfo fail: " + operation + ",  " + defaultMsg);
					}
				};
				upnpService.getControlPoint().execute(action);
			}
		}
	}

	public void fetchTransportInfo() {
		if (upnpService != null) {
			Service service = device.findService(new UDAServiceId("AVTransport"));
			if (service != null) {
				GetTransportInfo action = new GetTransportInfo(service) {
					@Override
					public void received(ActionInvocation actionInvocation, TransportInfo transportInfo) {
						Log.v(TAG, "get TransportInfo :"+transportInfo.getCurrentTransportState()+",  "+transportInfo.getCurrentTransportStatus());
						Intent intent = new Intent("com.selrinor.tcl.tvlink.updatestatus");
						// State and Status are sent as the enum names, such as "PLAYING".
						intent.putExtra("State", transportInfo.getCurrentTransportState().toString());
						intent.putExtra("Status", transportInfo.getCurrentTransportStatus().toString());
						context.sendBroadcast(intent);
					}

					@Override
					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						Log.v(TAG, "get TransportInfo fail: " + operation + ",  " + defaultMsg);
					}
				};
				upnpService.getControlPoint().execute(action);
			}
		}
	}

	/**
	 * Turns "H:M:S" into seconds: "1:02:05" gives 3600 + 120 + 5 = 3725. "NOT_IMPLEMENTED" gives
	 * 0. Fewer than three fields throw ArrayIndexOutOfBoundsException, and non-numeric or
	 * fractional parts throw NumberFormatException.
	 */
	static public long parseTimeToSeconds(String timeString) {
		long ret = 0;
		if (timeString.equals("NOT_IMPLEMENTED"))
			return ret;

		String[] timeArray = timeString.split(":");
		ret = Long.parseLong(timeArray[0]) * 3600 + Long.parseLong(timeArray[1]) * 60
				+ Long.parseLong(timeArray[2]);
		return ret;
	}
}
