/*
 * Scrolls the two hand keyboards, hands 1 and 2, during playback so the notes coming up stay on
 * screen. start and the startWith methods run a 33 ms tick on the main looper that continues until
 * playback stops or stop is called. Each tick refreshes key geometry from the activity every 500
 * ms. It asks computeTarget for a scroll offset that fits the notes starting within the look-ahead
 * window, then eases towards it. A manual scroll of more than 2 px pauses tracking for that hand
 * for 3 s.
 */
package brirora.bongos;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

final class HandTracker {

    private final PianoActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private VideoDatos videoData;
    private DoubleSupplier timeSupplier;
    private BooleanSupplier playingSupplier;
    private List<VideoDatos.NoteSpan> overrideNotes;
    private double windowSeconds = 0.8;
    private long lastFrameTime;
    private long lastSampleTime;

    /**
     * These arrays are indexed by hand number 1 or 2. From the code, a bounds array holds screen
     * width at [0], maximum scroll at [1], and each note's key start and end at note*2+3 and
     * note*2+4.
     */
    private final float[][] handBounds = new float[3][];
    private final float[] smoothedX = new float[3];
    private final int[] lastPos = new int[]{-1, -1, -1};
    private final long[] holdUntil = new long[3];

    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // The playing check runs before the time supplier is called, so the default supplier
            // only reads the midi tick while midi is non-null.
            if (videoData == null || !playingSupplier.getAsBoolean()) {
                stop();
                return;
            }
            long now = SystemClock.uptimeMillis();
            // dt is 0 on the first tick, which makes the hand jump straight to its target.
            double dt = lastFrameTime == 0 ? 0 : (now - lastFrameTime) / 1000.0;
            lastFrameTime = now;

            if (now - lastSampleTime > 500) {
                handBounds[1] = activity.getKeyOffsets(1);
                handBounds[2] = activity.getKeyOffsets(2);
                lastSampleTime = now;
            }

            double time = timeSupplier.getAsDouble();
            boolean[] visible = activity.estanVisiblesScrolls();

            for (int hand = 1; hand <= 2; hand++) {
                if (!visible[hand - 1] || handBounds[hand] == null || handBounds[hand][0] <= 0) {
                    continue;
                }
                int current = (int) activity.getKeyOffsets(hand)[2];
                // A jump of more than 2 px since the last tick was not made by this tracker, so
                // tracking holds off for 3 s.
                if (lastPos[hand] >= 0 && Math.abs(current - lastPos[hand]) > 2) {
                    holdUntil[hand] = now + 3000;
                }
                if (lastPos[hand] < 0 || now < holdUntil[hand]) {
                    smoothedX[hand] = current;
                    lastPos[hand] = current;
                    continue;
                }

                float target = computeTarget(hand, time);
                if (dt <= 0) {
                    smoothedX[hand] = target;
                } else {
                    // This is exponential easing with a 0.22 s time constant. At dt 0.033 the
                    // factor is about 0.139, so going from 200 to a target of 300 gives about
                    // 213.9.
                    smoothedX[hand] += (float) ((target - smoothedX[hand]) * (1.0 - Math.exp(-dt / 0.22)));
                }

                int newOffset = Math.round(smoothedX[hand]);
                if (newOffset != current) {
                    activity.desplazaTeclado(hand, newOffset);
                }
                // The offset is read back from the activity rather than taken from newOffset, so
                // the next tick's manual-scroll test compares against the real position.
                lastPos[hand] = (int) activity.getKeyOffsets(hand)[2];
            }

