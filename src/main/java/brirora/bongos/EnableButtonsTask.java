package brirora.bongos;

class EnableButtonsTask implements Runnable {
    final PlaybackStarter starter;

    EnableButtonsTask(PlaybackStarter playbackStarter) {
        this.starter = playbackStarter;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Runs on the UI thread. The second record button is checked and usable, the first is
        // locked while the song loads.
        starter.activity.botonGrabar2.setChecked(true);
        starter.activity.botonGrabar2.setEnabled(true);
        starter.activity.botonGrabar.setEnabled(false);
    }
}
