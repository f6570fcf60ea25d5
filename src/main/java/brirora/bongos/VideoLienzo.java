package brirora.bongos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import brirora.piano.solo.hd.R;

/**
 * Base de los lienzos del video: las medidas del cuadro, los pinceles y el color
 * de acento comunes. Cada subclase pinta la música de un instante en
 * {@link #pintaMusica(Canvas, double)}; VideoPublicador la llama una vez por cuadro.
 */
public abstract class VideoLienzo {

    final VideoDatos datos;
    /** Segundos de música, los del audio mezclado. */
    final double duracionMusica;
    final boolean vertical;
    /** Unidad de medida: la centésima parte del lado menor. */
    final float u;
    final int ancho, alto;
    final Paint pincelBitmap = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    final Paint relleno = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint texto = new Paint(Paint.ANTI_ALIAS_FLAG);
    final int acento;
    final Typeface fuenteNegrita = Typeface.DEFAULT_BOLD;

    VideoLienzo(Context context, VideoDatos datos, int anchoLienzo, int altoLienzo) {
        this.datos = datos;
        ancho = anchoLienzo;
        alto = altoLienzo;
        vertical = altoLienzo > anchoLienzo;
        u = Math.min(anchoLienzo, altoLienzo) / 100f;
        duracionMusica = datos.duracionAudio();
        acento = ContextCompat.getColor(context, R.color.color_accent);
    }

    /** El color con su alfa multiplicado por alfa (0..1). */
    int conAlfa(int argb, float alfa) {
        return (Math.round((argb >>> 24) * alfa) << 24) | (argb & 0xFFFFFF);
    }

    /** El texto tal cual si cabe en anchoMaximo; si no, recortado y con "…". */
    String cabe(String s, Paint p, float anchoMaximo) {
        if (p.measureText(s) <= anchoMaximo) return s;
        int n = p.breakText(s, true, Math.max(0, anchoMaximo - p.measureText("…")), null);
        return s.substring(0, n) + "…";
    }

    /** Pinta el cuadro del segundo dado de la música. */
    protected abstract void pintaMusica(Canvas canvas, double segundo);

    /** Libera lo que el lienzo tenga reservado; se llama al terminar el video. */
    public abstract void libera();
}
