/*
 * Parses a standard MIDI file into time-stamped note spans, assigns each note-bearing track to the
 * right or left hand, estimates a beat grid, and keeps the tempo map for converting between ticks
 * and seconds. loadScore only chooses the input stream; parseStream does all the work in one pass
 * order: tempo events, earliest time signature, per-track note pairing, hand assignment, then
 * estimateBeats. secondsAt and secondsToTick read the tempoMap and ticksPerQuarter stored at the
 * end of parseStream, so a score without notes keeps an empty tempo map and 480 ticks per quarter.
 * isTwoHandLesson is independent and fills a static cache on its first call.
 */
package brirora.bongos;

import android.content.Context;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.meta.Tempo;
import com.batalmid.mid.event.meta.TimeSignature;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * MIDI score extraction: notes with timing, per-track hand assignment by
 * average pitch, beat positions from the quantization grid, and a drums flag.
 *
 * Track indices stay aligned with MidiFile.getTracks().
 */
final class MidiScore {
    /**
     * Mutable span; endTime is -1 while the note is still open, then set by the next event on the
     * same channel and note, or to start plus 0.5 s if nothing closes it.
     */
    static final class NoteSpan {
        double startTime;
        double endTime;
        int pitch;   // MIDI note number minus 24 (0..84)
        int velocity;
        int hand;    // 1 = right, 2 = left
    }

    /**
     * Sorted by startTime once parseStream finishes, mixing notes from all tracks.
     */
    final List<NoteSpan> notes = new ArrayList<>();
    int[] trackHands = new int[0]; // MidiFile track index -> 1 right / 2 left / 0 excluded
    double[] beats = new double[0];
    double totalDuration;
    boolean twoHands;
    boolean hasDrums;
    /**
     * Entries are {tick, microseconds per quarter note}, sorted by tick.
     */
    private List<long[]> tempoMap = new ArrayList<>();
    private int ticksPerQuarter = 480;

    /** Imported paths are read from the app's files, the rest from the bundled assets. */
    static MidiScore loadScore(Context ctx, String path, boolean premium) throws IOException {
        if (ImportaMidi.esRutaImportada(path)) {
            try (InputStream in = new FileInputStream(new File(ctx.getFilesDir(), path))) {
                return parseStream(in);
            }
        }
        try (InputStream in = ctx.getAssets().open((premium ? "musicpremium/" : "music/") + path)) {
            return parseStream(in);
        }
    }

