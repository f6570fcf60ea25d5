// Stand-in for the MIDI file library (com.batalmid.mid): the PitchBend channel message.
package com.batalmid.mid.event;

public class PitchBend extends ChannelEvent {

	public PitchBend(long tick, int channel, int lsb, int msb) {
		super(tick, 0xE, channel, lsb, msb);
	}

	public int getLeastSignificantBits() {
		return mValue1;
	}

	public int getMostSignificantBits() {
		return mValue2;
	}
}
