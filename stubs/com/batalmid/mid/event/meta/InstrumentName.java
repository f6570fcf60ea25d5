// Stand-in for the MIDI file library (com.batalmid.mid): the InstrumentName meta event (FF 04), text in UTF-8.
package com.batalmid.mid.event.meta;

import com.batalmid.mid.event.MidiEvent;

import java.nio.charset.StandardCharsets;

public class InstrumentName extends MidiEvent {

	private final String mName;

	/** Ticks are absolute, so the delta is not used. */
	public InstrumentName(long tick, long delta, String name) {
		super(tick);
		mName = name;
	}

	public String getName() {
		return mName;
	}

	@Override
	public byte[] toBytes() {
		return meta(0x04, mName.getBytes(StandardCharsets.UTF_8));
	}
}
