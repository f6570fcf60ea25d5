/*
 * Draws falling notes for a scored lesson: each frame it reads the lesson clock, the song's notes
 * and their score state, and paints them descending toward a hit line whose timing windows show as
 * coloured bands. Lane positions come from key offsets fetched from the running PianoActivity,
 * refreshed at most every half second, and only the strip visible inside an enclosing
 * HorizontalScrollView is painted. Nothing beyond the background appears until setScoringMode is
 * given a lesson; it also precomputes, per note, the next start on the same key, which caps the
 * drawn note length. Paints and rects are reused across frames.
 */
package brirora.bongos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;

import androidx.core.content.res.ResourcesCompat;

import brirora.piano.solo.hd.R;

import java.lang.ref.Reference;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CascadaNotas extends View {
    // Segundos que tarda una nota en bajar desde el limite superior hasta la linea de golpe.
    private static final double LOOK_AHEAD_SECONDS = 1.1;
    /**
     * Notes whose start and end are both older than this many seconds stop being drawn.
     */
    private static final double POST_END_SECONDS = 0.6;
    /**
     * Minimum milliseconds between refreshes of key offsets and overlap values taken from the
     * activity.
     */
    private static final long METRICS_INTERVAL_MS = 500;
    /**
     * Upper bound on keys scanned for guide lines; the scan stops earlier when the offsets run
     * out.
     */
    private static final int NOTE_COUNT = 85;

    // Geometria y buffers reutilizados.
    private final Path arrowPath = new Path();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint laneLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF noteRect = new RectF();
    /**
     * Shared rectangle for the trail and the top highlight; each use sets it before drawing.
     */
    private final RectF scratchRect = new RectF();
    private final Paint reflectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint feedbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private ScoringLessonMode scoringMode;
    /**
     * Lane edges from the activity: key k spans offsets[2k+3] to offsets[2k+4]. Null forces a
     * refresh on the next draw.
     */
    private float[] keyOffsets;
    /**
     * Widths hidden at the left and right of the visible strip; notes under them are shown as edge
     * arrows instead.
     */
    private float sideOverlap;
    private float rightOverlap;
    /**
     * Height from the activity, clamped in onDraw to half the view, used as the top limit notes
     * fall from.
     */
    private float strength;
    private long metricsTime;
    /**
     * Keyed by note identity; holds the start time of the next note on the same pitch, only when
     * that start is later.
     */
    private final IdentityHashMap noteDurations = new IdentityHashMap<>();
    /**
     * Upper-cased labels indexed by feedback kind, rebuilt with the current locale on each
     * setScoringMode.
     */
    private String[] feedbackTexts;

    public CascadaNotas(Context context) {
        this(context, null);
    }

    public CascadaNotas(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.2f * density);
        laneLinePaint.setStrokeCap(Paint.Cap.ROUND);
        feedbackPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16f * density);
        textPaint.setShadowLayer(6f * density, 0, 0, 0xCC000000);
        Typeface font = null;
        try {
            font = ResourcesCompat.getFont(context, lib.brirora.libmidi.R.font.montserrat_medium);
        } catch (Exception ignored) { }
        textPaint.setTypeface(Typeface.create(font == null ? Typeface.DEFAULT : font, Typeface.BOLD));
    }

    /**
     * Asigna la leccion y guarda, para cada nota, el inicio de la siguiente nota en la misma tecla.
     */
    void setScoringMode(ScoringLessonMode mode) {
        scoringMode = mode;
        noteDurations.clear();
        if (mode != null) {
            Map lastStart = new HashMap<>();
            List<MidiScore.NoteSpan> notes = mode.getSong().notes;
            // Walking backwards lets lastStart hold the nearest later start per pitch; e.g. notes
            // on pitch 60 at 1.0 s and 1.5 s store 1.5 for the first. A second note with the same
            // start is not stored, since the start must be strictly later.
            for (int index = notes.size() - 1; index >= 0; index--) {
                MidiScore.NoteSpan note = notes.get(index);
                Double following = (Double) lastStart.get(note.pitch);
                if (following != null && following > note.startTime) {
                    noteDurations.put(note, following);
                }
                lastStart.put(note.pitch, note.startTime);
            }
        }
        // Dropped so the next draw fetches offsets for the new lesson at once.
        keyOffsets = null;
        Locale locale = Locale.getDefault();
        feedbackTexts = new String[]{
                getContext().getString(R.string.leccion_perfecto).toUpperCase(locale),
                getContext().getString(R.string.leccion_pronto).toUpperCase(locale),
                getContext().getString(R.string.leccion_fallo).toUpperCase(locale),
                getContext().getString(R.string.leccion_tarde).toUpperCase(locale)
        };
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float viewLeft = 0;
        float viewRight = width;
        // Without a scrolling ancestor the full view width is painted.
        HorizontalScrollView scrollView = buscarScrollView();
        if (scrollView != null) {
            viewLeft = scrollView.getScrollX();
            viewRight = viewLeft + scrollView.getWidth();
        }
        canvas.drawRect(viewLeft, 0, viewRight, height, backgroundPaint);
        ScoringLessonMode mode = scoringMode;
        if (mode == null) return;

        Reference ref = PianoActivity.activityRef;
        PianoActivity activity = ref != null ? (PianoActivity) ref.get() : null;
        long now = SystemClock.uptimeMillis();
        // Refreshes when offsets are missing or older than the interval; with no reachable
        // activity the old values stay.
        if (activity != null && (keyOffsets == null || now - metricsTime > METRICS_INTERVAL_MS)) {
            keyOffsets = activity.getKeyOffsets(1);
            strength = activity.getOverlapHeight(this);
            float[] overlap = activity.calculaSolapeRueda(scrollView);
            sideOverlap = overlap[0];
            rightOverlap = overlap[1];
            metricsTime = now;
        }
        float[] offsets = keyOffsets;
        // Only the background is drawn until offsets have been fetched at least once.
        if (offsets == null) return;

        double currentTime = mode.obtieneTiempo();
        // Top of the falling area, kept between 0 and half the view height.
        float limit = Math.max(0, Math.min(height * 0.5f, strength));
        double bad = mode.getHitWindow();
        double miss = mode.getMissWindow();
        double perfect = mode.getPerfectWindow();
        // La linea de golpe se coloca segun la ventana tardia y el tiempo fijo de previsualizacion.
        float arrowY = (float) ((height - 12 * density + limit * miss / LOOK_AHEAD_SECONDS)
                / (miss / LOOK_AHEAD_SECONDS + 1));
        // Together these put the bottom of the late band 12 dp above the view bottom: with height
        // 1000, density 1, limit 100, miss 0.22 s, arrowY = (988 + 20) / 1.2 = 840, speed 740 /
        // 1.1 ≈ 673 px/s, so badBottom ≈ 840 + 148 = 988.
        float pixelsPerSecond = (float) ((arrowY - limit) / LOOK_AHEAD_SECONDS);
        float pitchBarWidth = 3 * density;
        float maxTail = 18 * density;
        float releaseRateAllowance = 3 * density;
        // Note width is half of key 0's lane, or half of 40 dp when offsets are too short, and
        // never below 8 dp.
        float holdWidth = Math.max(8 * density,
                (offsets.length > 4 ? offsets[4] - offsets[3] : 40 * density) * 0.5f);

        // Guias en las teclas blancas visibles; la de cada do es mas marcada.
        for (int note = 0; note < NOTE_COUNT; note += 1) {
            int start = note * 2;
            // Stops once a key's right edge index would fall outside the offsets array.
            if (start + 4 >= offsets.length) break;
            if (isBlackKey(note)) continue;
            float line = offsets[start + 3];
            if (line < viewLeft || line > viewRight) continue;
            // Every twelfth key gets the brighter guide.
            strokePaint.setColor(note % 12 == 0 ? 0x22FFFFFF : 0x0BFFFFFF);
            canvas.drawLine(line, 0, line, height, strokePaint);
        }

        // The band spans from the early limit (bad seconds before the line) to the late limit
        // (miss seconds after).
        float badTop = arrowY - (float) (bad * pixelsPerSecond);
        float badBottom = arrowY + (float) (miss * pixelsPerSecond);
        fillPaint.setShader(new LinearGradient(0, badTop, 0, badBottom,
                new int[]{0x0DFF9800, 0x3DFF9800, 0x0DFF9800},
                new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP));
        canvas.drawRect(viewLeft, badTop, viewRight, badBottom, fillPaint);
        // The green band spans the perfect window on each side of the line plus a 4 dp margin.
        float perfectHalf = (float) (perfect * pixelsPerSecond);
        float perfectMargin = 4 * density;
        // Franja de la ventana perfecta, mas intensa en el centro.
        float pTop = arrowY - perfectHalf - perfectMargin;
        float pBottom = arrowY + perfectHalf + perfectMargin;
        fillPaint.setShader(new LinearGradient(0, pTop, 0, pBottom,
                new int[]{
                        0x0076FF03, 0x5976FF03, 0xA676FF03,
                        0x5976FF03, 0x0076FF03},
                new float[]{0, 0.3f, 0.5f, 0.7f, 1}, Shader.TileMode.CLAMP));
        canvas.drawRect(viewLeft, pTop, viewRight, pBottom, fillPaint);
        fillPaint.setShader(null);

        // A broad faint stroke, then a thin strong one on top, outline each band edge.
        laneLinePaint.setStrokeWidth(4 * density);
        laneLinePaint.setColor(0x26FF9800);
        canvas.drawLine(viewLeft, badTop, viewRight, badTop, laneLinePaint);
        canvas.drawLine(viewLeft, badBottom, viewRight, badBottom, laneLinePaint);

        laneLinePaint.setStrokeWidth(density);
        // Linea fina sobre el borde ancho de la ventana.
        laneLinePaint.setColor(0xB3FF9800);
        canvas.drawLine(viewLeft, badTop, viewRight, badTop, laneLinePaint);
        canvas.drawLine(viewLeft, badBottom, viewRight, badBottom, laneLinePaint);

        canvas.save();
        // Notes are clipped to the area between the top limit and the view bottom; restored after
        // both passes.
        canvas.clipRect(viewLeft, limit, viewRight, height);
        float visibleLeft = viewLeft + sideOverlap;
        float visibleRight = viewRight - rightOverlap;

        // Primero las notas de la otra mano y despues, encima, las que se deben tocar.
        int firstHand = mode.hasHand() ? 0 : 1;
        // When hasHand() is true, pass 0 draws the other hand's notes first, so the playable ones
        // of pass 1 paint over them. Otherwise every note is playable and only pass 1 runs.
        for (int handPass = firstHand; handPass < 2; handPass += 1) {
            for (MidiScore.NoteSpan note : (List<MidiScore.NoteSpan>) mode.getSong().notes) {
                // Stopping here leaves every later note undrawn, so the loop relies on the notes
                // being ordered by start time.
                if (note.startTime > currentTime + 1.1550000000000002) break;
                // Skipped only when both start and end are older than the post-end margin.
                if (note.endTime < currentTime - POST_END_SECONDS && note.startTime < currentTime - POST_END_SECONDS) {
                    continue;
                }
                boolean fallingNowPlayable = mode.belongsToHand(note);
                // Pass 0 keeps only the other hand's notes and pass 1 only the playable ones.
                if (fallingNowPlayable != (handPass == 1)) continue;
                int key = note.pitch;
                int leftIndex = key * 2;
                // Pitches beyond the offset array have no lane and are not drawn.
                if (leftIndex + 4 >= offsets.length) continue;
                float guideLeft = offsets[leftIndex + 3];
                float guideRight = offsets[leftIndex + 4];
                float centre = (guideLeft + guideRight) / 2;
                // Width is the smaller of the hold width and 85 % of the lane, centred on the
                // lane.
                float guideWidth = Math.min(holdWidth, (guideRight - guideLeft) * 0.85f);
                float left = centre - guideWidth / 2;
                float right = centre + guideWidth / 2;

                Double redAttack = (Double) noteDurations.get(note);
                float theme = redAttack == null
                        ? Float.MAX_VALUE
                        : (float) ((redAttack - note.startTime) * pixelsPerSecond) - releaseRateAllowance;
                // Body length is the gap to the next same-key start minus 3 dp, clamped to 6–18
                // dp. E.g. density 1, 600 px/s and a 0.02 s gap give 12 − 3 = 9 px; with no
                // following note it is 18 px.
                float tailLength = Math.max(6 * density, Math.min(maxTail, theme));
                // La nota se centra en su posicion de llegada.
                float arrivalY = arrowY - (float) ((note.startTime - currentTime) * pixelsPerSecond);
                float dentroTop = arrivalY - tailLength * 0.5f;
                float dentroBottom = arrivalY + tailLength * 0.5f;
                // The trail's end uses the earlier of the note's end and the next same-key start.
                double scheduledEnd = redAttack == null ? note.endTime : Math.min(note.endTime, redAttack);
                float bottom = arrowY - (float) ((scheduledEnd - currentTime) * pixelsPerSecond);
                // Trail top is 3 dp below that end, never above limit minus 4 dp.
                float tailTop = Math.max(limit - 4 * density, bottom + releaseRateAllowance);
                // Skipped when the body is wholly above the limit or body and trail are both below
                // the view.
                if (dentroBottom < limit || Math.min(dentroTop, tailTop) > height) continue;

                // Hand 2 gets blue; every other value gets green.
                int handColor = note.hand == 2 ? 0xFF00B8F0 : 0xFF00E676;
                if (right < visibleLeft || left > visibleRight) {
                    // Nota tapada por el desplazamiento: flecha en el borde hacia su lado.
                    if (fallingNowPlayable && arrivalY > limit + tailLength && arrivalY < arrowY) {
                        int direction = left > visibleRight ? 1 : (left == visibleRight ? 0 : -1);
                        drawArrow(canvas, direction > 0, direction > 0 ? visibleRight : visibleLeft,
                                arrivalY, handColor);
                    }
                    continue;
                }
                boolean blackKey = isBlackKey(key);
                ScoringLessonMode.ScoreNote state = fallingNowPlayable
                        ? mode.getScoreNote(note) : null;
                // No score note, or a note of the other hand, counts as outcome 0.
                int outcome = state == null ? 0 : state.state;
                boolean fullHit = outcome == 2;
                boolean completedMiss = outcome == 1;
                // Active means playable, still at outcome 0, and within the early and late windows
                // around its start.
                boolean active = fallingNowPlayable && outcome == 0
                        && currentTime - note.startTime >= -bad
                        && currentTime - note.startTime <= miss;
                // Outcome 2 paints red; outcome 1 paints green when the score note was hit, orange
                // otherwise.
                if (fullHit) handColor = 0xFFFF5252; else if (completedMiss) {
                    handColor = state.hit ? 0xFF76FF03 : 0xFFFF9800;
                }

                int alpha = fallingNowPlayable ? 0xFF : 0x9C;
                // Black-key notes use a colour scaled to 32 % so they read darker than white-key
                // notes.
                int color = blackKey ? scaleColor(handColor, 0.32f) : handColor;
                // A thin trail is drawn only when it reaches more than 8 dp above the body's top.
                if (tailTop < dentroTop - 8 * density) {
                    float trail = Math.max(3 * density, guideWidth * 0.28f);
                    scratchRect.set(centre - trail / 2, tailTop, centre + trail / 2, arrivalY);
                    fillPaint.setShader(null);
                    fillPaint.setColor(withAlpha(handColor, fallingNowPlayable ? 0x8C : 0x50));
                    canvas.drawRoundRect(scratchRect, trail / 2, trail / 2, fillPaint);
                }
                noteRect.set(left, dentroTop, right, dentroBottom);
                // Half of the shorter side, giving fully rounded ends.
                float radius = Math.min(noteRect.width(), noteRect.height()) / 2;

                // Halo alrededor de la nota, mas amplio si esta activa o ya tocada.
                if (!fullHit) {
                    int silverAlpha = !fallingNowPlayable ? 0x1E
                            : active ? 0x90 : completedMiss ? 0x80 : 0x38;
                    float silverSpread = !active && !completedMiss ? pitchBarWidth : pitchBarWidth * 2.2f;
                    fillPaint.setShader(null);
                    fillPaint.setColor(withAlpha(active ? 0xFFFFFFFF : handColor, silverAlpha));
                    // Negative inset grows the rect for the halo; the next inset restores it to
                    // the note bounds.
                    noteRect.inset(-silverSpread, -silverSpread);
                    canvas.drawRoundRect(noteRect, radius + silverSpread, radius + silverSpread, fillPaint);
                    noteRect.inset(silverSpread, silverSpread);
                }

                // The shader overrides this colour; the four stops darken both edges and lighten
                // the left-centre.
                fillPaint.setColor(0xFF000000);
                fillPaint.setShader(new LinearGradient(noteRect.left, 0, noteRect.right, 0,
                        new int[]{
                                withAlpha(scaleColor(color, 0.75f), alpha),
                                withAlpha(lightenColor(color), alpha),
                                withAlpha(color, alpha),
                                withAlpha(scaleColor(color, 0.75f), alpha)
                        },
                        new float[]{0, 0.32f, 0.62f, 1}, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(noteRect, radius, radius, fillPaint);
                // Brillo en la parte superior de la nota.
                if (noteRect.height() > 8 * density) {
                    scratchRect.set(noteRect.left + noteRect.width() * 0.18f,
                            noteRect.top + noteRect.height() * 0.12f,
                            noteRect.right - noteRect.width() * 0.18f,
                            noteRect.top + noteRect.height() * 0.46f);
                    // Highlight alpha is 0x8C for playable and 0x40 for other notes, cut to 45 %
                    // on black keys; e.g. 0x8C × 45 / 100 = 63.
                    fillPaint.setShader(new LinearGradient(0, scratchRect.top, 0, scratchRect.bottom,
                            withAlpha(0xFFFFFFFF, (fallingNowPlayable ? 0x8C : 0x40)
                                    * (blackKey ? 45 : 100) / 100), 0x00FFFFFF, Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(scratchRect, scratchRect.height() / 2, scratchRect.height() / 2, fillPaint);
                }

                fillPaint.setShader(null);
                strokePaint.setColor(active ? 0xFFFFFFFF : withAlpha(lightenColor(handColor),
                        blackKey ? (fallingNowPlayable ? 255 : 140)
                                : (fallingNowPlayable ? 176 : 96)));
                // Black keys get a thicker stroke drawn 1 density inside the body; the width is
                // then reset to the 1.2 dp set in the constructor.
                if (blackKey) {
                    strokePaint.setStrokeWidth(2.4f * density);
                    noteRect.inset(density, density);
                    canvas.drawRoundRect(noteRect, radius, radius, strokePaint);
                    noteRect.inset(-density, -density);
                    strokePaint.setStrokeWidth(1.2f * density);
                } else {
                    canvas.drawRoundRect(noteRect, radius, radius, strokePaint);
                }
                // Destello en la linea de golpe mientras la nota suena.
                if (note.startTime <= currentTime && currentTime <= note.endTime
                        && (!fallingNowPlayable || completedMiss)) {
                    // Glow is at least 24 dp in radius, or 1.3 times the note width if larger,
                    // centred on the hit line.
                    float spotRadius = Math.max(noteRect.width() * 1.3f, 24 * density);
                    reflectionPaint.setShader(new RadialGradient(
                            centre, arrowY, spotRadius, withAlpha(lightenColor(handColor),
                            fallingNowPlayable ? 0xCC : 0x66), withAlpha(handColor, 0x00),
                            Shader.TileMode.CLAMP));
                    canvas.drawCircle(centre, arrowY, spotRadius, reflectionPaint);
                }
            }
        }
        canvas.restore();

        // Each effect fades over 650 ms; e.g. at 325 ms progress is 0.5, the ring has radius 25
        // dp, stroke 2 dp and alpha 110.
        for (ScoringLessonMode.Feedback effect : (List<ScoringLessonMode.Feedback>) mode.feedback) {
            int effectIndex = effect.key * 2;
            if (effectIndex + 4 >= offsets.length) continue;
            float effectX = (offsets[effectIndex + 3] + offsets[effectIndex + 4]) / 2;
            // Effects up to 80 dp outside the visible strip are still drawn so rising text near an
            // edge is not cut early.
            if (effectX < viewLeft - 80 * density || effectX > viewRight + 80 * density) continue;
            float progress = Math.min(1, (now - effect.time) / 650f);
            int color = effect.kind == 0 ? 0xFF76FF03
                    : effect.kind == 2 ? 0xFFFF5252 : 0xFFFF9800;
            // Kind 2 shows only its label with no expanding ring.
            if (effect.kind != 2) {
                feedbackPaint.setColor(withAlpha(color, (int) ((1 - progress) * 220)));
                feedbackPaint.setStrokeWidth((3 - progress * 2) * density);
                canvas.drawCircle(effectX, arrowY, (8 + 34 * progress) * density, feedbackPaint);
            }
            textPaint.setColor(withAlpha(color, (int) ((1 - progress) * 255)));
            textPaint.setShadowLayer(6 * density, 0, 0, withAlpha(0xFF000000, (int) ((1 - progress) * 204)));
            // Label rises 30 dp over the fade, starting 16 dp above the hit line.
            canvas.drawText(feedbackTexts[effect.kind], effectX, arrowY - 16 * density - progress * 30 * density,
                    textPaint);
        }
    }

    private static boolean isBlackKey(int key) {
        // Keys whose position in the 12-step cycle is 1, 3, 6, 8 or 10 count as black.
        int note = key % 12;
        return note == 1 || note == 3 || note == 6 || note == 8 || note == 10;
    }

    /**
     * Result is always opaque; e.g. 0xFF00E676 scaled by 0.32 gives 0xFF004925.
     */
    private static int scaleColor(int color, float factor) {
        int red = (int) (((color >> 16) & 0xFF) * factor);
        int green = (int) (((color >> 8) & 0xFF) * factor);
        int blue = (int) ((color & 0xFF) * factor);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    // Acerca cada canal un tercio hacia el blanco.
    private static int lightenColor(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        // E.g. channel 0 becomes 85 and 230 becomes 238; 255 stays 255. The result is always
        // opaque.
        return 0xFF000000 | ((red + (255 - red) / 3) << 16)
                | ((green + (255 - green) / 3) << 8) | (blue + (255 - blue) / 3);
    }

    private static int withAlpha(int color, int alpha) {
        // Alpha is clamped to 0–255, so fades computed past their range stay valid.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    private void drawArrow(Canvas canvas, boolean right, float edgeX, float y, int color) {
        float size = 9 * density;
        float padding = 3 * density;
        // The tip sits 3 dp inside the edge and points outward; the base lies 9 dp further in,
        // 14.4 dp tall.
        float tipX = right ? edgeX - padding : edgeX + padding;
        float backX = right ? tipX - size : tipX + size;
        arrowPath.reset();
        arrowPath.moveTo(tipX, y);
        arrowPath.lineTo(backX, y - size * 0.8f);
        arrowPath.lineTo(backX, y + size * 0.8f);
        arrowPath.close();
        fillPaint.setShader(null);
        fillPaint.setColor(withAlpha(color, 0xE0));
        canvas.drawPath(arrowPath, fillPaint);
    }

    private HorizontalScrollView buscarScrollView() {
        ViewParent parent = getParent();
        // Walks up every ancestor and returns null if none is a HorizontalScrollView.
        while (parent != null && !(parent instanceof HorizontalScrollView)) {
            parent = parent.getParent();
        }
        return (HorizontalScrollView) parent;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The background gradient spans the new height, so it is rebuilt on each size change.
        backgroundPaint.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0xFF0A0B0D, 0xFF0F1A1D, 0xFF123036},
                new float[]{0, 0.6f, 1}, Shader.TileMode.CLAMP));
        // Lane positions may change with size, so they are refetched on the next draw.
        keyOffsets = null;
    }
}
