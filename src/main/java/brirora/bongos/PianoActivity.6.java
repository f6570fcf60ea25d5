package brirora.bongos;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import brirora.lib.metronome.Metronome;
import brirora.lib.showcase.MaterialShowcaseSequence;
import brirora.lib.splash.AnimationHelper;
import brirora.lib.splash.MyAnimationController;
import brirora.piano.solo.hd.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import utilidades.ConstantesYBancos;
import utilidades.JSONParametros;

public class PianoActivity extends AppCompatActivity implements View.OnClickListener {

    /* ================================
       CONTANTES GENERALES
       ================================ */
    static long tiempoSinAnuncios = 1000 * 75; //Milisegundos sin anuncios
    static long adFreeDurationInitial= 1000 * 20; //Milisegundos sin anuncios en la primera ejecución

    /* ================================
       ANUNCIOS
       ================================ */

    FrameLayout contenedorAncho;

    // VIEW, LAYOUT Y DRAWER RAIZ
    AdView adView;
    AdSize adSize;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    FrameLayout layoutRaiz;
    FrameLayout layoutInferior;
    FrameLayout adContainer;
    int adHeightPx;

    /* ================================
       BOTONES PRINCIPALES
       ================================ */
    Button botonCentral, botonPrueba, botonGrabar, botonReproducir, botonMezclar, botonAcordes;
    Button botonVolumen, botonMetronomo, botonTransponer, botonParar, botonSubirNota, botonBajarNota;
    Button botonOctavaArriba, botonOctavaAbajo;
    ToggleButton metronomeToggle, sustainToggle, recordToggle, playToggle;

    /* ================================
       BOTONES INFERIORES / MP3
       ================================ */

    LinearLayout controlPanel;
    TextView mp3TitleText;
    TextView mp3PositionText;
    TextView mp3DurationText;
    SeekBar mp3SeekBar;
    boolean seekingMp3 = false;

    /* ================================
       IMÁGENES
       ================================ */
    ImageView imagenLogo;

    /* ================================
       LAYOUTS DE TECLADOS
       ================================ */
    FrameLayout layoutModoTeclas;
    FrameLayout layoutBotonesInferiores;
    RelativeLayout bigPianoLayout;
    RelativeLayout contenedorPianoSegundo;
    RelativeLayout chordMajorLayout;
    RelativeLayout chordMinorLayout;

    MyHSV bigPianoScroll;
    MyHSV scrollPianoSegundo;

    /* ================================
       ESTADOS DE MODOS
       ================================ */
    Boolean esPremium, anuncioBloqueado, pianoAcordesActivo;
    boolean esBloqueado;

    /* ================================
       MIDI
       ================================ */
    MidiIn midiIn;
    ClaseMidi midiPlayer;

    /* ================================
       REPRODUCCIÓN MP3
       ================================ */
    long mp3TotalMs;
    double durationMs;

    /* ================================
       OTROS
       ================================ */
    Metronome metronome;
    Vibrator vibrador;
    private FirebaseAnalytics analytics;
    MyApplication app;
    String cadenaSettingsMidi;

    private MyAnimationController animationController;
    JSONParametros parametrosJson;

    int [] ordenRedes;

    long lastActivityMs = 0; // tiempo de la última actividad
    long lastDownloadTime = 0; // tiempo de la última descarga del servidor

    private Handler handler;
    private Runnable delayedInitRunnable;
    int adShowCount, adRetryCount, adTimerCount;

    /* ================================
       TECLADO DINÁMICO
       ================================ */
    float currentPitch;
    int   [] leftPointerIds, keyNoteIndices;
    int keyCount;
    float anchoTecla;
    long initialDelayMs;   // retardo antes de ocultar la animación inicial
    long showStartTime;
    int numIntentosMidiDevices;

    private Handler uiHandler;
    private Runnable pendingTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        app = (MyApplication) getApplicationContext();
        hideSystemUi();

