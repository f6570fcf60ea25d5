/*
 * Shows a consent screen with two buttons and stores the choice in the private "Preferencias"
 * preferences under "consentimiento": consentYesCode for the yes button, consentNoCode for the no
 * button. A click writes the code synchronously, sets RESULT_OK with an empty intent, then goes
 * through onBackPressed, which shows the splash layout again before the activity closes. The
 * system bars are hidden twice. First, non-sticky immersive flags are applied at once, before the
 * layout is set. Then the sticky variant is posted through the handler 500 ms later and again on
 * every focus gain.
 */
package brirora.bongos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import brirora.piano.solo.hd.R;

public class Consentimiento extends AppCompatActivity implements View.OnClickListener {

    TextView consentimientoText;
    Button acceptYesButton, acceptNoButton;
    LinearLayout splashLayout;
    /**
     * These values are what ends up in "consentimiento", so any reader of that key must compare
     * against these same numbers.
     */
    final int consentYesCode = 1111;
    final int consentNoCode = 1112;
    final int consentThirdCode = 1113;

    // Handler used to hide the system UI again after a delay.
    private Handler handler = new Handler();

    /**
     * Sticky immersive flags make bars revealed by a swipe hide again by themselves, unlike the
     * plain IMMERSIVE flag used in hideSystemUi.
     */
    @SuppressLint("NewApi")
    private Runnable immersiveRunnable = new Runnable() {
        public void run() {
            final int newVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            getWindow().getDecorView().setSystemUiVisibility(newVisibility);
        }
    };

    void hideSystemUi() {
        final int newVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE;
        getWindow().getDecorView().setSystemUiVisibility(newVisibility);
    }

    @Override
    public void onBackPressed() {
        // onCreate sets the splash layout to GONE, so both the back key and a button click leave
        // it visible while the activity finishes.
        splashLayout.setVisibility(View.VISIBLE);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        SharedPreferences ajustes = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = ajustes.edit();
        if (v == acceptYesButton) {
            editor.putInt("consentimiento", consentYesCode);
        } else if (v == acceptNoButton) {
            editor.putInt("consentimiento", consentNoCode);
        }

        // commit writes synchronously, so the stored code is in place before the result is
        // delivered and the screen closes. A click on any other view also reaches here, writes
        // nothing and still reports RESULT_OK.
        editor.commit();
        Intent intentoVuelta = new Intent();
        setResult(RESULT_OK, intentoVuelta);
        onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so the decor view starts fullscreen. The
        // sticky flags only follow after the 500 ms delay.
        hideSystemUi();

        super.onCreate(savedInstanceState);
        scheduleHideSystemUi();
        setContentView(R.layout.consentimiento);
        consentimientoText = (TextView) findViewById(R.id.textoConsentimiento);
        if (consentimientoText != null) {
            // LinkMovementMethod makes links inside the consent text respond to taps. The null
            // check lets a layout without this view still load.
            consentimientoText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        acceptYesButton = (Button) findViewById(R.id.aceptaSi);
        acceptYesButton.setOnClickListener(this);
        acceptNoButton = (Button) findViewById(R.id.aceptaNo);
        acceptNoButton.setOnClickListener(this);
        splashLayout = (LinearLayout) findViewById(R.id.splash_en_main);
        splashLayout.setVisibility(View.GONE);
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
        handler.postDelayed(immersiveRunnable, 500);
    }
}
