/*
 * Carries the picked reverb type to the UI thread, where ReverbUiUpdate saves and applies it.
 */
package brirora.bongos;

class ReverbApplyTask implements Runnable {
    final ReverbClickListener listener;
    final int type;

    ReverbApplyTask(ReverbClickListener listener, int type) {
        this.listener = listener;
        this.type = type;
    }

    @Override // java.lang.Runnable
    public void run() {
        listener.activity.runOnUiThread(new ReverbUiUpdate(this));
    }
}
