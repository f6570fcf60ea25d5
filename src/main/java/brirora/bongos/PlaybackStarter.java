package brirora.bongos;

import android.content.SharedPreferences;
import android.os.SystemClock;

class PlaybackStarter implements Runnable {
    final PianoActivity activity;
    final int mode;
    final boolean forceStart;
    final boolean loopMode;

    PlaybackStarter(PianoActivity pianoActivity, int i, boolean z, boolean z2) {
        this.activity = pianoActivity;
        this.mode = i;
        this.forceStart = z;
        this.loopMode = z2;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Blocks whichever thread runs this for 750 ms before reading settings.
        SystemClock.sleep(750L);
        SharedPreferences sharedPreferences = activity.getSharedPreferences("Preferencias", 0);
        float f = sharedPreferences.getFloat("velocidadReproduccion", 1.0f);
        activity.runOnUiThread(new EnableButtonsTask(this));
        // Only mode 2313 sets the special flag; that flag also forces the lesson path.
        boolean z = mode == 2313;
        // A missing key yields an empty file name.
        String string = activity.getSharedPreferences("Preferencias", 0).getString("nombre_archivo_reproducir", "");
        activity.aplicacion.ejecutaTask(new LoadSongTask(this, string, z, f, z || forceStart, sharedPreferences));
    }
}
