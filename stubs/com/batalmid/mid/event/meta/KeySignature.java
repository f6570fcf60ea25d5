// Stand-in for the MIDI file library (com.batalmid.mid): the Key Signature meta event (FF 59).
// key is sharps (positive) or flats (negative); scale is 0 for major, 1 for minor.
package com.batalmid.mid.event.meta;

import com.batalmid.mid.event.MidiEvent;

public class KeySignature extends MidiEvent {

	private final int mKey;
	private final int mScale;

	/** Ticks are absolute, so the delta is not used. */
	public KeySignature(long tick, long delta, int key, int scale) {
		super(tick);
		mKey = key;
		mScale = scale;
	}

	public int getKey() {
		return mKey;
	}

	public int getScale() {
		return mScale;
	}

	@Override
	public byte[] toBytes() {
		return meta(0x59, new byte[] {(byte) mKey, (byte) mScale});
	}
}
