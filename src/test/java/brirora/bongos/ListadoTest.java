package brirora.bongos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.ProgramChange;

import java.io.File;
import java.util.function.BooleanSupplier;

import brirora.piano.solo.hd.R;

@RunWith(RobolectricTestRunner.class)
public class ListadoTest {

    /** The list screen as the piano's play toggle starts it (request 11, no extras). */
    static ListadoPlayParaFragmentos abre() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ListadoPlayParaFragmentos a = Robolectric.buildActivity(ListadoPlayParaFragmentos.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static void pestana(ListadoPlayParaFragmentos a, int i) {
        ((TabLayout) a.findViewById(R.id.tab)).getTabAt(i).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view showing this text, in the given tree. */
    static TextView texto(View v, String t) {
        if (v instanceof TextView && t.contentEquals(((TextView) v).getText()) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView r = texto(((ViewGroup) v).getChildAt(i), t);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Taps the row holding this text (the nearest clickable view around it). */
    static void toca(View raiz, String t) {
        View v = texto(raiz, t);
        assertNotNull(t, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View dialogo() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void espera(BooleanSupplier hecho) throws InterruptedException {
        for (int i = 0; i < 500 && !hecho.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(hecho.getAsBoolean());
    }

    /** Job 14: a two-hand demo, learnt with the left hand, goes back to the piano; a locked premium demo asks for an ad. */
    @Test
    public void demoElegidaVuelveAlPiano() {
        ListadoPlayParaFragmentos a = abre();
        toca(a.getWindow().getDecorView(), "Ode to Joy");
        toca(dialogo(), a.getString(R.string.leccion_aprender));
        toca(dialogo(), a.getString(R.string.leccion_mano_izquierda));

        Intent r = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("a Beginner 02 - Ode to Joy.mid", r.getStringExtra("nombre_archivo"));
        assertEquals(2313, r.getIntExtra("codigo", 0));
        assertEquals("aprender", r.getStringExtra("modo_leccion"));
        assertEquals(2, r.getIntExtra("mano", -1));
        assertTrue(a.isFinishing());

        ListadoPlayParaFragmentos b = abre();
        toca(b.getWindow().getDecorView(), b.getString(R.string.all).toUpperCase());
        toca(b.getWindow().getDecorView(), "Greensleeves");
        assertEquals(b.getString(R.string.aun_no_hay_anuncio), ShadowToast.getTextOfLatestToast());
        assertFalse(b.isFinishing());
    }

    /** A voice of a test-made MIDI: program 0, the given notes one beat each, on its channel. */
    static MidiTrack voz(int canal, int... notas) {
        MidiTrack t = new MidiTrack();
        t.insertEvent(new ProgramChange(0, canal, 0));
        for (int i = 0; i < notas.length; i++) {
            t.insertEvent(new NoteOn(i * 480L, canal, notas[i], 90));
            t.insertEvent(new NoteOff(i * 480L + 400, canal, notas[i], 0));
        }
        return t;
    }

    static int notas(MidiTrack t) {
        int n = 0;
        for (MidiEvent e : t.getEvents()) if (e instanceof NoteOn && ((NoteOn) e).getVelocity() > 0) n++;
        return n;
    }

    /** Job 15: a two-voice .mid from the document picker; only the high voice is kept as the user's part; it then opens. */
    @Test
    public void midiImportadoConSusPistas() throws Exception {
        ListadoPlayParaFragmentos a = abre();
        pestana(a, 1);
        MidiFile midi = new MidiFile(480);
        midi.addTrack(voz(0, 72, 74, 76, 77, 79));
        midi.addTrack(voz(1, 48, 43, 48));
        File elegido = new File(a.getCacheDir(), "DosVoces.mid");
        midi.writeToFile(elegido);

        toca(a.getWindow().getDecorView(), a.getString(R.string.importar_midi));
        ShadowActivity.IntentForResult selector = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, selector.intent.getAction());
        shadowOf(a).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(elegido)));
        espera(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(texto(dialogo(), a.getString(R.string.elige_pistas_midi)));

        AlertDialog pistas = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(pistas.getListView()).performItemClick(1);   // the low voice (fewer notes, listed second) off
        boton(AlertDialog.BUTTON_POSITIVE);
        File guardado = new File(a.getFilesDir(), "midis/DosVoces.mid");
        espera(() -> a.getString(R.string.midi_importado).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("[\"0:0\"]", ImportaMidi.infoDe(guardado).getJSONArray("elegidas").toString());
        MidiFile leido = new MidiFile(guardado);
        assertEquals(5, notas(leido.getTracks().get(1)));   // right hand: the chosen voice
        assertEquals(0, notas(leido.getTracks().get(2)));
        assertEquals(3, notas(leido.getTracks().get(ImportaMidi.PRIMERA_PISTA_ACOMPANAMIENTO)));
        assertTrue(ImportaMidi.original(a, "DosVoces.mid").exists());

        toca(a.getWindow().getDecorView(), "DosVoces");
        toca(dialogo(), a.getString(R.string.leccion_escuchar));
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("midis/DosVoces.mid", r.getStringExtra("nombre_archivo"));
        assertEquals(2315, r.getIntExtra("codigo", 0));
    }

    /** Opens the ⋮ menu of a session row and taps one of its options. */
    static void menu(Activity a, String sesion, int opcion) {
        View fila = texto(a.getWindow().getDecorView(), sesion);
        while (!fila.hasOnClickListeners()) fila = (View) fila.getParent();
        ((ViewGroup) fila).getChildAt(((ViewGroup) fila).getChildCount() - 1).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(opcion).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the export's closing question: where the file went, and whether to share it; answers it. */
    static void compartir(Activity a, File fichero, int respuesta) throws InterruptedException {
        String pregunta = a.getString(R.string.location_message) + fichero + "\n\n" + a.getString(R.string.share_mp3_ask);
        espera(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && texto(d.getWindow().getDecorView(), pregunta) != null;
        });
        assertTrue(fichero.length() > 0);
        boton(respuesta);
    }

    /** Taps a button of the dialog on show. */
    static void boton(int cual) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(cual).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 16: a session is renamed, exported as MP3, OGG, WAV and MIDI into Download (then shared), deleted; another opens. */
    @Test
    public void sesionRenombradaExportadaYBorrada() throws Exception {
        File archivos = RuntimeEnvironment.getApplication().getFilesDir();
        for (String nombre : new String[]{"20250101_120000", "20250102_090000"}) {
            MidiFile sesion = new MidiFile(480);
            sesion.addTrack(voz(0, 60, 64, 67));
            sesion.writeToFile(new File(archivos, nombre + ".mid"));
        }
        File descargas = new File(Environment.getExternalStorageDirectory(), "Download");
        descargas.mkdirs();
        ListadoPlayParaFragmentos a = abre();
        pestana(a, 2);

        menu(a, "20250101_120000", R.id.opcion_rename);
        ((EditText) texto(dialogo(), "20250101_120000")).setText("concierto");
        boton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(archivos, "concierto.mid").exists());
        assertFalse(new File(archivos, "20250101_120000.mid").exists());

        menu(a, "concierto", R.id.opcion_export_mp3);
        compartir(a, new File(descargas, "concierto.mp3"), AlertDialog.BUTTON_NEGATIVE);
        menu(a, "concierto", R.id.opcion_export_ogg);
        compartir(a, new File(descargas, "concierto.ogg"), AlertDialog.BUTTON_NEGATIVE);
        menu(a, "concierto", R.id.opcion_export_wav);
        compartir(a, new File(descargas, "concierto.wav"), AlertDialog.BUTTON_NEGATIVE);
        menu(a, "concierto", R.id.opcion_export_midi);
        compartir(a, new File(descargas, "concierto.mid"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, notas(new MidiFile(new File(descargas, "concierto.mid")).getTracks().get(0)));
        Intent compartido = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, compartido.getAction());
        assertEquals("brirora.piano.solo.hd.provider", ((Uri) compartido.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        menu(a, "concierto", R.id.opcion_delete);
        boton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(archivos, "concierto.mid").exists());
        assertEquals(a.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());

        toca(a.getWindow().getDecorView(), "20250102_090000");
        assertEquals("20250102_090000.mid", shadowOf(a).getResultIntent().getStringExtra("nombre_archivo"));
        assertEquals(2311, shadowOf(a).getResultIntent().getIntExtra("codigo", 0));
    }
}
