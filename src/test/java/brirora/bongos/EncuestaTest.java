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

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brirora.lib.encuesta.R;
import brirora.lib.encuestas.EncuestaLib;

@RunWith(RobolectricTestRunner.class)
public class EncuestaTest {

    /** The rating prompt's OK remembers that it was shown and opens the survey, whose Next waits for an answer. */
    @Test
    public void okMarksShownAndNextWaitsForAnAnswer() {
        Consentimiento host = Robolectric.buildActivity(Consentimiento.class).setup().get();
        EncuestaLib prompt = EncuestaLib.newInstance(new int[]{R.string.encuesta_boton_enviar}, "piano", "voto_feedback", "voto_resena");
        assertFalse(prompt.seHaMostradoEncuesta(host));
        prompt.show(host.getSupportFragmentManager(), "DialogFragmentTag");
        shadowOf(Looper.getMainLooper()).idle();

        prompt.getDialog().findViewById(R.id.votar_boton_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(host.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getBoolean("yamostrado", false));
        assertTrue(new EncuestaLib().seHaMostradoEncuesta(host));
        DialogFragment survey = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("votar feedback");
        assertNotNull(survey);
        Button next = survey.getDialog().findViewById(R.id.boton_siguiente);
        assertFalse(next.isEnabled());
        ((RadioButton) survey.getDialog().findViewById(R.id.opcion_1)).setChecked(true);
        assertTrue(next.isEnabled());
        assertEquals(host.getString(R.string.encuesta_boton_siguiente), next.getText().toString());
    }
}
