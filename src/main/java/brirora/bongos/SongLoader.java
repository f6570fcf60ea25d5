/*
 * Loads a song into the MIDI player and starts it. A new stream is opened from the file or the
 * assets, the effects are built again on it, and then the speed and the saved effects are applied.
 * After that the task records the duration in milliseconds and the total ticks. Last, it posts
 * SongInfoDisplayer to the UI thread.
 */
package brirora.bongos;

import android.content.SharedPreferences;

class SongLoader implements Runnable{

    final PlaybackStarter starter;
    final String fileName;
    final boolean fromAssets;
    final float speed;
    final SharedPreferences preferences;

    SongLoader(PlaybackStarter starter, String fileName, boolean fromAssets, float speed, SharedPreferences preferences){
        this.starter = starter;
        this.fileName = fileName;
        this.fromAssets = fromAssets;
        this.speed = speed;
        this.preferences = preferences;
    }
    @Override
    public void run() {
        // The old effects object is dropped before the stream it was built on is replaced.
        starter.activity.efectosActivos = null;
        starter.activity.midiPlayer.iniciaStreamFichero(fileName, fromAssets, starter.premium);
        // Effects are rebuilt on the new stream (canal) before speed and the stored effects are
        // applied.
        starter.activity.efectosActivos = new Efectos(starter.activity.midiPlayer.canal, starter.activity);
        starter.activity.midiPlayer.ponVelocidad(speed);
        starter.activity.efectosActivos.ponTodosEfectos();


        starter.activity.reproduciendo = true;
        // The duration is read in seconds and stored in milliseconds: 95.5 s becomes 95500.0.
        starter.activity.durationMs = (starter.activity.midiPlayer.dameDuracionInicial()*1000.0);
        starter.activity.totalTicks = starter.activity.midiPlayer.dameDuracionTicks();

        starter.activity.runOnUiThread(new SongInfoDisplayer(this));
    }
}
