package brirora.bongos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import brirora.piano.solo.hd.R;

/**
 * The echo: on/off, wet mix and feedback (0..100 %) and delay (1..2000 ms). Every change is saved
 * under the keys Efectos.ponTodosEfectos reads and applied at once (ponDelay / quitaDelay) to this
 * screen's own stream.
 */
public class Delay extends PantallaEfecto {

    CompoundButton activo;
    SeekBar mix, feedback, delay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.efecto_delay);
        activo = findViewById(R.id.delayActivo);
        mix = findViewById(R.id.delayMix);
        feedback = findViewById(R.id.delayFeedback);
        delay = findViewById(R.id.delayDelay);
        // Same defaults as Efectos.ponTodosEfectos; the delay bar is the delay less 1 ms.
        activo.setChecked(prefs.getBoolean("isDelayActivo", false));
        mix.setProgress(prefs.getInt("delayMix", 30));
        feedback.setProgress(prefs.getInt("delayFeedback", 30));
        delay.setProgress(prefs.getInt("delayDelay", 250) - 1);
        activo.setOnCheckedChangeListener((boton, on) -> aplica());
        for (SeekBar barra : new SeekBar[]{mix, feedback, delay})
            barra.setOnSeekBarChangeListener(alMover(progress -> aplica()));
    }

    void aplica() {
        boolean on = activo.isChecked();
        int wetMix = mix.getProgress(), fFeedback = feedback.getProgress(), fdelay = delay.getProgress() + 1;
        SharedPreferences.Editor editor = prefs.edit().putBoolean("isDelayActivo", on)
                .putInt("delayMix", wetMix).putInt("delayFeedback", fFeedback).putInt("delayDelay", fdelay);
        if (on) editor.putBoolean("isActivadoAlgunaVezDelay", true);
        editor.apply();
        app.ejecutaTask(() -> {
            if (on) efectos.ponDelay(wetMix, fFeedback, fdelay);
            else efectos.quitaDelay();
        });
    }
}
