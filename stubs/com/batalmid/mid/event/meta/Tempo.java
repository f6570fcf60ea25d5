// Stand-in for the MIDI file library (com.batalmid.mid): the Set Tempo meta event (FF 51), in
// microseconds per quarter note.
package com.batalmid.mid.event.meta;

import com.batalmid.mid.event.MidiEvent;

public class Tempo extends MidiEvent {

	private int mMpqn;

	/** 120 BPM at tick 0. */
	public Tempo() {
		this(0, 0, 500000);
	}

	/** Ticks are absolute, so the delta is not used. */
	public Tempo(long tick, long delta, int mpqn) {
		super(tick);
		mMpqn = mpqn;
	}

	public int getMpqn() {
		return mMpqn;
	}

	public void setBpm(int bpm) {
		mMpqn = 60000000 / bpm;
	}

	@Override
	public byte[] toBytes() {
		return meta(0x51, new byte[] {(byte) (mMpqn >> 16), (byte) (mMpqn >> 8), (byte) mMpqn});
	}
}