    static MidiScore parseStream(InputStream input) throws IOException {
        MidiFile midi = new MidiFile(input);
        // Clamped to at least 1 so the divisions in tickToSeconds never divide by zero.
        int resolution = Math.max(1, midi.getResolution());

        // Tempo map from the whole file.
        List<long[]> tempos = new ArrayList<>();
        for (MidiTrack track : midi.getTracks()) {
            for (MidiEvent event : track.getEvents()) {
                if (event instanceof Tempo) {
                    tempos.add(new long[] {event.getTick(), ((Tempo) event).getMpqn()});
                }
            }
        }
        // tickToSeconds walks entries in order and stops at the first one at or past the target,
        // so they must be sorted; List.sort is stable, keeping file order for equal ticks.
        tempos.sort((a, b) -> Long.compare(a[0], b[0]));

        // Time signature: prefer the earliest one in the file.
        int numerator = 4, denominator = 4;
        // The strict comparison below keeps the first signature found when several share the
        // earliest tick.
        long tsTick = Long.MAX_VALUE;
        for (MidiTrack track : midi.getTracks()) {
            for (MidiEvent event : track.getEvents()) {
                if (event instanceof TimeSignature && event.getTick() < tsTick) {
                    tsTick = event.getTick();
                    numerator = Math.max(1, ((TimeSignature) event).getNumerator());
                    denominator = Math.max(1, ((TimeSignature) event).getRealDenominator());
                }
            }
        }

        List<Long> rawTicks = new ArrayList<>();
        List<List<NoteSpan>> perTrack = new ArrayList<>();
        List<Double> trackMean = new ArrayList<>();     // mean MIDI number per track with notes
        List<Integer> trackSourceIndex = new ArrayList<>();

        boolean imported = ImportaMidi.esImportado(midi);
        boolean hasDrums = false;
        int sourceIndex = -1;
        for (MidiTrack track : midi.getTracks()) {
            // Counts every track, including empty or skipped ones, so trackHands indices match
            // MidiFile.getTracks().
            sourceIndex++;
            // Imported files: only the first eight tracks yield note spans.
            boolean skipTrack = imported && sourceIndex >= 8;

            List<MidiEvent> events = new ArrayList<>(track.getEvents());
            // Pairing below depends on tick order; sorting a copy leaves the track's own event
            // list as it was.
            events.sort((a, b) -> Long.compare(a.getTick(), b.getTick()));

            Map<Integer, NoteSpan> pending = new HashMap<>();
            List<NoteSpan> spans = new ArrayList<>();
            double sum = 0;
            for (MidiEvent event : events) {
                // Onsets are recorded before the skip and range checks, so the beat grid also sees
                // notes from skipped tracks and out-of-range pitches; channel 9 is the General
                // MIDI percussion channel.
                if (event instanceof NoteOn && ((NoteOn) event).getVelocity() > 0
                        && ((NoteOn) event).getChannel() != 9) {
                    rawTicks.add(event.getTick());
                }
                if (event instanceof NoteOn && ((NoteOn) event).getVelocity() > 0
                        && ((NoteOn) event).getChannel() == 9) {
                    hasDrums = true;
                }

                int channel, noteNumber, velocity;
                if (event instanceof NoteOn) {
                    channel = ((NoteOn) event).getChannel();
                    noteNumber = ((NoteOn) event).getNoteValue();
                    velocity = ((NoteOn) event).getVelocity();
                } else if (event instanceof NoteOff) {
                    channel = ((NoteOff) event).getChannel();
                    noteNumber = ((NoteOff) event).getNoteValue();
                    velocity = 0;
                } else {
                    continue;
                }
                if (channel == 9 || skipTrack) continue; // drums and skipped tracks

                double time = tickToSeconds(event.getTick(), tempos, resolution);
                // Note numbers are below 128, so this key is unique per channel and note.
                int key = channel * 128 + noteNumber;
                NoteSpan open = pending.remove(key);
                // Any later event on the same key closes the open span: a NoteOff, a zero-velocity
                // NoteOn or a repeated NoteOn. The 0.05 s floor means a start at 1.00 and an off
                // at 1.01 give an end of 1.05.
                if (open != null) open.endTime = Math.max(time, open.startTime + 0.05);
                // Only MIDI notes 24 to 108 become spans; note 60 becomes pitch 36. The sum uses
                // the raw note number, so track means are compared with middle C at 60.
                if (velocity > 0 && noteNumber - 24 >= 0 && noteNumber - 24 < 85) {
                    NoteSpan span = new NoteSpan();
                    span.startTime = time;
                    span.endTime = -1;
                    span.pitch = noteNumber - 24;
                    span.velocity = velocity;
                    pending.put(key, span);
                    spans.add(span);
                    sum += noteNumber;
                }
            }
            for (NoteSpan span : pending.values()) span.endTime = span.startTime + 0.5;
            if (!spans.isEmpty()) {
                perTrack.add(spans);
                trackMean.add(sum / spans.size());
                trackSourceIndex.add(sourceIndex);
            }
        }

        MidiScore score = new MidiScore();
        score.hasDrums = hasDrums;
        score.trackHands = new int[midi.getTracks().size()];
        // No playable notes: beats stay empty, totalDuration is 0 and every trackHands entry is 0.
        if (perTrack.isEmpty()) return score;

        int[] hands = new int[perTrack.size()];
        if (perTrack.size() == 1) {
            hands[0] = 1;
        } else {
            // Split around middle C when tracks lie on both sides of it,
            // otherwise only the highest track is the right hand.
            boolean anyHigh = false, anyLow = false;
            for (double mean : trackMean) {
                if (mean >= 60.0) anyHigh = true; else anyLow = true;
            }
            // On a tie, indexOf picks the first track with the highest mean.
            int highest = trackMean.indexOf(Collections.max(trackMean));
            for (int t = 0; t < hands.length; t++) {
                // Means 72, 55, 64 give hands 1, 2, 1; means 65 and 70 (both high) make only the
                // 70 track the right hand.
                if (anyHigh && anyLow) hands[t] = trackMean.get(t) >= 60.0 ? 1 : 2;
                else hands[t] = t == highest ? 1 : 2;
            }
        }
        boolean left = false, right = false;
        for (int t = 0; t < perTrack.size(); t++) {
            for (NoteSpan span : perTrack.get(t)) {
                span.hand = hands[t];
                score.notes.add(span);
                score.totalDuration = Math.max(score.totalDuration, span.endTime);
            }
            if (hands[t] == 1) right = true; else left = true;
            score.trackHands[trackSourceIndex.get(t)] = hands[t];
        }
        // A single track always gets hand 1, so twoHands is false for it.
        score.twoHands = right && left;
        score.notes.sort((a, b) -> Double.compare(a.startTime, b.startTime));

        score.beats = estimateBeats(rawTicks, tempos, resolution, numerator, denominator, score.totalDuration);
        score.tempoMap = tempos;
        score.ticksPerQuarter = resolution;
        return score;
    }