            handler.postDelayed(this, 33);
        }
    };

    HandTracker(PianoActivity activity) {
        this.activity = activity;
    }

    private boolean matchesHand(VideoDatos.NoteSpan span, int hand) {
        // When playback is inactive or modoGrabado is negative, every note counts for both hands.
        if (!Boolean.TRUE.equals(activity.reproduciendo) || videoData.modoGrabado < 0) {
            return true;
        }
        return span.hand == hand;
    }

    /**
     * Keeps the current offset while both ends of the note range sit at least 6% of the width
     * inside the screen. Otherwise it centres a range that fits, or aligns its left end to the
     * margin, then clamps to 0..maximum scroll. Example: width 1000, range 1500–1800 gives a
     * desired offset of 1150.
     */
    private float computeTarget(int hand, double time) {
        float[] bounds = handBounds[hand];
        float screenWidth = bounds[0];
        float maxScroll = bounds[1];
        float margin = screenWidth * 0.06f;
        List<VideoDatos.NoteSpan> source = overrideNotes != null ? overrideNotes : videoData.notes;
        float[] range = findUpcomingRange(source, hand, time, bounds, screenWidth - margin * 2);
        float current = smoothedX[hand];
        if (range != null) {
            float first = range[0];
            float last = range[1];
            boolean minVisible = first >= current + margin;
            boolean maxVisible = last <= current + screenWidth - margin;
            if (minVisible && maxVisible) {
                return current;
            }
            float span = last - first + margin * 2;
            float desired = span <= screenWidth
                    ? (first + last) / 2 - screenWidth / 2
                    : first - margin;
            return Math.max(0, Math.min(maxScroll, desired));
        }
        return current;
    }

    /**
     * Assumes notes are sorted by start time, because the loop stops at the first note beyond the
     * window. Notes that started more than 50 ms ago are skipped. The range stops growing once
     * adding a note would exceed maxSpan, though the first note is always taken. It returns null
     * when no note qualifies.
     */
    private float[] findUpcomingRange(List<VideoDatos.NoteSpan> notes, int hand, double time, float[] bounds, float maxSpan) {
        float lastX = -Float.MAX_VALUE;
        float firstX = Float.MAX_VALUE;
        for (VideoDatos.NoteSpan note : notes) {
            if (note.startSec > time + windowSeconds) {
                break;
            }
            if (note.startSec < time - 0.05 || !matchesHand(note, hand)) {
                continue;
            }
            // Skips notes whose key has no bounds in the sampled array.
            if (note.note * 2 + 4 >= bounds.length) {
                continue;
            }
            float start = bounds[note.note * 2 + 3];
            float end = bounds[note.note * 2 + 4];
            if (end <= start) {
                continue;
            }
            float newFirst = Math.min(firstX, start);
            float newLast = Math.max(lastX, end);
            if (firstX != Float.MAX_VALUE && newLast - newFirst > maxSpan) {
                break;
            }
            lastX = newLast;
            firstX = newFirst;
        }
        return firstX == Float.MAX_VALUE ? null : new float[]{firstX, lastX};
    }

    void start(VideoDatos data) {
        if (data == null) {
            stop();
            return;
        }
        // Playback time is the midi's current tick converted to seconds by the data.
        startWithDefaultWindow(data, () -> {
            long tick = activity.midiPlayer.dameTickActual();
            return data.secondsAtTick(tick);
        }, () -> Boolean.TRUE.equals(activity.reproduciendo) && activity.midiPlayer != null);
    }

    void startWithDefaultWindow(VideoDatos data, DoubleSupplier tiempo, BooleanSupplier jugando) {
        startWithWindow(data, tiempo, jugando, 0.8);
    }

    void startWithWindow(VideoDatos data, DoubleSupplier tiempo, BooleanSupplier jugando, double ventana) {
        // Stopping first guarantees only one tick chain runs. It also clears override notes, so
        // setOverrideNotes must be called after starting.
        stop();
        overrideNotes = null;
        windowSeconds = ventana;
        // With null data or no notes, tracking simply stays stopped.
        if (data == null || data.notes.isEmpty()) {
            return;
        }
        this.videoData = data;
        this.timeSupplier = tiempo;
        this.playingSupplier = jugando;
        lastFrameTime = 0;
        lastSampleTime = 0;
        for (int j = 1; j <= 2; j++) {
            lastPos[j] = -1;
            holdUntil[j] = 0;
        }
        handler.post(tickTask);
    }

    void stop() {
        handler.removeCallbacks(tickTask);
        videoData = null;
    }

    void setOverrideNotes(List<VideoDatos.NoteSpan> notes) {
        // An empty list counts as no override, and the data's own notes are used again.
        overrideNotes = (notes == null || notes.isEmpty()) ? null : notes;
    }
}
