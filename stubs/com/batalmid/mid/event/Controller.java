// Stand-in for the MIDI file library (com.batalmid.mid): the Controller channel message.
package com.batalmid.mid.event;

public class Controller extends ChannelEvent {

	public Controller(long tick, int channel, int controllerType, int value) {
		super(tick, 0xB, channel, controllerType, value);
	}

	public int getControllerType() {
		return mValue1;
	}

	public int getValue() {
		return mValue2;
	}
}