    /** Beat grid from tempo + time signature, cross-checked against the notes. */
    private static double[] estimateBeats(List<Long> ticks, List<long[]> tempos, int resolution,
                                          int numerator, int denominator, double totalDuration) {
        // Fewer than four distinct onsets give no grid at all.
        TreeSet<Long> unique = new TreeSet<>(ticks);
        if (unique.size() < 4) return new double[0];
        long[] sorted = new long[unique.size()];
        int k = 0;
        for (long tick : unique) sorted[k++] = tick;
        long lastTick = sorted[sorted.length - 1];

        // Beat period in ticks from the time signature's denominator unit.
        long beatTicks = Math.max(1, resolution * 4L / denominator);
        if (denominator == 8 && numerator > 3 && numerator % 3 == 0) beatTicks *= 3; // compound

        // Halve the grid while a beat lasts over 1.2 s and at least 75% of
        // the finer grid lines land near a note.
        while (beatTicks % 2 == 0 && beatTicks >= 8
                && medianSpan(beatTicks, lastTick, tempos, resolution) > 1.2
                && fractionOnGrid(sorted, beatTicks / 2, lastTick) >= 0.75) {
            // At 480 ticks and 2,000,000 µs per quarter a beat lasts 2 s; if 75% of the 240-tick
            // lines sit near notes the period halves to 1 s and the loop stops, since 1.0 is not
            // over 1.2.
            beatTicks /= 2;
        }

        // Offsets of the nearest note from each grid line, where one is close.
        List<Long> deltas = new ArrayList<>();
        for (long down = 0; down <= lastTick; down += beatTicks) {
            long delta = nearestTickDelta(sorted, down);
            // With beatTicks 480, only notes within 96 ticks of a grid line count.
            if (Math.abs(delta) < beatTicks * 0.20) deltas.add(delta);
        }
        if (deltas.size() < 4) return new double[0];

        // The grid is only trusted when most notes share the same offset.
        Collections.sort(deltas);
        long median = deltas.get(deltas.size() / 2);
        int aligned = 0;
        // Tolerance is 8% of the period, about 38 ticks at 480, and 85% of the offsets must fall
        // within it.
        for (long delta : deltas) if (Math.abs(delta - median) <= beatTicks * 0.08) aligned++;
        if (aligned < deltas.size() * 0.85) return new double[0];

        long beatPhase = median;
        double beatSeconds = tickToSeconds(beatTicks, tempos, resolution);
        // Rate taken from the first beat; it extrapolates the grid before tick 0, where the tempo
        // map has no meaning.
        double secondsPerTick = beatSeconds / beatTicks;

        // Start about three seconds before the first beat.
        List<Double> times = new ArrayList<>();
        // n starts far enough back to cover three seconds: a 0.5 s beat gives n = -6. The 0.05
        // floor bounds that count for very short beats.
        for (long n = -(int) Math.ceil(3.0 / Math.max(0.05, beatSeconds)); ; n++) {
            long beatTick = beatPhase + n * beatTicks;
            double seconds = beatTick < 0
                    ? beatTick * secondsPerTick
                    : tickToSeconds(beatTick, tempos, resolution);
            // The loop's only exit; it ends once a beat lands past the last note end.
            if (seconds > totalDuration + 0.01) break;
            times.add(seconds);
        }

        // Drop beats more than 1.5 s away from their neighbour.
        List<Double> filled = new ArrayList<>();
        for (int i = 0; i < times.size(); i++) {
            // The last beat uses the gap to its predecessor; a lone beat gets gap 0 and is kept.
            double gap = i + 1 < times.size() ? times.get(i + 1) - times.get(i)
                    : i > 0 ? times.get(i) - times.get(i - 1) : 0;
            if (gap <= 1.5) {
                filled.add(times.get(i));
            }
        }
        double[] result = new double[filled.size()];
        for (int i = 0; i < result.length; i++) result[i] = filled.get(i);
        return result;
    }