        SharedPreferences prefs = getSharedPreferences("Preferencias",Context.MODE_PRIVATE);
        // A value of 0 means no server download has been recorded yet.
        lastDownloadTime = prefs.getLong("t_ultima_descarga_servidor", 0); // 0 valor por defecto si no existe

        // "ejecuciones" holds the stored launch count and drives the first-run and
        // notification-permission rules.
        adShowCount = prefs.getInt("ejecuciones", 0);
        SharedPreferences.Editor editor = prefs.edit();

        metronome = new Metronome(PianoActivity.this);
        midiPlayer = new ClaseMidi();

        // With no ad size, the banner area gets height 0.
        adSize = getAdSize();
        if (adSize != null)
            adHeightPx = adSize.getHeightInPixels(this);
        else
            adHeightPx = 0;

        // MIDI setup, analytics, billing and the server request run off the UI thread. Only the
        // consent check is posted back, because it shows UI.
        app.ejecutaTask(new Runnable() {

            @Override
            public void run() {

                midiIn = new MidiIn();
                midiIn.inicializaMIDI();

                analytics = FirebaseAnalytics.getInstance(PianoActivity.this);

                inicializaBilling();
                //solicitud al servidor
                pideDatosServidor();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Primero comprobamos los mensajes de consentimiento
                        compruebaConsentimiento(false);
                    }
                });

