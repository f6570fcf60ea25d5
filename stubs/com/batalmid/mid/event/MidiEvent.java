// Stand-in for the MIDI file library (com.batalmid.mid): base of all events, at an absolute tick.
package com.batalmid.mid.event;

import java.io.ByteArrayOutputStream;

public abstract class MidiEvent {

	protected final long mTick;

	protected MidiEvent(long tick) {
		mTick = tick;
	}

	public long getTick() {
		return mTick;
	}

	/** The event's bytes as stored in a track after its delta time. */
	public abstract byte[] toBytes();

	/** FF, type, length and data of a meta event. */
	protected static byte[] meta(int type, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xFF);
		out.write(type);
		writeVarLength(out, data.length);
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	public static void writeVarLength(ByteArrayOutputStream out, long value) {
		for (int shift = 21; shift > 0; shift -= 7)
			if (value >> shift != 0)
				out.write((int) (value >> shift) & 0x7F | 0x80);
		out.write((int) value & 0x7F);
	}
}
