/*
 * Builds a song's timeline from its recording. parseMidi turns MIDI events into key spans,
 * chord-root spans and pedal spans, all measured in seconds. readWav memory-maps the PCM data of a
 * WAV file so that levels and sample windows can be read at any time. loadSong runs both on one
 * fresh instance. fromStream only parses MIDI, so its audio buffer stays null and every sample
 * read returns silence. The tempo list filled while parsing is kept for later tick-to-second
 * conversions, and each span list is sorted by start time once parsing ends.
 */
package brirora.bongos;

import android.content.Context;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.meta.Tempo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import utilidades.ConstantesYBancos;

public class VideoDatos {
    /**
     * One sounding interval, in seconds from tick 0. endSec is -1 while the span is still open,
     * and velocity is scaled to the range 0 to 1.
     */
    static final class NoteSpan {
        double startSec;
        double endSec;
        int note;
        int hand;
        float velocity;
    }

    public static final int TECLAS = 85;

    /**
     * The note field holds a key index already shifted down by 24, so MIDI note 24 is key 0.
     * addNote keeps only keys 0 to 84.
     */
    final List<NoteSpan> notes = new ArrayList<>();
    final List<NoteSpan> extraNotes = new ArrayList<>(); // fundamental de los acordes, una octava abajo
    final List<NoteSpan> pedalNotes = new ArrayList<>();
    boolean hasSecondHand; // alguna nota es de la segunda mano
    /**
     * Both stay -1 when parsing produced no key spans.
     */
    int minNote = -1;
    int maxNote = -1;

    /**
     * Defaults kept when no fmt chunk comes before the data chunk, because the chunk walk stops at
     * data.
     */
    private int sampleRate = 44100;
    private int channels = 2;
    private long totalFrames;
    private MappedByteBuffer audioBuffer;

    // Cambios de tempo {tick, microsegundos por negra} para convertir ticks a segundos
    private final List<long[]> tempos = new ArrayList<>();
    private int resolution = 480;

    /**
     * Stays -1 unless a channel 8 controller of type 24 sets it.
     */
    public int modoGrabado = -1;

    public String titulo;

