/*
 * Reads a MIDI file and rebuilds it track by track at the same resolution. Each note-on and
 * note-off on channel 5 or 6 becomes a three-note chord of root, third and fifth (root plus 7),
 * and all other events are copied unchanged. The copy is written to the destination file, and the
 * method reports success only when that file exists and is non-empty; any exception returns false.
 */
package brirora.bongos;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;

import java.io.File;
import java.util.Iterator;

public class ExportadorMidi {

	// Semitones to the chord's third: channel 5 major, channel 6 minor; -1 for single notes
	private static int chordOffset(int channel) {
		if (channel == 5)
			return 4;
		if (channel == 6)
			return 3;
		return -1;
	}

	/**
	 * Returns true only after writing the chord events, which tells the caller to drop the
	 * original event; false means the caller must copy it.
	 */
	private static boolean insertChordEvents(MidiEvent evento, MidiTrack destino) {
		if (evento instanceof NoteOn) {
			NoteOn noteOn = (NoteOn) evento;
			int chordOffset = chordOffset(noteOn.getChannel());
			if (chordOffset == -1)
				return false;
			long tick = noteOn.getTick();
			int channel = noteOn.getChannel();
			int velocity = noteOn.getVelocity();
			int noteValue = noteOn.getNoteValue();
			destino.insertEvent(new NoteOn(tick, channel, noteValue, velocity));
			// For root 60, channel 5 gives 60, 64, 67 and channel 6 gives 60, 63, 67.
			destino.insertEvent(new NoteOn(tick, channel, noteValue + chordOffset, velocity));
			destino.insertEvent(new NoteOn(tick, channel, noteValue + 7, velocity));
			return true;
		}
		if (evento instanceof NoteOff) {
			NoteOff noteOff = (NoteOff) evento;
			int chordOffset = chordOffset(noteOff.getChannel());
			if (chordOffset == -1)
				return false;
			long tick = noteOff.getTick();
			int channel = noteOff.getChannel();
			int velocity = noteOff.getVelocity();
			int noteValue = noteOff.getNoteValue();
			// Note-offs repeat the same three pitches as the note-ons, so every chord note that
			// was started is also stopped.
			destino.insertEvent(new NoteOff(tick, channel, noteValue, velocity));
			destino.insertEvent(new NoteOff(tick, channel, noteValue + chordOffset, velocity));
			destino.insertEvent(new NoteOff(tick, channel, noteValue + 7, velocity));
			return true;
		}
		return false;
	}

	public static boolean escribeConAcordesEnteros(File origen, File destino) {
		try {
			MidiFile mf = new MidiFile(origen);
			// Keeping the source resolution lets the copied tick values keep their timing.
			MidiFile mfNuevo = new MidiFile(mf.getResolution());
			for (MidiTrack mt : mf.getTracks()) {
				MidiTrack mtNuevo = new MidiTrack();
				Iterator<MidiEvent> i = mt.getEvents().iterator();
				while (i.hasNext()) {
					MidiEvent evento = i.next();
					if (!insertChordEvents(evento, mtNuevo)) {
						mtNuevo.insertEvent(evento);
					}
				}
				mfNuevo.addTrack(mtNuevo);
			}
			mfNuevo.writeToFile(destino);
			// Success requires both that the file exists and that it has bytes in it.
			return destino.exists() && destino.length() > 0;
		} catch (Exception excepcion) {
			return false;
		}
	}

}
