package brirora.lib.showcase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A tip laid over the whole window: the screen is dimmed except for a hole around the target
 * view, with a title, a text and a dismiss button. It blocks every touch outside the target.
 */
public class MaterialShowcaseView extends FrameLayout {

    private View target;
    private int shapePadding;
    private boolean circular;
    private boolean dismissOnTargetTouch;
    private boolean targetTouchable;
    private final View contenido;
    private final TextView titulo;
    private final TextView texto;
    private final Button cerrar;
    private final Paint pintura = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path forma = new Path();
    private final RectF zonaObjetivo = new RectF();
    Runnable alCerrar;

    private final Runnable cierra = new Runnable() {
        @Override
        public void run() {
            ViewGroup padre = (ViewGroup) getParent();
            // a touch on the target and a tap on the button may both ask to close it
            if (padre == null) return;
            padre.removeView(MaterialShowcaseView.this);
            alCerrar.run();
        }
    };

    MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        pintura.setColor(ContextCompat.getColor(context, R.color.black_overlay_showcase));
        LayoutInflater.from(context).inflate(R.layout.lib_showcase, this, true);
        contenido = findViewById(R.id.lib_showcase_contenido);
        titulo = findViewById(R.id.lib_showcase_titulo);
        texto = findViewById(R.id.lib_showcase_texto);
        cerrar = findViewById(R.id.lib_showcase_cerrar);
        cerrar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cierra.run();
            }
        });
    }

    /** Adds the tip to the activity's window after the delay. */
    void muestra(Activity activity, int delay) {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.postDelayed(new Runnable() {
            @Override
            public void run() {
                // the texts go in the half of the window that the target leaves free
                int[] posicion = new int[2];
                target.getLocationInWindow(posicion);
                LayoutParams params = (LayoutParams) contenido.getLayoutParams();
                params.gravity = posicion[1] + target.getHeight() / 2 < decor.getHeight() / 2
                        ? Gravity.BOTTOM : Gravity.TOP;
                contenido.setLayoutParams(params);
                decor.addView(MaterialShowcaseView.this,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }, delay);
    }

    /** The target's bounds in this view's coordinates, grown by the padding. */
    private void calculaZonaObjetivo() {
        int[] objetivo = new int[2];
        int[] propia = new int[2];
        target.getLocationInWindow(objetivo);
        getLocationInWindow(propia);
        float izquierda = objetivo[0] - propia[0];
        float arriba = objetivo[1] - propia[1];
        zonaObjetivo.set(izquierda - shapePadding, arriba - shapePadding,
                izquierda + target.getWidth() + shapePadding, arriba + target.getHeight() + shapePadding);
    }

    private float radio() {
        return Math.max(zonaObjetivo.width(), zonaObjetivo.height()) / 2;
    }

    private boolean dentroObjetivo(float x, float y) {
        calculaZonaObjetivo();
        if (circular) {
            return Math.hypot(x - zonaObjetivo.centerX(), y - zonaObjetivo.centerY()) <= radio();
        }
        return zonaObjetivo.contains(x, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        calculaZonaObjetivo();
        forma.reset();
        forma.setFillType(Path.FillType.EVEN_ODD);
        forma.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (circular) {
            forma.addCircle(zonaObjetivo.centerX(), zonaObjetivo.centerY(), radio(), Path.Direction.CW);
        } else {
            forma.addRect(zonaObjetivo, Path.Direction.CW);
        }
        canvas.drawPath(forma, pintura);
    }

    /**
     * A touch on the target closes the tip if so set, and reaches the target if it is
     * touchable (the touch is not taken here, so the window passes it to the views below).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && dentroObjetivo(event.getX(), event.getY())) {
            if (dismissOnTargetTouch) post(cierra);
            return !targetTouchable;
        }
        return true;
    }

    public static class Builder {

        private final MaterialShowcaseView vista;

        public Builder(Activity activity) {
            vista = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            vista.target = target;
            return this;
        }

        /** Pixels between the target and the edge of the hole. */
        public Builder setShapePadding(int padding) {
            vista.shapePadding = padding;
            return this;
        }

        public Builder setDismissText(CharSequence textoCerrar) {
            vista.cerrar.setText(textoCerrar);
            return this;
        }

        public Builder setContentText(CharSequence textoContenido) {
            vista.texto.setText(textoContenido);
            return this;
        }

        public Builder setTitleText(CharSequence textoTitulo) {
            vista.titulo.setText(textoTitulo);
            return this;
        }

        /** A round hole instead of a rectangle. */
        public Builder withCircleShape() {
            vista.circular = true;
            return this;
        }

        public Builder setDismissOnTargetTouch(boolean dismiss) {
            vista.dismissOnTargetTouch = dismiss;
            return this;
        }

        public Builder setTargetTouchable(boolean touchable) {
            vista.targetTouchable = touchable;
            return this;
        }

        public MaterialShowcaseView build() {
            return vista;
        }
    }
}
