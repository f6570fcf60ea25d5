// Stand-in for the MIDI file library (com.batalmid.mid): the NoteOn channel message.
package com.batalmid.mid.event;

public class NoteOn extends ChannelEvent {

	public NoteOn(long tick, int channel, int note, int velocity) {
		super(tick, 0x9, channel, note, velocity);
	}

	public int getNoteValue() {
		return mValue1;
	}

	public int getVelocity() {
		return mValue2;
	}
}
