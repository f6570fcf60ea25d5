package brirora.bongos;

import android.view.View;
import android.widget.TextView;

import brirora.piano.solo.hd.R;

import java.util.concurrent.TimeUnit;

class SongInfoDisplayer implements Runnable{

    final SongLoader loader;

    SongInfoDisplayer(SongLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.starter.activity.controlPanel.setVisibility(View.VISIBLE);

        // A demo (mode 2313) drops its leading sorting letter, any other song its folder; the level
        // words become localized strings and ".mid" goes: demo "xAdvanced 2.mid" shows "Advanced 2"
        // in the user's language, "midis/Scale Down.mid" shows "Scale Down".
        loader.starter.activity.mp3TitleText.setText(loader.fileName.substring(loader.starter.mode == 2313 ? 1 : loader.fileName.lastIndexOf('/') + 1).replace("Beginner", loader.starter.activity.getString(R.string.beginner)).replace("Intermediate", loader.starter.activity.getString(R.string.intermediate)).replace("Advanced", loader.starter.activity.getString(R.string.advanced)).replace("Expert", loader.starter.activity.getString(R.string.expert)).replace(".mid", ""));
        TextView durationText = loader.starter.activity.mp3DurationText;
        // Whole minutes, then leftover seconds: 95500 ms shows "01:35".
        durationText.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) loader.starter.activity.durationMs), TimeUnit.MILLISECONDS.toSeconds((long) loader.starter.activity.durationMs) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) loader.starter.activity.durationMs))));


        // The panel is shown first, then hidden when barra_activa is false; it defaults to true.
        if(loader.preferences.getBoolean("barra_activa",true)) {
            loader.starter.activity.controlPanel.setVisibility(View.VISIBLE);
        }
        else{
            loader.starter.activity.controlPanel.setVisibility(View.GONE);
        }

        // The timer starts only after the labels are filled.
        loader.starter.activity.startPlaybackTimer();
    }
}
