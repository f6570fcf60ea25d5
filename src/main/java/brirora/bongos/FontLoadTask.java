/*
 * Applies the soundfont preset picked in a dialog. Slot 0 of midi.fuentesSonido becomes a single
 * BASS_MIDI_FONTEX entry built from the listener's font handle and the chosen preset. That entry
 * is installed on stream handle 0 and on midi.indiceInstrumento. The choice is then saved in
 * "Preferencias", the listener's reverb, chorus, transpose and release settings are applied again,
 * and the previous font handle is freed.
 */
package brirora.bongos;

import android.content.Context;
import android.content.SharedPreferences;

import com.un4seen.bass.BASSMIDI;

class FontLoadTask implements Runnable {
    final MidiFontClickListener listener;
    final int which;

    FontLoadTask(MidiFontClickListener listener, int which) {
        this.listener = listener;
        this.which = which;
    }

    @Override // java.lang.Runnable
    public void run() {
        listener.midi.fuentesSonido[0] = new BASSMIDI.BASS_MIDI_FONTEX();
        listener.midi.fuentesSonido[0].font = listener.fontId;
        // Source bank 0 with the picked preset is mapped to destination bank 0, preset 0, so it is
        // heard wherever the stream plays bank 0, program 0.
        listener.midi.fuentesSonido[0].spreset = listener.presetIds[this.which];
        listener.midi.fuentesSonido[0].sbank = 0;
        listener.midi.fuentesSonido[0].dbank = 0;
        listener.midi.fuentesSonido[0].dpreset = 0;
        listener.midi.fuentesSonido[0].dbanklsb = 0;
        // one entry, passed as BASS_MIDI_FONTEX structures
        BASSMIDI.BASS_MIDI_StreamSetFonts(0, listener.midi.fuentesSonido, BASSMIDI.BASS_MIDI_FONT_EX | 1);
        BASSMIDI.BASS_MIDI_StreamSetFonts(listener.midi.indiceInstrumento, listener.midi.fuentesSonido, BASSMIDI.BASS_MIDI_FONT_EX | 1);
        SharedPreferences.Editor editor = listener.midi.activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
        editor.putString("sfusuario", listener.fontPath);
        editor.putString("nombrePresetUsuario", listener.presetNames[this.which]);
        editor.putBoolean("cargadoSFusuario", true);
        editor.putInt("presetusuario", listener.presetIds[this.which]);
        editor.apply();
        listener.midi.activity.midiPlayer.ponReverbMidi(listener.reverb, false);
        listener.midi.activity.midiPlayer.ponChorusMidi(listener.chorus, false);
        listener.midi.activity.midiPlayer.ponTranspose(listener.transpose, false);
        listener.midi.activity.midiPlayer.ponReleaseTime(listener.releaseTime, false);
        // The old handle is freed only after both calls above have installed the new entry.
        // newHandle then becomes the handle that the next pick frees.
        BASSMIDI.BASS_MIDI_FontFree(listener.midi.canalAnterior);
        listener.midi.canalAnterior = listener.newHandle;
    }
}
