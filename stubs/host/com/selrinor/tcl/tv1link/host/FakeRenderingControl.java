// Stands in for the RenderingControl service of the dongle's DLNA MediaRenderer: one Master volume (0..100) and mute flag.
package com.selrinor.tcl.tv1link.host;

import javax.xml.transform.Source;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeParser;
import org.jupnp.support.model.Channel;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlException;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

public class FakeRenderingControl extends AbstractAudioRenderingControl {
	private volatile int volume = 50;
	private volatile boolean mute;

	/** Non-validating LastChange parser (no XSD look-ups). */
	public static LastChangeParser parser() {
		return new RenderingControlLastChangeParser() {
			@Override
			protected Source[] getSchemaSources() {
				return null;
			}
		};
	}

	public FakeRenderingControl() {
		super(new LastChange(parser()));
	}

	public int getStoredVolume() {
		return volume;
	}

	@Override
	public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
		return new UnsignedIntegerFourBytes[] { getDefaultInstanceID() };
	}

	@Override
	protected Channel[] getCurrentChannels() {
		return new Channel[] { Channel.Master };
	}

	@Override
	public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) throws RenderingControlException {
		getChannel(channel); // validates the channel name
		return new UnsignedIntegerTwoBytes(volume);
	}

	@Override
	public void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes desired)
			throws RenderingControlException {
		getChannel(channel);
		volume = (int) Math.min(100, desired.getValue());
	}

	@Override
	public boolean getMute(UnsignedIntegerFourBytes id, String channel) throws RenderingControlException {
		getChannel(channel);
		return mute;
	}

	@Override
	public void setMute(UnsignedIntegerFourBytes id, String channel, boolean desiredMute) throws RenderingControlException {
		getChannel(channel);
		mute = desiredMute;
	}
}
