/*
 * Runs on the UI thread once LoadSongTask has loaded a song, showing its title and length and
 * handing the loaded results to the activity. It sets the bar's visibility and starts the playback
 * timer. It stores the bar length, note spans, file and info, clears the sounding notes and resets
 * play state and controls. Finally it passes on the video and score and, for forced starts,
 * records the lesson.
 */
package brirora.bongos;

import android.view.View;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

class ShowSongInfoTask implements Runnable {
    final LoadSongTask loader;
    final PianoActivity.MidiSongData song;
    final JSONObject songInfo;
    final VideoDatos videoData;
    final Partitura partitura;

    ShowSongInfoTask(LoadSongTask loadSongTask, PianoActivity.MidiSongData midiSongData, JSONObject jSONObject, VideoDatos videoDatos, Partitura partitura) {
        this.loader = loadSongTask;
        this.song = midiSongData;
        this.songInfo = jSONObject;
        this.videoData = videoDatos;
        this.partitura = partitura;
    }

    @Override // java.lang.Runnable
    public void run() {
        loader.starter.activity.barraMp3.setVisibility(View.VISIBLE);
        loader.starter.activity.titleText.setText(loader.starter.activity.nombreLeccion(this.loader.path));
        // Minutes and leftover seconds come from the millisecond total: 185500 gives 3 minutes and
        // 185 - 180 = 5 seconds, shown as 03:05.
        loader.starter.activity.subtitleText.setText(String.format("%02d:%02d", Long.valueOf(TimeUnit.MILLISECONDS.toMinutes((long) loader.starter.activity.duracionTotal)), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds((long) loader.starter.activity.duracionTotal) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) loader.starter.activity.duracionTotal)))));
        // The bar shown above is hidden again when "barra_activa" is false; it defaults to shown.
        if (this.loader.prefs.getBoolean("barra_activa", true)) {
            loader.starter.activity.barraMp3.setVisibility(View.VISIBLE);
        } else {
            loader.starter.activity.barraMp3.setVisibility(View.GONE);
        }
        loader.starter.activity.startPlaybackTimer();
        loader.starter.activity.actualizaTextoVelocidad();
        loader.starter.activity.duracionCompas = this.song.barTicks;
        loader.starter.activity.marcasBarra.ponZonas(this.song.noteSpans);
        loader.starter.activity.lastFile = this.loader.path;
        loader.starter.activity.infoCancion = this.songInfo;
        PianoActivity.notasSonando.clear();
        // Cleared before the icon refresh, so the icon reflects the running state.
        loader.starter.activity.isPaused = false;
        loader.starter.activity.actualizaIconoReproduccion();
        loader.starter.activity.reseteaReproduccion();
        loader.starter.activity.marcasBarra.ponTotal(loader.starter.activity.duracionMidi);
        loader.starter.activity.actualizaVisibilidadControles(true);
        loader.starter.activity.getPianoHelper().cargaVideo(this.videoData);
        this.loader.starter.activity.iniciaPartitura(this.partitura);
        if (this.loader.forced) {
            this.loader.starter.activity.registraInicioLeccion(this.loader.path, this.loader.starter.loopMode, this.loader.speed);
        }
    }
}
