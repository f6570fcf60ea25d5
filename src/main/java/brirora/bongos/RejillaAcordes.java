/*
 * Draws an eight-by-eight grid of chord pads and turns multitouch into start and stop callbacks.
 * Each column has a header with its chord name above eight pads, and a pad is indexed as col * 8 +
 * line in both 64-entry state arrays. cellAt and pointerCells map pointers to pads. A pad stays
 * pressed while any pointer rests on it: AlAcorde hears tocaAcorde on the first press and
 * paraAcorde when the last pointer leaves. Callers mark pads as playing through ponEnReproduccion,
 * and either state lights a pad in the accent colour.
 */
package brirora.bongos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import brirora.lib.social.R;

public class RejillaAcordes extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cellRect = new RectF();
    private final Path cellPath = new Path();
    /**
     * Maps each pointer id to the pad it holds; several ids may share one pad.
     */
    private final SparseIntArray pointerCells = new SparseIntArray();
    /**
     * Set while at least one pointer holds the pad; this array drives the listener callbacks.
     */
    private final boolean[] pressedCells = new boolean[64];
    /**
     * Set only from outside; drawn like a press, but it sends no callbacks.
     */
    private final boolean[] playingCells = new boolean[64];
    private String[] cellNames = new String[8];
    private AlAcorde listener;
    private int accentColor = 0xFF4DD0E1;

    public interface AlAcorde {
        void paraAcorde(int col, int line);
        void tocaAcorde(int col, int line);
    }

    public RejillaAcordes(Context context) {
        super(context);
        initFont();
    }

    public RejillaAcordes(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initFont();
    }

    private int cellAt(float x, float y) {
        int viewW = getWidth();
        int viewH = getHeight();
        if (viewW == 0 || viewH == 0 || x < 0 || y < 0 || x > viewW || y > viewH) {
            return -1;
        }
        float gap = Math.max(2f, viewW * 0.004f);
        int col = (int) (x / ((viewW - 7 * gap) / 8f + gap));
        int line = (int) ((y - viewH * 0.11f) / ((viewH - viewH * 0.11f) / 8f));
        return Math.max(0, Math.min(7, col)) * 8 + Math.max(0, Math.min(7, line));
    }

    /**
     * Mixes each RGB channel linearly, with the fraction clamped to 0..1. The inputs' alpha is
     * ignored and the result is always opaque; fraction 0.5 lands halfway between the two colours
     * in each channel.
     */
    private static int blendColor(int colorA, int colorB, float fraction) {
        float factor = Math.max(0f, Math.min(1f, fraction));
        int r1 = (colorA >> 16) & 0xFF;
        int g1 = (colorA >> 8) & 0xFF;
        int b1 = colorA & 0xFF;
        int r2 = (colorB >> 16) & 0xFF;
        int g2 = (colorB >> 8) & 0xFF;
        int b2 = colorB & 0xFF;
        int a = 0xFF000000;
        int r = (int) (r1 + (r2 - r1) * factor);
        int g = (int) (g1 + (g2 - g1) * factor);
        int b = (int) (b1 + (b2 - b1) * factor);
        return a | (r << 16) | (g << 8) | b;
    }

    /**
     * Falls back to DEFAULT_BOLD when the font throws or comes back null.
     */
    private void initFont() {
        Typeface tf = null;
        try {
            tf = ResourcesCompat.getFont(getContext(), R.font.montserrat_bold);
        } catch (Exception ignored) {}
        textPaint.setTypeface(tf != null ? tf : Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Clears only the playing marks; pressed pads get no callback.
     */
    public void apagaReproduccion() {
        int i = 0;
        while (true) {
            if (i >= playingCells.length) {
                invalidate();
                return;
            } else {
                playingCells[i] = false;
                i++;
            }
        }
    }

    public boolean hayAlgunaPulsada() {
        for (boolean pressed : pressedCells) {
            if (pressed) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses the same gap, width and header rules as cellAt, so the drawn pads match hit
        // testing; only cellAt lacks the 1-pixel header floor. Each column is clipped to a rounded
        // rectangle while its background, header band, divider and pads are drawn, then restored
        // so the outline and label are drawn unclipped.
        int viewW = getWidth();
        int viewH = getHeight();
        if (viewW == 0 || viewH == 0) {
            return;
        }
        fillPaint.reset();
        fillPaint.setAntiAlias(true);
        float gap = Math.max(2f, viewW * 0.004f);
        float cellW = (viewW - 7 * gap) / 8f;
        float cornerR = Math.min(cellW * 0.12f, viewH * 0.05f);
        float headerH = Math.max(viewH * 0.11f, 1f);
        float cellH = (viewH - headerH) / 8f;
        float textSize = Math.min(headerH * 0.72f, cellW * 0.34f);
        for (int col = 0; col < 8; col++) {
            float x1 = col * (cellW + gap);
            float x2 = x1 + cellW;
            cellRect.set(x1, 0f, x2, viewH);
            cellPath.reset();
            cellPath.addRoundRect(cellRect, cornerR, cornerR, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(cellPath);
            fillPaint.reset();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setShader(new LinearGradient(0f, 0f, 0f, viewH, 0xFF2A2733, 0xFF121017, Shader.TileMode.CLAMP));
            canvas.drawRect(x1, 0f, x2, viewH, fillPaint);
            fillPaint.setShader(null);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(0x59000000);
            canvas.drawRect(x1, 0f, x2, headerH, fillPaint);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(Math.max(1f, viewH * 0.004f));
            fillPaint.setColor((accentColor & 0x00FFFFFF) | 0x66000000);
            canvas.drawLine(x1, headerH, x2, headerH, fillPaint);
            float pad = Math.max(1.5f, cellH * 0.1f);
            float xPad = Math.max(2f, cellW * 0.06f);
            float pillR = Math.min(xPad * 1.6f, cellH * 0.3f);
            for (int line = 0; line < 8; line++) {
                float top = headerH + line * cellH + pad;
                float bot = headerH + (line + 1) * cellH - pad;
                boolean active = pressedCells[col * 8 + line] || playingCells[col * 8 + line];
                cellRect.set(x1 + xPad, top, x2 - xPad, bot);
                fillPaint.setAlpha(255);
                fillPaint.setStyle(Paint.Style.FILL);
                if (active) {
                    fillPaint.setColor(0xFF000000 | (accentColor & 0x00FFFFFF));
                } else if (line == 4) {
                    fillPaint.setColor(blendColor(0xFF2E4B52, 0xFF23383E, 0.5f));
                } else {
                    float fraction = line / 7.0f;
                    fillPaint.setColor(blendColor(0xFF413E4E, 0xFF191721, fraction));
                }
                canvas.drawRoundRect(cellRect, pillR, pillR, fillPaint);
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setStrokeWidth(Math.max(1f, cellH * 0.05f));
                fillPaint.setColor(active ? 0x8CFFFFFF : 0x1AFFFFFF);
                canvas.drawLine(x1 + xPad + pillR, top + 1f, x2 - xPad - pillR, top + 1f, fillPaint);
                fillPaint.setColor(0x59000000);
                canvas.drawLine(x1 + xPad + pillR, bot, x2 - xPad - pillR, bot, fillPaint);
            }
            canvas.restore();
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(Math.max(1f, viewH * 0.003f));
            fillPaint.setColor(0x3DFFFFFF);
            cellRect.set(x1, 0f, x2, viewH);
            canvas.drawRoundRect(cellRect, cornerR, cornerR, fillPaint);
            String chordName = cellNames[col];
            if (chordName == null) {
                chordName = "";
            }
            textPaint.setTextSize(textSize);
            // A label wider than the column minus its corners is scaled down in proportion: size
            // 30, room 80 and width 100 give 24. The measured > 0 check keeps an empty name from
            // dividing by zero.
            float available = cellW - cornerR * 2f;
            float measured = textPaint.measureText(chordName);
            if (measured > available && measured > 0) {
                textPaint.setTextSize(textSize * available / measured);
            }
            textPaint.setColor(accentColor);
            // Centres the text vertically in the header, because ascent is negative and descent is
            // positive.
            float ty = headerH * 0.5f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(chordName, (x1 + x2) / 2f, ty, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Move re-tests every pointer: it releases the old pad and presses the new one, so sliding
        // across pads retriggers chords and sliding off the view only releases. Up and cancel
        // release everything, pointer up releases just that pointer, and other actions return
        // false.
        int action = motionEvent.getActionMasked();
        int idx = motionEvent.getActionIndex();
        // Down and pointer down fall through to the press below.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP) {
                sueltaTodo();
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                for (int i = 0; i < motionEvent.getPointerCount(); i++) {
                    int pointerId = motionEvent.getPointerId(i);
                    int pointedCell = cellAt(motionEvent.getX(i), motionEvent.getY(i));
                    int previousCell = pointerCells.get(pointerId, -1);
                    if (pointedCell != previousCell) {
                        releasePointer(pointerId);
                        if (pointedCell != -1) {
                            pressPointer(pointerId, pointedCell);
                        }
                    }
                }
                return true;
            }
            if (action == MotionEvent.ACTION_CANCEL) {
                sueltaTodo();
                return true;
            }
            if (action != MotionEvent.ACTION_POINTER_DOWN) {
                if (action != MotionEvent.ACTION_POINTER_UP) {
                    return false;
                }
                releasePointer(motionEvent.getPointerId(idx));
                return true;
            }
        }
        int pId = motionEvent.getPointerId(idx);
        int cellIdx = cellAt(motionEvent.getX(idx), motionEvent.getY(idx));
        if (cellIdx != -1) {
            pressPointer(pId, cellIdx);
        }
        return true;
    }

    /**
     * Calls tocaAcorde only when no other pointer already held the pad, so a second finger on a
     * sounding pad adds no new chord.
     */
    private void pressPointer(int pointerId, int cellIndex) {
        pointerCells.put(pointerId, cellIndex);
        if (!pressedCells[cellIndex]) {
            pressedCells[cellIndex] = true;
            AlAcorde al = listener;
            if (al != null) {
                al.tocaAcorde(cellIndex / 8, cellIndex % 8);
            }
        }
        invalidate();
    }

    /**
     * The pad stays pressed, with no callback, while another pointer still maps to it. With two
     * fingers on pad 18, lifting one keeps it pressed; lifting the second clears it and calls
     * paraAcorde(2, 2).
     */
    private void releasePointer(int pointerId) {
        int cellIndex = pointerCells.get(pointerId, -1);
        if (cellIndex == -1) {
            return;
        }
        pointerCells.delete(pointerId);
        for (int i = 0; i < pointerCells.size(); i++) {
            if (pointerCells.valueAt(i) == cellIndex) {
                invalidate();
                return;
            }
        }
        pressedCells[cellIndex] = false;
        AlAcorde al = listener;
        if (al != null) {
            al.paraAcorde(cellIndex / 8, cellIndex % 8);
        }
        invalidate();
    }

    public void ponColorAcento(int color) {
        accentColor = color;
        invalidate();
    }

    public void ponEnReproduccion(int col, int line, boolean playing) {
        if (col >= 0 && line >= 0 && col < 8 && line < 8) {
            playingCells[(col * 8) + line] = playing;
            invalidate();
        }
    }

    /**
     * Only an array of exactly eight names is taken. It is kept by reference, so later changes to
     * it show on the next redraw.
     */
    public void ponNombres(String[] names) {
        if (names == null || names.length != 8) {
            return;
        }
        cellNames = names;
        invalidate();
    }

    public void ponOyente(AlAcorde listener) {
        this.listener = listener;
    }

    /**
     * Calls paraAcorde for each pressed pad, then drops every pointer mapping; the playing marks
     * are kept.
     */
    public void sueltaTodo() {
        int i = 0;
        while (true) {
            if (i >= pressedCells.length) {
                pointerCells.clear();
                invalidate();
                return;
            } else {
                if (pressedCells[i]) {
                    pressedCells[i] = false;
                    AlAcorde al = listener;
                    if (al != null) {
                        al.paraAcorde(i / 8, i % 8);
                    }
                }
                i++;
            }
        }
    }
}
