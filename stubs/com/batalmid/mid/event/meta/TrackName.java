// Stand-in for the MIDI file library (com.batalmid.mid): the TrackName meta event (FF 03), text in UTF-8.
package com.batalmid.mid.event.meta;

import com.batalmid.mid.event.MidiEvent;

import java.nio.charset.StandardCharsets;

public class TrackName extends MidiEvent {

	private final String mName;

	/** Ticks are absolute, so the delta is not used. */
	public TrackName(long tick, long delta, String name) {
		super(tick);
		mName = name;
	}

	public String getTrackName() {
		return mName;
	}

	@Override
	public byte[] toBytes() {
		return meta(0x03, mName.getBytes(StandardCharsets.UTF_8));
	}
}
