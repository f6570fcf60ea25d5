/*
 * Draws a vertical thumb wheel seen edge-on: ridges sit at fixed angular steps on a cylinder and
 * are projected to y by the sine of their angle, and a metal bezel band covers the wheel at the
 * angle chosen by position. onSizeChanged builds the size-dependent shaders and the clip path, and
 * onDraw draws nothing until that has run. setPosicion clamps the value and invalidates, so each
 * redraw turns ridges and bezel together by the same offset. One Paint, RectF and set of Paths are
 * reused by every draw step, so each step sets the shader and color it needs first.
 */
package brirora.bongos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class RuedaPitchView extends View {
    /**
     * Half the visible arc: angles of plus or minus this value project exactly onto the top and
     * bottom edges of the view.
     */
    private static final double MAX_ANGLE = Math.toRadians(76.0);
    /**
     * Angle the bezel reaches at position 0 or 1; position .5 keeps it centred.
     */
    private static final double POSITION_ANGLE = Math.toRadians(58.0);
    /**
     * Half the angular height of the bezel; ridges within this of the offset are skipped so none
     * show under it.
     */
    private static final double GAP_ANGLE = Math.toRadians(14.5);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final Path bodyPath = new Path();
    private final Path framePath = new Path();
    private final RectF rect = new RectF();

    private float position = .5f;

    private Shader vignetteShader;
    private Shader topShader;
    private Shader bottomShader;

    public RuedaPitchView(Context context) {
        super(context);
    }

    public RuedaPitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RuedaPitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Clamps alpha*255 into 0..255 and puts it in the top byte, keeping the RGB; e.g. alpha .565
     * rounds to 144, giving 0x90 over the given color.
     */
    private static int withAlpha(float alpha, int color) {
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        return (a << 24) | (color & 0x00ffffff);
    }

    /**
     * Paints the bezel between top and bottom in layers, each over the last: dark backing, a
     * vertical metal gradient, darkening toward the side edges, a shadow over the top 30%, a thin
     * highlight just above top, a sheen and a bright lip near the bottom, then the side frame.
     */
    private void drawBezel(Canvas canvas, float width, float stroke, float top, float bottom) {
        float h = bottom - top;

        paint.setShader(null);
        paint.setColor(0xFF08090A);
        canvas.drawRect(0, top, width, bottom, paint);

        addWheelOutline(bodyPath, width, stroke, top, bottom, 0);
        paint.setShader(new LinearGradient(
                0, top, 0, bottom,
                new int[]{0xFF0A0C0E, 0xFF181C1F, 0xFF30363B, 0xFF454D53, 0xFF626B72, 0xFF78828A},
                new float[]{0f, .14f, .36f, .62f, .86f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawPath(bodyPath, paint);

        paint.setShader(new LinearGradient(
                0, 0, width, 0,
                new int[]{0x70000000, 0x1C000000, 0x00000000, 0x1C000000, 0x70000000},
                new float[]{0f, .25f, .5f, .75f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawPath(bodyPath, paint);

        paint.setShader(new LinearGradient(
                0, top, 0, top + h * .30f,
                new int[]{0xC8000000, 0x00000000},
                null,
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, top, width, top + h * .30f, paint);
        paint.setShader(null);

        paint.setColor(0x38FFFFFF);
        rect.set(stroke * 2.5f, top - stroke * 1.3f, width - stroke * 2.5f, top);
        canvas.drawRoundRect(rect, stroke * .6f, stroke * .6f, paint);

        paint.setShader(new LinearGradient(
                0, bottom - h * .095f, 0, bottom - h * .024f,
                new int[]{0x00FFFFFF, 0x2CFFFFFF},
                null,
                Shader.TileMode.CLAMP));
        canvas.drawRect(stroke * 1.5f, bottom - h * .095f, width - stroke * 1.5f, bottom - h * .024f, paint);
        paint.setShader(null);

        paint.setColor(0xFFC6CED4);
        rect.set(stroke * 2f, bottom - h * .029f, width - stroke * 2f, bottom - h * .003f);
        canvas.drawRoundRect(rect, stroke * 1.1f, stroke * 1.1f, paint);

        // Both outlines share the same top and bottom edges, so the even-odd fill leaves only the
        // strip between them along the curved sides, stroke*1.1 wide.
        framePath.reset();
        framePath.setFillType(Path.FillType.EVEN_ODD);
        addWheelOutline(framePath, width, stroke, top, bottom, 0);
        addWheelOutline(framePath, width, stroke, top, bottom, stroke * 1.1f);
        paint.setShader(new LinearGradient(
                0, top, 0, bottom,
                new int[]{0x08FFFFFF, 0x3CFFFFFF, 0x14FFFFFF},
                new float[]{0f, .5f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawPath(framePath, paint);
        paint.setShader(null);
    }

    /**
     * The outline's top and bottom edges span left to right while the sides bow inward by stroke*4
     * at mid-height, with capHeight, 27% of the height, setting where the curves bend. Only the
     * inset 0 call resets target, so a later call with an inset adds a narrower outline to the
     * same path.
     */
    private void addWheelOutline(Path target, float width, float stroke, float top, float bottom, float inset) {
        float centerY = (top + bottom) / 2f;
        float capHeight = (bottom - top) * .27f;
        float left = inset;
        float right = width - inset;
        float bodyLeft = left + stroke * 4f;
        float bodyRight = right - stroke * 4f;

        if (inset == 0) target.reset();
        target.moveTo(left, top);
        target.cubicTo(left, top + capHeight, bodyLeft, centerY - capHeight * .7f, bodyLeft, centerY);
        target.cubicTo(bodyLeft, centerY + capHeight * .7f, left, bottom - capHeight, left, bottom);
        target.lineTo(right, bottom);
        target.cubicTo(right, bottom - capHeight, bodyRight, centerY + capHeight * .7f, bodyRight, centerY);
        target.cubicTo(bodyRight, centerY - capHeight * .7f, right, top + capHeight, right, top);
        target.close();
    }

    public void setPosicion(float posicion) {
        // Out-of-range input is clamped, e.g. 1.3 becomes 1 and -0.2 becomes 0, and invalidate
        // schedules the redraw.
        position = Math.max(0, Math.min(1, posicion));
        invalidate();
    }

    public float getPosicion() {
        return position;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // vignetteShader is only set in onSizeChanged, so this also skips any draw before the
        // shaders and clipPath exist.
        if (width <= 0 || height <= 0 || vignetteShader == null) return;

        float stroke = width / 64f;
        float centerY = height / 2f;
        // Radius is chosen so that sin(MAX_ANGLE)*radius equals half the height; e.g. height 970
        // gives about 499.8.
        double radius = (height / 2.) / Math.sin(MAX_ANGLE);
        // Maps position 0..1 to -1..1, so offset spans plus or minus POSITION_ANGLE.
        double centered = (position - .5) * 2.;
        double offset = POSITION_ANGLE * centered;

        paint.setShader(null);
        paint.setColor(0xFF08090A);
        rect.set(0, 0, width, height);
        // Drawn before the clip, this dark rounded rect fills the stroke*2.2 margin left around
        // clipPath.
        canvas.drawRoundRect(rect, stroke * 10, stroke * 10, paint);

        canvas.save();
        canvas.clipPath(clipPath);

        paint.setColor(0xFFA6AFB6);
        canvas.drawRect(0, 0, width, height, paint);

        // angular spacing between the ridges of the wheel, in radians
        final double step = 0.050670849251448276;
        // i runs over every multiple of step whose angle, once offset is added, may fall within
        // plus or minus MAX_ANGLE, so the ridges slide with offset instead of staying fixed on
        // screen.
        for (int i = (int) Math.floor((-MAX_ANGLE - offset) / step);
             i <= Math.ceil((MAX_ANGLE - offset) / step); i++) {
            double angle = i * step + offset;
            // Drops angles at or past the visible edges and those inside the bezel gap.
            if (Math.abs(angle) >= MAX_ANGLE || Math.abs(angle - offset) < GAP_ANGLE) continue;

            // Positive angles lie above centre; localNear goes from -1 at the top edge to 1 at the
            // bottom, and c from 1 at centre to 0 at the edges.
            float y = (float) (centerY - Math.sin(angle) * radius);
            float localNear = (float) (-Math.sin(angle) / Math.sin(MAX_ANGLE));
            float c = (float) Math.cos(angle * Math.PI / 2. / MAX_ANGLE);
            // Ridges thin toward the edges: at angle 0, c is 1 and h is stroke*2.1, and near the
            // edges h tends to stroke*.6.
            float h = stroke * (.6f + c * 1.5f);

            // Through localNear the shadow darkens toward the bottom and the highlight strip under
            // each ridge brightens toward the top; at angle 0 their alphas are .565 and .27.
            paint.setColor(withAlpha(.25f + c * .45f * (.7f + localNear * .3f), 0x000000));
            rect.set(stroke * 2f, y - h / 2f, width - stroke * 2f, y + h / 2f);
            canvas.drawRoundRect(rect, h / 2f, h / 2f, paint);

            paint.setColor(withAlpha(c * .36f * (.75f - localNear * .25f), 0xFFFFFF));
            rect.set(stroke * 2.5f, y + h / 2f, width - stroke * 2.5f, y + h / 2f + h * .8f);
            canvas.drawRoundRect(rect, h * .4f, h * .4f, paint);
        }

        // Bezel edges use the same projection as the ridges at offset plus and minus GAP_ANGLE; at
        // position .5 and height 970 they fall near y 360 and 610, and raising position moves the
        // band up.
        drawBezel(canvas, width, stroke,
                (float) (centerY - radius * Math.sin(offset + GAP_ANGLE)),
                (float) (centerY - radius * Math.sin(offset - GAP_ANGLE)));

        paint.setShader(null);
        paint.setColor(0x90000000);
        rect.set(0, 0, stroke * 2.2f, height);
        canvas.drawRoundRect(rect, stroke * 1.1f, stroke * 1.1f, paint);
        rect.set(width - stroke * 2.2f, 0, width, height);
        canvas.drawRoundRect(rect, stroke * 1.1f, stroke * 1.1f, paint);

        // The vignette is clear at mid-height and near-opaque black at top and bottom, so the
        // wheel fades as it curves away.
        paint.setShader(vignetteShader);
        canvas.drawRect(0, 0, width, height, paint);
        // Restoring drops the clip; the top and bottom shading after it is bounded by its own
        // rounded rects.
        canvas.restore();

        paint.setShader(topShader);
        rect.set(stroke * 2.2f, stroke * 2.2f, width - stroke * 2.2f, stroke * 32f);
        canvas.drawRoundRect(rect, stroke * 8f, stroke * 8f, paint);

        paint.setShader(bottomShader);
        rect.set(stroke * 2.2f, height - stroke * 16f, width - stroke * 2.2f, height - stroke * 2.2f);
        canvas.drawRoundRect(rect, stroke * 8f, stroke * 8f, paint);

        paint.setShader(null);
        paint.setColor(0x808A9399);
        rect.set(stroke * 7f, height - stroke * 3.6f, width - stroke * 7f, height - stroke * 2.2f);
        canvas.drawRoundRect(rect, stroke * .7f, stroke * .7f, paint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        float stroke = width / 64f;
        // Gradient coordinates are absolute pixels, so these shaders must be rebuilt whenever the
        // size changes.
        vignetteShader = new LinearGradient(
                0, 0, 0, height,
                new int[]{0xF7000000, 0xE0000000, 0xA8000000, 0x4D000000, 0x00000000, 0x4D000000, 0xA8000000, 0xE0000000, 0xF7000000},
                new float[]{0f, .06f, .20f, .37f, .50f, .63f, .80f, .94f, 1f},
                Shader.TileMode.CLAMP);
        topShader = new LinearGradient(
                0, stroke * 2.2f, 0, stroke * 32f,
                new int[]{0xE8000000, 0x70000000, 0x00000000},
                new float[]{0f, .40f, 1f},
                Shader.TileMode.CLAMP);
        bottomShader = new LinearGradient(
                0, height - stroke * 2.2f, 0, height - stroke * 16f,
                new int[]{0xB0000000, 0x00000000},
                null,
                Shader.TileMode.CLAMP);

        // The clip area is the view inset by stroke*2.2 on every side with corner radius stroke*8;
        // e.g. width 128 gives stroke 2, inset 4.4 and radius 16.
        clipPath.reset();
        rect.set(stroke * 2.2f, stroke * 2.2f, width - stroke * 2.2f, height - stroke * 2.2f);
        clipPath.addRoundRect(rect, stroke * 8f, stroke * 8f, Path.Direction.CW);
    }
}
