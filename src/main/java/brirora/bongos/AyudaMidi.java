/*
 * Shows the MIDI help screen full screen: system bars are hidden before the layout is set, then
 * hidden again in sticky immersive mode through a posted task after creation and whenever the
 * window regains focus. The back image and the system back key both close the screen.
 */
package brirora.bongos;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import brirora.piano.solo.hd.R;

 public class AyudaMidi extends Activity implements View.OnClickListener {

     ImageView botonAtras;
     private Handler manejador = new Handler();
     /**
      * Uses sticky immersive mode, so bars swiped in hide again by themselves; posting it lets it
      * run after the current frame's layout work.
      */
     private Runnable ocultarBarras = new Runnable() {
          @Override
          public void run() {
               getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
          }
     };
     
     void ocultarBarrasSistema() {
          // Runs before super.onCreate, so the bars are already hidden as the first layout is
          // made.
          getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                       | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                       | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                       | View.SYSTEM_UI_FLAG_FULLSCREEN);
     }

     void programarOcultar() {
          manejador.postDelayed(ocultarBarras, 0);
     }

     @Override
     public void onBackPressed() {
          super.onBackPressed();
     }

     @Override
     public void onClick(View v) {
          if (v == botonAtras) {
               // Calls the superclass directly, closing the screen as the system back key does.
               super.onBackPressed();
          }
     }

     @Override
     public void onCreate(Bundle savedInstanceState) {
          ocultarBarrasSistema();
          super.onCreate(savedInstanceState);
          setContentView(R.layout.help_settings_midi);
          programarOcultar();
          botonAtras = (ImageView) findViewById(brirora.lib.social.R.id.backButton);
          botonAtras.setOnClickListener(this);
     }

     public void onWindowFocusChanged(boolean hasFocus) {
          super.onWindowFocusChanged(hasFocus);
          // Focus returns after dialogs or a bar swipe, so immersive mode is applied again.
          if (hasFocus) {
               programarOcultar();
          }
     }

 }
