/*
 * Exercises the rating prompt and the survey dialog it opens, using the consent activity as a host
 * for both dialog fragments. Fragments are looked up by their tags, and the main looper is idled
 * after each show or click so fragment transactions complete before views are read. The second
 * test points the survey URL at a ServidorLocal, answers three questions and reads the posted form
 * from the server's queue.
 */
package brirora.bongos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import brirora.lib.encuesta.R;
import brirora.lib.encuestas.EncuestaLib;
import servidores.ServidorLocal;
import utilidades.ControlVoto;

@RunWith(RobolectricTestRunner.class)
public class EncuestaTest {

    /** The rating prompt's OK remembers that it was shown and opens the survey, whose Next waits for an answer. */
    @Test
    public void okMarksShownAndNextWaitsForAnAnswer() {
        Consentimiento host = Robolectric.buildActivity(Consentimiento.class).setup().get();
        EncuestaLib prompt = EncuestaLib.newInstance(new int[]{R.string.encuesta_boton_enviar}, "piano", "voto_feedback", "voto_resena");
        // Robolectric starts each test with empty preferences, so the prompt begins as never
        // shown.
        assertFalse(prompt.seHaMostradoEncuesta(host));
        prompt.show(host.getSupportFragmentManager(), "DialogFragmentTag");
        // show() only commits a fragment transaction; idling the main looper runs it so
        // getDialog() is non-null.
        shadowOf(Looper.getMainLooper()).idle();

        prompt.getDialog().findViewById(R.id.votar_boton_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(host.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getBoolean("yamostrado", false));
        // A fresh instance sees the same flag, so the shown state lives in preferences rather than
        // in the fragment.
        assertTrue(new EncuestaLib().seHaMostradoEncuesta(host));
        DialogFragment survey = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("votar feedback");
        assertNotNull(survey);
        Button next = survey.getDialog().findViewById(R.id.boton_siguiente);
        // Next stays disabled until an option is checked; checking opcion_1 enables it without any
        // click.
        assertFalse(next.isEnabled());
        ((RadioButton) survey.getDialog().findViewById(R.id.opcion_1)).setChecked(true);
        assertTrue(next.isEnabled());
        assertEquals(host.getString(R.string.encuesta_boton_siguiente), next.getText().toString());
    }

    /** The piano's rating prompt (forced, as after the social screen) leads to the survey, whose three answers are
     *  POSTed to the survey server the setting names (here the local one) and thanked for; a second tap on Send
     *  before the reply is ignored. */
    @Test
    public void answersArePostedToTheSurveyServer() throws Exception {
        // Port 0 is passed, so the address is read back with direccion() rather than assumed.
        ServidorLocal servidor = new ServidorLocal(0);
        try {
            Consentimiento host = Robolectric.buildActivity(Consentimiento.class).setup().get();
            // commit() writes synchronously, so the URL is stored before pideVoto reads it.
            host.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit()
                    .putString("urlEncuesta", servidor.direccion() + "/encuesta").commit();
            ControlVoto.pideVoto(true, host, host);
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment prompt = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("DialogFragmentTag");
            prompt.getDialog().findViewById(R.id.votar_boton_ok).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment survey = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("votar feedback");
            // Options are picked by child index in the RadioGroup, answers 2, 0 and 3, each
            // followed by Next, and they arrive at the server in that order.
            for (int respuesta : new int[]{2, 0, 3}) {
                RadioGroup opciones = survey.getDialog().findViewById(R.id.opciones);
                ((RadioButton) opciones.getChildAt(respuesta)).setChecked(true);
                survey.getDialog().findViewById(R.id.boton_siguiente).performClick();
            }
            // After the third answer the button acts as Send; this extra tap comes before the
            // server has replied.
            survey.getDialog().findViewById(R.id.boton_siguiente).performClick();

            // Waits up to 20 seconds for the form the server received; null means nothing arrived
            // in time, which the next assert reports.
            Map<String, String> recibida = servidor.encuestas.poll(20, TimeUnit.SECONDS);
            assertNotNull(recibida);
            // The answers are joined by commas and the default locale's country code is appended,
            // e.g. "2,0,3,US" on a machine with a US locale.
            assertEquals("2,0,3," + Locale.getDefault().getCountry(), recibida.get("feedback"));
            assertEquals("piano", recibida.get("tabla"));
            assertEquals("0", recibida.get("score"));
            assertTrue(ControlVoto.haVotado(host));
            // The thanks toast comes after the reply, so the loop sleeps 50 ms and idles the main
            // looper up to 100 times, about 5 seconds, until a toast exists.
            for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(host.getString(R.string.encuesta_thanks_feedback), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            servidor.para();
        }
    }
}
