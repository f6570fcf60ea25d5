package brirora.bongos;

import android.os.Bundle;
import android.widget.SeekBar;

import brirora.piano.solo.hd.R;

/**
 * The six EQ bands (Efectos.bandFrequencies), -15 to +15 dB each. Every move is saved as ampBandaN,
 * which Efectos.ponTodosEfectos applies when the piano comes back, and is applied at once with
 * cambiaEcualizacion to this screen's own stream.
 */
public class Ecualizador extends PantallaEfecto {

    final int[] idsBandas = {R.id.ecualizadorBanda0, R.id.ecualizadorBanda1, R.id.ecualizadorBanda2,
            R.id.ecualizadorBanda3, R.id.ecualizadorBanda4, R.id.ecualizadorBanda5};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.efecto_ecualizador);
        for (int i = 0; i < idsBandas.length; i++) {
            final int banda = i;
            SeekBar barra = findViewById(idsBandas[i]);
            // The bars run 0..30, that is -15..+15 dB.
            barra.setProgress(prefs.getInt("ampBanda" + i, 0) + 15);
            barra.setOnSeekBarChangeListener(alMover(progress -> {
                int gainDb = progress - 15;
                prefs.edit().putInt("ampBanda" + banda, gainDb).putBoolean("isActivadoAlgunaVezEQ", true).apply();
                app.ejecutaTask(() -> efectos.cambiaEcualizacion(banda, gainDb));
            }));
        }
    }
}
