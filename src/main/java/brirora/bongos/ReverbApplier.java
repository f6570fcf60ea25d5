/*
 * Saves the chosen reverb type and swaps it into the live effects, if there are any.
 */
package brirora.bongos;

import android.content.SharedPreferences;

class ReverbApplier implements Runnable{

    final ReverbSelectionTask task;
    ReverbApplier(ReverbSelectionTask task){
        this.task = task;
    }

    @Override
    public void run() {
        SharedPreferences.Editor e = task.option.preferences.edit();
        e.putInt("tipoReverb", task.reverbType);
        // apply writes the preference asynchronously, so the effect change does not wait on
        // storage.
        e.apply();
        if(task.option.activity.efectos!=null){
            // The old reverb is removed first, so only one reverb is active.
            task.option.activity.efectos.quitaEfectoReverb();
            task.option.activity.efectos.ponReverb(task.reverbType);
        }
    }
}
