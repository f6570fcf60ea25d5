/*
 * Puts the controls in playing state: play toggle checked and enabled, record toggle disabled.
 */
package brirora.bongos;

class PlaybackStartedUiUpdater implements Runnable{

    final PlaybackStarter starter;

    PlaybackStartedUiUpdater(PlaybackStarter starter){
        this.starter = starter;
    }
    @Override
    public void run() {
        starter.activity.playToggle.setChecked(true);
        starter.activity.playToggle.setEnabled(true);
        starter.activity.recordToggle.setEnabled(false);
    }
}
