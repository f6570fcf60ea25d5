package brirora.bongos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;

import java.util.function.IntConsumer;

/**
 * What the effect screens share. PianoActivity frees BASS in its onPause and starts it again in its
 * onResume, both on the app's executor; in between an effect screen keeps its own live stream there,
 * with the saved effects on it, and applies its changes to it.
 */
public abstract class PantallaEfecto extends AppCompatActivity {

    MyApplication app;
    SharedPreferences prefs;
    Efectos efectos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplication();
        prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
    }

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

    /** A bar listener that hands on each new position; touching and letting go change nothing. */
    static SeekBar.OnSeekBarChangeListener alMover(IntConsumer cambio) {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                cambio.accept(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }
}
