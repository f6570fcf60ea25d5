// Stand-in for the MIDI file library (com.batalmid.mid): a channel voice message; used as is for
// aftertouch, which has no class of its own.
package com.batalmid.mid.event;

public class ChannelEvent extends MidiEvent {

	protected final int mType;
	protected final int mChannel;
	protected final int mValue1;
	protected final int mValue2;

	/** type is the status nibble (0x8 to 0xE); value2 is ignored for 0xC and 0xD. */
	public ChannelEvent(long tick, int type, int channel, int value1, int value2) {
		super(tick);
		mType = type;
		mChannel = channel;
		mValue1 = value1;
		mValue2 = value2;
	}

	public int getChannel() {
		return mChannel;
	}

	@Override
	public byte[] toBytes() {
		byte status = (byte) (mType << 4 | mChannel & 0x0F);
		if (mType == 0xC || mType == 0xD)
			return new byte[] {status, (byte) mValue1};
		return new byte[] {status, (byte) mValue1, (byte) mValue2};
	}
}
