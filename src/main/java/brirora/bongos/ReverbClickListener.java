/*
 * Reacts to a pick in the reverb dialog. The chosen type is queued through app.ejecutaTask as a
 * ReverbApplyTask, which saves and applies it later on the UI thread. The dialog is dismissed
 * right away.
 */
package brirora.bongos;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * which is the picked item index, stored as the reverb type.
 */
class ReverbClickListener implements DialogInterface.OnClickListener {
    final PianoActivity activity;
    final SharedPreferences prefs;

    ReverbClickListener(PianoActivity activity, SharedPreferences sharedPreferences) {
        this.activity = activity;
        this.prefs = sharedPreferences;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        activity.app.ejecutaTask(new ReverbApplyTask(this, which));
        dialog.dismiss();
    }
}
