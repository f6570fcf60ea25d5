/*
 * Saves the chosen reverb type as "tipoReverb" even when no effects object exists. When the
 * activity's efectos is present, the current reverb is removed before the new type is applied.
 */
package brirora.bongos;

import android.content.SharedPreferences;

class ReverbUiUpdate implements Runnable {
    final ReverbApplyTask task;

    ReverbUiUpdate(ReverbApplyTask reverbApplyTask) {
        this.task = reverbApplyTask;
    }

    @Override // java.lang.Runnable
    public void run() {
        SharedPreferences.Editor edit = task.listener.prefs.edit();
        edit.putInt("tipoReverb", task.type);
        edit.apply();
        if (task.listener.activity.efectos != null) {
            task.listener.activity.efectos.quitaEfectoReverb();
            task.listener.activity.efectos.ponReverb(task.type);
        }
    }
}
