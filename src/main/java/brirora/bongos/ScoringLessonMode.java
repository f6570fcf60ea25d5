/*
 * Runs a timed scoring lesson on the main looper. The chosen hand's notes are wrapped as
 * `ScoreNote`s that the player must hit, and other notes play automatically. The `tick` runnable
 * repeats every 16 ms. It moves the clock, pulls it toward the playback stream, calls the
 * metronome hook on beats, marks notes missed once they fall out of the window, sounds and
 * releases accompaniment, and expires feedback. `ponPaso` matches each key press against pending
 * notes using a judge time shifted by the calibrated delay. When the song ends, the recorded
 * timing offsets are saved to `DelayCalibration` and the result goes to `onFinish`.
 */
package brirora.bongos;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

final class ScoringLessonMode implements ModoLeccion {

    private final PianoActivity activity;
    final List scoreNotes = new ArrayList<>();
    /**
     * Keyed by object identity, so `getScoreNote` finds a note only when given the same `NoteSpan`
     * instance taken from `song.notes`.
     */
    private final IdentityHashMap noteMap = new IdentityHashMap<>();
    private final List otherHandNotes = new ArrayList<>();
    /**
     * Notes currently held down by the lesson, released once the clock passes their end time.
     */
    private final List sounding = new ArrayList<>();
    /**
     * Recent judgements shown on the keys, each dropped 650 ms after it was created.
     */
    final List feedback = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ModoLeccion.AlTerminar onFinish;
    private final double window;
    private final MidiScore song;
    private final int hand;
    private final boolean autoPlay;
    private int scoreIndex;
    private int nextNoteIndex;
    private int hits;
    private int perfect;
    private int misses;
    private int judged;
    private int markerIndex;
    /**
     * Signed timing errors of hits in real seconds, fed to delay calibration at the end.
     */
    private final List offsets = new ArrayList<>();
    private float speed;
    private boolean running;
    private boolean soundOn;
    private double position;
    private long lastTickTime;
    private long lastUiUpdate;
    private double endTime;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            long now = SystemClock.uptimeMillis();
            if (lastTickTime != 0) position += (now - lastTickTime) / 1000.0 * speed;
            lastTickTime = now;

            if (activity.midi.hasFileStream()) {
                if (!soundOn) {
                    if (position >= 0) {
                        activity.midi.reposicionaStreamToques(song.secondsToTick(position));
                        soundOn = true;
                    }
                } else {
                    // Nudge the lesson clock towards the playback position of the stream.
                    long playedTick = activity.midi.getSongPosition();
                    if (playedTick >= 0) {
                        // Large drift (over 0.25 s) snaps the clock to the stream, and small drift
                        // moves it 15% of the way: stream 10.10 and clock 10.00 gives 10.015.
                        double diff = song.secondsAt(playedTick) - position;
                        if (Math.abs(diff) > 0.25) position += diff;
                        else position += diff * 0.15;
                    }
                }
            }
            while (markerIndex < song.beats.length && song.beats[markerIndex] <= position) {
                // Only beats within 0.12 s of the clock trigger the hook, so beats skipped by a
                // clock jump stay silent.
                if (song.beats[markerIndex] > position - 0.12 && activity.isMetronomeEnabled()) {
                    activity.ajustaVolumenDefecto();
                }
                markerIndex++;
            }
            if (autoPlay) {
                for (int index = scoreIndex; index < scoreNotes.size(); index++) {
                    ScoreNote scoreNote = (ScoreNote) scoreNotes.get(index);
                    if (scoreNote.note.startTime > position) break;
                    // State 0 is pending, 1 is hit and 2 is missed.
                    if (scoreNote.state == 0) {
                        scoreNote.state = 1;
                        scoreNote.hit = true;
                        hits++;
                        perfect++;
                        feedback.add(new Feedback(scoreNote.note.pitch, Feedback.PERFECT, now));
                        judged++;
                        activity.midi.tocaNotaLeccion(scoreNote.note.pitch, scoreNote.note.velocity);
                        showKeyImage(scoreNote.note.pitch, scoreNote.note.hand);
                        sounding.add(scoreNote.note);
                    }
                }
            }
            double missWindow = speed * 0.22;
            while (scoreIndex < scoreNotes.size()) {
                ScoreNote scoreNote = (ScoreNote) scoreNotes.get(scoreIndex);
                if (scoreNote.state != 0) {
                    scoreIndex++;
                    continue;
                }
                // A pending note is missed once its start falls more than `speed * 0.22` before
                // the judge time: at speed 1 with a 0.1 s delay and the clock at 5.0, notes
                // starting before 4.68 are missed.
                if (scoreNote.note.startTime >= getJudgeTime() - missWindow) break;
                scoreNote.state = 2;
                judged++;
                feedback.add(new Feedback(scoreNote.note.pitch, Feedback.MISS, now));
                scoreIndex++;
            }

