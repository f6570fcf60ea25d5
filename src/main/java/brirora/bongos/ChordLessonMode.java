/*
 * Runs a chord-by-chord lesson on the main looper. The constructor groups the chosen hand's notes
 * into chords the player must press, and queues the remaining notes as accompaniment. The `tick`
 * runnable repeats every 15 ms. It moves a clock at `speed`, sounds and releases accompaniment
 * notes, and holds the clock at each chord until `ponPaso` has seen all of its keys. `detiene`
 * resets the state and starts ticking, `arranca` stops it and clears the keys, and the lesson ends
 * through `onFinish` once the last chord and all accompaniment are done.
 */
package brirora.bongos;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class ChordLessonMode implements ModoLeccion {

    // Notes starting within this many seconds of each other form one chord group.
    private static final double CHORD_TOLERANCE = 0.06;
    private final PianoActivity activity;
    private final MidiScore song;
    private final int hand;
    private final ModoLeccion.AlTerminar onFinish;
    /**
     * Chords still to be played, in the order they were built, indexed by `groupIndex`.
     */
    private final List groups = new ArrayList<>();
    /**
     * Accompaniment notes, sounded automatically and indexed by `noteIndex`.
     */
    private final List notes = new ArrayList<>();
    private final List activeNotes = new ArrayList<>();
    /**
     * Keys of the current chord not yet pressed; the chord is complete when this empties.
     */
    private final Set pendingKeys = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int groupIndex;
    private int noteIndex;
    private int hits;
    private int misses;
    private double position;
    private float speed;
    private boolean running;
    /**
     * True while the clock is held at the current chord's time waiting for the player.
     */
    private boolean groupReached;
    private boolean soundOn;
    private long lastTickTime;
    private long lastUiUpdate;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            long now = SystemClock.uptimeMillis();
            // The clock does not advance while held at a chord, and the first tick after a reset
            // only records the time.
            if (lastTickTime != 0 && !groupReached) {
                position += (now - lastTickTime) / 1000.0 * speed;
            }
            lastTickTime = now;
            double groupStart = groupIndex < groups.size()
                    ? ((ChordGroup) groups.get(groupIndex)).time - 0.001 : Double.MAX_VALUE;
            // Notes are taken in list order, and the first note that is not yet due ends the scan.
            while (noteIndex < notes.size()) {
                MidiScore.NoteSpan note = (MidiScore.NoteSpan) notes.get(noteIndex);
                if (note.startTime > position || note.startTime >= groupStart) break;
                activity.midi.tocaNotaLeccion(note.pitch, note.velocity);
                showKeyImage(note.pitch, note.hand);
                activeNotes.add(note);
                noteIndex++;
            }
            Iterator iterator = activeNotes.iterator();
            while (iterator.hasNext()) {
                MidiScore.NoteSpan note = (MidiScore.NoteSpan) iterator.next();
                if (note.endTime > position) {
                    continue;
                }
                activity.midi.paraNotaLeccion(note.pitch);
                // A released pitch that is also a pending chord key keeps its highlight instead of
                // being reset.
                if (pendingKeys.contains(note.pitch)) {
                    showKeyImage(note.pitch, getGroupHand(note.pitch));
                } else {
                    resetKeyImage(note.pitch);
                }
                iterator.remove();
            }
            if (groupIndex < groups.size()) {
                // Clamps the clock to the chord time so overshoot between ticks does not skip past
                // it.
                if (position >= ((ChordGroup) groups.get(groupIndex)).time) {
                    position = ((ChordGroup) groups.get(groupIndex)).time;
                    groupReached = true;
                }
            } else if (noteIndex >= notes.size() && activeNotes.isEmpty()) {
                running = false;
                activity.actualizaProgreso(song.totalDuration, song.totalDuration);
                onFinish.termina(getAccuracy(), true);
                return;
            }
            if (activity.midi.hasFileStream()) {
                // Keeps the backing stream playing only while the clock is moving and
                // non-negative, and jumps it to the current tick on each resume.
                boolean shouldSound = !groupReached && position >= 0.0;
                if (shouldSound && !soundOn) {
                    activity.midi.reposicionaStreamToques(song.secondsToTick(position));
                    soundOn = true;
                } else if (!shouldSound && soundOn) {
                    activity.midi.pauseFileStream();
                    soundOn = false;
                }
            }
            // Progress is reported at most about every 250 ms rather than every 15 ms tick.
            if (now - lastUiUpdate > 250) {
                activity.actualizaProgreso(position, song.totalDuration);
                lastUiUpdate = now;
            }
            handler.postDelayed(this, 15);
        }
    };

    ChordLessonMode(PianoActivity activity, MidiScore song, int hand, float speed, ModoLeccion.AlTerminar onFinish) {
        this.activity = activity;
        this.song = song;
        this.hand = hand;
        // A non-positive speed falls back to 1.
        this.speed = speed > 0 ? speed : 1f;
        this.onFinish = onFinish;
        ChordGroup current = null;
        for (MidiScore.NoteSpan note : (List<MidiScore.NoteSpan>) song.notes) {
            // Hand 0 makes every note a chord key, which leaves the accompaniment empty.
            if (hand == 0 || note.hand == hand) {
                if (current == null || note.startTime - current.time > CHORD_TOLERANCE) {
                    current = new ChordGroup();
                    current.time = note.startTime;
                    current.hand = note.hand;
                    groups.add(current);
                }
                // A pitch repeated within one group is stored once, so it needs only one press.
                if (!current.keys.contains(note.pitch)) current.keys.add(note.pitch);
            } else {
                notes.add(note);
            }
        }
    }

    @Override public boolean estaActivo() { return !groups.isEmpty(); }
    @Override public void detiene() {
        // Resets all counters and starts the tick loop from half a second before whichever comes
        // first, the first chord or the first accompaniment note, but never before 0: a chord at
        // 2.0 and a note at 1.2 give 0.7.
        running = true;
        position = 0;
        noteIndex = groupIndex = misses = hits = 0;
        groupReached = false;
        lastTickTime = 0;
        if (!groups.isEmpty()) {
            position = Math.max(0.0, Math.min(((ChordGroup) groups.get(0)).time, nextNoteTime()) - 0.5);
        }
        refreshPending();
        handler.post(tick);
    }
    /**
     * Stops the loop, pauses the stream, and releases and un-highlights every sounding and pending
     * key.
     */
    @Override public void arranca() {
        running = false;
        handler.removeCallbacks(tick);
        if (soundOn) {
            activity.midi.pauseFileStream();
            soundOn = false;
        }
        for (MidiScore.NoteSpan note : (List<MidiScore.NoteSpan>) activeNotes) {
            activity.midi.paraNotaLeccion(note.pitch);
            resetKeyImage(note.pitch);
        }
        activeNotes.clear();
        for (int pitch : (Set<Integer>) pendingKeys) resetKeyImage(pitch);
        pendingKeys.clear();
    }
    @Override public boolean esFinal() { return running; }
    @Override public double obtieneTiempo() { return position; }
    @Override public void ajustaVelocidad(float s) { if (s > 0) speed = s; }
    /**
     * Percentage of chords completed: 3 of 12 gives 25.
     */
    @Override public int obtienePasoActual() { return groups.isEmpty() ? 0 : Math.round(groupIndex * 100f / groups.size()); }
    @Override public void ponNotaObjetivo(int pitch) { if (!running) return; handler.post(this::redrawKeys); }

    @Override
    public void ponPaso(int pitch) {
        if (!running || groupIndex >= groups.size()) return;
        ChordGroup group = (ChordGroup) groups.get(groupIndex);
        // A correct key counts once; pressing it again, while the rest of the chord is pending,
        // counts neither as a hit nor as a miss.
        if (pendingKeys.remove(pitch)) {
            hits++;
            if (pendingKeys.isEmpty()) {
                advanceGroup(group);
            }
        } else if (!group.keys.contains(pitch)) {
            misses++;
        }
    }

    /**
     * If the chord is finished before the clock reaches it, the clock jumps to the chord time and
     * accompaniment notes that started earlier are skipped unplayed. Resetting `lastTickTime`
     * keeps the waiting time from being added to the clock on the next tick.
     */
    private void advanceGroup(ChordGroup group) {
        if (position < group.time) {
            position = group.time;
            while (noteIndex < notes.size() && ((MidiScore.NoteSpan) notes.get(noteIndex)).startTime < group.time - 0.001) {
                noteIndex++;
            }
        }
        groupReached = false;
        groupIndex++;
        refreshPending();
        lastTickTime = SystemClock.uptimeMillis();
    }

    private double nextNoteTime() { return notes.isEmpty() ? Double.MAX_VALUE : ((MidiScore.NoteSpan) notes.get(0)).startTime; }

    private void refreshPending() {
        pendingKeys.clear();
        if (groupIndex < groups.size()) {
            ChordGroup group = (ChordGroup) groups.get(groupIndex);
            pendingKeys.addAll(group.keys);
            for (int pitch : (List<Integer>) group.keys) showKeyImage(pitch, group.hand);
        }
    }

    /**
     * Ignores the pitch and returns the current chord's hand, or 1 when no chord remains.
     */
    private int getGroupHand(int pitch) {
        return groupIndex < groups.size() ? ((ChordGroup) groups.get(groupIndex)).hand : 1;
    }

    private void redrawKeys() {
        if (!running) return;
        for (MidiScore.NoteSpan note : (List<MidiScore.NoteSpan>) activeNotes) showKeyImage(note.pitch, note.hand);
        for (int pitch : (Set<Integer>) pendingKeys) showKeyImage(pitch, getGroupHand(pitch));
    }

    /**
     * Hits over all judged presses: 9 hits and 1 miss give 90.
     */
    int getAccuracy() {
        int total = hits + misses;
        return total == 0 ? 0 : Math.round(hits * 100f / total);
    }

    private void showKeyImage(int pitch, int noteHand) {
        // Hand 2 gets palette 2, and any other hand value gets palette 1.
        int palette = noteHand != 2 ? 1 : 2;
        activity.ponImagenTeclaReproduccion(pitch, palette, 0);
    }

    private void resetKeyImage(int pitch) {
        activity.ponImagenTeclaNormal(pitch);
        activity.ponImagenTeclaNormalSegun(pitch);
    }

    private static final class ChordGroup {
        double time;
        int hand;
        final List keys = new ArrayList<>();
    }
}
