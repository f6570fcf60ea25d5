package brirora.bongos;

import android.content.SharedPreferences;
import android.os.SystemClock;

class PlaybackStarter implements Runnable {
    final PianoActivity activity;
    final int mode;
    // true: the demo is one of assets/musicpremium rather than assets/music
    final boolean streamFlag;

    PlaybackStarter(PianoActivity pianoActivity, int i, boolean z) {
        this.activity = pianoActivity;
        this.mode = i;
        this.streamFlag = z;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Blocks whichever thread runs this for 750 ms before reading settings.
        SystemClock.sleep(750L);
        SharedPreferences sharedPreferences = activity.getSharedPreferences("Preferencias", 0);
        float f = sharedPreferences.getFloat("velocidadReproduccion", 1.0f);
        activity.runOnUiThread(new PlaybackStartedUiUpdater(this));
        // Only mode 2313 (a demo) reads the song from the assets; the others from the files dir.
        boolean z = mode == 2313;
        // A missing key yields an empty file name.
        String string = activity.getSharedPreferences("Preferencias", 0).getString("nombre_archivo_reproducir", "");
        activity.app.ejecutaTask(new SongLoader(this, string, z, f, sharedPreferences));
    }
}