            while (nextNoteIndex < otherHandNotes.size()) {
                MidiScore.NoteSpan note = (MidiScore.NoteSpan) otherHandNotes.get(nextNoteIndex);
                if (note.startTime > position) break;
                nextNoteIndex++;
                activity.midi.tocaNotaLeccion(note.pitch, note.velocity);
                showKeyImage(note.pitch, note.hand);
                sounding.add(note);
            }
            Iterator soundingIterator = sounding.iterator();
            while (soundingIterator.hasNext()) {
                MidiScore.NoteSpan note = (MidiScore.NoteSpan) soundingIterator.next();
                if (note.endTime > position) {
                    continue;
                }
                activity.midi.paraNotaLeccion(note.pitch);
                resetKeyImage(note.pitch);
                soundingIterator.remove();
            }

            Iterator feedbackIterator = feedback.iterator();
            while (feedbackIterator.hasNext()) {
                if (now - ((Feedback) feedbackIterator.next()).time > 650) {
                    feedbackIterator.remove();
                }
            }
            activity.refrescaPiano();

            // Ends only after the song length plus 0.4 s, once every note is judged and nothing is
            // still sounding; 80% or more counts as passed.
            if (position > endTime + 0.4 && scoreIndex >= scoreNotes.size() && sounding.isEmpty()) {
                running = false;
                feedback.clear();
                activity.actualizaProgreso(song.totalDuration, song.totalDuration);
                int percent = getAccuracy();
                DelayCalibration.saveCalibratedDelay(activity, offsets, window);
                onFinish.termina(percent, percent >= 80);
                return;
            }

