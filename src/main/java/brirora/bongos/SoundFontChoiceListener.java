package brirora.bongos;

import android.content.DialogInterface;

/**
 * Captures everything the loader needs when the dialog is built; the tapped item decides the
 * preset.
 */
class SoundFontChoiceListener implements DialogInterface.OnClickListener {
    final PianoActivity.ClaseMidi midi;
    final int index;
    final int[] presets;
    final String fontPath;
    final String[] presetNames;
    final int reverb;
    final int chorus;
    final int transpose;
    final int releaseTime;
    final int newFontHandle;
    SoundFontChoiceListener(PianoActivity.ClaseMidi midi, int i, int[] is, String s, String[] ss, int i1, int i2, int i3, int i4, int i5){
        this.midi = midi;
        index = i;
        presets = is;
        fontPath = s;
        presetNames = ss;
        reverb = i1;
        chorus = i2;
        transpose = i3;
        releaseTime = i4;
        newFontHandle = i5;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Font switching runs on the app executor, off the UI thread and in order with other
        // queued tasks.
        midi.activity.app.ejecutaTask(new SoundFontLoader(this, which));
    }
}