                int androidVersion = Build.VERSION.SDK_INT;
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    //en la version 33 o superior solo tras varias ejecuciones
                    if(adShowCount > 2){
                        pidePermisoNotificaciones();
                    }
                }else{
                    pidePermisoNotificaciones();

                }

                ConstantesYBancos.Logg("DESPUESN DE CONSENTIMIENTO EN EL  PORIMER EJECUTA TASK");

                //EN ESTA PARTE VAMOS A DETECTAR QUE SE HA PINCHADO EN UNA NOTIFICACION Y VA A ENVIARNOS
                //UN EVENTO

                if (getIntent().hasExtra("notification_title")) {
                    String notificationTitle = getIntent().getStringExtra("notification_title");
                    ConstantesYBancos.Logg("se ha pinchado en notificacion");

                    Bundle params = new Bundle();
                    params.putString("notification_title", notificationTitle);
                    params.putInt("android_version", androidVersion);

                    // The notification title and Android version are sent with the event, so
                    // clicks can be split by campaign and OS level.
                    FirebaseAnalytics.getInstance(PianoActivity.this)
                            .logEvent("notificacion_clicada", params);

                }

            }
        });

        if (adShowCount == 0) {
            // On the first run the last activity is backdated by 75 000 − 20 000 = 55 000 ms, so
            // the 75 s ad-free window has only 20 s left instead of starting from zero.
            lastActivityMs = System.currentTimeMillis()-(tiempoSinAnuncios-adFreeDurationInitial); // tiempo de la última actividad
            esBloqueado=true;
            editor.putBoolean("mostramosInstrumentosRewarded", true);
            editor.apply(); // para aplicar los cambios
        }
        // This read decides esBloqueado. apply() has already updated the in-memory preferences, so
        // on the first run it returns the true written just above.
        esBloqueado = prefs.getBoolean("mostramosInstrumentosRewarded", false);

        cadenaSettingsMidi = getResources().getString(R.string.no_midi_devices);

        super.onCreate(savedInstanceState);

        // The counter is incremented only after the first-run check, so a stored value of 0 means
        // this is the first launch.
        adShowCount++;
        editor.putInt("ejecuciones", adShowCount);
        editor.apply(); // para aplicar los cambios

        esPremium = prefs.getBoolean("premium", false);

        setContentView(R.layout.activity_main_drawerlayout);

        adContainer =  findViewById(R.id.barrasuperior);

        vibrador = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        ViewGroup.LayoutParams params = adContainer.getLayoutParams();
        // Space is reserved for the banner up front so the layout does not jump when it loads.
        // With no ad size the height is 0.
        params.height = adHeightPx;
        adContainer.setLayoutParams(params);

        if (!esPremium) {

            // java.util.Timer runs its task on a background thread, so all view changes are posted
            // back with runOnUiThread.
            new java.util.Timer().schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        // Dentro de run(), si necesitas modificar la UI, debes usar runOnUiThread()
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // animationController is only assigned further down in onCreate.
                                // This runnable is posted to the UI thread, so it cannot run until
                                // onCreate has returned, and by then the field is set.
                                animationController.setVisible(false, 800);

                                // The pitch wheel handler ignores touches until this flag is set,
                                // so the wheel only responds once the splash animation is being
                                // hidden.
                                pianoAcordesActivo = true;
                                //si entramos al tutorial, ahora hay que mostrar el tip inicial
                                MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(
                                        PianoActivity.this, "tutorial"
                                );

                                // If the tutorial sequence has not fired yet, the initial tip is
                                // shown and the VIP prompt is skipped on this launch.
                                if (!sequence.hasFired()) {
                                    muestraSiProcedeTipInicial();
                                }else{ //si no se entra en tutorial, significa que tenemos que comprobar la frecuencia
                                    // The VIP prompt needs puedeMostrarAnuncio and more than 25 s
                                    // since lastActivityMs. On the first run the backdating above
                                    // already puts that gap past 55 s.
                                    if(puedeMostrarAnuncio(PianoActivity.this)&& System.currentTimeMillis()-lastActivityMs>25 * 1000) {
                                        showVipPrompt();
                                    }
                                }
                            }
                        });

                    }
                }, initialDelayMs+600);
            showStartTime = System.currentTimeMillis();
        } else {
            // INVISIBLE, unlike GONE, keeps the reserved height, so premium users get the same
            // layout with an empty bar.
            adContainer.setVisibility(View.INVISIBLE);
            new java.util.Timer().schedule(
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            // Dentro de run(), si necesitas modificar la UI, debes usar runOnUiThread()
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    animationController.setVisible(false, 800);

                                    pianoAcordesActivo = true;
                                }
                            });

                        }
                    }, initialDelayMs);
        }

        FrameLayout sceneContainer = findViewById(R.id.FrameLayout1);

        animationController = AnimationHelper.inflateAndCreateController(this, sceneContainer);

        animationController.setVisible(true, 0);

        // Because of this stream setting, the hardware volume keys change music volume even when
        // no sound is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // Los botones de volumen controlan la música

        // BOTONES SUPERIORES
        recordToggle = findViewById(R.id.record);
        recordToggle.setOnClickListener(this);

        playToggle = findViewById(R.id.play);
        playToggle.setOnClickListener(this);

        botonAcordes = findViewById(R.id.modo_piano);
        botonAcordes.setOnClickListener(this);

        metronomeToggle = findViewById(R.id.metronomeButton);
        metronomeToggle.setOnClickListener(this);

        sustainToggle = findViewById(R.id.sustainButton);
        sustainToggle.setOnClickListener(this);

        botonVolumen = findViewById(R.id.fxButton);
        botonVolumen.setOnClickListener(this);

        botonMezclar = findViewById(R.id.handButton);
        botonMezclar.setOnClickListener(this);
        botonMezclar.setEnabled(false);

        botonPrueba=findViewById(R.id.zoomButton);
        botonPrueba.setOnClickListener(this);

        layoutModoTeclas = findViewById(R.id.segundaBarra);
        layoutBotonesInferiores = findViewById(R.id.zoomButtonB);

        // BOTONES INFERIORES
        botonOctavaArriba = findViewById(R.id.desplazarTecladoIzquierda);
        botonOctavaArriba.setOnTouchListener(
                new RepeatListener(400, 25,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {bigPianoScroll.smoothScrollTo((int) (bigPianoScroll.getScrollX() - bigPianoLayout.getWidth() * .0025f ), 0);//mover
                        }
                        }
                )
        );

        botonBajarNota = findViewById(R.id.desplazarTecladoDerecha);
        botonBajarNota.setOnTouchListener(
                new RepeatListener(400, 25,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Desplazamiento suave en el primer teclado
                                int currentX = bigPianoScroll.getScrollX();
                                // If the next step would pass the right edge, the scroll goes to
                                // the last valid offset, layout width − viewport width. Example:
                                // 2995 + 10 + 1000 > 4000, so it scrolls to 3000.
                                if (currentX + bigPianoLayout.getWidth() * .0025f + bigPianoScroll.getWidth() > bigPianoLayout.getWidth()) {
                                    bigPianoScroll.smoothScrollTo(bigPianoLayout.getWidth() - bigPianoScroll.getWidth(), 0);//final
                                } else {
                                    bigPianoScroll.smoothScrollTo((int) (bigPianoScroll.getScrollX() + bigPianoLayout.getWidth() * .0025f ), 0);//mover
                                }
                            }
                        }
                )
        );

        botonSubirNota = findViewById(R.id.desplazarTecladoIzquierdaRapido);
        botonSubirNota.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Desplazamiento amplio en el primer teclado
                        bigPianoScroll.smoothScrollTo((int) (bigPianoScroll.getScrollX() - bigPianoLayout.getWidth() * .14f), 0);//mover
                    }
                }
        );

        botonGrabar  = findViewById(R.id.desplazarTecladoDerechaRapido);
        botonGrabar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentX = bigPianoScroll.getScrollX();
                        // Same right-edge clamp as the slow button, using the 14% step.
                        if (currentX + bigPianoLayout.getWidth() * .14f + bigPianoScroll.getWidth()
                                > bigPianoLayout.getWidth()) {
                            bigPianoScroll.smoothScrollTo(bigPianoLayout.getWidth() - bigPianoScroll.getWidth(), 0);//final
                        } else {//mover
                            bigPianoScroll.smoothScrollTo((int) (bigPianoScroll.getScrollX() + bigPianoLayout.getWidth() * .14f), 0);
                        }
                    }
                }
        );

        botonParar = findViewById(R.id.desplazarTecladoIzquierdaB);
        botonParar.setOnTouchListener(
                new RepeatListener(400, 25,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                scrollPianoSegundo.smoothScrollTo((int) (scrollPianoSegundo.getScrollX() - contenedorPianoSegundo.getWidth() * .0025f ), 0);//mover
                            }
                        }
                )
        );

        botonTransponer = findViewById(R.id.desplazarTecladoDerechaB);
        botonTransponer.setOnTouchListener(
                new RepeatListener(400, 25,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Movimiento progresivo
                                int currentX = scrollPianoSegundo.getScrollX();
                                if (currentX + contenedorPianoSegundo.getWidth() * .0025f + scrollPianoSegundo.getWidth() > bigPianoLayout.getWidth()) {
                                    scrollPianoSegundo.smoothScrollTo(contenedorPianoSegundo.getWidth() - scrollPianoSegundo.getWidth(), 0);//final
                                } else {
                                    scrollPianoSegundo.smoothScrollTo((int) (scrollPianoSegundo.getScrollX() + contenedorPianoSegundo.getWidth() * .0025f ), 0);//mover
                                }
                            }
                        }
                )
        );

        botonMetronomo = findViewById(R.id.desplazarTecladoIzquierdaRapidoB);
        botonMetronomo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Paso rápido para el segundo teclado
                        scrollPianoSegundo.smoothScrollTo((int) (scrollPianoSegundo.getScrollX() - contenedorPianoSegundo.getWidth() * .14f), 0);
                    }
                }
        );

        botonOctavaAbajo = findViewById(R.id.desplazarTecladoDerechaRapidoB);
        botonOctavaAbajo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opción de paso rápido para el segundo teclado
                        int currentX = scrollPianoSegundo.getScrollX();
                        // Same right-edge clamp for the second keyboard, using its own container
                        // width.
                        if (currentX + contenedorPianoSegundo.getWidth() * .14f + scrollPianoSegundo.getWidth() > contenedorPianoSegundo.getWidth()) {
                            scrollPianoSegundo.smoothScrollTo(contenedorPianoSegundo.getWidth() - scrollPianoSegundo.getWidth(), 0);//final
                        } else {//mover
                            scrollPianoSegundo.smoothScrollTo((int) (scrollPianoSegundo.getScrollX() + contenedorPianoSegundo.getWidth() * .14f), 0);
                        }
                    }
                }
        );
        botonReproducir = findViewById(R.id.selectorInstrumento);
        botonReproducir.setOnClickListener(this);
        botonCentral = findViewById(R.id.options);
        botonCentral.setOnClickListener(this);
        bigPianoLayout = findViewById(R.id.piano_solo);
        contenedorPianoSegundo = findViewById(R.id.piano_solob);

        // ------------------------Onclick para los pianos-------------------------------
        bigPianoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return procesaPulsacionPianoGrande(v, event);
            }
        });

        contenedorPianoSegundo.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return procesaPulsacionPianoSegundo(v, event);
            }
        });

        chordMajorLayout = findViewById(R.id.ventana_acordes_mayores);
        chordMajorLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return procesaPulsacionPianoAcordesMayores(v, event);
            }
        });

        chordMinorLayout = findViewById(R.id.ventana_acordes_menores);
        chordMinorLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return procesaPulsacionPianoAcordesMenores(v, event);
             }
        });


        layoutRaiz = findViewById(R.id.ventanaBotonesTop);
        contenedorAncho=findViewById(R.id.ventanaBotonesLeft);
        contenedorAncho.setOnClickListener(this);
        bigPianoScroll = findViewById(R.id.scrollPianoGrande);
        scrollPianoSegundo = findViewById(R.id.scrollSegundoPiano);

        leftPointerIds = new int[keyCount];
        keyNoteIndices = new int[keyCount];
        for (int i = 0; i < keyCount; i++) {
            // A slot value of −1 means the key has no pointer or note assigned.
            leftPointerIds[i] = -1;   // -1 = tecla libre
            keyNoteIndices[i] = -1;   // -1 = tecla libre

        }

        createKeyViews();

        drawerLayout = findViewById(R.id.drawer_layout);
        // Swiping cannot open or close the drawer. It is opened only through openDrawer from the
        // options button.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        // Establecer el listener para manejar opciones de menú
        navigationView = findViewById(R.id.navview);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Manejar la pulsación de opciones de menú
                procesaPulsacionNavigation(item.getItemId());
                return true;
            }
        });
        navigationView.setItemIconTintList(null);

        if (navigationView != null) {
            // Returning the insets unchanged replaces the view's own inset handling, so the
            // navigation view adds no padding for the system bars.
            navigationView.setOnApplyWindowInsetsListener((v, insets) -> insets);
        }

        //si es premium se borra la opcion
        if(esPremium)
            navigationView.getMenu().findItem(R.id.comprar).setVisible(false);

        // Botones del menú
        final Button options = (Button) findViewById(R.id.options);

        // Establecer el OnClickListener para el botón de opciones
        options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        controlPanel = findViewById(R.id.controlMP3);
        controlPanel.setVisibility(View.GONE);

        mp3TitleText    = findViewById(R.id.tituloCancionMp3);
        mp3PositionText = findViewById(R.id.posicionActualMp3);
        mp3DurationText = findViewById(R.id.duracionMP3);
        mp3SeekBar      = findViewById(R.id.barraMP3);

        mp3SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // The label is updated only while anuncioBloqueado is true. Any exception,
                    // including unboxing or missing duration, is swallowed.
                    if (anuncioBloqueado) {// solo en MP3
                        float ratio = (seekBar.getProgress() * 1.0f) / seekBar.getMax();
                        float s = (float)(ratio * durationMs) / 1000f;
                        // Minutes wrap at 60. Example: ratio 0.5 of 250 000 ms gives s = 125,
                        // shown as "02:05".
                        mp3PositionText.setText(String.format("%02d:%02d",
                                (int)(s / 60 % 60),
                                (int) s % 60));
                    }
                } catch (Exception ignored) {}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekingMp3 = true;   // marcamos que se está arrastrando la barra
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    if (anuncioBloqueado) {
                        float ratio = (seekBar.getProgress() * 1.0f) / seekBar.getMax();
                        // The seek target uses mp3TotalMs, while the label above uses durationMs.
                        double newMs = ratio * mp3TotalMs;          // tiempo destino
                        midiPlayer.ponPosicionStreamArchivo(newMs); // mueve el stream
                        // After jumping in the stream, lit keys and sounding notes are cleared so
                        // no note from the old position keeps ringing.
                        quitaTeclasRemanentes();
                        quitaTeclasRemanentesAcordes();
                        midiIn.paraTodasNotasMac();
                    }
                } catch (Exception ignored) {}
                /* marcamos que ya NO estamos arrastrando */
                seekingMp3 = false;
            }
        });

        layoutInferior = findViewById(R.id.fondoRueda);
        imagenLogo = findViewById(R.id.pulsadorRueda);

        layoutInferior.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (!pianoAcordesActivo)
                    return false;
                final int action = event.getAction() & MotionEvent.ACTION_MASK;

                // 0 is the bottom of the wheel and 1 the top. Example: height 400, y 100 gives
                // 0.75. The finger can leave the view, so the value is clamped to [0, 1].
                float posicion = 1 - event.getY() / v.getHeight(); // posicion relativa medida desde abajo

                ConstantesYBancos.Logg("event.gety / event.getrawy / v.gety   v.getheight  " + event.getY()+ " / " + event.getRawY() +" / " + v.getY()+" / " +v.getHeight());

                if (posicion < 0)
                    posicion = 0.0f;

                if (posicion > 1.0f) {
                    posicion = 1.0f;
                }

                // The knob image is centred on the finger: its top is placed half its height above
                // the touch point.
                imagenLogo.setY((1 - posicion) * v.getHeight() - imagenLogo.getHeight() / 2);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        // A press bends from the centre value 0.5 to the touched position. Later
                        // moves start from currentPitch.
                        bendPitch(0.5f,posicion);

                        // Returning true on DOWN is what makes the view receive the following MOVE
                        // and UP events.
                        return true;

                    case MotionEvent.ACTION_MOVE:

                        bendPitch(currentPitch, posicion);

                        return true;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;

                    case MotionEvent.ACTION_UP:
                        // On release the knob is recentred and the pitch glides back to 0.5.
                        imagenLogo.setY(v.getHeight() / 2 - imagenLogo.getHeight() / 2);
                        bendPitch(posicion, 0.5f);//volvemos a 0.5 al soltar

                        break;
                }

                return false;

            }
        });

        anchoTecla = 1.0f;

        // Playback speed is reset to normal on every launch, whatever was saved before.
        editor.putFloat("velocidadReproduccion", 1.0f);
        editor.apply();

    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Destruye el Banner antes de cerrar
        if (adView != null) {
            // The banner is destroyed explicitly because it holds its own resources.
            adView.destroy();
        }
        // The BASS and MIDI teardown runs on the app's background task, not the UI thread.
        app.ejecutaTask(new Runnable() {
            @Override
            public void run() {
                midiPlayer.destruyeBass();
                midiIn.cierraMidiDevice();

            }
        });
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            // The volume keys also trigger delayedInitRunnable after 500 ms. The event still goes
            // to super, so the volume changes as usual.
            handler.postDelayed(delayedInitRunnable, 500);

        }
        return super.onKeyDown(keyCode, event);
    }

}
