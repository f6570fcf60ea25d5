/*
 * Holds what a sound font choice needs and starts loading it when a preset is picked. The clicked
 * row index chooses an entry in presets and presetNames, which are indexed together. The load runs
 * as a SoundFontLoader on the app's worker thread.
 */
package brirora.bongos;

import android.content.DialogInterface;

class SoundFontChoiceListener implements DialogInterface.OnClickListener {
    final PianoActivity.ClaseMidi midi;
    final int fontHandle;
    final int[] presets;
    final String fontPath;
    final String[] presetNames;
    /**
     * Reverb, chorus, transpose and release time are applied again after the font is set.
     */
    final int reverb;
    final int chorus;
    final int transpose;
    final int releaseTime;
    /**
     * Becomes the handle freed on the next font change.
     */
    final int newFontHandle;
    SoundFontChoiceListener(PianoActivity.ClaseMidi midi, int fontHandle, int[] presets, String fontPath, String[] presetNames, int reverb, int chorus, int transpose, int releaseTime, int newFontHandle){
        this.midi = midi;
        this.fontHandle = fontHandle;
        this.presets = presets;
        this.fontPath = fontPath;
        this.presetNames = presetNames;
        this.reverb = reverb;
        this.chorus = chorus;
        this.transpose = transpose;
        this.releaseTime = releaseTime;
        this.newFontHandle = newFontHandle;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        midi.activity.app.ejecutaTask(new SoundFontLoader(this, which));
    }
}