            if (now - lastUiUpdate > 250) {
                activity.actualizaProgreso(Math.max(0, position), song.totalDuration);
                lastUiUpdate = now;
            }
            handler.postDelayed(this, 16);
        }
    };
    ScoringLessonMode(PianoActivity activity, MidiScore song, int hand, float speed,
                      ModoLeccion.AlTerminar onFinish) {
        // Calibrated input delay in seconds; scaled by speed, it moves the judge time behind the
        // clock.
        window = DelayCalibration.getDelayOrDefault(activity);
        autoPlay = false;
        this.activity = activity;
        this.song = song;
        this.hand = hand;
        // A non-positive speed falls back to 1.
        this.speed = speed > 0 ? speed : 1f;
        this.onFinish = onFinish;
        for (MidiScore.NoteSpan note : (List<MidiScore.NoteSpan>) song.notes) {
            if (!belongsToHand(note)) {
                otherHandNotes.add(note);
                continue;
            }
            ScoreNote scoreNote = new ScoreNote(note);
            scoreNotes.add(scoreNote);
            noteMap.put(note, scoreNote);
        }
        endTime = song.totalDuration;
    }

    boolean belongsToHand(MidiScore.NoteSpan note) {
        return hand == 0 || note.hand == hand;
    }
    @Override public boolean estaActivo() { return !scoreNotes.isEmpty(); }
    @Override public void detiene() {
        // Starts 1.1 s before the first note of the whole song, whatever its hand. The clock may
        // be negative, and the stream waits until it reaches 0.
        double targetTime = song.notes.isEmpty()
                ? 0.0
                : ((MidiScore.NoteSpan) song.notes.get(0)).startTime;
        running = true;
        position = targetTime - 1.1;
        markerIndex = 0;
        while (markerIndex < song.beats.length && song.beats[markerIndex] < position) markerIndex++;
        lastTickTime = 0;
        soundOn = false;
        handler.post(tick);
    }
    /**
     * Stops the loop and the stream, and releases every lesson-held note along with its highlight.
     */
    @Override public void arranca() {
        running = false;
        handler.removeCallbacks(tick);
        activity.midi.stopFileStream();
        for (MidiScore.NoteSpan note : (List<MidiScore.NoteSpan>) sounding) {
            activity.midi.paraNotaLeccion(note.pitch);
            resetKeyImage(note.pitch);
        }
        sounding.clear();
        feedback.clear();
    }
    @Override public boolean esFinal() { return running; }
    @Override public double obtieneTiempo() { return position; }
    @Override public void ajustaVelocidad(float newSpeed) { if (newSpeed > 0) speed = newSpeed; }
    /**
     * Progress is the share of score notes judged, by hit or by timeout.
     */
    @Override public int obtienePasoActual() { return scoreNotes.isEmpty() ? 0 : Math.round(judged * 100f / scoreNotes.size()); }
    @Override public void ponNotaObjetivo(int note) {
        if (!running) return;
        // Posted to the main looper so the key images are redrawn after the caller's own key
        // updates; the pitch argument is not used.
        handler.post(() -> {
            if (!running) return;
            for (MidiScore.NoteSpan noteSpan : (List<MidiScore.NoteSpan>) sounding) {
                showKeyImage(noteSpan.pitch, noteSpan.hand);
            }
        });
    }

    @Override
    public void ponPaso(int pitch) {
        if (!running) return;
        double hitWindow = getHitWindow();
        double missWindow = getMissWindow();
        double judgeTime = getJudgeTime();
        ScoreNote best = null;
        double bestDelta = Double.MAX_VALUE;
        double bestSignedDelta = 0;
        // Looks only from the first unjudged note up to notes starting within the hit window after
        // the judge time, and keeps the pending note with this pitch nearest in time.
        for (int index = scoreIndex; index < scoreNotes.size(); index++) {
            ScoreNote scoreNote = (ScoreNote) scoreNotes.get(index);
            if (scoreNote.note.startTime > judgeTime + hitWindow) break;
            if (scoreNote.state != 0 || scoreNote.note.pitch != pitch) continue;
            // Negative delta means the press came early.
            double delta = judgeTime - scoreNote.note.startTime;
            if (delta < -hitWindow || delta > missWindow) continue;
            if (Math.abs(delta) < bestDelta) {
                bestDelta = Math.abs(delta);
                best = scoreNote;
                bestSignedDelta = delta;
            }
        }
        long now = SystemClock.uptimeMillis();
        if (best != null) {
            // Dividing by speed converts song-time error into real seconds.
            offsets.add(bestSignedDelta / speed);
            best.state = 1;
            hits++;
            judged++;
            // At speed 1 a press within 0.06 s is PERFECT; a press 0.1 s early is EARLY.
            best.hit = bestDelta <= getPerfectWindow();
            if (best.hit) perfect++;
            feedback.add(new Feedback(pitch,
                    best.hit ? Feedback.PERFECT : (bestSignedDelta < 0 ? Feedback.EARLY : Feedback.LATE),
                    now));
        } else {
            // A press matching no pending note counts as a miss but leaves every note pending.
            misses++;
            feedback.add(new Feedback(pitch, Feedback.MISS, now));
        }
    }

    private void showKeyImage(int pitch, int noteHand) {
        int palette = noteHand != 2 ? 1 : 2;
        activity.ponImagenTeclaReproduccion(pitch, palette, 0);
    }

    private void resetKeyImage(int pitch) {
        activity.ponImagenTeclaNormal(pitch);
        activity.ponImagenTeclaNormalSegun(pitch);
    }

    /**
     * Pauses the stream and silences sounding notes, but leaves the `sounding` list and the key
     * images as they are.
     */
    void stopPlayback() {
        handler.removeCallbacks(tick);
        activity.midi.pauseFileStream();
        for (MidiScore.NoteSpan note : (List<MidiScore.NoteSpan>) sounding) activity.midi.paraNotaLeccion(note.pitch);
        // Keep only the feedback entry with the highest key, slightly aged.
        Feedback last = null;
        for (Feedback feedback : (List<Feedback>) feedback) {
            if (last == null || feedback.key > last.key) {
                last = feedback;
            }
        }
        feedback.clear();
        if (last != null) {
            // Backdating by 120 ms makes this entry expire sooner than a fresh one.
            feedback.add(new Feedback(last.key, last.kind, SystemClock.uptimeMillis() - 120));
        }
        activity.refrescaPiano();
    }
    MidiScore getSong() { return song; }
    ScoreNote getScoreNote(MidiScore.NoteSpan note) { return (ScoreNote) noteMap.get(note); }
    /**
     * Stray presses enlarge the denominator: 20 notes, 18 hits and 3 stray presses give 18/23,
     * rounded to 78.
     */
    int getAccuracy() {
        int total = scoreNotes.size() + misses;
        return total == 0 ? 0 : Math.round(hits * 100f / total);
    }
    boolean hasHand() { return hand != 0; }
    double getHitWindow() { return speed * 0.22; }
    double getMissWindow() { return speed * 0.22; }
    double getPerfectWindow() { return speed * 0.06; }
    /**
     * The clock shifted back by the calibrated delay, scaled to song time.
     */
    private double getJudgeTime() { return position - window * speed; }

    static final class ScoreNote {
        final MidiScore.NoteSpan note;
        /**
         * 0 pending, 1 hit, 2 missed by timeout.
         */
        int state;
        /**
         * True only for hits inside the perfect window.
         */
        boolean hit;
        ScoreNote(MidiScore.NoteSpan note) { this.note = note; }
    }

    static final class Feedback {
        static final int PERFECT = 0;
        static final int EARLY = 1;
        static final int MISS = 2;
        static final int LATE = 3;
        final int key;
        final int kind;
        final long time;
        Feedback(int key, int kind, long time) {
            this.key = key;
            this.kind = kind;
            this.time = time;
        }
    }
}
