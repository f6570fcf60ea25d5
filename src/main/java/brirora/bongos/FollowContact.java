/*
 * Shows four image buttons and a back button that take the user out of this screen: to a store
 * developer page, to a share chooser with fixed text, to the Social activity, or to a store rating
 * page. Before the store and share actions start, the current time in milliseconds is stored under
 * "tiempo_anuncio" in the "Preferencias" preferences; the Social button skips this. The status bar
 * is hidden on creation, on resume, on each focus gain and after a volume key. No navigation-bar
 * flag is set anywhere here, so the navigation bar stays visible.
 */
package brirora.bongos;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import brirora.lib.social.Social;
import brirora.piano.solo.hd.R;

public class FollowContact extends AppCompatActivity implements View.OnClickListener {

    ImageButton briroraAppsButton, tellFriendsButton, followButton, rateButton;
    Button backButton;

    // Handler used to hide the system UI again.
    private Handler handler = new Handler();

    /**
     * Sticky flags make a status bar that was swiped in hide again on its own. This runnable is
     * always posted to the handler rather than called directly.
     */
    @SuppressLint("NewApi")
    private Runnable immersiveRunnable = new Runnable() {
        public void run() {
            final int newVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            getWindow().getDecorView().setSystemUiVisibility(newVisibility);
        }
    };

    /**
     * commit writes synchronously, so the timestamp is already stored when the following
     * startActivity hands control to another app.
     */
    public void PonTiempoUltimoAnuncio() {

        long lasTimeMillis = System.currentTimeMillis();
        SharedPreferences ajustes = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ajustes.edit();
        editor.putLong("tiempo_anuncio", lasTimeMillis);
        editor.commit();

    }

    void hideSystemUi() {
        // Non-sticky immersive: a swipe brings the status bar back, and it stays until
        // immersiveRunnable applies the sticky flags.
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE);

    }

    @Override
    public void onClick(View v) {
        if (v == briroraAppsButton) {
            PonTiempoUltimoAnuncio();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"));
            startActivity(i);
        } else if (v == tellFriendsButton) {
            PonTiempoUltimoAnuncio();
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = "Piano Solo HD https://play.google.com/store/apps/details?id=YOUR_APP_ID";
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            // createChooser shows the app picker on every tap, even when the user has a default
            // sharing app.
            startActivity(Intent.createChooser(sharingIntent, "Share with"));
        } else if (v == followButton) {
            Intent intent = new Intent(this, Social.class);
            startActivity(intent);
        } else if (v == rateButton) {
            try {
                // The timestamp is written before startActivity, so it is stored even when no app
                // handles the market scheme. In that case the ActivityNotFoundException is caught
                // and the tap does nothing more.
                PonTiempoUltimoAnuncio();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=YOUR_APP_ID"));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        } else if (v == backButton) {
            // Calls the superclass back handling directly, which closes this activity.
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the window starts fullscreen; scheduleHideSystemUi then
        // replaces these flags with the sticky variant.
        hideSystemUi();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.follow_us_and_contact);
        scheduleHideSystemUi();
        briroraAppsButton = (ImageButton) findViewById(R.id.buttonBriroraApps);
        briroraAppsButton.setOnClickListener(this);
        tellFriendsButton = (ImageButton) findViewById(R.id.botonTellFriends);
        tellFriendsButton.setOnClickListener(this);
        followButton = (ImageButton) findViewById(R.id.botonFollow);
        followButton.setOnClickListener(this);
        rateButton = (ImageButton) findViewById(R.id.botonRate);
        rateButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
    }

    /**
     * A volume key re-posts the sticky flags, and the event still goes to the superclass, so the
     * key is not consumed and the volume still changes.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP: {
                handler.postDelayed(immersiveRunnable, 0);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemUi();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When the window gains focus, hide the system UI.
        if (hasFocus) {
            scheduleHideSystemUi();
        }
    }

    @SuppressLint("NewApi")
    void scheduleHideSystemUi() {
        // Even with zero delay the runnable waits until the current message, such as the focus
        // change, has finished.
        handler.postDelayed(immersiveRunnable, 0);
    }
}