    /** Signed distance in ticks from target to the closest note tick. */
    private static long nearestTickDelta(long[] sorted, long target) {
        int index = Arrays.binarySearch(sorted, target);
        if (index >= 0) return 0;
        // Converts the negative binarySearch result into the insertion point.
        index = -index - 1;
        // A very large value when the target lies past every note, so the lower neighbour wins.
        long best = index < sorted.length ? sorted[index] - target : 2305843009213693951L;
        // Equal distances keep the later note: notes 100 and 200 with target 150 give +50.
        if (index > 0 && target - sorted[index - 1] < Math.abs(best)) best = sorted[index - 1] - target;
        return best;
    }

    /** Fraction of grid lines that have a note within 20% of the grid spacing. */
    private static double fractionOnGrid(long[] sorted, long beatTicks, long lastTick) {
        int hits = 0, total = 0;
        for (long tick = 0; tick <= lastTick; tick += beatTicks) {
            total++;
            if (Math.abs(nearestTickDelta(sorted, tick)) < beatTicks * 0.20) hits++;
        }
        return total == 0 ? 0 : (double) hits / total;
    }

    private static double medianSpan(long beatTicks, long lastTick, List<long[]> tempos, int resolution) {
        List<Double> spans = new ArrayList<>();
        for (long tick = 0; tick <= lastTick; tick += beatTicks) {
            spans.add(tickToSeconds(tick + beatTicks, tempos, resolution) - tickToSeconds(tick, tempos, resolution));
        }
        Collections.sort(spans);
        // Upper median for an even count; the list is never empty because tick 0 is always at or
        // before lastTick.
        return spans.get(spans.size() / 2);
    }

    /**
     * Piecewise sum over tempo segments, with 500,000 µs per quarter (120 bpm) before the first
     * tempo event. With resolution 480 and no tempo events, tick 960 gives 960 × 0.5 / 480 = 1.0
     * s.
     */
    private static double tickToSeconds(long tick, List<long[]> tempos, int resolution) {
        double seconds = 0;
        long segmentTick = 0;
        long mpqn = 500000L;
        for (long[] entry : tempos) {
            // A change exactly at the target tick does not affect time up to that tick, so
            // stopping here is exact.
            if (entry[0] >= tick) break;
            seconds += (entry[0] - segmentTick) * (mpqn / 1000000.0) / resolution;
            mpqn = entry[1];
            segmentTick = entry[0];
        }
        return seconds + (tick - segmentTick) * (mpqn / 1000000.0) / resolution;
    }

    /** MIDI tick -> absolute song second. */
    double secondsAt(long tick) {
        return tickToSeconds(tick, tempoMap, ticksPerQuarter);
    }

    /** Absolute song second -> MIDI tick (inverse of secondsAt); clamps at 0. */
    long secondsToTick(double seconds) {
        if (seconds <= 0) return 0;
        double walked = 0;
        long tick = 0, mpqn = 500000L;
        for (long[] entry : tempoMap) {
            // Time at which the next tempo change starts; the walk stops at the segment containing
            // the requested second.
            double at = walked + (entry[0] - tick) * (mpqn / 1000000.0) / ticksPerQuarter;
            if (at >= seconds) break;
            walked = at;
            tick = entry[0];
            mpqn = entry[1];
        }
        // Same default tempo and 480 resolution: 1.0 s gives 0 + round(1.0 × 480 / 0.5) = 960.
        return tick + Math.round((seconds - walked) * ticksPerQuarter / (mpqn / 1000000.0));
    }

    // Lesson hand modes from lecciones_manos.json.
    private static Map<String, Integer> handCache;

    /** True when lecciones_manos.json maps this file to both hands (mode 2). */
    static boolean isTwoHandLesson(Context ctx, String fileName) {
        if (handCache == null) {
            handCache = new HashMap<>();
            try (InputStream in = ctx.getAssets().open("lecciones_manos.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole asset before parsing; the loop ends when read returns 0 or -1.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                JSONObject json = new JSONObject(out.toString("UTF-8"));
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getInt throws on a non-numeric value; the catch below then leaves the keys
                    // read so far in the cache and skips the rest.
                    handCache.put(key, json.getInt(key));
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        Integer mode = handCache.get(fileName);
        // Files missing from the JSON, or mapped to any mode other than 2, count as not
        // two-handed.
        return mode != null && mode == 2;
    }
}