    /**
     * Indica si la grabación tiene alguna nota pulsada. Si el archivo no se puede leer,
     * se registra el error y se asume que sí.
     */
    static boolean hasNoteOn(Context context, String titulo) {
        try {
            File file = new File(context.getFilesDir(), titulo + ".mid");
            // A missing file means no notes, not an error.
            if (!file.exists()) return false;

            MidiFile midi = new MidiFile(file);
            for (MidiTrack track : midi.getTracks()) {
                for (MidiEvent event : track.getEvents()) {
                    // A NoteOn with velocity 0 acts as a release, so it does not count.
                    if (event instanceof NoteOn && ((NoteOn) event).getVelocity() > 0) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
            return true;
        }
    }


    /**
     * Copies timing and velocity from source under a new key and hand. A key outside 0 to 84 is
     * dropped without notice; for example, MIDI note 21 gives key -3.
     */
    private void addNote(NoteSpan source, int key, int hand) {
        if (key < 0 || key >= TECLAS) return;
        NoteSpan noteSpan = new NoteSpan();
        noteSpan.startSec = source.startSec;
        noteSpan.endSec = source.endSec;
        noteSpan.note = key;
        noteSpan.hand = hand;
        noteSpan.velocity = source.velocity;
        notes.add(noteSpan);
    }

    static VideoDatos loadSong(Context context, String name, File wavFile) throws IOException {
        VideoDatos songData=new VideoDatos();
        songData.titulo = name;
        // The MIDI file is parsed before the WAV, so a failed MIDI read throws before any file is
        // mapped.
        songData.readMidi(new File(context.getFilesDir(), name+".mid"));
        songData.readWav(wavFile);
        return songData;
    }

    static VideoDatos fromStream(InputStream input) throws IOException {
        VideoDatos songData = new VideoDatos();
        songData.parseMidi(new MidiFile(input));
        return songData;
    }

    private void readMidi(File midiFile) throws IOException {
        parseMidi(new MidiFile(midiFile));
    }

    private void parseMidi(MidiFile midi) {
        // Clamped to at least 1 so ticksToSeconds never divides by zero.
        resolution = Math.max(1, midi.getResolution());
        List<MidiTrack> tracks = midi.getTracks();

        // Tempo changes are gathered from every track, including tracks whose notes are skipped
        // below.
        for (MidiTrack track : tracks) {
            for (MidiEvent event : track.getEvents()) {
                if (event instanceof Tempo) {
                    tempos.add(new long[]{event.getTick(), ((Tempo) event).getMpqn()});
                }
            }
        }
        // ticksToSeconds walks this list in order and stops at the first change at or after the
        // tick, so the list must be ascending.
        tempos.sort((a, b) -> Long.compare(a[0], b[0]));

        // De los MIDI importados solo se leen las ocho primeras pistas.
        ArrayList<MidiEvent> events = new ArrayList<>();
        int trackCount = ImportaMidi.esImportado(midi) ? Math.min(tracks.size(), 8) : tracks.size();
        for (int t = 0; t < trackCount; t++) {
            events.addAll(tracks.get(t).getEvents());
        }
        // List.sort is stable, so events on the same tick keep their track and file order. A
        // channel 8 mark placed just before its note on the same tick is therefore still seen
        // first.
        events.sort((a, b) -> Long.compare(a.getTick(), b.getTick()));

        // Notas abiertas por clave canal*1000 + mano*200 + nota. Los controladores del
        // canal 8 marcan qué tecla pulsa (canalPar) o suelta (canalImpar) la segunda mano.
        HashMap<Integer, NoteSpan> active = new HashMap<>();
        boolean[] canalPar = new boolean[128];
        boolean[] canalImpar = new boolean[128];
        HashMap<Integer, NoteSpan> activePedal = new HashMap<>();

        for (MidiEvent event : events) {
            double sec = ticksToSeconds(event.getTick(), tempos, resolution);

            if (event instanceof Controller) {
                Controller cc = (Controller) event;
                int canal = cc.getChannel();
                int tipo = cc.getControllerType();
                int valor = cc.getValue();

                if (canal == 8) {
                    // Modo de grabado y marcas de la segunda mano.
                    if (tipo == 24) {
                        modoGrabado = valor;
                    } else if (tipo == 25 && valor < 128) {
                        // Marks are indexed by key (note minus 24), the same index the note
                        // handling below reads.
                        canalPar[valor] = true;
                    } else if (tipo == 26 && valor < 128) {
                        canalImpar[valor] = true;
                    }
                    continue;
                }

                if (canal == PianoActivity.controladorVolumen) {
                    if (tipo == PianoActivity.codigoModoJugar) {
                        NoteSpan span = new NoteSpan();
                        span.startSec = sec;
                        span.endSec = -1;
                        span.note = valor;
                        span.velocity = 1f;
                        // A second press with the same value before its release replaces the open
                        // span, and the earlier span is never recorded.
                        activePedal.put(valor, span);
                    } else if (tipo == PianoActivity.codigoModoLibre) {
                        NoteSpan span = activePedal.remove(valor);
                        if (span != null) {
                            span.endSec = sec;
                            pedalNotes.add(span);
                        }
                    }
                } else {
                    // Un all-notes-off cierra las notas abiertas de ese canal.
                    if (tipo == ConstantesYBancos.EVENTO_PARA_TODAS_NOTAS) {
                        Iterator<Map.Entry<Integer, NoteSpan>> it = active.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<Integer, NoteSpan> entry = it.next();
                            // Integer division recovers the channel because hand*200+note is at
                            // most 527. For example, channel 1, hand 2, note 60 gives key 1460,
                            // and 1460/1000 is 1.
                            if (entry.getKey() / 1000 == canal) {
                                closeNote(entry.getValue(), sec, canal);
                                it.remove();
                            }
                        }
                    }
                }
                continue;
            }

            int canal, noteValue, velocity;
            boolean isNoteOn;
            if (event instanceof NoteOn) {
                NoteOn noteOn = (NoteOn) event;
                canal = noteOn.getChannel();
                noteValue = noteOn.getNoteValue();
                velocity = noteOn.getVelocity();
                // Velocity 0 is treated as a release.
                isNoteOn = velocity > 0;
            } else if (event instanceof NoteOff) {
                NoteOff noteOff = (NoteOff) event;
                canal = noteOff.getChannel();
                noteValue = noteOff.getNoteValue();
                isNoteOn = false;
                velocity = 0;
            } else continue;

            // En el canal 0, una tecla marcada desde el canal 8 es de la segunda mano;
            // la marca vale para una sola pulsación o soltado.
            boolean[] deNota = isNoteOn ? canalPar : canalImpar;
            int tecla = noteValue - 24;
            int mano = 1;
            if (canal == 0 && tecla >= 0 && tecla < canalPar.length) {
                // The mark is cleared once used, so the next press or release of that key is hand
                // 1 unless it is marked again.
                if (deNota[tecla]) { mano = 2; deNota[tecla] = false; }
            }

            int claveBase = canal * 1000;
            if (isNoteOn) {
                // Una repetición de la misma tecla cierra la grabada antes de abrir esta.
                int clave = claveBase + mano * 200 + noteValue;
                NoteSpan previa = active.remove(clave);
                // The earlier span ends at the time the new press starts.
                if (previa != null) closeNote(previa, sec, canal);

                NoteSpan span = new NoteSpan();
                span.startSec = sec;
                span.endSec = -1;
                span.note = noteValue;
                span.hand = mano;
                // Velocity 127 maps to 1.0 and 64 maps to about 0.5.
                span.velocity = velocity / 127f;
                active.put(clave, span);
            } else {
                NoteSpan span = active.remove(claveBase + mano * 200 + noteValue);
                if (span == null && canal == 0) {
                    // Sin nota abierta con esa mano, se cierra la de la otra mano.
                    span = active.remove(claveBase + (mano == 1 ? 2 : 1) * 200 + noteValue);
                    // The unused mark is cleared so it cannot tag a later release.
                    if (span != null && tecla >= 0 && tecla < canalPar.length) deNota[tecla] = false;
                }
                if (span != null) closeNote(span, sec, canal);
            }
        }

        // Cualquier cosa todavía encendida se cierra al terminar la partitura
        double endSec = events.isEmpty() ? 0
                : ticksToSeconds(events.get(events.size() - 1).getTick(),
                              tempos, resolution);
        // Spans still open end at the last event's time. closeNote still gives each one at least
        // 0.08 s.
        for (Map.Entry<Integer, NoteSpan> entry : active.entrySet()) {
            closeNote(entry.getValue(), endSec, entry.getKey() / 1000);
        }
        for (NoteSpan span : activePedal.values()) {
            span.endSec = endSec;
            pedalNotes.add(span);
        }

        // Spans are collected in closing order, so sorting puts them in start order.
        notes.sort((a, b) -> Double.compare(a.startSec, b.startSec));
        extraNotes.sort((a, b) -> Double.compare(a.startSec, b.startSec));
        pedalNotes.sort((a, b) -> Double.compare(a.startSec, b.startSec));
        // The range and hand flag are read after chord expansion, so they cover the chord keys as
        // well.
        for (NoteSpan noteSpan : notes) {
            if (minNote < 0 || noteSpan.note < minNote) minNote = noteSpan.note;
            if (noteSpan.note > maxNote) maxNote = noteSpan.note;
            if (noteSpan.hand == 2) hasSecondHand = true;
        }
    }
    private void closeNote(NoteSpan span, double end, int canal) {
        // Short spans are stretched. A note opened and closed on the same tick at 2.0 s ends at
        // 2.08.
        span.endSec = Math.max(end, span.startSec + 0.08);
        int rootNote = span.note;
        if (canal == PianoActivity.ChannelOctave || canal == PianoActivity.ChannelOctaveBlack) {
            // Canales de acorde: la fundamental una octava abajo va aparte y el acorde
            // (mayor en un canal, menor en el otro) se suma a las notas.
            int hand = canal == PianoActivity.ChannelOctave ? 1 : 0;
            NoteSpan extra = new NoteSpan();
            extra.startSec = span.startSec;
            extra.endSec = span.endSec;
            extra.note = rootNote - 12;
            extra.hand = hand;
            extra.velocity = span.velocity;
            if (extra.note >= 0 && extra.note < TECLAS) extraNotes.add(extra);
            // With root 60 on ChannelOctave, the chord is 60, 64 and 67. These are added as keys
            // 36, 40 and 43, all with hand 1, while the extra span keeps note 48.
            int[] acorde = new int[]{rootNote, rootNote + (hand != 0 ? 4 : 3), rootNote + 7};
            for (int i = 0; i < acorde.length; i++) addNote(span, acorde[i] - 24, 1);
        } else {
            addNote(span, rootNote - 24, span.hand);
        }
    }

    /**
     * Adds up each tempo segment before the tick, then the remainder at the last tempo. At
     * resolution 480 with no changes, tick 960 gives 960*0.5/480 = 1.0 s. With a change to 250000
     * at tick 480, the result is 0.5 + 480*0.25/480 = 0.75 s.
     */
    private static double ticksToSeconds(long tick, final List<long[]> tempos, int resolution) {
        double sec = 0;
        long lastTick = 0;
        // 500000 microseconds per quarter note applies until the first tempo change.
        long mpqn = 500000;
        for (long[] tempo : tempos) {
            if (tempo[0] >= tick) break;
            sec += (tempo[0] - lastTick) * (mpqn / 1000000.0) / resolution;
            mpqn = tempo[1];
            lastTick = tempo[0];
        }
        return sec + (tick - lastTick) * (mpqn / 1000000.0) / resolution;
    }

    double secondsAtTick(long tick) {
        return ticksToSeconds(tick, tempos, resolution);
    }

    private void readWav(File wavFile) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(wavFile, "r")) {
            long offset = 12;
            byte[] header = new byte[8];
            long dataOffset = -1;
            long dataSize = 0;
            // Walks the RIFF chunks that follow the 12-byte RIFF/WAVE header. Each chunk starts
            // with an 8-byte id and size.
            while (offset + 8 <= file.length()) {
                file.seek(offset);
                file.readFully(header);
                String id = new String(header, 0, 4, "US-ASCII");
                // The size is little-endian. Shifting the top byte can make the int negative, so
                // the next line masks it back to an unsigned 32-bit value.
                long size = (header[4] & 0xff) | ((header[5] & 0xff) << 8) | ((header[6] & 0xff) << 16) | ((header[7] & 0xff) << 24);
                long tamanoSinSigno = size & 0xffffffffL;
                if (id.equals("fmt ")) {
                    byte[] format = new byte[16];
                    file.readFully(format);
                    ByteBuffer formatBytes = ByteBuffer.wrap(format).order(ByteOrder.LITTLE_ENDIAN);
                    // Channels are read at byte 2 and the sample rate at byte 4 of the fmt body.
                    // Channels are forced to at least 1 so the frame size is never zero.
                    channels = Math.max(1, formatBytes.getShort(2));
                    sampleRate = formatBytes.getInt(4);
                } else if (id.equals("data")) {
                    dataOffset = offset + 8;
                    long restante = file.length() - dataOffset;
                    // A size of 0, or a size running past the end of the file, falls back to the
                    // rest of the file.
                    dataSize = (tamanoSinSigno == 0 || tamanoSinSigno > restante) ? restante : tamanoSinSigno;
                    break;
                }
                // Chunks with an odd size are followed by one pad byte.
                offset += 8 + tamanoSinSigno + (tamanoSinSigno & 1);
            }
            if (dataOffset < 0) throw new IOException("WAV sin datos");
            audioBuffer = file.getChannel().map(FileChannel.MapMode.READ_ONLY, dataOffset, dataSize);
            audioBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Frames assume 2 bytes per sample per channel. For example, 176400 bytes of stereo
            // data give 44100 frames, which is one second at 44100 Hz.
            totalFrames = dataSize / (channels * 2L);
        }
    }

    public double duracionAudio() {
        return totalFrames / (double) sampleRate;
    }

    public int frecuencia() {
        return sampleRate;
    }

    public float nivel(double secondsFromCenter) {
        // The window is 1/25 s of audio with a floor of 64 samples: 1764 samples at 44100 Hz.
        float[] window = new float[Math.max(64, sampleRate / 25)];
        muestras(secondsFromCenter, window);
        double sum = 0;
        for (float sample : window) sum += sample * sample;
        // RMS times 3.2, capped at 1. A steady sample value of 0.25 gives 0.8, and anything at or
        // above about 0.3125 gives 1.
        return (float) Math.min(1, Math.sqrt(sum / window.length) * 3.2);
    }

    public void muestras(double secondsFromCenter, float[] out) {
        // The window is centred on the requested time. A 1764-sample window starts 882 frames
        // before it.
        long center = (long) (secondsFromCenter * sampleRate);
        long start = center - out.length / 2L;
        for (int i = 0; i < out.length; i++) {
            long frame = start + i;
            // Frames before the start or past the end, or any frame when no WAV was loaded, read
            // as silence.
            if (audioBuffer == null || frame < 0 || frame >= totalFrames) {
                out[i] = 0;
                continue;
            }
            // The byte offset of the frame's first sample, counting 2 bytes per channel.
            int position = (int) (frame * channels * 2L);
            float left = audioBuffer.getShort(position) / 32768f;
            float right = channels > 1 ? audioBuffer.getShort(position + 2) / 32768f : left;
            // Both channels are averaged to mono. Mono files use the single sample twice, which
            // leaves it unchanged.
            out[i] = (left + right) * 0.5f;
        }
    }
}
