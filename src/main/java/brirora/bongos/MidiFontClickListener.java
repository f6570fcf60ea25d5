/*
 * Holds what a soundfont preset pick needs: the loaded font's handle, its preset ids and names,
 * its path, the current effect settings and the handle that will replace the old one. A click only
 * queues a FontLoadTask through app.ejecutaTask, so the font switch runs there and not inside the
 * dialog callback.
 */
package brirora.bongos;

import android.content.DialogInterface;

class MidiFontClickListener implements DialogInterface.OnClickListener {
    final PianoActivity.ClaseMidi midi;
    final int fontId;
    final int[] presetIds;
    final String fontPath;
    final String[] presetNames;
    final int reverb;
    final int chorus;
    final int transpose;
    final int releaseTime;
    final int newHandle;

    MidiFontClickListener(PianoActivity.ClaseMidi midi, int fontId, int[] presetIds, String fontPath, String[] presetNames, int reverb, int chorus, int transpose, int releaseTime, int newHandle) {
        this.midi = midi;
        this.fontId = fontId;
        this.presetIds = presetIds;
        this.fontPath = fontPath;
        this.presetNames = presetNames;
        this.reverb = reverb;
        this.chorus = chorus;
        this.transpose = transpose;
        this.releaseTime = releaseTime;
        this.newHandle = newHandle;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // which indexes presetIds and presetNames, so both arrays must follow the dialog's item
        // order.
        midi.activity.app.ejecutaTask(new FontLoadTask(this, which));
    }
}
