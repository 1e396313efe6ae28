// Stands in for the AVTransport service of the dongle's DLNA MediaRenderer: one instance (ID 0) keeping the current
// URI and metadata, the transport state and a clock-driven position. The track's duration comes from the DIDL-Lite
// <res duration="H:M:S">; once a playing track reaches it, the state becomes STOPPED (checked on every read).
package com.selrinor.tcl.tv1link.host;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeParser;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;

public class FakeAVTransportService extends AbstractAVTransportService {
	// The app writes unpadded H:M:S, e.g. "0:0:5"
	private static final Pattern DURATION = Pattern.compile("duration=\"(\\d+:\\d+:\\d+)");

	private String uri = "";
	private String metadata = "";
	private long durationSec; // 0 when the metadata has no duration
	private TransportState state = TransportState.NO_MEDIA_PRESENT;
	private long positionMs; // position at the last state change
	private long playingSinceNanos; // valid while PLAYING

	/** Non-validating LastChange parser (no XSD look-ups). */
	public static LastChangeParser parser() {
		return new AVTransportLastChangeParser() {
			@Override
			protected Source[] getSchemaSources() {
				return null;
			}
		};
	}

	public FakeAVTransportService() {
		super(new LastChange(parser()));
	}

	/** "H:M:S" or "H:MM:SS[.fff]" to seconds. */
	static long seconds(String time) {
		String[] f = time.split("\\.")[0].split(":");
		return Long.parseLong(f[0]) * 3600 + Long.parseLong(f[1]) * 60 + Long.parseLong(f[2]);
	}

	/** Ends a playing track whose duration has been reached. */
	private void settle() {
		if (state == TransportState.PLAYING && durationSec > 0
				&& positionMs + (System.nanoTime() - playingSinceNanos) / 1000000L >= durationSec * 1000) {
			state = TransportState.STOPPED;
			positionMs = 0;
		}
	}

	public synchronized long getPositionSeconds() {
		settle();
		long pos = positionMs;
		if (state == TransportState.PLAYING) {
			pos += (System.nanoTime() - playingSinceNanos) / 1000000L;
		}
		return pos / 1000;
	}

	public synchronized TransportState getState() {
		settle();
		return state;
	}

	public synchronized String getUri() {
		return uri;
	}

