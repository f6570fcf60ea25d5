/*
 * Handles a click in the reverb dialog: the clicked row index becomes the reverb type.
 */
package brirora.bongos;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class ReverbOptionListener implements DialogInterface.OnClickListener {

    final PianoActivity activity;
    final SharedPreferences preferences;

    ReverbOptionListener(PianoActivity activity, SharedPreferences preferences){
        this.activity = activity;
        this.preferences = preferences;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The work is queued on the app's single worker thread, and the dialog closes without
        // waiting for it.
        activity.app.ejecutaTask(new ReverbSelectionTask(this, which));
        dialog.dismiss();
    }
}
