package brirora.bongos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import brirora.piano.solo.hd.R;

/**
 * The compressor: on/off, gain 0..30 dB, threshold -60..0 dB, ratio 1..20, attack 1..500 ms and
 * release 1..5000 ms. Every change is saved under the keys Efectos.ponTodosEfectos reads and applied
 * at once (ponCompress) to this screen's own stream.
 */
public class Compresor extends PantallaEfecto {

    CompoundButton activo;
    SeekBar gain, threshold, ratio, attack, release;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.efecto_compresor);
        activo = findViewById(R.id.compresActivo);
        gain = findViewById(R.id.compresGain);
        threshold = findViewById(R.id.compresThreshold);
        ratio = findViewById(R.id.compresRatio);
        attack = findViewById(R.id.compresAttack);
        release = findViewById(R.id.compresRelease);
        // Same defaults as Efectos.ponTodosEfectos; the bars start at 0 for -60 dB, ratio 1, 1 ms.
        activo.setChecked(prefs.getBoolean("isCompresActivo", false));
        gain.setProgress(prefs.getInt("gainCompress", 0));
        threshold.setProgress(prefs.getInt("thresholdCompres", -15) + 60);
        ratio.setProgress(Math.round(prefs.getFloat("ratioCompress", 3)) - 1);
        attack.setProgress(Math.round(prefs.getFloat("attackCompress", 10)) - 1);
        release.setProgress(Math.round(prefs.getFloat("releaseCompress", 200)) - 1);
        activo.setOnCheckedChangeListener((boton, on) -> aplica());
        for (SeekBar barra : new SeekBar[]{gain, threshold, ratio, attack, release})
            barra.setOnSeekBarChangeListener(alMover(progress -> aplica()));
    }

    void aplica() {
        boolean on = activo.isChecked();
        int g = gain.getProgress(), t = threshold.getProgress() - 60;
        float r = ratio.getProgress() + 1, a = attack.getProgress() + 1, rel = release.getProgress() + 1;
        SharedPreferences.Editor editor = prefs.edit().putBoolean("isCompresActivo", on)
                .putInt("gainCompress", g).putInt("thresholdCompres", t)
                .putFloat("ratioCompress", r).putFloat("attackCompress", a).putFloat("releaseCompress", rel);
        if (on) editor.putBoolean("isActivadoAlgunaVezCompres", true);
        editor.apply();
        app.ejecutaTask(() -> {
            if (on) efectos.ponCompress(g, t, r, a, rel);
            else {
                // Efectos has no call that removes only the compressor: take all effects off and put
                // back those the prefs (now with isCompresActivo false) keep.
                efectos.paraTodosEfectos();
                efectos.ponTodosEfectos();
            }
        });
    }
}
