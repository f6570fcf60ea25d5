// Stand-in for the MIDI file library (com.batalmid.mid): the Time Signature meta event (FF 58).
// The denominator is given and returned as the real value (4 for x/4); the file stores its log2.
package com.batalmid.mid.event.meta;

import com.batalmid.mid.event.MidiEvent;

public class TimeSignature extends MidiEvent {

	private int mNumerator;
	private int mDenominator;
	private int mMeter;
	private int mDivision;

	/** 4/4, 24 clocks per click, 8 32nds per quarter, at tick 0. */
	public TimeSignature() {
		this(0, 0, 4, 4, 24, 8);
	}

	/** Ticks are absolute, so the delta is not used. */
	public TimeSignature(long tick, long delta, int numerator, int denominator, int meter, int division) {
		super(tick);
		setTimeSignature(numerator, denominator, meter, division);
	}

	public void setTimeSignature(int numerator, int denominator, int meter, int division) {
		mNumerator = numerator;
		mDenominator = denominator;
		mMeter = meter;
		mDivision = division;
	}

	public int getNumerator() {
		return mNumerator;
	}

	public int getRealDenominator() {
		return mDenominator;
	}

	public int getMeter() {
		return mMeter;
	}

	public int getDivision() {
		return mDivision;
	}

	@Override
	public byte[] toBytes() {
		return meta(0x58, new byte[] {(byte) mNumerator, (byte) Integer.numberOfTrailingZeros(mDenominator),
				(byte) mMeter, (byte) mDivision});
	}
}
