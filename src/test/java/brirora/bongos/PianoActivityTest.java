package brirora.bongos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.un4seen.bass.BASSMIDI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import brirora.piano.solo.hd.R;
import servidores.ServidorLocal;

/** The main screen, through PianoActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class PianoActivityTest {

    ActivityController<PianoActivity> controller;
    PianoActivity piano;
    ServidorLocal servidor;

    @Before
    public void servidorLocal() throws Exception {
        // The remote configuration points at the local stand-in server in every test, at a path it
        // does not serve (404) unless a test asks for the configuration: no outside host is reached.
        servidor = new ServidorLocal(0);
        prefs().edit().putString("urlConfiguracion", servidor.direccion() + "/ninguna").commit();
    }

    @After
    public void paraServidor() {
        servidor.para();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
    }

    /** Starts the launcher screen; a returning user has already seen the first-run tip. */
    PianoActivity arranca(boolean primeraVez) throws Exception {
        if (!primeraVez) {
            RuntimeEnvironment.getApplication().getSharedPreferences("material_showcase", Context.MODE_PRIVATE)
                    .edit().putBoolean("disparada_tutorial", true).commit();
        }
        controller = Robolectric.buildActivity(PianoActivity.class).setup();
        piano = controller.get();
        Thread.sleep(700);   // the splash timer runs in real time
        espera(1000);
        return piano;
    }

    /** Lets the app's executor finish its queue and runs the main looper ms on, in 50 ms steps. */
    void espera(long ms) throws Exception {
        for (long t = 0; t <= ms; t += 50) {
            CountDownLatch hecho = new CountDownLatch(1);
            piano.app.ejecutaTask(hecho::countDown);
            assertTrue(hecho.await(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // a frame, as the display would draw it: scrolls and other animations advance while drawing
            View decor = piano.getWindow().getDecorView();
            android.graphics.Picture cuadro = new android.graphics.Picture();
            decor.draw(cuadro.beginRecording(decor.getWidth(), decor.getHeight()));
            cuadro.endRecording();
        }
    }

    /** The last value the live stream got for the event on the live notes' channel (1); -1: never. */
    int ultimoEvento(int evento) {
        return BASSMIDI.BASS_MIDI_StreamGetEvent(piano.midiPlayer.indiceInstrumento, 1, evento);
    }

    static int nota(int tecla, int velocidad) {
        return (tecla + 24) | velocidad << 8;
    }

    /** The first key of that colour wholly on screen in the row, from the left. */
    static int teclaVisible(ImageView[] fila, boolean negra, int desde) {
        for (int i = desde; i < fila.length; i++) {
            Rect r = new Rect();
            boolean esNegra = i % 12 == 1 || i % 12 == 3 || i % 12 == 6 || i % 12 == 8 || i % 12 == 10;
            if (esNegra == negra && fila[i].getGlobalVisibleRect(r) && r.width() == fila[i].getWidth()) return i;
        }
        throw new AssertionError("no key on screen");
    }

    /** Where a finger lands on the key, in window coordinates: low on a white key, mid-height on a black one. */
    static float[] punto(View tecla, boolean negra) {
        int[] en = new int[2];
        tecla.getLocationInWindow(en);
        return new float[]{en[0] + tecla.getWidth() / 2f, en[1] + tecla.getHeight() * (negra ? 0.5f : 0.9f)};
    }

    /** A touch event with one pointer per point (ids 0, 1, …), sent to the window as the system does. */
    void toca(int accion, float[]... puntos) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[puntos.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[puntos.length];
        for (int i = 0; i < puntos.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = puntos[i][0];
            coords[i].y = puntos[i][1];
        }
        long ahora = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(ahora, ahora, accion, puntos.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        piano.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap on a view, in window coordinates. */
    void pulsa(View v) {
        float[] centro = punto(v, true);
        toca(MotionEvent.ACTION_DOWN, centro);
        toca(MotionEvent.ACTION_UP, centro);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the latest dialog's single-choice list. */
    static void eligeEnDialogo(int posicion) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lista = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        lista.performItemClick(lista.getChildAt(posicion), posicion, lista.getItemIdAtPosition(posicion));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the piano asked for, and the result it gets back, as the system hands them. */
    IntentForResult pedida() {
        IntentForResult r = shadowOf(piano).getNextStartedActivityForResult();
        assertNotNull("no screen was started for a result", r);
        return r;
    }

    void devuelve(IntentForResult pedida, int codigo, Intent datos) throws Exception {
        controller.pause();
        // The result comes just after onResume here, not just before: Robolectric's SystemClock.sleep returns
        // at once, and on a device the app's 750 ms wait (PlaybackStarter) is what puts the song's loading
        // after onResume has restarted the sound engine.
        controller.resume();
        shadowOf(piano).receiveResult(pedida.intent, codigo, datos);
        espera(300);
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean toastDice(int texto) {
        return RuntimeEnvironment.getApplication().getString(texto).equals(ShadowToast.getTextOfLatestToast());
    }

    /** The splash hides, the keyboard is drawn, the run is counted, the first-run tip points at play. */
    @Test
    public void arrancaConTecladoYConsejo() throws Exception {
        arranca(true);

        assertTrue(controller.get().getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED));
        assertEquals(View.GONE, ((android.view.ViewGroup) piano.findViewById(R.id.FrameLayout1)).getChildAt(0).getVisibility());
        assertEquals(85, piano.imagenesTeclasNormales.length);
        int enPantalla = 0;
        for (ImageView tecla : piano.imagenesTeclasNormales) if (tecla.getGlobalVisibleRect(new Rect())) enPantalla++;
        assertTrue("keys on screen: " + enPantalla, enPantalla >= 12 && enPantalla < 85);
        assertEquals(1, prefs().getInt("ejecuciones", 0));
        assertTrue(piano.findViewById(R.id.lib_showcase_cerrar).isShown());
        assertFalse(piano.esPremium);
        assertTrue(piano.midiPlayer.isBassStarted());
    }

    /** Two fingers on the big piano sound two notes and show both keys pressed; lifting them ends the notes. */
    @Test
    public void tocarTeclasSuenaYMarca() throws Exception {
        arranca(false);
        int blanca = teclaVisible(piano.imagenesTeclasNormales, false, 0);
        int negra = teclaVisible(piano.imagenesTeclasNormales, true, blanca);
        float[] dedo1 = punto(piano.imagenesTeclasNormales[blanca], false);
        float[] dedo2 = punto(piano.imagenesTeclasNormales[negra], true);

        toca(MotionEvent.ACTION_DOWN, dedo1);
        assertEquals(nota(blanca, 127), ultimoEvento(BASSMIDI.MIDI_EVENT_NOTE));
        toca(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, dedo1, dedo2);
        assertEquals(nota(negra, 127), ultimoEvento(BASSMIDI.MIDI_EVENT_NOTE));
        assertEquals(R.drawable.tecla_blanca_grande_pres, piano.imagenesTeclasNormales[blanca].getTag());
        assertEquals(R.drawable.tecla_blanca_grande_pres, piano.imagenesTeclasNormales[negra].getTag());

        toca(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, dedo1, dedo2);
        assertEquals(nota(negra, 0), ultimoEvento(BASSMIDI.MIDI_EVENT_NOTE));
        assertEquals(R.drawable.tecla_negra_grande, piano.imagenesTeclasNormales[negra].getTag());
        toca(MotionEvent.ACTION_UP, dedo1);
        assertEquals(nota(blanca, 0), ultimoEvento(BASSMIDI.MIDI_EVENT_NOTE));
        assertEquals(R.drawable.tecla_blanca_grande, piano.imagenesTeclasNormales[blanca].getTag());
    }

    /** The mode dialog stores the mode; two pianos shows a second keyboard that plays, auto chords a chord row. */
    @Test
    public void modosDosPianosYAcordes() throws Exception {
        arranca(false);
        View splash = ((android.view.ViewGroup) piano.findViewById(R.id.FrameLayout1)).getChildAt(0);
        pulsa(piano.findViewById(R.id.modo_piano));
        ShadowDialog.getLatestDialog().cancel();
        espera(1000);
        assertEquals("cancelling the mode dialog uncovers the piano", View.GONE, splash.getVisibility());
        pulsa(piano.findViewById(R.id.modo_piano));
        eligeEnDialogo(2);
        espera(1000);
        assertEquals(2, prefs().getInt("selected_mode", 0));
        assertTrue(piano.findViewById(R.id.scrollSegundoPiano).isShown());
        int tecla = teclaVisible(piano.imagenesTeclasSegundo, false, 0);
        float[] dedo = punto(piano.imagenesTeclasSegundo[tecla], false);
        toca(MotionEvent.ACTION_DOWN, dedo);
        assertEquals(nota(tecla, 127), ultimoEvento(BASSMIDI.MIDI_EVENT_NOTE));
        assertEquals(R.drawable.tecla_blanca_grande_pres, piano.imagenesTeclasSegundo[tecla].getTag());
        toca(MotionEvent.ACTION_UP, dedo);
        // a finger lifted over another key: the key it pressed is cleared too
        toca(MotionEvent.ACTION_DOWN, dedo);
        toca(MotionEvent.ACTION_UP, punto(piano.imagenesTeclasSegundo[teclaVisible(piano.imagenesTeclasSegundo, false, tecla + 1)], false));
        assertEquals(R.drawable.tecla_blanca_grande, piano.imagenesTeclasSegundo[tecla].getTag());

        pulsa(piano.findViewById(R.id.modo_piano));
        eligeEnDialogo(1);
        espera(1000);
        assertEquals(1, prefs().getInt("selected_mode", 0));
        assertTrue(piano.findViewById(R.id.layout_piano_acordes).isShown());
        int raiz = teclaVisible(piano.imagenesAcordesMayores, false, 0);
        toca(MotionEvent.ACTION_DOWN, punto(piano.imagenesAcordesMayores[raiz], false));
        // the major triad root+12, +16, +19 goes to the live stream in one call; the last one stays
        assertEquals((raiz + 19) | 127 << 8, BASSMIDI.BASS_MIDI_StreamGetEvent(piano.midiPlayer.indiceInstrumento, 0, 1));
        assertEquals(R.drawable.tecla_acorde_mayor_presionada, piano.imagenesAcordesMayores[raiz].getTag());
    }

    /** Pitch wheel, sustain with the panic button, zoom to 50 keys, and a scroll button. */
    @Test
    public void ruedaSostenidoPanicoZoomYDesplazamiento() throws Exception {
        arranca(false);
        View rueda = piano.findViewById(R.id.fondoRueda);
        int[] en = new int[2];
        rueda.getLocationInWindow(en);
        float[] arriba = {en[0] + rueda.getWidth() / 2f, en[1] + 2};
        toca(MotionEvent.ACTION_DOWN, arriba);
        espera(200);
        int doblado = ultimoEvento(4);
        assertTrue("bend " + doblado, doblado > 8192 + 4000);
        toca(MotionEvent.ACTION_UP, arriba);
        espera(200);
        assertTrue(ultimoEvento(4) < doblado);

        pulsa(piano.findViewById(R.id.sustainButton));
        assertEquals(127, BASSMIDI.BASS_MIDI_StreamGetEvent(piano.midiPlayer.indiceInstrumento, 0, 15));
        assertTrue(piano.findViewById(R.id.handButton).isEnabled());
        int tecla = teclaVisible(piano.imagenesTeclasNormales, false, 0);
        float[] dedo = punto(piano.imagenesTeclasNormales[tecla], false);
        toca(MotionEvent.ACTION_DOWN, dedo);
        toca(MotionEvent.ACTION_UP, dedo);
        assertEquals("held by the pedal", nota(tecla, 127), ultimoEvento(BASSMIDI.MIDI_EVENT_NOTE));
        pulsa(piano.findViewById(R.id.handButton));
        assertEquals(0, ultimoEvento(18));   // all notes off

        int antes = piano.bigPianoScroll.getScrollX();
        pulsa(piano.findViewById(R.id.desplazarTecladoIzquierdaRapido));
        espera(500);
        assertTrue(piano.bigPianoScroll.getScrollX() < antes);

        int ancho12 = piano.imagenesTeclasNormales[tecla].getWidth();
        pulsa(piano.findViewById(R.id.zoomButton));
        SeekBar barra = ShadowDialog.getLatestDialog().findViewById(R.id.seekbar);
        barra.setProgress(barra.getMax());
        shadowOf(barra).getOnSeekBarChangeListener().onStopTrackingTouch(barra);
        espera(300);
        assertEquals(50, prefs().getInt("numeroTeclas", 0));
        assertEquals(ancho12 * 12 / 50.0, piano.imagenesTeclasNormales[tecla].getWidth(), 2);

    }

    /** The metronome toggle opens its dialog; Start ticks until the toggle switches it off. */
    @Test
    public void metronomoSuenaHastaApagarlo() throws Exception {
        arranca(false);
        android.widget.ToggleButton metronomo = piano.findViewById(R.id.metronomeButton);
        pulsa(metronomo);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        int antes = org.robolectric.shadows.ShadowToneGenerator.getPlayedTones().size();
        espera(2000);
        assertTrue(metronomo.isChecked());
        int sonados = org.robolectric.shadows.ShadowToneGenerator.getPlayedTones().size();
        assertTrue("ticks " + (sonados - antes), sonados - antes >= 4);

        pulsa(metronomo);
        espera(2000);
        assertFalse(metronomo.isChecked());
        assertEquals(sonados, org.robolectric.shadows.ShadowToneGenerator.getPlayedTones().size());
    }

    /** Recording nothing only says so; recording three notes writes a dated .mid holding them. */
    @Test
    public void grabarEscribeUnMidiConLasNotas() throws Exception {
        arranca(false);
        View grabar = piano.findViewById(R.id.record);
        pulsa(grabar);
        pulsa(grabar);
        assertTrue(toastDice(R.string.no_sound));

        pulsa(grabar);
        java.util.List<Integer> tocadas = new java.util.ArrayList<>();
        for (int i = 0, tecla = -1; i < 3; i++) {
            tecla = teclaVisible(piano.imagenesTeclasNormales, false, tecla + 1);
            float[] dedo = punto(piano.imagenesTeclasNormales[tecla], false);
            toca(MotionEvent.ACTION_DOWN, dedo);
            espera(100);
            toca(MotionEvent.ACTION_UP, dedo);
            tocadas.add(tecla + 24);
        }
        pulsa(grabar);
        assertTrue(toastDice(R.string.file_saved));

        java.io.File[] ficheros = piano.getFilesDir().listFiles((d, n) -> n.matches("\\d{8}_\\d{6}\\.mid"));
        assertEquals(1, ficheros.length);
        java.util.List<Integer> notas = new java.util.ArrayList<>();
        for (com.batalmid.mid.MidiTrack pista : new com.batalmid.mid.MidiFile(ficheros[0]).getTracks()) {
            for (com.batalmid.mid.event.MidiEvent e : pista.getEvents()) {
                if (e instanceof com.batalmid.mid.event.NoteOn && ((com.batalmid.mid.event.NoteOn) e).getVelocity() > 0) {
                    notas.add(((com.batalmid.mid.event.NoteOn) e).getNoteValue());
                }
            }
        }
        assertEquals(tocadas, notas);
    }

    /** Play opens the list (request 11); the chosen demo plays, its panel moves, keys light, and the end stops it. */
    @Test
    public void cancionDelListadoSuenaIluminaYTermina() throws Exception {
        arranca(false);
        android.widget.ToggleButton play = reproduceDemo();

        assertTrue(piano.findViewById(R.id.controlMP3).isShown());
        assertTrue(texto(piano, R.id.tituloCancionMp3).contains("Twinkle Twinkle"));
        assertTrue(texto(piano, R.id.duracionMP3).matches("\\d\\d:\\d\\d") && !texto(piano, R.id.duracionMP3).equals("00:00"));
        assertTrue(play.isChecked());
        boolean encendida = false;
        for (int i = 0; i < 40 && !encendida; i++) {
            espera(100);
            for (ImageView tecla : piano.imagenesTeclasNormales) {
                encendida |= Integer.valueOf(R.drawable.tecla_blanca_grande_pres).equals(tecla.getTag());
            }
        }
        assertTrue("a key lit while the song plays", encendida);
        espera(1000);
        assertNotEquals("00:00", texto(piano, R.id.posicionActualMp3));

        for (int i = 0; i < 120 && piano.reproduciendo; i++) espera(500);
        assertFalse("the song's end stops it", piano.reproduciendo);
        espera(500);
        assertFalse(play.isChecked());
        assertFalse(piano.findViewById(R.id.controlMP3).isShown());

        // A session (2311) and an imported MIDI (2315) show their file name with no folder and no ".mid".
        new java.io.File(piano.getFilesDir(), "midis").mkdirs();
        for (String[] cancion : new String[][]{{"2311", "20261217_204656.mid", "20261217_204656"}, {"2315", "midis/Scale Down.mid", "Scale Down"}}) {
            java.nio.file.Files.copy(piano.getAssets().open("music/a Beginner 01 - Twinkle Twinkle.mid"), new java.io.File(piano.getFilesDir(), cancion[1]).toPath());
            pulsa(play);
            devuelve(pedida(), Activity.RESULT_OK, new Intent().putExtra("codigo", Integer.parseInt(cancion[0])).putExtra("nombre_archivo", cancion[1]));
            espera(1000);
            assertEquals(cancion[2], texto(piano, R.id.tituloCancionMp3));
            pulsa(play);   // stops it
            espera(500);
        }
    }

    /** Play, then the list screen's answer (request 11): a demo of assets/music. */
    android.widget.ToggleButton reproduceDemo() throws Exception {
        android.widget.ToggleButton play = piano.findViewById(R.id.play);
        pulsa(play);
        IntentForResult listado = pedida();
        assertEquals(11, listado.requestCode);
        assertEquals(ListadoPlayParaFragmentos.class.getName(), listado.intent.getComponent().getClassName());
        devuelve(listado, Activity.RESULT_OK, new Intent().putExtra("codigo", 2313)
                .putExtra("nombre_archivo", "a Beginner 01 - Twinkle Twinkle.mid").putExtra("demo_premium", false));
        espera(1000);   // the starter waits 750 ms
        return play;
    }

    /** Play while a song plays stops it: the stream is freed, its lit keys go out, play and record are usable again. */
    @Test
    public void playDuranteLaCancionLaPara() throws Exception {
        arranca(false);
        android.widget.ToggleButton play = reproduceDemo();
        espera(1500);
        int stream = piano.midiPlayer.canal;
        assertEquals(1, com.un4seen.bass.BASS.BASS_ChannelIsActive(stream));

        pulsa(play);
        Thread.sleep(400);   // the lit keys are cleared 250 ms later, on a timer of real time
        espera(500);
        assertFalse(piano.reproduciendo);
        assertEquals(0, com.un4seen.bass.BASS.BASS_ChannelIsActive(stream));
        assertFalse(play.isChecked());
        assertTrue(piano.findViewById(R.id.record).isEnabled());
        for (ImageView tecla : piano.imagenesTeclasNormales) {
            assertNotEquals(Integer.valueOf(R.drawable.tecla_blanca_grande_pres), tecla.getTag());
        }
    }

    /** The instrument screen (request 358) stores pack_elegido and the piano loads that sound font. */
    @Test
    public void instrumentoElegidoCargaSuFuente() throws Exception {
        arranca(false);
        pulsa(piano.findViewById(R.id.selectorInstrumento));
        IntentForResult pedida = pedida();
        assertEquals(358, pedida.requestCode);
        controller.pause();
        ActivityController<brirora.lib.selectorinstrumento.SelectorInstrumento> selector =
                Robolectric.buildActivity(brirora.lib.selectorinstrumento.SelectorInstrumento.class, pedida.intent).setup();
        View pestana = buscaTexto(selector.get().getWindow().getDecorView(), piano.getString(R.string.subcategory_keyboard));
        while (!(pestana.getTag() instanceof Integer)) pestana = (View) pestana.getParent();
        pestana.performClick();
        View celda = buscaTexto(selector.get().getWindow().getDecorView(), piano.getString(R.string.instrumento_organo));
        while (celda.getTag() == null) celda = (View) celda.getParent();
        celda.performClick();
        assertTrue(selector.get().isFinishing());
        shadowOf(piano).receiveResult(pedida.intent, shadowOf(selector.get()).getResultCode(), shadowOf(selector.get()).getResultIntent());
        controller.resume();
        espera(500);

        assertEquals(6, prefs().getInt("pack_elegido", 0));
        assertEquals("Church Organ", BASSMIDI.BASS_MIDI_FontGetPreset(piano.midiPlayer.canalAnterior, 0, 0));
    }

    static View buscaTexto(View v, String texto) {
        if (v instanceof TextView && texto.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View hallada = buscaTexto(((android.view.ViewGroup) v).getChildAt(i), texto);
            if (hallada != null) return hallada;
        }
        return null;
    }

    /** Back from MIDI settings (request 769), with no ad to show, a user of 10 runs gets the rating prompt. */
    @Test
    public void sinAnuncioPideVoto() throws Exception {
        prefs().edit().putInt("ejecuciones", 9).commit();
        arranca(false);
        ((com.google.android.material.navigation.NavigationView) piano.findViewById(R.id.navview)).getMenu()
                .performIdentifierAction(R.id.midiIn, 0);
        IntentForResult ajustesMidi = pedida();
        assertEquals(769, ajustesMidi.requestCode);
        devuelve(ajustesMidi, Activity.RESULT_CANCELED, null);

        assertNotNull(piano.getSupportFragmentManager().findFragmentByTag("DialogFragmentTag"));
        assertTrue(prefs().getLong("ultimo_voto", 0) > 0);
    }

    /** A settings row's accion_ajustes (here MIDI) is handed on to the piano's own action. */
    @Test
    public void ajustesPasanSuAccionAlPiano() throws Exception {
        arranca(false);
        ((com.google.android.material.navigation.NavigationView) piano.findViewById(R.id.navview)).getMenu()
                .performIdentifierAction(R.id.settings, 0);
        IntentForResult ajustes = pedida();
        assertEquals(770, ajustes.requestCode);
        devuelve(ajustes, Activity.RESULT_OK, new Intent().putExtra(SettingsGeneral.EXTRA_ACCION, SettingsGeneral.ACCION_MIDI));

        IntentForResult midi = pedida();
        assertEquals(769, midi.requestCode);
        assertEquals(SettingsMidi.class.getName(), midi.intent.getComponent().getClassName());
    }

    /** Premium: the banner area stays empty, the buy item is gone, and no rating or VIP prompt follows a screen. */
    @Test
    public void premiumSinAnunciosNiAvisos() throws Exception {
        prefs().edit().putBoolean("premium", true).putInt("ejecuciones", 9).commit();
        arranca(false);
        assertEquals(View.INVISIBLE, piano.findViewById(R.id.barrasuperior).getVisibility());
        com.google.android.material.navigation.NavigationView menu = piano.findViewById(R.id.navview);
        assertFalse(menu.getMenu().findItem(R.id.comprar).isVisible());
        menu.getMenu().performIdentifierAction(R.id.midiIn, 0);
        devuelve(pedida(), Activity.RESULT_CANCELED, null);
        assertNull(piano.getSupportFragmentManager().findFragmentByTag("DialogFragmentTag"));
    }

    /** The configuration JSON, fetched from the address in pref urlConfiguracion, ends in the prefs. */
    @Test
    public void configuracionRemotaLlegaALasPreferencias() throws Exception {
        prefs().edit().putString("urlConfiguracion", servidor.direccion() + "/config.json").commit();
        arranca(false);
        for (int i = 0; i < 100 && !prefs().contains("decodificadaImagen"); i++) espera(50);

        assertEquals(75000, prefs().getLong("t_sin_anuncios", 0));
        assertEquals(45000, prefs().getLong("t_sin_anuncios_final", 0));
        assertEquals(List.of(0, 1, 2, 0, 2, 1), List.of(prefs().getInt("pos0", -1), prefs().getInt("pos1", -1),
                prefs().getInt("pos2", -1), prefs().getInt("pos5", -1), prefs().getInt("pos6", -1), prefs().getInt("pos7", -1)));
        assertEquals("com.example.crosspromo", prefs().getString("direccionAplicacionGP", ""));
        assertTrue(prefs().getBoolean("decodificadaImagen", false));
        assertTrue(new java.io.File(piano.getFilesDir(), "cross.png").length() > 0);
    }

    /** A note from a MIDI device sounds and lights its key; a key played goes out on channel selectorCanal. */
    @Test
    public void midiEntraYSale() throws Exception {
        prefs().edit().putInt("selectorCanal", 3).commit();
        arranca(false);
        piano.midiIn.new MidiDataReceiver().onSend(new byte[]{(byte) 0x90, 60, 100}, 0, 3, 0);
        espera(100);
        assertEquals(60 | 100 << 8, ultimoEvento(BASSMIDI.MIDI_EVENT_NOTE));
        assertEquals(R.drawable.tecla_blanca_grande_pres, piano.imagenesTeclasNormales[60 - 24].getTag());
        // a program change (one data byte) before a note in the same packet; then the mod wheel at 0 with the pedal down
        piano.midiIn.new MidiDataReceiver().onSend(new byte[]{(byte) 0xC0, 5, (byte) 0x90, 62, 90, (byte) 0xB0, 64, 127, (byte) 0xB0, 1, 0}, 0, 11, 0);
        espera(100);
        assertEquals(62 | 90 << 8, ultimoEvento(BASSMIDI.MIDI_EVENT_NOTE));
        assertEquals(R.drawable.tecla_blanca_grande_pres, piano.imagenesTeclasNormales[62 - 24].getTag());
        assertTrue("only controller 64 is the pedal", piano.midiIn.pedalPulsado);
        piano.midiIn.new MidiDataReceiver().onSend(new byte[]{(byte) 0xB0, 64, 0}, 0, 3, 0);

        // the device's input port, as MidiDevice.openInputPort gives it: its bytes go to a file here
        java.io.File puerto = new java.io.File(piano.getFilesDir(), "puerto");
        try (java.io.FileOutputStream salida = new java.io.FileOutputStream(puerto)) {
            piano.midiIn.puertoEntrada = org.robolectric.util.ReflectionHelpers.callConstructor(android.media.midi.MidiInputPort.class,
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(java.io.FileDescriptor.class, salida.getFD()),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 0));
            int tecla = teclaVisible(piano.imagenesTeclasNormales, false, 0);
            toca(MotionEvent.ACTION_DOWN, punto(piano.imagenesTeclasNormales[tecla], false));
            byte[] enviado = java.nio.file.Files.readAllBytes(puerto.toPath());   // a data packet: type 1, the message, a time
            assertEquals(1, enviado[0]);
            assertEquals((byte) 0x92, enviado[1]);   // note on, channel 3
            assertEquals(tecla + 24, enviado[2]);
            assertEquals(127, enviado[3]);
            toca(MotionEvent.ACTION_UP, punto(piano.imagenesTeclasNormales[tecla], false));
            // with sustain on, the finger's lift still ends the device's note
            pulsa(piano.findViewById(R.id.sustainButton));
            toca(MotionEvent.ACTION_DOWN, punto(piano.imagenesTeclasNormales[tecla], false));
            toca(MotionEvent.ACTION_UP, punto(piano.imagenesTeclasNormales[tecla], false));
            enviado = java.nio.file.Files.readAllBytes(puerto.toPath());
            assertEquals((byte) 0x82, enviado[enviado.length - 11]);
            assertEquals(tecla + 24, enviado[enviado.length - 10]);
        }
    }

    /** Effects -> the picker (request 2317): EQ opens Ecualizador, whose band reaches the piano's stream on
     *  return; reverb -> the 6-option dialog, the choice is stored, applied and kept across a restart. */
    @Test
    public void efectosDesdeElPiano() throws Exception {
        arranca(false);
        eligeEfecto(R.string.equalization);
        Intent pantalla = shadowOf(piano).getNextStartedActivity();
        assertEquals(Ecualizador.class.getName(), pantalla.getComponent().getClassName());
        controller.pause();
        ActivityController<Ecualizador> eq = Robolectric.buildActivity(Ecualizador.class, pantalla).setup();
        espera(100);
        ((SeekBar) eq.get().findViewById(R.id.ecualizadorBanda2)).setProgress(25);
        eq.pause();
        controller.resume();
        eq.stop().destroy();
        espera(300);
        assertEquals(10f, EfectosTest.banda(2).fGain, 0);

        eligeEfecto(R.string.reverb);
        assertEquals(6, ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        eligeEnDialogo(4);
        espera(300);
        assertEquals(4, prefs().getInt("tipoReverb", 0));
        assertEquals(0.90f, EfectosTest.fx(new com.un4seen.bass.BASS_FX.BASS_BFX_FREEVERB()).fRoomSize, 0);
        controller.pause();
        controller.resume();
        espera(300);
        assertEquals(0.90f, EfectosTest.fx(new com.un4seen.bass.BASS_FX.BASS_BFX_FREEVERB()).fRoomSize, 0);
    }

    /** Effects, then the picker's item of that name, and its answer back to the piano. */
    void eligeEfecto(int nombre) throws Exception {
        pulsa(piano.findViewById(R.id.fxButton));
        IntentForResult pedida = pedida();
        assertEquals(2317, pedida.requestCode);
        controller.pause();
        ActivityController<brirora.lib.selectorinstrumento.SelectorInstrumento> selector =
                Robolectric.buildActivity(brirora.lib.selectorinstrumento.SelectorInstrumento.class, pedida.intent).setup();
        View celda = buscaTexto(selector.get().getWindow().getDecorView(), piano.getString(nombre));
        while (celda.getTag() == null) celda = (View) celda.getParent();
        celda.performClick();
        controller.resume();
        shadowOf(piano).receiveResult(pedida.intent, shadowOf(selector.get()).getResultCode(), shadowOf(selector.get()).getResultIntent());
        espera(300);
    }

    /** The drawer: social (request 359) -> a network opened -> back with the key -> the rating prompt; import
     *  SoundFont -> the file picker (765) with its extras -> the picked font's preset dialog -> the user's font; playback
     *  speed -> pref velocidadReproduccion; buy, with billing never connected here, only says so. */
    @Test
    public void cajonSocialImportarVelocidadYComprar() throws Exception {
        arranca(false);
        android.view.Menu cajon = ((com.google.android.material.navigation.NavigationView) piano.findViewById(R.id.navview)).getMenu();
        cajon.performIdentifierAction(R.id.social, 0);
        IntentForResult social = pedida();
        assertEquals(359, social.requestCode);
        controller.pause();
        brirora.lib.social.Social pantalla = Robolectric.buildActivity(brirora.lib.social.Social.class, social.intent).setup().get();
        ((android.view.ViewGroup) pantalla.findViewById(R.id.listado)).getChildAt(0).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(pantalla).getNextStartedActivity().getAction());
        pantalla.findViewById(R.id.backButton).performClick();
        devuelve(social, shadowOf(pantalla).getResultCode(), shadowOf(pantalla).getResultIntent());
        assertNotNull(piano.getSupportFragmentManager().findFragmentByTag("DialogFragmentTag"));

        cajon.performIdentifierAction(R.id.importarSF, 0);
        IntentForResult explorador = pedida();
        assertEquals(765, explorador.requestCode);
        assertEquals(brirora.lib.exploradorficheros.ExploradorFicheros.class.getName(), explorador.intent.getComponent().getClassName());
        assertEquals(List.of("sf2"), List.of(explorador.intent.getStringArrayExtra("extensiones_pasar")));
        assertTrue(explorador.intent.getBooleanExtra("importar_sf2_pasar", false));
        assertEquals(piano.getString(R.string.importar_soundfont), explorador.intent.getStringExtra("pie_pasar"));
        // the picked file comes back: its presets are offered, and the one chosen becomes the user's font
        java.io.File sf2 = new java.io.File(piano.getFilesDir(), "mio.sf2");
        try (java.io.InputStream in = piano.getAssets().open("church_organ.sf2pack")) {
            java.nio.file.Files.copy(in, sf2.toPath());
        }
        devuelve(explorador, Activity.RESULT_OK, new Intent().putExtra("nombre_archivo", sf2.getPath()));
        eligeEnDialogo(0);
        espera(100);
        assertEquals(sf2.getPath(), prefs().getString("sfusuario", ""));
        assertEquals("Church Organ", prefs().getString("nombrePresetUsuario", ""));

        cajon.performIdentifierAction(R.id.playbackSpeed, 0);
        eligeEnDialogo(5);
        assertEquals(1.5f, prefs().getFloat("velocidadReproduccion", 0), 0);

        cajon.performIdentifierAction(R.id.comprar, 0);
        assertEquals("Please, update Google Play Services in order to purchase items", ShadowToast.getTextOfLatestToast());
    }

    /** The reminders (from the third run on API 33+): the permission is asked; two days after leaving, the 2-day
     *  reminder is posted and opens the piano with its title. */
    @Test
    @Config(instrumentedPackages = "brirora.lib.notificaciones")   // its clock: the looper's, which the test moves
    public void recordatorioTrasDosDias() throws Exception {
        prefs().edit().putInt("ejecuciones", 3).commit();
        arranca(false);
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(piano).getLastRequestedPermission().requestedPermissions[0]);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(2));

        List<android.app.Notification> avisos = shadowOf(piano.getSystemService(android.app.NotificationManager.class)).getAllNotifications();
        assertEquals(1, avisos.size());
        String titulo = piano.getString(R.string.titulo_05_notificacion_piano);
        assertEquals(titulo, avisos.get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
        Intent abre = shadowOf(avisos.get(0).contentIntent).getSavedIntent();
        assertEquals(PianoActivity.class.getName(), abre.getComponent().getClassName());
        assertEquals(titulo, abre.getStringExtra("notification_title"));
    }

    // TESTS
}
