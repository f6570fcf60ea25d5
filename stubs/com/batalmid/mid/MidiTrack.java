// Stand-in for the MIDI file library (com.batalmid.mid): a track's events with absolute ticks,
// kept in tick order (events on the same tick keep the order they were inserted in).
package com.batalmid.mid;

import com.batalmid.mid.event.MidiEvent;

import java.util.ArrayList;
import java.util.List;

public class MidiTrack {

	private final List<MidiEvent> mEvents = new ArrayList<>();

	/** The track's own sorted list; End of Track is not in it (writeToFile adds it). */
	public List<MidiEvent> getEvents() {
		return mEvents;
	}

	public int getSize() {
		return mEvents.size();
	}

	public void insertEvent(MidiEvent event) {
		int i = mEvents.size();
		while (i > 0 && mEvents.get(i - 1).getTick() > event.getTick())
			i--;
		mEvents.add(i, event);
	}
}
