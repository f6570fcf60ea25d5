/*
 * Builds list screens in code: rounded ripple rows, title and subtitle blocks, round icons and
 * badges, all in a cyan accent on a translucent white surface. ViewBatch fills a parent with
 * horizontal rows of equal-width cells. Its column count comes from getColumnCount, which uses a
 * stored choice when there is one and otherwise screen width. Every size is given in dp and
 * converted with dpToPx.
 */
package brirora.bongos;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import lib.batalsoft.libmidi.R;

abstract class VistasGlass {

    /**
     * Uses montserrat_medium, or Typeface.DEFAULT if loading throws or returns null, then applies
     * bold or normal style.
     */
    static Typeface loadFont(Context ctx, boolean negrita) {
        Typeface font = null;
        try {
            font = ResourcesCompat.getFont(ctx, R.font.montserrat_medium);
        } catch (Exception ignored) {
        }
        return Typeface.create(font != null ? font : Typeface.DEFAULT, negrita ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, 10 dp becomes 27.5 and rounds to 28.
     */
    static int dpToPx(Context ctx, float dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    static LinearLayout createRow(Context ctx) {
        LinearLayout fila = new LinearLayout(ctx);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.setPadding(dpToPx(ctx, 12), dpToPx(ctx, 10), dpToPx(ctx, 10), dpToPx(ctx, 10));
        // The row is clickable so the ripple background reacts to touches.
        fila.setBackground(createRippleBackground(ctx));
        fila.setClickable(true);
        return fila;
    }

    static LinearLayout createTitleBlock(Context ctx, CharSequence titulo, CharSequence subtitulo, int colorSubtitulo) {
        LinearLayout bloque = new LinearLayout(ctx);
        bloque.setOrientation(LinearLayout.VERTICAL);
        // A zero width with weight 1 lets the block take whatever row width the badge and icon
        // leave.
        LinearLayout.LayoutParams pweight = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        bloque.setLayoutParams(pweight);

        TextView tvName = new TextView(ctx);
        tvName.setText(titulo);
        tvName.setTextColor(Color.WHITE);
        tvName.setTextSize(15);
        tvName.setTypeface(loadFont(ctx, false));
        tvName.setMaxLines(2);
        tvName.setEllipsize(TextUtils.TruncateAt.END);
        bloque.addView(tvName);

        // A null or empty subtitle adds no second line, so the block then holds only the title.
        if (subtitulo != null && subtitulo.length() > 0) {
            TextView tvType = new TextView(ctx);
            tvType.setText(subtitulo);
            tvType.setTextColor(colorSubtitulo);
            tvType.setTextSize(12);
            tvType.setLetterSpacing(0.06f);
            tvType.setPadding(0, dpToPx(ctx, 2), 0, 0);
            bloque.addView(tvType);
        }
        return bloque;
    }

    static void saveColumnCount(Context ctx, int n) {
        ctx.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                .edit().putInt("listado_vista_columnas", n).apply();
    }

    static int getColumnCount(Context ctx) {
        int sel = ctx.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                .getInt("listado_vista_columnas", 0);
        // Only a stored 1 or 2 is honoured. The default 0, or any other value, falls back to 2
        // columns when the screen is at least 600 dp wide and 1 otherwise.
        if (sel == 1 || sel == 2) return sel;
        Configuration conf = ctx.getResources().getConfiguration();
        return conf.screenWidthDp >= 600 ? 2 : 1;
    }

    static ImageView createIconView(Context ctx, int iconRes, int color) {
        ImageView icono = new ImageView(ctx);
        int sz = dpToPx(ctx, 40);
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(sz, sz);
        pm.leftMargin = dpToPx(ctx, 10);
        icono.setLayoutParams(pm);
        icono.setImageResource(iconRes);
        icono.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = dpToPx(ctx, 10);
        icono.setPadding(pad, pad, pad, pad);
        GradientDrawable fondo = new GradientDrawable();
        fondo.setShape(GradientDrawable.OVAL);
        // Keeps the colour's RGB and replaces its alpha: 0x26 (about 15%) for the fill and 0x80
        // (about 50%) for the outline.
        fondo.setColor((color & 0x00FFFFFF) | 0x26000000);
        fondo.setStroke(dpToPx(ctx, 1), (color & 0x00FFFFFF) | 0x80000000);
        icono.setBackground(fondo);
        return icono;
    }

    static Drawable createRippleBackground(Context ctx) {
        GradientDrawable fondo = new GradientDrawable();
        fondo.setCornerRadius(dpToPx(ctx, 16));
        fondo.setColor(0x12FFFFFF);
        fondo.setStroke(dpToPx(ctx, 1), 0x1FFFFFFF);
        GradientDrawable mask = new GradientDrawable();
        mask.setCornerRadius(dpToPx(ctx, 16));
        mask.setColor(0xFFFFFFFF);
        // The mask limits the ripple to the same 16 dp rounded corners as the background.
        return new RippleDrawable(ColorStateList.valueOf(0x334DD0E1), fondo, mask);
    }

    static TextView createBadge(Context ctx, String label) {
        TextView tv = new TextView(ctx);
        int sz = dpToPx(ctx, 38);
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(sz, sz);
        pm.rightMargin = dpToPx(ctx, 12);
        tv.setLayoutParams(pm);
        tv.setGravity(Gravity.CENTER);
        tv.setText(label);
        tv.setTextColor(0xFF4DD0E1);
        // Labels of up to two characters get 14 sp and longer ones 12 sp. label must not be null.
        tv.setTextSize(label.length() <= 2 ? 14 : 12);
        tv.setTypeface(loadFont(ctx, true));
        GradientDrawable fondo = new GradientDrawable();
        fondo.setShape(GradientDrawable.OVAL);
        fondo.setColor(0x1F4DD0E1);
        fondo.setStroke(dpToPx(ctx, 1), 0x594DD0E1);
        tv.setBackground(fondo);
        return tv;
    }

    /**
     * Holds the row being filled and how many cells it has, so a run of addCell calls wraps into
     * new rows. The column count is read once, when the ViewBatch is built.
     */
    static final class ViewBatch {
        private final LinearLayout parent;
        private final int columnas;
        private final int gap;
        private LinearLayout filaActual;
        private int enFila;

        ViewBatch(LinearLayout parent) {
            this.parent = parent;
            Context ctx = parent.getContext();
            this.columnas = VistasGlass.getColumnCount(ctx);
            this.gap = VistasGlass.dpToPx(ctx, 10);
        }

        void addCell(View celda) {
            Context ctx = parent.getContext();
            // A new row starts on the first cell or once the current row holds columnas cells.
            if (filaActual == null || enFila == columnas) {
                filaActual = new LinearLayout(ctx);
                filaActual.setOrientation(LinearLayout.HORIZONTAL);
                filaActual.setBaselineAligned(false);
                LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                pr.bottomMargin = gap;
                filaActual.setLayoutParams(pr);
                parent.addView(filaActual);
                enFila = 0;
            }
            // Each cell gets zero width and weight 1, so all columns share the row width equally.
            // Only cells after the first get the gap as a left margin.
            LinearLayout.LayoutParams pc = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            if (enFila > 0) pc.leftMargin = gap;
            celda.setLayoutParams(pc);
            filaActual.addView(celda);
            enFila++;
        }

        /**
         * Call this after the last addCell. It pads a short last row with empty weighted views so
         * its cells keep the same width as full rows. It does nothing if no cell was ever added.
         */
        void fillRow() {
            if (filaActual == null) return;
            while (enFila < columnas) {
                View relleno = new View(parent.getContext());
                LinearLayout.LayoutParams pf = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                pf.leftMargin = gap;
                relleno.setLayoutParams(pf);
                filaActual.addView(relleno);
                enFila++;
            }
        }
    }

}
