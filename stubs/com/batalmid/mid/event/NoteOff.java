// Stand-in for the MIDI file library (com.batalmid.mid): the NoteOff channel message.
package com.batalmid.mid.event;

public class NoteOff extends ChannelEvent {

	public NoteOff(long tick, int channel, int note, int velocity) {
		super(tick, 0x8, channel, note, velocity);
	}

	public int getNoteValue() {
		return mValue1;
	}

	public int getVelocity() {
		return mValue2;
	}
}
