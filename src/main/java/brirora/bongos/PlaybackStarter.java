package brirora.bongos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

class PlaybackStarter implements Runnable {
    final PianoActivity activity;
    final int mode;
    // true: the demo is one of assets/musicpremium rather than assets/music
    final boolean premium;

    PlaybackStarter(PianoActivity activity, int mode, boolean premium) {
        this.activity = activity;
        this.mode = mode;
        this.premium = premium;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Blocks whichever thread runs this for 750 ms before reading settings.
        SystemClock.sleep(750L);
        SharedPreferences sharedPreferences = activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        float speed = sharedPreferences.getFloat("velocidadReproduccion", 1.0f);
        activity.runOnUiThread(new PlaybackStartedUiUpdater(this));
        // Only mode 2313 (a demo) reads the song from the assets; the others from the files dir.
        boolean fromAssets = mode == 2313;
        // A missing key yields an empty file name.
        String fileName = sharedPreferences.getString("nombre_archivo_reproducir", "");
        activity.app.ejecutaTask(new SongLoader(this, fileName, fromAssets, speed, sharedPreferences));
    }
}
