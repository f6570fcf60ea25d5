package brirora.bongos;

import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import brirora.lib.bannervip.MuestraCartelVip;
import brirora.piano.solo.hd.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.Gson;
import java.util.List;

import utilidades.ConstantesYBancos;
import utilidades.JSONParametros;

public class PianoActivity extends AppCompatActivity
        implements View.OnClickListener {
    ClaseMidi midiPlayer;
    long lastDownloadTime;
    Boolean enPausa;
    int modoActual;
    String skuId;
    Boolean billingConectado;
    private Handler handler;
    List listaDetallesSku;
    int keyCount;


    static long adFreeDurationInitial = 20000;
    private Runnable delayedInitRunnable;
    private Handler uiHandler;
    private Runnable pendingTask;

    int[] keyNoteIndices;

    // ── Internal arrays/objects ──
    ImageView[] imagenesTeclasNormales;
    ImageView[] imagenesTeclasSegun;
    ImageView[] imagenesAcordesMayores;
    ImageView[] imagenesAcordesMenores;
    TextView[] etiquetasSuperiores, etiquetasInferiores;
    private Gson gson;
    JSONParametros parametrosJson;
    int horasEntreDescargas;
    Boolean haVotado;
    InterstitialAd anuncioAdmob;
    float anchoTecla;

    /**
     * Rebuilds all key, chord-overlay and label views for keyCount keys. It creates two copies of
     * each key, one in bigPianoLayout and one in contenedorPianoSegundo. All new views start
     * INVISIBLE, and their placement is left to redimensionaControles.
     */
    void createKeyViews() {
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        prefs.getInt("numeroTeclas", 12);

        // Clear previously added views before adding new ones
        bigPianoLayout.removeAllViews();
        chordMajorLayout.removeAllViews();
        chordMinorLayout.removeAllViews();
        contenedorPianoSegundo.removeAllViews();

        // Every index from 0 to keyCount - 1 is filled exactly once, by either the white pass or
        // the black pass, depending on dimeSiTeclaNegra(i).
        imagenesTeclasNormales = new ImageView[keyCount];
        imagenesTeclasSegun = new ImageView[keyCount];
        imagenesAcordesMayores = new ImageView[keyCount];
        imagenesAcordesMenores = new ImageView[keyCount];
        int i;


        // Pass 1: White keys (l counts them)
        int l = 0;
        for (i = 0; i < keyCount; i++) {
            if (dimeSiTeclaNegra(i)) continue;
            imagenesTeclasNormales[i] = new ImageView(this);
            imagenesTeclasNormales[i].setImageResource(R.drawable.tecla_blanca_grande);
            imagenesTeclasNormales[i].setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bigPianoLayout.addView(imagenesTeclasNormales[i], p);

            // Duplicate key image
            imagenesTeclasSegun[i] = new ImageView(this);
            imagenesTeclasSegun[i].setImageResource(R.drawable.tecla_blanca_grande);
            imagenesTeclasSegun[i].setVisibility(View.INVISIBLE);

            contenedorPianoSegundo.addView(imagenesTeclasSegun[i], p);

            l++;
        }
        // Pass 2: Black keys

        for (i = 0; i < keyCount; i++) {
            if (!dimeSiTeclaNegra(i)) continue;

            imagenesTeclasNormales[i] = new ImageView(this);
            imagenesTeclasNormales[i].setImageResource(R.drawable.tecla_negra_grande);
            imagenesTeclasNormales[i].setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            bigPianoLayout.addView(imagenesTeclasNormales[i], p);

            // Duplicate key image for second screen placement
            imagenesTeclasSegun[i] = new ImageView(this);
            imagenesTeclasSegun[i].setImageResource(R.drawable.tecla_negra_grande);
            imagenesTeclasSegun[i].setVisibility(View.INVISIBLE);

            contenedorPianoSegundo.addView(imagenesTeclasSegun[i], p);
        }
        // Pass 3: White chord overlays
        for (i = 0; i < keyCount; i++) {
            if (dimeSiTeclaNegra(i))  continue;
            imagenesAcordesMayores[i] = new ImageView(this);
            imagenesAcordesMenores[i] = new ImageView(this);
            imagenesAcordesMayores[i].setImageResource(R.drawable.tecla_acorde_mayor);
            imagenesAcordesMenores[i].setImageResource(R.drawable.tecla_acorde_menor);

            imagenesAcordesMayores[i].setVisibility(View.INVISIBLE);
            imagenesAcordesMenores[i].setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            chordMajorLayout.addView(imagenesAcordesMayores[i], pa);
            pa = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            chordMinorLayout.addView(imagenesAcordesMenores[i], pa);
        }

        // Pass 4: Black chord overlays
        for (i = 0; i < keyCount; i++) {
            if (!dimeSiTeclaNegra(i)) continue;

            imagenesAcordesMayores[i] = new ImageView(this);
            imagenesAcordesMenores[i] = new ImageView(this);
            imagenesAcordesMayores[i].setImageResource(R.drawable.tecla_acorde_mayor_negra);
            imagenesAcordesMenores[i].setImageResource(R.drawable.tecla_acorde_menor_negra);
            imagenesAcordesMayores[i].setVisibility(View.INVISIBLE);
            imagenesAcordesMenores[i].setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            chordMajorLayout.addView(imagenesAcordesMayores[i], pa);

            pa = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            chordMinorLayout.addView(imagenesAcordesMenores[i], pa);
        }

        int teclaMostrar = prefs.getInt("mostrarTeclas", 0);
        int notas = prefs.getInt("indiceNotacion", 0);

        if (teclaMostrar == ConstantesYBancos.MOSTRAR_TECLAS_SOLO_DO) {
            // One "C" label per started octave of 12 keys. For example, keyCount 24 gives 3
            // labels, C0 to C2, and keyCount 12 gives 2.
            etiquetasSuperiores = new TextView[keyCount / 12 + 1];
            etiquetasInferiores = new TextView[keyCount / 12 + 1];
            for (int j = 0; j < etiquetasSuperiores.length; j++) {
                etiquetasSuperiores[j] = new TextView(this);
                etiquetasInferiores[j] = new TextView(this);


                // With a notas value outside 0 to 4, the label is created and added but gets no
                // text.
                if (notas == 0 || notas == 1) {

                    etiquetasSuperiores[j].setText("C" + j);
                    etiquetasInferiores[j].setText("C" + j);

                } else if (notas == 2) {

                    etiquetasSuperiores[j].setText("DO" + j);
                    etiquetasInferiores[j].setText("DO" + j);

                } else if (notas == 3) {

                    etiquetasSuperiores[j].setText("ハ" + j);
                    etiquetasInferiores[j].setText("ハ" + j);

                } else if (notas == 4) {
                    etiquetasSuperiores[j].setText("সা" + j);
                    etiquetasInferiores[j].setText("সা" + j);
                }

                etiquetasSuperiores[j].setTextColor(getResources().getColor(
                        R.color.color_teclas_do));
                etiquetasInferiores[j].setTextColor(getResources().getColor(
                        R.color.color_teclas_do));

                bigPianoLayout.addView(etiquetasSuperiores[j]);
                contenedorPianoSegundo.addView(etiquetasInferiores[j]);

            }

        } else if (teclaMostrar == ConstantesYBancos.MOSTRAR_TECLAS_TODAS_TECLAS) {

            // l is the white-key count from the first pass, so this mode gives exactly one label
            // per white key.
            etiquetasSuperiores = new TextView[l];
            etiquetasInferiores = new TextView[l];

            for (int j = 0; j < etiquetasSuperiores.length; j++) {
                etiquetasSuperiores[j] = new TextView(this);
                etiquetasInferiores[j] = new TextView(this);



                // One label per white key, counted from the lowest key: j % 7 picks the letter and
                // j / 7 the octave. For example, j = 9 gives case 2 and octave 1, so "E1" or
                // "MI1". This only lines up if the first white key is a C. With notas 1, the
                // seventh letter is "H" instead of "B".
                switch (j % 7) {
                    case 0:
                        if (notas == 0) etiquetasSuperiores[j].setText("C" + j / 7);
                        else if (notas == 1) etiquetasSuperiores[j].setText("C" + j / 7);
                        else if (notas == 2) etiquetasSuperiores[j].setText("DO" + j / 7);
                        else if (notas == 3) etiquetasSuperiores[j].setText("ハ" + j / 7);
                        else if (notas == 4) etiquetasSuperiores[j].setText("সা" + j / 7);
                        if (notas == 0) etiquetasInferiores[j].setText("C" + j / 7);
                        else if (notas == 1) etiquetasInferiores[j].setText("C" + j / 7);
                        else if (notas == 2) etiquetasInferiores[j].setText("DO" + j / 7);
                        else if (notas == 3) etiquetasInferiores[j].setText("ハ" + j / 7);
                        else if (notas == 4) etiquetasInferiores[j].setText("সা" + j / 7);
                        break;
                    case 1:
                        if (notas == 0) etiquetasSuperiores[j].setText("D" + j / 7);
                        else if (notas == 1) etiquetasSuperiores[j].setText("D" + j / 7);
                        else if (notas == 2) etiquetasSuperiores[j].setText("RE" + j / 7);
                        else if (notas == 3) etiquetasSuperiores[j].setText("ニ" + j / 7);
                        else if (notas == 4) etiquetasSuperiores[j].setText("রে" + j / 7);
                        if (notas == 0) etiquetasInferiores[j].setText("D" + j / 7);
                        else if (notas == 1) etiquetasInferiores[j].setText("D" + j / 7);
                        else if (notas == 2) etiquetasInferiores[j].setText("RE" + j / 7);
                        else if (notas == 3) etiquetasInferiores[j].setText("ニ" + j / 7);
                        else if (notas == 4) etiquetasInferiores[j].setText("রে" + j / 7);

                        break;
                    case 2:
                        if (notas == 0) etiquetasSuperiores[j].setText("E" + j / 7);
                        else if (notas == 1) etiquetasSuperiores[j].setText("E" + j / 7);
                        else if (notas == 2) etiquetasSuperiores[j].setText("MI" + j / 7);
                        else if (notas == 3) etiquetasSuperiores[j].setText("ホ" + j / 7);
                        else if (notas == 4) etiquetasSuperiores[j].setText("গ" + j / 7);
                        if (notas == 0) etiquetasInferiores[j].setText("E" + j / 7);
                        else if (notas == 1) etiquetasInferiores[j].setText("E" + j / 7);
                        else if (notas == 2) etiquetasInferiores[j].setText("MI" + j / 7);
                        else if (notas == 3) etiquetasInferiores[j].setText("ホ" + j / 7);
                        else if (notas == 4) etiquetasInferiores[j].setText("গ" + j / 7);
                        break;
                    case 3:
                        if (notas == 0) etiquetasSuperiores[j].setText("F" + j / 7);
                        else if (notas == 1) etiquetasSuperiores[j].setText("F" + j / 7);
                        else if (notas == 2) etiquetasSuperiores[j].setText("FA" + j / 7);
                        else if (notas == 3) etiquetasSuperiores[j].setText("ヘ" + j / 7);
                        else if (notas == 4) etiquetasSuperiores[j].setText("ম" + j / 7);
                        if (notas == 0) etiquetasInferiores[j].setText("F" + j / 7);
                        else if (notas == 1) etiquetasInferiores[j].setText("F" + j / 7);
                        else if (notas == 2) etiquetasInferiores[j].setText("FA" + j / 7);
                        else if (notas == 3) etiquetasInferiores[j].setText("ヘ" + j / 7);
                        else if (notas == 4) etiquetasInferiores[j].setText("ম" + j / 7);
                        break;
                    case 4:
                        if (notas == 0) etiquetasSuperiores[j].setText("G" + j / 7);
                        else if (notas == 1) etiquetasSuperiores[j].setText("G" + j / 7);
                        else if (notas == 2) etiquetasSuperiores[j].setText("SOL" + j / 7);
                        else if (notas == 3) etiquetasSuperiores[j].setText("ト" + j / 7);
                        else if (notas == 4) etiquetasSuperiores[j].setText("প" + j / 7);
                        if (notas == 0) etiquetasInferiores[j].setText("G" + j / 7);
                        else if (notas == 1) etiquetasInferiores[j].setText("G" + j / 7);
                        else if (notas == 2) etiquetasInferiores[j].setText("SOL" + j / 7);
                        else if (notas == 3) etiquetasInferiores[j].setText("ト" + j / 7);
                        else if (notas == 4) etiquetasInferiores[j].setText("প" + j / 7);
                        break;
                    case 5:
                        if (notas == 0) etiquetasSuperiores[j].setText("A" + j / 7);
                        else if (notas == 1) etiquetasSuperiores[j].setText("A" + j / 7);
                        else if (notas == 2) etiquetasSuperiores[j].setText("LA" + j / 7);
                        else if (notas == 3) etiquetasSuperiores[j].setText("イ" + j / 7);
                        else if (notas == 4) etiquetasSuperiores[j].setText("ধ" + j / 7);
                        if (notas == 0) etiquetasInferiores[j].setText("A" + j / 7);
                        else if (notas == 1) etiquetasInferiores[j].setText("A" + j / 7);
                        else if (notas == 2) etiquetasInferiores[j].setText("LA" + j / 7);
                        else if (notas == 3) etiquetasInferiores[j].setText("イ" + j / 7);
                        else if (notas == 4) etiquetasInferiores[j].setText("ধ" + j / 7);
                        break;
                    case 6:
                        if (notas == 0) etiquetasSuperiores[j].setText("B" + j / 7);
                        else if (notas == 1) etiquetasSuperiores[j].setText("H" + j / 7);
                        else if (notas == 2) etiquetasSuperiores[j].setText("SI" + j / 7);
                        else if (notas == 3) etiquetasSuperiores[j].setText("ロ" + j / 7);
                        else if (notas == 4) etiquetasSuperiores[j].setText("নি" + j / 7);
                        if (notas == 0) etiquetasInferiores[j].setText("B" + j / 7);
                        else if (notas == 1) etiquetasInferiores[j].setText("H" + j / 7);
                        else if (notas == 2) etiquetasInferiores[j].setText("SI" + j / 7);
                        else if (notas == 3) etiquetasInferiores[j].setText("ロ" + j / 7);
                        else if (notas == 4) etiquetasInferiores[j].setText("নি" + j / 7);
                        break;
                }
                etiquetasSuperiores[j].setTextColor(getResources().getColor(
                        R.color.color_teclas_do));
                etiquetasInferiores[j].setTextColor(getResources().getColor(
                        R.color.color_teclas_do));

                bigPianoLayout.addView(etiquetasSuperiores[j]);
                contenedorPianoSegundo.addView(etiquetasInferiores[j]);
            }
        }

        // Sizes are only known after layout, so resizing waits for the first global layout. The
        // listener removes itself on that first call, so redimensionaControles runs once per
        // rebuild and is not called again on every later layout pass.
        bigPianoLayout.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bigPianoLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                redimensionaControles();
            }
        });
    }

    void hideSystemUi() {
        // Hides both the status bar and the navigation bar, with the layout extending under them.
        // With IMMERSIVE rather than the sticky variant, the bars stay visible after a user swipe
        // until these flags are set again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }
    // ── VIP prompt ──
    void showVipPrompt() {
        // Without a billing connection the VIP prompt is not shown at all.
        if (!billingConectado) return;
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        String precio = prefs.getString("precioPremium", "");
        // The price shown in the prompt is the one stored in preferences under "precioPremium".
        new MuestraCartelVip().openVipforResult(this, 766, new int[]{-1}, precio, false);
    }

    void loadInterstitialAd() {
        String idAnuncio;

        // adSlot selects the interstitial ad unit. Any value other than 1, 2 or 3 falls back to
        // the fourth unit.
        switch (adSlot) {
            case 1:
                idAnuncio = "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_1";
                break;
            case 2:
                idAnuncio = "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_2";
                break;
            case 3:
                idAnuncio = "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_3";
                break;
            default:
                idAnuncio = "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_4";
                break;
        }

        getSharedPreferences("Preferencias", MODE_PRIVATE);
        AdRequest peticionAnuncio = new AdRequest.Builder().build();

        final InterstitialAdLoadCallback callbackAdmob = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd admobAd) {
                // The loaded ad is stored before iniciaListenerInterst runs, so the listener is
                // attached to this new ad.
                anuncioAdmob = admobAd;
                iniciaListenerInterst();
                ConstantesYBancos.Logg("Intesrti normal cargado");


            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // anuncioAdmob is cleared on failure, so a null value means no interstitial is
                // ready to show.
                anuncioAdmob = null;
                ConstantesYBancos.Logg( "Intesrti normal FALLADO " + adError.toString());
            }

        };
        // Loading is asynchronous. Only one of the two callbacks above sets anuncioAdmob.
        InterstitialAd.load(PianoActivity.this, idAnuncio, peticionAnuncio, callbackAdmob);

    }
    int adSlot = 1;

    void scheduleInitDelayed() {
        // Runs delayedInitRunnable once, 500 ms later, on handler's thread.
        handler.postDelayed(delayedInitRunnable, 500);
    }
    boolean seekingMp3 = false;
    LinearLayout controlPanel;
    TextView mp3PositionText;
    SeekBar mp3SeekBar;

    RelativeLayout bigPianoLayout, contenedorPianoSegundo;
    RelativeLayout chordMajorLayout, chordMinorLayout;
    int contadorTeclas;
    long mp3TotalMs;
    double durationMs;
    int [] ordenRedes;

    void startPlaybackTimer() {
        // Reset the position UI from a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Switch to UI thread for any UI changes
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mp3PositionText.setText("00:00");
                        mp3SeekBar.setProgress(0);
                    }
                });
            }
        }).start();
        // Periodic playback tick. It converts the MIDI player's current tick into mm:ss and a seek
        // bar position.
        pendingTask = new Runnable() {
            @Override
            public void run() {
                if (enPausa) {
                    // Elapsed time comes from the tick ratio. For example, tick 3000 with
                    // mp3TotalMs 6000 and durationMs 120000 gives progreso 0.5 and 60000 ms, shown
                    // as 01:00. Minutes wrap at 60, so times of an hour or more show only the
                    // minutes past the hour.
                    final double tickActual = midiPlayer.dameTickActual();
                    double progreso = 1.0 * tickActual / mp3TotalMs;
                    double tiempoActualMs = progreso * durationMs;
                    int segundosTotales = (int) (tiempoActualMs / 1000);
                    int segundos = segundosTotales % 60;
                    int minutos = (segundosTotales / 60) % 60;

                    // Limitar límite de duración
                    if (minutos * 60000 + segundos * 1000 > durationMs) {
                        modoActual = 0;
                        mp3SeekBar.setProgress(0);
                        minutos = 0;
                        segundos = 0;
                    }

                    // The task re-posts itself every 500 ms for as long as enPausa stays true.
                    // Once it is false, the else branch stops the loop.
                    uiHandler.postDelayed(pendingTask, 500);
                    final int finalSegundos1 = segundos;
                    final int finalMinutos1 = minutos;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // While the user is dragging the seek bar, neither the time text nor
                            // the bar position is overwritten. This keeps the bar from jumping
                            // back under the finger.
                            if (!seekingMp3) {
                                mp3PositionText.setText(String.format("%02d:%02d", finalMinutos1, finalSegundos1));
                                // The bar position uses the same tick ratio scaled to the bar's
                                // maximum. For example, half the ticks with max 1000 gives
                                // progress 500.
                                float progresoSeek = (float) (1.0 * tickActual / mp3TotalMs * 1.0 * mp3SeekBar.getMax());
                                mp3SeekBar.setProgress((int) progresoSeek);
                            }


                        }
                    });
                    // modoActual counts ticks of this loop and is reset to 0 only when the
                    // duration limit is passed.
                    modoActual++;
                }else {
                    // When enPausa is false, the repeating task is cancelled and the control panel
                    // is hidden.
                    cancelaTareaDemorada();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            controlPanel.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };

        // The Handler must exist before ejecutaTareaDemorada, because pendingTask re-posts itself
        // through uiHandler. It is bound to the looper of the calling thread, so this method has
        // to be called from a thread that has one.
        uiHandler = new Handler();
        ejecutaTareaDemorada();
    }
}
