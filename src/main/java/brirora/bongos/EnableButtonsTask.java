package brirora.bongos;

class EnableButtonsTask implements Runnable {
    final PlaybackStarter starter;

    EnableButtonsTask(PlaybackStarter starter) {
        this.starter = starter;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Runs on the UI thread. Play shows checked and usable; record is locked while the song
        // loads.
        starter.activity.playToggle.setChecked(true);
        starter.activity.playToggle.setEnabled(true);
        starter.activity.recordToggle.setEnabled(false);
    }
}
