// Stand-in for the MIDI file library (com.batalmid.mid): the Text meta event (FF 01), text in UTF-8.
package com.batalmid.mid.event.meta;

import com.batalmid.mid.event.MidiEvent;

import java.nio.charset.StandardCharsets;

public class Text extends MidiEvent {

	private final String mText;

	/** Ticks are absolute, so the delta is not used. */
	public Text(long tick, long delta, String text) {
		super(tick);
		mText = text;
	}

	public String getText() {
		return mText;
	}

	@Override
	public byte[] toBytes() {
		return meta(0x01, mText.getBytes(StandardCharsets.UTF_8));
	}
}
