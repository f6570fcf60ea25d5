/*
 * Prepares a song for playback and then hands the display work to the UI thread. It starts the
 * MIDI stream for path and rebuilds the auxiliary effects on the new channel with the stored
 * speed. It then gathers segment data, optional song info, track volumes, video, practice notes
 * and score. Playback flags and durations are set last, and a ShowSongInfoTask carrying the
 * results is posted with runOnUiThread.
 */
package brirora.bongos;

import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONObject;

class LoadSongTask implements Runnable {
    final PlaybackStarter starter;
    final String path;
    final boolean special;
    final float speed;
    final boolean forced;
    final SharedPreferences prefs;

    LoadSongTask(PlaybackStarter playbackStarter, String str, boolean z, float f, boolean z2, SharedPreferences sharedPreferences) {
        this.starter = playbackStarter;
        this.path = str;
        this.special = z;
        this.speed = f;
        this.forced = z2;
        this.prefs = sharedPreferences;
    }

    @Override
    public void run() {
        PlaybackStarter playbackStarter = starter;
        // auxEffects is cleared before the stream is replaced, and is recreated only once
        // channelHandle belongs to the new stream.
        playbackStarter.activity.auxEffects = null;
        playbackStarter.activity.midi.iniciaStreamFichero(path, this.special, starter.loopMode);
        PlaybackStarter playbackStarter2 = starter;
        playbackStarter2.activity.auxEffects = new Efectos(playbackStarter2.activity.midi.channelHandle, playbackStarter2.activity);
        starter.activity.midi.ponVelocidad(speed);
        starter.activity.auxEffects.ponTodosEfectos();
        PlaybackStarter playbackStarter3 = starter;
        PianoActivity.MidiSongData midiSongData = playbackStarter3.activity.readMidiSegments(path, this.special, playbackStarter3.loopMode);
        // Info is read from the files dir only when the starter's forceStart is set. Otherwise
        // null goes on to the volume step and to the UI task.
        JSONObject jSONObject = starter.forceStart ? ImportaMidi.infoDe(new File(starter.activity.getFilesDir(), this.path)) : null;
        starter.activity.aplicaVolumenesPistas(path, jSONObject);
        PlaybackStarter playbackStarter4 = starter;
        VideoDatos videoDatos = playbackStarter4.activity.loadVideo(path, this.special, playbackStarter4.loopMode);
        PianoActivity pianoActivity = starter.activity;
        // Practice notes load only for forced starts. The score also needs a saved score view, and
        // both stay null otherwise.
        pianoActivity.activeNotes = this.forced ? pianoActivity.loadPieceNotes(path, starter.loopMode) : null;
        Partitura partitura = (this.forced && FragmentoDemos.isScoreViewSaved(starter.activity)) ? starter.activity.loadPartitura(path, true, starter.loopMode) : null;
        starter.activity.reproduciendo = true;
        PianoActivity pianoActivity2 = starter.activity;
        // Scaled by 1000 into the millisecond value that ShowSongInfoTask formats, so 185.5
        // becomes 185500.0.
        pianoActivity2.duracionTotal = pianoActivity2.midi.dameDuracionInicial() * 1000.0d;
        PianoActivity pianoActivity3 = starter.activity;
        pianoActivity3.duracionMidi = pianoActivity3.midi.dameDuracionTicks();
        starter.activity.runOnUiThread(new ShowSongInfoTask(this, midiSongData, jSONObject, videoDatos, partitura));
    }
}
