package brirora.bongos;

class ReverbApplyTask implements Runnable {
    final ReverbClickListener listener;
    final int type;

    ReverbApplyTask(ReverbClickListener listener, int i) {
        this.listener = listener;
        this.type = i;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Only moves the work onto the UI thread.
        listener.activity.runOnUiThread(new ReverbUiUpdate(this));
    }
}
