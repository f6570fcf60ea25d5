/*
 * Installs the chosen sound font preset and saves the choice. The task builds one font entry for
 * the selected preset and sets it on handle 0 and on the instrument stream. It then stores the
 * choice in the "Preferencias" preferences and applies the reverb, chorus, transpose and release
 * time again. Last, it frees the previous font and stores the new handle in its place.
 */
package brirora.bongos;

import android.content.Context;
import android.content.SharedPreferences;

import com.un4seen.bass.BASSMIDI;

class SoundFontLoader implements  Runnable{
    final SoundFontChoiceListener listener;
    final int index;

    SoundFontLoader(SoundFontChoiceListener listener, int index){
        this.listener = listener;
        this.index = index;
    }

    @Override
    public void run() {
        // Slot 0 gets a new entry on each load.
        listener.midi.fuentesSonido[0] = new BASSMIDI.BASS_MIDI_FONTEX();
        listener.midi.fuentesSonido[0].font = listener.fontHandle;
        // The index must be valid for both presets and presetNames: with presets {0, 8, 16}, row 2
        // uses preset 16 and stores presetNames[2].
        listener.midi.fuentesSonido[0].spreset = listener.presets[index];
        // Source bank 0 is mapped to bank 0, preset 0 on the stream.
        listener.midi.fuentesSonido[0].sbank = 0;
        listener.midi.fuentesSonido[0].dbank = 0;
        listener.midi.fuentesSonido[0].dpreset = 0;
        listener.midi.fuentesSonido[0].dbanklsb=0;
        // one font, passed as BASS_MIDI_FONTEX structures
        BASSMIDI.BASS_MIDI_StreamSetFonts(0, listener.midi.fuentesSonido, BASSMIDI.BASS_MIDI_FONT_EX | 1);

        // The new font is set on the instrument stream before the previous font is freed below.
        BASSMIDI.BASS_MIDI_StreamSetFonts(listener.midi.indiceInstrumento, listener.midi.fuentesSonido, BASSMIDI.BASS_MIDI_FONT_EX | 1);

        SharedPreferences.Editor editor = listener.midi.activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
        editor.putString("sfusuario", listener.fontPath);
        editor.putString("nombrePresetUsuario", listener.presetNames[index]);
        editor.putBoolean("cargadoSFusuario", true);
        editor.putInt("presetusuario", listener.presets[index]);
        editor.apply();
        // The false argument is passed to all four player setters.
        listener.midi.activity.midiPlayer.ponReverbMidi(listener.reverb, false);
        listener.midi.activity.midiPlayer.ponChorusMidi(listener.chorus, false);
        listener.midi.activity.midiPlayer.ponTranspose(listener.transpose, false);
        listener.midi.activity.midiPlayer.ponReleaseTime(listener.releaseTime, false);
        // Frees the font stored by the last load, then keeps this load's handle for the next one.
        BASSMIDI.BASS_MIDI_FontFree(listener.midi.canalAnterior);
        listener.midi.canalAnterior = listener.newFontHandle;
    }
}
