/*
 * Worker-thread step that only hands the chosen reverb to ReverbApplier on the UI thread.
 */
package brirora.bongos;

class ReverbSelectionTask implements Runnable{

    final int reverbType;
    final ReverbOptionListener option;

    ReverbSelectionTask(ReverbOptionListener option, int reverbType){
        this.option = option;
        this.reverbType = reverbType;
    }

    @Override
    public void run() {
        option.activity.runOnUiThread(new ReverbApplier(this));
    }
}
