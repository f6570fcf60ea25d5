package brirora.bongos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;

import brirora.piano.solo.hd.R;

/**
 * The six EQ bands (Efectos.bandFrequencies), -15 to +15 dB each. Every move is saved as ampBandaN,
 * which Efectos.ponTodosEfectos applies when the piano comes back, and is applied at once with
 * cambiaEcualizacion to this screen's own stream.
 */
public class Ecualizador extends AppCompatActivity {

    final int[] idsBandas = {R.id.ecualizadorBanda0, R.id.ecualizadorBanda1, R.id.ecualizadorBanda2,
            R.id.ecualizadorBanda3, R.id.ecualizadorBanda4, R.id.ecualizadorBanda5};
    MyApplication app;
    SharedPreferences prefs;
    Efectos efectos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.efecto_ecualizador);
        app = (MyApplication) getApplication();
        prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        for (int i = 0; i < idsBandas.length; i++) {
            final int banda = i;
            SeekBar barra = findViewById(idsBandas[i]);
            // The bars run 0..30, that is -15..+15 dB.
            barra.setProgress(prefs.getInt("ampBanda" + i, 0) + 15);
            barra.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int gainDb = progress - 15;
                    prefs.edit().putInt("ampBanda" + banda, gainDb).putBoolean("isActivadoAlgunaVezEQ", true).apply();
                    app.ejecutaTask(() -> efectos.cambiaEcualizacion(banda, gainDb));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    /**
     * PianoActivity frees BASS in its onPause and starts it again in its onResume, both on the app's
     * executor; in between this screen keeps its own live stream there, with the saved effects on it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        app.ejecutaTask(() -> {
            BASS.BASS_Init(-1, 44100, 0);
            efectos = new Efectos(BASSMIDI.BASS_MIDI_StreamCreate(2, 0, 0), this);
            efectos.ponTodosEfectos();
        });
    }

    @Override
    protected void onPause() {
        app.ejecutaTask(BASS::BASS_Free);
        super.onPause();
    }
}
