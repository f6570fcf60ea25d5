/*
 * Writes a small MIDI file to a temporary folder, passes it through
 * ExportadorMidi.escribeConAcordesEnteros and reads the result back as a list of note events by
 * tick and pitch.
 */
package brirora.bongos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExportadorMidiTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    /** A recorded minor chord (channel 6) is written as its three notes; a single note (channel 0) stays one note. */
    @Test
    public void chordEventsBecomeTheirNotes() throws Exception {
        MidiFile grabacion = new MidiFile(480);
        MidiTrack pista = new MidiTrack();
        // On channel 6 pitch 60 becomes 60, 63 and 67, the root plus 3 and 7 semitones, a minor
        // triad.
        pista.insertEvent(new NoteOn(0, 6, 60, 100));
        pista.insertEvent(new NoteOff(480, 6, 60, 0));
        pista.insertEvent(new NoteOn(960, 0, 72, 90));
        pista.insertEvent(new NoteOff(1440, 0, 72, 0));
        grabacion.addTrack(pista);
        File origen = carpeta.newFile("sesion.mid");
        File destino = new File(carpeta.getRoot(), "exportada.mid");
        grabacion.writeToFile(origen);

        // true reports success; the notes are then read from destino, not origen.
        assertTrue(ExportadorMidi.escribeConAcordesEnteros(origen, destino));

        List<String> notas = new ArrayList<>();
        for (MidiEvent e : new MidiFile(destino).getTracks().get(0).getEvents()) {
            if (e instanceof NoteOn) notas.add("on " + e.getTick() + " " + ((NoteOn) e).getNoteValue());
            if (e instanceof NoteOff) notas.add("off " + e.getTick() + " " + ((NoteOff) e).getNoteValue());
        }
        // Expanded notes keep the original ticks and are listed by rising pitch, all ons before
        // offs at each tick; the channel 0 note from 960 to 1440 is untouched.
        assertEquals(List.of("on 0 60", "on 0 63", "on 0 67", "off 480 60", "off 480 63", "off 480 67",
                "on 960 72", "off 1440 72"), notas);
    }
}
