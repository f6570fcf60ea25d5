package brirora.bongos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import brirora.piano.solo.hd.R;
import servidores.ServidorLocal;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class VideoTest {

    static final String SESION = "20240101_120000";
    ServidorLocal servidor;

    @Before
    public void servidorLocal() throws Exception {
        // The piano's remote configuration is read from this machine.
        servidor = new ServidorLocal(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit()
                .putString("urlConfiguracion", servidor.direccion() + "/config.json").commit();
        // FileProvider keeps the roots of the first test that used it; each test has its own files dir.
        Field raices = FileProvider.class.getDeclaredField("sCache");
        raices.setAccessible(true);
        ((Map<?, ?>) raices.get(null)).clear();
    }

    @After
    public void paraServidor() {
        servidor.para();
    }

    /** The piano with a recorded session (two notes of half a second at 120 bpm), its play toggle opening the list on the sessions tab. */
    ListadoPlayParaFragmentos sesiones() throws Exception {
        PianoActivity piano = Robolectric.buildActivity(PianoActivity.class).setup().get();
        MidiFile sesion = new MidiFile(480);
        MidiTrack pista = new MidiTrack();
        pista.insertEvent(new NoteOn(0, 0, 60, 100));
        pista.insertEvent(new NoteOff(480, 0, 60, 0));
        pista.insertEvent(new NoteOn(480, 0, 64, 100));
        pista.insertEvent(new NoteOff(960, 0, 64, 0));
        sesion.addTrack(pista);
        sesion.writeToFile(new File(piano.getFilesDir(), SESION + ".mid"));
        piano.findViewById(R.id.play).performClick();
        ListadoPlayParaFragmentos a = Robolectric.buildActivity(ListadoPlayParaFragmentos.class,
                shadowOf(piano).getNextStartedActivity()).setup().get();
        ListadoTest.pestana(a, 2);
        return a;
    }

    /** ⋮ on the session's row, "publish video", TikTok (vertical); the progress dialog that follows. */
    static AlertDialog publica(ListadoPlayParaFragmentos a) {
        ViewGroup fila = (ViewGroup) ListadoTest.texto(a.getWindow().getDecorView(), SESION).getParent().getParent();
        fila.getChildAt(fila.getChildCount() - 1).performClick();
        shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.opcion_publicar_video).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper (the video thread waits on it for every frame) until the dialog closes. */
    static void espera(AlertDialog progreso) throws InterruptedException {
        for (int i = 0; i < 3000 && progreso.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertFalse(progreso.isShowing());
    }

    /** The device's H.264 encoder as the shadow offers it: a whole frame fits an input buffer, 1 KB comes out. */
    static void anadeCodificadorH264() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(720 * 1280 * 3 / 2, 1024,
                (in, out) -> { while (in.hasRemaining() && out.hasRemaining()) out.put(in.get()); }));
    }

    /** A recorded session, published from the sessions tab, is mixed, made into an .mp4 and offered to share. */
    @Test
    public void sesionPublicadaComoVideo() throws Exception {
        anadeCodificadorH264();
        ListadoPlayParaFragmentos a = sesiones();
        AlertDialog progreso = publica(a);
        espera(progreso);
        Intent selector = shadowOf(a).getNextStartedActivity();
        FragmentoSesiones mezclador = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentoSesiones) mezclador = (FragmentoSesiones) f;
        assertEquals(100, mezclador.progresoMezcla());
        assertEquals(100, ((ProgressBar) ((ViewGroup) progreso.findViewById(R.id.custom)).getChildAt(0)).getProgress());
        // 30 frames of 1 KB and one second of mono 16-bit sound at 44.1 kHz.
        File mp4 = new File(a.getFilesDir(), "videos/" + SESION + ".mp4");
        assertEquals(30 * 1024 + 44100 * 2, mp4.length());

        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", envio.getType());
        assertTrue(((Uri) envio.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("videos/" + SESION + ".mp4"));
        // The app picked in the chooser reaches VideoEleccion, which logs it with the network.
        IntentSender aviso = selector.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        aviso.sendIntent(a, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.zhiliaoapp.musically", "Share")), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> eventos = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals("video_app_elegida Bundle[{app=com.zhiliaoapp.musically, red=tiktok}]", eventos.get(eventos.size() - 1).msg);
    }

    /** A session the sound engine cannot read: the mix fails (-1), so no video is made and the user is told. */
    @Test
    public void mezclaFallidaNoHaceVideo() throws Exception {
        ListadoPlayParaFragmentos a = sesiones();
        Files.write(new File(a.getFilesDir(), SESION + ".mid").toPath(), new byte[]{1, 2, 3});
        espera(publica(a));
        assertEquals(a.getString(R.string.video_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(new File(a.getFilesDir(), "videos/" + SESION + ".mp4").exists());
    }
}