	@Override
	public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
		// Every action ignores its InstanceID argument and acts on this one instance; a renderer
		// that follows the AVTransport standard rejects an unknown InstanceID with error 718.
		return new UnsignedIntegerFourBytes[] { getDefaultInstanceID() };
	}

	@Override
	public synchronized void setAVTransportURI(UnsignedIntegerFourBytes id, String currentURI, String currentURIMetaData)
			throws AVTransportException {
		if (currentURI == null || currentURI.isEmpty()) {
			throw new AVTransportException(ErrorCode.ARGUMENT_VALUE_INVALID, "CurrentURI is empty");
		}
		uri = currentURI;
		metadata = currentURIMetaData == null ? "" : currentURIMetaData;
		Matcher m = DURATION.matcher(metadata);
		durationSec = m.find() ? seconds(m.group(1)) : 0;
		state = TransportState.STOPPED;
		positionMs = 0;
	}

	@Override
	public synchronized void play(UnsignedIntegerFourBytes id, String speed) throws AVTransportException {
		settle();
		if (state == TransportState.NO_MEDIA_PRESENT) {
			throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No media");
		}
		// The speed argument is ignored, so the clock always runs at normal rate and
		// getTransportInfo always reports "1"; under the AVTransport standard, a renderer rejects
		// a speed it does not support with error 717.
		if (state != TransportState.PLAYING) {
			state = TransportState.PLAYING;
			playingSinceNanos = System.nanoTime();
		}
	}

	@Override
	public synchronized void pause(UnsignedIntegerFourBytes id) throws AVTransportException {
		settle();
		if (state != TransportState.PLAYING) {
			throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "Not playing: " + state);
		}
		positionMs += (System.nanoTime() - playingSinceNanos) / 1000000L;
		state = TransportState.PAUSED_PLAYBACK;
	}

	/** Allowed in any state; with no media it changes nothing. */
	@Override
	public synchronized void stop(UnsignedIntegerFourBytes id) {
		if (state != TransportState.NO_MEDIA_PRESENT) {
			state = TransportState.STOPPED;
			positionMs = 0;
		}
	}

	@Override
	public synchronized void seek(UnsignedIntegerFourBytes id, String unit, String target) throws AVTransportException {
		SeekMode mode;
		try {
			mode = SeekMode.valueOrExceptionOf(unit);
		} catch (IllegalArgumentException e) {
			throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
		}
		if (mode != SeekMode.ABS_TIME && mode != SeekMode.REL_TIME) {
			throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
		}
		if (state == TransportState.NO_MEDIA_PRESENT) {
			throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No media");
		}
		// ABS_TIME and REL_TIME set the same position here; in the AVTransport standard, ABS_TIME
		// counts from the start of the whole medium and REL_TIME from the start of the track, and
		// the two agree when there is at most one track. A target past durationSec is still
		// accepted, and for a playing track settle then stops it on the next read, while the
		// standard allows error 711 for a target out of range.
		try {
			positionMs = seconds(target) * 1000;
		} catch (RuntimeException e) {
			throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
		}
		playingSinceNanos = System.nanoTime();
	}

	@Override
	public synchronized MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) {
		return new MediaInfo(uri, metadata, new UnsignedIntegerFourBytes(uri.isEmpty() ? 0 : 1),
				ModelUtil.toTimeString(durationSec), StorageMedium.NETWORK);
	}

	@Override
	public synchronized TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) {
		return new TransportInfo(getState(), TransportStatus.OK, "1");
	}

	@Override
	public synchronized PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
		String time = ModelUtil.toTimeString(getPositionSeconds());
		return new PositionInfo(uri.isEmpty() ? 0 : 1, ModelUtil.toTimeString(durationSec), metadata, uri, time, time,
				Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) {
		return new DeviceCapabilities(new StorageMedium[] { StorageMedium.NETWORK });
	}

	@Override
	public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) {
		return new TransportSettings(PlayMode.NORMAL);
	}

	@Override
	protected synchronized TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
		switch (getState()) {
		case PLAYING:
			return new TransportAction[] { TransportAction.Stop, TransportAction.Pause, TransportAction.Seek };
		case PAUSED_PLAYBACK:
			return new TransportAction[] { TransportAction.Stop, TransportAction.Play, TransportAction.Seek };
		case STOPPED:
			return new TransportAction[] { TransportAction.Stop, TransportAction.Play, TransportAction.Seek };
		default:
			return new TransportAction[] { TransportAction.Stop };
		}
	}

	// Not supported by this stand-in
	@Override
	public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String nextURI, String nextURIMetaData)
			throws AVTransportException {
		throw unsupported();
	}

	@Override
	public void record(UnsignedIntegerFourBytes id) throws AVTransportException {
		throw unsupported();
	}

	@Override
	public void next(UnsignedIntegerFourBytes id) throws AVTransportException {
		throw unsupported();
	}

	@Override
	public void previous(UnsignedIntegerFourBytes id) throws AVTransportException {
		throw unsupported();
	}

	@Override
	public void setPlayMode(UnsignedIntegerFourBytes id, String newPlayMode) throws AVTransportException {
		throw unsupported();
	}

	@Override
	public void setRecordQualityMode(UnsignedIntegerFourBytes id, String mode) throws AVTransportException {
		throw unsupported();
	}

	private static AVTransportException unsupported() {
		return new AVTransportException(ErrorCode.OPTIONAL_ACTION, "Not supported by the fake renderer");
	}
}
