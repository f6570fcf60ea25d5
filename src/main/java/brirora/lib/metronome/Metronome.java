/*
 * Times metronome clicks on the main thread. The dialog maps a SeekBar to a tempo from 40 to 240
 * bpm, and only its Start button stores it and calls setEstaPlayingMetronome(true). Starting
 * creates the ToneGenerator and posts the tick Runnable, which beeps and re-posts itself at an
 * absolute uptime. Stopping removes the pending tick before releasing the generator. The tick
 * reads tempo, siguienteTick and generadorTono afresh on every beat.
 */
package brirora.lib.metronome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import brirora.piano.solo.hd.R;

/**
 * Metronome: a dialog picks the tempo, then a short click sounds on every beat until it is
 * stopped with setEstaPlayingMetronome(false).
 */
public class Metronome {

    static final int TEMPO_MINIMO = 40;
    static final int TEMPO_MAXIMO = 240;
    static final int DURACION_CLICK_MS = 40;

    /**
     * A main-looper Handler keeps ticks on the same thread as the dialog callbacks, so the shared
     * fields need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ToneGenerator generadorTono;
    private boolean estaPlaying = false;
    private int tempo = 120;
    /**
     * Absolute time of the next beat on the SystemClock.uptimeMillis clock, the clock postAtTime
     * expects.
     */
    private long siguienteTick;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            generadorTono.startTone(ToneGenerator.TONE_PROP_BEEP, DURACION_CLICK_MS);
            // each beat is placed from the previous one, so the delays do not add up
            siguienteTick += 60000L / tempo;
            // At 120 bpm each step is 60000 / 120 = 500 ms, and at 240 bpm it is 250 ms. Integer
            // division truncates, so 70 bpm gives 857 ms.
            handler.postAtTime(this, siguienteTick);
        }
    };

    public Metronome(Activity activity) {
    }

    public boolean isPlayingMetronome() {
        return estaPlaying;
    }

    /**
     * Shows the tempo dialog. Start begins the clicks and checks the toggle; cancelling leaves
     * the metronome stopped and unchecks it.
     */
    public void muestraDialogoMetronomo(Activity activity, final ToggleButton toggle) {
        View vista = activity.getLayoutInflater().inflate(R.layout.lib_metronome_dialog, null);
        final TextView textoTempo = vista.findViewById(R.id.lib_metronomo_tempo);
        final SeekBar barraTempo = vista.findViewById(R.id.lib_metronomo_barra);
        final String formato = activity.getString(R.string.metronomo_bpm);

        // The bar runs from 0 to 200 and its progress is tempo minus 40, so the default 120 sits
        // at 80.
        barraTempo.setMax(TEMPO_MAXIMO - TEMPO_MINIMO);
        barraTempo.setProgress(tempo - TEMPO_MINIMO);
        textoTempo.setText(String.format(formato, tempo));
        barraTempo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label follows the bar while it moves; tempo is left unchanged until
                // Start.
                textoTempo.setText(String.format(formato, progress + TEMPO_MINIMO));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        new AlertDialog.Builder(activity)
                .setTitle(R.string.metronomo_titulo)
                .setView(vista)
                .setPositiveButton(R.string.metronomo_empezar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If clicks are already running, the start call below returns early, but
                        // the tick still picks up this tempo from the next beat on.
                        tempo = barraTempo.getProgress() + TEMPO_MINIMO;
                        setEstaPlayingMetronome(true);
                        toggle.setChecked(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toggle.setChecked(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        toggle.setChecked(false);
                    }
                })
                .show();
    }

    /** true starts the clicks at the current tempo; false stops them. */
    public void setEstaPlayingMetronome(boolean estado) {
        // Repeating the current state does nothing, so a stop before any start never releases a
        // null generator and a second start never posts a second tick.
        if (estado == estaPlaying) return;
        estaPlaying = estado;
        if (estado) {
            // The generator must exist before the tick is posted, because run() uses it with no
            // null check.
            generadorTono = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            siguienteTick = SystemClock.uptimeMillis();
            handler.post(tick);
        } else {
            // The pending tick is removed first, so no beat can run after the generator is
            // released.
            handler.removeCallbacks(tick);
            generadorTono.release();
            generadorTono = null;
        }
    }
}
