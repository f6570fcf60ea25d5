/*
 * Drives the MIDI list screen under Robolectric across its tabs (demos, imported MIDI at index 1,
 * recorded sessions at index 2). Views are found by their visible text, taps go to the nearest
 * clickable ancestor, and the main looper is idled after each action. Outcomes are read from the
 * result intent the screen sets before finishing, from files under the app's files directory and
 * Download, from toasts, and from the latest dialog or popup. espera polls with short sleeps for
 * work finished off the main thread, such as import and export, and prefs() gives the
 * "Preferencias" store the screen shares with the tests.
 */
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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.ProgramChange;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import brirora.piano.solo.hd.R;

@RunWith(RobolectricTestRunner.class)
public class ListadoTest {

    /** The list screen as the piano's play toggle starts it (request 11, no extras). */
    static ListadoPlayParaFragmentos abre() {
        // Only a flag is added, no extras; the idle after setup lets anything the screen posted
        // while starting run before the test looks for views.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListadoPlayParaFragmentos.class)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ListadoPlayParaFragmentos a = Robolectric.buildActivity(ListadoPlayParaFragmentos.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static void pestana(ListadoPlayParaFragmentos a, int i) {
        ((TabLayout) a.findViewById(R.id.tab)).getTabAt(i).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view of the tree that passes the test. */
    static View busca(View v, Predicate<View> p) {
        // Depth-first, parent before children, in child order; a matching view that is not shown
        // is passed over while its children are still searched.
        if (p.test(v) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = busca(((ViewGroup) v).getChildAt(i), p);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The view showing this text, in the given tree. */
    static TextView texto(View v, String t) {
        // contentEquals compares the whole text, so a view whose text only contains t does not
        // match.
        return (TextView) busca(v, x -> x instanceof TextView && t.contentEquals(((TextView) x).getText()));
    }

    /** Taps the row holding this text (the nearest clickable view around it). */
    static void toca(View raiz, String t) {
        View v = texto(raiz, t);
        // The text doubles as the failure message, so a missing row names what was looked for.
        assertNotNull(t, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // The click goes to the first ancestor with a click listener, the row, rather than to the
        // text view itself.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View dialogo() {
        // The decor view of the most recent dialog, whether or not it is still showing.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void espera(BooleanSupplier hecho) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus a main-looper idle, about 5 seconds, so callbacks
        // posted from background work get delivered; the final assert fails if the condition never
        // held.
        for (int i = 0; i < 500 && !hecho.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(hecho.getAsBoolean());
    }

    /** A two-hand demo, learnt with the left hand, goes back to the piano; a locked premium demo asks for an ad. */
    @Test
    public void demoElegidaVuelveAlPiano() {
        ListadoPlayParaFragmentos a = abre();
        assertTrue("the navigation bar stays hidden once the window has focus",
                (a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // Tapping a demo opens a dialog of modes, then one of hands; each toca searches the latest
        // dialog.
        toca(a.getWindow().getDecorView(), "Ode to Joy");
        toca(dialogo(), a.getString(R.string.leccion_aprender));
        toca(dialogo(), a.getString(R.string.leccion_mano_izquierda));

        Intent r = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The file name keeps its level letter and level word; 2313 is the code this demo path
        // returns, against 2315 for an imported MIDI and 2311 for a session below, and the
        // left-hand choice gives mano 2.
        assertEquals("a Beginner 02 - Ode to Joy.mid", r.getStringExtra("nombre_archivo"));
        assertEquals(2313, r.getIntExtra("codigo", 0));
        assertEquals("aprender", r.getStringExtra("modo_leccion"));
        assertEquals(2, r.getIntExtra("mano", -1));
        assertTrue(a.isFinishing());

        ListadoPlayParaFragmentos b = abre();
        // The level tab is matched upper-cased; choosing "all" reveals the locked premium demo.
        toca(b.getWindow().getDecorView(), b.getString(R.string.all).toUpperCase());
        toca(b.getWindow().getDecorView(), "Greensleeves");
        // Without an ad loaded, the locked demo only shows a toast and the screen stays open.
        assertEquals(b.getString(R.string.aun_no_hay_anuncio), ShadowToast.getTextOfLatestToast());
        assertFalse(b.isFinishing());
    }

    /** A voice of a test-made MIDI: its channel and program, the given notes one beat each. */
    static MidiTrack voz(int canal, int programa, int... notas) {
        // Each note lasts 400 ticks and a new one starts every 480, so notes never overlap; the
        // third note, for example, runs from tick 960 to 1360.
        MidiTrack t = new MidiTrack();
        t.insertEvent(new ProgramChange(0, canal, programa));
        for (int i = 0; i < notas.length; i++) {
            t.insertEvent(new NoteOn(i * 480L, canal, notas[i], 90));
            t.insertEvent(new NoteOff(i * 480L + 400, canal, notas[i], 0));
        }
        return t;
    }

    static int notas(MidiTrack t) {
        int n = 0;
        // Only NoteOns with velocity above 0 count, since a NoteOn at velocity 0 works as a note
        // off.
        for (MidiEvent e : t.getEvents()) if (e instanceof NoteOn && ((NoteOn) e).getVelocity() > 0) n++;
        return n;
    }

    /** A two-voice .mid from the document picker; only the high voice is kept as the user's part; it then opens. */
    @Test
    public void midiImportadoConSusPistas() throws Exception {
        ListadoPlayParaFragmentos a = abre();
        // The imported tab holds the import button.
        pestana(a, 1);
        MidiFile midi = new MidiFile(480);
        midi.addTrack(voz(0, 0, 72, 74, 76, 77, 79));
        midi.addTrack(voz(1, 0, 48, 43, 48));
        File elegido = new File(a.getCacheDir(), "DosVoces.mid");
        midi.writeToFile(elegido);

        importa(a, elegido);
        // The import finishes off the main thread, so the track-choice dialog is awaited by
        // polling.
        espera(() -> muestra(a.getString(R.string.elige_pistas_midi)));

        AlertDialog pistas = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(pistas.getListView()).performItemClick(1);   // the low voice (fewer notes, listed second) off
        boton(AlertDialog.BUTTON_POSITIVE);
        // Imported songs are saved under filesDir/midis with the picked file's name.
        File guardado = new File(a.getFilesDir(), "midis/DosVoces.mid");
        espera(() -> a.getString(R.string.midi_importado).equals(ShadowToast.getTextOfLatestToast()));

        // The info kept for the song lists the chosen voices; only the first voice's "0:0" entry
        // remains.
        assertEquals("[\"0:0\"]", ImportaMidi.infoDe(guardado).getJSONArray("elegidas").toString());
        MidiFile leido = new MidiFile(guardado);
        assertEquals(5, notas(leido.getTracks().get(1)));   // right hand: the chosen voice
        // Track 2 is present but empty, since only one voice was chosen; the low voice's 3 notes
        // sit in the track at PRIMERA_PISTA_ACOMPANAMIENTO.
        assertEquals(0, notas(leido.getTracks().get(2)));
        assertEquals(3, notas(leido.getTracks().get(ImportaMidi.PRIMERA_PISTA_ACOMPANAMIENTO)));
        // An original is also kept under the saved name.
        assertTrue(ImportaMidi.original(a, "DosVoces.mid").exists());

        toca(a.getWindow().getDecorView(), "DosVoces");
        toca(dialogo(), a.getString(R.string.leccion_escuchar));
        Intent r = shadowOf(a).getResultIntent();
        // The file name in the result is relative to filesDir, with the code 2315 for an imported
        // song.
        assertEquals("midis/DosVoces.mid", r.getStringExtra("nombre_archivo"));
        assertEquals(2315, r.getIntExtra("codigo", 0));
    }

    /** True once the dialog on show holds this text. */
    static boolean muestra(String t) {
        Dialog d = ShadowDialog.getLatestDialog();
        // isShowing is checked too, since the latest dialog may already have been dismissed.
        return d != null && d.isShowing() && texto(d.getWindow().getDecorView(), t) != null;
    }

    /** Taps "import MIDI" and answers the document picker with this file. */
    static void importa(ListadoPlayParaFragmentos a, File elegido) {
        toca(a.getWindow().getDecorView(), a.getString(R.string.importar_midi));
        // The picker is started for a result; the test answers it through the shadow with a file
        // URI.
        ShadowActivity.IntentForResult selector = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, selector.intent.getAction());
        shadowOf(a).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(elegido)));
    }

    /** Taps the ⋮ button at the end of the row showing this name. */
    static void mas(Activity a, String nombre) {
        // The row is the first ancestor with a click listener and its last child is taken as the
        // button, so the button must stay last in the row layout.
        View fila = texto(a.getWindow().getDecorView(), nombre);
        while (!fila.hasOnClickListeners()) fila = (View) fila.getParent();
        ((ViewGroup) fila).getChildAt(((ViewGroup) fila).getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the ⋮ menu of a session row and taps one of its options. */
    static void menu(Activity a, String sesion, int opcion) {
        mas(a, sesion);
        // The options sit in a PopupWindow, not a dialog, so they are reached through the
        // application's latest popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(opcion).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the export's closing question: where the file went, and whether to share it; answers it. */
    static void compartir(Activity a, File fichero, int respuesta) throws InterruptedException {
        // The expected text is the location message, the full file path and the share question,
        // joined exactly as below.
        String pregunta = a.getString(R.string.location_message) + fichero + "\n\n" + a.getString(R.string.share_mp3_ask);
        espera(() -> muestra(pregunta));
        // The file is checked for content only after the question has appeared.
        assertTrue(fichero.length() > 0);
        boton(respuesta);
    }

    /** Taps a button of the dialog on show. */
    static void boton(int cual) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(cual).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A session is renamed, exported as MP3, OGG, WAV and MIDI into Download (then shared), deleted; another opens. */
    @Test
    public void sesionRenombradaExportadaYBorrada() throws Exception {
        // Two sessions are written straight into filesDir as .mid files; rows and the rename field
        // show them without the extension.
        File archivos = RuntimeEnvironment.getApplication().getFilesDir();
        for (String nombre : new String[]{"20250101_120000", "20250102_090000"}) {
            MidiFile sesion = new MidiFile(480);
            sesion.addTrack(voz(0, 0, 60, 64, 67));
            sesion.writeToFile(new File(archivos, nombre + ".mid"));
        }
        // The Download folder is created first so the exports have somewhere to go.
        File descargas = new File(Environment.getExternalStorageDirectory(), "Download");
        descargas.mkdirs();
        ListadoPlayParaFragmentos a = abre();
        pestana(a, 2);

        // The rename dialog's field is found by the name it shows and then replaced; this first
        // try uses the other session's name.
        menu(a, "20250101_120000", R.id.opcion_rename);
        ((EditText) texto(dialogo(), "20250101_120000")).setText("20250102_090000");
        boton(AlertDialog.BUTTON_POSITIVE);
        assertTrue("another session's name overwrites nothing", new File(archivos, "20250101_120000.mid").exists());
        menu(a, "20250101_120000", R.id.opcion_rename);
        ((EditText) texto(dialogo(), "20250101_120000")).setText("concierto");
        boton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(archivos, "concierto.mid").exists());
        assertFalse(new File(archivos, "20250101_120000.mid").exists());

        menu(a, "concierto", R.id.opcion_export_mp3);
        // MP3 and OGG decline the share; WAV and MIDI accept it, and each share starts a chooser
        // whose EXTRA_INTENT is inspected.
        compartir(a, new File(descargas, "concierto.mp3"), AlertDialog.BUTTON_NEGATIVE);
        menu(a, "concierto", R.id.opcion_export_ogg);
        compartir(a, new File(descargas, "concierto.ogg"), AlertDialog.BUTTON_NEGATIVE);
        menu(a, "concierto", R.id.opcion_export_wav);
        compartir(a, new File(descargas, "concierto.wav"), AlertDialog.BUTTON_POSITIVE);
        Intent compartido = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, compartido.getAction());
        assertEquals("audio/wav", compartido.getType());
        // The shared stream is a URI under the app's provider authority rather than a file URI.
        assertEquals("brirora.piano.solo.hd.provider", ((Uri) compartido.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        menu(a, "concierto", R.id.opcion_export_midi);
        compartir(a, new File(descargas, "concierto.mid"), AlertDialog.BUTTON_POSITIVE);
        // Track 0 of the exported MIDI holds the session's three notes.
        assertEquals(3, notas(new MidiFile(new File(descargas, "concierto.mid")).getTracks().get(0)));
        assertEquals("audio/mid", ((Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        menu(a, "concierto", R.id.opcion_delete);
        // Deletion waits for a confirmation dialog.
        boton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(archivos, "concierto.mid").exists());
        assertEquals(a.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());

        // The remaining session opens at once, returning its .mid name and 2311.
        toca(a.getWindow().getDecorView(), "20250102_090000");
        assertEquals("20250102_090000.mid", shadowOf(a).getResultIntent().getStringExtra("nombre_archivo"));
        assertEquals(2311, shadowOf(a).getResultIntent().getIntExtra("codigo", 0));
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, the same store the screen uses.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferencias", 0);
    }

    /** Levels come from the file names (level word, or a leading "e" for Extended); titles lose the letter, level and ".mid", "NN - " becomes the badge; search matches part of a title and is not saved as the level. */
    @Test
    public void nivelesTitulosYBusqueda() {
        View raiz = abre().getWindow().getDecorView();
        assertNotNull(texto(raiz, "Twinkle Twinkle"));
        // The starting level shows Twinkle Twinkle with its "01" badge and hides Frere Jacques.
        assertNotNull(texto(raiz, "01"));
        assertNull(texto(raiz, "Frere Jacques"));
        // Level buttons are found by tag and no idle follows the click, so the list must update
        // within the click itself.
        raiz.findViewWithTag("Intermediate").performClick();
        assertNotNull(texto(raiz, "Frere Jacques"));
        assertNotNull(texto(raiz, "03"));
        assertNull(texto(raiz, "Twinkle Twinkle"));
        raiz.findViewWithTag("Extended").performClick();
        assertNotNull(texto(raiz, "Scarborough Fair"));
        assertNull(texto(raiz, "Minuet in G"));
        raiz.findViewWithTag("Search").performClick();
        ((EditText) busca(raiz, v -> v instanceof EditText)).setText("SLEEVES");
        assertNotNull(texto(raiz, "Greensleeves"));
        assertNull(texto(raiz, "Scarborough Fair"));
        assertEquals("Extended", prefs().getString("listado_nivel", ""));
    }

    /** A premium demo unlocked by an ad (its file name stored true) opens like a free one, marked premium. */
    @Test
    public void premiumDesbloqueadaSeAbre() {
        // Committed before the screen opens, so the unlock is in place when the list is built.
        prefs().edit().putBoolean("d Expert 05 - Minuet in G.mid", true).commit();
        ListadoPlayParaFragmentos a = abre();
        a.getWindow().getDecorView().findViewWithTag("Expert").performClick();
        toca(a.getWindow().getDecorView(), "Minuet in G");
        toca(dialogo(), a.getString(R.string.leccion_escuchar));
        assertEquals("d Expert 05 - Minuet in G.mid", shadowOf(a).getResultIntent().getStringExtra("nombre_archivo"));
        // The result carries demo_premium true alongside the file name.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("demo_premium", false));
    }

    /** Drums, guitars and basses are never the user's part: with one piano left it is saved without asking, the drums
     *  stay on channel 9 and the guitar keeps its program; a file that is not MIDI, or holds only drums, is refused. */
    @Test
    public void importaSoloVocesElegibles() throws Exception {
        ListadoPlayParaFragmentos a = abre();
        pestana(a, 1);
        MidiFile midi = new MidiFile(480);
        midi.addTrack(voz(0, 0, 72, 74));
        // Channel 9 is the General MIDI drum channel; program 25 on channel 2 is a guitar.
        midi.addTrack(voz(9, 0, 36, 38, 36));
        midi.addTrack(voz(2, 25, 52, 55, 59, 64));
        File banda = new File(a.getCacheDir(), "Banda.mid");
        midi.writeToFile(banda);
        importa(a, banda);
        espera(() -> a.getString(R.string.midi_importado).equals(ShadowToast.getTextOfLatestToast()));
        // No track dialog appeared, since one eligible voice needs no choice.
        assertNull(ShadowDialog.getLatestDialog());

        List<String> motor = new ArrayList<>();
        for (MidiTrack t : new MidiFile(new File(a.getFilesDir(), "midis/Banda.mid")).getTracks()) {
            for (MidiEvent e : t.getEvents()) {
                if (e instanceof ProgramChange) motor.add("programa " + ((ProgramChange) e).getChannel() + ":" + ((ProgramChange) e).getProgramNumber());
                if (e instanceof NoteOn && ((NoteOn) e).getChannel() == 9 && ((NoteOn) e).getVelocity() > 0) motor.add("bateria");
            }
        }
        // Sorting removes any dependence on track and event order: the three drum hits stay on
        // channel 9, the guitar's program 25 now sits on channel 1, and no other ProgramChange is
        // present.
        assertEquals(List.of("bateria", "bateria", "bateria", "programa 1:25"), motor.stream().sorted().collect(Collectors.toList()));

        File texto = new File(a.getCacheDir(), "Texto.mid");
        // Plain text under a .mid name fails to parse and must show the import error.
        Files.write(texto.toPath(), "no es un MIDI".getBytes());
        importa(a, texto);
        espera(() -> muestra(a.getString(R.string.error_importar_midi)));
        MidiFile bateria = new MidiFile(480);
        bateria.addTrack(voz(9, 0, 36, 38));
        // The same cache file is overwritten with a drums-only MIDI, which parses but leaves no
        // eligible voice.
        bateria.writeToFile(texto);
        importa(a, texto);
        espera(() -> muestra(a.getString(R.string.midi_sin_pistas)));
    }

    /** The My MIDI menu: an imported MIDI is renamed (with its kept original), given other tracks, then deleted with its original. */
    @Test
    public void midiImportadoRenombradoConOtrasPistasYBorrado() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MidiFile midi = new MidiFile(480);
        midi.addTrack(voz(0, 0, 72, 74, 76));
        midi.addTrack(voz(1, 0, 48, 43));
        File f = new File(app.getCacheDir(), "v.mid");
        midi.writeToFile(f);
        // guarda seeds an imported song directly, with "0:0" chosen, without going through the
        // picker.
        ImportaMidi.guarda(app, Files.readAllBytes(f.toPath()), "Vals", List.of("0:0"));
        ListadoPlayParaFragmentos a = abre();
        pestana(a, 1);

        mas(a, "Vals");
        // Menu items by position: 1 renames, 0 chooses tracks and 2 deletes, as used below.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        ((EditText) texto(dialogo(), "Vals")).setText("Vals lento");
        boton(AlertDialog.BUTTON_POSITIVE);
        File cancion = new File(a.getFilesDir(), "midis/Vals lento.mid");
        assertTrue(cancion.exists());
        assertTrue(ImportaMidi.original(a, "Vals lento.mid").exists());

        mas(a, "Vals lento");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        espera(() -> muestra(a.getString(R.string.elige_pistas_midi)));
        // Item 1 is ticked in the track dialog this time, so two voices end up chosen.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        boton(AlertDialog.BUTTON_POSITIVE);
        // The new choice is awaited through the song's info until it lists two entries.
        espera(() -> ImportaMidi.infoDe(cancion).optJSONArray("elegidas").length() == 2);

        mas(a, "Vals lento");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        boton(AlertDialog.BUTTON_POSITIVE);
        // Deletion removes both the song and its original, and the row leaves the list.
        assertFalse(cancion.exists());
        assertFalse(ImportaMidi.original(a, "Vals lento.mid").exists());
        assertNull(texto(a.getWindow().getDecorView(), "Vals lento"));
    }

    /** The sessions tab, shown with no session recorded, says there are no files (the pager tells the tab it is seen). */
    @Test
    public void sesionesVaciasAvisan() {
        ListadoPlayParaFragmentos a = abre();
        pestana(a, 1);
        // The imported tab shows no such toast, so it can only come from the sessions tab shown
        // next.
        assertNotEquals(a.getString(R.string.no_files), ShadowToast.getTextOfLatestToast());
        pestana(a, 2);
        assertEquals(a.getString(R.string.no_files), ShadowToast.getTextOfLatestToast());
    }
}
